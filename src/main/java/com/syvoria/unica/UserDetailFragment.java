/*
 * Shows one user's settings from the shared ConnectionTaskFragment.zoneModel.userSettings and
 * sends change requests through the shared ConnectionTaskFragment.connection. The user is chosen
 * by userIndex, which onCreate reads from saved state or arguments and onSaveInstanceState writes
 * back. refreshView sets row visibility, icons and labels and attaches the click handlers. Each
 * handler first asks the host activity, through OnUserDetailEventListener, whether the link is
 * connected, and shows a toast if it is not. Otherwise it writes ReqOrder and ReqValue on the
 * shared connection and then calls one of its request methods. The keypad, remote-access and
 * tag-removal actions go through a yes/no dialog first.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

public class UserDetailFragment extends android.support.v4.app.Fragment {
	/**
	 * Host activity, cast in onAttach; the click handlers and dialog callbacks call it for the
	 * connection state and to show progress.
	 */
	private OnUserDetailEventListener listener;
	/**
	 * Key of the shown user in userSettings; it stays -1 when onCreate finds neither saved state
	 * nor arguments.
	 */
	private int userIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.user_detail_fragment, container, false);
			return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity context is cast, and an activity that does not implement the interface
		// fails at attach time with a ClassCastException naming it.
		if(context instanceof Activity) {
			Activity a;
			a = (Activity) context;
	        try {
	        	listener = (OnUserDetailEventListener) a;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(a.toString() + " must implement OnUserDetailEventListener");
	        }
        }    
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        Bundle args;
        // Saved state wins over arguments, so a recreated fragment keeps showing the user it
        // showed before; with neither, the method returns and userIndex stays -1.
        if(savedInstanceState == null) {
        	args = getArguments();
        	if(args == null)
        		return;
        }
        else 
        	args = savedInstanceState;
        // A missing "curr_user" key gives 0, so a bundle holding curr_user=3 yields 3 and an empty
        // bundle yields 0.
        userIndex = args.getInt("curr_user", 0);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Binds using the fragment's own freshly inflated view.
		refreshView(view);
	}
	
	/**
	 * Can be called with null, in which case it looks up the rows in the activity's whole window;
	 * it returns without doing anything if the fragment has no activity.
	 */
	@SuppressWarnings("deprecation")
	public void refreshView(View view) {
		
		View myview = view;
		
		if(view == null) {
			if(getActivity() == null)
				return;
			// The decor view is the root of the window, so findViewById searches every view on
			// screen, not only this fragment's.
			myview = (View) getActivity().getWindow().getDecorView();
		}
		LinearLayout llDeafultTast = (LinearLayout) myview.findViewById(R.id.llTastDeafult);
		LinearLayout llDeleteTast = (LinearLayout) myview.findViewById(R.id.llTastDelete);
		View llDeleteTastSep = myview.findViewById(R.id.llUtilTastDeleteSep);
		View llDefaultTastSep = myview.findViewById(R.id.llUtilTastDefaultSep);
		
		LinearLayout llDeafultRemAcc = (LinearLayout) myview.findViewById(R.id.llRemAccDeafult);
		LinearLayout llDeleteRemAcc = (LinearLayout) myview.findViewById(R.id.llRemAccDelete);
		View llDefaultRemAccSep = myview.findViewById(R.id.llUtilRemAccDefaultSep);
		View llDeleteRemAccSep = myview.findViewById(R.id.llUtilRemAccDeleteSep);
		
		// TAG BOX
		LinearLayout llUsrTag = (LinearLayout) myview.findViewById(R.id.llUsrTag);
		View llUsrTagSep = myview.findViewById(R.id.llUtilUsrTagSep);
		TextView usrTagTv = (TextView) myview.findViewById(R.id.utilUsrTagTv);
		ImageView usrTagImg = (ImageView) myview.findViewById(R.id.utilUsrTagImg);
		
		LinearLayout llUsrRadiocomSet = (LinearLayout) myview.findViewById(R.id.llUsrRadiocomSet);
		View llUsrRadiocomSetSep = myview.findViewById(R.id.llUtilUsrRadiocomSetSep);
		TextView usrRadiocomTv = (TextView) myview.findViewById(R.id.utilUsrRadiocomSetTv);
		ImageView usrRadiocomImg = (ImageView) myview.findViewById(R.id.utilUsrRadiocomSetImg);
		
		TextView tv = (TextView) myview.findViewById(R.id.idUsrDetailTitle);
		// The title shows the user's label; every read below looks up the same entry by userIndex
		// again.
		tv.setText(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).label);
		
		ImageView abilImg = (ImageView) myview.findViewById(R.id.imgUserAbil);
		
		// The radiocom row and its separator are shown or hidden together, and both branches set
		// them, so a reused view always matches the current setting.
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).radiocomView == PanelState.RadiocomView.USER_RADIOCOM_VIEW_NO) {
			llUsrRadiocomSet.setVisibility(View.GONE);
			llUsrRadiocomSetSep.setVisibility(View.GONE);
		}
		else {
			llUsrRadiocomSet.setVisibility(View.VISIBLE); 
			llUsrRadiocomSetSep.setVisibility(View.VISIBLE);
		}
		
		
		// Like the radiocom row, the tag row is set both ways on every bind.
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).tagView == PanelState.TagView.USER_TAG_VIEW_NO) {
			llUsrTag.setVisibility(View.GONE);
			llUsrTagSep.setVisibility(View.GONE);
		}
		else {
			llUsrTag.setVisibility(View.VISIBLE);
			llUsrTagSep.setVisibility(View.VISIBLE);
		}
		
		// The label names the action a tap will perform: with a tag registered the row offers
		// removal (util_tag_del), otherwise addition (util_tag_add).
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).tagRegistered == PanelState.TagRegistered.USER_TAG_REGISTERED_YES) {
			usrTagImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
			usrTagTv.setText(R.string.util_tag_del);
		}
		else {
			usrTagImg.setImageResource(R.drawable.ic_stato_zona_aperto);
			usrTagTv.setText(R.string.util_tag_add);
		}
		
		// Same pattern for the remote control: when it is enabled the row offers disabling,
		// otherwise enabling.
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).rcEnable == PanelState.RemoteControlEnable.USER_RC_ENABLE_YES) {
			usrRadiocomImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
			usrRadiocomTv.setText(R.string.util_radiocom_disabil);
		}
		else {
			usrRadiocomImg.setImageResource(R.drawable.ic_stato_zona_aperto);
			usrRadiocomTv.setText(R.string.util_radiocom_abil);
		}
		
		// se l'utente non può modificare il codice allora nasconde i menù
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).codeTastEnable == PanelState.CodeTastEnableView.USER_COD_TAST_ENABLE_VIEW_NO) {
			// The four keypad views, the rows and their separators, are only ever set to GONE
			// here; refreshView never makes them visible again.
			llDeafultTast.setVisibility(View.GONE);
			llDeleteTast.setVisibility(View.GONE);
			llDeleteTastSep.setVisibility(View.GONE);
			llDefaultTastSep.setVisibility(View.GONE);
		}
		// The remote-access rows follow the same rule: they are hidden when remote access is not
		// viewable and are left untouched otherwise.
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).accessRemoteView == PanelState.AccessRemoteView.USER_ACC_REM_VIEW_NO) {
			llDeafultRemAcc.setVisibility(View.GONE);
			llDeleteRemAcc.setVisibility(View.GONE);
			llDefaultRemAccSep.setVisibility(View.GONE);
			llDeleteRemAccSep.setVisibility(View.GONE);
		}
		
		// Every action row below uses the same guard: any connection state other than isConnected
		// shows a short toast and sends nothing.
		llDeafultTast.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {
					// Resetting the keypad asks for confirmation, and the dialog checks the
					// connection again before sending.
					confirmTastDefault();
				}
				
			}
		});
		
		llDeleteTast.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {
					confirmTastDelete();
				}		
				
			}
		});
		
		llDeafultRemAcc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {
					confirmRemAccDefault();
				}
				
			}
		});
		
		llDeleteRemAcc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {
					confirmRemAccDelete();
				}		
				
			}
		});
		
		// TAG CLICK LISTENER
		llUsrTag.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {
					// ReqOrder is set before the branch, so both the direct add and the later
					// removal dialog target this user.
					ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
					if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).tagRegistered == PanelState.TagRegistered.USER_TAG_REGISTERED_YES) {
						// Removal asks first. The dialog sets only ReqValue and relies on the
						// ReqOrder written just above.
						confirmTagDelete();
					}
					else {
						// Adding sends "1" straight away; progress is shown before the request is
						// issued.
						ConnectionTaskFragment.connection.ReqValue = "1";
						listener.showProgress(getString(R.string.util_tag_add_box), 0, false, 2, userIndex);
						ConnectionTaskFragment.connection.setUsrTag();
					}
				}	
			}
		});
		
		llUsrRadiocomSet.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {		
					// Toggles the current state. For example, rcEnable YES sends ReqValue "0" and
					// anything else sends "1", always followed by setUsrRadiocomSet.
					ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
					if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).rcEnable == PanelState.RemoteControlEnable.USER_RC_ENABLE_YES) {
						ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
					}
					else {
						ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
					}
					ConnectionTaskFragment.connection.setUsrRadiocomSet();
				}
				
			}
		});
		
		// The enable row is wired here with the same toggle scheme, based on the user's enable
		// field.
		LinearLayout llUserAbil = (LinearLayout) myview.findViewById(R.id.llUserAbil);
		llUserAbil.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
			
				if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
				}
				else {
					ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
					if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).enable == PanelState.UserEnable.USER_ENABLE_YES) {
						ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
					}
					else {
						ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
					}
					ConnectionTaskFragment.connection.usrAbilSet();
				}
			}
		});
		
		// The enable row changes only its icon to reflect the state, with no text change.
		if(ConnectionTaskFragment.zoneModel.userSettings.get(userIndex).enable == PanelState.UserEnable.USER_ENABLE_YES) {
			abilImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
		}
		else {
			abilImg.setImageResource(R.drawable.ic_stato_zona_aperto);
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Written under the same key that onCreate reads, so userIndex survives recreation.
		outState.putInt("curr_user", userIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Records this screen in the shared currentListType each time onResume() runs.
		ConnectionTaskFragment.currentListType = AppEnums.Screen.USER_DETAIL;
	}
	

	/**
	 * Builds a yes/no dialog. Only the positive button acts and sends a keypad-default request for
	 * userIndex; the negative button only closes the dialog.
	 */
	private void confirmTastDefault() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                // The connection is checked again because it may have dropped while the dialog
	                // was open.
	                if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
					else {		
						ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
						// An empty value overwrites whatever an earlier request left in the shared
						// ReqValue field.
						ConnectionTaskFragment.connection.ReqValue = "";
						ConnectionTaskFragment.connection.setUsrTastDefault();
					}
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tast_default).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
	        .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();	
	}
	
	/**
	 * Same dialog flow as confirmTastDefault, ending in setUsrTastDelete under the
	 * util_tast_delete title.
	 */
	private void confirmTastDelete() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
					else {		
						ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
						ConnectionTaskFragment.connection.ReqValue = "";
						ConnectionTaskFragment.connection.setUsrTastDelete();
					}
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tast_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
	        .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();	
	}
	
	/**
	 * Same dialog flow, for resetting remote access through setUsrRemAccDefault.
	 */
	private void confirmRemAccDefault() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
					else {		
						ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
						ConnectionTaskFragment.connection.ReqValue = "";
						ConnectionTaskFragment.connection.setUsrRemAccDefault();
					}
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.op_confirm).setTitle(R.string.util_rem_acc_default).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
	        .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();	
	}
	
	/**
	 * Same dialog flow, for deleting remote access through setUsrRemAccDelete.
	 */
	private void confirmRemAccDelete() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
					else {		
						ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
						ConnectionTaskFragment.connection.ReqValue = "";
						ConnectionTaskFragment.connection.setUsrRemAccDelete();
					}
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.op_confirm).setTitle(R.string.util_rem_acc_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
	        .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();	
	}
	
	/**
	 * Unlike the other dialogs, this one does not set ReqOrder and shows no progress. It sends "0"
	 * for the user chosen when the tag row was clicked.
	 */
	private void confirmTagDelete() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                if(listener.getConnectionState() != AppEnums.ConnectionState.isConnected) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
					}
					else {		
					    ConnectionTaskFragment.connection.ReqValue = "0";
					    ConnectionTaskFragment.connection.setUsrTag();
					}
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tag_del).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
	        .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();	
	}
	
	/**
	 * Must be implemented by the host activity: it reports the connection state and displays
	 * progress for requests started here.
	 */
	public interface OnUserDetailEventListener {
		
	    public void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);
	    public AppEnums.ConnectionState getConnectionState();   
	} 

}
