/*
 * RecyclerView adapter that shows playlists sorted by name, one item_active_download row each.
 * onBindViewHolder toggles the download, downloading and play views from the playlist state, then
 * calls the fillAditionalData hook, which subclasses override for extra fields. Each ViewHolder
 * keeps the playlist it was last bound to. Its click handlers tag the item view with that playlist
 * before passing it to the listeners given at construction.
 */
package com.zaldetro.dynamixmobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.comparators.PlaylistsComparatorByName;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistAvailability;
import com.zaldetro.dynamixmobile.model.PlaylistState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 until setItems is called; setItems replaces this list
     * rather than copying into it.
     */
    private List<Playlist> items = new ArrayList<>();
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    /**
     * Supplies the hide/show helpers used for every visibility change; it is protected so
     * subclasses can use it too.
     */
    protected BasicActivity basicActivity;

    public PlaylistAdapter(BasicActivity basicActivity, View.OnClickListener onClickListener) {
        this.basicActivity = basicActivity;
        this.onClickListener = onClickListener;
    }

    public PlaylistAdapter(BasicActivity basicActivity, View.OnClickListener onClickListener,
            View.OnLongClickListener onLongClickListener) {
        this.basicActivity = basicActivity;
        this.onClickListener = onClickListener;
        this.onLongClickListener = onLongClickListener;
    }

    @Override
    public PlaylistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_active_download, parent, false);
        return new PlaylistAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.ViewHolder viewHolder, int position) {
        Playlist playlist = items.get(position);
        viewHolder.playlist = playlist;
        viewHolder.albumName.setText(playlist.getProductTitle());

        // A state outside these three leaves the three views as the recycled holder had them.
        if (playlist.getPlaylistState() == PlaylistState.DOWNLOADED) {

            basicActivity.hide(viewHolder.download);
            basicActivity.hide(viewHolder.downloading);
            basicActivity.show(viewHolder.play);

        } else if (playlist.getPlaylistState() == PlaylistState.DOWNLOADING) {

            basicActivity.hide(viewHolder.download);
            basicActivity.show(viewHolder.downloading);
            basicActivity.hide(viewHolder.play);

        } else if (playlist.getPlaylistState() == PlaylistState.NOT_DOWNLOADED) {

            basicActivity.show(viewHolder.download);
            basicActivity.hide(viewHolder.downloading);
            basicActivity.hide(viewHolder.play);
        }

        // This runs last so a subclass can override the visibility set above.
        fillAditionalData(viewHolder, playlist);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<Playlist> items) {
        // The caller's list is sorted in place, so the caller sees the new order too; a null list
        // throws here.
        Collections.sort(items, new PlaylistsComparatorByName());
        this.items = items;
        // Every row is rebound, since sorting can change any position.
        notifyDataSetChanged();
    }

    public List<Playlist> getItems() {
        return items;
    }

    protected void fillAditionalData(ViewHolder viewHolder, Playlist playlist) {
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the sorted order changes.
        return position;
    }

    class ViewHolder
            extends RecyclerView.ViewHolder {
        TextView albumName;
        TextView availability;
        View downloading;
        View download;
        AnimateHorizontalProgressBar downloadingProgressBar;
        TextView downloadingProgress;
        View play;
        View state;
        /**
         * Set in onBindViewHolder. The click handlers read it at click time, so they act on
         * whatever playlist the recycled holder currently shows.
         */
        Playlist playlist;


        ViewHolder(View itemView) {
            super(itemView);
            albumName = itemView.findViewById(R.id.active_download_title);
            availability = itemView.findViewById(R.id.active_download_availability);
            downloading = itemView.findViewById(R.id.downloading);
            download = itemView.findViewById(R.id.download);
            downloadingProgressBar = itemView.findViewById(R.id.downloadProgressBar);
            downloadingProgress = itemView.findViewById(R.id.progress);
            play = itemView.findViewById(R.id.play);
            state = itemView.findViewById(R.id.indicatorState);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean downloadedState = playlist.getPlaylistState() == PlaylistState.DOWNLOADED;
                    boolean stillDownloading = playlist.getPlaylistState() == PlaylistState.DOWNLOADING;
                    boolean available = playlist
                            .getPlaylistAvailability() == PlaylistAvailability.AVAILABLE;
                    // && binds tighter than ||, so a click passes on for a downloaded playlist, or
                    // for one that is not downloading and is AVAILABLE. For example,
                    // NOT_DOWNLOADED with PROCESSING is ignored.
                    if (downloadedState || !stillDownloading && available) {
                        // The listener receives the playlist through the view's tag, not as an
                        // argument.
                        v.setTag(playlist);
                        onClickListener.onClick(v);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The tag is set before the null check, so the view carries the playlist even
                    // with no long click listener; returning false leaves the long press
                    // unconsumed.
                    v.setTag(playlist);
                    // The two-argument constructor leaves the long click listener unset
                    if (onLongClickListener == null) {
                        return false;
                    }
                    return onLongClickListener.onLongClick(v);

                }
            });
        }

    }
}
