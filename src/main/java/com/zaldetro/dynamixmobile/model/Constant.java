/*
 * Shared string keys; each constant's value equals its own name.
 */
package com.zaldetro.dynamixmobile.model;

public class Constant {

	public static final String EXTRA_AFFILIATE = "EXTRA_AFFILIATE";
	public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

}
