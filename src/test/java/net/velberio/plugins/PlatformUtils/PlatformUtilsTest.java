/*
 * Starts MainActivity and looks up the PlatformUtils plugin before each test, then checks three
 * things: its code path answer equals the activity's own, goToAppSettings starts the settings
 * screen for this app's package in a new task, and the static string lookup reads "app_name" from
 * the main package's resources.
 */
package net.velberio.plugins.PlatformUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import net.velberio.muvt.CordovaRunner;
import net.velberio.muvt.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {

    private MainActivity activity;
    private PlatformUtils plugin;

    @Before
    public void setUp() throws Exception {
        activity = CordovaRunner.start();
        plugin = CordovaRunner.plugin(activity, "PlatformUtils");
    }

    @Test
    public void getPackageCodePathAnswersTheActivitysCodePath() throws Exception {
        PluginResult result = CordovaRunner.call(plugin, "getPackageCodePath");

        // getStatus() returns an int, so it is compared against the OK status's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(activity.getPackageCodePath(), result.getStrMessage());
    }

    @Test
    public void goToAppSettingsOpensTheAppsDetails() throws Exception {
        assertEquals("OK", CordovaRunner.call(plugin, "goToAppSettings").getStrMessage());

        // The intent recorded as the next started activity is taken off Robolectric's queue, so it
        // must be the one goToAppSettings sent.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:net.velberio.muvt"), settings.getData());
        // Masking with the flag ignores any other flags the intent carries; only
        // FLAG_ACTIVITY_NEW_TASK has to be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void stringResourcesComeFromTheMainPackage() {
        assertEquals("Velberio Muvt", PlatformUtils.getStringResourceFromMainPackage(activity, "app_name"));
    }
}
