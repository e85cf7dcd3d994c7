/*
 * Downloads a playlist archive in the background, unpacks it into the app's files directory and
 * reports progress, completion or failure through a status-bar notification and the shared
 * observable downloads. The constructor adds the task to the application's list of running
 * download tasks, and finishDownload removes it again. doInBackground marks the playlist
 * DOWNLOADING, builds the request URL, streams the body to "<orderId>.zip" while publishing
 * progress, and then hands the result to finishDownload. finishDownload either unpacks and saves
 * the playlist or marks it NOT_DOWNLOADED and offers a retry. The shopping order id must parse as
 * an integer, because it is used as the notification id and as a pending-intent request code.
 */
package com.zaldetro.dynamixmobile.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.ActiveDownloadsActivity;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistState;
import com.zaldetro.dynamixmobile.model.UMixitObservableDownloads;
import com.zaldetro.dynamixmobile.util.DeleteFileFolder;
import com.zaldetro.dynamixmobile.util.TracksInfoGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DownloadPlaylistTask extends AsyncTask<Void, Integer, String> {

    private static final String LOG_TAG = "DownloadPlaylistTask";
    /**
     * Prefix of the broadcast action behind the Retry button; the shopping order id is appended,
     * so each playlist listens for its own action.
     */
    private static final String RETRY_ACTION = "RETRY_ACTION";

    /**
     * Used for notifications, file storage and receiver registration; the retry receiver is
     * registered on this context and later unregistered from the same one.
     */
    private Context context;
    private String memberId;
    private Playlist playlist;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Only set on Android O and later; every read of it is guarded by the same SDK check.
     */
    private NotificationChannel notificationChannel;

    /**
     * Registers itself with the application before anything else, so the list of running tasks
     * includes it from creation. The channel id and name are both the shopping order id, which
     * gives each playlist its own silent, high-importance channel.
     */
    public DownloadPlaylistTask(Context context, Playlist playlist, String memberId) {
        this.context = context;
        DynamixMobileApplication.class.cast(this.context.getApplicationContext()).getDownloadPlaylistTasks().add(this);
        this.playlist = playlist;
        this.memberId = memberId;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new NotificationCompat.Builder(context);
        // The notification is re-posted on every progress update; setOnlyAlertOnce keeps those
        // updates from alerting again.
        notificationBuilder.setVibrate(null).setOnlyAlertOnce(true);

        String channelId = this.playlist.getShoppingOrderId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(channelId,channelId,NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);

        }
    }

    /**
     * A non-empty file name means the zip was saved. Null (a thrown exception, an unsupported
     * extension) takes the error path, and notifyCompleteDownload can itself fall through to
     * notifyDownloadError. The task leaves the application's list in both cases.
     */
    private void finishDownload(String playlistPath) {
        if (playlistPath != null && !playlistPath.isEmpty()) {
            notifyCompleteDownload();
        } else {
            notifyDownloadError();
        }
        DynamixMobileApplication.class.cast(this.context.getApplicationContext()).getDownloadPlaylistTasks().remove(this);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The download ends off the main thread, so an update that comes in after the end must not
        // replace the final notification.
        if (getPlaylist().getPlaylistState() != PlaylistState.DOWNLOADING) {
            return;
        }
        // The single value passed to publishProgress by savePlaylist.
        Integer percentageProgress = progress[0];
        UMixitObservableDownloads.instance().notifyProgressChanged(playlist, percentageProgress);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setContentText(context.getString(R.string.downloading) + "(" + percentageProgress + "%)");
        notificationBuilder.setProgress(100, percentageProgress, false);
        // The notification id is the shopping order id, as in the in-progress, complete and error
        // notifications, so each post replaces the previous one.
        notificationManager.notify(Integer.valueOf(this.getPlaylist().getShoppingOrderId()), notificationBuilder.build());
    }

    @Override
    protected String doInBackground(Void... params) {
        String downloadedPlaylistOrError = null;
        try {
            // State is saved before the network call so storage and observers see DOWNLOADING;
            // save returns an id that is written back onto the playlist.
            getPlaylist().setPlaylistState(PlaylistState.DOWNLOADING);
            long id = getPlaylist().save();
            getPlaylist().setId(id);
            UMixitObservableDownloads.instance().notifyPlaylistNewState(getPlaylist());
            String playlistURL = getDownloadPlaylistURL();
            downloadedPlaylistOrError = downloadPlaylist(playlistURL);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error downloading playlist", e);
            logException(e);
            getPlaylist().setPlaylistState(PlaylistState.NOT_DOWNLOADED);
            long id = getPlaylist().save();
            getPlaylist().setId(id);
        }
        // Unpacking and storing stay off the main thread.
        finishDownload(downloadedPlaylistOrError);
        return downloadedPlaylistOrError;
    }


    private String getDownloadPlaylistURL() {
        // DYNAMIX sources are requested by download key and UMIXIT sources by order number; any
        // other source gets an empty base, leaving only the nocache suffix.
        String url = (getPlaylist().getAlbumSource() == AlbumSource.DYNAMIX) ? DynamixMobileAPI.API_URL + getPlaylist().getAlbumSource().getDownloadIdentifier() + "&memberID=" + this.memberId + "&device=mobile&platfom=android&download_key=" + getPlaylist().getDownloadKey() : (getPlaylist().getAlbumSource() == AlbumSource.UMIXIT) ? DynamixMobileAPI.API_URL + getPlaylist().getAlbumSource().getDownloadIdentifier() + "&memberID=" + this.memberId + "&device=mobile&platfom=android&order=" + getPlaylist().getOrderNo() : "";
        // The current time in milliseconds makes each request URL distinct, so a cached response
        // is not reused.
        url += "&nocache=" + System.currentTimeMillis();
        Log.d(LOG_TAG, "Downloading from: " + url);
        return url;
    }

    /**
     * Returns the saved file's name, e.g. "1234.zip" for order id 1234, or null when the server
     * sends any other extension. Any exception is logged and rethrown as IllegalStateException.
     */
    private String downloadPlaylist(String playlistURL) {
        try {
            URL url = new URL(playlistURL);
            File playlistFile;
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            String ext = obtainExtension(urlConnection);
            // Only zip archives are saved, and the in-progress notification is posted before the
            // copy starts, so progress updates replace an existing notification.
            if (ext.equalsIgnoreCase(".zip")) {
                notifyDownloadInProgress(context);
                playlistFile = createFile(getPlaylist().getShoppingOrderId() + ext);
                savePlaylist(urlConnection, playlistFile);
            } else {
                Crashlytics.logException(new Exception("Ext not compatible: " + ext + " on: " + url));
                playlistFile = null;
                // Observers learn about the unsupported format, and the null result then takes the
                // error path in finishDownload.
                UMixitObservableDownloads.instance().notifyExtensionNotCompatible(getPlaylist());
            }
            return (playlistFile != null) ? playlistFile.getName() : null;
        } catch (Exception e) {
            logException(e);
            Log.e(LOG_TAG, "Error downloading playlist: " + e);
            throw new IllegalStateException("Error downloading playlist");
        }
    }

    /**
     * Takes everything from the last dot of the Content-Disposition header and strips quotes, e.g.
     * attachment; filename="mix.zip" gives .zip. Without the header a zip is assumed; with no dot,
     * the whole header value minus quotes is returned.
     */
    private String obtainExtension(HttpURLConnection urlConnection) {
        String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
        return (contentDisposition != null) ? contentDisposition.substring(Math.max(contentDisposition.lastIndexOf("."), 0)).replace("\"", "") : ".zip";
    }

    /**
     * An existing file of that name is reused, and the FileOutputStream in savePlaylist then
     * overwrites it; only a failed createNewFile raises an error.
     */
    private File createFile(String fileName) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        boolean fileCreated = !file.exists() ? file.createNewFile() : true;
        if (!fileCreated) {
            Log.e(LOG_TAG, "Couldn't create file" + fileName);
            throw new IllegalStateException("Couldn't download playlist");
        }
        return file;
    }

    /**
     * Copies the body in reads of up to 1024 bytes. Percent is total bytes times 100 over
     * Content-Length, e.g. 512000 of 1024000 bytes gives 50. It is computed on every read but only
     * sent to onProgressUpdate every 500 reads.
     */
    private void savePlaylist(HttpURLConnection urlConnection, File playlistFile) throws IOException {
        OutputStream output = null;
        InputStream input = null;
        try {
            int fileLength = urlConnection.getContentLength();
            input = new BufferedInputStream(urlConnection.getInputStream());
            output = new FileOutputStream(playlistFile);
            byte data[] = new byte[1024];
            int count;
            long total = 0;
            int progress = 0;
            int iteration = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                iteration++;
                progress = (int) (total * 100 / fileLength);
                // Progress is only published every 500 chunks
                if (iteration % 500 == 0) {
                    publishProgress(progress);
                    iteration = 0;
                }
                output.write(data, 0, count);
            }
            // Sent once the stream ends whatever the read count, so a finished copy always shows a
            // full bar.
            publishProgress(100);
        } finally {
            // Errors while closing are only logged, so they do not replace the result of the copy.
            try {
                if (output != null) {
                    output.close();
                    output.flush();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                logException(e);
            }
        }
    }

    /**
     * Tapping the notification opens ActiveDownloadsActivity. Using the order id as request code
     * with FLAG_UPDATE_CURRENT keeps one pending intent per playlist, and setOngoing stops the
     * notification from being dismissed during the download.
     */
    private void notifyDownloadInProgress(Context context) {
        Intent openChildWindowIntent = new Intent(context.getApplicationContext(), ActiveDownloadsActivity.class);
        openChildWindowIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), Integer.valueOf(getPlaylist().getShoppingOrderId()), openChildWindowIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentTitle(getPlaylist().getProductTitle()).setSmallIcon(android.R.drawable.stat_sys_download).setContentText(context.getString(R.string.downloading)).setPriority(0).setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(notificationChannel.getId());
        }
        notificationBuilder.setProgress(100, 0, false);
        notificationManager.notify(Integer.valueOf(getPlaylist().getShoppingOrderId()), notificationBuilder.setContentIntent(pendingIntent).build());
    }

    /**
     * Unpacks <filesDir>/<orderId>.zip into <filesDir>/<orderId>, deletes the archive and
     * generates track info. It then marks the playlist DOWNLOADED, with the first .mp3 that
     * listFiles returns as its file path and the member as its user. Any exception deletes the
     * recorded file path, if there is one, and shows the error notification instead.
     */
    private void notifyCompleteDownload() {
        try {
            String destinationPath = context.getFilesDir() + "/" + getPlaylist().getShoppingOrderId();
            String zipPath = context.getFilesDir() + "/" + getPlaylist().getShoppingOrderId() + ".zip";
            ZipFile zipFile = new ZipFile(zipPath);
            // Entries are checked before extractAll, so an archive with an entry outside the
            // destination is rejected before anything is written.
            checkEntriesInside(zipFile, destinationPath);
            zipFile.extractAll(destinationPath);
            delete(zipPath);
            // Saved once before track info is generated; the returned id is written back onto the
            // playlist.
            long id = getPlaylist().save();
            getPlaylist().setId(id);
            TracksInfoGenerator generator = new TracksInfoGenerator(getPlaylist(), destinationPath);
            generator.generateInfo();
            getPlaylist().setPlaylistState(PlaylistState.DOWNLOADED);
            getPlaylist().setFilePath(findMP3(destinationPath).getAbsolutePath());
            if (getPlaylist().getFilePath() == null) {
                throw new IllegalStateException();
            }
            getPlaylist().setUserId(this.memberId);
            getPlaylist().save();
            UMixitObservableDownloads.instance().notifyPlaylistNewState(getPlaylist());

            notificationBuilder.setContentText(context.getString(R.string.downloadCompleted)).setOngoing(false).setSmallIcon(android.R.drawable.stat_sys_download_done).setProgress(100, 100, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(notificationChannel.getId());
            }
            notificationManager.notify(Integer.valueOf(getPlaylist().getShoppingOrderId()), notificationBuilder.build());

        } catch (Exception e) {
            if (getPlaylist().getFilePath() != null) {
                DeleteFileFolder deleteFileFolder = new DeleteFileFolder(getPlaylist().getFilePath());
                deleteFileFolder.startDeleting();
            }
            Log.e(LOG_TAG, "Error downloading playlist: " + e);
            logException(e);
            notifyDownloadError();
        }
    }

    /**
     * Resolves each entry name against the destination with getCanonicalPath, so ".." segments are
     * collapsed. Any entry that is neither the destination nor inside it is rejected. E.g. with
     * base /files/42, entry ../x.mp3 resolves to /files/x.mp3 and throws. Appending the separator
     * stops /files/420 from passing as inside /files/42.
     */
    private void checkEntriesInside(ZipFile zipFile, String destinationPath) throws Exception {
        String base = new File(destinationPath).getCanonicalPath();
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String target = new File(destinationPath, name).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new IllegalStateException("Zip entry outside destination: " + name);
            }
        }
    }

    /**
     * A failed delete is only logged; the unpacked playlist is kept either way.
     */
    private void delete(String zipPath) {
        File zipFile = new File(zipPath);
        if (zipFile.delete()) {
            Log.d(LOG_TAG, "Zip deleted succesfully");
        } else {
            Log.w(LOG_TAG, "Couldn't delete Zip ");
        }
    }

    /**
     * Looks only at the top level of the folder, matching names ending in ".mp3" case-sensitively.
     * With no match it throws, and notifyCompleteDownload turns that into the error path.
     */
    public File findMP3(String destinationPath) {
        File root = new File(destinationPath);
        File[] files = root.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp3");
            }
        });
        if (files.length == 0) {
            throw new IllegalArgumentException("No MP3 found for playlist in dir: " + destinationPath);
        }
        return files[0];
    }


    /**
     * Marks the playlist NOT_DOWNLOADED, saves it, tells observers, and turns the notification
     * into an error with a Retry action.
     */
    private void notifyDownloadError() {
        getPlaylist().setPlaylistState(PlaylistState.NOT_DOWNLOADED);
        long id = getPlaylist().save();
        getPlaylist().setId(id);
        UMixitObservableDownloads.instance().notifyPlaylistNewState(getPlaylist());

        // One action per playlist, so a retry restarts only its own playlist.
        Intent retryIntent = new Intent(RETRY_ACTION + getPlaylist().getShoppingOrderId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RETRY_ACTION + getPlaylist().getShoppingOrderId());
        // On a retry broadcast it starts a fresh task for the same playlist and member, but only
        // when the app is online. When offline it shows a toast and stays registered, so the user
        // can tap Retry again.
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(LOG_TAG, "Retrying.....");
                if (DynamixMobileApplication.class.cast(context.getApplicationContext()).isOnline()) {
                    // Unregistered before the new task starts, so this receiver does not fire
                    // again; the new task registers its own receiver if it also fails.
                    DownloadPlaylistTask.this.context.unregisterReceiver(this);
                    DownloadPlaylistTask downloadTasks = new DownloadPlaylistTask(context, playlist, memberId);
                    // THREAD_POOL_EXECUTOR lets the retry run alongside other download tasks
                    // instead of queuing behind them on the default serial executor.
                    downloadTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
                }

            }

        };
        context.registerReceiver(downloadReceiver, intentFilter);
        // The bar is left full, and setOngoing(false) lets the user dismiss the error
        // notification.
        notificationBuilder.setContentText(context.getString(R.string.errorDownloading)).setSmallIcon(android.R.drawable.stat_notify_error).addAction(android.R.drawable.stat_sys_download, context.getString(R.string.retry), pendingIntent).setOngoing(false).setProgress(100, 100, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(notificationChannel.getId());
        }
        notificationManager.notify(Integer.valueOf(getPlaylist().getShoppingOrderId()), notificationBuilder.build());
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    private void logException(Exception e) {
        Crashlytics.logException(e);
    }

}
