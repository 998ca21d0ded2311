/*
 * Boots MainActivity, takes its ScreenCaptureProtection plugin and checks that both prevent
 * actions set FLAG_SECURE on the window, that both allow actions clear it, and that an unknown
 * action is refused.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.WindowManager;

import net.velberio.muvt.CordovaRunner;
import net.velberio.muvt.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureProtectionTest {

    @Test
    public void preventAndAllowSetAndClearFlagSecure() throws Exception {
        MainActivity activity = CordovaRunner.start();
        ScreenCaptureProtection plugin = CordovaRunner.plugin(activity, "ScreenCaptureProtection");

        for (String[] pair : new String[][]{{"preventScreenshot", "allowScreenshot"}, {"preventScreenRecord", "allowScreenRecord"}}) {
            CordovaRunner.call(plugin, pair[0]);
            assertEquals(pair[0], WindowManager.LayoutParams.FLAG_SECURE, secureFlag(activity));
            CordovaRunner.call(plugin, pair[1]);
            assertEquals(pair[1], 0, secureFlag(activity));
        }
        // execute is called directly because an unhandled action answers false; CordovaRunner.call
        // would wait for a result and then fail.
        assertFalse(plugin.execute("lockScreen", new JSONArray(), new CordovaRunner.Callback(plugin.webView)));
    }

    private static int secureFlag(MainActivity activity) {
        // Masks out every other window flag, giving FLAG_SECURE when set and 0 otherwise.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }
}
