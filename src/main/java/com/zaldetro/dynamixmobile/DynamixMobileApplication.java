/*
 * Application subclass that starts the Sugar ORM app, stores itself in a static field so other
 * classes can reach it through getContext(), turns on crash reporting and sets image loader
 * defaults. It also holds two process-wide lists: the download tasks that are running, which
 * isDownloading scans, and a queue of playlists that screens add to and remove from. Both lists
 * are plain ArrayLists returned by reference, so all callers share and change the same objects.
 */
package com.zaldetro.dynamixmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.zaldetro.dynamixmobile.api.DownloadPlaylistTask;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.orm.SugarApp;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class DynamixMobileApplication extends SugarApp {

    /**
     * Set in onCreate, so getContext returns null if it is called before the application has been
     * created.
     */
    private static DynamixMobileApplication context;

    /**
     * Read by isDownloading; getDownloadPlaylistTasks hands this list out as is, so callers do the
     * adding and removing of tasks.
     */
    private List<DownloadPlaylistTask> downloadPlaylistTasks = new ArrayList<>();

    private List<Playlist> playlistQueue = new ArrayList<>();

    public static DynamixMobileApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published before the configuration steps, so getContext works from this point on.
        context = this;

        configureFabric();
        configureUniversalImageLoader();
    }

    private void configureFabric() {
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();

        Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    private void configureUniversalImageLoader() {
        // Images are cached on disk only, not in memory, stretched to the exact target size, and
        // decoded as RGB_565, which uses two bytes per pixel and has no alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).build();

        // ImageLoader is a singleton; init must run before any displayImage call, such as
        // BasicActivity.showImage.
        ImageLoader.getInstance().init(config);
    }

    public List<DownloadPlaylistTask> getDownloadPlaylistTasks() {
        return downloadPlaylistTasks;
    }

    public boolean isDownloading(Playlist playlist) {
        // Iterates over a snapshot of the task list rather than the shared list itself.
        List<DownloadPlaylistTask> downloadPlaylistTasks = new ArrayList<>(DynamixMobileApplication.this.downloadPlaylistTasks);

        boolean isIn = false;
        int i = 0;

        // Stops at the first task whose playlist equals the argument; an empty list gives false.
        while (!isIn && i < downloadPlaylistTasks.size()) {
            isIn = downloadPlaylistTasks.get(i).getPlaylist().equals(playlist);

            i++;
        }

        return isIn;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Counts as online whenever any active network exists, without checking that it is
        // actually connected.
        return activeNetwork != null;
    }

    public void enqueueAlbum(Playlist playlist) {
        // Duplicates are allowed; adding the same playlist twice puts it in the queue twice.
        playlistQueue.add(playlist);
    }

    public void dequeueAlbum(Playlist playlist) {
        // List.remove(Object) drops only the first entry equal to the playlist, and does nothing
        // if none matches.
        playlistQueue.remove(playlist);
    }

    public List<Playlist> getPlaylistQueue() {
        return playlistQueue;
    }

}
