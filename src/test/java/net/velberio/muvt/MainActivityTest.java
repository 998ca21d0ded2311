/*
 * Boots MainActivity under Robolectric and checks that it opened its start page and that the
 * plugin manager serves each of the eight features with exactly the expected plugin class.
 */
package net.velberio.muvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.plugin.ScreenCaptureProtection;

import java.util.LinkedHashMap;
import java.util.Map;

import net.velberio.plugins.AppLauncher.AppLauncher;
import net.velberio.plugins.DeviceInformation.DeviceInformation;
import net.velberio.plugins.KeyKeeper.KeyKeeper;
import net.velberio.plugins.LogToFile.LogToFile;
import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.Ticketing.Ticketing;
import net.velberio.plugins.TimeSync.TimeSync;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bootsWithEveryPluginOfConfigXml() throws Exception {
        // Insertion order is kept, so features are checked, and a failure is reported, in a fixed
        // order.
        Map<String, Class<?>> features = new LinkedHashMap<>();
        features.put("AppLauncher", AppLauncher.class);
        features.put("DeviceInformation", DeviceInformation.class);
        features.put("KeyKeeper", KeyKeeper.class);
        features.put("LogToFile", LogToFile.class);
        features.put("PlatformUtils", PlatformUtils.class);
        features.put("ScreenCaptureProtection", ScreenCaptureProtection.class);
        features.put("Ticketing", Ticketing.class);
        features.put("TimeSync", TimeSync.class);

        MainActivity activity = CordovaRunner.start();

        // The launchUrl that onCreate passed to loadUrl.
        assertEquals("https://localhost/index.html", CordovaRunner.webView(activity).getUrl());
        for (Map.Entry<String, Class<?>> feature : features.entrySet()) {
            CordovaPlugin plugin = CordovaRunner.plugin(activity, feature.getKey());
            assertNotNull(feature.getKey(), plugin);
            // Exact class equality, so a subclass or another plugin registered under the same
            // feature name fails.
            assertEquals(feature.getValue(), plugin.getClass());
        }
    }
}
