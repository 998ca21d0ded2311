/*
 * Cordova plugin entry point that answers three JavaScript actions: deviceID returns the hashed
 * Firebase instance ID from DeviceIdProvider, getNfcStatus returns an NFCDetector status name, and
 * openWirelessSettings opens the system NFC settings screen. Each call replies through the
 * CallbackContext it was given.
 */
package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DeviceInformation extends CordovaPlugin {

    public static final String TAG = "DeviceInformation";
    //region DeviceIdProvider
    private DeviceIdProvider deviceIdProvider;
    //endregion
    private Context mContext;
    /**
     * Replaced on every execute call; getInstanceId replies through it, so it must be set before
     * that method runs.
     */
    private CallbackContext mCallbackContext;
    public static final int READ_PHONE_SEC = 1231240;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        mContext = cordova.getActivity().getApplicationContext();
    }



    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        boolean success = false;
        Context context = cordova.getActivity().getApplicationContext();

        // Action names match case-insensitively; any other action leaves success false and sends
        // no reply.
        if (action.equalsIgnoreCase("deviceID")) {
            getInstanceId();

            success = true;
        }
        else if (action.equalsIgnoreCase("getNfcStatus")) {
            NFCDetector nfcDetector = new NFCDetector(context);
            // The enum constant name, such as ACTIVE, is the string that reaches JavaScript.
            String nfcStatus = nfcDetector.getNfcStatus().name();
            Log.i(TAG, "NFC = " + nfcStatus );
            mCallbackContext.success(nfcStatus);
            success = true;
        }
        else if (action.equalsIgnoreCase("openWirelessSettings")) {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            // Starting an activity from the application context rather than from an activity
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Replies true as soon as the intent is sent, without waiting for the user to change
            // the setting.
            mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            success = true;
        }
        return success;
    }




    private void getInstanceId(){
        try {
            String deviceIdHashSha1Encoded = DeviceIdProvider.getHashedInstanceID();
            mCallbackContext.success(deviceIdHashSha1Encoded);
        }
        catch(NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            mCallbackContext.error("Cannot create SHA1 hash of UUID");
        }
        catch(Exception ex) {
            mCallbackContext.error("Generic error while trying to read InstanceID");
        }
    }

}
