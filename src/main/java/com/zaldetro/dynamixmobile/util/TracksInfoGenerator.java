package com.zaldetro.dynamixmobile.util;

import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.Track;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the tracks of a downloaded album from its folder's tracklist.txt: UTF-8, one line a
 * track in play order, "title;bpm;end in ms" (where the track ends in the mix MP3).
 */
public class TracksInfoGenerator {

    private static final String TRACKLIST_FILE = "tracklist.txt";

    private Playlist playlist;
    private String folder;

    public TracksInfoGenerator(Playlist playlist, String folder) {
        this.playlist = playlist;
        this.folder = folder;
    }

    /**
     * Reads the whole list before saving anything, so a missing or malformed list throws and
     * stores no track.
     */
    public void generateInfo() throws IOException {
        List<Track> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, TRACKLIST_FILE).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split(";");
            if (fields.length != 3) {
                throw new IllegalArgumentException("Malformed track line: " + line);
            }
            tracks.add(new Track(playlist, tracks.size() + 1, fields[0].trim(),
                    Integer.valueOf(fields[1].trim()), Long.parseLong(fields[2].trim())));
        }
        if (tracks.isEmpty()) {
            throw new IllegalArgumentException("Empty track list in " + folder);
        }
        for (Track track : tracks) {
            track.save();
        }
    }

}
