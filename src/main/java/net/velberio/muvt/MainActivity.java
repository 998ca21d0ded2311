/*
 * Starts the Cordova web app at its launch URL and, when the starting or any later intent carries
 * a data Uri, saves that Uri's encoded query string into default shared preferences under
 * AppLauncher's key.
 */
package net.velberio.muvt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import net.velberio.plugins.AppLauncher.AppLauncher;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeLaunchQueryString(getIntent());
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        storeLaunchQueryString(intent);
    }

    /**
     * Keeps the query string of the Uri that launched the app, which AppLauncher hands to the web layer
     */
    private void storeLaunchQueryString(Intent intent) {
        Uri uri = intent.getData();
        // An intent without a data Uri leaves the earlier stored value untouched, so the last
        // launch Uri wins.
        if (uri != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(AppLauncher.SP_QUERY_STRING_APP_SCHEMA, uri.getEncodedQuery()).apply();
        }
    }
}
