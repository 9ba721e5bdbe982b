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
import com.syvoria.unica.AppEnums.Screen;

import java.util.ArrayList;

/**
 * This fragment displays alarmed zones.
 */
public class InfoAlarmedZonesFragment extends android.support.v4.app.ListFragment {

    /**
     * Set only when the attached context is an Activity; otherwise it stays null.
     */
    private OnInfoAlarmListener listener;

	// Inflates the fragment layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
	}
	
	// Called when the fragment is attached to its context
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Contexts that are not an Activity are skipped without error.
		if(activity instanceof Activity) {
			// If allowed, then keep reference to
			// the listening activity. Bail out otherwise.
			try { listener = (OnInfoAlarmListener)activity; }
			catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement OnInfoAlEventListener"); };
		}
	}
	
	// Called when the fragment is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is built on the shared alarmedZoneNames list, not on a copy, so later
		// changes to that list appear after the adapter is notified.
		super.onCreate(savedInstanceState);
		// Pass the ArrayList<String> of alarmed zone names to create an ArrayAdapter 
		setListAdapter(new ZonesAdapter(getActivity(), R.layout.info_alarmed_zones_list_item,
				ConnectionTaskFragment.zoneModel.alarmedZoneNames));
	}
	
	// Called when the fragment is resumed
	@Override
	public void onResume() {
		super.onResume();
        // Stored in a static field, so whichever list screen resumed last wins.
        ConnectionTaskFragment.currentListType = Screen.INFO_ALARMED_ZONE;
	}
	
	// Interface with activity
	public interface OnInfoAlarmListener {} //no action is implemented because is read only

    private class ZonesAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutRes;
        ArrayList<String> items;
        ViewHolder holder;

        ZonesAdapter(Context context, int layoutRes, ArrayList<String> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        // container for single row template ViewHolder
        private class ViewHolder {
            TextView label;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            View row = convertView;
            // A recycled row already carries its ViewHolder as a tag, so findViewById runs once
            // per row.
            if (row == null) {
                // The context given to the adapter must be an Activity, or this cast throws.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) row.findViewById(R.id.info_tv);
                row.setTag(holder);
            }
            else holder = (ViewHolder) row.getTag();

            holder.label.setText(items.get(position));
            return row;
        }
    }
}
