/*
 * Lists the panel's zones from the shared ConnectionTaskFragment.zoneModel.zones, showing only
 * entries whose access is ZONE_ACCESS_SI, each with icons for enabled state, open level and armed
 * state. ZonesAdapter maps visible row positions to zone indexes and tags each row with that
 * index. Tapping a row while connected writes a toggle request into the shared connection's
 * ReqOrder and ReqValue and opens a confirmation dialog; confirming shows progress and calls
 * enableInputRf or enableInput depending on the rfMode of that tap. refreshList and refreshItem
 * let the host redraw after zones change.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.syvoria.mysentinel.R;

public class AlarmedZonesFragment extends android.support.v4.app.ListFragment {

    /**
     * Set by the last row tap and read when the dialog is confirmed, so it selects the send path
     * for the request that tap prepared.
     */
    private boolean  rfMode;
    private OnZonesListListener zonesListener;
    private ZonesAdapter zonesAdapter;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Without a connection only a short toast is shown and no request fields are changed.
        if (zonesListener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
            // The tag is the zone index that getView stored for this row.
            int index = (int) ((ImageView) v.findViewById(R.id.zoneEnable)).getTag();
            // Tags from 104 upwards belong to radio zones
            if(index<104)
            {
                rfMode = false;
            }
            else
            {
                rfMode = true;
                // E.g. tag 105 becomes index 1 with rfMode true, so ReqOrder below becomes "2";
                // tag 3 gives ReqOrder "4".
                index -= 104;
            }
            // The zone is looked up by the unreduced tag: an Integer's hashCode is its value, so
            // tag 105 reads zones.get(105).
            if (ConnectionTaskFragment.zoneModel.zones.get(((ImageView) v.findViewById(R.id.zoneEnable)).getTag().hashCode()).zoneEnable == PanelState.ZoneEnable.ZONE_ENABLE_YES) {
                // An enabled zone gets request value 0 and any other gets 1; the order is the
                // one-based number in both cases.
                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(1 + index);
                ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
            } else {
                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(1 + index);
                ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
            }
            // Nothing is sent until the dialog's positive button; a later tap overwrites ReqOrder,
            // ReqValue and rfMode first.
            showConfirmDialog();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter holds the shared zones list itself, so this redraws the rows from whatever that
     * list now contains.
     */
    public void refreshList(){
        zonesAdapter.notifyDataSetChanged();
    }

    /**
     * Only rows currently on screen are checked, matched by their zone index tag; a zone scrolled
     * away or hidden is left for the next getView. The first match is redrawn and the method
     * returns.
     */
    public void refreshItem(int zoneToUpdate) {

        for (int i = 0; i < getListView().getChildCount(); i++) {
            View child = getListView().getChildAt(i);
            ImageView zoneIcon = (ImageView) child.findViewById(R.id.zoneEnable);
            ImageView accessZoneIcon = (ImageView) child.findViewById(R.id.zoneOpen);
            ImageView armedZoneIcon = (ImageView) child.findViewById(R.id.zoneArmed);
            if ((int) zoneIcon.getTag() != zoneToUpdate)
                continue;
            else {
                // Same icon rules as getView, except that an unknown level or armed state only
                // hides the icon without resetting its image.
                if (ConnectionTaskFragment.zoneModel.zones.get(zoneToUpdate).zoneEnable == PanelState.ZoneEnable.ZONE_ENABLE_YES) {
                    zoneIcon.setImageResource(R.drawable.ic_stato_zona_chiuso);
                    if (ConnectionTaskFragment.zoneModel.zones.get(zoneToUpdate).level == PanelState.ZoneLevel.ZONE_HIGH) {
                        accessZoneIcon.setImageResource(R.drawable.ic_porta_aperta);
                        accessZoneIcon.setVisibility(View.VISIBLE);
                    } else if (ConnectionTaskFragment.zoneModel.zones.get(zoneToUpdate).level == PanelState.ZoneLevel.ZONE_LOW) {
                        accessZoneIcon.setImageResource(R.drawable.ic_porta_chiusa);
                        accessZoneIcon.setVisibility(View.VISIBLE);
                    } else
                        accessZoneIcon.setVisibility(View.INVISIBLE);

                    if (ConnectionTaskFragment.zoneModel.zones.get(zoneToUpdate).active == PanelState.ZoneActive.ZONE_ACTIVE_YES) {
                        armedZoneIcon.setImageResource(R.drawable.ic_lucchetto_rosso_chiuso);
                        armedZoneIcon.setVisibility(View.VISIBLE);
                    } else if (ConnectionTaskFragment.zoneModel.zones.get(zoneToUpdate).active == PanelState.ZoneActive.ZONE_ACTIVE_NO) {
                        armedZoneIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                        armedZoneIcon.setVisibility(View.VISIBLE);

                    } else
                        armedZoneIcon.setVisibility(View.INVISIBLE);

                } else {
                    zoneIcon.setImageResource(R.drawable.ic_stato_zona_aperto);
                    accessZoneIcon.setImageResource(R.drawable.ic_disabled_zones);
                    accessZoneIcon.setVisibility(View.VISIBLE);
                    armedZoneIcon.setVisibility(View.INVISIBLE);
                }
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment expects the returned layout to contain a ListView with the id
        // android.R.id.list; attachToRoot is false because the framework adds the view itself.
        View v = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        TextView text = v.findViewById(R.id.infoTitleInt);
        text.setText(R.string.barZones);
        return v;
    }

    public interface OnZonesListListener {
        /**
         * Called here only with an empty message and indeterminate progress, just before a zone
         * request is sent.
         */
        void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);

        /**
         * Checked on each row tap to decide between preparing a request and showing a toast.
         */
        AppEnums.ConnectionState getConnectionState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A host that does not implement OnZonesListListener fails attachment here.
                zonesListener = (OnZonesListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnZonesListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // zoneModel must be set before this fragment is created; the adapter keeps the same list,
        // so in-place changes show after a refresh.
        zonesAdapter = new ZonesAdapter(getActivity(), R.layout.zones_list_item, ConnectionTaskFragment.zoneModel.zones);
        setListAdapter(zonesAdapter);
    }

    /**
     * Only zones whose access is ZONE_ACCESS_SI get a row. The counting helpers count the other
     * zones, which are the hidden ones.
     */
    public class ZonesAdapter extends ArrayAdapter<PanelState.ZoneEntry> {

        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView openIcon;
            ImageView armedIcon;
            ImageView enableIcon;
            TextView nameText;
        }

        Context context;
        int layoutRes;
        ArrayList<PanelState.ZoneEntry> zones;

        ZonesAdapter(Context context, int layoutRes, ArrayList<PanelState.ZoneEntry> zones) {
            super(context, layoutRes, zones);
            this.layoutRes = layoutRes;
            this.context = context;
            this.zones = zones;
        }

        /**
         * Counts entries without ZONE_ACCESS_SI across the whole list, for getCount.
         */
        private int countHiddenZones() {
            int counter = 0;

            for (int i = 0; i < zones.size(); i++) {
                if (zones.get(i).access != PanelState.ZoneAccess.ZONE_ACCESS_SI)
                    counter++;
            }
            return counter;
        }

        /**
         * Counts hidden entries from index 0 through zoneNumber inclusive.
         */
        private int countHiddenUpTo(int zoneNumber) {
            int counter = 0;

            for (int i = 0; i <= zoneNumber; i++) {
                if (zones.get(i).access != PanelState.ZoneAccess.ZONE_ACCESS_SI)
                    counter++;
            }
            return counter;
        }

        /**
         * Turns a visible row position into a zones index: it counts hidden entries at or before
         * the position, then walks forward one entry per pass, where a pass landing on a hidden
         * entry does not count, until that many visible entries are passed. E.g. access [SI, NO,
         * NO, SI] and position 1: one hidden up to index 1; the walk hits index 2 (hidden) then 3
         * (visible), so the result is 3.
         */
        private int toListIndex(int index) {
            int hiddenCount = countHiddenUpTo(index);

            int sum = 0;
            for (int i = 0; i < hiddenCount; i++) {
                if (zones.get(index + ++sum).access != PanelState.ZoneAccess.ZONE_ACCESS_SI)
                    i--;
            }
            sum = index + sum;
            return sum;
        }

        @Override
        public int getCount() {
            // E.g. ten zones with three hidden give seven rows.
            return (zones.size() - countHiddenZones());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // From here on, position is an index into zones rather than a row number.
            position = toListIndex(position);

            if (convertView == null) {
                // The context must be an Activity; onCreate passes getActivity().
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);

                holder = new ViewHolder();
                holder.openIcon = convertView.findViewById(R.id.zoneOpen);
                holder.armedIcon = convertView.findViewById(R.id.zoneArmed);
                holder.enableIcon = convertView.findViewById(R.id.zoneEnable);
                holder.nameText = convertView.findViewById(R.id.zoneName);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            PanelState.ZoneEntry zoneEntry = zones.get(position);

            holder.nameText.setText(zoneEntry.name);

            // For enabled zones the open icon follows level and the armed icon follows active; any
            // other value hides the icon but still resets its image, so a recycled row shows no
            // stale state.
            if (zoneEntry.zoneEnable == PanelState.ZoneEnable.ZONE_ENABLE_YES) {
                if (zoneEntry.level == PanelState.ZoneLevel.ZONE_HIGH) {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_aperta);
                    holder.openIcon.setVisibility(View.VISIBLE);
                } else if (zoneEntry.level == PanelState.ZoneLevel.ZONE_LOW) {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                    holder.openIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                    holder.openIcon.setVisibility(View.INVISIBLE);
                }

                if (zoneEntry.active == PanelState.ZoneActive.ZONE_ACTIVE_YES) {
                    holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_rosso_chiuso);
                    holder.armedIcon.setVisibility(View.VISIBLE);
                } else if (zoneEntry.active == PanelState.ZoneActive.ZONE_ACTIVE_NO) {
                    holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                    holder.armedIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                    holder.armedIcon.setVisibility(View.INVISIBLE);
                }
                holder.enableIcon.setImageResource(R.drawable.ic_stato_zona_chiuso);
            } else {
                // A zone that is not enabled shows the disabled icon in the open slot and hides
                // the armed icon.
                holder.openIcon.setImageResource(R.drawable.ic_disabled_zones);
                holder.openIcon.setVisibility(View.VISIBLE);
                holder.armedIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                holder.armedIcon.setVisibility(View.INVISIBLE);
                holder.enableIcon.setImageResource(R.drawable.ic_stato_zona_aperto);
            }
            // The selection handler and refreshItem read this tag as the zone index, and 104
            // and above selects the radio path.
            holder.enableIcon.setTag(position);
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the shared currentListType names the zones screen again.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.ZONES;
    }

    private void showConfirmDialog() {

        // One listener serves both buttons; only BUTTON_POSITIVE acts, so the negative button just
        // dismisses.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Progress is shown before the request goes out.
                        zonesListener.showProgress("", 0, true, 0, 0);
                        // rfMode comes from the tap that opened this dialog and picks the radio or
                        // wired send call.
                        if(AlarmedZonesFragment.this.rfMode)
                            ConnectionTaskFragment.connection.enableInputRf();
                        else
                            ConnectionTaskFragment.connection.enableInput();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.titleZoneConfirm));
        builder.setMessage(getString(R.string.confirm_action)).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }
}
