/*
 * Exercises the KeyKeeper plugin through CordovaRunner. It covers getKey and setKey for the
 * migration, crc and data keys, encoding and decoding with the data key, the SHA-1 hash action and
 * the saved hashed device ID. encode answers a JSON object with data, hash and fingerprint fields,
 * which decode takes back in that order. Decode failures answer JSON whose code field names the
 * check that failed.
 */
package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;

import net.velberio.muvt.CordovaRunner;
import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {
    /**
     * Statuses are compared as ordinals because getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private KeyKeeper keyKeeper;

    @Before
    public void setUp() throws Exception {
        keyKeeper = CordovaRunner.plugin(CordovaRunner.start(), "KeyKeeper");
    }

    @Test
    public void migrationKeyIsKeptInTheAccount() throws Exception {
        // Before any setKey the migration key is absent, and getKey answers ERROR.
        assertEquals(ERROR, CordovaRunner.call(keyKeeper, "getKey", "migration").getStatus());

        PluginResult set = CordovaRunner.call(keyKeeper, "setKey", "migration", "token-123");
        assertEquals(OK, set.getStatus());
        // setKey answers DONE on success, and the next getKey returns the stored value.
        assertEquals("DONE", set.getStrMessage());

        PluginResult get = CordovaRunner.call(keyKeeper, "getKey", "migration");
        assertEquals(OK, get.getStatus());
        assertEquals("token-123", get.getStrMessage());
    }

    @Test
    public void crcAndDataKeysAnswerAsTheCodeSays() throws Exception {
        // crckey reads as OK with an empty message, but neither crckey nor datakey can be set, and
        // datakey can't be read.
        PluginResult crc = CordovaRunner.call(keyKeeper, "getKey", "crckey");
        assertEquals(OK, crc.getStatus());
        assertEquals("", crc.getStrMessage());

        assertError("crckey key cannot be set", CordovaRunner.call(keyKeeper, "setKey", "crckey", "x"));
        assertError("Data Security Key cannot be read", CordovaRunner.call(keyKeeper, "getKey", "datakey"));
        assertError("datakey key cannot be set", CordovaRunner.call(keyKeeper, "setKey", "datakey", "x"));
        // An empty key name counts as a missing first argument.
        assertError("KeyKeeper always requires at least 1st argument", CordovaRunner.call(keyKeeper, "getKey", ""));
    }

    @Test
    public void encodedDataDecodesBackWithItsHashAndFingerprint() throws Exception {
        JSONObject encoded = encode("card 4242");
        // A later encode keeps the data key, so earlier data still decodes
        encode("card 1111");

        PluginResult decoded = CordovaRunner.call(keyKeeper, "decode", "datakey",
                encoded.getString("data"), encoded.getString("hash"), encoded.getString("fingerprint"));

        assertEquals(OK, decoded.getStatus());
        assertEquals("card 4242", decoded.getStrMessage());
    }

    @Test
    public void encodeFailsWhenNoDataKeyCanBeKept() throws Exception {
        // The provider behind KeyKeeper is taken from GetInstance, and its _ks field is replaced
        // by reflection.
        DataProtectionKeyProvider provider = DataProtectionKeyProvider.GetInstance(keyKeeper.cordova, keyKeeper.webView);
        // An account that can't be created, so the new data key can't be saved
        ReflectionHelpers.setField(provider, "_ks", new VelberioKeyStore(RuntimeEnvironment.getApplication(), null, null, "", "secret"));
        try {
            assertEquals(ERROR, CordovaRunner.call(keyKeeper, "encode", "datakey", "card 4242").getStatus());
        } finally {
            // It is put back in a finally block, so the replaced store does not outlive this test
            // even when the assertion fails.
            ReflectionHelpers.setField(provider, "_ks", null);
        }
    }

    @Test
    public void decodeRefusesDataThatDoesNotMatchItsChecks() throws Exception {
        // decode takes the key name, data, hash and fingerprint. Each check below is reached by
        // breaking one of them.
        JSONObject encoded = encode("card 4242");
        String data = encoded.getString("data");
        String hash = encoded.getString("hash");

        // The right data and hash with a wrong fingerprint fail as FingerprintMismatch.
        assertDecodeError("FingerprintMismatch",
                CordovaRunner.call(keyKeeper, "decode", "datakey", data, hash, "another"));
        // Three bytes that are no AES block: neither the hash check nor the recovery can pass them
        assertDecodeError("HashMismatch",
                CordovaRunner.call(keyKeeper, "decode", "datakey", "AAAA", hash, encoded.getString("fingerprint")));
        // Data without a hash and a fingerprint is an InvalidDecodeCall.
        assertDecodeError("InvalidDecodeCall", CordovaRunner.call(keyKeeper, "decode", "datakey", data));
    }

    @Test
    public void hashAnswersTheSha1Hex() throws Exception {
        // SHA-1 of the three ASCII bytes abc, written in lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CordovaRunner.call(keyKeeper, "hash", "abc").getStrMessage());
    }

    @Test
    public void recoveryFindsTheDeviceIdSavedWhenItWasRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants READ_PHONE_STATE and sets SDK_INT to P, so getHashedDeviceID runs as on an API 28
        // device with that permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String hashed = DeviceIdProvider.getHashedDeviceID(app);

            assertEquals(hashed, DeviceIdProvider.getHashedDeviceIDFromPreferences(app));
        } finally {
            // SDK_INT is a static field of Build.VERSION, so it is restored even when the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private JSONObject encode(String clearText) throws Exception {
        PluginResult result = CordovaRunner.call(keyKeeper, "encode", "datakey", clearText);
        assertEquals(OK, result.getStatus());
        // getMessage gives the JSON text of the encode result, with data, hash and fingerprint
        // strings.
        return new JSONObject(result.getMessage());
    }

    private static void assertError(String message, PluginResult result) {
        assertEquals(ERROR, result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static void assertDecodeError(String code, PluginResult result) throws Exception {
        assertEquals(ERROR, result.getStatus());
        // Decode errors carry a JSON message, so only its code field is compared.
        assertEquals(code, new JSONObject(result.getMessage()).getString("code"));
    }
}
