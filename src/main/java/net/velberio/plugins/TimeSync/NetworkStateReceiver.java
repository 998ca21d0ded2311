package net.velberio.plugins.TimeSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Il receiver invocato ogni volta che lo stato della connessione di rete si modifica.
 *
 * Quando la rete risulta connessa, controlla nelle sharedPreferences se il tempo del Device è già stato
 * sincronizzato e, in caso contrario, lo sincronizza con il server NTP.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = "TimeSync";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Network connectivity change");

		// Broadcasts without extras are ignored entirely, even if the network is up.
		if(intent.getExtras() != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if(activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
				Log.i(TAG, "Network " + activeNetwork.getTypeName() + " connected");
				// The sync runs off the main thread because the SNTP request blocks for up to its
				// timeout.
				new SyncTime().execute(context);
			} else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Log.d(TAG, "There's no network connectivity");
			}
		}
	}

	static class SyncTime extends AsyncTask<Context, Void, Void> {

		private SyncTime() {}

		@Override
		protected Void doInBackground(Context... params) {
			// params[0] is the receiver's context; at least one context must be passed to
			// execute().
			TimeSyncUtils mTimeSyncUtils = new TimeSyncUtils(params[0]);

			// Only syncs when the stored data is missing, so repeated connectivity changes do not
			// hit the server again.
			if (mTimeSyncUtils.shouldSynchronizeTime()) {
				mTimeSyncUtils.getAndStoreCurrentNptTime();
			}
			return null;
		}
	}
}
