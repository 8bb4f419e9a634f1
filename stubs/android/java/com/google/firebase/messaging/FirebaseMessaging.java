/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging), which needs
 * Google's FCM servers to issue a registration token and to keep topic subscriptions. Here the
 * token is made once per install on the device and kept in the app's SharedPreferences, so it is
 * stable until the app's data is cleared; a topic subscription is only logged, as the host
 * delivers the pushes itself. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.List;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS = "com.google.android.gms.appid";
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The instance of the default app (the process's application, as FirebaseApp's is). */
    public static synchronized FirebaseMessaging getInstance() {
        Context app = ActivityThread.currentApplication();
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        // A host that runs several applications in one process (Robolectric) gets one per application.
        if (instance == null || instance.context != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The registration token: random, made on first use, then the app's messaging service is told
     * of it through onNewToken.
     */
    public Task<String> getToken() {
        String token;
        synchronized (this) {
            token = prefs().getString("token", null);
            if (token == null) {
                byte[] b = new byte[64];
                new SecureRandom().nextBytes(b);
                token = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                prefs().edit().putString("token", token).apply();
                deliverNewToken(token);
            }
        }
        return Tasks.forResult(token);
    }

    /** There is no FCM server to keep the subscription: the host delivers every push. Logged. */
    public Task<Void> subscribeToTopic(String topic) {
        Log.d(TAG, "Subscribed to topic: " + topic);
        return Tasks.forResult(null);
    }

    /** Starts the app's service for com.google.firebase.MESSAGING_EVENT with the new token, if it has one. */
    private void deliverNewToken(String token) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setClassName(context, services.get(0).serviceInfo.name)
                .putExtra("token", token);
        context.startService(intent);
    }
}
