/*
 * Selects how DynamixObservablePlayer.getCurrentBPMs derives the tempo it returns.
 */
package com.zaldetro.dynamixmobile.model;

public enum BPMMode {
	SINGLE_SONG, ALL_PLAYLIST,FIXED_PERCENT;
}
