/*
 * Lists the users held in the shared ConnectionTaskFragment.zoneModel.userSettings map and, on a
 * tap, asks the host activity to navigate to USER_DETAIL for that user's key. The list is built
 * once in onCreate from a sorted copy of the map's entries, so later changes to the map are not
 * reflected until the fragment is recreated. The adapter stores each row's map key as the tag of
 * its name view, and the click handler reads that tag back.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import com.syvoria.mysentinel.R;

public class UsersListFragment extends android.support.v4.app.ListFragment {
	
	/**
	 * Host activity, cast in onAttach; it is used only to navigate when a row is clicked.
	 */
	private OnUsersListEventListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
			View view = inflater.inflate(R.layout.users_list_fragment, container, false);  
			return view;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity) {
			Activity a;
			a = (Activity) context;
	        try {
	        	listener = (OnUsersListEventListener) a;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(a.toString() + " must implement OnUsersListEventListener");
	        }
        }    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Only the first entry decides the ordering. With no userSettings the list stays empty.
		Map.Entry<Integer,PanelState.UserEntry> entry = ConnectionTaskFragment.zoneModel.userSettings.isEmpty() ? null : ConnectionTaskFragment.zoneModel.userSettings.entrySet().iterator().next();
        PanelState.UserEntry details = entry == null ? null : entry.getValue();

        // The entries are copied into a list so that sorting does not touch the map.
        ArrayList<Map.Entry<Integer,PanelState.UserEntry>> sortedUsers = new ArrayList<Map.Entry<Integer,PanelState.UserEntry>>(ConnectionTaskFragment.zoneModel.userSettings.entrySet());
		// When the first entry has index 0 or the map is empty, users are sorted by key: keys 5
		// and 2 come out as 2, 5.
		if(details == null || details.index == 0) {
		    Collections.sort(sortedUsers, new Comparator<Map.Entry<Integer,PanelState.UserEntry>>() {
		        public int compare(Map.Entry<Integer,PanelState.UserEntry> e1, Map.Entry<Integer,PanelState.UserEntry> e2) {
		            return e1.getKey().compareTo(e2.getKey());
		        }
		    });
		}
		else {
			Collections.sort(sortedUsers, new Comparator<Map.Entry<Integer,PanelState.UserEntry>>() {
            	public int compare(Map.Entry<Integer, PanelState.UserEntry> e1, Map.Entry<Integer, PanelState.UserEntry> e2) {
            		// Otherwise users are sorted by their index field; for index 3 against index 1
            		// the result is 2, so the user with index 1 is placed first.
            		return e1.getValue().index - e2.getValue().index;
            	}
            });
			}	

		setListAdapter(new UserListAdapter(getActivity(), R.layout.users_list_item, sortedUsers));
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// The clicked row's key is read back from the name view, where getView stored it as the
		// tag.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			
				TextView tag = (TextView) itemView.findViewById(R.id.user_name_tv);
				// The cast unboxes the Integer key that getView stored.
				int userIndex = (Integer) tag.getTag();
				listener.navigate(AppEnums.Screen.USER_DETAIL, userIndex);
			}
		});
	}
	
	public static class UserListAdapter extends ArrayAdapter<Map.Entry<Integer,PanelState.UserEntry>> {
		
		Context context;
		int layoutRes;
		/**
		 * A single holder field is reused: each getView call overwrites it and uses it only within
		 * that call.
		 */
		ViewHolder holder;
		ArrayList<Map.Entry<Integer,PanelState.UserEntry>> items;
		
		public UserListAdapter(Context context, int layoutRes, ArrayList<Map.Entry<Integer,PanelState.UserEntry>> items) {
			super(context, layoutRes, items);
			this.layoutRes = layoutRes;
			this.context = context;
			this.items = items;
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
 
          // New rows are inflated once and keep their ViewHolder in the row tag, so recycled rows
          // skip findViewById.
          if(row == null)
          {
              LayoutInflater inflater = ((Activity) context).getLayoutInflater();
              row = inflater.inflate(layoutRes, parent, false);
              
              holder = new ViewHolder();
              holder.nameView = (TextView) row.findViewById(R.id.user_name_tv);              
              row.setTag(holder);
          }
          else
          {
        	  holder = (ViewHolder) row.getTag();
          }

          // Both the tag and the text are set on every call, because a recycled row may still hold
          // a different user's key and label.
          holder.nameView.setTag(items.get(position).getKey());
          holder.nameView.setText(items.get(position).getValue().label); 
          
          return row;

        }
		
		class ViewHolder
        {
            TextView nameView;
        }
	}
	
	public interface OnUsersListEventListener {
		
		public void navigate(AppEnums.Screen screen, int subitem);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Records the list screen in the shared currentListType each time the fragment resumes.
		ConnectionTaskFragment.currentListType = AppEnums.Screen.USERS_LIST;
	}

}
