/*
 * Reschedules itself each time it fires. It reads the period and request code from the intent
 * extras, defaulting to 60 minutes and 0, then sets a one-shot ELAPSED_REALTIME alarm that
 * broadcasts back to this receiver after that period. TimeSync checks for this receiver's
 * PendingIntent to tell whether the device has rebooted.
 */
package net.velberio.plugins.TimeSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class DummyAlarmReceiver extends BroadcastReceiver {

	private final static int minute = 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {

		long interval = 60 * minute;
		long period = intent.getLongExtra("period", interval);
		int requestCode = intent.getIntExtra("requestCode", 0);

		Log.d("DummyAlarmReceiver", "DummyAlarmReceiver onReceive period:"+period+"  reqCode:"+requestCode);

		// Rischedula se stesso, così il PendingIntent resta registrato fino al riavvio
		Intent i = new Intent(context, DummyAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i,
				PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + period, pi);
	}

}
