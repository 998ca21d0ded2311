/*
 * Drives the LogToFile plugin through CordovaRunner under Robolectric and checks what it leaves on
 * external storage and among the test JVM's child processes. setUp mounts external storage and
 * fixes logFolder, the folder the log files are expected in. Because logging starts
 * asynchronously, tests poll that folder and count child processes whose command line names it,
 * each poll giving up after ten seconds. Plugin answers are read through code(), which pulls the
 * "code" field out of the JSON message.
 */
package net.velberio.plugins.LogToFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import net.velberio.muvt.CordovaRunner;
import net.velberio.muvt.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the logcat stand-in of stubs/, which the test JVM finds first on its PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {

    private Application app;
    private File logFolder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before each test so any check of the storage state made while the plugin starts
        // finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // runningLogcats matches processes on this path, so only processes writing into this
        // folder are counted.
        logFolder = new File(Environment.getExternalStorageDirectory(), "VelberioMuvt/log");
    }

    @Test
    public void enableWritesALogFileUntilDisabled() throws Exception {
        // READ_LOGS is granted to system apps alone
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // start() brings up MainActivity, and the plugin is then looked up by its service name.
        LogToFile plugin = CordovaRunner.plugin(CordovaRunner.start(), "LogToFile");

        assertEquals("REDIRECTION_ENABLED", code(CordovaRunner.call(plugin, "enable")));
        File log = awaitLogFile();
        // The file name is "logcat", then digits, then ".txt", for example logcat1234.txt.
        assertTrue(log.getName().matches("logcat\\d+\\.txt"));
        assertEquals("REDIRECTION_ENABLED", code(CordovaRunner.call(plugin, "getStatus")));
        // A second enable while already enabled must not start another process, which the count of
        // exactly 1 checks.
        CordovaRunner.call(plugin, "enable");
        awaitRunningLogcats(1);

        // After disable, both the answer and getStatus report disabled, and the process count must
        // fall to 0.
        assertEquals("REDIRECTION_DISABLED", code(CordovaRunner.call(plugin, "disable")));
        assertEquals("REDIRECTION_DISABLED", code(CordovaRunner.call(plugin, "getStatus")));
        awaitRunningLogcats(0);
    }

    @Test
    public void enableWithoutPermissionsRequestsThem() throws Exception {
        MainActivity activity = CordovaRunner.start();
        LogToFile plugin = CordovaRunner.plugin(activity, "LogToFile");

        CordovaRunner.call(plugin, "enable");

        // No permission was granted in this test, so enable has to ask the activity for them.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        // Comparing as lists makes the check order-sensitive: the request must name exactly
        // REQUIRED_PERMISSIONS in the same order.
        assertEquals(Arrays.asList(LogToFile.REQUIRED_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // A pending permission request leaves redirection off.
        assertEquals("REDIRECTION_DISABLED", code(CordovaRunner.call(plugin, "getStatus")));
    }

    @Test
    public void aStartWithRedirectionEnabledResumesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit() writes synchronously, so the stored state is in place before start() reads it;
        // no enable call follows, so startup alone must resume logging.
        app.getSharedPreferences("net.velberio.logtofile", 0).edit().putString("redirection", "REDIRECTION_ENABLED").commit();

        CordovaRunner.start();

        awaitLogFile();
    }

    /**
     * Polls every 20 ms for up to 10 s; listFiles() returns null while the folder doesn't exist
     * yet, which is treated like an empty folder. The first entry is returned, and listFiles()
     * gives no order, so this relies on there being a single file.
     */
    private File awaitLogFile() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            File[] files = logFolder.listFiles();
            if (files != null && files.length > 0) {
                return files[0];
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no log file in " + logFolder);
    }

    /**
     * Waits until as many logcat processes write into this test's log folder
     */
    private void awaitRunningLogcats(long count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops early once the count matches; after the deadline the assertion reports the last
        // count seen.
        while (runningLogcats() != count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, runningLogcats());
    }

    private long runningLogcats() {
        // children() lists direct children only; a process whose command line the OS doesn't
        // report counts as an empty string and never matches.
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains(logFolder.getPath())).count();
    }

    /**
     * Throws if the message isn't JSON or lacks a "code" field, which fails the test.
     */
    private static String code(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage()).getString("code");
    }
}
