/*
 * Process-wide singleton that broadcasts playback events to registered Observator callbacks and
 * keeps tempo settings. Each notify method wraps one Observator call in a Notify passed to the
 * inherited notifyChange. Tempo state feeds getCurrentBPMs: per-track values come from the map
 * that notifyNewPlaylistLoaded fills or setBPMs overrides. The BPMMode then decides whether that
 * value, the global BPM, or a percentage of the track value is returned.
 */
package com.zaldetro.dynamixmobile.model;

import java.util.HashMap;
import java.util.Map;

public class DynamixObservablePlayer extends
		ObservableEntity<DynamixObservablePlayer.Observator> {

	private static DynamixObservablePlayer instance = new DynamixObservablePlayer();

	public static DynamixObservablePlayer instance() {
		return instance;
	}

	private BPMMode bpmMode = BPMMode.SINGLE_SONG;
	private float tempoPercent;
	private Integer globalBPM;
	private Map<Track, Integer> BPMByTracks = new HashMap<Track, Integer>();

	public void notifyPause() {
		notifyChange(new Notify<Observator>() {
			@Override
			public void execute(Observator observator) {
				observator.pause();
			}
		});
	}

	public void notifyUpdateInfo() {
		notifyChange(new Notify<Observator>() {
			@Override
			public void execute(Observator observator) {
				observator.updateTrackInfo();
			}
		});
	}

	public void notifyUpdateTimePlayed(String value) {
		final String time = value;
		notifyChange(new Notify<Observator>() {
			@Override
			public void execute(Observator observator) {
				observator.updateTimePlayed(time);
			}
		});
	}

	public void notifyNewPlaylistLoaded(Playlist resultPlaylist) {
		// The map is rebuilt before observers are told, so their callbacks read the new tracks'
		// BPMs; earlier setBPMs overrides are discarded.
		BPMByTracks = new HashMap<Track, Integer>();
		for (Track track : resultPlaylist.getTracks()) {
			BPMByTracks.put(track, track.getBpm());
		}
		notifyChange(new Notify<Observator>() {
			@Override
			public void execute(Observator observator) {
				observator.newPlaylistLoaded();
			}
		});
	}

	public BPMMode getBpmMode() {
		return bpmMode;
	}

	public void setBpmMode(BPMMode bpmMode) {
		this.bpmMode = bpmMode;
	}

	public Integer getCurrentBPMs(Track actualySongTrack) {
		Integer bpms;
		if (BPMByTracks.get(actualySongTrack) != null) {
			bpms = BPMByTracks.get(actualySongTrack);
		} else {
			bpms = actualySongTrack.getBpm();
		}
		// ALL_PLAYLIST ignores the per-track value and returns globalBPM, which stays null until
		// setGlobalBPM is called.
		if (bpmMode == BPMMode.ALL_PLAYLIST) {
			bpms = globalBPM;
		} else if (bpmMode == BPMMode.FIXED_PERCENT) {
			// Truncates toward zero: 125 BPM at 0.5 gives 62.5 and so 62, and 120 at 1.5 gives
			// 180. tempoPercent starts at 0, so this mode yields 0 until setGlobalPercent is
			// called.
			bpms = (int) (bpms * tempoPercent);
		}
		return bpms;
	}

	public void setBPMs(Track track, int newBPM) {
		BPMByTracks.put(track, newBPM);
	}

	public void setGlobalBPM(Integer globalBPM) {
		this.globalBPM = globalBPM;
	}

	public void notifyPlaylistEnded() {
		notifyChange(new Notify<Observator>() {
			@Override
			public void execute(Observator observator) {
				observator.playlistEnded();
			}
		});
	}

	public void setGlobalPercent(float globalPercent) {
		this.tempoPercent = globalPercent;
	}

	public float getGlobalPercent() {
		return tempoPercent;
	}

	public void notifySongChanged(final Track oldTrack, final Track newTrack) {
		notifyChange(new Notify<Observator>() {
			@Override
			public void execute(Observator observator) {
				observator.onSongChanged(oldTrack, newTrack);
			}
		});
	}

	public interface Observator {
		void newPlaylistLoaded();

		void updateTrackInfo();

		void updateTimePlayed(String time);

		void pause();

		void playlistEnded();

		void onSongChanged(Track oldTrack, Track newTrack);
	}

}
