/*
 * Screen for editing the app-wide playlist queue. It lists the user's downloaded playlists, and
 * tapping one appends it to the queue held by the application, while tapping an entry in the
 * queued list removes it. The queued list is rebuilt from the application's queue after every
 * change, and the Done view just closes the screen.
 */
package com.zaldetro.dynamixmobile.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.model.Playlist;

import java.util.List;

public class EnqueuedAlbumsActivity extends BasicActivity {

    private LinearLayout enqueuedAlbumsLayout;
    private LinearLayout availableAlbumsLayout;

    private View noEnqueuedAlbums;
    private View noAvailableAlbums;

    private View done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enqueued_albums);

        enqueuedAlbumsLayout = LinearLayout.class.cast(findViewById(R.id.scheduledAlbums));
        availableAlbumsLayout = LinearLayout.class.cast(findViewById(R.id.availableAlbums));

        noEnqueuedAlbums = findViewById(R.id.noScheduled);
        noAvailableAlbums = findViewById(R.id.noAvailableAlbums);

        done = findViewById(R.id.done);
        done.setOnClickListener(doneEditing);

        load();
    }

    private void load() {
        // The downloaded list is built once per onCreate and is not refreshed while the screen
        // stays open.
        List<Playlist> availableAlbums = Playlist.findDownloaded(getSavedUserId());

        for(Playlist playlist : availableAlbums) {
            // Inflated with a null parent, so the row's layout_* attributes are not applied
            // against the container.
            View album = LayoutInflater.from(EnqueuedAlbumsActivity.this).inflate(R.layout.item_available_playlist, null);

            TextView.class.cast(album.findViewById(R.id.playlist_title)).setText(playlist.getProductTitle());

            // The tag carries the Playlist so the shared click listener knows which one was
            // tapped.
            album.setTag(playlist);
            album.setOnClickListener(enqueueAlbum);

            availableAlbumsLayout.addView(album);
        }

        if(availableAlbums.isEmpty()) {
            noAvailableAlbums.setVisibility(View.VISIBLE);
        } else {
            noAvailableAlbums.setVisibility(View.GONE);
        }

        refreshEnqueuedAlbums();
    }

    private void refreshEnqueuedAlbums() {
        // All rows are removed first so that each refresh draws the queue from scratch instead of
        // appending to the old rows.
        enqueuedAlbumsLayout.removeAllViews();

        // Reads the application's live list, so it reflects changes made from any screen.
        List<Playlist> enqueued = DynamixMobileApplication.getContext().getPlaylistQueue();

        for(Playlist playlist : enqueued) {
            View album = LayoutInflater.from(EnqueuedAlbumsActivity.this).inflate(R.layout.item_enqueued_playlist, null);

            TextView.class.cast(album.findViewById(R.id.playlist_title)).setText(playlist.getProductTitle());

            album.setTag(playlist);
            album.setOnClickListener(dequeueAlbum);

            enqueuedAlbumsLayout.addView(album);
        }

        if(enqueued.isEmpty()) {
            noEnqueuedAlbums.setVisibility(View.VISIBLE);
        } else {
            noEnqueuedAlbums.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener enqueueAlbum = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Playlist playlist = Playlist.class.cast(v.getTag());

            // Adding does not check for duplicates, so tapping the same album twice queues it
            // twice and shows two rows.
            DynamixMobileApplication.getContext().enqueueAlbum(playlist);

            refreshEnqueuedAlbums();
        }
    };

    private View.OnClickListener dequeueAlbum = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Playlist playlist = Playlist.class.cast(v.getTag());

            // Removes the first queued entry equal to the tagged playlist.
            DynamixMobileApplication.getContext().dequeueAlbum(playlist);

            refreshEnqueuedAlbums();
        }
    };

    private View.OnClickListener doneEditing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The queue lives in the application, so closing the screen keeps every edit.
            finish();
        }
    };
}
