/*
 * Tests the singletons Player and DynamixObservablePlayer under Robolectric on the morning_run
 * playlist from ApiStub.downloaded. Both are shared instances, so setUp resets the player and
 * loads the playlist before each test. tearDown then restores SINGLE_SONG mode and resets again,
 * so the next test starts from the same state. The tests cover BPM modes, time strings across a
 * track boundary, and next/previous at the ends of the list.
 */
package com.zaldetro.dynamixmobile.model;

import static org.junit.Assert.assertEquals;

import com.smp.soundtouchandroid.OnProgressChangedListener;
import com.zaldetro.dynamixmobile.ApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * These are shared instances, so any state a test leaves behind carries into the next test
     * unless it is reset.
     */
    private final Player player = Player.getInstance();
    private final DynamixObservablePlayer observable = DynamixObservablePlayer.instance();
    private Playlist morning;

    @Before
    public void setUp() throws Exception {
        player.reset();
        morning = ApiStub.downloaded("morning_run", "5001", "Morning Run", AlbumSource.DYNAMIX, null);
    }

    @After
    public void tearDown() {
        observable.setBpmMode(BPMMode.SINGLE_SONG);
        player.reset();
    }

    @Test
    public void currentBpmFollowsTheMode() {
        observable.notifyNewPlaylistLoaded(morning);
        List<Track> tracks = morning.getTracks();
        // Only the first track gets its own BPM of 130; the second track is expected to keep 128.
        observable.setBPMs(tracks.get(0), 130);

        observable.setBpmMode(BPMMode.SINGLE_SONG);
        assertEquals(Integer.valueOf(130), observable.getCurrentBPMs(morning.getTracks().get(0)));
        assertEquals(Integer.valueOf(128), observable.getCurrentBPMs(tracks.get(1)));

        observable.setBpmMode(BPMMode.ALL_PLAYLIST);
        observable.setGlobalBPM(140);
        assertEquals(Integer.valueOf(140), observable.getCurrentBPMs(tracks.get(1)));

        // In FIXED_PERCENT each track is scaled by the percent. 117 matches 130 × 0.9, and 115
        // matches 128 × 0.9 = 115.2 as a whole number.
        observable.setBpmMode(BPMMode.FIXED_PERCENT);
        observable.setGlobalPercent(0.9f);
        assertEquals(Integer.valueOf(117), observable.getCurrentBPMs(tracks.get(0)));
        assertEquals(Integer.valueOf(115), observable.getCurrentBPMs(tracks.get(1)));
    }

    @Test
    public void timeStringsCrossATrackBoundary() throws Exception {
        player.initializePlayer(morning);
        // playbackListener is private, so reflection fetches it to feed it a progress event
        // directly. The event puts the mix at 5,200,000 µs, which is 5200 ms. The asserts expect
        // that to fall 2200 ms into track 2, so track 1 covers the first 3000 ms.
        Field listener = Player.class.getDeclaredField("playbackListener");
        listener.setAccessible(true);
        ((OnProgressChangedListener) listener.get(player)).onProgressChanged(1, 0.5, 5200000);

        assertEquals(2, player.getCurrentTrackOrder());
        assertEquals("0:02", player.getCurrentTime());
        // In the starting mode the track length reads "0:00". One toggle makes it "0:03", and a
        // second toggle switches back.
        assertEquals("0:00", player.getTrackLength());
        player.changeModeForShowingSongTime();
        assertEquals("0:03", player.getTrackLength());
        player.changeModeForShowingSongTime();
        // 2200 = 5200 − 3000, the position within track 2 in milliseconds.
        assertEquals(2200, player.getCurrentTimeInMilliseconds());
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() {
        player.initializePlayer(morning);
        player.start();
        // previousTrack on the first track is expected to stay on track 1 and to stop playback.
        player.previousTrack();
        assertEquals(1, player.getCurrentTrackOrder());
        assertEquals(PlayerStatus.STOPPED, player.getPlayerStatus());

        // Three nexts from track 1 would pass the end, yet the order is expected to stop at 3.
        player.nextTrack();
        player.nextTrack();
        player.nextTrack();
        assertEquals(3, player.getCurrentTrackOrder());
        assertEquals("Final Sprint", player.getArtist());
        // Stepping back from the last track still works and changes the artist shown.
        player.previousTrack();
        assertEquals("City Stride", player.getArtist());
    }
}
