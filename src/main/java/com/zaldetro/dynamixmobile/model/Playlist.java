/*
 * Stores a purchased playlist as a Sugar ORM record, with its download state and progress, owner,
 * local file path and several bpm range strings. Identity is the shopping order id: equals,
 * hashCode and existsInDatabase all key on it, so two objects for the same order compare equal
 * whatever else differs. Tracks are not kept in a field; getTracks queries them from the database
 * by this record's id on every call, ordered by track number.
 */
package com.zaldetro.dynamixmobile.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Playlist extends SugarRecord implements Serializable {

	private static final long serialVersionUID = -595213627664929132L;

	private String shoppingOrderId;

	private String orderNo;

	private String productCode;

	private String productFormat;

	private Integer nrDownloads;

	private String productTitle;

	private String downloadBPMFrom;

	private String downloadBPMTo;

	private String downloadSingleBPMFrom;

	private String downloadSingleBPMTo;

	private String downloadBPMFromTwo;

	private String downloadBPMToTwo;

	private String downloadSingleBPMFromTwo;

	private String downloadSingleBPMToTwo;
	
	private String downloadType;
	
	private String downloadKey;
	
	/**
	 * Ignore keeps this field out of the table, so a record read back from the database has it
	 * null.
	 */
	@Ignore
	private Date createdDate;

	/**
	 * Must be DOWNLOADED for the record to be returned by findDownloaded.
	 */
	private PlaylistState playlistState;

	/**
	 * Local audio file that Player loads when this playlist is initialized.
	 */
	private String filePath;

	private int downloadProgress;

	private String userId;

	private AlbumSource albumSource;

	/**
	 * Not stored either; it holds a value only while this object is in memory.
	 */
	@Ignore
	private PlaylistAvailability playlistAvailability;
	
	private String activeDownload;

	public String getShoppingOrderId() {
		return shoppingOrderId;
	}

	public void setShoppingOrderId(String shoppingOrderId) {
		this.shoppingOrderId = shoppingOrderId;
	}

	public String getDownloadKey() {
		return downloadKey;
	}

	public void setDownloadKey(String downloadKey) {
		this.downloadKey = downloadKey;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductFormat() {
		return productFormat;
	}

	public void setProductFormat(String productFormat) {
		this.productFormat = productFormat;
	}

	public Integer getNrDownloads() {
		return nrDownloads;
	}

	public void setNrDownloads(Integer nrDownloads) {
		this.nrDownloads = nrDownloads;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public String getDownloadBPMFrom() {
		return downloadBPMFrom;
	}

	public void setDownloadBPMFrom(String downloadBPMFrom) {
		this.downloadBPMFrom = downloadBPMFrom;
	}

	public String getDownloadBPMTo() {
		return downloadBPMTo;
	}

	public void setDownloadBPMTo(String downloadBPMTo) {
		this.downloadBPMTo = downloadBPMTo;
	}

	public String getDownloadSingleBPMFrom() {
		return downloadSingleBPMFrom;
	}

	public void setDownloadSingleBPMFrom(String downloadSingleBPMFrom) {
		this.downloadSingleBPMFrom = downloadSingleBPMFrom;
	}

	public String getDownloadSingleBPMTo() {
		return downloadSingleBPMTo;
	}

	public void setDownloadSingleBPMTo(String downloadSingleBPMTo) {
		this.downloadSingleBPMTo = downloadSingleBPMTo;
	}

	public String getDownloadBPMFromTwo() {
		return downloadBPMFromTwo;
	}

	public void setDownloadBPMFromTwo(String downloadBPMFromTwo) {
		this.downloadBPMFromTwo = downloadBPMFromTwo;
	}

	public String getDownloadBPMToTwo() {
		return downloadBPMToTwo;
	}

	public void setDownloadBPMToTwo(String downloadBPMToTwo) {
		this.downloadBPMToTwo = downloadBPMToTwo;
	}

	public String getDownloadSingleBPMFromTwo() {
		return downloadSingleBPMFromTwo;
	}

	public void setDownloadSingleBPMFromTwo(String downloadSingleBPMFromTwo) {
		this.downloadSingleBPMFromTwo = downloadSingleBPMFromTwo;
	}

	public String getDownloadSingleBPMToTwo() {
		return downloadSingleBPMToTwo;
	}

	public void setDownloadSingleBPMToTwo(String downloadSingleBPMToTwo) {
		this.downloadSingleBPMToTwo = downloadSingleBPMToTwo;
	}
	
	public String getActiveDownload() {
		return activeDownload;
	}

	public void setActiveDownload(String activeDownload) {
		this.activeDownload = activeDownload;
	}

	public String getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public PlaylistState getPlaylistState() {
		return playlistState;
	}

	public void setPlaylistState(PlaylistState playlistState) {
		this.playlistState = playlistState;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFilePath(String path) {
		filePath = path;
	}

	public AlbumSource getAlbumSource() {
		return albumSource;
	}

	public void setAlbumSource(AlbumSource albumSource) {
		this.albumSource = albumSource;
	}

	public PlaylistAvailability getPlaylistAvailability() {
		return playlistAvailability;
	}

	public void setPlaylistAvailability(PlaylistAvailability playlistAvailability) {
		this.playlistAvailability = playlistAvailability;
	}

	public boolean existsInDatabase() {

		// Any stored row with the same order id counts, so duplicates still give true.
		List<Playlist> list = find(Playlist.class, "shopping_order_id = ?", shoppingOrderId);

		if (list.isEmpty()) {
			return false;
		}
		return true;
	}

	public List<Track> getTracks() {

		// Runs a fresh query on every call, matching the playlist column against this record's id
		// and sorting by track_number, so repeated callers such as Player re-read the database
		// each time.
		return Track.find(Track.class, "playlist = ?", new String[] { getId().toString() }, "", "track_number", "");

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only shoppingOrderId, in line with equals; a null id hashes to 31 * 1 + 0 = 31.
		result = prime * result + ((shoppingOrderId == null) ? 0 : shoppingOrderId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a Playlist.
		if (getClass() != obj.getClass())
			return false;
		Playlist other = (Playlist) obj;
		// Two playlists that both have a null order id are equal.
		if (shoppingOrderId == null) {
			if (other.shoppingOrderId != null)
				return false;
		} else if (!shoppingOrderId.equals(other.shoppingOrderId))
			return false;
		return true;
	}
	
	public static List<Playlist> findDownloaded(String userId){
		// With no user id it returns an empty list instead of querying; the state is matched
		// against the enum's name string.
		if(userId != null){
			return Playlist.find(Playlist.class, "playlist_state = ? and user_id = ?", PlaylistState.DOWNLOADED.toString(), userId);
		} else {
			return new ArrayList<Playlist>();
		}
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
}
