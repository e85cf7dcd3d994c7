package com.zaldetro.dynamixmobile.util;

import android.content.Context;

import com.zaldetro.dynamixmobile.model.Playlist;

import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a playlist's artwork to a file in the app's storage, so that the image loader can read
 * it from there.
 */
public class ArtworkSaverUtil {

    private Context context;

    public ArtworkSaverUtil(Context context) {
        this.context = context;
    }

    /**
     * @return the path of the file, named after the playlist, that holds the artwork's bytes
     */
    public String getAlbumURL(Playlist playlist, Artwork artwork) throws IOException {
        File file = new File(context.getFilesDir(), "artwork_" + playlist.getShoppingOrderId());
        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(artwork.getBinaryData());
        } finally {
            output.close();
        }
        return file.getAbsolutePath();
    }

}
