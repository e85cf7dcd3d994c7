/*
 * Contact screen that fills the app's version into a text template and lets the user open the
 * phone dialer with the support number shown on screen, by tapping either the number or the
 * support hours.
 */
package com.zaldetro.dynamixmobile.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zaldetro.dynamixmobile.R;

public class ContactUsActivity extends BasicActivity {

    private static final String LOG_TAG = ContactUsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        initializeActionBar();

        showAppVersionName();

        TextView phoneTextView = TextView.class.cast(findViewById(R.id.phoneTextView));
        // Adds the underline with a bitwise OR so the paint flags already set stay set.
        phoneTextView.setPaintFlags(phoneTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        phoneTextView.setOnClickListener(call);

        // Tapping the support hours dials the support phone number too.
        findViewById(R.id.support_hours).setOnClickListener(call);
    }

    private View.OnClickListener call = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The number is read from the view's current text at tap time, so the number dialled
            // is whatever the layout shows.
            String phone = TextView.class.cast(findViewById(R.id.phoneTextView)).getText().toString();

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    };

    private void initializeActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setTitle(R.string.contact_us);
    }

    private void showAppVersionName() {
        // Every "{version}" in the layout text is replaced by the package's versionName; if the
        // package lookup fails, the text is left unchanged.
        String version = TextView.class.cast(findViewById(R.id.app_version)).getText().toString();

        try {
            version = version.replace("{version}", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

            TextView.class.cast(findViewById(R.id.app_version)).setText(version);
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(LOG_TAG, "Unable to find app package");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow, enabled in initializeActionBar, acts as back.
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
