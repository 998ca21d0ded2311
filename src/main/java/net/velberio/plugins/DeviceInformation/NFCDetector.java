/*
 * Reports the device's NFC state by asking NfcManager for the default adapter: no adapter gives
 * NOT_INSTALLED, an enabled adapter gives ACTIVE, and a present but disabled adapter gives
 * INACTIVE.
 */
package net.velberio.plugins.DeviceInformation;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public class NFCDetector {
    public enum NFC_STATUS {NOT_INSTALLED, NOT_SUPPORTED, INACTIVE, ACTIVE};
    /**
     * Any Context works here; it is used only to reach the NFC system service.
     */
    private Context mContext;
    public NFCDetector(Context context) {
        mContext = context;
    }
    public NFC_STATUS getNfcStatus() {
        NfcManager nfcManager = (NfcManager) mContext.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        NFC_STATUS nfcActive;
        if (nfcAdapter == null) {
            nfcActive = NFC_STATUS.NOT_INSTALLED;
        }
        else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcActive = NFC_STATUS.ACTIVE;
        }else {
            nfcActive = NFC_STATUS.INACTIVE;
        }
        return nfcActive;
    }
}
