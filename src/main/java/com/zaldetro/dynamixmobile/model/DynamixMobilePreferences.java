/*
 * Reads and writes flags in one private SharedPreferences file named by APP_PREFERENCES. Every
 * method reopens that file from the given Context, so no state is held here. The public KEY_
 * constants name the hint flags.
 */
package com.zaldetro.dynamixmobile.model;

import android.content.Context;
import android.content.SharedPreferences;

public class DynamixMobilePreferences {

	private final static String APP_PREFERENCES = "AppPreferences";

	// Hint preferences
	public final static String KEY_DELETE_HINT_SHOWN = "DeleteHintShown";
	public final static String KEY_DOWNLOAD_NEW_PLAYLIST_SHOWN = "DownloadNewPlaylist";
	public final static String KEY_FIRST_HINT_SHOWN = "FirstHintShown";
	public final static String KEY_SECOND_HINT_SHOWN = "SecondHintShown";

	/**
	 * Reports only whether the key is stored, not its value, so a flag saved as false still counts
	 * as present.
	 */
	public static boolean existsPreference(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.contains(key);
	}

	public static void saveBoolean(Context context, String key, Boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void delete(Context context, String key) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				APP_PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.remove(key);
		editor.commit();
	}

}
