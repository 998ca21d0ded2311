package net.velberio.muvt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Boots MainActivity under Robolectric and calls its plugins the way Cordova's bridge does.
 */
public final class CordovaRunner {

    private CordovaRunner() {
    }

    public static MainActivity start() {
        // ACTION_MAIN carries no data, so MainActivity stores no launch query string.
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static MainActivity start(Intent intent) {
        // setup() drives create, start and resume, so the web view and its plugins exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        // appView is not public on CordovaActivity, so it is read by reflection. A rename of that
        // field breaks every test here.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    /**
     * The plugin that MainActivity's plugin manager serves for a feature of config.xml
     */
    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String feature) throws Exception {
        // Unchecked: a wrong T fails with ClassCastException at the caller's assignment. An
        // unknown feature gives null.
        return (T) webView(activity).getPluginManager().getPlugin(feature);
    }

    /**
     * Runs an action and waits for the first result it sends, also when it comes from the thread pool
     */
    public static PluginResult call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Callback callback = new Callback(plugin.webView);
        // execute's return value is ignored. Only a result sent through the callback counts.
        plugin.execute(action, new JSONArray(args), callback);
        PluginResult result = callback.await();
        assertNotNull("no result for " + action, result);
        return result;
    }

    /**
     * Records what a plugin sends instead of passing it to the web view
     */
    public static final class Callback extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public PluginResult await() throws InterruptedException {
            // Waits at most 10 s of wall-clock time.
            long end = System.currentTimeMillis() + 10000;
            PluginResult result = null;
            while (result == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs results posted to the UI thread. The poll catches
                // results added from worker threads.
                shadowOf(Looper.getMainLooper()).idle();
                result = results.poll(10, TimeUnit.MILLISECONDS);
            }
            // Null on timeout, which call turns into an assertion failure. Later results stay
            // queued and unread.
            return result;
        }
    }
}
