/*
 * Drives the downloads screen against the ApiStub server, signed in as members 101, 102 or 103 of
 * its data. Each test opens a screen and waits for its progress bar to go. It then reads titles
 * from the adapter and rows from a laid-out RecyclerView. Downloads start with a row click and are
 * awaited by polling the stored Playlist until its state matches and the application's task list
 * is empty. Results are checked in stored records, in notifications keyed by shopping order id, in
 * dialogs and in the intents the screen starts.
 */
package com.zaldetro.dynamixmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.ApiStub;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActiveDownloadsActivityTest {

    private ActiveDownloadsActivity activity;

    /**
     * Started before and stopped after each test, so a test that stops the server partway through
     * leaves nothing running for the next.
     */
    @Before
    public void setUp() throws Exception {
        ApiStub.start();
    }

    @After
    public void tearDown() {
        ApiStub.stop();
    }

    /**
     * Signs in before the screen is built, because the screen reads the saved member as it loads.
     * The progress bar turning GONE is taken as the end of loading.
     */
    private ActiveDownloadsActivity open(Class<? extends ActiveDownloadsActivity> screen, String id, String username) throws Exception {
        ApiStub.signIn(id, username);
        activity = Robolectric.setupActivity(screen);
        ApiStub.waitFor(() -> activity.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return activity;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items, so order and content are checked without any view layout.
        for (Playlist playlist : activity.activeDownloadsAdapter.getItems()) {
            titles.add(playlist.getProductTitle());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = activity.findViewById(R.id.activeDownloadsListView);
        // An explicit measure and layout at 480 by 2000 px makes the RecyclerView create and bind
        // its child rows; a row that falls below 2000 px would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.active_download_title)).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private Playlist stored(String title) {
        // Matches on the product_title column and takes the first hit, so titles must be unique in
        // the data and get(0) throws when none is stored.
        return Playlist.find(Playlist.class, "product_title = ?", title).get(0);
    }

    /**
     * The screen's thread stands still until the task ends: fetching, unpacking and storing run
     * off it.
     */
    private void download(String title, PlaylistState expected) throws Exception {
        row(title).performClick();
        // Waits by sleeping, not by idling the looper, because the work runs on other threads.
        // Both conditions must hold, so a task that has already changed the state but is still
        // listed is still awaited.
        long end = System.currentTimeMillis() + 20000;
        while (stored(title).getPlaylistState() != expected
                || !((DynamixMobileApplication) activity.getApplication()).getDownloadPlaylistTasks().isEmpty()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Runs what the task posted to the main thread, so rows and dialogs are up to date before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(String title) {
        // Notifications are looked up by the shopping order id parsed as an int, so that id must
        // be numeric.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.parseInt(stored(title).getShoppingOrderId()));
    }

    @Test
    public void listShowsBothSourcesSortedByTitle() throws Exception {
        // Albums of both sources come back merged and sorted by title, and each is stored
        // NOT_DOWNLOADED under member 101; member 103 has none, so the empty view shows.
        open(ActiveDownloadsActivity.class, "101", "runner");
        assertEquals(List.of("Custom Mix One", "Custom Mix Two", "Evening Spin", "Morning Run"), titles());
        assertEquals(View.VISIBLE, row("Custom Mix Two").findViewById(R.id.active_download_availability).getVisibility());
        assertEquals(View.GONE, row("Custom Mix Two").findViewById(R.id.indicatorState).getVisibility());
        assertEquals(View.VISIBLE, row("Custom Mix One").findViewById(R.id.download).getVisibility());
        assertEquals(View.GONE, row("Morning Run").findViewById(R.id.active_download_availability).getVisibility());
        for (String title : titles()) {
            assertEquals(PlaylistState.NOT_DOWNLOADED, stored(title).getPlaylistState());
            assertEquals("101", stored(title).getUserId());
        }

        open(ActiveDownloadsActivity.class, "103", "newbie");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_content).getVisibility());
    }

    @Test
    public void downloadStoresTheAlbumAndOpensIt() throws Exception {
        open(ActiveDownloadsActivity.class, "101", "runner");
        // Each album is checked in turn for its file on disk, its owner, its completion
        // notification and the play button on its row.
        for (String title : new String[]{"Morning Run", "Custom Mix One"}) {
            download(title, PlaylistState.DOWNLOADED);
            Playlist playlist = stored(title);
            assertTrue(new File(playlist.getFilePath()).isFile());
            assertEquals("101", playlist.getUserId());
            assertEquals(activity.getString(R.string.downloadCompleted), shadowOf(notification(title)).getContentText());
            assertEquals(View.VISIBLE, row(title).findViewById(R.id.play).getVisibility());
        }
        assertEquals(3, stored("Morning Run").getTracks().size());
        assertEquals("Second Pick", stored("Custom Mix One").getTracks().get(1).getTitle());

        // A click on a downloaded row opens the player instead of downloading again, with the
        // Playlist passed in the "playlist" extra.
        row("Morning Run").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Morning Run", ((Playlist) intent.getSerializableExtra("playlist")).getProductTitle());
    }

    @Test
    public void failedDownloadIsRetried() throws Exception {
        open(ActiveDownloadsActivity.class, "101", "runner");
        // With the server stopped, both downloads fail and stay NOT_DOWNLOADED, and the error
        // notification's first action is the retry.
        ApiStub.stop();
        download("Evening Spin", PlaylistState.NOT_DOWNLOADED);
        download("Morning Run", PlaylistState.NOT_DOWNLOADED);
        Notification error = notification("Evening Spin");
        assertEquals(activity.getString(R.string.errorDownloading), shadowOf(error).getContentText());
        assertEquals(activity.getString(R.string.retry), error.actions[0].title);

        ApiStub.start();
        // After a restart, sending the retry PendingIntent downloads only that album; the receiver
        // behind the action is expected to be gone afterwards.
        error.actions[0].actionIntent.send();
        ApiStub.waitFor(() -> stored("Evening Spin").getPlaylistState() == PlaylistState.DOWNLOADED);
        assertEquals(2, stored("Evening Spin").getTracks().size());
        assertEquals(PlaylistState.NOT_DOWNLOADED, stored("Morning Run").getPlaylistState());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(shadowOf(error.actions[0].actionIntent).getSavedIntent()));
    }

    @Test
    public void brokenDownloadsAreNotStored() throws Exception {
        // Member 102 holds broken albums: one without a track list fails with a dismissable error
        // notification and no stored tracks; a plain file brings up the incompatible-file dialog.
        open(ActiveDownloadsActivity.class, "102", "tester");
        download("No Track List", PlaylistState.NOT_DOWNLOADED);
        Notification error = notification("No Track List");
        assertEquals(activity.getString(R.string.errorDownloading), shadowOf(error).getContentText());
        // A cleared FLAG_ONGOING_EVENT means the user can swipe the error away.
        assertEquals(0, error.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(stored("No Track List").getTracks().isEmpty());

        download("Plain File", PlaylistState.NOT_DOWNLOADED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.not_compatible_file_type), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void allDownloadsOpensFromThePlayerWithTheSameList() throws Exception {
        // Only the class of the intent the player starts is checked; the list is then checked on a
        // freshly opened AllDownloadsActivity.
        ApiStub.signIn("101", "runner");
        PlayerActivity player = Robolectric.setupActivity(PlayerActivity.class);
        player.findViewById(R.id.view_all_downloads).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(AllDownloadsActivity.class.getName(), intent.getComponent().getClassName());

        open(AllDownloadsActivity.class, "101", "runner");
        assertEquals(List.of("Custom Mix One", "Custom Mix Two", "Evening Spin", "Morning Run"), titles());
    }
}
