/*
 * Shows the panel outputs of motor type as a clickable list, reusing OutputsFragment's adapter and
 * click handler with the items that ConnectionTaskFragment.filterItemsByType selects. The host
 * activity must implement OnMotorListListener, which onAttach checks. A click is passed on only
 * while that listener reports isConnected; otherwise a short toast appears. Each resume records
 * MOTORS_LIST in a static field of ConnectionTaskFragment.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

/**
 * A list fragment showing the motor outputs.
 */
public class MotorListFragment extends android.support.v4.app.ListFragment {

    /**
     * Assigned only in onAttach, when the context is an Activity, and read on every list click.
     */
    private OnMotorListListener mListener;

    public MotorListFragment() {
        // Required empty public constructor
    }

    public interface OnMotorListListener {
        AppEnums.ConnectionState getConnectionState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        // The shared layout's title view is set to the motor command string.
        TextView txt = (TextView)view.findViewById(R.id.infoTitleInt);
        txt.setText(R.string.cmdMotor);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Verify that the host activity implements the callback interface
            try {
                // A failed cast is rethrown with the activity's description, so the message names
                // the interface it lacks.
                mListener = (OnMotorListListener) activity;
            } catch (ClassCastException e) {
                // The hosting activity does not implement the listener interface
                throw new ClassCastException(activity.toString() +
                        " must implement OnMotorListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter gets the motor-filtered items at creation, while each click calls the filter
        // again and passes that list along with the position.
        OutputsFragment.OutputAdapter adapter = new OutputsFragment.OutputAdapter(getActivity(),
                R.layout.output_list_item,
                ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.MOTOR));

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Any state other than isConnected falls to the toast branch.
        if (mListener.getConnectionState() == AppEnums.ConnectionState.isConnected) {

            OutputsFragment.handleItemClick((MainActivity)getActivity(),
                    v,
                    position,
                    l,
                    ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.MOTOR));

        } else {

            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.comConnAbsent,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // The field is static, so the value outlives this fragment until something assigns it
        // again.
        super.onResume();

        //store this screen as the current list
        ConnectionTaskFragment.currentListType = AppEnums.Screen.MOTORS_LIST;
    }
}
