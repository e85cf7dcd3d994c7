/*
 * Base activity that other screens extend for shared helpers: it stores and reads the user's id
 * and name in a private preferences file, toggles view visibility, loads images, and cancels
 * pending network requests through the shared queue whenever a screen pauses.
 */
package com.zaldetro.dynamixmobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zaldetro.dynamixmobile.R;
import com.zaldetro.dynamixmobile.util.SingletonRequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BasicActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void saveUserId(String userId) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The id is trimmed before saving, so " 42 " is stored as "42"; null is passed through
        // unchanged.
        editor.putString("id", userId != null ? userId.trim() : userId);
        // commit writes synchronously on the calling thread and returns only after the write
        // finishes.
        editor.commit();
    }

    protected void saveUserName(String userName) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", userName);
        editor.commit();
    }

    public String getSavedUserId() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

        // Returns null until saveUserId has stored an id.
        return sharedPreferences.getString("id", null);
    }

    public String getUserName() {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);

        return sharedPreferences.getString("username", null);
    }

    /**
     * Null views are ignored, so callers can pass findViewById results without checking them.
     */
    public void hide(View view) {
        if(view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show(View view) {
        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void showImage(String url, ImageView imageView) {
        // Needs ImageLoader to be initialised first, which the application does at startup.
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every activity built on this class stops its pending requests on pause through the
        // shared queue.
        SingletonRequestQueue queue = SingletonRequestQueue.getInstance(this);
        queue.cancelAllRequests();
    }

}
