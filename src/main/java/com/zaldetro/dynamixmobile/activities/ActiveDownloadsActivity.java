/*
 * Screen that lists a user's active downloads from two album sources and keeps each row's state
 * and progress current. While the screen is resumed, a timer fires every 30 seconds on its own
 * thread and starts a background task. That task fetches the DYNAMIX list, then the UMIXIT list,
 * checks availability of the UMIXIT playlists, reconciles each playlist with its stored copy, and
 * posts the result to the adapter on the UI thread. The activity also observes download events and
 * patches single rows in the adapter when a state or progress changes. Tapping a row either starts
 * a download or opens the player, depending on its state.
 */
package com.zaldetro.dynamixmobile.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.adapters.ActiveDownloadAdapter;
import com.zaldetro.dynamixmobile.api.DynamixMobileAPI;
import com.zaldetro.dynamixmobile.api.DownloadPlaylistTask;
import com.zaldetro.dynamixmobile.deserializers.PlaylistDeserializer;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistAvailability;
import com.zaldetro.dynamixmobile.model.PlaylistState;
import com.zaldetro.dynamixmobile.model.UMixitObservableDownloads;
import com.zaldetro.dynamixmobile.util.SingletonRequestQueue;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActiveDownloadsActivity extends BasicActivity implements UMixitObservableDownloads.Observator {
    protected static final String LOG_TAG = ActiveDownloadsActivity.class.getSimpleName();

    /**
     * 30 000 ms between refreshes; the first refresh runs immediately.
     */
    private static final int REFRESH_PERIOD = 1000 * 30;

    /**
     * Shared between the background fetch, which clears and refills it, and the UI-thread Runnable
     * in showPlaylists, which hands it to the adapter.
     */
    private List<Playlist> playlists = new ArrayList<>();

    protected ActiveDownloadAdapter activeDownloadsAdapter;
    private RecyclerView activeDownloadsListView;

    private ProgressBar progressBar;

    private Timer refreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the downloads observable so that download events reach playlistNewState,
        // extensionNotCompatible and progressChanged.
        UMixitObservableDownloads.instance().register(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.my_active_downloads_title);

        // The adapter is built before setLayout and linkResources because linkResources attaches
        // it to the RecyclerView.
        activeDownloadsAdapter = new ActiveDownloadAdapter(this, downloadPlaylist);

        setLayout();
        linkResources();
    }

    /**
     * Protected so a subclass can supply another layout; linkResources needs it to contain
     * progressbar and activeDownloadsListView.
     */
    protected void setLayout() {
        setContentView(R.layout.activity_active_downloads);
    }

    protected void linkResources() {
        progressBar = ProgressBar.class.cast(findViewById(R.id.progressbar));
        activeDownloadsListView = RecyclerView.class.cast(findViewById(R.id.activeDownloadsListView));
        activeDownloadsListView.setAdapter(activeDownloadsAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh Timer is created on every resume because onPause cancels the old one, and a
        // cancelled Timer cannot schedule again.
        refreshTimer = new Timer();

        initializeTimer();
    }

    private void initializeTimer() {
        // A delay of 0 fetches at once, then repeats every REFRESH_PERIOD on the timer's thread;
        // each tick starts a new GetActiveDownloadsTask.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActiveDownloads();
            }
        }, 0, REFRESH_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops future ticks only; a fetch that is already running carries on.
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    protected void getActiveDownloads() {
        // AsyncTask.execute runs tasks one after another on the serial executor, so a tick that
        // fires while a fetch is still blocked waits behind it.
        new GetActiveDownloadsTask().execute();
    }

    /**
     * Does all network and database work off the UI thread; only showPlaylists touches views, and
     * it does so through runOnUiThread.
     */
    private class GetActiveDownloadsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Only DYNAMIX is requested here; executeRequests chains on to UMIXIT itself.
            executeRequests(AlbumSource.DYNAMIX);

            return null;
        }

        /**
         * Runs on the background thread and blocks on each request. DYNAMIX clears the list and
         * then recurses for UMIXIT. Availability, state and display are only handled after UMIXIT,
         * whether it answers or fails. If the DYNAMIX call throws, the UMIXIT call never runs and
         * the list held so far is shown.
         */
        private void executeRequests(AlbumSource album) {
            Log.i(LOG_TAG, "Getting active downloads: " + album);

            // Parameters are joined with '&' only, so the source identifier is appended directly
            // to API_URL ahead of them.
            String url = DynamixMobileAPI.API_URL + album.getIdentifier();
            url += "&key=API_KEY";
            url += "&memberID=" + getSavedUserId();
            url += "&username=" + getUserName();

            // RequestFuture serves as both the success and the error listener, letting this
            // background thread block on get until Volley answers.
            RequestFuture<String> future = RequestFuture.newFuture();

            StringRequest stringRequest =
                    new StringRequest(Request.Method.GET, url, future, future);

            SingletonRequestQueue.getInstance(ActiveDownloadsActivity.this).addToRequestQueue(stringRequest);

            try {
                // Waits at most 30 seconds; a timeout, an error response or a parse failure all go
                // to the catch below.
                String response = future.get(30, TimeUnit.SECONDS);

                Log.i(LOG_TAG, "Got: " + response);

                PlaylistDeserializer deserializer = new PlaylistDeserializer(album);
                // This local list shadows the field, so the field is reached through
                // ActiveDownloadsActivity.this.
                List<Playlist> playlists = deserializer.deserialize(new JsonParser().parse(response.trim()));

                if(album == AlbumSource.DYNAMIX) {
                    // Cleared only for the first source of a round, so UMIXIT results are added
                    // after the DYNAMIX ones instead of replacing them.
                    ActiveDownloadsActivity.this.playlists.clear();
                }

                ActiveDownloadsActivity.this.playlists.addAll(playlists);

                if(album == AlbumSource.DYNAMIX) {
                    executeRequests(AlbumSource.UMIXIT);
                } else if (album == AlbumSource.UMIXIT) {
                    // Availability and state are set only once both lists are in, because each
                    // walks the whole field list.
                    setAvailability();
                    setState();

                    showPlaylists();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception getting active downloads: " + e);

                Crashlytics.logException(e);

                // What was fetched so far is shown, so the progress bar does not spin on.
                if (album == AlbumSource.UMIXIT) {
                    setAvailability();
                    setState();
                }
                showPlaylists();
            }
        }

        /**
         * DYNAMIX playlists are always AVAILABLE; each UMIXIT playlist costs one blocking request.
         */
        private void setAvailability() {
            for(Playlist playlist : playlists) {
                PlaylistAvailability availability = PlaylistAvailability.AVAILABLE;

                if(playlist.getAlbumSource() == AlbumSource.UMIXIT) {
                    availability = getPlaylistAvailability(getSavedUserId(), playlist);
                }

                playlist.setPlaylistAvailability(availability);
            }
        }

        private PlaylistAvailability getPlaylistAvailability(String userId, Playlist playlist) {
            Log.i(LOG_TAG, "Getting availability: " + playlist.getProductTitle());

            // PROCESSING is kept on a timeout, an error, or any body other than true.
            PlaylistAvailability availability = PlaylistAvailability.PROCESSING;

            String url = DynamixMobileAPI.API_URL + playlist.getAlbumSource().getPlaylistAvailabilityIdentifier();
            url += "&memberID=" + userId;
            url += "&order=" + playlist.getOrderNo();
            url += "&device=mobile&platform=android";

            RequestFuture<String> future = RequestFuture.newFuture();

            StringRequest stringRequest =
                    new StringRequest(Request.Method.GET, url, future, future);

            SingletonRequestQueue.getInstance(ActiveDownloadsActivity.this).addToRequestQueue(stringRequest);

            try {
                String responseString = future.get(30, TimeUnit.SECONDS);

                Log.i(LOG_TAG, "Got: " + responseString);

                // Boolean.parseBoolean ignores case, so " TRUE\n" trimmed gives true; any other
                // text, such as "false" or "1", gives false.
                boolean response = Boolean.parseBoolean(responseString.trim());

                if (response) {
                    availability = PlaylistAvailability.AVAILABLE;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception getting playlist availability: " + e);
                Crashlytics.logException(e);
            }

            return availability;
        }

        /**
         * A playlist not yet stored is saved as NOT_DOWNLOADED for the current user and given its
         * new id; one already stored takes its id and state from the stored row with the same
         * shopping order id.
         */
        private void setState() {
            for(Playlist playlist : playlists) {
                if(!playlist.existsInDatabase()) {
                    playlist.setPlaylistState(PlaylistState.NOT_DOWNLOADED);
                    playlist.setUserId(getSavedUserId());

                    long id = playlist.save();

                    playlist.setId(id);
                } else {
                    // When several stored rows share the shopping order id, the first one is used.
                    Playlist persistedPlaylist = Playlist.find(Playlist.class, "shopping_order_id = ?", playlist.getShoppingOrderId()).get(0);

                    playlist.setId(persistedPlaylist.getId());

                    // A stored DOWNLOADING state with no running task for that playlist is reset
                    // to NOT_DOWNLOADED and saved, so the row becomes downloadable again instead
                    // of staying in progress.
                    if(persistedPlaylist.getPlaylistState() == PlaylistState.DOWNLOADING &&
                            !passDownloadingCheck(persistedPlaylist)) {
                        playlist.setPlaylistState(PlaylistState.NOT_DOWNLOADED);

                        playlist.save();
                    } else {
                        playlist.setPlaylistState(persistedPlaylist.getPlaylistState());
                    }
                }
            }
        }
    }

    /**
     * Asks the application whether a running DownloadPlaylistTask holds an equal playlist.
     */
    private boolean passDownloadingCheck(Playlist playlist) {
        DynamixMobileApplication context = DynamixMobileApplication.class.cast(getApplicationContext());

        return context.isDownloading(playlist);
    }

    private void showPlaylists() {
        // Posted to the UI thread because it is called from the background task.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hide(progressBar);

                // An empty result only shows the no_content view; the adapter keeps whatever items
                // it already had.
                if(playlists.isEmpty()) {
                    show(findViewById(R.id.no_content));
                } else {
                    activeDownloadsAdapter.setItems(playlists);
                    activeDownloadsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void playlistNewState(final Playlist playlist) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An event for a playlist that is not in the list gives -1 and is ignored.
                int index = activeDownloadsAdapter.getItems().indexOf(playlist);

                if(index >= 0) {
                    // Only the state is copied onto the adapter's item; its other fields stay as
                    // loaded.
                    activeDownloadsAdapter.getItems().get(index).setPlaylistState(playlist.getPlaylistState());

                    try {
                        activeDownloadsAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.wtf(LOG_TAG, "Not notifying cause I dont want.");
                    }
                }
            }
        });
    }

    @Override
    public void extensionNotCompatible(Playlist playlist) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception while building or showing the dialog is logged instead of thrown.
                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActiveDownloadsActivity.this);

                    alertDialog.setMessage(R.string.not_compatible_file_type);
                    alertDialog.setTitle(R.string.not_compatible);
                    alertDialog.setNegativeButton(R.string.ok, null);

                    alertDialog.show();
                } catch (Exception e) {
                    Log.wtf(LOG_TAG, "Cannot show dialog");
                }
            }
        });
    }

    @Override
    public void progressChanged(final Playlist playlist, final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = activeDownloadsAdapter.getItems().indexOf(playlist);

                if(index >= 0) {
                    // Only the progress value is copied onto the listed item; the full
                    // notifyDataSetChanged then redraws every row.
                    activeDownloadsAdapter.getItems().get(index).setDownloadProgress(progress);

                    try {
                        activeDownloadsAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.wtf(LOG_TAG, "Not notifying cause I dont want.");
                    }
                }
            }
        });
    }

    // Listeners

    protected View.OnClickListener downloadPlaylist = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag must hold a Playlist.
            Playlist playlist = Playlist.class.cast(v.getTag());

            if(playlist.getPlaylistState() == PlaylistState.NOT_DOWNLOADED) {
                String userId = getSavedUserId();

                // Runs on the thread pool rather than the serial executor, so a download neither
                // blocks nor waits behind the refresh tasks.
                new DownloadPlaylistTask(ActiveDownloadsActivity.this, playlist, userId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The view is disabled so that a second tap does not start another download of the
                // same playlist.
                v.setEnabled(false);
            } else if(playlist.getPlaylistState() == PlaylistState.DOWNLOADED) {
                Intent intent = new Intent(ActiveDownloadsActivity.this, PlayerActivity.class);
                intent.putExtra("playlist", playlist);

                startActivity(intent);

                // Finishing removes this screen, so going back from the player does not return
                // here.
                finish();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow, enabled in onCreate, acts as back.
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
