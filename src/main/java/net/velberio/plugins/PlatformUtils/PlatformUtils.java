package net.velberio.plugins.PlatformUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Plugin exposing some platform functions (exit, package code path, app settings) to the web layer
 */
public class PlatformUtils extends CordovaPlugin {
    private static String LOGTAG = "PlatformUtils";

    /**
     * Static fields are overwritten by every instance's initialize, so the last initialized plugin
     * wins.
     */
    private static CordovaWebView webView = null;
    private static Boolean deviceready = false;
    protected static Context ctx;

    /**
     * Looks up the id of a resource of the given type by name in the package of the main app
     */
    public static int getResourceIdentifierFromMainPackage(Context ctx, String type, String resource) {
        return ctx.getResources().getIdentifier(resource, type, ctx.getApplicationContext().getPackageName());
    }

    /**
     * Get a resource from the package name of the MAIN APP (NOT the package name of this plugin!!!)
     */
    public static String getStringResourceFromMainPackage(Context ctx, String name, Object... formatArgs) {
        int id = getResourceIdentifierFromMainPackage(ctx, ResourceType.STRING, name);
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return ctx.getString(id, formatArgs);
    }

    /**
     * Get a resource from the package name of the MAIN APP (NOT the package name of this plugin!!!)
     */
    public static String getStringResourceFromMainPackage(Context ctx, String name) {
        int id = getResourceIdentifierFromMainPackage(ctx, ResourceType.STRING, name);
        return ctx.getString(id);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = super.webView;

        // The application context outlives the activity. goToAppSettings therefore needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        ctx = this.cordova.getActivity().getApplicationContext();
        Log.d(LOGTAG, "Init");


    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     JSONArry of arguments for the plugin.
     * @param callback The callback context used when calling back into JavaScript.
     *
     * @return False for an unrecognised action, so that Cordova reports it as invalid.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callback) {

        // ExitApp is matched case-sensitively, while the other actions ignore case.
        if (action.equals("ExitApp")) {
            Log.d(LOGTAG, "ExitApp");
            ExitApp(callback);

        } else if (action.equalsIgnoreCase("getPackageCodePath")) {
            Log.d(LOGTAG, "getPackageCodePath");
            getPackageCodePath(callback);

        } else if (action.equalsIgnoreCase("goToAppSettings")) {

            Intent intent = new Intent();
            String pkg = ctx.getPackageName();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", pkg, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
        } else {
            return false;
        }

        return true;
    }

    private void ExitApp(CallbackContext callbackContext) {
        // Terminates the process without answering the callback.
        System.exit(0);
    }

    private void getPackageCodePath(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                PluginResult result = null;

                try {
                    String packageCodePath = cordova.getActivity().getPackageCodePath();

                    // The ERROR assigned here is overwritten by the next line, so OK is always
                    // sent unless an exception occurs.
                    if (packageCodePath == null || packageCodePath.length() < 1) {
                        result = new PluginResult(PluginResult.Status.ERROR, "Unable to get PackageCodePath");
                    }

                    result = new PluginResult(PluginResult.Status.OK, packageCodePath);

                } catch (Exception e) {
                    result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                } finally {
                    // Sends from finally, so exactly one result reaches JavaScript on every path.
                    callbackContext.sendPluginResult(result);
                }
            }
        });
    }

    static class ResourceType {
        public static final String STRING = "string";

        private ResourceType() {

        }
    }
}
