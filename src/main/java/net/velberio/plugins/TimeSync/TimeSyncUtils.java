/*
 * Keeps an NTP-derived time in the SYNC_TIME SharedPreferences file, paired with the
 * elapsedRealtime value at which it was taken, so the current real time can be computed later
 * without another network request. getAndStoreCurrentNptTime queries the fixed server with a
 * 2-second timeout and stores the result. getRealSyncTime and shouldSynchronizeTime read the same
 * three keys, and clearTimeData removes them to force a new synchronization.
 */
package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.util.Date;

public class TimeSyncUtils {

    private static final String TAG = "TimeSyncUtils";

    private static final String SNTP_HOST = "ntp1.inrim.it";
    private static final int SNTP_TIMEOUT = 2 * 1000; // 2 secondi

    public static final String SK_NTP_TIME = "NTP_TIME";
    public static final String SK_LOCAL_TIME = "LOCAL_TIME";
    public static final String SK_ELS_TIME_UPD = "ELS_TIME_WHEN_UPD";
    public static final String SK_LATEST_LOCAL_DELTA_ERROR = "LATEST_LOCAL_DELTA_ERROR";

    public static final String SK_SYNC_TIME = "SYNC_TIME";

    private Context mContext;

    public TimeSyncUtils(Context context) {
        this.mContext = context;
    }

    public void doSyncIfNeeded() {
        if (shouldSynchronizeTime()) {
            getAndStoreCurrentNptTime();
        }
    }

    public long getAndStoreCurrentNptTime() {
        SntpClient sntpClient = new SntpClient();

        if (sntpClient.requestTime(SNTP_HOST, SNTP_TIMEOUT)) {
            // Adds to the server time how far the elapsed-realtime clock has moved past the
            // client's reference value. For example, server time 1,000,000, reference 5,000 and
            // elapsed realtime 6,500 give 1,001,500.
            long ntpTime = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();

            long elsTime = SystemClock.elapsedRealtime();

            Time time = new Time();
            time.setToNow();

            long localTime = time.toMillis(false);

            // Positive when the device clock runs ahead of NTP: local 1,000,500 against NTP
            // 1,000,000 gives 500.
            long latestDeltaError = localTime - ntpTime;

            Log.w(TAG, "Real Time: " + ntpTime + " delta: " + latestDeltaError);

            this.storeTimeData(ntpTime, localTime, elsTime, latestDeltaError);
            return ntpTime;
        }

        Log.w(TAG, "getAndStoreCurrentNtpTime(): return 0");
        // Zero signals failure to callers, and nothing is stored, so earlier values stay in place.
        return 0;
    }

    public void storeTimeData(long ntpTime, long localTime, long elsTime, long latestDeltaError) {
        SharedPreferences settings = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        Log.i(TAG, "================================================");
        Log.i(TAG, "Salvo nelle sharedPreferences i seguenti valori:");
        Log.i(TAG, "================================================");
        Log.i(TAG, "SK_ELS_TIME_UPD: " + elsTime);
        Log.i(TAG, "SK_NTP_TIME: " + ntpTime);
        Log.i(TAG, "SK_LOCAL_TIME: " + localTime);
        Log.i(TAG, "SK_LATEST_LOCAL_DELTA_ERROR: " + latestDeltaError);
        Log.i(TAG, "================================================");

        editor.putLong(SK_ELS_TIME_UPD, elsTime);
        editor.putLong(SK_NTP_TIME, ntpTime);
        editor.putLong(SK_LOCAL_TIME, localTime);
        editor.putLong(SK_LATEST_LOCAL_DELTA_ERROR, latestDeltaError);

        // commit writes synchronously, so a later getRealSyncTime sees the new values; its success
        // result is not checked.
        editor.commit();
    }

    public void clearTimeData() {
        Log.i(TAG, "================================================");
        Log.i(TAG, "Invocato clearTimeData");
        Log.i(TAG, "================================================");
        SharedPreferences settings = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Only these three keys are removed. The delta-error key stays, and neither reader uses
        // it.
        editor.remove(SK_ELS_TIME_UPD);
        editor.remove(SK_NTP_TIME);
        editor.remove(SK_LOCAL_TIME);

        editor.commit();
    }

    public long getRealSyncTime() {
        SharedPreferences settings = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);

        long elsTime = settings.getLong(SK_ELS_TIME_UPD, 0);
        long ntpTime = settings.getLong(SK_NTP_TIME, 0);
        long localTime = settings.getLong(SK_LOCAL_TIME, 0);

        // All three must be positive; a missing key reads as 0 and yields the unsynchronized
        // result.
        if (elsTime > 0 && ntpTime > 0 && localTime > 0) {
            // Advances the stored NTP time by the elapsed realtime since storage: NTP
            // 1,700,000,000,000 stored at 10,000 ms and read at 70,000 ms gives 1,700,000,060,000.
            long realTime = ntpTime + (SystemClock.elapsedRealtime() - elsTime);
            Log.d(TAG, "Real Time: " + realTime + " = " + DateFormat.format("dd/MM/yyyy HH:mm:ss", new Date(realTime)).toString());
            return realTime;
        }

        Log.w(TAG, "Real Time: NON SINCRONIZZATO");
        return 0;
    }

    public Boolean shouldSynchronizeTime() {
        SharedPreferences settings = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);

        long elsTime = settings.getLong(SK_ELS_TIME_UPD, 0);
        long ntpTime = settings.getLong(SK_NTP_TIME, 0);
        long localTime = settings.getLong(SK_LOCAL_TIME, 0);

        // This is the exact complement of the check in getRealSyncTime, so it is true precisely
        // when that method would return 0.
        Boolean result = elsTime <= 0 || ntpTime <= 0 || localTime <= 0;

        Log.d(TAG, "Should Sync TIME: " + result);
        return result;
    }

    public void forceSynchronization() {
        // Avvia il thread di sincronizzazione.
        new Thread (new Runnable() {
            public void run() {
                Log.i(TAG, "Avvio app: Forzo sincronizzazione del tempo...");
                getAndStoreCurrentNptTime();
            }
        }).start();

    }

}
