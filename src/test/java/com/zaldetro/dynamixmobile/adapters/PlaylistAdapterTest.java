/*
 * Checks, under Robolectric, which row views PlaylistAdapter and ActiveDownloadAdapter show for a
 * playlist's state and availability, and whether a click on the row reaches the listener. The bind
 * helper puts one playlist in the adapter, creates and binds a holder, clears the click record and
 * clicks the row. The shown helper then turns the holder's visible views into a string that each
 * assert compares.
 */
package com.zaldetro.dynamixmobile.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.zaldetro.dynamixmobile.activities.ContactUsActivity;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistAvailability;
import com.zaldetro.dynamixmobile.model.PlaylistState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Holds the playlists that reached the click listener. bind clears it just before its click,
     * so its size after a bind counts that row's click alone: 1 if the click got through, 0 if
     * not.
     */
    private final List<Playlist> clicked = new ArrayList<>();

    private PlaylistAdapter.ViewHolder bind(PlaylistAdapter adapter, PlaylistState state, PlaylistAvailability availability) {
        Playlist playlist = new Playlist();
        playlist.setProductTitle("Album");
        playlist.setPlaylistState(state);
        playlist.setPlaylistAvailability(availability);
        List<Playlist> items = new ArrayList<>();
        items.add(playlist);
        adapter.setItems(items);
        // The parent is a bare FrameLayout built on the adapter's basicActivity field, and view
        // type 0 is passed as it is.
        PlaylistAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(adapter.basicActivity), 0);
        adapter.onBindViewHolder(holder, 0);
        // Cleared after binding and before the click, so anything recorded while binding is not
        // counted.
        clicked.clear();
        holder.itemView.performClick();
        return holder;
    }

    private String shown(PlaylistAdapter.ViewHolder holder) {
        String shown = "";
        // The order of this array sets the order of names in the result, so an expected string
        // lists them in this order. For example, "download availability" means those two views are
        // visible and the other three are not.
        View[] views = {holder.download, holder.downloading, holder.play, holder.availability, holder.state};
        String[] names = {"download", "downloading", "play", "availability", "state"};
        for (int i = 0; i < views.length; i++) {
            // Each visible view adds its name plus a space. trim drops the last space, and a row
            // with no visible view gives an empty string.
            shown += views[i].getVisibility() == View.VISIBLE ? names[i] + " " : "";
        }
        return shown.trim();
    }

    @Test
    public void rowStatesAndClicks() {
        ContactUsActivity activity = Robolectric.setupActivity(ContactUsActivity.class);
        // The listener records the clicked view's tag, cast to Playlist. It is shared by both
        // adapters below.
        PlaylistAdapter playlists = new PlaylistAdapter(activity, view -> clicked.add((Playlist) view.getTag()));
        // A downloaded playlist with null availability is expected to show play and state and to
        // accept the click.
        assertEquals("play state", shown(bind(playlists, PlaylistState.DOWNLOADED, null)));
        assertEquals(1, clicked.size());
        // While downloading, the row is expected to show only downloading and state, and to ignore
        // the click.
        assertEquals("downloading state", shown(bind(playlists, PlaylistState.DOWNLOADING, PlaylistAvailability.AVAILABLE)));
        assertEquals(0, clicked.size());

        // ActiveDownloadAdapter goes through the same bind helper, so it must be a
        // PlaylistAdapter. The cases below check how its rows look and respond.
        ActiveDownloadAdapter downloads = new ActiveDownloadAdapter(activity, view -> clicked.add((Playlist) view.getTag()));
        assertEquals("download state", shown(bind(downloads, PlaylistState.NOT_DOWNLOADED, PlaylistAvailability.AVAILABLE)));
        assertEquals(1, clicked.size());
        // Not downloaded and still processing: the download and availability views show and the
        // click is ignored, unlike the available case just above.
        assertEquals("download availability", shown(bind(downloads, PlaylistState.NOT_DOWNLOADED, PlaylistAvailability.PROCESSING)));
        assertEquals(0, clicked.size());
        // Once downloaded, processing availability no longer blocks the row: it shows play and
        // state and accepts the click.
        assertEquals("play state", shown(bind(downloads, PlaylistState.DOWNLOADED, PlaylistAvailability.PROCESSING)));
        assertEquals(1, clicked.size());
    }
}
