/*
 * Exposes two Cordova actions, reading the synchronized time and synchronizing when nothing is
 * stored; both run on Cordova's thread pool and delegate to a shared TimeSyncUtils. On startup it
 * uses a self-rescheduling dummy alarm to detect the first run since boot and wipes stored sync
 * data in that case. It then starts a background NTP synchronization.
 */
package net.velberio.plugins.TimeSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSync extends CordovaPlugin {

    public static final String getTime = "gettime";
    public static final String syncIfNeeded = "DoSyncIfNeeded";

    private static final String TAG = "TimeSync";
    private static final long minute = 60 * 1000;
    private static final long hour = 60 * minute;

    /**
     * Built on the application context in pluginInitialize, and every action assumes that has
     * already run.
     */
    private TimeSyncUtils mTimeSyncUtils;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        mTimeSyncUtils = new TimeSyncUtils(getApplicationContext());

        // Stored times are anchored to elapsedRealtime, which restarts from zero at boot, so data
        // saved before a reboot would give a wrong current time. It must be cleared before the
        // synchronization below stores fresh values.
        if (isFirstRunAfterReboot()) {
            Log.v(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
            mTimeSyncUtils.clearTimeData();
        }

        // Runs on every plugin start. It returns at once, and a failed request leaves the stored
        // values untouched.
        mTimeSyncUtils.forceSynchronization();
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext cbc) {
        if (getTime.equalsIgnoreCase(action)) {
            getTime(cbc);

            return true;
        } else if (syncIfNeeded.equalsIgnoreCase(action)) {
            doSyncIfNeeded(cbc);

            return true;
        }

        return false;
    }

    private void doSyncIfNeeded(final CallbackContext cbc) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mTimeSyncUtils.doSyncIfNeeded();
                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK));

                } catch (Exception e) {
                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Method doSyncIfNeeded from TimeSync plugin resulted in an error"));
                }

            }
        });
    }

    private void getTime(final CallbackContext cbc) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject return_time = new JSONObject();
                    // Zero means there is no complete set of stored values, so isOutOfSync is true
                    // exactly when currentTime is 0. This reads stored data only and never
                    // contacts the server.
                    long ntpTime = mTimeSyncUtils.getRealSyncTime();

                    return_time.put("currentTime", ntpTime);
                    return_time.put("isOutOfSync", ntpTime == 0);

                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, return_time));

                } catch (Exception e) {
                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Method getTime from TimeSync plugin resulted in an error"));
                }
            }
        });
    }


    // Il PendingIntent dell'allarme fittizio sopravvive fino al riavvio: se manca, è la prima esecuzione dopo il boot
    private boolean isFirstRunAfterReboot() {
        int alarmRequestCode = 0x8008;
        Intent dummyIntent = new Intent(getContext(), DummyAlarmReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating the PendingIntent, so this only checks
        // whether a matching one is still registered. Matching ignores extras, so the extras added
        // below play no part in the check.
        PendingIntent dummyPendingIntent = PendingIntent.getBroadcast(getContext(), alarmRequestCode, dummyIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (dummyPendingIntent == null) {

            // The first alarm fires 10 seconds from now, and the 2-hour period travels in the
            // extras for DummyAlarmReceiver to reschedule with.
            long interval = 2 * hour;
            long firingTime = 10 * 1000; // 10 secondi

            dummyIntent.putExtra("period", interval );
            dummyIntent.putExtra("requestCode", alarmRequestCode );
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), alarmRequestCode , dummyIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            am.set(	AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + firingTime, pi );
            return true;
        }

        return false;
    }

    private Context getApplicationContext() { return this.cordova.getActivity().getApplicationContext() ; }

    private Context getContext() {
        return this.cordova.getActivity();
    }
}
