/*
 * Keeps key values as user data on one Android account, identified by the given name and an
 * account type read from the app's "appschema" string resource. Writes look the account up by type
 * and name and create it with the given password when it is absent. Reads return null when either
 * the account or the entry is missing.
 */
package net.velberio.plugins.KeyKeeper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class VelberioKeyStore {
    private static String TAG = "VelberioKeyStore";
    private String _accountType;
    private String _accountName;
    private String _accountPassword;
    private AccountManager _am;
    private CordovaInterface cordova;
    private CordovaWebView webView;

    VelberioKeyStore(Context context, CordovaInterface cordova, CordovaWebView webView, String accountName, String accountPassword) {
        this.cordova = cordova;
        this.webView = webView;
        _accountName = accountName;
        _accountPassword = accountPassword;
        _am = AccountManager.get(context);
        String schemaName = context.getPackageName();
        Resources res = context.getResources();
        // The resource is looked up by name at runtime; if it is not found, getIdentifier returns
        // 0 and getString then throws.
        _accountType = res.getString(res.getIdentifier("appschema", "string", schemaName));
    }

    void StoreKeyInOrCreateAccount(String key, String value) {
        Account account = GetOrCreateAccount();
        // The key name is the user-data entry name, so writing the same key again overwrites its
        // value.
        _am.setUserData(account, key, value);
    }

    String GetKeyFromAccount(String key) {
        Account account = GetAccount();
        if (account == null)
            return null;
        return _am.getUserData(account, key);
    }

    private Account GetAccount() {
        Account[] accList =
                _am.getAccountsByType(_accountType);

        // Only an exact name match within the type counts.
        for (Account account : accList)
            if (_accountName.equals(account.name))
                return account;

        return null;
    }

    private Account CreateNewAccount() {
        try {
            Account account = new Account(_accountName, _accountType);
            // A false return from addAccountExplicitly falls through to the null result.
            if (_am.addAccountExplicitly(account, _accountPassword, null))
                return account;
        } catch (Exception e) {
            String ex = e.getMessage();
            // The exception is logged and swallowed, so the caller receives null.
            Log.e(TAG, "Exception in CreateNewAccount(): " + ex);

        }
        return null;
    }

    private Account GetOrCreateAccount() {
        Account account = GetAccount();
        if (account == null) {
            account = CreateNewAccount();
        }
        return account;
    }
}
