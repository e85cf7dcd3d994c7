/*
 * Plays one audio file that holds a whole playlist and works out which track is playing by
 * comparing the playback position with each track's end offset. A single shared instance owns a
 * SoundStreamAudioPlayer that runs on its own thread. initializePlayer must load a playlist before
 * start, pause, seek or tempo calls, because those use the player and the track list directly. The
 * progress listener updates currentTime, moves currentTrack on when the position passes the
 * current track's end, and reports through DynamixObservablePlayer. The navigation methods seek to
 * track boundaries and send the same notifications.
 */
package com.zaldetro.dynamixmobile.model;

import android.util.Log;

import com.smp.soundtouchandroid.OnProgressChangedListener;
import com.smp.soundtouchandroid.SoundStreamAudioPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class Player {

	/**
	 * Zero-based index into tracklist of the track now playing; getCurrentTrackOrder reports it
	 * one-based.
	 */
	private int currentTrack = 0;
	/**
	 * Playback position divided by 1000, on the same scale as the cumulative track lengths it is
	 * compared with.
	 */
	private long currentTime = 0;
	/**
	 * Chooses whether getTrackLength shows the remaining time or the track's duration;
	 * changeModeForShowingSongTime toggles it.
	 */
	private ModeForShowSong modeForShowSong = ModeForShowSong.REMAINING;
	private static Player instance = new Player(); // single shared player, accessed in the whole app
	private Playlist playlist;

	private SoundStreamAudioPlayer soundTouch;

	/**
	 * Log tag to be used in logging
	 */
	private static final String LOG_TAG = "Player";

	private List<Track> tracklist;

	/**
	 * Keeps currentTrack in step with playback: each progress report sets currentTime, and once
	 * that passes the current track's end offset the index moves on by at most one track per
	 * report.
	 */
	private OnProgressChangedListener playbackListener = new OnProgressChangedListener() {
		@Override
		public void onProgressChanged(int track, double currentPercentage, long position) {

			currentTime = position / 1000;
			long timePlayed = currentTime;
			
			/**
			 * Compute the time played for the current track.
			 */
			if(currentTrack != 0){
				// Track lengths are end offsets, so subtracting the previous track's end gives the
				// time into this track; with ends 180000 and 420000 and currentTime 200000 on
				// track 1, 20000 has played.
				timePlayed = currentTime - tracklist.get(currentTrack - 1).getLength();
			}
			
			DynamixObservablePlayer.instance().notifyUpdateTimePlayed(getTimePlayed(timePlayed));

			// On the last track the index stays put, but notifyUpdateInfo still fires on every
			// report past its end.
			if (currentTime > tracklist.get(currentTrack).getLength()) {

				if (currentTrack < tracklist.size() - 1) {
					// Post-increment: oldSong is read at the old index, and the index then points
					// at the new track.
					Track oldSong = getPlaylist().getTracks().get(currentTrack++);
					Track newSong = getPlaylist().getTracks().get(currentTrack);

					DynamixObservablePlayer.instance().notifySongChanged(oldSong, newSong);
				}
				DynamixObservablePlayer.instance().notifyUpdateInfo();
			}

		}

		// Runs when the file finishes: rewinds to zero, returns to track 0, and reports pause,
		// stopped status and the end of the playlist.
		@Override
		public void onTrackEnd(int track) {

			currentTime = 0;
			currentTrack = 0;
			soundTouch.seekTo(0, true);
			DynamixObservablePlayer.instance().notifyPause();
			DynamixObservablePlayer.instance().notifyUpdateInfo();
			setPlayerStatus(PlayerStatus.STOPPED);
			DynamixObservablePlayer.instance().notifyPlaylistEnded();

		}

		@Override
		public void onExceptionThrown(String exception) {

		}

	};

	private PlayerStatus playerStatus = PlayerStatus.STOPPED;

	private Player() {

	}

	public static Player getInstance() {
		return instance;
	}

	// /////////////////////////////////////Methods for modifying the
	// playlist//////////////////////////////////

	public void initializePlayer(Playlist newPlaylist) {

		// Equality compares only shoppingOrderId, so passing the same order again keeps the
		// current player and position, while a different order resets the old player first.
		if (!newPlaylist.equals(playlist)) {
			reset();
			setPlaylist(newPlaylist);
			// loadMusicFile clears playlist on failure, so setPlaylist has to run before it; the
			// tracklist is still taken from newPlaylist either way.
			loadMusicFile(newPlaylist.getFilePath());
			tracklist = newPlaylist.getTracks();
			DynamixObservablePlayer.instance().notifyNewPlaylistLoaded(newPlaylist);
		}
	}

	/**
	 * If construction fails, the error is logged, soundTouch stays null, so isLoaded() returns
	 * false, and the playlist is dropped, so loading it again tries the file again.
	 */
	private void loadMusicFile(String filePath) {
		try {

			soundTouch = new SoundStreamAudioPlayer(1, filePath, 1.0f, 0);
			soundTouch.setOnProgressChangedListener(playbackListener);

			// The player is a Runnable and gets its own thread here; playback itself begins in
			// start().
			new Thread(soundTouch).start();
		} catch (Exception e) {

			Log.e(LOG_TAG, "Error creating the SoundTouchPlayable: " + e + " for path: " + filePath);
			playlist = null;
		}
	}

	/**
	 * Needs a successful load, since soundTouch is dereferenced without a null check.
	 */
	public void start() {
		soundTouch.start();
		setPlayerStatus(PlayerStatus.PLAYING);
	}

	public String getTrackLength() {
		// For the first track the end offset is also its duration.
		long milliseconds = tracklist.get(currentTrack).getLength();

		if (currentTrack > 0) {
			milliseconds = milliseconds - tracklist.get(currentTrack - 1).getLength();
		}

		// Remaining mode replaces the duration with end offset minus currentTime; an end of 420000
		// and currentTime 200000 leave 220000, shown as 3:40.
		if (modeForShowSong == ModeForShowSong.REMAINING) {
			milliseconds = getCurrentTrack().getLength() - currentTime;
		}
		String minutes = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(milliseconds));

		long min = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
		long sec = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
		// Seconds within the minute: 220000 gives min 3 and sec 220, so 220 - 180 = 40.
		long seconds = sec - TimeUnit.MINUTES.toSeconds(min);

		String secs = String.valueOf(seconds);

		// Pad seconds below 10 with a leading zero, giving the format m:0x
		if (seconds < 10) {
			secs = "0" + secs;
		}

		return (minutes + ":" + secs);
	}

	/**
	 * Duration of the current track as an int: its end offset minus the previous track's end
	 * offset.
	 */
	public int getTrackLengthInMilliseconds() {

		int ms = (int) tracklist.get(currentTrack).getLength();

		if (currentTrack > 0) {
			ms = (int) (tracklist.get(currentTrack).getLength() - tracklist.get(currentTrack - 1).getLength());
		}
		return ms;
	}

	public int getCurrentTimeInMilliseconds() {
		// Same subtraction as getCurrentTime, but the result is not clamped at zero.
		int currentTimeInMilisec = (int) currentTime;
		if (currentTrack > 0) {
			currentTimeInMilisec = (int) (currentTime - tracklist.get(currentTrack - 1).getLength());
		}
		return currentTimeInMilisec;
	}

	public String getCurrentTime() {

		long timePlayed = currentTime;

		if (currentTrack != 0) {
			timePlayed = currentTime - tracklist.get(currentTrack - 1).getLength();
			// Clamped so the elapsed-time text never shows a negative value.
			if (timePlayed < 0) {
				timePlayed = 0;
			}
		}

		return getTimePlayed(timePlayed);

	}

	/**
	 * Formats as m:ss with the minutes unbounded; 65000 gives "1:05".
	 */
	private String getTimePlayed(long timePlayed) {
		long min = TimeUnit.MILLISECONDS.toMinutes(timePlayed);
		long sec = TimeUnit.MILLISECONDS.toSeconds(timePlayed);
		long secs = sec - TimeUnit.MINUTES.toSeconds(min);

		String minutes = String.valueOf(min);
		String seconds = String.valueOf(secs);

		if (secs < 10) {
			seconds = "0" + String.valueOf(secs);
		}

		return (minutes + ":" + seconds);
	}

	public String getArtist() {
		return tracklist.get(currentTrack).getTitle();
	}

	public String getTitle() {
		return playlist.getProductTitle();
	}

	public void pause() {
		soundTouch.pause();
		// Re-reads the position from the player so the getters show the paused point at once
		// instead of waiting for the next progress report.
		currentTime = soundTouch.getPlayedDuration() / 1000;
		setPlayerStatus(PlayerStatus.PAUSED);
	}

	/**
	 * Seeks to the current track's end offset, which is the next track's start; does nothing on
	 * the last track.
	 */
	public void nextTrack() {

		if (currentTrack < tracklist.size() - 1) {

			Track track = tracklist.get(currentTrack);
			long nextTrackPosition = track.getLength();

			soundTouch.pause();
			// Track lengths are multiplied by 1000 into the player's seek scale, the inverse of
			// the division applied to currentTime.
			soundTouch.seekTo(nextTrackPosition * 1000, true);

			currentTime = soundTouch.getPlayedDuration() / 1000;
			// The player is paused before the seek and restarted only when the status is PLAYING,
			// so a paused player stays paused.
			if (getPlayerStatus() == PlayerStatus.PLAYING) {
				soundTouch.start();
			}

			currentTrack = currentTrack + 1;
			
			Track oldSong = getPlaylist().getTracks().get(currentTrack - 1);
			Track newSong = getPlaylist().getTracks().get(currentTrack);

			DynamixObservablePlayer.instance().notifySongChanged(oldSong, newSong);
			DynamixObservablePlayer.instance().notifyUpdateInfo();
		}
	}

	public void previousTrack() {

		// Three cases: from index 2 up it seeks to the end of the track two back, which is the
		// previous track's start; index 1 seeks to zero; index 0 rewinds without changing the
		// track.
		if (currentTrack > 1) {

			Track track = tracklist.get(currentTrack - 2);
			long prevTrackPosition = track.getLength();

			soundTouch.pause();
			soundTouch.seekTo(prevTrackPosition * 1000, true);

			if (getPlayerStatus() == PlayerStatus.PLAYING) {
				soundTouch.start();
			}
			currentTime = soundTouch.getPlayedDuration() / 1000;

			currentTrack = currentTrack - 1;
			
			Track oldSong = getPlaylist().getTracks().get(currentTrack + 1);
			Track newSong = getPlaylist().getTracks().get(currentTrack);

			DynamixObservablePlayer.instance().notifySongChanged(oldSong, newSong);
			DynamixObservablePlayer.instance().notifyUpdateInfo();
			
		} else if(currentTrack == 1){
			soundTouch.pause();
			soundTouch.seekTo(0 * 1000, true);

			currentTime = soundTouch.getPlayedDuration() / 1000;
			if (getPlayerStatus() == PlayerStatus.PLAYING) {
				soundTouch.start();
			}
			currentTime = soundTouch.getPlayedDuration() / 1000;
			currentTrack = currentTrack - 1;

			Track oldSong = getPlaylist().getTracks().get(currentTrack + 1);
			Track newSong = getPlaylist().getTracks().get(currentTrack);

			DynamixObservablePlayer.instance().notifySongChanged(oldSong, newSong);
			DynamixObservablePlayer.instance().notifyUpdateInfo();
			
		} else if(currentTrack == 0){
			soundTouch.pause();
			soundTouch.seekTo(0 * 1000, true);

			currentTime = soundTouch.getPlayedDuration() / 1000;
			if (getPlayerStatus() == PlayerStatus.PLAYING) {
				// On the first track a playing player reports a pause and is marked STOPPED, while
				// soundTouch stays paused after the seek.
				DynamixObservablePlayer.instance().notifyPause();
				setPlayerStatus(PlayerStatus.STOPPED);
			}
			
			currentTime = 0;
			//do not change the track, we are on track 0
			Track track1 = getPlaylist().getTracks().get(currentTrack);
			// Passes the same track as old and new so listeners refresh without a track change.
			DynamixObservablePlayer.instance().notifySongChanged(track1, track1);
			DynamixObservablePlayer.instance().notifyUpdateInfo();
		}
	}

	public Track getCurrentTrack() {
		return tracklist.get(currentTrack);
	}

	/**
	 * Change the tempo only if you have to.
	 */
	public void changeTempoIfNeeded(int bpm) {

		// Tempo is the ratio of the target to the track's own bpm; 130 on a 120-bpm track gives
		// about 1.083.
		float newTempo = bpm * 1.0f / getCurrentTrack().getBpm();

		// Exact float comparison: setTempo is skipped only when the ratio is identical.
		if (newTempo != soundTouch.getTempo()) {
			changeTempo(bpm);
		}
	}

	public void changeTempoPercentIfNeeded(float tempo) {
		// Takes a raw tempo ratio rather than a bpm.
		if (tempo != soundTouch.getTempo()){
			soundTouch.setTempo(tempo);
		}
	}

	public void changeTempo(int bpm) {
		float newTempo = bpm * 1.0f / getCurrentTrack().getBpm();
		soundTouch.setTempo(newTempo);
	}

	public int getTracklistLength() {
		return tracklist.size();
	}

	public int getCurrentTrackOrder() {
		return currentTrack + 1;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public PlayerStatus getPlayerStatus() {
		return playerStatus;
	}

	public void setPlayerStatus(PlayerStatus playerStatus) {
		this.playerStatus = playerStatus;
	}

	/**
	 * Exceptions are swallowed; if the player throws, the index, time and status keep their old
	 * values.
	 */
	public void stop() {

		try {
			// With no player, or one not initialized, only the fields are reset.
			if (soundTouch != null && soundTouch.isInitialized()) {
				soundTouch.stop();
				soundTouch.seekTo(0, true);
			}
			currentTrack = 0;
			currentTime = 0;
			playerStatus = PlayerStatus.STOPPED;
		} catch (Exception e) {

		}
	}

	public void reset() {
		stop();

		// Clearing soundTouch makes isLoaded false; tracklist is kept until the next
		// initializePlayer.
		soundTouch = null;
		playlist = null;
	}

	public String getCurrentTempoPercent() {

		// Shows 100 when no player is loaded; a ratio of 1.25 becomes "125".
		int tempo = soundTouch != null ? Math.round(soundTouch.getTempo() * 100) : 100;

		String tempoPercentuage = String.valueOf(tempo);

		// In FIXED_PERCENT mode the global percent replaces the player's own tempo.
		if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.FIXED_PERCENT) {
			tempoPercentuage = String.valueOf(Math.round(DynamixObservablePlayer.instance().getGlobalPercent() * 100));
		}

		return tempoPercentuage;
	}

	/**
	 * A pre-condition for other operations, as an example setting the tempo can
	 * be possible only if the player have a track loaded.
	 * 
	 * @return true if a music file has been loaded
	 */
	public boolean isLoaded() {
		return soundTouch != null;
	}

	/**
	 * Swaps between ELAPSED and REMAINING; any other value is left as it is.
	 */
	public void changeModeForShowingSongTime() {
		if (modeForShowSong == ModeForShowSong.ELAPSED) {
			modeForShowSong = ModeForShowSong.REMAINING;
		} else if (modeForShowSong == ModeForShowSong.REMAINING) {
			modeForShowSong = ModeForShowSong.ELAPSED;
		}

	}

}
