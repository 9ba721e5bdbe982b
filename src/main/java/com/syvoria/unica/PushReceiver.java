package com.syvoria.unica;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

/**
 * Receives pushed notifications (data keys: the fields of NotificationRecord; source is the cloud
 * id of the device): stores each one and marks its device for the bell in the device list.
 */
public class PushReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Gson gson = new Gson();
        NotificationRecord record = gson.fromJson(gson.toJsonTree(message.getData()), NotificationRecord.class);
        new NotificationsDatabase(this).addNotification(record);
        int index = MainActivity.findDeviceIndex(this, record.source);
        if (index >= 0)
            getSharedPreferences("device_data_" + index, MODE_PRIVATE).edit().putBoolean("notification_mark", true).commit();
    }
}
