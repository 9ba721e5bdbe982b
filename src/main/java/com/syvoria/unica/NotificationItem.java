package com.syvoria.unica;

/** One stored notification (a row of the notifications table). */
class NotificationItem {
    int id;
    String time;
    String intro;
    String message;
    String deviceId;
}
