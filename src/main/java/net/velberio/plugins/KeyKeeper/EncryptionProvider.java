/*
 * Encrypts and decrypts strings with AES using a key built from two parts: the data security key
 * from DataProtectionKeyProvider, created on first use, followed by a hashed device identifier.
 * encrypt and decrypt take the identifier from the Firebase instance ID. decryptRecovery instead
 * uses the telephony-based device ID, or its copy saved in preferences when that ID is unreadable.
 * The combined string is hashed with SHA-1 and cut to a 16-byte AES key, and ciphertext travels as
 * Base64. Failures are logged and produce a null or empty result instead of an exception.
 */
package net.velberio.plugins.KeyKeeper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class EncryptionProvider {
    private final String TAG = EncryptionProvider.class.getSimpleName();
    private final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    private final String AES = "AES";

    /**
     * Mode selectors for buildKey; because they are final String fields set from literals, they
     * are compile-time constants and can serve as switch labels.
     */
    private final String MODE_FROM_INSTANCE_ID = "net.velberio.plugins.KeyKeeper.ModeFromInstanceId";
    private final String MODE_FROM_DEVICE_ID = "net.velberio.plugins.KeyKeeper.ModeFromDeviceId";
    private final String MODE_FROM_SHARED_PREFERENCES = "net.velberio.plugins.KeyKeeper.ModeFromSharedPreferences";
    private final CordovaInterface cordova;
    private final CordovaWebView webView;
    private final Context mContext;

    EncryptionProvider(Context context, CordovaInterface cordova, CordovaWebView webView){
        mContext = context;
        this.cordova = cordova;
        this.webView = webView;
    }



    String encrypt(String data){
        String encrypted = null;
        try {
            String accessKey = buildKey(MODE_FROM_INSTANCE_ID);
            // The bare AES transformation leaves mode and padding to the provider default, so
            // decryption must request the same transformation to match.
            Cipher cipher = Cipher.getInstance(AES);
            // If buildKey returns null, buildAes128Key returns null and init throws, so encrypt
            // returns null.
            cipher.init(Cipher.ENCRYPT_MODE, buildAes128Key(accessKey));
            byte[] encrypt = cipher.doFinal(data.getBytes(UTF8_CHARSET));
            // Base64.DEFAULT inserts line breaks, and Base64.decode in decryptDataWithKey accepts
            // them.
            encrypted = Base64.encodeToString(encrypt, Base64.DEFAULT);
        }catch (Exception e){
            Log.e(TAG, "Exception in encrypt(): " + e.getMessage() );
        }
        return encrypted;
    }

    private String decryptDataWithKey(String encodedCiphertext, String accessKey)  {
        String plaintext = null;
        try {
            Cipher cipher = Cipher.getInstance(AES);
            SecretKeySpec secretKeySpec = buildAes128Key(accessKey);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // Any decode, key or cipher failure is caught here, so the method returns null instead
            // of throwing.
            byte[] decrypt = cipher.doFinal(Base64.decode(encodedCiphertext, Base64.DEFAULT));
            plaintext = new String(decrypt, UTF8_CHARSET);
        }catch (Exception e){
            Log.e(TAG, "Exception in decryptDataWithKey(): " + e.getMessage() );

        }
        return plaintext;
    }


    String decrypt(String encodedCiphertext){
        String plainText = null;
        try{
            // Uses the same instance-ID mode as encrypt, so it only reverses ciphertext made while
            // both the data security key and the Firebase instance ID were unchanged.
            String accessKey = buildKey(MODE_FROM_INSTANCE_ID);
            plainText = decryptDataWithKey(encodedCiphertext, accessKey);
        }catch (Exception e){
            Log.w(TAG, "Exception in decrypt()" +  e.getMessage());
        }
        return plainText;
    }

    String decryptRecovery(String encodedCiphertext){
        // Starts empty but becomes null when decryptDataWithKey fails; it stays empty only if an
        // exception escapes before decryption.
        String plainText = "";
        try{
            // Despite its name, this checks only the READ_PHONE_STATE grant; together with the API
            // level check, it mirrors the condition under which DeviceIdProvider reads the
            // telephony ID.
            boolean isDeviceIdAvailable = (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
            boolean isAndroidVersionOlderThanAndroid10 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;

            String accessKey = "";
            if (isAndroidVersionOlderThanAndroid10 && isDeviceIdAvailable)
            {
                Log.i(TAG, "Provo a generare la key mediante deviceId");
                accessKey = buildKey(MODE_FROM_DEVICE_ID);
            }
            else
            {
                Log.i(TAG, "DeviceId non accessibile. Provo a ricostruire la key mediante shared preferences");
                // Relies on a device ID saved earlier by getHashedDeviceID; if none is stored, the
                // identifier part is null.
                accessKey = buildKey(MODE_FROM_SHARED_PREFERENCES);
            }
            plainText = decryptDataWithKey(encodedCiphertext, accessKey);
        }catch (Exception e){
            Log.e(TAG, "Exception in decryptRecovery(): " + e.getMessage());
        }
        return plainText;
    }

    private SecretKeySpec buildAes128Key(String accessKey) {
        try {
            byte[] key = accessKey.getBytes(UTF8_CHARSET);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // SHA-1 gives 20 bytes and copyOf keeps the first 16, making an AES-128 key, so an
            // access key of any length maps to the same key size.
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            return new SecretKeySpec(key, AES);
        }catch (Exception e){
            // The null returned after this makes cipher.init fail in the caller, which then
            // catches that failure.
            Log.e(TAG, "Exception inside EncryptionProvider");
        }
        return null;
    }



    private String buildKey(String mode){
        //region chiave di protezione dati
        String mobileSecureId = null;
        String dataSecurityKey = null;

        try {

            // Passing true makes the provider create and store a new data security key when none
            // exists yet.
            dataSecurityKey = GetKeyProvider().GetDataSecurityKey(mContext, true);

        } catch (InstantiationException e) {
            // GetInstance throws this when the webView is null; dataSecurityKey then stays null
            // and buildKey returns null.
            e.printStackTrace();
        }
        //endregion


        try {
            // A failed or unknown mode leaves mobileSecureId null, and the final concatenation
            // then appends the text null, so a data security key k gives knull.
            switch (mode){
                case MODE_FROM_INSTANCE_ID :
                    try {
                        mobileSecureId = DeviceIdProvider.getHashedInstanceID();
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
                    }
                    break;
                case MODE_FROM_DEVICE_ID:
                    try {
                        mobileSecureId = DeviceIdProvider.getHashedDeviceID(mContext);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
                    }
                    break;
                case MODE_FROM_SHARED_PREFERENCES:
                    try {
                        mobileSecureId = DeviceIdProvider.getHashedDeviceIDFromPreferences(mContext);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
                    }
                    break;

                default:
                    try {
                        throw new Exception("Mode non valido: impossibile generare chiave");
                    } catch (Exception e) {

                        Log.e(TAG, e.getMessage());

                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Without a data security key there is no key to build
        return dataSecurityKey == null ? null : dataSecurityKey + mobileSecureId;
    }


    private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
        // Returns the shared singleton; only the first successful creation uses this instance's
        // cordova and webView.
        DataProtectionKeyProvider provider =  DataProtectionKeyProvider.GetInstance(this.cordova, this.webView);
        return provider;
    }


}
