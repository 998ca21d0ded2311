/*
 * Handles Cordova calls that read and store named keys, encrypt and decrypt text with the data
 * security key, and SHA-1 hash a string. execute hands each call to the Cordova thread pool. There
 * the first argument names a key type (or, for hash, the text itself), and the action string picks
 * a branch. Each branch leaves a result string, a JSONObject and an error code in shared locals,
 * which a final block maps to an OK or ERROR PluginResult. Account-backed keys go through
 * DataProtectionKeyProvider's key store and cipher work through the EncryptionProvider built in
 * initialize, so initialize must run before execute.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyKeeper extends CordovaPlugin {
    private static final String TAG = "KeyKeeper";

    /**
     * valueOf matches the action string case-sensitively, which is why both camel-case and
     * lower-case spellings of getKey and setKey are listed.
     */
    enum ACTION {
        unknown,
        getKey, getkey, setKey, setkey,
        encode,
        decode,
        hash;

        /**
         * An unmatched or null action falls back to unknown instead of throwing, so it reaches the
         * default branch of execute's switch and ends as an "empty return" error.
         */
        public static ACTION fromString(String s) {
            ACTION action = ACTION.unknown;
            try {
                action = ACTION.valueOf(s);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unsupported action \"" + s + "\" (" + e.getMessage() + ")");
            } catch (NullPointerException e) {
                Log.e(TAG, "Invalid enum name for action \"" + s + "\" (" + e.getMessage() + ")");
            }
            return action;
        }
    }

    /**
     * These names act as sentinel strings: execute compares result with their toString() to choose
     * between OK and ERROR.
     */
    enum RESULT {
        DONE,
        ERROR
    }

    enum KEY_TYPE {
        unknown,
        crckey,
        datakey,
        Migration,
        migration;

        /**
         * Uses the same fallback as ACTION.fromString. An unmatched name gives unknown, which
         * getKey rejects but setKey accepts as an ordinary account entry.
         */
        public static KEY_TYPE fromString(String s) {
            KEY_TYPE keyType = KEY_TYPE.unknown;
            try {
                keyType = KEY_TYPE.valueOf(s);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unsupported action \"" + s + "\" (" + e.getMessage() + ")");
            } catch (NullPointerException e) {
                Log.e(TAG, "Invalid enum name for action \"" + s + "\" (" + e.getMessage() + ")");
            }
            return keyType;
        }

    }

    /**
     * The application context, not the activity, is kept; it is what the key provider and key
     * store receive.
     */
    private Context mContext;
    /**
     * Built once in initialize and shared by the encode and decode branches.
     */
    private EncryptionProvider encProvider;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.mContext = cordova.getActivity().getApplicationContext();
        this.encProvider = new EncryptionProvider(mContext, cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // The work runs on a pool thread, so execute returns at once and the callback is answered
        // later from that thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // getString(0) throws JSONException when args is empty; the catch at the end
                    // sends that as an ERROR.
                    String key = args.getString(0);

                    // The literal text "null" also counts as missing, since a JSON null read with
                    // getString comes back as that text.
                    if(isNullOrEmptyString(key)){
                        Log.d(TAG, "Sending INVALID_ACTION result");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "KeyKeeper always requires at least 1st argument"));
                        return;
                    }

                    // Every branch only sets these three locals; the block after the switch alone
                    // decides what is sent.
                    String result = null;
                    String errorMessage = null;
                    JSONObject data = null;
                    ACTION keyKeeperAction = ACTION.fromString(action);
                    String cypherText, cypherHash;

                    switch (keyKeeperAction) {
                        default:
                            Log.d(TAG, "Ignoring unsupported action \"" + action + "\"");
                            break;

                        case getKey:
                        case getkey:
                            switch (KEY_TYPE.fromString(key)) {
                                case Migration:
                                case migration:
                                    Log.d(TAG, key + " Key requested");
                                    DataProtectionKeyProvider keyProvider = GetKeyProvider();
                                    VelberioKeyStore store = keyProvider.GetOrInitKeyStore(KeyKeeper.this.mContext);
                                    // A missing account or a missing entry yields null, which
                                    // becomes ERROR. errorMessage stays null here, so that ERROR
                                    // carries no message.
                                    result = store.GetKeyFromAccount(key);
                                    if(isNullOrEmptyString(result)){
                                        result = RESULT.ERROR.toString();
                                    }
                                    break;
                                case crckey:
                                    Log.d(TAG, key + " Key requested");
                                    // If derivation fails GetCrcKey returns "", which is neither
                                    // null nor a RESULT name, so it is sent as an OK empty string.
                                    result = GetCrcKey();
                                    break;
                                case datakey:
                                    throw new Exception("Data Security Key cannot be read");
                                default:
                                    throw new Exception("Cannot get unsupported key type " + key);
                            }
                            break;

                        case setKey:
                        case setkey:
                            // Any type other than crckey and datakey, including unknown, is stored
                            // under the raw key name exactly as the caller spelled it.
                            switch (KEY_TYPE.fromString(key)) {
                                case crckey:
                                case datakey:
                                    throw new Exception(key + " key cannot be set");
                                default:
                                    if(args.length() < 2){
                                        throw new Exception("Key value missing");
                                    }
                                    String value = args.getString(1);
                                    if(isNullOrEmptyString(value)){
                                        throw new Exception("Key value is null");
                                    }
                                    DataProtectionKeyProvider keyProvider = GetKeyProvider();
                                    VelberioKeyStore store = keyProvider.GetOrInitKeyStore(KeyKeeper.this.mContext);
                                    // The backing account is created on the first write if it does
                                    // not exist.
                                    store.StoreKeyInOrCreateAccount(key, value);
                                    result = RESULT.DONE.toString();
                                    break;
                            }
                            break;

                        case encode:
                            Log.d(TAG, "Requested string encoding with Key Type " + key);
                            // This check comes before the key-type switch, so a one-argument call
                            // with a wrong type reports "Key value missing".
                            if(args.length() < 2){
                                throw new Exception("Key value missing");
                            }
                            switch (KEY_TYPE.fromString(key)) {
                                case datakey:
                                    String clearText = args.getString(1);
                                    if(isNullOrEmptyString(clearText)){
                                        throw new Exception("Clear text is null");
                                    }
                                    DataProtectionKeyProvider keyProvider = GetKeyProvider();
                                    // This call runs before encrypting with true as its flag; its
                                    // return value is not used, because encProvider does the
                                    // encryption.
                                    keyProvider.GetDataSecurityKey(KeyKeeper.this.mContext, true);
                                    cypherText = encProvider.encrypt(clearText);
                                    // The hash covers the ciphertext, not the clear text, and is
                                    // itself encrypted. Decode recomputes SHA-1 over the received
                                    // data and compares it with the decrypted hash before it
                                    // decrypts.
                                    String hash = AeSimpleSHA1.SHA1(cypherText);
                                    cypherHash = encProvider.encrypt(hash);
                                    // Decode compares this fingerprint with the current one to
                                    // reject data that was encrypted under a different data
                                    // security key.
                                    String fingerprint = keyProvider.GetDataSecurityKeyFingerprint(KeyKeeper.this.mContext);
                                    data = new JSONObject();
                                    data.put("data", cypherText);
                                    data.put("hash", cypherHash);
                                    data.put("fingerprint", fingerprint);
                                    // DONE with data set makes the final block send the JSON
                                    // object {data, hash, fingerprint} as an OK result.
                                    result = RESULT.DONE.toString();
                                    break;
                                default:
                                    throw new Exception("Cannot encode data with key type " + key);
                            }
                            break;

                        case decode:
                            Log.d(TAG, "Requested string decoding with Key Type " + key);
                            if(args.length() < 2){
                                throw new Exception("Text to decode missing");
                            }
                            switch (KEY_TYPE.fromString(key)) {
                                case datakey:
                                    // Expects args as [type, data, hash, fingerprint]. Fewer than
                                    // four is reported as an InvalidDecodeCall error object rather
                                    // than thrown.
                                    if(args.length() < 4){
                                        Log.d(TAG, "Error in plugin call: missing hash or fingerprint");
                                        result = RESULT.ERROR.toString();
                                        data = new JSONObject();
                                        data.put("code", "InvalidDecodeCall");
                                        data.put("message", "Invalid decode call");
                                        errorMessage = "InvalidDecodeCall";
                                        // This break leaves only the inner switch; the outer break
                                        // then reaches the result dispatch.
                                        break;
                                    }
                                    cypherText = args.getString(1);
                                    String dataFingerprint = args.getString(3);
                                    if (isNullOrEmptyString(cypherText)) {
                                        // An empty or "null" ciphertext decodes to "", which is
                                        // sent as OK without any fingerprint or hash check.
                                        result = "";
                                    } else {
                                        boolean fingerprintIsOK = false;
                                        DataProtectionKeyProvider keyProvider = GetKeyProvider();
                                        String actualFingerprint = keyProvider.GetDataSecurityKeyFingerprint(KeyKeeper.this.mContext);
                                        // An empty fingerprint skips this comparison and goes
                                        // straight to the hash check, so data that came without a
                                        // fingerprint can still be decoded.
                                        if (!isNullOrEmptyString(dataFingerprint)) {
                                            //Check if fingerprint is OK
                                            if (actualFingerprint == null) {
                                                Log.d(TAG, "Fingerprint not found");
                                                result = RESULT.ERROR.toString();
                                                data = new JSONObject();
                                                data.put("code", "FingerprintNotFound");
                                                data.put("message", "Fingerprint not found; data length: " + cypherText.length() + "" + dataFingerprint);
                                                errorMessage = "FingerprintNotFound";
                                            } else if (actualFingerprint.equals(dataFingerprint)) {
                                                fingerprintIsOK = true;
                                            } else {
                                                Log.d(TAG, "Fingerprint mismatch");
                                                result = RESULT.ERROR.toString();
                                                data = new JSONObject();
                                                data.put("code", "FingerprintMismatch");
                                                data.put("message", "Fingerprint mismatch; data length: " + cypherText.length() + "" + dataFingerprint);
                                                errorMessage = "FingerprintMismatch";
                                            }
                                        }
                                        // After a fingerprint error neither condition holds, so
                                        // the error object is kept and no recovery is tried.
                                        if (isNullOrEmptyString(dataFingerprint) || fingerprintIsOK) {
                                            Log.d(TAG, "Fingerprint is OK");
                                            cypherHash = args.getString(2);
                                            String hash = encProvider.decrypt(cypherHash);
                                            String hashCheck = AeSimpleSHA1.SHA1(cypherText);
                                            Log.d(TAG, "cypherHash: " + cypherHash);
                                            Log.d(TAG, "hash: " + hash);
                                            Log.d(TAG, "hashCheck: " + hashCheck);
                                            // A hash that was given but does not decrypt is
                                            // reported as InvalidHash before any comparison.
                                            if (cypherHash != null && hash == null) {
                                                Log.d(TAG, "Invalid Hash");
                                                result = RESULT.ERROR.toString();
                                                data = new JSONObject();
                                                data.put("code", "InvalidHash");
                                                data.put("message", "Invalid hash; data length: " + cypherText.length());
                                                errorMessage = "InvalidHash";
                                            } else if (!hash.equals(hashCheck)) {
                                                //hash does not correspond
                                                Log.d(TAG, "Hash mismatch");
                                                result = RESULT.ERROR.toString();
                                                data = new JSONObject();
                                                data.put("code", "HashMismatch");
                                                data.put("message", "Hash mismatch; data length: " + cypherText.length());
                                                errorMessage = "HashMismatch";
                                            } else {
                                                //Hash corresponds -> can decrypt
                                                result = encProvider.decrypt(cypherText);
                                                if (result == null) {
                                                    Log.d(TAG, "Can't decrypt cypher text");
                                                    result = RESULT.ERROR.toString();
                                                    data = new JSONObject();
                                                    data.put("code", "InvalidData");
                                                    data.put("message", "Invalid data; data length: " + cypherText.length());
                                                    errorMessage = "InvalidData";
                                                }
                                            }

                                            // Each failed check in this block sets result to
                                            // ERROR, and that is what starts the recovery attempt.
                                            if (result.equals(RESULT.ERROR.toString())) {
                                                //decryption error - try recovery procedure to retrieve data
                                                Log.d(TAG, "Decryption error - Trying recovery procedure to retrieve data");
                                                String plainText = encProvider.decryptRecovery(cypherText);
                                                if (plainText != null) {
                                                    Log.d(TAG, "Recovery procedure completed. Data retrieved successfully");
                                                    // On success the error object is replaced by code
                                                    // DataRetrievedWithRecoveryProcedure plus the plain
                                                    // text, and it is sent as an OK JSON result.
                                                    result = RESULT.DONE.toString();
                                                    data = new JSONObject();
                                                    data.put("code", "DataRetrievedWithRecoveryProcedure");
                                                    data.put("data", plainText);
                                                } else {
                                                    // The last error object and ERROR result stay in
                                                    // place and are sent as they are.
                                                    Log.d(TAG, "Recovery procedure failed. Unable to retrieve data");
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    throw new Exception("Cannot decode data with key type " + key);
                            }
                            break;

                        case hash:
                            Log.d(TAG, "Requested string hashing");
                            // Hashes the first argument itself; no second argument is read.
                            result = AeSimpleSHA1.SHA1(key);
                            break;
                    }

                    // A null result with no data happens for an unknown action and becomes an
                    // "empty return" error.
                    if (result == null) {
                        if (data == null) {
                            Log.d(TAG, "Sending ERROR result");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "empty return"));
                        } else {
                            Log.d(TAG, "Sending OK response with JSON result");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
                        }
                    } else if (result.equals(RESULT.ERROR.toString())) {
                        Log.d(TAG, "Sending ERROR due to error result");
                        if (data != null) {
                            Log.d(TAG, "Sending ERROR response with JSON result");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, data));
                        } else {
                            Log.d(TAG, "Sending ERROR response with errorMessage");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
                        }
                    } else if (result.equals(RESULT.DONE.toString())) {
                        if (data != null) {
                            Log.d(TAG, "Sending OK response with JSON result");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
                        } else {
                            Log.d(TAG, "Sending OK response");
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                        }
                    } else {
                        Log.d(TAG, "Sending OK response");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Sending ERROR result due to internal exception" + e.getMessage());
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
        // Always true, so every action, unknown ones included, is claimed and answered through the
        // callback.
        return true;
    }

    /**
     * Obtains the provider through GetInstance with this plugin's cordova and webView.
     */
    private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
        return DataProtectionKeyProvider.GetInstance(cordova, webView);
    }

    /**
     * Treats the four-character text "null" as absent, in the same way as null and "".
     */
    private boolean isNullOrEmptyString(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    /**
     * Derives the key from an empty key array and an empty salt through CiceroEvaluator.
     */
    private String GetCrcKey() {
        return transform(new byte[]{});
    }

    private String transform(byte[] encodedKey) {
        byte[] encodedDataBytes = null;
        try {
            byte[] salt = new byte[0];
            encodedDataBytes = CiceroEvaluator.get(encodedKey, salt);
            // The returned bytes are decoded with the platform default charset.
            return new String(encodedDataBytes);
        } catch (Exception e) { }
        return "";
    }
}
