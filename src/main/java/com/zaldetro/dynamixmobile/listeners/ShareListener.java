/*
 * Builds a plain-text share intent when the attached view is clicked and hands it to the system
 * chooser. The message depends on the Player singleton: a generic app recommendation when nothing
 * is loaded, a custom-album message naming the current track for UMIXIT playlists, or an album
 * link built from the product code for DYNAMIX playlists.
 */
package com.zaldetro.dynamixmobile.listeners;

import android.content.Intent;
import android.view.View;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.activities.BasicActivity;
import com.zaldetro.dynamixmobile.model.AlbumSource;
import com.zaldetro.dynamixmobile.model.Player;
import com.zaldetro.dynamixmobile.model.Playlist;

public class ShareListener implements View.OnClickListener {
	
	private BasicActivity basicActivity;
	
	public ShareListener(BasicActivity basicActivity) {
		this.basicActivity = basicActivity;
	}
	
	@Override
	public void onClick(View view) {
		Player player = Player.getInstance();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, basicActivity.getString(R.string.app_name));
		if (player == null || player.getPlaylist() == null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm enjoying " + basicActivity.getString(R.string.app_name) + ". Get it on Play Store! " + basicActivity.getString(R.string.play_store_link));
		}
		else {
			Playlist playlist = player.getPlaylist();
			// A playlist whose source is neither value gets no EXTRA_TEXT, so only the subject is
			// shared.
			if(playlist.getAlbumSource() == AlbumSource.UMIXIT){
				shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm listening to \"" + player.getCurrentTrack().getTitle() +
					  "\" from my custom album. " +
					  "Create your own one! " +  basicActivity.getString(R.string.umixit_link)
					  + " " + basicActivity.getString(R.string.hash_dynamix_mobile)
					  + " " + basicActivity.getString(R.string.hash_umixit));
			}
			else if(playlist.getAlbumSource() == AlbumSource.DYNAMIX){
				// The query string is concatenated straight onto album_base_link with no separator
				// added here; pcode carries the playlist's product code.
				shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm listening to \"" + playlist.getProductTitle() +
				  "\" using " + basicActivity.getString(R.string.app_name) +
				  ". Get this album! " + basicActivity.getString(R.string.album_base_link)
				  + "gateway=mod.shop&event=details&pcode=" + playlist.getProductCode() );
			}
		}

		// Wrapping in createChooser shows the app picker each time instead of using a default
		// share target.
		basicActivity.startActivity(Intent.createChooser(shareIntent, basicActivity.getString(R.string.share_using)));
	}

}
