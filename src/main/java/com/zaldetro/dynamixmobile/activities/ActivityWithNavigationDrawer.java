/*
 * Hosts each subclass's layout inside a drawer shell. onCreate inflates navigation_drawer,
 * inflates getLayout() into its content frame, puts a custom view in the action bar and gives each
 * drawer entry a click listener. Entries that open a screen close the drawer first. Log out calls
 * the resetPlayer hook, clears the saved member and replaces this screen with the login screen.
 * The home button toggles the drawer through onOptionsItemSelected, which relies on drawerLayout
 * being set in onCreate.
 */
package com.zaldetro.dynamixmobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zaldetro.dynamixmobile.R;

/**
 * Shows the subclass's layout inside a navigation drawer, opened from the action bar's home
 * button, and puts the share and help views in the action bar.
 */
public abstract class ActivityWithNavigationDrawer extends BasicActivity {

    /**
     * Set in onCreate; the drawer listeners and onOptionsItemSelected read it, so none of them may
     * run before onCreate.
     */
    private DrawerLayout drawerLayout;

    /**
     * Resource id of the subclass's own content layout, which onCreate inflates into the drawer's
     * content frame.
     */
    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_drawer);
        // setContentView must run first, or content_frame is not in the hierarchy yet and the cast
        // gets null; attachToRoot true adds the content to the frame directly.
        getLayoutInflater().inflate(getLayout(), (ViewGroup) findViewById(R.id.content_frame), true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Shows the home button that onOptionsItemSelected turns into the drawer toggle instead of
        // an up action.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(getLayoutInflater().inflate(R.layout.custom_player_menu_layout, null));

        findViewById(R.id.drawer_my_playlists).setOnClickListener(openFromDrawer(MyPlaylistsActivity.class));
        findViewById(R.id.drawer_active_downloads).setOnClickListener(openFromDrawer(ActiveDownloadsActivity.class));
        findViewById(R.id.drawer_contact_us).setOnClickListener(openFromDrawer(ContactUsActivity.class));
        findViewById(R.id.drawer_log_out).setOnClickListener(logOut);
    }

    /**
     * Builds one listener per target screen; closing the drawer before starting it means the
     * drawer is not still open when the user comes back.
     */
    private View.OnClickListener openFromDrawer(final Class<?> activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.START);
                startActivity(new Intent(ActivityWithNavigationDrawer.this, activity));
            }
        };
    }

    private View.OnClickListener logOut = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetPlayer();
            saveUserId(null);
            startActivity(new Intent(ActivityWithNavigationDrawer.this, LoginActivity.class));
            // Finishing after starting the login screen drops this screen from the back stack, so
            // Back from login does not return to a signed-out player.
            finish();
        }
    };

    /**
     * Called on log out, before the saved member is removed.
     */
    protected void resetPlayer() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
