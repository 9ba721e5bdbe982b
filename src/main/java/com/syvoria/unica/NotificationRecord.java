/*
 * A plain data holder for one notification, with nine string fields that the empty constructor
 * leaves null.
 */
package com.syvoria.unica;

/**
 * Bean class for notifications data
 */
class NotificationRecord {

    String id;
    String status;
    String date;
    String url;
    String title;
    String body;
    String category;
    String source;
    String priority;

    public NotificationRecord() {

    }
}
