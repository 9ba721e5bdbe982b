/*
 * Shows the notifications stored in a NotificationsDatabase as an expandable list, and lets the
 * user delete them or connect to the device they came from. onCreate opens the store and restores
 * the saved scroll position. onStart reloads every notification into a list and builds a new
 * adapter over that same list, so later removals from the list show up once the adapter is
 * notified. Tapping a row switches it between collapsed (one body line, buttons hidden) and
 * expanded (five lines, delete and connect buttons shown), and wires those buttons for that
 * notification. The connect button calls back into the hosting activity, which must implement
 * OnNotificationListener. The scroll position is captured in onPause and written to the bundle in
 * onSaveInstanceState.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.mysentinel.R;

import java.util.ArrayList;

/**
 * This fragment shows the history of retrieved notifications
 */

public class NotificationsFragment extends android.support.v4.app.ListFragment {

    /**
     * items of the notifications list
     */
    private NotificationsFragment.NotificationAdapter adapter;
    /**
     * The list shared with the adapter: the same object is passed to NotificationAdapter, so
     * removals here change what the adapter shows once notifyDataSetChanged runs. It is null until
     * onStart has run.
     */
    private ArrayList<NotificationItem> notifications;
    /**
     * Index of the first visible row: taken in onPause, saved and restored under the key
     * "positionlv", and applied with setSelection in onStart.
     */
    private int listPosition;
    private NotificationsDatabase notificationStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.syvoria.mysentinel.R.layout.fragment_notifications, container, false);
    }


    /***
     * Interface for sending connection request
     */
    private OnNotificationListener connectListener;

    /**
     * Requires the hosting activity to implement OnNotificationListener and rethrows the
     * ClassCastException with a clearer message. If the context is not an Activity,
     * connectListener stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity =(Activity) context;
            try {
                connectListener = (OnNotificationListener)activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnNotificationListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificationStore = new NotificationsDatabase(getContext());

        // retrieve list position after orientation or activity switching
        if (savedInstanceState != null){
            // The key must match the one written in onSaveInstanceState; if the key is absent, the
            // position defaults to 0.
            listPosition= savedInstanceState.getInt("positionlv",0);
        }else{
            listPosition = 0;
        }

    }



    /**
     * Reads the notification id and the collapsed flag from the tags that
     * NotificationAdapter.getView put on the intro view. The flag lives on the row view, not on
     * the notification, so it follows the view when the list recycles it.
     */
    @Override
    public void onListItemClick(ListView l, final View v, final int position, long id){
        TextView intro = v.findViewById(com.syvoria.mysentinel.R.id.not_intro);
        TextView body = v.findViewById(com.syvoria.mysentinel.R.id.not_body);
        ImageView expand_arrow = v.findViewById(com.syvoria.mysentinel.R.id.not_expand);
        LinearLayout linearLayout = v.findViewById(com.syvoria.mysentinel.R.id.not_buttons_ll);

        // The unboxing cast relies on getView having stored an int id under notif_id for this row.
        final int notificationId = (int) intro.getTag(R.string.notif_id);

        if((boolean) intro.getTag(R.string.notif_collapsed)){
            //expand

            expand_arrow.setImageResource(com.syvoria.mysentinel.R.drawable.ic_expand_arrow_top);
            intro.setTag(R.string.notif_collapsed,false);
            body.setMaxLines(5);
            linearLayout.setVisibility(View.VISIBLE);
            // Resetting the row to WRAP_CONTENT lets its height follow the new body line limit and
            // the button row's visibility.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
            v.requestLayout();

        }else{
            //collapse
            expand_arrow.setImageResource(com.syvoria.mysentinel.R.drawable.ic_expand_arrow);
            intro.setTag(R.string.notif_collapsed,true);
            body.setMaxLines(1);
            linearLayout.setVisibility(View.GONE);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);
            v.requestLayout();
        }
        // Redraws the list so the other rows are laid out again around the resized row.
        adapter.notifyDataSetChanged();

        // The buttons are wired only when the store still holds this id. For a null result the
        // toggle above still happens, but the buttons keep whatever listeners they had before.
        NotificationItem notification = notificationStore.getNotification(notificationId);

        if (notification != null){
            final int deviceIndex = MainActivity.findDeviceIndex(getActivity(),notification.deviceId);
            Button deleteButton = v.findViewById(com.syvoria.mysentinel.R.id.not_butt_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Gives the tapped row a fixed height of 240 pixels before it is removed.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,240);
                    v.setLayoutParams(params);

                    //delete notification in the database
                    notificationStore.deleteNotification(notificationId);
                    // Walks backwards so that removing an index does not shift the next element to
                    // be checked. Every entry with this id is removed, so duplicates go as well.
                    for (int i = notifications.size() - 1; i >= 0; i--)
                        if (notifications.get(i).id == notificationId) notifications.remove(i);
                    adapter.notifyDataSetChanged();
                }
            });

            Button connectButton = v.findViewById(com.syvoria.mysentinel.R.id.not_butt_connect);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the device index found at tap time to the hosting activity's
                    // callback; -1 (no stored device) connects nothing.
                    if (deviceIndex >= 0) connectListener.onConnectRequested(deviceIndex);
                }
            });
        }
    }

    /**
     * Empties the database first, then the shared in-memory list, then redraws. It needs onStart
     * to have run, because it uses notifications and adapter.
     */
    public void clearNotifications(){
        notificationStore.deleteAll();
        notifications.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before clearing. Only the positive button calls clearNotifications;
     * the negative button does nothing.
     */
    public void confirmClear () {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        clearNotifications();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_action_simple))
                .setTitle(R.string.remove_notification)
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * handle notification list item
     */
    private class NotificationAdapter extends ArrayAdapter<NotificationItem> {

        int layoutRes;
        Context context;
        ArrayList<NotificationItem> items;
        /**
         * A single holder field is reused by every getView call; it refers to the holder of the
         * row bound most recently.
         */
        NotificationsFragment.NotificationAdapter.ViewHolder holder;

        public NotificationAdapter(Context context, int layoutRes, ArrayList<NotificationItem> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        /**
         * Recycles convertView when the list supplies one, getting its child views from the
         * ViewHolder tag instead of searching the view again. Each call writes the message, time
         * and intro, and tags the intro view with the notification id for onListItemClick.
         */
        @Override
        public View getView( final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutRes, parent, false);

                holder = new NotificationsFragment.NotificationAdapter.ViewHolder();
                holder.introView = convertView.findViewById(com.syvoria.mysentinel.R.id.not_intro);
                holder.bodyView = convertView.findViewById(com.syvoria.mysentinel.R.id.not_body);
                holder.timeView = convertView.findViewById(com.syvoria.mysentinel.R.id.not_time);

                convertView.setTag(holder);

            }else {
                holder = (NotificationsFragment.NotificationAdapter.ViewHolder)convertView.getTag();
            }

            holder.bodyView.setText(items.get(position).message);
            holder.timeView.setText(items.get(position).time);
            holder.introView.setText(items.get(position).intro);
            holder.introView.setTag(R.string.notif_id, items.get(position).id);

            // The collapsed flag is set to true only when the view has none yet, so a recycled
            // view keeps the flag from the row it showed before.
            if(holder.introView.getTag(R.string.notif_collapsed) == null){
                holder.introView.setTag(R.string.notif_collapsed,true);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView bodyView;
            TextView introView;
            TextView timeView;
        }
    }

    /**
     * Runs each time the fragment becomes visible, reloading from the store and replacing the
     * adapter, so rows expanded earlier come back collapsed.
     */
    @Override
    public void onStart() {
        super.onStart();

        // get notifications from database
        notifications = notificationStore.getAllNotifications();

        adapter = new NotificationsFragment.NotificationAdapter(getContext(),com.syvoria.mysentinel.R.layout.notification_list_item,notifications);

        setListAdapter(adapter);

        getListView().setDividerHeight(1);
        // Restores the position that onCreate read from the bundle or that onPause captured.
        getListView().setSelection(listPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the value captured in onPause; the key must match the one read in onCreate.
        outState.putInt("positionlv",listPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records in a static field of ConnectionTaskFragment that the notifications screen is the
        // one showing.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.NOTIFICATIONS;
    }


    /**
     * Captures the first visible row so that onStart and onSaveInstanceState can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save list position
        listPosition = getListView().getFirstVisiblePosition();
    }

    /**
     * Implemented by the host activity; devicePosition is the index returned by
     * MainActivity.findDeviceIndex.
     */
    public interface OnNotificationListener {
        void onConnectRequested(int devicePosition);
    }
}
