/*
 * Checks that the launcher screen chooses by the saved member. With no id in preferences it shows
 * the login form. With id "101" saved it starts PlayerActivity. The player, given no playlist,
 * shows its no-playlist layout and hides the player view.
 */
package com.zaldetro.dynamixmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zaldetro.dynamixmobile.activities.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Starts the activity the manifest marks as launcher, with the launch intent, as a cold start
     * of the app would.
     */
    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launcherShowsTheLoginFormOrThePlayerForASavedMember() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DynamixMobileApplication);

        Activity login = launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());

        // Writes under the app's own preferences name so the next launch finds a member. commit
        // rather than apply makes the write complete before launch() reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(login.getString(R.string.preferences), Context.MODE_PRIVATE)
                .edit().putString("id", "101").commit();
        // Only the intent the launcher starts is checked, not its own views, since with a member
        // saved it is expected to move straight on.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so the player sees whatever extras the launcher added.
        Activity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.no_playlist_selected_layout).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.player).getVisibility());
    }
}
