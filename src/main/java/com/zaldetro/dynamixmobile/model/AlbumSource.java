/*
 * Names the two album origins, each carrying three fixed identifier strings that the private
 * constructor sets and the getters read. Code that branches on origin, such as ShareListener,
 * compares these constants by reference.
 */
package com.zaldetro.dynamixmobile.model;

public enum AlbumSource {

	DYNAMIX("ActiveDownloadsDynamix", "DownloadZaldeTro", "CheckDynamixComplete"), UMIXIT("ActiveDownloadsUMixit", "DownloadUMixitPlaylist", "CheckUMixitComplete");
	
	private String identifier;
	private String downloadIdentifier;
	private String playlistAvailabilityIdentifier;
	
	private AlbumSource(String identifier, String downloadIdentifier, String playlistAvailabilityIdentifier) {
		this.identifier = identifier;
		this.downloadIdentifier = downloadIdentifier;
		this.playlistAvailabilityIdentifier = playlistAvailabilityIdentifier;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getDownloadIdentifier() {
		return downloadIdentifier;
	}
	
	public String getPlaylistAvailabilityIdentifier() {
		return playlistAvailabilityIdentifier;
	}
	
}
