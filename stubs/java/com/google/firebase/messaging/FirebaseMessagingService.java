package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.Context;
import android.os.IBinder;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (a Google service). The push
 * service starts the app's messaging service with ACTION and the message's data as extras; the
 * service hands them on to onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    /** The push service's side: sends a data message to this app's messaging service. */
    public static void send(Context context, Map<String, String> data) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Overridden by the app; the library's own does nothing. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
