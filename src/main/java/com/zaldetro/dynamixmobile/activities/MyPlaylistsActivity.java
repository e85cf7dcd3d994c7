/*
 * Lists the playlists downloaded for the saved user. A tap opens a playlist in the player, a long
 * press offers deletion, and when nothing is downloaded the user is pointed to active downloads.
 * showPlaylists reloads the list from storage in onCreate, in onResume and after each deletion, so
 * changes made on other screens appear on return. Deletion always passes a confirmation dialog,
 * and when the playlist is the one the shared Player holds, the player is reset first. Each
 * showHint call shows or dismisses one tooltip, chosen from two stored flags, and the help button
 * clears both flags to replay them.
 */
package com.zaldetro.dynamixmobile.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.adapters.PlaylistAdapter;
import com.zaldetro.dynamixmobile.model.DynamixMobilePreferences;
import com.zaldetro.dynamixmobile.model.Player;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.util.DeleteFileFolder;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.List;

public class MyPlaylistsActivity extends BasicActivity {

    /**
     * Created once with the tap and long-press listeners; showPlaylists only replaces its items.
     */
    private PlaylistAdapter playlistAdapter;
    private RecyclerView recyclerView;
    /**
     * Replaced by each showProgressDialog call and cancelled by hideProgressDialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_playlists);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        View customScanView = LayoutInflater.from(this).inflate(R.layout.custom_my_playlist_menu_layout, null);
        getActionBar().setCustomView(customScanView);
        getActionBar().setTitle(R.string.my_playlists);
        recyclerView = RecyclerView.class.cast(findViewById(R.id.playlistsListView));
        // The play and showDeleteMenu fields are already set here, because instance initializers
        // run when the activity is constructed, before onCreate.
        playlistAdapter = new PlaylistAdapter(this, play, showDeleteMenu);
        recyclerView.setAdapter(playlistAdapter);
        findViewById(R.id.goToActiveDowloads).setOnClickListener(goToActiveDownloads);
        // Marking the download hint as seen on every create means that, at startup, showHint can
        // only show the delete tip. The download tip appears only after the help button clears
        // this flag.
        DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_DOWNLOAD_NEW_PLAYLIST_SHOWN, true);
        // This order matters: showHint reads the adapter's items to decide whether the delete tip
        // applies, so the list must be loaded first.
        showPlaylists();
        showHint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPlaylists();
    }

    private void showPlaylists(){
        // When the list is empty, only visibility changes and the adapter keeps the items it had
        // before.
        List<Playlist> playlists = Playlist.findDownloaded(getSavedUserId());
        if(playlists.size()>0) {
            hide(findViewById(R.id.no_content));
            hide(findViewById(R.id.goToActiveDowloads));
            show(recyclerView);
            playlistAdapter.setItems(playlists);
        }
        else{
            hide(recyclerView);
            show(findViewById(R.id.no_content));
            show(findViewById(R.id.goToActiveDowloads));
        }
    }



    private View.OnLongClickListener showDeleteMenu = new  View.OnLongClickListener(){
        @Override
        public boolean onLongClick(final View view) {
            // The popup anchors to the long-pressed row. Returning true below consumes the long
            // press, so no tap follows it.
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_delete, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.delete) {
                        // Like the play listener, this relies on the row view's tag holding its
                        // Playlist.
                        Playlist playlist = (Playlist) view.getTag();
                        // Equality with the Player's current playlist decides which dialog
                        // appears. Only the stop-and-delete dialog resets the player.
                        if(Player.getInstance().getPlaylist() != null
                                && Player.getInstance().getPlaylist().equals(playlist)) {
                            showDialogStopAndDelete(playlist);
                        }else{
                            showDialogAreYouSure(playlist);
                        }
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
            popup.show();

            return true;
        }
    };

    private View.OnClickListener goToActiveDownloads = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MyPlaylistsActivity.this, ActiveDownloadsActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener play = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Playlist playlist = (Playlist) v.getTag();
            Intent intent = new Intent(MyPlaylistsActivity.this, PlayerActivity.class);
            intent.putExtra("playlist", playlist);
            // CLEAR_TASK with NEW_TASK makes the player the only activity in a fresh task, so Back
            // from it does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action-bar home arrow behaves like the Back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The help view belongs to the custom action-bar view set in onCreate, so it is wired
        // here, after creation has finished.
        configureActionBar();
    }

    private void configureActionBar() {
        View.OnClickListener listenerNewPlaylist = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayHint();
            }
        };

        View help = findViewById(R.id.help);
        help.setOnClickListener(listenerNewPlaylist);
    }

    private void displayHint(){
        Context context = getApplicationContext();
        // With both flags cleared, showHint treats both tips as unseen. It shows the delete tip if
        // playlists exist and the download tip otherwise. If a tip is already on screen, it
        // removes that tip instead, so a second press of help hides it.
        DynamixMobilePreferences.delete(context, DynamixMobilePreferences.KEY_DELETE_HINT_SHOWN);
        DynamixMobilePreferences.delete(context, DynamixMobilePreferences.KEY_DOWNLOAD_NEW_PLAYLIST_SHOWN);
        showHint();
    }

    private void showDialogStopAndDelete(final Playlist playlist){
        AlertDialog.Builder dialogDeleteAccount = new AlertDialog.Builder(MyPlaylistsActivity.this);
        dialogDeleteAccount.setTitle(R.string.delete_playlist_dialog_title);
        dialogDeleteAccount.setMessage(R.string.stop_delete_playlist_dialog_message);
        dialogDeleteAccount.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            // An empty handler still lets the dialog dismiss itself with nothing deleted.
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogDeleteAccount.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The player is reset before the files are removed, so it no longer holds the
                // playlist being deleted.
                Player.getInstance().reset();
                delete(playlist);
            }
        });
        dialogDeleteAccount.show();
    }

    private void showDialogAreYouSure(final Playlist playlist){
        AlertDialog.Builder dialogDeleteAccount = new AlertDialog.Builder(MyPlaylistsActivity.this);
        dialogDeleteAccount.setTitle(R.string.delete_playlist_dialog_title);
        dialogDeleteAccount.setMessage(R.string.delete_playlist_dialog_message);
        dialogDeleteAccount.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogDeleteAccount.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                delete(playlist);
            }
        });
        dialogDeleteAccount.show();
    }

    protected void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        // Any exception from showing or cancelling the dialog is ignored, and the deletion
        // continues.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    private void hideProgressDialog() {
        try {
            progressDialog.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * Everything runs inside the dialog's click callback. The progress dialog is shown, the
     * playlist's files and then its stored record are deleted, the dialog is cancelled, and the
     * list is reloaded so the removed row disappears.
     */
    private void delete(Playlist playlist){
        showProgressDialog();
        DeleteFileFolder deleteFile = new DeleteFileFolder(playlist.getFilePath());
        deleteFile.startDeleting();
        playlist.delete();
        hideProgressDialog();
        showPlaylists();
    }

    /**
     * Each call toggles the tooltip layout. If it already holds a tooltip, the call removes it;
     * otherwise the call shows one. Either way, the matching flag is saved. For example, on a
     * first visit with two downloaded playlists, the delete flag is absent and the list is not
     * empty, so the delete tip is anchored to tootltip_goal and its flag is saved. The next call
     * then falls through to the download-tip branch.
     */
    private void showHint() {
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout)findViewById(R.id.tooltipRelativeLayout);
        Boolean deleteHintShown = DynamixMobilePreferences.existsPreference(this, DynamixMobilePreferences.KEY_DELETE_HINT_SHOWN);
        if(!deleteHintShown
                && !playlistAdapter.getItems().isEmpty()){
            // A child here means a tooltip is already showing, so this call only dismisses it.
            if(toolTipRelativeLayout.getChildCount()>0){
                toolTipRelativeLayout.removeAllViews();
                DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_DELETE_HINT_SHOWN, true);
            }
            else{
                ToolTip toolTip = new ToolTip()
                        .withText(R.string.tip_delete_playlist)
                        .withTextColor(Color.WHITE)
                        .withColor(getResources().getColor(android.R.color.holo_purple))
                        .withShadow()
                        .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                toolTip.withTypeface(Typeface.createFromAsset(getAssets(), "fonts/shadows.ttf"));
                toolTipRelativeLayout.showToolTipForViewResId(this, toolTip, R.id.tootltip_goal);
                DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_DELETE_HINT_SHOWN, true);
            }
        }
        else {
            // This branch is reached when the delete tip was already seen or the list is empty. It
            // shows the download tip only while its flag is absent.
            Boolean downloadNewPlaylistHintShown = DynamixMobilePreferences.existsPreference(this, DynamixMobilePreferences.KEY_DOWNLOAD_NEW_PLAYLIST_SHOWN);
            if(!downloadNewPlaylistHintShown) {
                if (toolTipRelativeLayout.getChildCount() > 0) {
                    toolTipRelativeLayout.removeAllViews();
                    DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_DOWNLOAD_NEW_PLAYLIST_SHOWN, true);
                } else {
                    ToolTip toolTip = new ToolTip()
                            .withText(R.string.hint_download_playlists)
                            .withTextColor(Color.WHITE)
                            .withColor(getResources().getColor(android.R.color.holo_purple))
                            .withShadow()
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    toolTip.withTypeface(Typeface.createFromAsset(getAssets(), "fonts/shadows.ttf"));
                    // The download tip points at the active-downloads button, which showPlaylists
                    // shows only when the list is empty.
                    toolTipRelativeLayout.showToolTipForViewResId(this, toolTip, R.id.goToActiveDowloads);
                    DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_DOWNLOAD_NEW_PLAYLIST_SHOWN, true);
                }
            }
        }

    }



}
