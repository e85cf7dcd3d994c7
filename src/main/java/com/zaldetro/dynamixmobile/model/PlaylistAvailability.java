/*
 * Whether a playlist is still being processed or is available.
 */
package com.zaldetro.dynamixmobile.model;

public enum PlaylistAvailability {

	PROCESSING,
	AVAILABLE;
	
}
