package net.velberio.plugins.Ticketing;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import net.velberio.muvt.CordovaRunner;
import net.velberio.muvt.Images;
import net.velberio.muvt.MainActivity;
import net.velberio.muvt.R;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity and the Ticketing plugin before each test, then checks the images it returns
 * as data strings, which the Images helper reads for their MIME type and decodes. A flash pass
 * must be a PNG the size of its drawable, filled with the requested colour inside and transparent
 * outside; an unknown pass id or an unparseable colour gives an error status. A QR code must be a
 * JPEG that decodes back to the text it was made from.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketingTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus() returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private MainActivity activity;
    private Ticketing plugin;

    @Before
    public void setUp() throws Exception {
        activity = CordovaRunner.start();
        plugin = CordovaRunner.plugin(activity, "Ticketing");
    }

    @Test
    public void flashPassIsItsShapeInTheGivenColour() throws Exception {
        // Asks for pass 1 in pure blue.
        PluginResult result = CordovaRunner.call(plugin, "getFlashPassAnimation", 1, "#0000FF");

        assertEquals(OK, result.getStatus());
        assertEquals("image/png", Images.mimeType(result.getStrMessage()));
        Bitmap pass = Images.decode(result.getStrMessage());
        Bitmap circle = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mycicero_flashpass_circle);
        // Width and height must match the decoded drawable, so the pass is drawn at the drawable's
        // own size.
        assertEquals(circle.getWidth(), pass.getWidth());
        assertEquals(circle.getHeight(), pass.getHeight());
        // The centre pixel must be exactly opaque blue and the corner fully transparent, so the
        // colour fills the shape and nothing outside it.
        assertEquals(Color.BLUE, pass.getPixel(pass.getWidth() / 2, pass.getHeight() / 2));
        assertEquals(0, Color.alpha(pass.getPixel(0, 0)));
    }

    @Test
    public void anUnknownPassOrColourAnswersAnError() throws Exception {
        // Pass 4 is unknown, and the error message names the id that wasn't found.
        PluginResult unknownPass = CordovaRunner.call(plugin, "getFlashPassAnimation", 4, "#0000FF");
        assertEquals(ERROR, unknownPass.getStatus());
        assertEquals("Cannot find image with id: 4", unknownPass.getStrMessage());

        // Pass 2 with a colour string that can't be parsed also fails; only the status is checked.
        assertEquals(ERROR, CordovaRunner.call(plugin, "getFlashPassAnimation", 2, "not a colour").getStatus());
    }

    @Test
    public void qrCodeIsAJpegThatReadsBackAsTheCode() throws Exception {
        PluginResult result = CordovaRunner.call(plugin, "getQrCode", "TICKET-42");

        assertEquals(OK, result.getStatus());
        assertEquals("image/jpeg", Images.mimeType(result.getStrMessage()));
        // Decoding the JPEG and reading its QR code must give back the exact text.
        assertEquals("TICKET-42", Images.readQrCode(Images.decode(result.getStrMessage())));
    }
}
