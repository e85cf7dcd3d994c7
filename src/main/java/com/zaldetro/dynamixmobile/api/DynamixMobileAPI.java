/*
 * Shared API constants: base URL, overridable via dynamix.api.url, and login-error response.
 */
package com.zaldetro.dynamixmobile.api;

public class DynamixMobileAPI {

    public static final String API_URL = System.getProperty("dynamix.api.url", "http://api.songvault.example/api/functions.cfc?method=");

    public static final Object LOGIN_ERROR_RESPONSE = "0";

}
