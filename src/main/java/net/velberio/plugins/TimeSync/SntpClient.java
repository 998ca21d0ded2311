package net.velberio.plugins.TimeSync;

import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * Asks an NTP server for the time over SNTP (UDP port 123).
 */
public class SntpClient {

    private static final String TAG = "SntpClient";

    /**
     * Both stay 0 until a request succeeds. A failed request leaves the last successful pair.
     */
    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * Sends one request to the host; true when its answer came within timeoutMs.
     */
    public boolean requestTime(String host, int timeoutMs) {
        NTPUDPClient client = new NTPUDPClient();
        // Bounds the wait for the answer. Unknown host, timeout and I/O errors all end in the
        // catch.
        client.setDefaultTimeout(Duration.ofMillis(timeoutMs));
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            // Read right after the answer, so the reference tick matches the moment mNtpTime
            // describes.
            long responseTicks = SystemClock.elapsedRealtime();
            info.computeDetails();
            // The server's time at the answer is the local clock at that moment corrected by the offset
            mNtpTime = info.getReturnTime() + info.getOffset();
            mNtpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "request failed: " + e);
            return false;
        } finally {
            // Runs on success and failure alike, so the socket never stays open.
            client.close();
        }
    }

    /**
     * The server's time, in ms since the epoch, when its answer came in
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * SystemClock.elapsedRealtime() when the answer came in
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }
}
