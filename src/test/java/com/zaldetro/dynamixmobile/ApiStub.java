package com.zaldetro.dynamixmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistState;
import com.zaldetro.dynamixmobile.util.TracksInfoGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import shopapi.ShopApiServer;

/**
 * Runs the API stand-in of stubs/ on the port the test run points the app at, and waits for what
 * the app does on its own threads.
 */
public class ApiStub {

    private static HttpServer server;

    public static void start() throws Exception {
        if (server == null) {
            server = ShopApiServer.start(Integer.getInteger("api.stub.port"), new File("stubs/shopapi/data"));
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Saves the member as signed in, as LoginActivity does.
     */
    public static void signIn(String id, String username) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DynamixMobileUser", Context.MODE_PRIVATE)
                .edit().putString("id", id).putString("username", username).commit();
    }

    /**
     * Stores an album of the stand-in's data as a download does: its folder in the app's storage,
     * the playlist DOWNLOADED for member 101, and its tracks (from trackList, when given).
     */
    public static Playlist downloaded(String album, String shoppingOrderId, String title, AlbumSource source, String trackList) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), shoppingOrderId);
        folder.mkdirs();
        File mp3 = null;
        for (File file : new File("stubs/shopapi/data/albums", album).listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            mp3 = file.getName().endsWith(".mp3") ? new File(folder, file.getName()) : mp3;
        }
        if (trackList != null) {
            Files.write(new File(folder, "tracklist.txt").toPath(), trackList.getBytes(StandardCharsets.UTF_8));
        }
        Playlist playlist = new Playlist();
        playlist.setShoppingOrderId(shoppingOrderId);
        playlist.setProductTitle(title);
        playlist.setProductCode("PC-" + shoppingOrderId);
        playlist.setAlbumSource(source);
        playlist.setPlaylistState(PlaylistState.DOWNLOADED);
        playlist.setFilePath(mp3.getAbsolutePath());
        playlist.setUserId("101");
        playlist.save();
        new TracksInfoGenerator(playlist, folder.getPath()).generateInfo();
        return playlist;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
