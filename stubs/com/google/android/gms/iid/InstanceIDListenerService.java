// Stand-in for Google Play services' com.google.android.gms.iid.InstanceIDListenerService (not served):
// a plain Service; onTokenRefresh is called by whoever refreshes the token.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
