package net.velberio.plugins.TimeSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Il receiver preposto a rimuovere la sincronizzazione del tempo salvata nelle SharedPreferences
 * e a risincronizzare il tempo se necessario.
 */
public class ClearTimeReceiver extends BroadcastReceiver {
	
	private static final String TAG = "TimeSync";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "ClearTimeReceiver: Ricevuto intent " + intent.getAction());

		TimeSyncUtils mTimeSyncUtils = new TimeSyncUtils(context);

		// Clearing first guarantees shouldSynchronizeTime() returns true, so the next call always
		// queries the NTP server instead of reusing the stored values.
		mTimeSyncUtils.clearTimeData();
		mTimeSyncUtils.doSyncIfNeeded();
	}
}
