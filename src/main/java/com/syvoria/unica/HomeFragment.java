/*
 * Builds the alarm panel's home screen as a six-page tabbed pager, draws it from the shared static
 * state in ConnectionTaskFragment, and sends commands back through that class's connection object.
 * onCreateView inflates the frame, onViewCreated installs HomePagerAdapter, and instantiateItem
 * inflates each page and wires its buttons. Area buttons pick
 * ConnectionTaskFragment.selectedIndex, then updateHomeButtons redraws the arm, disarm and status
 * controls for that area. The header icon updaters read zoneModel fields and search either a given
 * page view or the whole activity. The host activity must implement OnHomeEventListener, which
 * onAttach checks, and it supplies progress, navigation, connection state and photo count. Calling
 * the remote center needs the CALL_PHONE permission, and PhoneCallListener follows that call
 * through pending and active flags.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.common.ChildIdViewPager;
import com.syvoria.common.ResourceLookup;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.mysentinel.R;

public class HomeFragment extends Fragment {

    /**
     * Host activity, cast in onAttach. Every click handler, navigation call and connection check
     * goes through it, so it must be set before any page is built or clicked.
     */
    private OnHomeEventListener listener;
    /**
     * Pager that holds the six home pages. onViewCreated assigns it, and getViewPager exposes it.
     */
    private ChildIdViewPager viewPager;
    /**
     * Adapter that builds the pages. Its getItemPosition returns POSITION_NONE, so
     * notifyDataSetChanged on it rebuilds every page from the current model.
     */
    private PagerAdapter pagerAdapter;
    /**
     * Container of the per-area status buttons on page 0. It stays null until page 0 is
     * instantiated, and animateView and updateHomeButtons both use it.
     */
    private LinearLayout areaStatLayout;
    /**
     * Button of the area that is currently selected. It is set when page 0 is built and again on
     * each area click, where its old holder gets the unselected background back.
     */
    private Button selectedAreaButton;

    /**
     * Obtained in onCreate and used to start and stop call-state listening around a call to the
     * remote center.
     */
    private TelephonyManager telephonyManager;
    /**
     * Created once in onCreate. The same instance is registered for a call and unregistered when
     * that call ends.
     */
    private PhoneCallListener phoneListener;
    /**
     * Set just before the call intent is launched. It turns into callActive when the phone goes
     * off-hook.
     */
    private boolean callPending = false;
    /**
     * True from off-hook until idle, so only the end of the call this fragment started unregisters
     * the listener.
     */
    private boolean callActive = false;
    /**
     * Remote center number, read from preferences each time page 5 is built. An empty string means
     * none is stored.
     */
    private String vigilPhone;

    /**
     * saveListPosition reads this only when it is non-null.
     */
    private ListView listView;
    /**
     * Restored from and written to the "pos_lv_comm" key of the saved state.
     */
    private int commListPosition;
    /**
     * Restored from and written to the "pos_lv_photo" key. saveListPosition refreshes it from
     * listView.
     */
    private int photoListPosition;
    /**
     * Created in onCreateView on the UI thread, so the delayed expand in the area click handler
     * also runs on that thread.
     */
    private Handler handler;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CALL_PHONE = 1;

    //------------------------------------------------------------------------------------------------------
    //  ESPANDI / COMPRIMI VISTA

    private void animateView(final View viewToAnimate, final String action) {
        // Slides the view vertically by its own height over 100 ms. An "expand" moves it from
        // -height (above) down to 0; any other action moves it from 0 up to -height and hides it.
        // For example, a 200 px tall view expanding starts at -200 and ends at 0. The height is
        // read at call time, so a view that has not been laid out yet (height 0) shows no visible
        // motion.
        TranslateAnimation translate;
        final float dy = viewToAnimate.getHeight();
        // Only the exact string "expand" expands. Every other value, including "collapse", takes
        // the collapse branch.
        if (action.equals("expand")) {
            translate = new TranslateAnimation(0, 0, -dy, 0);
            // The view must be visible before the animation starts, or the sliding-in motion would
            // not be drawn.
            viewToAnimate.setVisibility(View.VISIBLE);
        } else {
            translate = new TranslateAnimation(0, 0, 0, -dy);
            // GONE is set only when the animation ends. Hiding the view before that would cut the
            // collapse motion off at once.
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    viewToAnimate.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // 100 ms equals the delay the area click handler waits before expanding again, so the
        // expand starts once the collapse has finished.
        int animatorDuration = 100;
        translate.setDuration(animatorDuration);
        Interpolator interpolator;
        // AccelerateInterpolator raises progress to the power of twice its factor, so 0.5 gives
        // progress to the power 1, a constant speed.
        interpolator = new AccelerateInterpolator(0.5f);
        translate.setInterpolator(interpolator);
        viewToAnimate.startAnimation(translate);
    }

    // saves the scroll position of the listView
    private void saveListPosition() {
        // Only the photo position is refreshed here. commListPosition keeps the value restored in
        // onCreateView. Called on state save and on every page change.
        if (listView != null) photoListPosition = listView.getFirstVisiblePosition();
    }

    //------------------------------------------------------------------------------------------------------
    //  BUTTONS

    private void setupAreaButtons(View view) {
        // For index 0 to 14 this looks up the button "idArea<n>" and its description view
        // "idArea<n>d" by resource name. Areas with AREA_ACCESS_NO are hidden, and accessible ones
        // are shown with their name. Each button also gets a click handler that moves the
        // selection with a collapse-then-expand animation.
        Button areaButton;
        View areaDescrView;

        // zoneModel.areas is indexed with the same counter, so it needs an entry for every button
        // the layout provides, up to 15.
        for (int areaIx = 0; areaIx < 15; areaIx++) {
            String areaIdRef = "idArea" + areaIx;
            int areaId = ResourceLookup.getResourceId(getActivity(), areaIdRef, "id");
            areaButton = (Button) view.findViewById(areaId);
            // The first missing button ends the whole setup, not just this index, so a later
            // button after a gap gets no text or click handler.
            if (areaButton == null) return;
            // The description view's name is the button's name plus "d". For example, "idArea3"
            // becomes "idArea3d".
            areaIdRef += "d";
            areaId = ResourceLookup.getResourceId(getActivity(), areaIdRef, "id");
            areaDescrView = view.findViewById(areaId);
            // Only the two access values are handled. Any other value leaves both views with the
            // visibility the layout gave them.
            switch (ConnectionTaskFragment.zoneModel.areas[areaIx].access) {
                case AREA_ACCESS_NO:
                    areaButton.setVisibility(View.GONE);
                    areaDescrView.setVisibility(View.GONE);
                    break;
                case AREA_ACCESS_YES:
                    // -1 means no area is selected yet, so the first accessible area claims the
                    // selection. For example, if areas 0 and 1 have no access and area 2 has
                    // access, selectedIndex becomes 2.
                    if (ConnectionTaskFragment.selectedIndex == -1) ConnectionTaskFragment.selectedIndex = areaIx;
                    areaButton.setVisibility(View.VISIBLE);
                    areaButton.setText(" " + ConnectionTaskFragment.zoneModel.areas[areaIx].name + " ");
                    areaDescrView.setVisibility(View.VISIBLE);
                    // The selected area is shown by contrast: its button is transparent and every
                    // other accessible button gets background_color.
                    if (areaIx == ConnectionTaskFragment.selectedIndex)
                        areaButton.setBackgroundColor(Color.TRANSPARENT);
                    else areaButton.setBackgroundColor(getResources().getColor(R.color.background_color));
                    break;
            }

            // The tag carries the area index for the shared click handler, which unboxes it back
            // to an int.
            areaButton.setTag(areaIx);
            areaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Button button;
                    button = (Button) view;
                    final int areaIndex = (int) button.getTag();
                    // A click on the area that is already selected does nothing, so it causes no
                    // animation or redraw.
                    if (ConnectionTaskFragment.selectedIndex == areaIndex) return;
                    // The collapse and the background swap happen at once. selectedIndex is not
                    // changed yet, so the collapsing panel still shows the old area's state.
                    animateView(areaStatLayout, "collapse");
                    button.setBackgroundColor(Color.TRANSPARENT);
                    selectedAreaButton.setBackgroundColor(getResources().getColor(R.color.background_color));
                    selectedAreaButton = button;

                    // Runs 100 ms later, when the collapse animation is over. Only then is the new
                    // index stored, the controls redrawn through activity-wide lookups (null view)
                    // and the panel expanded.
                    Runnable taskCollapse = new Runnable() {
                        public void run() {
                            ConnectionTaskFragment.selectedIndex = areaIndex;
                            updateHomeButtons(null, areaIndex);
                            animateView(areaStatLayout, "expand");
                        }
                    };
                    handler.postDelayed(taskCollapse, 100);
                }
            });
        }
    }

    //-------------------------------------------------------------------------------
    // HISTORY BUTTONS

    // Handles actions displayed on pageAdapter named "Home/History"
    private void setupHistoryButtons(View historyPager) {
        // Wires page 3's history requests: "C" for the complete history, "S" for the system
        // history, and a 1-based area number for each accessible area. When connected, each
        // request shows a spinner, clears the model's busy, ready and eventCount, sets ReqOrder
        // and ReqValue to historyBatchSize, records lastCommand and calls historyRequest. Without
        // a connection it only shows a toast.
        TextView complete = (TextView) historyPager.findViewById(R.id.history_complete);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection state comes from the host. Nothing is sent while disconnected.
                if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                    String msgText = getString(R.string.waitData);
                    listener.showProgress(msgText, ProgressDialog.STYLE_SPINNER, true, 0, 0);
                    // These three model fields are reset before the request, so the incoming batch
                    // is counted from zero.
                    ConnectionTaskFragment.zoneModel.busy = false;
                    ConnectionTaskFragment.zoneModel.ready = false;
                    ConnectionTaskFragment.zoneModel.eventCount = 0;
                    ConnectionTaskFragment.connection.ReqOrder = "C";
                    ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.historyBatchSize;
                    // lastCommand keeps the order just sent, here the same "C".
                    ConnectionTaskFragment.lastCommand = ConnectionTaskFragment.connection.ReqOrder;
                    ConnectionTaskFragment.connection.historyRequest();
                } else
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            }
        });
        TextView system = (TextView) historyPager.findViewById(R.id.history_system);
        system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the complete-history button, with order "S".
                if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                    String msgText = getString(R.string.waitData);
                    listener.showProgress(msgText, ProgressDialog.STYLE_SPINNER, true, 0, 0);
                    ConnectionTaskFragment.zoneModel.busy = false;
                    ConnectionTaskFragment.zoneModel.ready = false;
                    ConnectionTaskFragment.zoneModel.eventCount = 0;
                    ConnectionTaskFragment.connection.ReqOrder = "S";
                    ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.historyBatchSize;
                    ConnectionTaskFragment.lastCommand = ConnectionTaskFragment.connection.ReqOrder;
                    ConnectionTaskFragment.connection.historyRequest();
                } else
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            }
        });
        // Same name-based lookup as setupAreaButtons, using "history_area<n>" and
        // "history_area<n>d".
        View areaDescrView;
        for (int areaIx = 0; areaIx < 15; areaIx++) {
            String areaIdRef = "history_area" + areaIx;
            int areaId = ResourceLookup.getResourceId(getActivity(), areaIdRef, "id");
            TextView textView = (TextView) historyPager.findViewById(areaId);
            // The first missing entry ends the loop and the method.
            if (textView == null) return;
            areaIdRef += "d";
            areaId = ResourceLookup.getResourceId(getActivity(), areaIdRef, "id");
            areaDescrView = historyPager.findViewById(areaId);
            // Only AREA_ACCESS_NO and AREA_ACCESS_YES change visibility. Any other value leaves
            // the layout's default.
            switch (ConnectionTaskFragment.zoneModel.areas[areaIx].access) {
                case AREA_ACCESS_NO:
                    textView.setVisibility(View.GONE);
                    areaDescrView.setVisibility(View.GONE);
                    break;
                case AREA_ACCESS_YES:
                    textView.setVisibility(View.VISIBLE);
                    areaDescrView.setVisibility(View.VISIBLE);
                    textView.setText(ConnectionTaskFragment.zoneModel.areas[areaIx].name);
                    break;
            }
            // The tag holds the 0-based area index. The click handler turns it into the order
            // string.
            textView.setTag(areaIx);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                        String msgText = getString(R.string.waitData);
                        listener.showProgress(msgText, ProgressDialog.STYLE_SPINNER, true, 0, 0);
                        ConnectionTaskFragment.zoneModel.busy = false;
                        ConnectionTaskFragment.zoneModel.ready = false;
                        ConnectionTaskFragment.zoneModel.eventCount = 0;
                        // Areas go on the wire 1-based. For example, index 0 sends "1" and index
                        // 14 sends "15".
                        String hisAreaSend = Integer.toString((int) v.getTag() + 1);
                        ConnectionTaskFragment.connection.ReqOrder = hisAreaSend;
                        ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.historyBatchSize;
                        // Here lastCommand is the area number rather than a letter.
                        ConnectionTaskFragment.lastCommand = hisAreaSend;
                        ConnectionTaskFragment.connection.historyRequest();
                    } else
                        Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Handles actions displayed on pageAdapter named "Home/Images"
    private void setupImagesButton(View imagesPager) {
        // Page 2 has one entry, which opens the photo list with index -1.
        TextView images;
        // show stored photos button
        images = (TextView) imagesPager.findViewById(R.id.ima_photo);
        images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.PHOTO_LIST, -1);
            }
        });
    }

    //-------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores both list positions from the saved state. Both default to 0 when a key is
        // missing or when there is no saved state.
        if (savedInstanceState != null) {
            commListPosition = savedInstanceState.getInt("pos_lv_comm", 0);
            photoListPosition = savedInstanceState.getInt("pos_lv_photo", 0);
        } else {
            commListPosition = 0;
            photoListPosition = 0;
        }

        // new Handler() binds to the looper of the thread that creates it, here the UI thread.
        handler = new Handler();
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.home_web_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the CALL_PHONE request code is handled.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant this repeats the click handler's steps: listen for call state,
                    // mark the call as pending, then start the call. A denial or an empty result
                    // does nothing, so the user has to tap again.
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    callPending = true;
                    // The number is vigilPhone as stored when page 5 was last built.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                    startActivity(callIntent);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast. With any other context, listener stays null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A host that does not implement the interface fails here, with a message naming
                // the activity, instead of failing later on the first click.
                listener = (OnHomeEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHomeEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so registering and unregistering in telephonyManager
        // always refer to the same object.
        phoneListener = new PhoneCallListener(getContext());
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Tracks the call started from page 5. callPending is set by the code that launches the call,
     * OFFHOOK while it is pending makes the call active, and IDLE after that stops listening. An
     * IDLE report while the call is only pending is ignored, so listening continues until the call
     * has gone off-hook and back to idle.
     */
    class PhoneCallListener extends PhoneStateListener {
        Context context = null;

        PhoneCallListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Unregistering only after an active call keeps the listener in place during
                    // the gap between launching the call and the phone going off-hook.
                    if (callActive) {
                        callActive = false;
                        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Going off-hook counts only when this fragment launched a call, so a call
                    // already in progress does not set callActive on its own.
                    if (callPending) {
                        callPending = false;
                        callActive = true;
                    }
                    break;
                // Ringing does not change the flags.
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Redraws the status panel and the global buttons on page 0. With a null view the buttons are
     * found through the activity, as after an area click. Otherwise they are found inside the
     * given page, as while it is being built. The arm, disarm and zone controls are drawn only
     * when areaIx equals ConnectionTaskFragment.selectedIndex. The exception, alarm list, alarm
     * memory and manage buttons are updated in every case.
     */
    public void updateHomeButtons(View view, int areaIx) {
        Button areaStatArmedButton;
        Button areaStatDisarmButton;
        Button areaStatArmPerimButton;
        Button areaStatArmAllButton;
        Button areaStatZoneOkButton;
        Button areaStatExceptionButton;
        Button areaStatAlarmListButton;
        Button areaStatAreeMemAlarmButton;
        TextView emptyListButton;
        Button homeManageButton;

        // A page that is still being built is not yet in the activity's hierarchy, so
        // instantiateItem passes it in. After that, the activity-wide lookup finds the same
        // buttons.
        if (view == null) {
            areaStatArmedButton = (Button) getActivity().findViewById(R.id.homeArmed);
            areaStatDisarmButton = (Button) getActivity().findViewById(R.id.homeDisarm);
            areaStatArmPerimButton = (Button) getActivity().findViewById(R.id.homeArmPerim);
            areaStatArmAllButton = (Button) getActivity().findViewById(R.id.homeArmAll);
            areaStatZoneOkButton = (Button) getActivity().findViewById(R.id.homeZoneOk);
            areaStatExceptionButton = (Button) getActivity().findViewById(R.id.homeException);
            areaStatAlarmListButton = (Button) getActivity().findViewById(R.id.homeAlarmList);
            areaStatAreeMemAlarmButton = (Button) getActivity().findViewById(R.id.homeAreeMemAl);
            homeManageButton = (Button) getActivity().findViewById(R.id.homeManageId);
            emptyListButton = (TextView) getActivity().findViewById(R.id.emptyListAreaId);
        } else {
            areaStatArmedButton = (Button) view.findViewById(R.id.homeArmed);
            areaStatDisarmButton = (Button) view.findViewById(R.id.homeDisarm);
            areaStatArmPerimButton = (Button) view.findViewById(R.id.homeArmPerim);
            areaStatArmAllButton = (Button) view.findViewById(R.id.homeArmAll);
            areaStatZoneOkButton = (Button) view.findViewById(R.id.homeZoneOk);
            areaStatExceptionButton = (Button) view.findViewById(R.id.homeException);
            areaStatAlarmListButton = (Button) view.findViewById(R.id.homeAlarmList);
            areaStatAreeMemAlarmButton = (Button) view.findViewById(R.id.homeAreeMemAl);
            homeManageButton = (Button) view.findViewById(R.id.homeManageId);
            emptyListButton = (TextView) view.findViewById(R.id.emptyListAreaId);
        }

        // If any one of the ten views is missing, for example when page 0 has not been created,
        // the method returns without changing anything.
        if (areaStatArmedButton == null) return;
        if (areaStatDisarmButton == null) return;
        if (areaStatArmPerimButton == null) return;
        if (areaStatArmAllButton == null) return;
        if (areaStatZoneOkButton == null) return;
        if (areaStatExceptionButton == null) return;
        if (areaStatAlarmListButton == null) return;
        if (areaStatAreeMemAlarmButton == null) return;
        if (emptyListButton == null) return;
        if (homeManageButton == null) return;
        // setPadding takes pixels, so these values do not scale with screen density.
        areaStatArmPerimButton.setPadding(4, 13, 4, 10);
        areaStatArmAllButton.setPadding(4, 13, 4, 10);
        areaStatDisarmButton.setPadding(4, 13, 4, 10);
        areaStatExceptionButton.setPadding(4, 13, 4, 10);
        areaStatAlarmListButton.setPadding(4, 13, 4, 10);
        areaStatAreeMemAlarmButton.setPadding(4, 13, 4, 10);
        homeManageButton.setPadding(4, 13, 4, 10);

        // no region set
        if (ConnectionTaskFragment.selectedIndex < 0) {
            areaStatLayout.setVisibility(View.GONE);
            emptyListButton.setText(R.string.emptyListArea);
        }
        // if a region is selected show the description
        else {
            areaStatLayout.setVisibility(View.VISIBLE);
            emptyListButton.setText(R.string.noText);
            // When areaIx is not the selected index, only the panel's visibility and the empty
            // text are set here.
            if (ConnectionTaskFragment.selectedIndex == areaIx) {
                areaStatArmedButton.setVisibility(View.VISIBLE);
                areaStatDisarmButton.setVisibility(View.VISIBLE);
                areaStatArmPerimButton.setVisibility(View.VISIBLE);
                areaStatArmAllButton.setVisibility(View.VISIBLE);
                areaStatZoneOkButton.setVisibility(View.VISIBLE);
                // Armed state of selected area
                if (ConnectionTaskFragment.zoneModel.areas[areaIx].status == PanelState.AreaStatus.AREA_ARMED) {
                    areaStatArmedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_rosso_chiuso_big, 0, 0);
                    areaStatArmedButton.setText(R.string.homeArmedTot);
                    // disarm
                    areaStatDisarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    areaStatDisarmButton.setEnabled(true);
                    // setOnClickListener replaces the handler set by an earlier redraw. Disabled
                    // buttons keep their old handler but receive no clicks.
                    areaStatDisarmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                                // Disarm sends the 1-based index of whatever area is selected at
                                // click time, with value "0". For example, selectedIndex 2 sends
                                // ReqOrder "3". Unlike the arming handlers, it does not record
                                // lastSelected or the last arm order and value.
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                                ConnectionTaskFragment.connection.armArea();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // partial arming
                    areaStatArmPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    areaStatArmPerimButton.setEnabled(false);
                    // total arming
                    areaStatArmAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_disab, 0, 0);
                    areaStatArmAllButton.setEnabled(false);
                } else if (ConnectionTaskFragment.zoneModel.areas[areaIx].status == PanelState.AreaStatus.AREA_DISARMED) {
                    areaStatArmedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_verde_aperto_big, 0, 0);
                    areaStatArmedButton.setText(R.string.homeDisarmed);
                    // disarm
                    areaStatDisarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_disab, 0, 0);
                    areaStatDisarmButton.setEnabled(false);
                    // partial arming
                    areaStatArmPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_ab, 0, 0);
                    areaStatArmPerimButton.setEnabled(true);
                    areaStatArmPerimButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                // Value "1" requests partial arming. The selected area and the
                                // order and value sent are stored before armArea is called, so
                                // lastSelected, lastArmOrder and lastArmValue describe this
                                // request.
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                                ConnectionTaskFragment.lastSelected = ConnectionTaskFragment.selectedIndex;
                                ConnectionTaskFragment.connection.lastArmOrder = ConnectionTaskFragment.connection.ReqOrder;
                                ConnectionTaskFragment.connection.lastArmValue = ConnectionTaskFragment.connection.ReqValue;
                                ConnectionTaskFragment.connection.armArea();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // total arming
                    areaStatArmAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    areaStatArmAllButton.setEnabled(true);
                    areaStatArmAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                // Value "2" requests total arming, with the same bookkeeping as
                                // partial arming.
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(2);
                                ConnectionTaskFragment.lastSelected = ConnectionTaskFragment.selectedIndex;
                                ConnectionTaskFragment.connection.lastArmOrder = ConnectionTaskFragment.connection.ReqOrder;
                                ConnectionTaskFragment.connection.lastArmValue = ConnectionTaskFragment.connection.ReqValue;
                                ConnectionTaskFragment.connection.armArea();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (ConnectionTaskFragment.zoneModel.areas[areaIx].status == PanelState.AreaStatus.AREA_PERIM) {
                    areaStatArmedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_perim_big, 0, 0);
                    areaStatArmedButton.setText(R.string.homeArmedPer);
                    // disarm
                    areaStatDisarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    areaStatDisarmButton.setEnabled(true);
                    areaStatDisarmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                // Same disarm request as in the ARMED branch, order
                                // selectedIndex+1 and value "0".
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                                ConnectionTaskFragment.connection.armArea();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // partial arming
                    areaStatArmPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    areaStatArmPerimButton.setEnabled(false);
                    // total arming
                    areaStatArmAllButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    areaStatArmAllButton.setEnabled(true);
                    areaStatArmAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == AppEnums.ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                // Total arming from the perimeter state. It records the same three
                                // fields as the other arming handlers, only in a different order,
                                // all before armArea.
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(2);
                                ConnectionTaskFragment.connection.lastArmOrder = ConnectionTaskFragment.connection.ReqOrder;
                                ConnectionTaskFragment.connection.lastArmValue = ConnectionTaskFragment.connection.ReqValue;
                                ConnectionTaskFragment.lastSelected = ConnectionTaskFragment.selectedIndex;
                                ConnectionTaskFragment.connection.armArea();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The zone button shows an open or closed door according to armedZones. Any other
                // value keeps the previous icon and text.
                if (ConnectionTaskFragment.zoneModel.areas[areaIx].armedZones == PanelState.AreaArmedZones.AREA_ARMED_ZONES_YES) {
                    areaStatZoneOkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_aperta_big, 0, 0);
                    areaStatZoneOkButton.setText(R.string.homeZoneNok);
                } else if (ConnectionTaskFragment.zoneModel.areas[areaIx].armedZones == PanelState.AreaArmedZones.AREA_ARMED_ZONES_NO) {
                    areaStatZoneOkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_chiusa_big, 0, 0);
                    areaStatZoneOkButton.setText(R.string.homeZoneOk);
                }
            }
        }

        // Global events pageAdapter buttons
        // EXCEPTIONS
        if (ConnectionTaskFragment.zoneModel.anomalyCount > 0) {
            areaStatExceptionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_exception, 0, 0);
            areaStatExceptionButton.setEnabled(true);
        } else {
            areaStatExceptionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_exception_disab, 0, 0);
            areaStatExceptionButton.setEnabled(false);
        }
        areaStatExceptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.ANOMALIES, 0);
            }
        });

        // ALARM LIST
        areaStatAlarmListButton.setEnabled(true);
        areaStatAlarmListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.INFO_ALARMED_ZONE, 0);
            }
        });

        // ALARM MEM
        boolean isAreaMemAlarm = false;
        // Stops at the first of the 15 areas that has any events. zoneModel.areas must hold 15
        // entries here, whatever the layout shows.
        for (int i = 0; i < 15; i++) {
            int areaAlarms = ConnectionTaskFragment.zoneModel.areas[i].eventCount;
            if (areaAlarms > 0) {
                isAreaMemAlarm = true;
                break;
            }
        }

        // The bell is enabled when there are buffered messages or any area has events.
        if (ConnectionTaskFragment.zoneModel.messageBuffer.count > 0 || isAreaMemAlarm) {
            areaStatAreeMemAlarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bell_big, 0, 0);
            areaStatAreeMemAlarmButton.setEnabled(true);
        } else {
            areaStatAreeMemAlarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bell_big_disab, 0, 0);
            areaStatAreeMemAlarmButton.setEnabled(false);
        }
        areaStatAreeMemAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.MEM_ALARM, 0);
            }
        });

        // HOME MANAGE
        if (ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.SMOKEGEN).size() > 0 || listener.getPhotoCount() > 0) {
            homeManageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigate(AppEnums.Screen.MANAGE, 0);
                }
            });
        } else {
            // make button disappear
            homeManageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView. The adapter is attached here, and from then on the pager calls
        // instantiateItem for the pages it needs.
        viewPager = (ChildIdViewPager) view.findViewById(R.id.viewpager2);
        // ChildIdViewPager receives the id of the area button scroller on page 0.
        viewPager.setChildId(R.id.homeAreaButtHSV);
        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        SlidingTabLayout mSlidingTabLayout;
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs2);
        mSlidingTabLayout.setViewPager(viewPager);
        // The page-change listener is registered through the tab layout rather than directly on
        // the pager.
        mSlidingTabLayout.setOnPageChangeListener(new PageChangeListener());
    }

    public ChildIdViewPager getViewPager() {
        // Exposes the pager to outside callers.
        return viewPager;
    }

    public PagerAdapter getPagerAdapter() {
        // Exposes the adapter. Because of POSITION_NONE, a notifyDataSetChanged on it rebuilds
        // every page.
        return pagerAdapter;
    }

    // pageAdapter "Home/System"
    public void setupSystemButtons(View systemPager) {
        // Wires page 4. GSM and zones are always wired with index -1. The utility entry is shown
        // only when at least one of nine model settings is on: credentials, a non-empty
        // userSettings, maintenance, sensor test, siren test, radio com, the two local-user flags,
        // or on-demand.
        TextView button = (TextView) systemPager.findViewById(R.id.sys_gsm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.GSM, -1);
            }
        });
        button = (TextView) systemPager.findViewById(R.id.sys_zone);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.ZONES, -1);
            }
        });
        button = (TextView) systemPager.findViewById(R.id.sys_utility);
        boolean visible = ConnectionTaskFragment.zoneModel.userCredentialsEnabled ||
                !ConnectionTaskFragment.zoneModel.userSettings.isEmpty() ||
                ConnectionTaskFragment.zoneModel.manutEnabled ||
                ConnectionTaskFragment.zoneModel.testSensorEnabled ||
                ConnectionTaskFragment.zoneModel.testSirenEnabled ||
                ConnectionTaskFragment.zoneModel.radioComEnabled ||
                ConnectionTaskFragment.zoneModel.locUsrTastEnabled ||
                ConnectionTaskFragment.zoneModel.locUsrTagEnabled ||
                ConnectionTaskFragment.zoneModel.onDemandEnabled;
        if (visible) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigate(AppEnums.Screen.UTILITY, -1);
                }
            });
        } else {
            // The entry's divider is hidden together with it, so no stray divider is left behind.
            button.setVisibility(View.GONE);
            systemPager.findViewById(R.id.sys_div_utility).setVisibility(View.GONE);
        }
    }

    // pageAdapter "Home/Commands"
    public void setupCommandButtons(View outputsPager) {
        // Wires page 1's four entries: outputs, event programs, motors and smoke generators. Each
        // handler is set first, then the entry and its divider are hidden when filterItemsByType
        // finds no item of that type.
        TextView button = (TextView) outputsPager.findViewById(R.id.cmd_outputs);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.OUTPUTS_LIST, -1);
            }
        });
        // An empty list for a type hides both the entry and its divider.
        if (ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.OUT).size() == 0) {
            button.setVisibility(View.GONE);
            outputsPager.findViewById(R.id.cmd_div_out).setVisibility(View.GONE);
        }
        button = (TextView) outputsPager.findViewById(R.id.cmd_eve_prog);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.EV_PROG_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.EVPROG).size() == 0) {
            button.setVisibility(View.GONE);
            outputsPager.findViewById(R.id.cmd_div_eve).setVisibility(View.GONE);
        }
        button = (TextView) outputsPager.findViewById(R.id.cmd_motors);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.MOTORS_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.MOTOR).size() == 0) {
            button.setVisibility(View.GONE);
            outputsPager.findViewById(R.id.cmd_div_motors).setVisibility(View.GONE);
        }
        button = (TextView) outputsPager.findViewById(R.id.cmd_smoke);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigate(AppEnums.Screen.SMOKE_GEN_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.filterItemsByType(PanelState.OutputType.SMOKEGEN).size() == 0) {
            button.setVisibility(View.GONE);
            outputsPager.findViewById(R.id.cmd_div_smoke).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks HOME as the current screen in the shared state each time the fragment resumes.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.HOME;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //   ICONE HEADER HOME
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void updateBatteryIcon(View view) {
        // Maps the six battery levels to icons and always makes the icon visible. With a null view
        // the icon is found through the activity; otherwise it is found in the given page.
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusBattery);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusBattery);
        if (imageView == null) return;
        imageView.setVisibility(View.VISIBLE);
        // Only the six listed levels set an image. Any other value leaves the icon from the layout
        // or from the last update.
        switch (ConnectionTaskFragment.zoneModel.batteryLevel) {
            case BATT_ABSENT:
                imageView.setImageResource(R.drawable.ic_batt_off);
                break;
            case BATT_DEAD:
                imageView.setImageResource(R.drawable.ic_batt_guasta);
                break;
            case BATT_LEV_1:
                imageView.setImageResource(R.drawable.ic_batt_l1);
                break;
            case BATT_LEV_2:
                imageView.setImageResource(R.drawable.ic_batt_l2);
                break;
            case BATT_LEV_3:
                imageView.setImageResource(R.drawable.ic_batt_l3);
                break;
            case BATT_GOOD:
                imageView.setImageResource(R.drawable.ic_batt_l4);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any progress indicator is hidden through the host first. The photo position is then
        // refreshed before both positions are written under the keys that onCreateView reads back.
        listener.hideProgress();
        saveListPosition();
        outState.putInt("pos_lv_comm", commListPosition);
        outState.putInt("pos_lv_photo", photoListPosition);
        super.onSaveInstanceState(outState);
    }

    public void updatePowerIcon(View view) {
        // Two power states select the on or off icon, and the icon is always made visible. The
        // view lookup works the same way as in the battery update.
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusPower);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusPower);
        if (imageView == null) return;
        imageView.setVisibility(View.VISIBLE);
        switch (ConnectionTaskFragment.zoneModel.powerState) {
            case OFF:
                imageView.setImageResource(R.drawable.ic_power_off);
                break;
            case ON:
                imageView.setImageResource(R.drawable.ic_power_on);
                break;
        }
    }

    /**
     * Maps GSM_1 to GSM_6 onto the off icon and then five signal icons, l1 to l5. GSM_NO_ICON
     * hides the view. Visibility is set in each case, unlike the battery and power icons.
     */
    public void updateGsmIcon(View view) {
        ImageView imageView;
        if (view == null) {
            // Only the GSM update checks getActivity() for null before a lookup without a view.
            if (getActivity() == null) return;
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusGsm);
        } else
            imageView = (ImageView) view.findViewById(R.id.homeStatusGsm);

        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.gsmLevel) {
            case GSM_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case GSM_1:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_gsm_off);
                break;
            case GSM_2:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_gsm_l1);
                break;
            case GSM_3:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_gsm_l2);
                break;
            case GSM_4:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_gsm_l3);
                break;
            case GSM_5:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_gsm_l4);
                break;
            case GSM_6:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_gsm_l5);
                break;
        }
    }

    /**
     * Only visibility changes here. The image itself comes from the layout.
     */
    public void updateConnectionIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusConnection);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusConnection);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.connectionIcon) {
            case CONNECTION_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case CONNECTION_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows or hides the maintenance icon from maintenanceIcon. Any other value leaves its
     * visibility unchanged.
     */
    public void updateMaintenanceIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusMainitenance);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusMainitenance);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.maintenanceIcon) {
            case MAINTENANCE_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case MAINTENANCE_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows or hides the alarm memory icon from memoryIcon. This is separate from the bell button,
     * which is driven by messages and per-area events.
     */
    public void updateMemAlarmIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusMemAll);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusMemAll);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.memoryIcon) {
            case MEM_AL_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case MEM_AL_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows or hides the assistance icon from assistanceIcon. The view lookup works the same way
     * as in the other header updates.
     */
    public void updateAssistanceIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusAssistance);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusAssistance);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.assistanceIcon) {
            case ASSISTANCE_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case ASSISTANCE_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows or hides the disabled-devices icon from disabledIcon.
     */
    public void updateDisabledZonesIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusDisabledZones);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusDisabledZones);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.disabledIcon) {
            case DISABLED_DEVICES_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case DISABLED_DEVICES_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows or hides the excluded-zones icon from excludedIcon.
     */
    public void updateExcludedZonesIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusExcludedZones);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusExcludedZones);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.excludedIcon) {
            case EXCLUDED_ZONES_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case EXCLUDED_ZONES_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows or hides the messages icon from messagesIcon. instantiateItem calls it last of the ten
     * header updates for page 0.
     */
    public void updateMessagesIcon(View view) {
        ImageView imageView;
        if (view == null)
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusMessage);
        else
            imageView = (ImageView) view.findViewById(R.id.homeStatusMessage);
        if (imageView == null) return;
        switch (ConnectionTaskFragment.zoneModel.messagesIcon) {
            case MESSAGES_NO_ICON:
                imageView.setVisibility(View.GONE);
                break;
            case MESSAGES_YES:
                imageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------------------

    public interface OnHomeEventListener {
        /**
         * Every caller in this class passes a spinner style, indeterminate true, and 0 for the
         * last two values.
         */
        void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);

        /**
         * Called from onSaveInstanceState before the positions are saved.
         */
        void hideProgress();

        /**
         * Page entries pass -1 as the index, and the home status buttons pass 0.
         */
        void navigate(AppEnums.Screen screen, int index);

        /**
         * Checked before every history, arm or disarm request. Only isConnected lets a request
         * through.
         */
        AppEnums.ConnectionState getConnectionState();

        /**
         * Together with SMOKEGEN outputs, this decides whether the manage button is wired or
         * hidden.
         */
        int getPhotoCount();
    }

    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // radiocom is true only while page 5, the remote center page, is selected. The options
            // menu is then invalidated so it is rebuilt with the new flag.
            ConnectionTaskFragment.zoneModel.radiocom = (position == 5);
            HomeFragment.this.getActivity().invalidateOptionsMenu();
            saveListPosition();
        }
    }

    /**
     * Builds the six fixed pages. Each page's view is also the key object the pager keeps, so
     * identity alone matches a page to its view.
     */
    private class HomePagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // pages are always recreated
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The page count is fixed at 6, matching the cases in getPageTitle and
            // instantiateItem.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages 4 and 5 are upper-cased, while the others use their strings as stored. A
            // position outside 0 to 5 returns an empty title.
            int resIdName;
            String titleName = "";
            switch (position) {
                case 0:
                    resIdName = R.string.barHome;
                    titleName = HomeFragment.this.getString(resIdName);
                    break;
                case 1:
                    resIdName = R.string.barCommands;
                    titleName = HomeFragment.this.getString(resIdName);
                    break;
                case 2:
                    resIdName = R.string.barImages;
                    titleName = HomeFragment.this.getString(resIdName);
                    break;
                case 3:
                    resIdName = R.string.barHistory;
                    titleName = HomeFragment.this.getString(resIdName);
                    break;
                case 4:
                    resIdName = R.string.history_system;
                    titleName = HomeFragment.this.getString(resIdName).toUpperCase();
                    break;
                case 5:
                    resIdName = R.string.security_company;
                    titleName = HomeFragment.this.getString(resIdName).toUpperCase();
                    break;
            }
            return titleName;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates the layout for the position, wires it, tags it and adds it to the
            // container. A position outside 0 to 5 leaves thisPager null, so nothing is added and
            // null is returned.
            View thisPager = null;
            LayoutInflater inflater = HomeFragment.this.getActivity().getLayoutInflater();
            switch (position) {
                case 0:
                    // Home
                    thisPager = inflater.inflate(R.layout.home_web_pager, container, false);
                    // linear layout containing the area stat buttons
                    areaStatLayout = (LinearLayout) thisPager.findViewById(R.id.layout_area_stat);
                    // add click listener to the area buttons
                    setupAreaButtons(thisPager);
                    // set the selected button
                    if (ConnectionTaskFragment.selectedIndex >= 0) {
                        // The selected button is found with the same name pattern. For example,
                        // selectedIndex 4 looks up "idArea4".
                        String refId = "idArea" + ConnectionTaskFragment.selectedIndex;
                        int id = ResourceLookup.getResourceId(HomeFragment.this.getActivity(), refId, "id");
                        selectedAreaButton = (Button) thisPager.findViewById(id);
                    }
                    // The page is not yet added to the container, so the lookups must search
                    // thisPager and not the activity.
                    updateHomeButtons(thisPager, ConnectionTaskFragment.selectedIndex);
                    updateBatteryIcon(thisPager);
                    updatePowerIcon(thisPager);
                    updateGsmIcon(thisPager);
                    updateConnectionIcon(thisPager);
                    updateMaintenanceIcon(thisPager);
                    updateMemAlarmIcon(thisPager);
                    updateAssistanceIcon(thisPager);
                    updateDisabledZonesIcon(thisPager);
                    updateExcludedZonesIcon(thisPager);
                    updateMessagesIcon(thisPager);
                    break;
                case 1:
                    // Commands
                    thisPager = inflater.inflate(R.layout.outputs_web_pager, container, false);
                    setupCommandButtons(thisPager);
                    break;
                case 2:
                    // Images
                    thisPager = inflater.inflate(R.layout.images_web_pager, container, false);
                    setupImagesButton(thisPager);
                    break;
                case 3:
                    // History
                    thisPager = inflater.inflate(R.layout.history_web_pager, container, false);
                    setupHistoryButtons(thisPager);
                    break;
                case 4:
                    // System
                    thisPager = inflater.inflate(R.layout.system_web_pager, container, false);
                    setupSystemButtons(thisPager);
                    break;
                case 5:
                    // Remote center
                    thisPager = inflater.inflate(R.layout.vigil_web_pager, container, false);
                    // The cancel entry, the on-demand divider and the on-demand row are always
                    // hidden on this page.
                    TextView permButton = (TextView) thisPager.findViewById(R.id.rem_center_cancel_id);
                    LinearLayout llBut = (LinearLayout) thisPager.findViewById(R.id.rem_center_ondemand_ll);
                    permButton.setVisibility(View.GONE);
                    thisPager.findViewById(R.id.rem_center_ondemand_div).setVisibility(View.GONE);
                    llBut.setVisibility(View.GONE);
                    // Each device has its own preferences file, named by deviceIndex. For example,
                    // a deviceIndex of 42 reads "device_data_42".
                    String vigilDataPrefs = "device_data_" + ConnectionTaskFragment.deviceIndex;
                    SharedPreferences vigilData = HomeFragment.this.getActivity().getSharedPreferences(vigilDataPrefs, Activity.MODE_PRIVATE);
                    TextView textView = (TextView) thisPager.findViewById(R.id.rem_center_subname);
                    textView.setText(vigilData.getString("vigil_name", "-"));
                    textView = (TextView) thisPager.findViewById(R.id.rem_center_phone_sub);
                    // vigilPhone is overwritten each time this page is built. A missing key gives
                    // "", which is shown as "-".
                    vigilPhone = vigilData.getString("vigil_phone", "");
                    textView.setText(vigilPhone.length() == 0 ? "-" : vigilPhone);
                    llBut = (LinearLayout) thisPager.findViewById(R.id.rem_center_phone_ll);
                    llBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no stored number the user gets a toast. Otherwise the call
                            // needs CALL_PHONE first.
                            if (vigilPhone.length() > 0) {
                                if (ContextCompat.checkSelfPermission(HomeFragment.this.getActivity(), Manifest.permission.CALL_PHONE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                    // The fragment's own requestPermissions is used so the answer
                                    // comes back to onRequestPermissionsResult, which places the
                                    // call if permission is granted.
                                    HomeFragment.this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
                                } else {
                                    // Listening starts and callPending is set before the call is
                                    // launched, so the off-hook transition is seen as this
                                    // fragment's call.
                                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                                    callPending = true;
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                                    HomeFragment.this.startActivity(callIntent);
                                }
                            } else {
                                Toast.makeText(HomeFragment.this.getContext(), R.string.sumPhoneNumber, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    break;
            }
            if (thisPager != null) {
                // Each page is tagged with its position minus 100. For example, page 2 gets -98.
                thisPager.setTag(position - 100);
                container.addView(thisPager);
            }
            return thisPager;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object given back is the view that instantiateItem returned, so it can be
            // removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Matches by identity, because instantiateItem returns the page view itself as the
            // key.
            return arg1 == arg0;
        }
    }
}
