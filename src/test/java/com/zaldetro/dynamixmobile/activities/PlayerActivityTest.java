/*
 * Robolectric tests of PlayerActivity, checked through the views it shows and the shared Player
 * and DynamixObservablePlayer singletons. setUp resets the player, puts the BPM mode back to
 * SINGLE_SONG, signs in and downloads the three-track "morning" playlist from ApiStub. open builds
 * each activity from an Intent and records its controller so tearDown can pause, stop and destroy
 * every one, including earlier activities when a test opens several. Each helper targets the
 * activity most recently set, and click idles the main looper after each tap so posted UI updates
 * run before the assertions. ApiStub.waitFor is used wherever the result arrives later, such as
 * artwork loading or playback progress.
 */
package com.zaldetro.dynamixmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.ApiStub;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.BPMMode;
import com.zaldetro.dynamixmobile.model.DynamixObservablePlayer;
import com.zaldetro.dynamixmobile.model.Player;
import com.zaldetro.dynamixmobile.model.PlayerStatus;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The same singleton instance the activity drives, so its state can be checked directly.
     */
    private final Player player = Player.getInstance();
    private final List<ActivityController<PlayerActivity>> controllers = new ArrayList<>();
    private PlayerActivity activity;
    private Playlist morning;

    @Before
    public void setUp() throws Exception {
        player.reset();
        // The BPM mode lives in a singleton and the lock test changes it, so each test starts from
        // SINGLE_SONG.
        DynamixObservablePlayer.instance().setBpmMode(BPMMode.SINGLE_SONG);
        ApiStub.signIn("101", "runner");
        morning = ApiStub.downloaded("morning_run", "5001", "Morning Run", AlbumSource.DYNAMIX, null);
    }

    @After
    public void tearDown() {
        for (ActivityController<PlayerActivity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        player.reset();
    }

    /**
     * A null playlist leaves out the "playlist" extra so the no-playlist screen can be tested. The
     * 50 ms idle lets work posted during startup run before the caller's checks.
     */
    private PlayerActivity open(Playlist playlist) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        if (playlist != null) {
            intent.putExtra("playlist", playlist);
        }
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        controllers.add(controller);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The 20 ms idle runs UI updates that the tap posts for a little later.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Depth-first search for a TextView whose text matches exactly. A hidden match does not stop
     * the search, so the result is true if any matching view is shown.
     */
    private boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts at the window's decor view, so hints added to any container are found.
     */
    private boolean shows(int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /**
     * The resource ID the artwork drawable was created from, compared with R.drawable.default_art
     * to tell default art from loaded artwork.
     */
    private int artworkResource() {
        return shadowOf(((ImageView) activity.findViewById(R.id.artworkImage)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opens the number-picker dialog with the given button, sets the value and applies it with the
     * neutral button.
     */
    private void pick(int button, int value) {
        click(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberpicker)).setValue(value);
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs every queued main-looper task so the effects of the button are visible when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingAPlaylistShowsItsFirstTrackAndArtwork() throws Exception {
        // Only the ID3v2 tag stays, which holds the artwork: ID3v1 is the file's last 128 bytes.
        try (RandomAccessFile mp3 = new RandomAccessFile(morning.getFilePath(), "rw")) {
            // Cutting these bytes means the artwork check below can pass only through the ID3v2
            // tag.
            mp3.setLength(mp3.length() - 128);
        }
        open(morning);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        assertEquals("Morning Run", text(R.id.name));
        assertEquals("Sunrise Warm-up", text(R.id.artist));
        // "1/3" because the morning playlist has three tracks.
        assertEquals("Track 1/3", text(R.id.trackNumber));
        assertEquals("0:00", text(R.id.startTime));
        assertEquals("0:03", text(R.id.endTime));
        assertEquals("120", text(R.id.original_bpmNumber));
        assertEquals("120", text(R.id.bpmNumber));
        assertEquals("100%", text(R.id.current_percent));
        // Artwork arrives later, so the test polls until it is no longer the default. It is then
        // cached in files/artwork_5001, named after the shopping order ID.
        ApiStub.waitFor(() -> artworkResource() != R.drawable.default_art);
        assertTrue(new File(activity.getFilesDir(), "artwork_5001").length() > 0);

        // Opening another playlist while one is loaded asks first; the negative button keeps
        // morning and the positive one switches to evening.
        Playlist evening = ApiStub.downloaded("evening_spin", "5002", "Evening Spin", AlbumSource.DYNAMIX, null);
        open(evening);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(morning, player.getPlaylist());
        open(evening);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(evening, player.getPlaylist());

        // A playlist that was never downloaded, having only an order ID, gives the
        // corrupt_playlist toast.
        Playlist missing = new Playlist();
        missing.setShoppingOrderId("999");
        open(missing);
        assertEquals(activity.getString(R.string.corrupt_playlist), ShadowToast.getTextOfLatestToast());

        // The reset is needed so morning is loaded fresh. With its mp3 moved aside, loading fails
        // with a toast and the player view stays hidden. After the file is moved back, the same
        // playlist loads.
        player.reset();
        File mp3 = new File(morning.getFilePath());
        File aside = new File(mp3.getPath() + ".aside");
        assertTrue(mp3.renameTo(aside));
        open(morning);
        assertEquals(activity.getString(R.string.the_selected_playlist_can_t_be_loaded), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.player).isShown());
        assertTrue(aside.renameTo(mp3));
        open(morning);
        assertTrue(activity.findViewById(R.id.player).isShown());
    }

    @Test
    public void albumsWithoutArtworkShowTheDefaultArt() throws Exception {
        // Both albums are created with the same final ApiStub argument; the DYNAMIX one keeps the
        // default art, while the UMIXIT one must eventually show some other artwork.
        open(ApiStub.downloaded("no_track_list", "6001", "Plain Dynamix", AlbumSource.DYNAMIX, "Only;120;3056\n"));
        assertEquals(R.drawable.default_art, artworkResource());
        player.reset();
        open(ApiStub.downloaded("no_track_list", "6002", "Plain UMixit", AlbumSource.UMIXIT, "Only;120;3056\n"));
        ApiStub.waitFor(() -> ((ImageView) activity.findViewById(R.id.artworkImage)).getDrawable() != null && artworkResource() != R.drawable.default_art);
    }

    @Test
    public void playPauseAndMoveBetweenTracks() throws Exception {
        open(morning);
        click(R.id.play);
        assertEquals(PlayerStatus.PLAYING, player.getPlayerStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Waits for one second of elapsed time. The seek bar check treats progress as
        // milliseconds, so one second means at least 1000.
        ApiStub.waitFor(() -> text(R.id.startTime).equals("0:01"));
        assertTrue(((android.widget.SeekBar) activity.findViewById(R.id.seekBar1)).getProgress() >= 1000);
        click(R.id.pause);
        assertEquals(PlayerStatus.PAUSED, player.getPlayerStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.forward);
        assertEquals("Track 2/3", text(R.id.trackNumber));
        assertEquals("City Stride", text(R.id.artist));
        // Rewind while paused on track 2 moves back to track 1.
        click(R.id.rewind);
        assertEquals("Track 1/3", text(R.id.trackNumber));
        click(R.id.play);
        // On track 1 while playing, rewind stays on the track, returns to 0:00 and leaves the
        // player STOPPED.
        click(R.id.rewind);
        assertEquals("Track 1/3", text(R.id.trackNumber));
        assertEquals("0:00", text(R.id.startTime));
        assertEquals(PlayerStatus.STOPPED, player.getPlayerStatus());

        // Three forwards from track 1 still end on track 3, so forward does not go past the last
        // track.
        click(R.id.forward);
        click(R.id.forward);
        click(R.id.forward);
        assertEquals("Track 3/3", text(R.id.trackNumber));
        click(R.id.play);
        // When the last track finishes, the player stops and goes back to track 1 at 0:00 with the
        // play button shown.
        ApiStub.waitFor(() -> player.getPlayerStatus() == PlayerStatus.STOPPED);
        assertEquals("Track 1/3", text(R.id.trackNumber));
        assertEquals("0:00", text(R.id.startTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingTheEndTimeSwitchesRemainingAndElapsed() throws Exception {
        open(morning);
        click(R.id.play);
        ApiStub.waitFor(() -> text(R.id.startTime).equals("0:01"));
        // Each tap switches the end-time label: one state shows the full 0:03 length and the other
        // shows a different value.
        click(R.id.endTime);
        ApiStub.waitFor(() -> text(R.id.endTime).equals("0:03"));
        click(R.id.endTime);
        ApiStub.waitFor(() -> !text(R.id.endTime).equals("0:03"));
    }

    @Test
    public void tempoControlsChangeTheTrackBpm() throws Exception {
        open(morning);
        View tempoBar = activity.findViewById(R.id.tempoBar);
        // A tap at x=5 sets 121%, which on the 120 BPM track gives 145 (120 × 1.21 = 145.2).
        tempoBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        tempoBar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals("145", text(R.id.bpmNumber));
        assertEquals("121%", text(R.id.current_percent));
        assertEquals("121", player.getCurrentTempoPercent());
        // Boost leaves 145 unchanged here, and lower then drops it by one.
        click(R.id.boostBPMButton);
        assertEquals("145", text(R.id.bpmNumber));
        click(R.id.lowerBPMButton);
        assertEquals("144", text(R.id.bpmNumber));

        // 130 BPM over the original 120 is 108.3, shown as 108%. Then 90% of 120 gives 108 BPM.
        // Tapping the original BPM brings back 120 at 100%.
        pick(R.id.edit_bpms, 130);
        assertEquals("130", text(R.id.bpmNumber));
        assertEquals("108%", text(R.id.current_percent));
        pick(R.id.edit_percent, 90);
        assertEquals("108", text(R.id.bpmNumber));
        assertEquals("90%", text(R.id.current_percent));
        click(R.id.original_bpmNumber_layout);
        assertEquals("120", text(R.id.bpmNumber));
        assertEquals("100", player.getCurrentTempoPercent());

        // In SINGLE_SONG mode the boost is not carried over. Track 2 opens at 100% and 128 BPM,
        // and 80% of 128 = 102.4 is shown as 102.
        click(R.id.boostBPMButton);
        click(R.id.forward);
        assertEquals("128", text(R.id.bpmNumber));
        assertEquals("100%", text(R.id.current_percent));
        pick(R.id.edit_percent, 80);
        assertEquals("102", text(R.id.bpmNumber));
        assertEquals("80%", text(R.id.current_percent));
    }

    @Test
    public void locksHoldOneBpmOrOnePercentForThePlaylist() throws Exception {
        open(morning);
        assertTrue(shows(R.string.hint_lock));
        // Five boosts take track 1 from 120 to 125 BPM.
        for (int i = 0; i < 5; i++) {
            click(R.id.boostBPMButton);
        }
        // The BPM lock switches to ALL_PLAYLIST, disables the tempo bar and hides the BPM editor.
        click(R.id.lock_bpms);
        assertTrue(shows(R.string.hint_slider));
        assertEquals(BPMMode.ALL_PLAYLIST, DynamixObservablePlayer.instance().getBpmMode());
        assertFalse(activity.findViewById(R.id.tempoBar).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.edit_bpms).getVisibility());
        // The locked 125 BPM holds on track 2, whose original is 128, so 125 / 128 = 97.7 shows as
        // 98%.
        click(R.id.forward);
        assertEquals("125", text(R.id.bpmNumber));
        assertEquals("98%", text(R.id.current_percent));
        click(R.id.boostBPMButton);
        assertTrue(shows(R.string.unlock_first_hint));
        // After recreation the lock still holds: boost leaves 125.
        controllers.get(0).recreate();
        activity = controllers.get(0).get();
        click(R.id.boostBPMButton);
        assertEquals("125", text(R.id.bpmNumber));

        // The percent lock switches the mode to FIXED_PERCENT and swaps the two lock icons. On the
        // next track the 98% is kept and the BPM follows from it.
        click(R.id.lock_percent);
        assertEquals(BPMMode.FIXED_PERCENT, DynamixObservablePlayer.instance().getBpmMode());
        assertEquals(R.drawable.unlocked_holo_dark, shadowOf(((ImageView) activity.findViewById(R.id.lock_bpms)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.locked_holo_dark, shadowOf(((ImageView) activity.findViewById(R.id.lock_percent)).getDrawable()).getCreatedFromResId());
        click(R.id.forward);
        assertEquals("121", text(R.id.bpmNumber));
        assertEquals("98%", text(R.id.current_percent));

        // A second tap on the percent lock returns to SINGLE_SONG and enables the tempo bar again.
        // A change followed by three idle seconds brings up the lock-again hint.
        click(R.id.lock_percent);
        assertEquals(BPMMode.SINGLE_SONG, DynamixObservablePlayer.instance().getBpmMode());
        assertTrue(activity.findViewById(R.id.tempoBar).isEnabled());
        click(R.id.lowerBPMButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shows(R.string.lock_again_hint));

        ((ViewGroup) activity.findViewById(R.id.tooltipRelativeLayout)).removeAllViews();
        // With the tooltips cleared, locking again does not bring back the slider hint. It comes
        // back only after the help button shows the lock hint again.
        click(R.id.lock_bpms);
        assertFalse(shows(R.string.hint_slider));
        click(R.id.help);
        assertTrue(shows(R.string.hint_lock));
        click(R.id.lock_bpms);
        assertTrue(shows(R.string.hint_slider));
    }

    @Test
    public void artworkAndTrackListFlip() throws Exception {
        open(morning);
        // Each pair opens and closes the back side: the artwork and the tracklist button both show
        // the three-track list, and the two return controls show the artwork again.
        for (int[] flip : new int[][]{{R.id.artwork, R.id.artwork_back}, {R.id.button_show_tracklist, R.id.button_return_to_artwork}}) {
            click(flip[0]);
            assertEquals(View.GONE, activity.findViewById(R.id.artwork).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.artwork_back).getVisibility());
            ListView trackList = activity.findViewById(R.id.trackList);
            assertEquals(3, trackList.getAdapter().getCount());
            assertEquals("City Stride", ((Track) trackList.getAdapter().getItem(1)).getTitle());
            click(flip[1]);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.artwork).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.artwork_back).getVisibility());
        }
    }

    @Test
    public void queuedAlbumPlaysWhenThePlaylistEnds() throws Exception {
        Playlist evening = ApiStub.downloaded("evening_spin", "5002", "Evening Spin", AlbumSource.DYNAMIX, null);
        open(morning);
        // The schedule button opens the queue screen. The queue itself is filled through the
        // application, and pause and resume make the screen show the next album.
        click(R.id.schedule_new_album);
        assertEquals(EnqueuedAlbumsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((DynamixMobileApplication) activity.getApplication()).enqueueAlbum(evening);
        controllers.get(0).pause().resume();
        assertEquals("Evening Spin", text(R.id.next_album));

        // Two forwards reach the last track. When it ends, the queued album loads and starts
        // playing, and the next-album label empties.
        click(R.id.forward);
        click(R.id.forward);
        click(R.id.play);
        ApiStub.waitFor(() -> evening.equals(player.getPlaylist()));
        assertEquals(PlayerStatus.PLAYING, player.getPlayerStatus());
        assertEquals("Evening Spin", text(R.id.name));
        assertEquals("", text(R.id.next_album));
    }

    /**
     * The share button starts a chooser; the shared text is in the Intent wrapped in its
     * EXTRA_INTENT.
     */
    private String shared() {
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        // With no playlist the text carries the Play Store link. A DYNAMIX album is quoted by name
        // with an album link ending in pcode=PC-<order ID>. The UMIXIT playlist instead quotes
        // "First Pick" and gives the umixit link.
        open(null);
        assertTrue(shared().contains(activity.getString(R.string.play_store_link)));
        open(morning);
        assertTrue(shared().contains("\"Morning Run\""));
        assertTrue(shared().contains(activity.getString(R.string.album_base_link) + "gateway=mod.shop&event=details&pcode=PC-5001"));
        player.reset();
        open(ApiStub.downloaded("custom_mix_one", "5003", "Custom Mix One", AlbumSource.UMIXIT, null));
        assertTrue(shared().contains("\"First Pick\""));
        assertTrue(shared().contains(activity.getString(R.string.umixit_link)));
    }

    @Test
    public void withoutAPlaylistThePlayerOffersTheLists() throws Exception {
        open(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_playlist_selected_layout).getVisibility());
        // Each pair is a button ID and the index of the activity it must open in the array below.
        int[][] targets = {{R.id.select_playlist, 0}, {R.id.download_playlist, 1}, {R.id.view_all_downloads, 2}};
        Class<?>[] opened = {MyPlaylistsActivity.class, ActiveDownloadsActivity.class, AllDownloadsActivity.class};
        for (int[] target : targets) {
            assertTrue(activity.findViewById(target[0]).isShown());
            click(target[0]);
            assertEquals(opened[target[1]].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // With no downloads at all, the no-playlist layout still shows, but the select and
        // download buttons are hidden.
        morning.delete();
        open(null);
        assertTrue(activity.findViewById(R.id.no_playlist_selected_layout).isShown());
        assertFalse(activity.findViewById(R.id.select_playlist).isShown());
        assertFalse(activity.findViewById(R.id.download_playlist).isShown());
    }

    @Test
    public void drawerOpensTheScreensAndLogsOut() throws Exception {
        open(morning);
        int[] entries = {R.id.drawer_my_playlists, R.id.drawer_active_downloads, R.id.drawer_contact_us};
        Class<?>[] opened = {MyPlaylistsActivity.class, ActiveDownloadsActivity.class, ContactUsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(entries[i]);
            assertEquals(opened[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Logging out clears the player's playlist and the saved user ID, and opens LoginActivity.
        click(R.id.drawer_log_out);
        assertNull(player.getPlaylist());
        assertNull(activity.getSavedUserId());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
