/*
 * The playback states that Player records and returns to callers.
 */
package com.zaldetro.dynamixmobile.model;

public enum PlayerStatus {

	PLAYING, NOT_PLAYING, PAUSED, STOPPED;

}
