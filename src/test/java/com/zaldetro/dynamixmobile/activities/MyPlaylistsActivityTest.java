/*
 * Robolectric tests of the downloaded-playlists screen, the album queue screen and the contact
 * screen, each run against data built fresh by setUp. Before every test the shared Player is
 * reset, user "101" is signed in through ApiStub, and two downloaded DYNAMIX playlists are
 * created. tearDown resets the Player again so a playlist loaded by one test never leaks into the
 * next. The helpers row, title and delete drive the RecyclerView rows and the long-press delete
 * flow.
 */
package com.zaldetro.dynamixmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.ApiStub;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Player;
import com.zaldetro.dynamixmobile.model.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyPlaylistsActivityTest {

    /**
     * Rebuilt for every test by setUp, so a test may delete them without affecting the others.
     */
    private Playlist morning;
    private Playlist evening;

    @Before
    public void setUp() throws Exception {
        Player.getInstance().reset();
        ApiStub.signIn("101", "runner");
        morning = ApiStub.downloaded("morning_run", "5001", "Morning Run", AlbumSource.DYNAMIX, null);
        evening = ApiStub.downloaded("evening_spin", "5002", "Evening Spin", AlbumSource.DYNAMIX, null);
    }

    @After
    public void tearDown() {
        Player.getInstance().reset();
    }

    /**
     * Under Robolectric a RecyclerView has no child rows until it is measured and laid out. The
     * exact 480 by 2000 pass gives room for the few rows these tests use, so getChildAt(index)
     * returns a real row.
     */
    private View row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(index);
    }

    private String title(View row) {
        return ((TextView) row.findViewById(R.id.active_download_title)).getText().toString();
    }

    /**
     * Long-presses the row, picks Delete from the popup, confirms the dialog and returns the
     * dialog's message so the caller can tell which warning was shown.
     */
    private String delete(MyPlaylistsActivity activity, View row) {
        // Held and let go: the release after a long press plays nothing.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper clock by one second passes the long-press timeout before the
        // release at time 1000, so the press counts as long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the delete item, as a tap on that entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read after the confirmation click, which is when deletion has run.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void downloadedPlaylistsArePlayedAndDeleted() throws Exception {
        // Saved under user "102", so the list must leave it out and show only the signed-in user's
        // two playlists.
        Playlist other = ApiStub.downloaded("custom_mix_one", "5003", "Another Member", AlbumSource.UMIXIT, null);
        other.setUserId("102");
        other.save();
        MyPlaylistsActivity activity = Robolectric.setupActivity(MyPlaylistsActivity.class);
        RecyclerView list = activity.findViewById(R.id.playlistsListView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Evening Spin is expected in the first row, ahead of Morning Run.
        assertEquals("Evening Spin", title(row(list, 0)));
        assertEquals("Morning Run", title(row(list, 1)));

        row(list, 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(morning, intent.getSerializableExtra("playlist"));
        // A tap starts PlayerActivity with the playlist as the "playlist" extra and also finishes
        // this screen.
        assertTrue(activity.isFinishing());

        // Taken before deletion, while the playlist still points at its file.
        File folder = new File(evening.getFilePath()).getParentFile();
        assertEquals(activity.getString(R.string.delete_playlist_dialog_message), delete(activity, row(list, 0)));
        assertFalse(folder.exists());
        // Checks that the database row is gone as well as the files on disk.
        assertTrue(Playlist.find(Playlist.class, "shopping_order_id = ?", "5002").isEmpty());
        assertEquals(1, list.getAdapter().getItemCount());

        // With this playlist loaded in the player, the dialog must use the stop-and-delete
        // message, and confirming clears the player's playlist.
        Player.getInstance().initializePlayer(morning);
        assertEquals(activity.getString(R.string.stop_delete_playlist_dialog_message), delete(activity, row(list, 0)));
        assertNull(Player.getInstance().getPlaylist());
        // Removing the last row switches the screen to its empty view.
        assertTrue(activity.findViewById(R.id.no_content).isShown());
    }

    @Test
    public void emptyListLeadsToTheDownloadsAndShowsLaterDownloads() throws Exception {
        // Both are removed before the activity is built so it starts in the empty state.
        morning.delete();
        evening.delete();
        ActivityController<MyPlaylistsActivity> controller = Robolectric.buildActivity(MyPlaylistsActivity.class).setup();
        MyPlaylistsActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.no_content).isShown());
        activity.findViewById(R.id.goToActiveDowloads).performClick();
        assertEquals(ActiveDownloadsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ApiStub.downloaded("evening_spin", "5002", "Evening Spin", AlbumSource.DYNAMIX, null);
        // A new download appears only after pause and resume, so the list is reloaded on resume.
        controller.pause().resume();
        assertTrue(activity.findViewById(R.id.playlistsListView).isShown());
        assertFalse(activity.findViewById(R.id.no_content).isShown());

        ViewGroup hints = activity.findViewById(R.id.tooltipRelativeLayout);
        // Emptied first so the count checks exactly the one hint the help button adds.
        hints.removeAllViews();
        activity.findViewById(R.id.help).performClick();
        assertEquals(1, hints.getChildCount());
    }

    @Test
    public void albumQueueBelongsToTheApplication() {
        ActivityController<EnqueuedAlbumsActivity> controller = Robolectric.buildActivity(EnqueuedAlbumsActivity.class).setup();
        EnqueuedAlbumsActivity activity = controller.get();
        ViewGroup available = activity.findViewById(R.id.availableAlbums);
        ViewGroup scheduled = activity.findViewById(R.id.scheduledAlbums);
        assertEquals(2, available.getChildCount());
        assertTrue(activity.findViewById(R.id.noScheduled).isShown());

        // The order of the available rows is not fixed here, so the row is chosen by its text.
        View morningRow = ((TextView) available.getChildAt(0)).getText().toString().equals("Morning Run") ? available.getChildAt(0) : available.getChildAt(1);
        morningRow.performClick();
        // Two clicks give two scheduled entries, so the same album can be queued twice.
        morningRow.performClick();
        assertEquals(2, scheduled.getChildCount());
        assertFalse(activity.findViewById(R.id.noScheduled).isShown());
        // Tapping a scheduled row takes it back out of the queue.
        scheduled.getChildAt(0).performClick();
        assertEquals(1, scheduled.getChildCount());
        assertEquals("Morning Run", ((TextView) scheduled.getChildAt(0)).getText().toString());

        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After Done and full destruction the queue still holds one entry and a new activity shows
        // it, so the queue lives in the application rather than in the activity.
        assertEquals(1, DynamixMobileApplication.getContext().getPlaylistQueue().size());
        assertEquals(1, ((ViewGroup) Robolectric.setupActivity(EnqueuedAlbumsActivity.class).findViewById(R.id.scheduledAlbums)).getChildCount());

        morning.delete();
        evening.delete();
        // With no downloads left, a new queue screen shows its no-available-albums view.
        assertTrue(Robolectric.setupActivity(EnqueuedAlbumsActivity.class).findViewById(R.id.noAvailableAlbums).isShown());
    }

    @Test
    public void contactUsShowsTheVersionAndDials() {
        ContactUsActivity activity = Robolectric.setupActivity(ContactUsActivity.class);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        // Both the phone number and the support hours open the dialer on the tel: URI of the
        // phone_number string.
        for (int id : new int[]{R.id.phoneTextView, R.id.support_hours}) {
            activity.findViewById(id).performClick();
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:" + activity.getString(R.string.phone_number)), dial.getData());
        }
    }
}
