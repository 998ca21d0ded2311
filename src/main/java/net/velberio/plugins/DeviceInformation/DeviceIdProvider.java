/*
 * Derives device identifiers, hashes them with AeSimpleSHA1, and keeps one of them in private
 * SharedPreferences. getHashedInstanceID turns the Firebase instance ID into a UUID string and
 * hashes it. getHashedDeviceID builds a UUID from ANDROID_ID and the telephony device ID, stores
 * it, then hashes it. getHashedDeviceIDFromPreferences later hashes that stored value without
 * needing the phone permission. Hashing failures are logged and rethrown to the caller.
 */
package net.velberio.plugins.DeviceInformation;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import androidx.core.content.ContextCompat;

public class DeviceIdProvider {

    private static final String TAG = "DeviceIdProvider";

    //region Clave para Almacenar DeviceId en SharedPreferences
    private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.DeviceInformation";
    private static final String SHARED_PREFERENCE_DEVICE_ID_KEY = "net.velberio.plugins.DeviceInformation.DeviceID";
    //endregion


    private static void saveDeviceIdInPreferences(Context context, String deviceId){
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes to disk asynchronously and reports no failure, but a later read in the
        // same process already sees the new value in memory.
        editor.putString(SHARED_PREFERENCE_DEVICE_ID_KEY, deviceId).apply();
    }



    static private String getDeviceIdFromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // contains() tells a value that was never stored, which returns null, apart from a stored
        // value, which is returned as is even when empty.
        if (prefs.contains(SHARED_PREFERENCE_DEVICE_ID_KEY))
            return prefs.getString(SHARED_PREFERENCE_DEVICE_ID_KEY,"");
        else
            return null;
    }




    private static String getInstanceId(){
        String instanceId = FirebaseInstanceId.getInstance().getId();
        // Both UUID halves come from the same 32-bit hashCode: the high half is that hash
        // sign-extended, and the low half is the hash shifted into the upper 32 bits. A hashCode
        // of 1 gives 00000000-0000-0001-0000-000100000000.
        return new UUID(instanceId.hashCode(), ((long)instanceId.hashCode() << 32)).toString();
    }


    private static String getDeviceID(Context context) {

        // Stays empty when the ID cannot be read, and in that case nothing is saved to
        // preferences.
        String DeviceID = "";


        boolean hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        // True for API level 28 and below; together with the READ_PHONE_STATE grant, this gates
        // the telephony read.
        boolean isAndroidVersionOlderThanAndroid10 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
        boolean isDeviceIdAvailable = isAndroidVersionOlderThanAndroid10 && hasPermission;


        if (isDeviceIdAvailable) {

            //region "Recupero DeviceID"

            String m_szDevIDShort, m_szAndroidID;

            try {
                // Concatenating with an empty string turns a null result into the text null
                // instead of failing later on hashCode; the same holds for the telephony ID below.
                m_szAndroidID = "" + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                m_szDevIDShort = "" + tm.getDeviceId();
                // The high half is the ANDROID_ID hash sign-extended, and the low half is the
                // telephony ID hash moved into its upper 32 bits, so the lower 32 bits of the low
                // half are always zero.
                UUID uuid = new UUID(m_szAndroidID.hashCode(), ((long) m_szDevIDShort.hashCode() << 32));
                DeviceID = uuid.toString();
                // Saved so that getHashedDeviceIDFromPreferences can return the same hash later,
                // when the telephony ID is no longer readable.
                saveDeviceIdInPreferences(context, DeviceID);

            } catch (SecurityException ex) {
                Log.e(TAG, "Need READ_PHONE_STATE permission to get deviceId: " + ex.getMessage() );
                throw ex;
            }
            //endregion
        }
        return DeviceID;
    }


    /**
     * Calcolo l'hash del DeviceID generato da Firebase
     * @return SHA-1 hash di Firebase InstanceID
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String getHashedInstanceID() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String deviceIdHashSha1Encoded = "";
        try {
            // Each call asks Firebase again, and the hash is taken of the derived UUID string, not
            // of the raw instance ID.
            deviceIdHashSha1Encoded = AeSimpleSHA1.SHA1(getInstanceId());
        }
        catch(NoSuchAlgorithmException ex) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + ex.getMessage());
            throw ex;
        }
        catch(UnsupportedEncodingException ex) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + ex.getMessage());
            throw ex;
        }
        return deviceIdHashSha1Encoded;
    }

    /**
     * Calcolo l'hash del DeviceID
     * @param context App Context
     * @return SHA-1 hash del DeviceID
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String getHashedDeviceID(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String deviceIdHashSha1Encoded = "";
        try {
            // When getDeviceID cannot read the ID, this hashes the empty string instead of
            // failing.
            deviceIdHashSha1Encoded = AeSimpleSHA1.SHA1(getDeviceID(context));
        }
        catch(NoSuchAlgorithmException ex) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + ex.getMessage());
            throw ex;
        }
        catch(UnsupportedEncodingException ex) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + ex.getMessage());
            throw ex;
        }
        return deviceIdHashSha1Encoded;
    }


    /**
     * Recupero il DeviceID da SharedPreferences e ne calcolo l'hash
     * @param context App Context
     * @return SHA-1 hash del DeviceID
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public static String getHashedDeviceIDFromPreferences(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String deviceIdHashSha1Encoded = "";
        String deviceId = "";
        try {
            deviceId = getDeviceIdFromPreferences(context);
            // Returns null for a missing or empty stored ID, so callers must handle null as well
            // as the exceptions.
            if (deviceId == null || deviceId.isEmpty()) {
                return null;
            }
            deviceIdHashSha1Encoded = AeSimpleSHA1.SHA1(deviceId);
        }
        catch(NoSuchAlgorithmException ex) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + ex.getMessage());
            throw ex;
        }
        catch(UnsupportedEncodingException ex) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + ex.getMessage());
            throw ex;
        }
        return deviceIdHashSha1Encoded;
    }


}
