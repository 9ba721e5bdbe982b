/*
 * Shows the anomaly strings held in ConnectionTaskFragment.zoneModel.anomalies as a list, one text
 * row per string. onCreate binds an AnomaliesAdapter over that shared list, and getView inflates
 * new rows or reuses recycled ones through a ViewHolder kept in the row's tag. onResume records
 * ANOMALIES as the shared current screen, while onAttach only checks the host against an interface
 * that declares no methods.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvoria.mysentinel.R;

import java.util.ArrayList;

/**
 * List screen that shows the anomaly messages of the current zone model
 */

public class AnomaliesFragment extends android.support.v4.app.ListFragment {

    /**
     * Set in onAttach only when the context is an Activity; since the interface has no methods,
     * nothing in this class calls through it.
     */
    private OnAnomaliesEventListener listener;

    /**
     * Keeps its own reference to the list it was given, so getView reads text from the same list
     * the ArrayAdapter uses for its item count.
     */
    public static class AnomaliesAdapter extends ArrayAdapter<String> {
        AnomaliesAdapter.ViewHolder holder;
        Context context;
        int layoutResId;
        ArrayList<String> items;

        public AnomaliesAdapter(Context context, int layoutResId, ArrayList<String> items) {
            super(context, layoutResId, items);
            this.layoutResId = layoutResId;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The context must be an Activity for this cast to work; onCreate passes
                // getActivity(), which satisfies that.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new AnomaliesAdapter.ViewHolder();
                // The row layout must contain anom_tv; caching it in the holder lets recycled rows
                // skip the lookup.
                holder.textView = (TextView) convertView.findViewById(R.id.anom_tv);
                convertView.setTag(holder);
            } else {
                // A recycled row already carries the holder stored by setTag when it was first
                // inflated.
                holder = (AnomaliesAdapter.ViewHolder) convertView.getTag();
            }

            holder.textView.setText(items.get(position));

            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    /**
     * This is a callback to the activities that's implement this interface and that contains this
     * fragment.
     */
    public interface OnAnomaliesEventListener {
    }

    // Inflates the fragment's layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.anomalies_list_fragment, container, false);
        return v;
    }

    // Attach: the hosting activity must implement OnAnomaliesEventListener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity act = null;
        if (context instanceof Activity){
            act=(Activity) context;
            try {
                listener = (OnAnomaliesEventListener) act;
            } catch (ClassCastException e) {
                throw new ClassCastException(act.toString()
                        + " must implement OnAnomaliesEventListener");
            }
        }
    }

    // Sets the list adapter with the anomaly messages
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // zoneModel and its anomalies list must exist before this fragment is created, because the
        // adapter reads from that list on every row it draws.
        this.setListAdapter(new AnomaliesAdapter(this.getActivity(), R.layout.anomalies_list_item, ConnectionTaskFragment.zoneModel.anomalies));
    }

    // Marks this screen as the current one
    @Override
    public void onResume() {
        super.onResume();
        // Written on each resume, so the shared field names whichever screen came to the front
        // last.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.ANOMALIES;
    }
}
