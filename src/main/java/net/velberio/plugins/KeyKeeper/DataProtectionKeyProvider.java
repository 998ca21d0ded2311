/*
 * Lazily created, process-wide holder of a VelberioKeyStore that keeps two entries: the data
 * security key, a random UUID string, and its fingerprint, another random UUID followed by an
 * underscore and the save time in milliseconds. GetDataSecurityKey reads the key and can create
 * both entries when it is missing or empty. Read and save failures are logged, and the key getters
 * and savers then return null or false instead of throwing.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class DataProtectionKeyProvider
{
    /**
     * The single shared instance; GetInstance keeps the cordova and webView from the first
     * successful call and ignores the arguments of later calls.
     */
    private static DataProtectionKeyProvider instance;

    /**
     * Account names under which the key and its fingerprint are stored in the keystore.
     */
    private String velberioDataSecurityKey = "plus_dpk";
    private String velberioDataSecurityKeyFingerprint = "plus_dpk_ts";
    private VelberioKeyStore _ks = null;
    private CordovaInterface cordova;
    private CordovaWebView webView;
    private String TAG = "DataProtectKeyProvider";

    static DataProtectionKeyProvider GetInstance(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
        if (instance == null)
            instance = new DataProtectionKeyProvider(cordova, webView);
        return instance;
    }

    private DataProtectionKeyProvider(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
        this.cordova = cordova;
        this.webView = webView;
        // Thrown before GetInstance assigns instance, so a failed attempt leaves no instance and
        // the next call tries again.
        if(webView == null)
            throw new InstantiationException("DataProtectionKeyProvider needs a reference to the webview");
    }

    VelberioKeyStore GetOrInitKeyStore(Context context)
    {
        // The keystore is built once per provider and keyed by the app's package name; a fresh
        // random UUID is passed as its last argument only at that moment.
        if (_ks == null) {
            String service = String.valueOf(context.getPackageName());
            String random = GenerateNewRandomKey();
            _ks = new VelberioKeyStore( context, cordova, webView,
                    service, random);
        }
        return _ks;
    }


    String GenerateNewDataSecurityKey(Context context){
        Date date = new Date();
        // The && short-circuits, so the fingerprint is written only after the key was saved; if
        // only the fingerprint fails, the new key stays stored.
        boolean success = SaveDataSecurityKey(context,GenerateNewRandomKey()) &&
                SaveDataSecurityKeyFingerprint(context,GenerateNewRandomKey() + "_" + date.getTime());

        if(!success) {
            String message = "Couldn't save new Data Security Key";
            Log.e(TAG, message);
            return null;
        }else
            return GetDataSecurityKey(context,false);
    }

    String GetDataSecurityKey(Context context, boolean generateIfNoSet)
    {
        String result = null;
        try {
            VelberioKeyStore ks = GetOrInitKeyStore(context);
            result = ks.GetKeyFromAccount(velberioDataSecurityKey);
            // Null and empty both count as unset; with generateIfNoSet false, that null or empty
            // value is returned as is.
            if ((result == null || result.isEmpty()) && generateIfNoSet)
                return GenerateNewDataSecurityKey(context);
        } catch (Exception e) {
            String message = e.getMessage();

            Log.e(TAG, "Exception in GetDataSecurityKey(): " + message);

        }
        return result;
    }



    String GetDataSecurityKeyFingerprint(Context context)
    {
        String result = null;

        try {

            VelberioKeyStore ks = GetOrInitKeyStore(context);
            result = ks.GetKeyFromAccount(velberioDataSecurityKeyFingerprint);
        } catch (Exception e) {
            String message = e.getMessage();

            Log.e(TAG, "Exception in GetDataSecurityKeyFingerprint(): " + message);

        }

        return result;
    }

    private String GenerateNewRandomKey()
    {
        UUID guid = UUID.randomUUID();

        return guid.toString();
    }

    private boolean SaveDataSecurityKey(Context context, String newKey){
        boolean success = false;
        try {
            success = SaveKey(context,velberioDataSecurityKey, newKey);
        }
        catch(Exception e) {
            String message = e.getMessage();

            Log.e(TAG, "Exception in SaveKey(): " + message);

        }
        return success;
    }

    private boolean SaveDataSecurityKeyFingerprint(Context context, String newKey){
        boolean success = false;
        try {
            success = SaveKey(context,velberioDataSecurityKeyFingerprint, newKey);
        }
        catch(Exception e) {
            String message = e.getMessage();

            Log.e(TAG, "Exception in SaveKey(): " + message);

        }
        return success;
    }

    private boolean SaveKey(Context context, String account, String key) {
        boolean success = false;

        try {

            VelberioKeyStore ks = GetOrInitKeyStore(context);
            ks.StoreKeyInOrCreateAccount(account, key);
            success = true;

        } catch (Exception e) {
            Log.e(TAG, "Exception in SaveKey(): " + e.getMessage());
            // Rethrown so the logging wrappers above turn it into a false result.
            throw e;
        }
        return success;
    }
}
