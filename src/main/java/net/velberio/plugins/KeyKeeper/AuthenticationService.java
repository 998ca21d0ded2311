/*
 * Android service whose onBind returns null, so binding to it yields no interface.
 */
package net.velberio.plugins.KeyKeeper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
