/*
 * Stand-in for Firebase's FirebaseInstanceIdService (the service Play services starts with a new
 * push token; not present on this host); only the members this app calls.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by FirebaseInstanceId with INSTANCE_ID_EVENT when a token was issued; the app's subclass
 * reads it in onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called when a new token was issued; FirebaseInstanceId.getInstance().getToken() returns it. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
