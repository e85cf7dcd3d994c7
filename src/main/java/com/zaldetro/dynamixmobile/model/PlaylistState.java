/*
 * Download lifecycle of a playlist; findDownloaded matches only DOWNLOADED.
 */
package com.zaldetro.dynamixmobile.model;

public enum PlaylistState {

	NOT_DOWNLOADED,
	DOWNLOADING,
	DOWNLOADED;
	
}
