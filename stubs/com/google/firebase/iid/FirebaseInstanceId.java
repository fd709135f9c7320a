/*
 * Stand-in for Firebase Instance ID of Google Play services (the device part that issues push
 * tokens; not present on this host); only the members this app calls.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Issues this app's push token: random, kept in the app's preferences. The first issue is delivered
 * to the app's services that handle INSTANCE_ID_EVENT (FirebaseInstanceIdService.onTokenRefresh).
 */
public class FirebaseInstanceId {

    static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final String PREFERENCES = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The app's token; issued on the first call.
     */
    public synchronized String getToken() {
        // The running application, like Play services, which serves the app without being handed
        // a Context.
        Context context = ActivityThread.currentApplication();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString(KEY_TOKEN, token).commit();
            deliverNewToken(context);
        }
        return token;
    }

    private void deliverNewToken(Context context) {
        Intent event = new Intent(INSTANCE_ID_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
    }
}
