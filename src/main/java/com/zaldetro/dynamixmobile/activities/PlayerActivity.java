/*
 * Runs the music player screen. It binds the layout's views and forwards play, pause, skip and
 * tempo actions to the shared Player. It redraws itself when DynamixObservablePlayer calls back
 * through the Observator methods, listening from onCreate and onResume until onPause. Tempo
 * follows one of three modes kept by DynamixObservablePlayer: a per-song BPM edited by the
 * vertical bar, the plus and minus buttons and the picker dialogs; one BPM locked for the whole
 * playlist; or a locked percentage of each track's original BPM. The field currentBPM is the value
 * all these paths write, updateTrackInfo reloads it for each track, and play and onPause store it
 * back per track.
 */
package com.zaldetro.dynamixmobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zaldetro.dynamixmobile.DynamixMobileApplication;
import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.adapters.TracklistAdapter;
import com.zaldetro.dynamixmobile.customcomponents.VerticalSeekBar;
import com.zaldetro.dynamixmobile.listeners.ShareListener;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.BPMMode;
import com.zaldetro.dynamixmobile.model.DynamixMobilePreferences;
import com.zaldetro.dynamixmobile.model.DynamixObservablePlayer;
import com.zaldetro.dynamixmobile.model.Player;
import com.zaldetro.dynamixmobile.model.PlayerStatus;
import com.zaldetro.dynamixmobile.model.Playlist;
import com.zaldetro.dynamixmobile.model.PlaylistState;
import com.zaldetro.dynamixmobile.model.Track;
import com.zaldetro.dynamixmobile.util.ArtworkSaverUtil;
import com.zaldetro.dynamixmobile.util.ImageUtil;
import com.zaldetro.dynamixmobile.util.ViewFlipper;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;

/**
 * Registered with DynamixObservablePlayer as an Observator, so player events reach this activity
 * through the overridden callbacks below.
 */
public class PlayerActivity extends ActivityWithNavigationDrawer implements DynamixObservablePlayer.Observator {

    private static final String LOG_TAG = "PlayerActivity";

    /**
     * Captured once at construction; showReplacePlaylistDialog and loadWithoutConfirmation call
     * Player.getInstance() directly instead of using this field.
     */
    private Player player = Player.getInstance();
    /**
     * Half-width of the tempo range. The BPM may move at most 25 below or above the track's
     * original BPM, so the tempo bar runs from 0 to 50 and 25 means unchanged.
     */
    private static final int BPM_DELTA = 25;

    private TextView artist;
    private TextView trackNumber;
    private TextView name;
    private TextView startTimeField;
    private TextView endTimeField;
    private TextView bpm;
    private TextView originalBPM;
    private TextView currentPercent;
    private SeekBar seekbar;
    private ImageView playButton;
    private ImageView pauseButton;
    private ListView trackList;
    /**
     * BPM currently applied to the playing track and shown in the bpm label. It stays 0 until
     * updateTrackInfo or newPlaylistLoaded fills it from the player.
     */
    private int currentBPM;
    private View enqueueNewAlbum;
    private TextView nextAlbum;
    private View frontView;
    private View backView;
    private ImageView lockBPMIndicator;
    private ImageView lockPercentIndicator;
    private ImageView editBPM;
    private ImageView editPercent;
    private TracklistAdapter tracklistAdapter;
    /**
     * True while the mode is ALL_PLAYLIST or FIXED_PERCENT. The plus and minus buttons check it
     * and show the unlock hint instead of changing the BPM.
     */
    private boolean isLocked;

    /**
     * Static, so it is shared by every instance of this activity for the life of the process.
     * After the first play() sets the seekbar maximum it becomes 1, and later play() calls skip
     * that step; updateTrackInfo sets the maximum itself on each call.
     */
    public static int ONE_TIME_ONLY = 0;
    private VerticalSeekBar tempoBar;
    /**
     * Set by unlockTempo and unlockPercent and cleared by both lock methods. After a BPM edit,
     * showLockSuggestion consumes it with compareAndSet, so the lock-again hint appears at most
     * once per unlock.
     */
    private AtomicBoolean recentlyUnlocked = new AtomicBoolean(false);


    @Override
    protected int getLayout() {
        return R.layout.activity_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DynamixObservablePlayer.instance().register(this);

        artist = (TextView) findViewById(R.id.artist);
        name = (TextView) findViewById(R.id.name);
        trackNumber = (TextView) findViewById(R.id.trackNumber);
        startTimeField = (TextView) findViewById(R.id.startTime);
        endTimeField = (TextView) findViewById(R.id.endTime);
        // Tapping the end time asks the player to switch how song time is shown; the new text
        // arrives through the time callbacks.
        endTimeField.setOnClickListener(changeElapsedRemainingTime);
        seekbar = (SeekBar) findViewById(R.id.seekBar1);
        playButton = (ImageView) findViewById(R.id.play);
        pauseButton = (ImageView) findViewById(R.id.pause);
        frontView = findViewById(R.id.artwork);
        backView = findViewById(R.id.artwork_back);
        trackList = (ListView) findViewById(R.id.trackList);
        currentPercent = (TextView) findViewById(R.id.current_percent);

        // No change listener is attached to this seekbar. Its max and progress are set only from
        // player data in play, updateTimePlayed and updateTrackInfo.
        seekbar.setClickable(false);
        seekbar.setEnabled(true);
        enqueueNewAlbum = findViewById(R.id.schedule_new_album);
        nextAlbum = (TextView) findViewById(R.id.next_album);
        enqueueNewAlbum.setOnClickListener(scheduleNewAlbumListener);

        tracklistAdapter = new TracklistAdapter(this);
        trackList.setAdapter(tracklistAdapter);

        lockBPMIndicator = (ImageView) findViewById(R.id.lock_bpms);
        lockPercentIndicator = (ImageView) findViewById(R.id.lock_percent);
        editBPM = (ImageView) findViewById(R.id.edit_bpms);
        editPercent = (ImageView) findViewById(R.id.edit_percent);

        lockBPMIndicator.setOnClickListener(lockOrUnlockBPM);
        lockPercentIndicator.setOnClickListener(lockOrUnlockPercent);
        editBPM.setOnClickListener(showEditBPMDialog);
        editPercent.setOnClickListener(showEditPercentDialog);
        findViewById(R.id.forward).setOnClickListener(nextTrack);
        findViewById(R.id.rewind).setOnClickListener(previousTrack);
        playButton.setOnClickListener(playListener);
        pauseButton.setOnClickListener(pauseListener);


        frontView.setOnClickListener(flip);
        backView.setOnClickListener(flip);
        findViewById(R.id.button_return_to_artwork).setOnClickListener(flip);
        findViewById(R.id.button_show_tracklist).setOnClickListener(flip);
        findViewById(R.id.select_playlist).setOnClickListener(selectPlaylist);
        findViewById(R.id.download_playlist).setOnClickListener(downloadPlaylist);
        findViewById(R.id.view_all_downloads).setOnClickListener(viewAllDownloads);
        findViewById(R.id.original_bpmNumber_layout).setOnClickListener(restoreOriginalBPM);

        tempoBar = (VerticalSeekBar) findViewById(R.id.tempoBar);

        // Progress p maps to originalBpm - 25 + p. For example, with an original BPM of 120,
        // progress 0 is 95, 25 is 120 and 50 is 145.
        tempoBar.setMax(2 * BPM_DELTA);
        tempoBar.incrementProgressBy(1);
        tempoBar.setProgress(getInitialProgress());
        tempoBar.setOnSeekBarChangeListener(onTempoChanged);
        bpm = (TextView) findViewById(R.id.bpmNumber);
        originalBPM = (TextView) findViewById(R.id.original_bpmNumber);

        View boostButton = findViewById(R.id.boostBPMButton);
        // Each tag holds the step direction, which onEditRelativeBPM reads back as an Integer and
        // adds to currentBPM.
        boostButton.setTag(1);
        View lowerButton = findViewById(R.id.lowerBPMButton);
        lowerButton.setTag(-1);

        boostButton.setOnClickListener(onEditRelativeBPM);
        lowerButton.setOnClickListener(onEditRelativeBPM);

        // A playlist is loaded only when the intent carries a "playlist" extra. Without one, the
        // screen shows whatever the Player already holds.
        if (getIntent() != null && getIntent().getExtras() != null
            && getIntent().getExtras().containsKey("playlist")) {
            loadSelectedPlaylist();
        }

        configureViews();
    }

    private void loadSelectedPlaylist() {
        // The extra must be a serialized Playlist; any other type fails this cast.
        Playlist selectedPlaylist = (Playlist) getIntent().getExtras().
                getSerializable("playlist");
        load(selectedPlaylist);
    }

    private void load(Playlist selectedPlaylist) {
        // Re-reads the stored record by shopping order id, and only in the DOWNLOADED state. The
        // arguments bind to the two placeholders in order, and the first match is the one used.
        List<Playlist> loadedPlaylist = Playlist
                .find(Playlist.class, "shopping_order_id = ? and playlist_state = ?", selectedPlaylist.getShoppingOrderId(), PlaylistState.DOWNLOADED.toString());
        // No downloaded record matches, so nothing is loaded and a toast is shown instead.
        if (loadedPlaylist.isEmpty()) {
            Log.w(LOG_TAG, "Corrupted playlist");
            Toast.makeText(this, R.string.corrupt_playlist, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Playlist playlistWithTracks = loadedPlaylist.get(0);
            // Replacing a different playlist that is already loaded needs the user's consent.
            // Loading the first playlist, or the same one again, initializes the player directly.
            if (player.getPlaylist() != null && !playlistWithTracks.equals(player.getPlaylist())){
                showReplacePlaylistDialog(playlistWithTracks);
            } else {
                player.initializePlayer(playlistWithTracks);
            }
        }
    }


    private int getInitialProgress() {
        // Converts currentBPM into a bar position: currentBPM - originalBpm + 25. Original 120 and
        // current 130 gives 35, and current 95 gives 0. With no playlist loaded it returns the
        // center, 25. A SeekBar stops at its ends, so results outside 0 to 50 show as the nearest
        // end.
        return (player != null && player.getPlaylist() != null) ? currentBPM + BPM_DELTA - player.getCurrentTrack().getBpm() : BPM_DELTA;
    }

    /**
     * Registers again because onPause unregisters. Lock icons, enabled controls and isLocked are
     * rebuilt from the stored BPM mode, since that mode outlives this activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DynamixObservablePlayer.instance().register(this);

        if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.ALL_PLAYLIST) {
            lockBPMIndicator.setImageDrawable(getResources().getDrawable(R.drawable.locked_holo_dark));
            lockPercentIndicator.setImageDrawable(getResources().getDrawable(R.drawable.unlocked_holo_dark));
            findViewById(R.id.original_bpmNumber_layout).setEnabled(false);
            tempoBar.setEnabled(false);
            editPercent.setVisibility(View.INVISIBLE);
            editBPM.setVisibility(View.INVISIBLE);
        } else if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.FIXED_PERCENT) {
            lockBPMIndicator.setImageDrawable(getResources().getDrawable(R.drawable.unlocked_holo_dark));
            lockPercentIndicator.setImageDrawable(getResources().getDrawable(R.drawable.locked_holo_dark));
            findViewById(R.id.original_bpmNumber_layout).setEnabled(false);
            tempoBar.setEnabled(false);
            // In FIXED_PERCENT the BPM lock icon is also disabled, so the percent must be unlocked
            // before the BPM can be locked. ALL_PLAYLIST leaves the percent icon usable.
            lockBPMIndicator.setEnabled(false);
            editPercent.setVisibility(View.INVISIBLE);
            editBPM.setVisibility(View.INVISIBLE);
        } else if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.SINGLE_SONG) {
            lockBPMIndicator.setImageDrawable(getResources().getDrawable(R.drawable.unlocked_holo_dark));
            lockPercentIndicator.setImageDrawable(getResources().getDrawable(R.drawable.unlocked_holo_dark));
            findViewById(R.id.original_bpmNumber_layout).setEnabled(true);
            tempoBar.setEnabled(true);
            editPercent.setVisibility(View.VISIBLE);
            editBPM.setVisibility(View.VISIBLE);
        }
        isLocked = DynamixObservablePlayer.instance().getBpmMode() != BPMMode.SINGLE_SONG;

        // The Player may have started or stopped while this screen was away, so the play and pause
        // buttons are set again from its status.
        if (player.getPlayerStatus() == PlayerStatus.PLAYING) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
        configureViews();
        // The queue is held by the application object, so the next-album label is read again each
        // time the screen returns.
        updateQueueInfo();
    }

    private void configureViews() {
        // Chooses one of three layouts. With nothing downloaded for the saved user, the
        // placeholder shows without the select button. With downloads but nothing loaded, the
        // placeholder shows with the button. With a playlist loaded, the player and queue button
        // show, and the tracklist and track info are filled.
        if (!player.isLoaded() || player.getPlaylist() == null) {
            if (Playlist.findDownloaded(getSavedUserId()).isEmpty()) {
                findViewById(R.id.no_playlist_selected_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.select_playlist).setVisibility(View.GONE);
                findViewById(R.id.player).setVisibility(View.GONE);
                enqueueNewAlbum.setVisibility(View.GONE);
            } else {
                findViewById(R.id.no_playlist_selected_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.select_playlist).setVisibility(View.VISIBLE);
                findViewById(R.id.player).setVisibility(View.GONE);
                enqueueNewAlbum.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.no_playlist_selected_layout).setVisibility(View.GONE);
            findViewById(R.id.player).setVisibility(View.VISIBLE);
            enqueueNewAlbum.setVisibility(View.VISIBLE);
            tracklistAdapter.setTracks(player.getPlaylist().getTracks());
            updateTrackInfo();
        }
    }

    private void showReplacePlaylistDialog(final Playlist playlistToReplace) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.replace_playlist_message);
        builder.setTitle(R.string.replace_playlist_title);
        // Cancel does nothing, so the current playlist keeps its place in the Player.
        builder.setNegativeButton(R.string.cancel,        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Hands the new playlist to the Player. The screen itself is refreshed when the
                // player reports newPlaylistLoaded.
                Player.getInstance().initializePlayer(playlistToReplace);
            }
        });
        builder.show();
    }

    private View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
            play();
        }
    };

    private View.OnClickListener pauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            pause();
        }
    };

    private View.OnClickListener selectPlaylist = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            Intent myAlbumsIntent = new Intent(PlayerActivity.this, MyPlaylistsActivity.class);
            startActivity(myAlbumsIntent);
        }
    };

    private View.OnClickListener downloadPlaylist = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            Intent activeDownloadsIntent = new Intent(PlayerActivity.this, ActiveDownloadsActivity.class);
            startActivity(activeDownloadsIntent);
        }
    };

    private View.OnClickListener viewAllDownloads = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            Intent allDownloadsIntent = new Intent(PlayerActivity.this, AllDownloadsActivity.class);
            startActivity(allDownloadsIntent);
        }
    };


    private View.OnClickListener restoreOriginalBPM = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resets the track to its original BPM. The bar is set to its center, 25, and the
            // tempo, percent label and stored per-track BPM all follow. The lock methods disable
            // this layout, so it only responds in SINGLE_SONG mode.
            Integer originalBPM = player.getCurrentTrack().getBpm();
            bpm.setText(String.valueOf(originalBPM));
            tempoBar.setProgressAndThumb(BPM_DELTA);
            player.changeTempo(originalBPM);
            refreshCurrentPercent();
            DynamixObservablePlayer.instance().setBPMs(player.getCurrentTrack(),
                    originalBPM);
            currentBPM = originalBPM;
            if (recentlyUnlocked.get()) {
                showLockSuggestion();
            }
        }
    };

    private View.OnClickListener lockOrUnlockBPM = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The slider tutorial is shown once, on the first tap of either lock icon.
            showBPMChangeTutorial();

            // Leaving SINGLE_SONG or FIXED_PERCENT, unlockPercent runs first, then lockTempo
            // overwrites the mode with ALL_PLAYLIST, stores currentBPM as the global BPM and
            // clears recentlyUnlocked. From ALL_PLAYLIST a tap returns to SINGLE_SONG.
            if (DynamixObservablePlayer.instance().getBpmMode() != BPMMode.ALL_PLAYLIST) {
                unlockPercent();
                lockTempo();
            } else {
                unlockTempo();
            }
        }
    };

    private View.OnClickListener lockOrUnlockPercent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showBPMChangeTutorial();
            // This mirrors the BPM lock. unlockTempo resets the mode before lockPercent sets
            // FIXED_PERCENT with the percent read from the label.
            if (DynamixObservablePlayer.instance().getBpmMode() != BPMMode.FIXED_PERCENT) {
                unlockTempo();
                lockPercent();
            } else {
                unlockPercent();
            }
        }
    };

    private void editRelativeBPM(Integer step) {
        // A step of +1 or -1 changes the tempo, stores the result for the current track and moves
        // the bar to match. With original 120 and current 120, +1 gives 121 and bar progress 26.
        updateBPM(currentBPM + step);
        DynamixObservablePlayer.instance().setBPMs(player.getCurrentTrack(),
                currentBPM);
        tempoBar.setProgressAndThumb(getInitialProgress());
        if (recentlyUnlocked.get()) {
            showLockSuggestion();
        }
    }



    private View.OnClickListener showEditBPMDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picker is limited to the original BPM ± 25, the same range as the tempo bar. Its
            // starting value is parsed from the BPM label's text.
            Integer originalBPM = player.getCurrentTrack().getBpm();
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_number_selector, null);
            final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setMinValue(originalBPM-BPM_DELTA);
            numberPicker.setMaxValue(originalBPM+BPM_DELTA);
            numberPicker.setValue(Integer.valueOf(bpm.getText().toString()));
            // Blocking descendant focus keeps the picker's text field from taking focus, so values
            // are chosen by scrolling only.
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
            builder.setTitle(R.string.enter_bpm_value);

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // On OK the chosen BPM is applied and stored for this track, the bar moves to
                    // it, and the lock suggestion may follow.
                    updateBPM(numberPicker.getValue());
                    DynamixObservablePlayer.instance().setBPMs(player.getCurrentTrack(),
                            currentBPM);
                    tempoBar.setProgressAndThumb(getInitialProgress());
                    if (recentlyUnlocked.get()) {
                        showLockSuggestion();
                    }
                }
            });
            AlertDialog dlg = builder.create();
            dlg.setView(dialogView);
            dlg.show();
        }
    };

    private SeekBar.OnSeekBarChangeListener onTempoChanged = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The lock suggestion is considered only when the finger lifts, not for every step of
            // a drag.
            if (recentlyUnlocked.get()) {
                showLockSuggestion();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // fromUser is not checked, so every progress change this listener receives sets the
            // BPM. With an original of 128, progress 30 gives a delta of +5 and a BPM of 133.
            Integer currentBpmWithoutModifying = player.getCurrentTrack().getBpm();
            Integer delta = -BPM_DELTA + progress;
            int newBpm = currentBpmWithoutModifying + delta;
            updateBPM(newBpm);
            refreshCurrentPercent();
        }
    };


    private View.OnClickListener showEditPercentDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_number_selector, null);
            final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberpicker);
            numberPicker.setWrapSelectorWheel(false);
            // Percent choices run from 80 to 120. The starting value comes from the percent label
            // through getSelectedPercent.
            numberPicker.setMinValue(80);
            numberPicker.setMaxValue(120);
            numberPicker.setValue(getSelectedPercent());
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
            builder.setTitle(R.string.enter_percent_value);

            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    float percent = numberPicker.getValue() / 100f;
                    Integer originalBPM = player.getCurrentTrack().getBpm();
                    // The cast truncates the result. With original 128 and 95%, 121.6 becomes 121;
                    // with 120%, 153.6 becomes 153.
                    int result = (int) (originalBPM * percent);
                    bpm.setText(String.valueOf(result));
                    currentBPM = result;
                    DynamixObservablePlayer.instance().setBPMs(player.getCurrentTrack(),
                            currentBPM);
                    tempoBar.setProgressAndThumb(getInitialProgress());
                    // The bar stops at original ± BPM_DELTA, and its listener shows that bound;
                    // the BPM of the picked percent is shown again.
                    bpm.setText(String.valueOf(result));
                    currentBPM = result;
                    // The picked percent itself goes to the player, not the truncated BPM, and the
                    // percent label is then read back from the player.
                    player.changeTempoPercentIfNeeded(percent);
                    refreshCurrentPercent();
                    if (recentlyUnlocked.get()) {
                        showLockSuggestion();
                    }
                }
            });
            AlertDialog dlg = builder.create();
            dlg.setView(dialogView);
            dlg.show();
        }
    };


    private void unlockTempo() {
        // Returns to SINGLE_SONG and re-enables the manual controls and the other lock icon. Only
        // the BPM icon changes; the percent icon is left as it is.
        DynamixObservablePlayer.instance().setBpmMode(BPMMode.SINGLE_SONG);
        lockBPMIndicator
                .setImageResource(R.drawable.unlocked_holo_dark);
        findViewById(R.id.original_bpmNumber_layout).setEnabled(true);
        tempoBar.setEnabled(true);
        lockPercentIndicator.setEnabled(true);
        editPercent.setVisibility(View.VISIBLE);
        editBPM.setVisibility(View.VISIBLE);
        recentlyUnlocked.set(true);
        isLocked = false;
    }

    private void lockTempo() {
        // The BPM playing right now becomes the playlist-wide BPM kept by DynamixObservablePlayer.
        DynamixObservablePlayer.instance().setBpmMode(BPMMode.ALL_PLAYLIST);
        DynamixObservablePlayer.instance().setGlobalBPM(currentBPM);
        lockBPMIndicator.setImageResource(R.drawable.locked_holo_dark);
        findViewById(R.id.original_bpmNumber_layout).setEnabled(false);
        tempoBar.setEnabled(false);
        editPercent.setVisibility(View.INVISIBLE);
        editBPM.setVisibility(View.INVISIBLE);
        recentlyUnlocked.set(false);
        isLocked = true;
    }

    private void unlockPercent() {
        DynamixObservablePlayer.instance().setBpmMode(BPMMode.SINGLE_SONG);
        lockPercentIndicator
                .setImageResource(R.drawable.unlocked_holo_dark);
        findViewById(R.id.original_bpmNumber_layout).setEnabled(true);
        tempoBar.setEnabled(true);
        lockBPMIndicator.setEnabled(true);
        editPercent.setVisibility(View.VISIBLE);
        editBPM.setVisibility(View.VISIBLE);
        recentlyUnlocked.set(true);
        isLocked = false;
    }

    private void lockPercent() {
        DynamixObservablePlayer.instance().setBpmMode(BPMMode.FIXED_PERCENT);
        // The label's whole percent becomes a factor, so "104%" is stored as 1.04f.
        DynamixObservablePlayer.instance().setGlobalPercent(getSelectedPercent() / 100f);
        lockPercentIndicator.setImageResource(R.drawable.locked_holo_dark);
        findViewById(R.id.original_bpmNumber_layout).setEnabled(false);
        tempoBar.setEnabled(false);
        editPercent.setVisibility(View.INVISIBLE);
        editBPM.setVisibility(View.INVISIBLE);
        recentlyUnlocked.set(false);
        isLocked = true;
    }

    private void refreshCurrentPercent() {
        // getSelectedPercent parses this text back, so the label must stay a whole number followed
        // by "%".
        currentPercent.setText(player.getCurrentTempoPercent() + "%");
    }

    private int getSelectedPercent() {
        String text = currentPercent.getText().toString();
        // "97%" yields 97. Text without a "%" makes indexOf return -1, and substring then throws.
        return Integer.valueOf(text.substring(0, text.indexOf("%")));
    }

    public void play() {
        // The BPM shown is stored for the current track before playback starts, so that track
        // resumes at the same tempo later.
        if (player.getPlaylist() != null  && player.getCurrentTrack() != null) {
            DynamixObservablePlayer.instance().setBPMs(player.getCurrentTrack(),
                    currentBPM);
        }
        tempoBar.setProgressAndThumb(getInitialProgress());
        // The tempo is applied before start(), so playback begins at the chosen BPM.
        player.changeTempo(currentBPM);
        refreshCurrentPercent();

        player.start();

        if (PlayerActivity.ONE_TIME_ONLY == 0) {
            seekbar.setMax(player.getTrackLengthInMilliseconds());
            PlayerActivity.ONE_TIME_ONLY = 1;
        }

        startTimeField.setText(player.getCurrentTime());
        endTimeField.setText(player.getTrackLength());
        seekbar.setProgress(player.getCurrentTimeInMilliseconds());

        artist.setText(player.getArtist());
        name.setText(player.getTitle());

        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);

        // Builds a label such as "Track 3/12" from the localized word, the track's order and the
        // tracklist length.
        trackNumber.setText(getResources().getString(R.string.track) + " "
                + String.valueOf(player.getCurrentTrackOrder()) + "/"
                + player.getTracklistLength());
    }

    @Override
    public void pause() {
        player.pause();
        pauseButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateTimePlayed(String timePlayed) {
        startTimeField.setText(timePlayed);
        endTimeField.setText(player.getTrackLength());
        seekbar.setProgress(player.getCurrentTimeInMilliseconds());
    }

    @Override
    public void updateTrackInfo() {
        artist.setText(player.getArtist());
        name.setText(player.getTitle());

        startTimeField.setText(player.getCurrentTime());
        endTimeField.setText(player.getTrackLength());
        // The maximum is set again here because track lengths differ, unlike the one-time setting
        // in play().
        seekbar.setMax(player.getTrackLengthInMilliseconds());
        seekbar.setProgress(player.getCurrentTimeInMilliseconds());
        originalBPM.setText(String.valueOf(player.getCurrentTrack().getBpm()));
        // Fetches the BPM kept for the new track. What is then applied depends on the mode:
        // SINGLE_SONG only moves the bar to it, ALL_PLAYLIST applies it to the player, and
        // FIXED_PERCENT applies the global percent instead.
        currentBPM = DynamixObservablePlayer.instance().getCurrentBPMs(player.getCurrentTrack());
        if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.SINGLE_SONG) {
            tempoBar.setProgressAndThumb(getInitialProgress());
        } else if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.ALL_PLAYLIST) {
            player.changeTempoIfNeeded(currentBPM);
        } else if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.FIXED_PERCENT) {
            player.changeTempoPercentIfNeeded(DynamixObservablePlayer.instance().getGlobalPercent());
        }
        // Refreshed after any tempo change above, so the label shows the percent the player now
        // uses.
        refreshCurrentPercent();
        bpm.setText(String.valueOf(currentBPM));

        trackNumber.setText(getResources().getString(R.string.track) + " " + player.getCurrentTrackOrder() + "/" + player.getTracklistLength());
        loadArtwork();
    }

    /**
     * Only flips the buttons and does not touch the player. newPlaylistLoaded uses it to show a
     * fresh playlist as paused.
     */
    public void setPause() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void resetPlayer() {
        player.reset();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // After unregistering, the current BPM is saved for the current track, but only when a
        // playlist with tracks and a current track exist.
        DynamixObservablePlayer.instance().unregister(this);
        if (player.getPlaylist() != null && !player.getPlaylist().getTracks().isEmpty() && player.getCurrentTrack() != null) {
            DynamixObservablePlayer.instance().setBPMs(player.getCurrentTrack(),
                    currentBPM);
        }
    }

    @Override
    public void newPlaylistLoaded() {
        if (player.isLoaded()) {
            // A new playlist starts at 100% and at the current track's original BPM. currentBPM is
            // set before getInitialProgress, so the bar lands at its center, 25.
            DynamixObservablePlayer.instance().setGlobalPercent(1f);
            currentPercent.setText(R.string.hundred_percent);
            currentBPM = player.getCurrentTrack().getBpm();
            tempoBar.setProgressAndThumb(getInitialProgress());
            // Both unlocks leave the mode at SINGLE_SONG with recentlyUnlocked set, so every new
            // playlist starts unlocked.
            unlockTempo();
            unlockPercent();
            configureViews();
            setPause();
            updateTrackInfo();
            showFirstTutorial();
            updateQueueInfo();
        } else {
            // The player reported a load without being ready, so only a toast is shown and the
            // views stay as they were.
            Toast.makeText(this, R.string.the_selected_playlist_can_t_be_loaded, Toast.LENGTH_SHORT).show();
        }
    }



    private void showFirstTutorial() {
        // Runs only while KEY_FIRST_HINT_SHOWN is absent. If tooltips are already on screen, a
        // call removes them and marks the hints as shown. Otherwise it shows the tracklist hint
        // (when the artwork side is visible) and the lock hint on the BPM label.
        if (!DynamixMobilePreferences.existsPreference(this, DynamixMobilePreferences.KEY_FIRST_HINT_SHOWN)) {
            ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) super.findViewById(R.id.tooltipRelativeLayout);
            if (toolTipRelativeLayout.getChildCount() > 0) {
                toolTipRelativeLayout.removeAllViews();
                DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_FIRST_HINT_SHOWN, true);
            } else {

                if (frontView.getVisibility() == View.VISIBLE) {
                    ToolTip toolTipShowTrackList = new ToolTip().withText(R.string.hint_tracklist).withTextColor(Color.WHITE).
                            withColor(getResources().getColor(android.R.color.holo_purple))
                            .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    toolTipShowTrackList.withTypeface(Typeface.createFromAsset(getAssets(), "fonts/shadows.ttf"));
                    toolTipRelativeLayout.showToolTipForView(toolTipShowTrackList, frontView);
                }

                ToolTip toolTipLock = new ToolTip().withText(R.string.hint_lock).withTextColor(Color.WHITE).
                        withColor(getResources().getColor(android.R.color.holo_purple))
                        .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
                toolTipLock.withTypeface(Typeface.createFromAsset(getAssets(), "fonts/shadows.ttf"));
                toolTipRelativeLayout.showToolTipForView(toolTipLock, bpm);
                DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_FIRST_HINT_SHOWN, true);
            }
        }
    }

    private void showBPMChangeTutorial() {
        // Shown once, when KEY_SECOND_HINT_SHOWN is absent. It clears any tooltip still on screen,
        // then points at the tempo bar and the original BPM.
        if (!DynamixMobilePreferences.existsPreference(this, DynamixMobilePreferences.KEY_SECOND_HINT_SHOWN)) {
            ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) super.findViewById(R.id.tooltipRelativeLayout);
            toolTipRelativeLayout.removeAllViews();
            ToolTip toolTipChangeBPM = new ToolTip().withText(R.string.hint_slider).withTextColor(Color.WHITE).
                    withColor(getResources().getColor(android.R.color.holo_purple))
                    .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipChangeBPM.withTypeface(Typeface.createFromAsset(getAssets(), "fonts/shadows.ttf"));
            toolTipRelativeLayout.showToolTipForView(toolTipChangeBPM, tempoBar);

            ToolTip toolTipRestoreBPM = new ToolTip().withText(R.string.hint_restore_bpm).withTextColor(Color.WHITE).
                    withColor(getResources().getColor(android.R.color.holo_purple))
                    .withShadow().withAnimationType(ToolTip.AnimationType.FROM_TOP);
            toolTipRestoreBPM.withTypeface(Typeface.createFromAsset(getAssets(), "fonts/shadows.ttf"));
            toolTipRelativeLayout.showToolTipForView(toolTipRestoreBPM, originalBPM);
            DynamixMobilePreferences.saveBoolean(this, DynamixMobilePreferences.KEY_SECOND_HINT_SHOWN, true);
        }
    }

    private View.OnClickListener flip = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            flipOrUnflipAlbum(view);
        }
    };

    private View.OnClickListener onEditRelativeBPM = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Read before the lock check, so a current track must exist even when the tap only
            // shows the unlock hint.
            Integer originalBPM = player.getCurrentTrack().getBpm();
            Integer plusOrLess = (Integer) view.getTag();
            if (isLocked) {
                showUnlockFirstMessage();
            } else {
                // A step is taken only if it stays inside the original BPM ± 25. With original
                // 120, minus works down to 95, and plus at 145 is ignored.
                if ((plusOrLess < 0 && currentBPM > (originalBPM - BPM_DELTA))
                        || (plusOrLess > 0 && currentBPM < (originalBPM + BPM_DELTA))) {
                    editRelativeBPM(plusOrLess);
                }
            }
        }
    };

    private View.OnClickListener changeElapsedRemainingTime = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            player.changeModeForShowingSongTime();
        }
    };

    private View.OnClickListener scheduleNewAlbumListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PlayerActivity.this, EnqueuedAlbumsActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener nextTrack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            player.nextTrack();
        }
    };

    private View.OnClickListener previousTrack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            player.previousTrack();
        }
    };

    private void flipOrUnflipAlbum(View view) {
        // 300 ms is passed to ViewFlipper for the flip.
        Integer initialAlphaDuration = 300;
        // The artwork and show-tracklist button turn the front to the back, and the back and
        // return button turn it round again. Other ids do nothing.
        switch (view.getId()) {
            case R.id.artwork:
            case R.id.button_show_tracklist:
                ViewFlipper.getInstance().flip(frontView, backView, initialAlphaDuration);
                break;
            case R.id.artwork_back:
            case R.id.button_return_to_artwork:
                ViewFlipper.getInstance().flip(backView, frontView, initialAlphaDuration);
                break;
        }
    }


    /**
     * Any failure here, including a file that is not an MP3 or has no ID3v2 tag, falls back to the
     * default artwork. UMIXIT albums get their own default image instead.
     */
    private void loadArtwork() {
        final Playlist playlist = player.getPlaylist();
        final ImageView artworkImageView = ImageView.class.cast(findViewById(R.id.artworkImage));
        try {
            // The cast throws for any file that is not an MP3, and the catch below handles it.
            MP3File f = (MP3File) AudioFileIO.read(new File(playlist.getFilePath()));
            if (f.hasID3v2Tag()) {
                ID3v24Tag id3v24Tag = f.getID3v2TagAsv24();
                final Artwork artwork = id3v24Tag.getFirstArtwork();
                String path = new ArtworkSaverUtil(PlayerActivity.this).getAlbumURL(playlist, artwork);
                // Disk caching without memory caching, power-of-two subsampling and RGB_565 keep
                // the bitmap's memory use down.
                DisplayImageOptions opts = new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // Loading is asynchronous, so the surrounding try does not cover these callbacks;
                // the failure callback has its own fallback.
                ImageLoader.getInstance().loadImage("file://" + path, opts, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.w(LOG_TAG, "Can't load artwork from: " + imageUri +
                                " , loading from memory");
                        try {
                            Crashlytics.logException(failReason.getCause());
                            // When the saved file cannot be loaded, the image is decoded straight
                            // from the tag's embedded bytes. If that throws, the default artwork
                            // is used.
                            Bitmap artworkBitmap = BitmapFactory.decodeByteArray(artwork.getBinaryData(), 0, artwork.getBinaryData().length);
                            artworkImageView.setImageBitmap(artworkBitmap);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Couldn't load artwork from memory");
                            Crashlytics.logException(e);
                            artworkImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_art));
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        Log.d(LOG_TAG, "Resizing. Succesfully loaded artwork from: " + imageUri);
                        // Scaled to the image view's current width before display.
                        Bitmap resizedBitmap = ImageUtil.resize(bitmap, artworkImageView.getWidth());
                        artworkImageView.setImageBitmap(resizedBitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else {
                throw new IllegalStateException();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error getting artwork");

            if (playlist.getAlbumSource() == AlbumSource.UMIXIT) {
                showImage(getString(R.string.u_mixit_default_artwork), artworkImageView);
            } else {
                artworkImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_art));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The share and help buttons are wired after creation finishes. Help is hidden when no
        // playlist is loaded.
        configureActionBar();
    }

    private void configureActionBar() {
        View.OnClickListener shareListener = new ShareListener(PlayerActivity.this);
        View.OnClickListener helpListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayHelp();

            }
        };

        View share = findViewById(R.id.share);
        View help = findViewById(R.id.help);

        share.setOnClickListener(shareListener);
        help.setOnClickListener(helpListener);

        if (!player.isLoaded()) {
            hide(help);
        }
    }

    private void displayHelp() {
        // Deleting both keys lets the first tutorial run again now, and the slider tutorial return
        // on the next lock tap. Pressing help while its tooltips are showing removes them instead.
        DynamixMobilePreferences.delete(getApplicationContext(), DynamixMobilePreferences.KEY_FIRST_HINT_SHOWN);
        DynamixMobilePreferences.delete(getApplicationContext(), DynamixMobilePreferences.KEY_SECOND_HINT_SHOWN);
        showFirstTutorial();
    }

    private void showLockSuggestion() {
        // Waits 2 s on this thread's looper. Only the first pending run clears recentlyUnlocked,
        // so several edits in a row give one hint. A lock made meanwhile has already cleared the
        // flag, so no hint appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recentlyUnlocked.compareAndSet(true, false)) {
                    Crouton.cancelAllCroutons();
                    // The hint stays 5 s unless tapped, which hides it at once. Any earlier
                    // crouton is cancelled so they do not pile up.
                    final Crouton crouton = Crouton.makeText(PlayerActivity.this, getString(R.string.lock_again_hint), Style.INFO).setConfiguration(new Configuration.Builder().setDuration(5000).build());
                    crouton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Crouton.hide(crouton);
                        }
                    });
                    crouton.show();
                }
            }
        }, 2000);
    }

    @Override
    public void onSongChanged(Track oldTrack, Track newTrack) {
        // The track being left has its stored BPM reset to its original. In SINGLE_SONG,
        // currentBPM also falls back to that value until the new track's info loads.
        DynamixObservablePlayer.instance().setBPMs(oldTrack, oldTrack.getBpm());
        if (DynamixObservablePlayer.instance().getBpmMode() == BPMMode.SINGLE_SONG) {
            currentBPM = oldTrack.getBpm();
        }
    }

    @Override
    public void playlistEnded() {
        List<Playlist> playlistQueue = DynamixMobileApplication.getContext().getPlaylistQueue();
        // With an empty queue nothing happens. Otherwise the first queued playlist is removed from
        // the shared queue, loaded without the replace dialog and started at once.
        if (!playlistQueue.isEmpty()) {
            loadWithoutConfirmation(playlistQueue.remove(0));
            play();
            updateQueueInfo();
        }
    }

    private void loadWithoutConfirmation(Playlist playlistWithTracks) {
        Player.getInstance().initializePlayer(playlistWithTracks);
    }

    private void showUnlockFirstMessage() {
        // Shown for 3 s, or until tapped, after clearing any other crouton.
        Crouton.cancelAllCroutons();
        Style style = new Style.Builder().setBackgroundColor(R.color.text_light_grey).build();
        final Crouton crouton = Crouton.makeText(this, getString(R.string.unlock_first_hint), style).
                setConfiguration(new Configuration.Builder().setDuration(3000).build());
        crouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crouton.hide(crouton);
            }
        });
        crouton.show();
    }

    private void updateBPM(int newBpm) {
        // Label, tempo and percent label are updated first, then currentBPM, which later saves and
        // bar positions read.
        bpm.setText(String.valueOf(newBpm));
        player.changeTempoIfNeeded(newBpm);
        refreshCurrentPercent();
        currentBPM = newBpm;
    }


    private void updateQueueInfo() {
        List<Playlist> playlistQueue = DynamixMobileApplication.getContext().getPlaylistQueue();
        // An empty queue clears the label; otherwise it shows the title of the playlist that
        // playlistEnded would load next.
        if (playlistQueue.isEmpty()) {
            nextAlbum.setText("");
        } else {
            nextAlbum.setText(playlistQueue.get(0).getProductTitle());
        }
    }
}
