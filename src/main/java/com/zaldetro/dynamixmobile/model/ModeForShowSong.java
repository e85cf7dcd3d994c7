/*
 * Enumerates two song display modes, ELAPSED and REMAINING.
 */
package com.zaldetro.dynamixmobile.model;

public enum ModeForShowSong {
	ELAPSED, REMAINING;
}
