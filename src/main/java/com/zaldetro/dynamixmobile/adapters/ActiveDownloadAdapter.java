/*
 * Adapter variant for active downloads. After the base binding sets the download, downloading and
 * play views, it fills in the progress bar and percentage text. It then chooses whether to show
 * the availability label or the state indicator.
 */
package com.zaldetro.dynamixmobile.adapters;

import android.view.View;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistAvailability;
import com.zaldetro.dynamixmobile.model.PlaylistState;

public class ActiveDownloadAdapter extends PlaylistAdapter {

    public ActiveDownloadAdapter(BasicActivity basicActivity, View.OnClickListener onClickListener) {
        super(basicActivity, onClickListener);
    }

    @Override
    protected void fillAditionalData(ViewHolder viewHolder, Playlist playlist) {
        super.fillAditionalData(viewHolder, playlist);
        TextView activeDownloadAvailability = viewHolder.availability;
        View indicatorState = viewHolder.state;

        viewHolder.downloadingProgressBar.setProgress(playlist.getDownloadProgress());
        // A progress of 42 renders as "42%"; the doubled percent sign is a literal % in
        // String.format.
        viewHolder.downloadingProgress.setText(String.format("%s%%",
                String.valueOf(playlist.getDownloadProgress())));


        // A downloaded or downloading state takes priority over availability. Otherwise the
        // indicator shows when AVAILABLE and the availability text shows when PROCESSING, and any
        // other combination leaves both views as the recycled holder had them.
        if (playlist.getPlaylistState() == PlaylistState.DOWNLOADED || playlist
                .getPlaylistState() == PlaylistState.DOWNLOADING) {
            basicActivity.hide(activeDownloadAvailability);
            basicActivity.show(indicatorState);
        } else if (playlist.getPlaylistAvailability() == PlaylistAvailability.AVAILABLE) {
            basicActivity.hide(activeDownloadAvailability);
            basicActivity.show(indicatorState);

        } else if (playlist.getPlaylistAvailability() == PlaylistAvailability.PROCESSING) {
            basicActivity.show(activeDownloadAvailability);
            basicActivity.hide(indicatorState);
        }
    }

}
