/*
 * Checks the DeviceInformation plugin's actions on a booted MainActivity. They cover the device
 * ID, which the test works out on its own from the Firebase instance ID, and the NFC status with
 * no adapter, an enabled adapter and a disabled one. The last test covers the start of the NFC
 * settings screen.
 */
package net.velberio.plugins.DeviceInformation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import net.velberio.muvt.CordovaRunner;
import net.velberio.muvt.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    private MainActivity activity;
    private DeviceInformation plugin;

    @Before
    public void setUp() throws Exception {
        activity = CordovaRunner.start();
        plugin = CordovaRunner.plugin(activity, "DeviceInformation");
    }

    @Test
    public void deviceIdIsTheSha1OfTheUuidBuiltFromTheInstanceId() throws Exception {
        int hash = FirebaseInstanceId.getInstance().getId().hashCode();
        // The instance ID's 32-bit hashCode fills both UUID halves. As the most significant bits
        // it is sign-extended; shifted left by 32 it fills the top of the least significant bits,
        // with zeros below. A hash of 1 gives 00000000-0000-0001-0000-000100000000.
        String uuid = new UUID(hash, (long) hash << 32).toString();
        StringBuilder expected = new StringBuilder();
        // The UUID text is hashed with SHA-1 as ISO-8859-1 bytes and written as 40 lowercase hex
        // digits, two per byte, with negative bytes printed as their unsigned value.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(uuid.getBytes(StandardCharsets.ISO_8859_1))) {
            expected.append(String.format("%02x", b));
        }

        assertEquals(expected.toString(), CordovaRunner.call(plugin, "deviceID").getStrMessage());
        // A second call must give the same ID.
        assertEquals(expected.toString(), CordovaRunner.call(plugin, "deviceID").getStrMessage());
    }

    @Test
    public void nfcStatusIsNotInstalledWithoutAnAdapter() throws Exception {
        // With no NFC hardware the plugin answers NOT_INSTALLED.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("NOT_INSTALLED", CordovaRunner.call(plugin, "getNfcStatus").getStrMessage());
    }

    @Test
    public void nfcStatusFollowsTheAdapterSwitch() throws Exception {
        // Declaring the NFC feature lets getDefaultAdapter return an adapter whose enabled state
        // the shadow can switch.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));

        adapter.setEnabled(true);
        assertEquals("ACTIVE", CordovaRunner.call(plugin, "getNfcStatus").getStrMessage());
        adapter.setEnabled(false);
        assertEquals("INACTIVE", CordovaRunner.call(plugin, "getNfcStatus").getStrMessage());
    }

    @Test
    public void openWirelessSettingsStartsTheNfcSettings() throws Exception {
        CordovaRunner.call(plugin, "openWirelessSettings");

        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NFC_SETTINGS, settings.getAction());
        // Only FLAG_ACTIVITY_NEW_TASK is checked, masked out of any other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
