/*
 * Keeps received notifications in a single SQLite table that holds an autoincrement id plus time,
 * intro, device id and message text columns. addNotification maps a NotificationRecord onto those
 * columns, getAllNotifications and getNotification turn rows back into NotificationItem objects,
 * and the delete methods remove one row by id or all rows. The schema is version 1, and onUpgrade
 * does nothing.
 */
package com.syvoria.unica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Local database that stores the received notifications
 */
public class NotificationsDatabase extends SQLiteOpenHelper {

    /**
     * Usual traces definition for this class
     */
    public static String TAG = "tag";

    // Database parameters
    public static String DATABASE_NAME = "notifications_database";

    public NotificationsDatabase(Context context) {
        // SQLiteOpenHelper calls onCreate when the database is first opened and calls onUpgrade
        // only when this version number is raised above the stored one.
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Creation of tables with query formats
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of AUTOINCREMENT, ids are not reused after deletes; the readers and writers look
        // up these column names, so renaming a column means changing them as well.
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE notifications(" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," + "time" + " TEXT,"
                + "not_intro" + " TEXT," + "id_device" + " TEXT,"+ "not_msg" + " TEXT );";

        db.execSQL(CREATE_NOTIFICATIONS_TABLE);
    }

    /**
     *None loggical upgrade in this case
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Returns all notifications, newest first
    public ArrayList<NotificationItem> getAllNotifications() {
        ArrayList<NotificationItem> arrayNots=new ArrayList<NotificationItem>();

            String selectQuery = "SELECT  * FROM notifications";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Walks the cursor from its last row to its first, reversing the order the query
            // returned; rows with ids 1, 2, 3 in that order come out as 3, 2, 1. For an empty
            // table, moveToLast is false and an empty list is returned.
            if (cursor.moveToLast() == true) {
                do {
                    NotificationItem not = new NotificationItem();
                    not.id = cursor.getInt(cursor.getColumnIndex("id"));
                    not.time = cursor.getString(cursor.getColumnIndex("time"));
                    not.message = cursor.getString(cursor.getColumnIndex("not_msg"));
                    not.deviceId = cursor.getString(cursor.getColumnIndex("id_device"));
                    not.intro = cursor.getString(cursor.getColumnIndex("not_intro"));
                    arrayNots.add(not);
                } while (cursor.moveToPrevious());
            }
            cursor.close();

        return arrayNots;
    }

    // Stores a pushed notification; its source is the device's cloud id
    public void addNotification(NotificationRecord record) {
        ContentValues values = new ContentValues();
        // The record's date is stored as time, its title as not_intro, its source as id_device and
        // its body as not_msg.
        values.put("time", record.date);
        values.put("not_intro", record.title);
        values.put("id_device", record.source);
        values.put("not_msg", record.body);
        // insert returns the new row id, or -1 on failure, and this method does not pass that
        // value on to its callers.
        getWritableDatabase().insert("notifications", null, values);
    }

    public void deleteNotification(long notsId) {

        SQLiteDatabase db = this.getWritableDatabase();

            // The id is bound as a string argument; an id with no matching row deletes nothing and
            // raises no error.
            db.delete("notifications", "id = ?", new String[]{String.valueOf(notsId)});

    }


    // Returns the notification with the given id, or null if it cannot be read
    public NotificationItem getNotification(long notsId) {
        Cursor cursor = null;
        try {
            // If no row matches, reading the cursor throws, and the catch closes it and returns null.
            String selectQuery = "SELECT  * FROM notifications WHERE id = " +notsId ;
            SQLiteDatabase db = this.getReadableDatabase();

            cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                cursor.moveToFirst();
            }

            NotificationItem not = new NotificationItem();
            not.id = cursor.getInt(cursor != null ? cursor.getColumnIndex("id") : 0);

            not.time = cursor.getString(cursor.getColumnIndex("time"));
            not.deviceId = cursor.getString(cursor.getColumnIndex("id_device"));
            not.message = cursor.getString(cursor.getColumnIndex("not_msg"));
            not.intro = cursor.getString(cursor.getColumnIndex("not_intro"));

            cursor.close();
            return not;
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // A null where clause deletes every row; any exception, such as one from opening the
            // database, is caught and ignored, so callers get no sign of failure.
            db.delete("notifications", null, null);
        } catch (Exception e) {
        }
    }

}
