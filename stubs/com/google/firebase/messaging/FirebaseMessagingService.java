/*
 * Stand-in for Firebase's FirebaseMessagingService (the service Play services starts with a push
 * message; not present on this host); only the members this app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with MESSAGING_EVENT and the message's data as string extras; hands them to the app's
 * subclass as a RemoteMessage.
 */
public class FirebaseMessagingService extends Service {

    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called with each message delivered to this service. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
