package com.zaldetro.dynamixmobile.activities;

/**
 * Every album of the member from both sources, as the download list shows them.
 */
public class AllDownloadsActivity extends ActiveDownloadsActivity {
}
