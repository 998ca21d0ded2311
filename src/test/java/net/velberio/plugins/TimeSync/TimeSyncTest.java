/*
 * Exercises the TimeSync plugin and the receivers around it, reading the result from the
 * preference file named SK_SYNC_TIME, where the synced time sits under SK_NTP_TIME. setUp moves
 * Robolectric's clock to the machine's time, so stored times can be compared with
 * System.currentTimeMillis() within 3000 ms. Syncs run asynchronously, so tests poll the stored
 * time for up to ten seconds. Broadcasts reach their receivers only once the main looper is idled.
 * Alarms are inspected through ShadowAlarmManager.
 */
package net.velberio.plugins.TimeSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import net.velberio.muvt.CordovaRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Needs the stand-in time server of stubs/with-ntp, which the hosts file of the test JVM names.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    private Application app;
    private SharedPreferences stored;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Robolectric's clock starts at the epoch; a device's shows this machine's time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        // This is the same preference file TimeSyncUtils writes, so the tests read its results
        // directly.
        stored = app.getSharedPreferences(TimeSyncUtils.SK_SYNC_TIME, Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void getTimeAnswersTheTimeOfTheServerOnceSynced() throws Exception {
        // Starting the app begins a sync; waiting until it has stored a time keeps it from
        // overwriting the data cleared next.
        TimeSync timeSync = CordovaRunner.plugin(CordovaRunner.start(), "TimeSync");
        awaitStoredTimeAbove(0);
        new TimeSyncUtils(app).clearTimeData();

        JSONObject unsynced = getTime(timeSync);
        // With no data, gettime answers a currentTime of 0 and flags the time as out of sync.
        assertEquals(0, unsynced.getLong("currentTime"));
        assertTrue(unsynced.getBoolean("isOutOfSync"));

        CordovaRunner.call(timeSync, "DoSyncIfNeeded");
        JSONObject synced = getTime(timeSync);
        // After a sync, the answered time must lie within 3000 ms of the machine's clock.
        assertEquals(System.currentTimeMillis(), synced.getLong("currentTime"), 3000);
        assertFalse(synced.getBoolean("isOutOfSync"));
    }

    @Test
    public void startSetsTheDummyAlarmAndClearsOnlyTheFirstTime() throws Exception {
        // A one-element array lets the lambda set the flag.
        boolean[] cleared = {false};
        // Any change that leaves SK_NTP_TIME absent counts as a clear, and |= keeps the flag true
        // once set.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) ->
                cleared[0] |= !preferences.contains(TimeSyncUtils.SK_NTP_TIME);
        stored.registerOnSharedPreferenceChangeListener(listener);

        new TimeSyncUtils(app).storeTimeData(1, 1, 1, 0);
        CordovaRunner.start();
        assertTrue(cleared[0]);
        // Exactly one alarm must be scheduled, about 10 s after the current elapsed time, give or
        // take 1 s.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 10000, alarm.getTriggerAtMs(), 1000);
        // The alarm's pending intent must target DummyAlarmReceiver.
        assertEquals(DummyAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Waiting for the startup sync to store a time above 1 makes sure it has finished before
        // the second start.
        awaitStoredTimeAbove(1);
        cleared[0] = false;
        new TimeSyncUtils(app).storeTimeData(1, 1, 1, 0);
        CordovaRunner.start();
        // The second start must neither clear the stored data nor add a second alarm.
        assertFalse(cleared[0]);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void clearTimeReceiverReplacesTheDataWhenTheClockIsSet() throws Exception {
        new TimeSyncUtils(app).storeTimeData(1, 1, 1, 0);

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Idling the main looper runs the receivers of the broadcast before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // The stored data of 1 must have been replaced by a time close to now.
        assertEquals(System.currentTimeMillis(), stored.getLong(TimeSyncUtils.SK_NTP_TIME, 0), 3000);
    }

    @Test
    public void networkStateReceiverSyncsWhenConnectedAndNothingIsStored() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // EXTRA_NO_CONNECTIVITY false marks the change as connected.
        change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();

        awaitStoredTimeAbove(0);
        assertEquals(System.currentTimeMillis(), stored.getLong(TimeSyncUtils.SK_NTP_TIME, 0), 3000);
    }

    @Test
    public void dummyAlarmReceiverSetsItsNextAlarmAfterItsPeriod() {
        Intent alarm = new Intent(app, DummyAlarmReceiver.class);
        // The period is sent as a long and the request code as an int.
        alarm.putExtra("period", 5000L);
        alarm.putExtra("requestCode", 0x8008);

        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's SystemClock doesn't advance on its own, so the next alarm must fall
        // exactly 5000 ms after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * With a 500 ms timeout, a server that never answers must make requestTime return false.
     */
    @Test
    public void aServerThatDoesNotAnswerGivesNoTime() {
        // Nothing listens on this loopback address: the stand-in server is bound to 127.0.0.1 only
        assertFalse(new SntpClient().requestTime("127.0.0.2", 500));
    }

    private JSONObject getTime(TimeSync timeSync) throws Exception {
        return new JSONObject(CordovaRunner.call(timeSync, "gettime").getMessage());
    }

    /**
     * Polls every 20 ms for up to 10 s until the stored time exceeds value; a missing entry reads
     * as 0.
     */
    private void awaitStoredTimeAbove(long value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (stored.getLong(TimeSyncUtils.SK_NTP_TIME, 0) <= value && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("no time was stored", stored.getLong(TimeSyncUtils.SK_NTP_TIME, 0) > value);
    }
}
