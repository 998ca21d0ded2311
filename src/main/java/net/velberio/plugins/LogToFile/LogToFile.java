package net.velberio.plugins.LogToFile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova plugin that mirrors logcat into a timestamped file on external storage. The enabled or
 * disabled state is kept in shared preferences so a later start can resume redirection.
 */
public class LogToFile extends CordovaPlugin {
    private static final String TAG = "LogToFile";
    private static final String PREFERENCES_NAMESPACE = "net.velberio.logtofile";
    private static final String PREFERENCE_REDIRECTION = "redirection";

    private static final String REDIRECTION_ENABLED = "REDIRECTION_ENABLED";
    private static final String REDIRECTION_DISABLED = "REDIRECTION_DISABLED";
    private static final int PERM_REQ_CODE = 0;
    public static final String[] REQUIRED_PERMISSIONS =
            new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    // The running "logcat -f" process, stopped by disable and before a new one starts
    private static Process logcatProcess;

    /**
     * Action names reach this enum verbatim from JavaScript, so each constant name must match the
     * string the web layer sends, case included.
     */
    enum ACTION {
        unknown,
        disable,
        enable,
        getStatus,
        ;

        /**
         * Never throws: null or an unknown name is logged and mapped to unknown, which execute
         * answers with an InvalidAction error.
         */
        public static ACTION fromString(String value) {
            try {
                return valueOf(value);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unsupported action \""+ value +"\" ("+ e.getMessage() +")");
                return unknown;
            } catch (NullPointerException e) {
                Log.e(TAG, "Invalid enum name for action \""+ value +"\" ("+ e.getMessage() +")");
                return unknown;
            }
        }

    }

    /**
     * Called during plugin initialization.
     * Re-enables log redirection in the background if it was enabled according to the stored preferences.
     */
    @Override
    public void initialize(final CordovaInterface ci, final CordovaWebView webView){
        super.initialize(ci, webView);
        // Runs off the UI thread because the permission checks, the preference read and process
        // spawning should not block plugin startup.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // A missing preference reads as REDIRECTION_DISABLED, so a fresh install does not
                // start redirection.
                if(getRedirectionStatusFromPreferences().equals(REDIRECTION_ENABLED)) {
                    enableLogRedirectionToFile();
                }
            }
        });
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
        // All work runs on the thread pool and execute returns true at once, so the callback is
        // always answered asynchronously.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    switch (ACTION.fromString(action)) {
                        case enable:
                            try {
                                enableLogRedirectionToFile();
                                // Reports success even when only a permission request was issued,
                                // so the status does not yet mean a file is being written. Query
                                // getStatus afterwards to see whether the preference was set.
                                callbackContext.sendPluginResult(createResult(true, REDIRECTION_ENABLED, "Log redirection enabled (or permission requested)"));
                            } catch (Exception e) {
                                Log.e(TAG, "Exception inside execute() during enable action: " + e.getMessage());
                                callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
                            }
                            break;
                        case disable:
                            try {
                                disableLogRedirectionToFile();
                                callbackContext.sendPluginResult(createResult(true, REDIRECTION_DISABLED, "Log redirection disabled"));
                            } catch (Exception e) {
                                Log.e(TAG, "Exception inside execute() during disable action: " + e.getMessage());
                                callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
                            }
                            break;
                        case getStatus:
                            try {
                                String status = getRedirectionStatusFromPreferences();
                                callbackContext.sendPluginResult(createResult(true, status, "Current status: " + status));

                            } catch (Exception e) {
                                Log.e(TAG, "Exception inside execute() during disable getStatus: " + e.getMessage());
                                callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
                            }
                            break;
                        default:
                            Log.d(TAG, "Ignoring unsupported action \"" + action + "\"");
                            callbackContext.sendPluginResult(createErrorResult("InvalidAction", "Unsupported action \"" + action + "\""));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception inside execute(): " + e.getMessage());

                    callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
                    e.printStackTrace();
                }
            }
        });

        return true;
    }

    /**
     * Every permission from the request must be granted. One denial, or a cancelled request,
     * aborts silently, leaving the preference unchanged. The request code is not checked.
     */
    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if(grantResults.length == 0) {
                    return;
                }
                for(int result : grantResults) {
                    if(result == PackageManager.PERMISSION_DENIED) {
                        return;
                    }
                }
                redirectLogCatToFile();
            }
        });
    }

    private SharedPreferences getAppSharedPreferences() {
        // The namespace is shared by every read and write of the redirection flag.
        return cordova.getActivity().getApplicationContext().getSharedPreferences(PREFERENCES_NAMESPACE, Context.MODE_PRIVATE);
    }

    /**
     * Returns the data under key "redirection" from shared preferences
     */
    private String getRedirectionStatusFromPreferences() {
        return getAppSharedPreferences().getString(PREFERENCE_REDIRECTION, REDIRECTION_DISABLED);
    }

    /**
     *  Sets the data under key "redirection" of shared preferences
     * @param status either REDIRECTION_ENABLED or REDIRECTION_DISABLED
     */
    private void setRedirectionStatusInPreferences(String status) {
        SharedPreferences.Editor editor = getAppSharedPreferences().edit();
        editor.putString(PREFERENCE_REDIRECTION, status);
        // apply() writes asynchronously, so a read made right after may briefly see the old value
        // only across processes. In-process reads see it at once.
        editor.apply();
    }

    /**
     * Builds a result object with the fields success, code and message
     * @return a {@link org.apache.cordova.PluginResult}
     */
    private PluginResult createResult(boolean success, String code, String message) {
        // Never returns null: if building the JSON fails, an ERROR result with code InternalError
        // is returned instead.
        PluginResult result = null;

        try {
            JSONObject response = new JSONObject();
            response.put("success", success);
            response.put("code", code);
            response.put("message", message);
            // The success flag picks both the JSON field and the Cordova status, so JavaScript
            // error callbacks receive the same object shape.
            result = new PluginResult(success ? PluginResult.Status.OK : PluginResult.Status.ERROR, response);
        } catch (Exception e) {
            String exceptionMessage = "Exception inside createResult(): " + e.getMessage();

            Log.e(TAG, exceptionMessage);

            JSONObject response = new JSONObject();
            try {
                response.put("success", false);
                response.put("code", "InternalError");
                response.put("message", exceptionMessage);
                response.put("data", null);
            } catch (Exception e2) {
                Log.e(TAG,"Exception inception inside createResult() catch block: " + e2.getMessage());
            }

            result = new PluginResult(PluginResult.Status.ERROR, response);
        }

        return result;
    }

    private PluginResult createErrorResult(String code, String message) {
        return createResult(false, code, message);
    }


    /**
     * Try to execute commands with LogCat.
     * Also performs permission checks. Must run with cordova.getThreadPool().
     */
    private void enableLogRedirectionToFile() {
        // Redirects immediately only when storage is mounted and the storage permission is already
        // held. Otherwise it asks, and onRequestPermissionResult continues the flow.
        if(isExternalStorageWritable()) {
            redirectLogCatToFile();
        } else {
            cordova.requestPermissions(LogToFile.this, PERM_REQ_CODE, REQUIRED_PERMISSIONS);
        }
    }

    /**
     * Try to execute commands with LogCat.
     * Must run with cordova.getThreadPool().
     */
    private void disableLogRedirectionToFile() {
        try {
            // Stops the logcat -f process, clears the logcat buffer and then marks the state disabled.
            stopLogcatProcess();
            Runtime.getRuntime().exec("logcat -c");

            setRedirectionStatusInPreferences(LogToFile.REDIRECTION_DISABLED);
        } catch (IOException e) {
            Log.e(TAG, "IOException while executing logcat commands to disable log redirection: " + e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage(), e);
        }
    }


    /**
     * Returns the app name stripped of whitespace, or a generic folder name if it can't be read
     */
    private String getLogFolderName() {
        String logFolderName = "VelberioLogs";

        try {
            PackageManager packageManager = cordova.getActivity().getPackageManager();
            // The label is used as a directory name, so whitespace is stripped. For example, "My
            // App" becomes the folder "MyApp".
            logFolderName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(cordova.getActivity().getPackageName(), 0));

            // Remove whitespace
            logFolderName = logFolderName.replaceAll("\\s+", "");

        } catch (Exception e) {
            // Any failure, including a label that is not a String, falls back to the default name
            // set above.
            Log.d(TAG, "Non-blocking error ("+e.getMessage()+") while trying to create a folder for logs named after the app. A generic \""+ logFolderName +"\" folder will be used");
        }

        return logFolderName;
    }


    /**
     * Try to execute commands with LogCat. Must run with cordova.getThreadPool()
     */
    private void redirectLogCatToFile() {
        // Creates the folder <external storage>/<app label>/log/logcat<millis>.txt, so each enable
        // writes a new file rather than appending.
        File appFolder = new File(Environment.getExternalStorageDirectory() + "/" +getLogFolderName());
        File logFolder = new File(appFolder + "/log");
        File logFile = new File(logFolder,"logcat" + System.currentTimeMillis() + ".txt");

        // mkdir only creates one level, so the parent must be created before the log subfolder.
        // Failures are not checked.
        if(!appFolder.exists()) {
            appFolder.mkdir();
        }

        if(!logFolder.exists()) {
            logFolder.mkdir();
        }

        try {
            // The buffer is cleared first so the new file holds only entries from this point on.
            // The two processes are not awaited, so they may run concurrently.
            stopLogcatProcess();
            Runtime.getRuntime().exec("logcat -c");
            logcatProcess = Runtime.getRuntime().exec("logcat -f " + logFile);

            // The preference is set only if both exec calls succeed. An IOException leaves the
            // previous state in place.
            setRedirectionStatusInPreferences(LogToFile.REDIRECTION_ENABLED);
        } catch (IOException e) {
            Log.e(TAG, "IOException while executing logcat commands to enable log redirection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void stopLogcatProcess() {
        if(logcatProcess != null) {
            logcatProcess.destroy();
            logcatProcess = null;
        }
    }

    /**
     * Checks that external storage is mounted and that the storage permission is granted
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        boolean writeStoragePermitted = ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // READ_LOGS is for system apps only: an app reads its own log without it
        boolean result = externalStorageAvailable && writeStoragePermitted;


        return result;
    }


}
