package com.zaldetro.dynamixmobile.model;

import com.orm.SugarRecord;

/**
 * One track of a playlist's mix file. length is where the track ends in the file, in ms from the
 * file's start; trackNumber is its 1-based place in the playlist.
 */
public class Track extends SugarRecord {

	private String title;

	private Integer bpm;

	private long length;

	private int trackNumber;

	/**
	 * Stored in the "playlist" column as the Playlist's id.
	 */
	private Playlist playlist;

	public Track() {
	}

	public Track(Playlist playlist, int trackNumber, String title, Integer bpm, long length) {
		this.playlist = playlist;
		this.trackNumber = trackNumber;
		this.title = title;
		this.bpm = bpm;
		this.length = length;
	}

	public String getTitle() {
		return title;
	}

	public Integer getBpm() {
		return bpm;
	}

	public long getLength() {
		return length;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	/**
	 * Records are equal by id, since every Playlist.getTracks() call returns new instances.
	 */
	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Track other = (Track) obj;
		return getId() != null && getId().equals(other.getId());
	}

}
