/*
 * Shows only the smoke-generator outputs in a list, using the adapter and click handler of
 * OutputsFragment on data filtered from ConnectionTaskFragment's shared panel model. The adapter
 * gets a filtered snapshot in onCreate, and each click filters again, so positions line up while
 * the outputs stay unchanged. Clicks are acted on only while the host reports a connected state.
 * onResume records this screen as the current list type.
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

public class SmokeGenFragment extends android.support.v4.app.ListFragment {

    private SmokeGenListListener listener;

    public SmokeGenFragment() {}

    /**
     * The host activity must implement this; onAttach casts it and rethrows a ClassCastException
     * naming the activity otherwise.
     */
    public interface SmokeGenListListener {
        AppEnums.ConnectionState getConnectionState();
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
        // Reuses the alarmed-zones layout and replaces its title text with the smoke command
        // string.
        View rootView = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);

        TextView infoTitleIt = rootView.findViewById(R.id.infoTitleInt);
        infoTitleIt.setText(R.string.cmdSmoke);

		return rootView;
	}

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        if (context instanceof Activity)
        {
            final Activity activity = (Activity) context;
            try
            {
                listener = (SmokeGenListListener) activity;
            }
            catch (final ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement OnSmokeGenListListener");
            }
        }
    }

    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setListAdapter(new OutputsFragment.OutputAdapter(getActivity(), R.layout.output_list_item, ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.SMOKEGEN)));
	}

    /**
     * Event Handler
     * Called when an item in the list is selected.
     */
    @Override
    public void onListItemClick(final ListView parent, final View v, final int position, final long id)
    {
        // When not connected, the click only shows a toast and sends nothing.
        if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected)
            OutputsFragment.handleItemClick((MainActivity) getActivity(), v, position, parent, ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.SMOKEGEN));
        else
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Records this screen in the shared static each time it returns to the foreground.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.SMOKE_GEN_LIST;
    }
}
