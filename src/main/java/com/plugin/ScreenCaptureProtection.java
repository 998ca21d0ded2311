/*
 * A Cordova plugin that lets JavaScript turn screen-capture blocking on or off by setting or
 * clearing FLAG_SECURE on the host activity's window. It also keeps a list of display ids, updated
 * by a DisplayManager listener that is registered in initialize and removed in onDestroy. Every
 * window change and every list update runs on the UI thread.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class ScreenCaptureProtection extends CordovaPlugin {
    Handler handler;
    private ContentObserver contentObserver = null;
    private Context appContext;
    private List<Integer> displayIds;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        appContext = activity.getApplicationContext();
        displayIds = new ArrayList();
        displayManager = (DisplayManager)appContext.getSystemService(Context.DISPLAY_SERVICE);
        // The handler is bound to the main looper, so display callbacks registered with it arrive
        // on the main thread. Its callback returns false, which leaves each message to the
        // Handler's default handling.
        handler = new Handler(appContext.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                return false;
            }
        });
        // The listener is kept in a field so onDestroy can unregister this exact instance.
        displayManager.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {
            public void onDisplayAdded(final int displayId) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The display may already be gone when this runnable runs, in which case
                        // getDisplay returns null and the id is not recorded.
                        if (displayManager.getDisplay(displayId) != null) {
                            displayIds.add(displayId);
                        }
                        try {
                            Log.d("CaptureProtection", "=> display add event " + displayId);
                        } catch (Exception error) {
                            Log.e("CaptureProtection", "display add event Error with displayId: " + displayId + ", error: " + error.getMessage());
                        }
                    }
                });
            }

            public void onDisplayRemoved(final int displayId) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Looking up the position first and then calling remove(int) removes by
                        // index. For example, with ids [0, 2], removing display 2 finds index 1
                        // and leaves [0]. Calling remove(displayId) directly would also treat the
                        // int as an index.
                        int index = displayIds.indexOf(displayId);
                        if (index > -1) {
                            displayIds.remove(index);
                        }

                        Log.d("CaptureProtection", "=> display remove event " + displayId);
                    }
                });
            }

            public void onDisplayChanged(final int displayId) {
                Log.d("CaptureProtection", "=> display change event " + displayId);
            }
        }, handler);
    }

    @Override
    public void onDestroy() {
        displayManager.unregisterDisplayListener(displayListener);
    }

    /**
     * The record actions share the screenshot paths because one window flag covers both. The
     * method returns true for the four known actions and false otherwise, so Cordova reports an
     * unknown action.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("allowScreenshot") || action.equals("allowScreenRecord")) {
            this.allowScreenshot(callbackContext);
            return true;
        }
        if (action.equals("preventScreenshot") || action.equals("preventScreenRecord")) {
            this.preventScreenshot(callbackContext);
            return true;
        }
        return false;
    }

    private void preventScreenshot(final CallbackContext callbackContext) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Window flags are changed inside the UI-thread runnable. Any exception is
                    // sent back to JavaScript as an error instead of a success.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error("preventScreenshot error");
                }
            }
        });
    }

    private void allowScreenshot(final CallbackContext callbackContext) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Clearing the flag allows capture again, and failures are reported through
                    // the same error callback pattern.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error("allowScreenshot error");
                }
            }
        });
    }
}
