/*
 * Tests three download rules under Robolectric. PlaylistDeserializer must turn a COLUMNS/DATA
 * answer into Playlists, and DownloadPlaylistTask must refuse zip entries that resolve outside the
 * album folder. TracksInfoGenerator must turn a tracklist.txt into tracks, or refuse the list
 * whole. Every file is written under the TemporaryFolder rule; the zip helper builds one-entry
 * archives, and savedPlaylist stores a Playlist before tracks are attached to it.
 */
package com.zaldetro.dynamixmobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonParser;
import com.zaldetro.dynamixmobile.deserializers.PlaylistDeserializer;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.Track;
import com.zaldetro.dynamixmobile.util.TracksInfoGenerator;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so the folder names album
     * and tracks don't clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void deserializerReadsColumnsAndData() {
        // Values are matched by column name, not by position. The extra UNKNOWN column is expected
        // to be ignored. NR_DOWNLOADS arrives as the string "2" in one row and the number 0 in the
        // other, so the call must accept both forms without throwing.
        List<Playlist> playlists = new PlaylistDeserializer(AlbumSource.UMIXIT).deserialize(JsonParser.parseString(
                "{\"COLUMNS\":[\"SHOPPING_ORDER_ID\",\"ORDER_NO\",\"PLAYLIST_NAME\",\"NR_DOWNLOADS\",\"UNKNOWN\"],"
                        + "\"DATA\":[[\"7\",\"U-7\",\"Run\",\"2\",\"x\"],[\"8\",\"U-8\",\"Walk\",0,\"y\"]]}"));
        assertEquals(2, playlists.size());
        assertEquals("8", playlists.get(1).getShoppingOrderId());
        assertEquals("U-7", playlists.get(0).getOrderNo());
        assertEquals("Walk", playlists.get(1).getProductTitle());
        // The string "2" is expected to come back as an Integer.
        assertEquals(Integer.valueOf(2), playlists.get(0).getNrDownloads());
        // The source given to the constructor is expected on the rows; the second row is the one
        // checked.
        assertEquals(AlbumSource.UMIXIT, playlists.get(1).getAlbumSource());

        try {
            // A COLUMNS array with no DATA is expected to end in a NullPointerException. Any other
            // exception, or none at all, fails the test.
            new PlaylistDeserializer(AlbumSource.DYNAMIX).deserialize(JsonParser.parseString("{\"COLUMNS\":[\"ORDER_NO\"]}"));
            fail("an answer without DATA is refused");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void zipEntryOutsideTheAlbumFolderIsRefused() throws Exception {
        // checkEntriesInside is private, so it is reached by reflection. setAccessible lets invoke
        // call it, and any exception it throws comes back wrapped in InvocationTargetException.
        Method check = DownloadPlaylistTask.class.getDeclaredMethod("checkEntriesInside", ZipFile.class, String.class);
        check.setAccessible(true);
        String destination = folder.newFolder("album").getPath();
        Playlist playlist = new Playlist();
        playlist.setShoppingOrderId("1");
        // The task is only the receiver for the reflective call; its playlist has nothing set but
        // a shopping order id.
        DownloadPlaylistTask task = new DownloadPlaylistTask(RuntimeEnvironment.getApplication(), playlist, "101");

        // An entry named mix.mp3 stays inside the destination, so the call is expected to return
        // without an exception.
        check.invoke(task, new ZipFile(zip("good.zip", "mix.mp3")), destination);
        try {
            // ../../evil.txt climbs two levels above the album folder. The cause inside the
            // wrapper is expected to be an IllegalStateException.
            check.invoke(task, new ZipFile(zip("bad.zip", "../../evil.txt")), destination);
            fail("an entry outside the folder is refused");
        } catch (InvocationTargetException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    /**
     * Writes a zip under the folder root with one entry holding a single byte, and returns its
     * path for zip4j's ZipFile.
     */
    private String zip(String name, String entry) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
            zip.closeEntry();
        }
        return file.getPath();
    }

    private Playlist savedPlaylist(String shoppingOrderId) {
        Playlist playlist = new Playlist();
        playlist.setShoppingOrderId(shoppingOrderId);
        // save() stores the playlist before TracksInfoGenerator attaches tracks to it; getTracks
        // later reads them back.
        playlist.save();
        return playlist;
    }

    @Test
    public void trackListIsStoredInPlayOrderOrRefusedWhole() throws Exception {
        File album = folder.newFolder("tracks");
        File list = new File(album, "tracklist.txt");
        // Each line holds three semicolon-separated fields: title, bpm and length.
        Files.write(list.toPath(), "Zeta Start;120;3000\nAlpha End;128;6500\n".getBytes(StandardCharsets.UTF_8));
        Playlist playlist = savedPlaylist("1");
        new TracksInfoGenerator(playlist, album.getPath()).generateInfo();
        List<Track> tracks = playlist.getTracks();
        assertEquals(2, tracks.size());
        // Tracks keep the file's order, not title order: Zeta Start stays first although Alpha
        // sorts before it, and the second line gets track number 2.
        assertEquals("Zeta Start", tracks.get(0).getTitle());
        assertEquals(Integer.valueOf(128), tracks.get(1).getBpm());
        assertEquals(6500, tracks.get(1).getLength());
        assertEquals(2, tracks.get(1).getTrackNumber());

        // The second line has no semicolons at all, so the whole list is expected to be refused
        // with IllegalArgumentException.
        Files.write(list.toPath(), "Good;120;3000\nBad line without fields\n".getBytes(StandardCharsets.UTF_8));
        Playlist malformed = savedPlaylist("2");
        try {
            new TracksInfoGenerator(malformed, album.getPath()).generateInfo();
            fail("a malformed list is refused");
        } catch (IllegalArgumentException expected) {
        }
        // Nothing from the valid first line is kept: a bad line refuses the list whole.
        assertTrue(malformed.getTracks().isEmpty());

        // With the file gone, generateInfo is expected to throw an IOException.
        list.delete();
        try {
            new TracksInfoGenerator(malformed, album.getPath()).generateInfo();
            fail("a missing list is refused");
        } catch (java.io.IOException expected) {
        }
    }
}
