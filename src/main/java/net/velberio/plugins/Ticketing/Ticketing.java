/*
 * Answers two Cordova actions, each handled on the thread pool. One returns a bundled drawable,
 * picked by a numeric shape id and tinted with a color string, as a Base64 PNG; the other returns
 * a Base64 JPEG QR code for a string. Arguments are read in execute, so a malformed argument array
 * fails before any work is queued.
 */
package net.velberio.plugins.Ticketing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Ticketing extends CordovaPlugin {
    private static final String LOG_TAG = "Ticketing";

    static class PluginActions {
        public static final String GET_FLASH_PASS_ANIMATION = "getFlashPassAnimation";
        public static final String GET_QR_CODE = "getQrCode";

        private PluginActions() {

        }
    }

    /**
     * Action names match case-insensitively. Returning false for any other action lets Cordova
     * report it as invalid; a missing or wrongly typed argument throws JSONException from here
     * instead.
     */
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

        if (action.equalsIgnoreCase(PluginActions.GET_FLASH_PASS_ANIMATION)) {
            getFlashPassAnimation(data.getInt(0), data.getString(1), callbackContext);
            return true;

        } else if (action.equalsIgnoreCase(PluginActions.GET_QR_CODE)) {
            getQrCode(data.getString(0), callbackContext);
            return true;
        }

        return false;
    }

    private void getFlashPassAnimation(final int flashPassId, final String color, final CallbackContext callbackContext) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Only ids 0 to 3 map to a drawable; any other id throws, and the catch below
                    // sends that message to the error callback.
                    int resource = TicketingUtils.FlashPassMappings.getResourceIdForFlashPass(flashPassId, cordova.getActivity());

                    Bitmap bmp = BitmapFactory.decodeResource(cordova.getActivity().getResources(), resource);
                    // Color.parseColor accepts forms like "#FF0000"; a string it cannot parse
                    // throws and ends in the error callback.
                    String encodedAnimation = TicketingUtils.paintImageToBase64(bmp, Color.parseColor(color));

                    // A null or empty encoding is turned into an exception so that every failure
                    // leaves through the same error path.
                    if (encodedAnimation != null && encodedAnimation.length() > 0) {
                        callbackContext.success(encodedAnimation);
                    } else {
                        throw new Exception("Ticketing: Couldn't generate FlashPass Image");
                    }

                } catch (Exception e) {
                    Log.e("Ticketing", e.getMessage());
                    callbackContext.error(e.getMessage());
                }

            }
        });
    }

    private void getQrCode(final String code, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                try {
                    // Renders a 240x240 black and white QR code at error correction level L, then
                    // compresses it to JPEG.
                    String encodedQr = TicketingUtils.generateBase64QrCode(code);

                    if (encodedQr != null && encodedQr.length() > 0) {
                        callbackContext.success(encodedQr);
                    } else {
                        throw new Exception("Ticketing: Couldn't generate QR Code");
                    }

                } catch (Exception e) {
                    Log.e("Ticketing", e.getMessage());
                    callbackContext.error(e.getMessage());
                }

            }
        });
    }


}
