/*
 * Orders playlists by product title with String.compareTo, so sorting is case-sensitive and a null
 * title throws.
 */
package com.zaldetro.dynamixmobile.comparators;

import com.zaldetro.dynamixmobile.model.Playlist;

import java.util.Comparator;

public class PlaylistsComparatorByName implements Comparator<Playlist> {

    @Override
    public int compare(Playlist playlist1, Playlist playlist2) {
        return playlist1.getProductTitle().compareTo(playlist2.getProductTitle());
    }

}
