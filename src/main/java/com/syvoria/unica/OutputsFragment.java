/*
 * Lists the entries that ConnectionTaskFragment.filterItemsByType returns for
 * PanelState.OutputType.OUT, and sends panel commands when a row is tapped while connected. Each
 * command sets ReqOrder on the static ConnectionTaskFragment.connection to the output index as
 * text and ReqValue to a type-specific value, then calls the change method for that output type.
 * handleItemClick and showSmokeConfirm are static and take the MainActivity and entry list as
 * arguments. OutputAdapter inflates each row, tags its text view with the entry, and picks the
 * icon and visible parts by output type. refreshOutputIcon later finds visible rows through that
 * tag. The host activity must implement OnOutputListListener so the fragment can check the
 * connection state.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;

import java.util.ArrayList;

/**
 * The fragment used to show and handle outputs of the panel
 * Certain output items may contain buttons to control alarm panel associated motors
 */

public class OutputsFragment extends android.support.v4.app.ListFragment {

    /**
     * Callback interface that lets owner activity retrieve the current state of connection to the panel
     */
    private OnOutputListListener listener;

    /***
     * confirmation dialog for smoke generator commands
     */

    static void showSmokeConfirm(final MainActivity activity, final int outIndex, String outLabel){
        // The positive button sends the smoke command for outIndex with an empty value and shows
        // the activity's progress display. The negative button and any other button send nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ConnectionTaskFragment.connection.ReqOrder = Integer.toString(outIndex);
                        ConnectionTaskFragment.connection.ReqValue = "";
                        ConnectionTaskFragment.connection.changeSmoke();
                        activity.showProgress("", 0,  false, 4, 0);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        //do nothing
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title puts the output label on one line and the confirmation title on the next.
        builder.setTitle(outLabel+"\n"+activity.getString(R.string.titleSmokeConfirm));

        builder.setMessage(activity.getString(R.string.confirm_action_simple))
                .setPositiveButton(activity.getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(activity.getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * common item click handler
     */
    public static void handleItemClick(final MainActivity activity, View v, final int position,
                                       ListView l,
                                       final ArrayList<PanelState.ControlEntry> entries) {

        // Dispatches on the tapped entry's type. Position must index the same entry that the
        // adapter drew at that row.
        TextView title = v.findViewById(R.id.out_text_view);
        final ImageView expand_arrow = v.findViewById(R.id.command_expand);

        LinearLayout linearLayout = v.findViewById(R.id.motor_buttons_ll);
        final PanelState.ControlEntry entry = entries.get(position);

        // Entries marked sectionHeader are drawn as headers by OutputAdapter, so tapping one sends
        // nothing.
        if(entry.sectionHeader) return;

        // For OUT the command toggles the output. For example, an entry with outputIndex 3 in
        // state OUT_OFF sets ReqOrder "3" and ReqValue "1" and calls changeOutput, while OUT_ON
        // sends ReqValue "0".
        switch (entry.outputType){

            case OUT:
                // A null state, or any state other than OUT_OFF or OUT_ON, sends nothing.
                if (entry.state != null) switch (entry.state){
                    case OUT_OFF: {
                        ConnectionTaskFragment.connection.ReqOrder = Integer.toString(entry.outputIndex);
                        ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                        ConnectionTaskFragment.connection.changeOutput();
                    }
                    break;
                    case OUT_ON: {
                        ConnectionTaskFragment.connection.ReqOrder = Integer.toString(entry.outputIndex);
                        ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                        ConnectionTaskFragment.connection.changeOutput();
                    }
                    break;
                    default:
                        break;
                }
                break;

            // Nothing is sent here: the smoke command waits for the confirmation dialog.
            case SMOKEGEN:
                OutputsFragment.showSmokeConfirm(activity, entry.outputIndex, entry.label);
                break;

            // EVPROG sends immediately with an empty value and no confirmation, then shows
            // progress.
            case EVPROG: {
                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(entry.outputIndex);
                ConnectionTaskFragment.connection.ReqValue = "";
                ConnectionTaskFragment.connection.changeEvProg();
                activity.showProgress("", 0,false, 4,0);
            }
                break;

            case MOTOR:
                // The collapsed flag comes from the motor_item_collapsed tag that
                // OutputAdapter.getView sets on motor rows.
                if ((boolean)title.getTag(R.string.motor_item_collapsed)) {
                    //expand
                    expand_arrow.setImageResource(com.syvoria.mysentinel.R.drawable.ic_expand_arrow_top);
                    title.setTag(R.string.motor_item_collapsed,false);
                    linearLayout.setVisibility(View.VISIBLE);

                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                    v.requestLayout();

                    // The three buttons get new listeners on every expand, and each
                    // setOnClickListener replaces the previous listener. Close sends "0", open
                    // sends "1" and partial open sends "2", each through changeMotore, followed by
                    // progress.
                    ImageView btClose = v.findViewById(com.syvoria.mysentinel.R.id.mot_butt_close);
                    btClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(entry.outputIndex);
                            ConnectionTaskFragment.connection.ReqValue = "0";
                            ConnectionTaskFragment.connection.changeMotore();
                            activity.showProgress("", 0,  false, 4, 0);
                        }
                    });

                    ImageView btOpen = v.findViewById(com.syvoria.mysentinel.R.id.mot_butt_open);
                    btOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(entry.outputIndex);
                            ConnectionTaskFragment.connection.ReqValue = "1";
                            ConnectionTaskFragment.connection.changeMotore();
                            activity.showProgress("", 0,  false, 4, 0);
                        }
                    });

                    ImageView btOpenPartial = v.findViewById(com.syvoria.mysentinel.R.id.mot_butt_open_partial);
                    btOpenPartial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConnectionTaskFragment.connection.ReqOrder = Integer.toString(entry.outputIndex);
                            ConnectionTaskFragment.connection.ReqValue = "2";
                            ConnectionTaskFragment.connection.changeMotore();
                            activity.showProgress("", 0,  false, 4, 0);
                        }
                    });

                    // Scrolls the list so the expanded row is selected.
                    l.setSelection(position);
                }else{
                    //collapse
                    expand_arrow.setImageResource(com.syvoria.mysentinel.R.drawable.ic_expand_arrow);
                    // Collapsing only hides the button row; the listeners set during the expand
                    // stay attached to the hidden buttons.
                    title.setTag(R.string.motor_item_collapsed,true);
                    linearLayout.setVisibility(View.GONE);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    v.setLayoutParams(params);
                    v.requestLayout();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses a generic list layout and sets its title to the outputs caption.
        View rootView = inflater.inflate(com.syvoria.mysentinel.R.layout.info_alarmed_zones_fragment, container, false);
        TextView view = rootView.findViewById(com.syvoria.mysentinel.R.id.infoTitleInt);
        view.setText(com.syvoria.mysentinel.R.string.cmdOutputs);

        return rootView;
    }

    /**
     * Requires the host activity to implement OnOutputListListener and rethrows the
     * ClassCastException with a clearer message. If the context is not an Activity, listener stays
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity =(Activity) context;
            try {
                listener = (OnOutputListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnOutputListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * populated items list
         */
        ArrayList<PanelState.ControlEntry> outputs = ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.OUT);

        // The adapter is built once here and is not rebuilt when the fragment comes back from the
        // background.
        setListAdapter(new OutputAdapter(getActivity(),com.syvoria.mysentinel.R.layout.output_list_item,outputs));

    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id){
        // Commands are sent only while the host reports isConnected; otherwise a short toast
        // appears and nothing is sent.
        if (this.listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
            final MainActivity activity = (MainActivity) getActivity();
            // The tapped position indexes a list fetched again at tap time. It matches the row
            // only if filterItemsByType returns entries in the same order as when the adapter was
            // built.
            handleItemClick(activity,
                    v,
                    position,
                    l,
                    ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.OUT));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * other classes can refresh the output icon
     * of the indicated output entry
     * @param index number to be refreshed
     */

    public void refreshOutputIcon(int index){
        // Scans only the row views that currently exist in the list, reading the entry tag that
        // OutputAdapter put on each text view. Rows without out_text_view are skipped. Rows
        // scrolled out of view get the current icon when getView binds them again.
        for (int i = 0; i < getListView().getChildCount(); i++) {
            View v = getListView().getChildAt(i);
            ImageView output_icon = v.findViewById(com.syvoria.mysentinel.R.id.out_image_view);
            TextView output_text = v.findViewById(com.syvoria.mysentinel.R.id.out_text_view);
            if(output_text != null) {
                PanelState.ControlEntry panelOutput = (PanelState.ControlEntry) output_text.getTag();
                // Only an OUT entry with a matching index is refreshed, and the loop stops at the
                // first match.
                if (panelOutput.outputType == PanelState.OutputType.OUT && panelOutput.outputIndex == index){
                    PanelState.ControlEntry output = ConnectionTaskFragment.zoneModel.findOutput(index, PanelState.OutputType.OUT);
                    // The state is read again from ConnectionTaskFragment.zoneModel, not from the
                    // tagged entry. OUT_OFF gets the off lamp; any other state, OUT_ON included,
                    // gets the lit lamp.
                    int resImage = output.state == PanelState.OutputState.OUT_OFF ?
                            com.syvoria.mysentinel.R.drawable.ic_lampa_spenta :
                            com.syvoria.mysentinel.R.drawable.ic_lampa_accesa;
                    output_icon.setImageResource(resImage);
                    break;
                }
            }

        }
    }

    /**
     * tracks the current activity screen
     */
    @Override
    public void onResume () {
        super.onResume();

        // Records in a static field of ConnectionTaskFragment that the outputs list is the screen
        // showing.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.OUTPUTS_LIST;
    }

    /**
     * Renders the output list items and the section headers
     */

    public static class OutputAdapter extends ArrayAdapter<PanelState.ControlEntry> {

        int layoutRes;
        Context context;
        ArrayList<PanelState.ControlEntry> items;

        OutputAdapter(Context context, int layoutRes, ArrayList<PanelState.ControlEntry> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is never reused: every call inflates a new view, so no state carries
            // over from a previous row.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            // Entries marked sectionHeader are drawn as section headers, with the label as the title.
            if(items.get(position).sectionHeader){

                // Header rows use their own layout and show only the entry label.
                convertView = inflater.inflate(R.layout.layout_section, parent, false);

                ((TextView) convertView.findViewById(R.id.tvSectionTitle)).setText(items.get(position).label);

                return convertView;
            }

            convertView = inflater.inflate(layoutRes, parent, false);

            ImageView output_icon = convertView.findViewById(com.syvoria.mysentinel.R.id.out_image_view);
            TextView output_text = convertView.findViewById(com.syvoria.mysentinel.R.id.out_text_view);
            ImageView expand_arrow = convertView.findViewById(com.syvoria.mysentinel.R.id.command_expand);
            LinearLayout linearLayout = convertView.findViewById(com.syvoria.mysentinel.R.id.motor_buttons_ll);

            // The untagged slot holds the entry for refreshOutputIcon, while the
            // motor_item_collapsed key holds a separate tag, so the two do not overwrite each
            // other.
            output_text.setTag(items.get(position));
            output_text.setText(items.get(position).label);

            switch (items.get(position).outputType){
                case OUT:
                    linearLayout.setVisibility(View.GONE);
                    expand_arrow.setVisibility(View.GONE);
                    int resImage;
                    // With a null or unrecognised state the row returns early and keeps whatever
                    // icon the layout defines.
                    if (items.get(position).state == null) return convertView;
                    switch (items.get(position).state) {
                        case OUT_OFF:
                            resImage = com.syvoria.mysentinel.R.drawable.ic_lampa_spenta;
                            break;
                        case OUT_ON:
                            resImage = com.syvoria.mysentinel.R.drawable.ic_lampa_accesa;
                            break;
                        default:
                            return convertView;
                    }

                    output_icon.setImageResource(resImage);
                    break;

                case SMOKEGEN:
                // Smoke generator and programmed-event rows show only their label, with no icon,
                // arrow or button row.
                case EVPROG:
                    linearLayout.setVisibility(View.GONE);
                    expand_arrow.setVisibility(View.GONE);
                    output_icon.setVisibility(View.GONE);
                    break;
                case MOTOR:
                    output_icon.setVisibility(View.GONE);
                    // The view here is always newly inflated, so the tag is null and every motor
                    // row is drawn collapsed, including a row scrolled back into view after being
                    // expanded.
                    if(output_text.getTag(R.string.motor_item_collapsed) == null){
                        output_text.setTag(R.string.motor_item_collapsed,true);
                    }
                    break;
                default:
                    break;
            }

            return convertView;
        }

    }

    /**
     * Implemented by the host activity so that taps are accepted only while connected.
     */
    public interface OnOutputListListener {
        AppEnums.ConnectionState getConnectionState();

    }
}
