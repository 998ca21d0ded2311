package net.velberio.plugins.AppLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import net.velberio.muvt.CordovaRunner;
import net.velberio.muvt.Images;
import net.velberio.muvt.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    /**
     * scheme() prefixes each command with this and passes an empty package name.
     */
    private static final String SCHEME = "mycicero://";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private AppLauncher launcher;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test boots a fresh MainActivity and takes the plugin instance its plugin manager
        // holds.
        launcher = CordovaRunner.plugin(CordovaRunner.start(), "AppLauncher");
    }

    @Test
    public void launchAppStartsTheInstalledAppWithTheSchema() throws Exception {
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        // An activity of another package with a MAIN/LAUNCHER filter makes the shadow package
        // manager see that package as installed and launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcherFilter);

        // The arguments are the package name and the schema Uri the other app is opened with.
        assertOk(CordovaRunner.call(launcher, "launchApp", "com.example.other", "other://open?id=1"));

        // getNextStartedActivity takes the oldest start the shadow recorded and removes it, so
        // each check sees the intent that this call produced.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals(Uri.parse("other://open?id=1"), started.getData());
    }

    @Test
    public void launchAppOpensTheStoreForAMissingAppAndTheSchemaAlone() throws Exception {
        // No such package is registered, so the store page for it is opened. Here the schema is
        // the four-letter text null, not a JSON null.
        assertOk(CordovaRunner.call(launcher, "launchApp", "com.example.missing", "null"));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.missing"), store.getData());

        assertOk(CordovaRunner.call(launcher, "launchApp", "", "other://open"));
        Intent schema = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, schema.getAction());
        assertEquals(Uri.parse("other://open"), schema.getData());
    }

    @Test
    public void savePhotoWritesAJpegAndAsksForAMediaScan() throws Exception {
        // The base64 text is URL-encoded because its + / and = would otherwise be read as query
        // syntax, and a + would turn into a space.
        PluginResult result = scheme("savephoto?base64=" + encode(base64Png(20, 10)));

        assertOk(result);
        // The OK message is the path of the written file.
        File photo = new File(result.getStrMessage());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        String saved = Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP);
        // The PNG input is stored re-encoded as JPEG and keeps its 20-pixel width.
        assertEquals("image/jpeg", Images.mimeType(saved));
        assertEquals(20, Images.decode(saved).getWidth());
        // The most recent broadcast is the media scan request for the new file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
    }

    @Test
    public void pictureToBase64ScalesAnImageLargerThanTheTargetSize() throws Exception {
        File picture = pngFile(100, 50);

        // A 100x50 PNG with targetsize 40 comes back as 40x20. The longer side becomes 40 and the
        // other keeps the 2:1 ratio: 50 * 40 / 100 = 20.
        PluginResult result = scheme("picturetobase64?imagepath=" + encode(picture.getPath()) + "&targetsize=40");

        assertOk(result);
        Bitmap scaled = Images.decode(result.getStrMessage());
        assertEquals(40, scaled.getWidth());
        assertEquals(20, scaled.getHeight());
    }

    @Test
    public void pictureToBase64FindsTheFileOfAContentUri() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "test.media").path = pngFile(30, 12).getPath();

        PluginResult result = scheme("picturetobase64?imagepath=" + encode("content://test.media/images/1"));

        assertOk(result);
        // No targetsize is given, and the 30-pixel width comes back unchanged.
        assertEquals(30, Images.decode(result.getStrMessage()).getWidth());
    }

    @Test
    public void urlToBase64ReadsTheImageAtAUrl() throws Exception {
        File picture = pngFile(30, 12);

        // A file: URL from File.toURI, so the image is read without a network.
        PluginResult result = scheme("urltobase64?url=" + encode(picture.toURI().toString()));

        assertOk(result);
        Bitmap image = Images.decode(result.getStrMessage());
        assertEquals(30, image.getWidth());
        assertEquals(12, image.getHeight());
    }

    @Test
    public void sendSmsOpensTheMessagingAppWithNumberAndText() throws Exception {
        // The number is sent already percent-encoded. %2B is the plus sign, which must arrive as
        // +390612345 and not as a space.
        assertOk(scheme("sendsms?phonenumber=%2B390612345&text=" + encode("see you at 8")));

        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("+390612345", sms.getStringExtra("address"));
        assertEquals("see you at 8", sms.getStringExtra("sms_body"));
    }

    @Test
    public void generateQrAnswersAPngThatReadsBackAsTheCode() throws Exception {
        PluginResult result = scheme("generateqr?code=" + encode("TICKET-42"));

        assertOk(result);
        assertEquals("image/png", Images.mimeType(result.getStrMessage()));
        // Reading the QR code back proves that the image holds the exact text, not just that it is
        // a PNG.
        assertEquals("TICKET-42", Images.readQrCode(Images.decode(result.getStrMessage())));
    }

    @Test
    public void aMissingParameterAnswersInvalidAction() throws Exception {
        // savephoto needs a base64 parameter. A query without it is answered with INVALID_ACTION
        // and a message naming the missing parameter.
        PluginResult result = scheme("savephoto?photo=abc");

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage().startsWith("Missing 'base64' parameter"));
    }

    @Test
    public void answersTheQueryStringOfTheUriThatLaunchedTheApp() throws Exception {
        // A custom-scheme VIEW intent marked BROWSABLE; resolveActivity first proves that the
        // manifest routes it to MainActivity.
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("net.velberio.muvt://open?ticket=42&lang=it"));
        first.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(first, 0).activityInfo.name);
        // setup runs onCreate, which stores ticket=42&lang=it before the plugin is asked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        AppLauncher plugin = CordovaRunner.plugin(controller.get(), "AppLauncher");

        assertEquals("ticket=42&lang=it", CordovaRunner.call(plugin, "getQueryStringLaunchingParamsFromUrlSchema").getStrMessage());

        // newIntent delivers a second Uri to the running activity through onNewIntent, which
        // replaces the stored value with ticket=43.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("net.velberio.muvt://open?ticket=43")));
        assertEquals("ticket=43", CordovaRunner.call(plugin, "getQueryStringLaunchingParamsFromUrlSchema").getStrMessage());
    }

    private PluginResult scheme(String methodAndParams) throws Exception {
        return CordovaRunner.call(launcher, "launchApp", "", SCHEME + methodAndParams);
    }

    private static void assertOk(PluginResult result) {
        // Statuses are compared as ordinals because getStatus returns an int, and the plugin's
        // message is shown when they differ.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private static String encode(String value) throws Exception {
        // URLEncoder turns spaces into + and slashes in file paths into %2F.
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String base64Png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored; only the size and the format
        // matter to the callers.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private File pngFile(int width, int height) throws Exception {
        // A new file in the rule's temporary folder, removed after each test, holding the PNG
        // bytes.
        File picture = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Base64.decode(base64Png(width, height), Base64.DEFAULT));
        }
        return picture;
    }


    /**
     * A media provider that gives the file of its image in the _data column, as MediaStore does
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test after setupContentProvider; every query answers this one path whatever
         * the Uri.
         */
        String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single row in a single _data column is enough for a caller that moves to the first
            // row and reads that column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not supported: insert answers null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
