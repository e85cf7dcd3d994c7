/*
 * Sends playlist download events to registered Observator listeners through a single shared
 * instance. Each notify method wraps the matching Observator call in a Notify and passes it to the
 * inherited notifyChange, capturing the playlist and any progress value as final locals.
 */
package com.zaldetro.dynamixmobile.model;

public class UMixitObservableDownloads extends ObservableEntity<UMixitObservableDownloads.Observator> {

	private static UMixitObservableDownloads uMixitObservable = new UMixitObservableDownloads();

	public static UMixitObservableDownloads instance() {
		return uMixitObservable;
	}

	public void notifyPlaylistNewState(final Playlist playlist) {
		notifyChange(new Notify<Observator>() {
			public void execute(Observator observator) {
				observator.playlistNewState(playlist);
			}
		});
	}
	
	public void notifyProgressChanged(final Playlist playlist, final int progress) {
		notifyChange(new Notify<Observator>() {
			public void execute(Observator observator) {
				observator.progressChanged(playlist, progress);
			}
		});
	}
	
	public void notifyExtensionNotCompatible(final Playlist playlist) {
		notifyChange(new Notify<Observator>() {
			public void execute(Observator observator) {
				observator.extensionNotCompatible(playlist);
			}
		});
	}

	/**
	 * Implemented by listeners for download events; each method matches one notify method above.
	 */
	public interface Observator {

		public void playlistNewState(Playlist playlist);

		public void progressChanged(Playlist playlist, int i);

		public void extensionNotCompatible(Playlist playlist);

	}

}
