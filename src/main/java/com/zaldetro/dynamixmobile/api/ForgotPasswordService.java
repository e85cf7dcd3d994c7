/*
 * Sends a password-reset request for an email address through Volley and reports the outcome to
 * ForgotPasswordActivity. When the app is offline, execute reports an error at once without
 * sending anything. Otherwise the request goes on the shared singleton queue, and exactly one of
 * the two callbacks later reports success or error.
 */
package com.zaldetro.dynamixmobile.api;

import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.activities.ForgotPasswordActivity;
import com.zaldetro.dynamixmobile.util.SingletonRequestQueue;

public class ForgotPasswordService {

    private static final String LOG_TAG = "ForgotPasswordService";

    public void execute(final ForgotPasswordActivity forgotPasswordActivity, final String mail) {
        final DynamixMobileApplication application = DynamixMobileApplication.class.cast(forgotPasswordActivity.getApplicationContext());
        if (application.isOnline()) {
            Log.i(LOG_TAG, "Submitting mail for restore password...");

            String url = DynamixMobileAPI.API_URL + "AccountResetPassword&username=<EMAIL>&email=<EMAIL>";
            // The address is URL-encoded and fills both the username and the email parameter.
            url = url.replace("<EMAIL>", Uri.encode(mail));

            StringRequest forgotPasswordRequest = new StringRequest(url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String success) {
                            // Boolean.TRUE.toString() is "true", so only that exact body succeeds;
                            // "True" or "true\n" counts as an error.
                            boolean result = success.equals(Boolean.TRUE.toString());
                            if (result) forgotPasswordActivity.onSubmitSuccess();
                            else forgotPasswordActivity.onSubmitError();
                        }


                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures report the same error as a false response.
                            forgotPasswordActivity.onSubmitError();
                        }
                    });
            SingletonRequestQueue.getInstance(forgotPasswordActivity).addToRequestQueue(forgotPasswordRequest);
        } else {
            forgotPasswordActivity.onSubmitError();
        }


    }

}
