/*
 * Feeds PlayerActivity's track list. setTracks swaps in a new list and tells the view to redraw.
 * getView fills an item_track row, either recycled or newly inflated, from the Track at that
 * position. The activity is used only for its layout inflater.
 */
package com.zaldetro.dynamixmobile.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.PlayerActivity;
import com.zaldetro.dynamixmobile.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list on the artwork's back: a row a track, with its number and title.
 */
public class TracklistAdapter extends BaseAdapter {

    private PlayerActivity playerActivity;
    /**
     * Starts empty, so getCount is 0 before setTracks. setTracks keeps the caller's list itself,
     * so later changes to that list show up on the next redraw.
     */
    private List<Track> tracks = new ArrayList<>();

    public TracklistAdapter(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a different track after setTracks.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list offers one; attachToRoot false leaves adding the row to
        // the list itself.
        View row = convertView != null ? convertView
                : playerActivity.getLayoutInflater().inflate(R.layout.item_track, parent, false);
        Track track = getItem(position);
        // String.valueOf is needed: setText with an int would be taken as a string resource id.
        TextView.class.cast(row.findViewById(R.id.track_number)).setText(String.valueOf(track.getTrackNumber()));
        TextView.class.cast(row.findViewById(R.id.track_title)).setText(track.getTitle());
        return row;
    }

}
