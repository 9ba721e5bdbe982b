/*
 * Shows a device's saved SMS command buttons on swipeable tabs and turns a tap on a button into a
 * prefilled text message. onCreateView reads the three button lists for the current device from
 * SharedPreferences as Gson JSON into the shared ConnectionTaskFragment.buttons, and onViewCreated
 * then attaches SmsPagerAdapter, which builds a list page for each tab from those lists. A tap
 * builds the command string in sendCommand and hands it to the SMS app. A long press stores the
 * row index in ConnectionTaskFragment.editIndex and offers edit or delete. Editing puts the chosen
 * object into a shared slot and asks the host activity to navigate, and the host later calls a
 * save method that adds or replaces the entry and writes the list back.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvoria.common.SlidingTabLayout;
import com.syvoria.mysentinel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shares its state through static fields of ConnectionTaskFragment: deviceIndex, deviceModel,
 * buttons and editIndex, plus commandQueue, alarmStore and dataCache, which carry the button being
 * added or edited to and from the add screens.
 */
public class HomeSmsFragment extends Fragment {

    /**
     * Set in onAttach from the host activity. Every navigate call from this fragment passes -1 as
     * the value, and the edit or add mode is carried by editIndex instead.
     */
    private OnSmsButtonListener    	listener;

    /**
     * A new adapter is created each time its page is built, but each one wraps the same shared
     * list. The save and delete methods notify whichever instance was built last.
     */
    private OutSmsAdapter           outSmsAdapter;
    private HomeSmsAdapter          homeSmsAdapter;
    private PhotoSmsAdapter         photoAdapter;

    /**
     * Used by onViewCreated for the adapter and the tab strip, and left public so other classes
     * can reach it.
     */
    public ViewPager                pager;          // view pager for tabs

    /**
     * Starts false and changes only in onPageSelected, and only on models other than "One". There
     * it becomes true exactly when page index 3 is selected.
     */
    public boolean                  onGsmPage;      // true if GSM page is displayed

    /**
     * The save methods reassign this to the file of the current deviceIndex. confirmDelete writes
     * through whatever file it was last set to.
     */
    private SharedPreferences       prefs;          // user preferences
    /**
     * Read once when the view is created. The empty default gives the URI "sms:", so the SMS app
     * opens with no recipient.
     */
    private String                  phoneNumber;    // phone number to send commands to
    private String                  unitPrefix;     // prefix for SMS commands
    private String                  unitLabel;      // unit label
    private SmsPagerAdapter         pagerAdapter;
    /**
     * Set true just before a home, output or photo command is sent, but not by the GSM query. It
     * is reset only when the view is created or through setSending.
     */
    private boolean                 sending;        // true=command being sent to device

    /**
     * Chooses the branch of sendCommand. For SIM the index is ignored and no prefix is added.
     */
    public enum SmsSendType {
        HOME_SEND,
        OUT_SEND,
        SIM,
        PHOTO_REQ
    }

    /**
     * The host activity must implement this interface, or onAttach throws a ClassCastException.
     */
    public interface OnSmsButtonListener {
        void navigate(AppEnums.Screen id, int value);
    }

    // Creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        // saved buttons are stored per device
        String key = "device_data_" + ConnectionTaskFragment.deviceIndex;
        // There is one preferences file per device. For example, deviceIndex 2 reads the file
        // "device_data_2".
        prefs = getActivity().getSharedPreferences(key, Activity.MODE_PRIVATE);

        // Load saved buttons only when not restoring from a saved state
        if (saved == null) {
            // A fresh SavedState replaces the lists of any device shown before. A key missing from
            // the file leaves that list exactly as SavedState creates it.
            ConnectionTaskFragment.buttons = new com.syvoria.unica.SavedState();
            // On recreation from a saved state, the in-memory ConnectionTaskFragment lists are kept as they are
            // and not reloaded from preferences.
            if (prefs.contains("PhotoButtonArray")) {
                // Each key is read only after contains() confirms it exists, so a device with no
                // saved buttons of that kind skips the parse.
                String record = prefs.getString("PhotoButtonArray", null);
                CredentialsHolder[] array = new Gson().fromJson(record, CredentialsHolder[].class);
                // Arrays.asList returns a fixed-size view. Copying it into an ArrayList is what
                // lets the save and delete methods add and remove entries later.
                List<CredentialsHolder> loaded = Arrays.asList(array);
                ConnectionTaskFragment.buttons.photoSmsButtons = new ArrayList<CredentialsHolder>(loaded);
            }
            if (prefs.contains("OutSmsButtonArray")) {
                String record = prefs.getString("OutSmsButtonArray", null);
                SettingsHolder[] array = new Gson().fromJson(record, SettingsHolder[].class);
                List<SettingsHolder> loaded = Arrays.asList(array);
                ConnectionTaskFragment.buttons.outSmsButtons = new ArrayList<SettingsHolder>(loaded);
            }
            if (prefs.contains("HomeSmsButtonArray")) {
                String record = prefs.getString("HomeSmsButtonArray", null);
                StatusText[] array = new Gson().fromJson(record, StatusText[].class);
                List<StatusText> loaded = Arrays.asList(array);
                ConnectionTaskFragment.buttons.homeSmsButtons = new ArrayList<StatusText>(loaded);
            }
        }

        // find phone number
        phoneNumber = prefs.getString(getActivity().getString(R.string.keyPhoneNumber), "");

        // find prefix and unit label
        unitPrefix = ConnectionTaskFragment.deviceUsers[ConnectionTaskFragment.deviceIndex];
        // deviceUsers supplies the prefix and devicePasswords the label. Both are read only when
        // the view is created, so sendCommand does not see a later change of deviceIndex until the
        // view is recreated.
        unitLabel = ConnectionTaskFragment.devicePasswords[ConnectionTaskFragment.deviceIndex];

        // no command sent
        sending = false;

        // inflate the layout for this fragment
        return inflater.inflate(R.layout.home_sms_fragment, container, false);

    }

    // Pager adapter for the SMS tabs
    class SmsPagerAdapter extends PagerAdapter {

        private View currentView;

        @Override
        public int getCount( ) {
            // Model "One" gets two pages (home and photo). Every other model gets four (home,
            // outputs, photo and GSM), and getPageTitle and instantiateItem use the same split.
            if (ConnectionTaskFragment.deviceModel.equals("One"))
                 return 2;
            else
                return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the View itself that instantiateItem returns, so an identity
            // check is enough.
            return object == view;
        }

        @Override
        public int getItemPosition (Object object) {
            // Reporting every page as gone makes notifyDataSetChanged, called in confirmDelete,
            // destroy and rebuild all pages. Their lists and empty labels are then built again
            // from the current shared lists.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the model's page range keeps this empty title.
            String str = "";
            if (ConnectionTaskFragment.deviceModel.equals("One")) {
                switch (position) {
                    case 0:
                        str =  getString(R.string.barHome);
                        break;
                    case 1:
                        str =  getString(R.string.barPhoto);
                        break;
                }
            }
            else {
                switch (position) {
                    case 0:
                        str = getString(R.string.barHome);
                        break;
                    case 1:
                        str = getString(R.string.barCommands);
                        break;
                    case 2:
                        str = getString(R.string.barPhoto);
                        break;
                    case 3:
                        str = getString(R.string.barGsm);
                        break;
                }
            }
            return str;
        }

        @Override
        public Object instantiateItem (ViewGroup container, int position) {
            // While the fragment is detached there is no activity to inflate with, so no page is
            // built or added.
            FragmentActivity activity = getActivity();
            if (activity == null)
                return null;
            LayoutInflater inflater = activity.getLayoutInflater();
            // v stays null for a position that matches no case, and then nothing is added to the
            // container.
            View v = null;
            if (ConnectionTaskFragment.deviceModel.equals("One")) {
                switch (position) {
                    case 0:
                        v = createHomePage(container, inflater);
                        break;
                    case 1:
                        v = createPhotoPage(container, inflater);
                        break;
                }
            }
            else {
                switch (position) {
                    case 0:
                        v = createHomePage(container, inflater);
                        break;
                    case 1:
                        v = createOutPage(container, inflater);
                        break;
                    case 2:
                        v = createPhotoPage(container, inflater);
                        break;
                    case 3:
                        v = createGsmPage(container, inflater);
                        break;
                }
            }
            if (v != null)
                 container.addView(v);
            return v;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public void setPrimaryItem (ViewGroup container, int position, Object view) {
            // Records the page on screen. addButton and confirmDelete look up that page's empty
            // label through this field.
            currentView = (View) view;
        }

        View getCurrentView() { return currentView; }

    }

    /**
     * The empty label doubles as an add button. Tapping it resets commandQueue and sets editIndex
     * to -1, so saveHomeSmsButton appends rather than replaces.
     */
    private View createHomePage(ViewGroup container, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.home_sms_pager, container, false);

        TextView empty = (TextView) v.findViewById(android.R.id.empty);
        // Visibility is decided only when the page is built. Later it changes only when
        // confirmDelete adjusts it or the page is rebuilt.
        if (ConnectionTaskFragment.buttons.homeSmsButtons.size() > 0)
            empty.setVisibility(View.GONE);
        else
            empty.setVisibility(View.VISIBLE);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new StatusText gives the add screen an empty object to fill, in place of any
                // button edited earlier.
                ConnectionTaskFragment.commandQueue = new StatusText();
                ConnectionTaskFragment.editIndex = -1;
                listener.navigate(AppEnums.Screen.ADD_HOME_SMS_BUTTON, -1);
            }
        });

        // The adapter wraps the shared list itself. An add, set or remove on
        // buttons.homeSmsButtons appears after notifyDataSetChanged without building a new
        // adapter.
        homeSmsAdapter = new HomeSmsAdapter(getActivity(), R.layout.output_list_item, ConnectionTaskFragment.buttons.homeSmsButtons);
        ListView list = (ListView) v.findViewById( R.id.listViewHomeSms );
        list.setAdapter( homeSmsAdapter );
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The flag is raised before sendCommand starts the SMS activity, so it is already
                // true when this fragment pauses.
                sending = true;
                sendCommand(SmsSendType.HOME_SEND, index);
            }
        });
        list.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Stored before the dialog is shown, because the dialog and confirmDelete both
                // read the row from editIndex.
                ConnectionTaskFragment.editIndex = index;
                showEditDialog(AppEnums.SmsType.HOME_SMS);
                // Returning true consumes the long press, so the row's ordinary click, which would
                // send a command, does not also fire.
                return true;
            }
        } );

        return v;      // return a new view for the page

    }

    /**
     * Built only for models other than "One". Adding works as on the home page, but through
     * alarmStore, a SettingsHolder, and saveOutSmsButton.
     */
    private View createOutPage(ViewGroup container, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.outputs_sms_pager, container, false);

        TextView empty = (TextView) v.findViewById(android.R.id.empty);
        if (ConnectionTaskFragment.buttons.outSmsButtons.size() > 0)
            empty.setVisibility(View.GONE);
        else
            empty.setVisibility(View.VISIBLE);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SettingsHolder clears whatever output button was last edited out of the
                // shared slot.
                ConnectionTaskFragment.alarmStore = new SettingsHolder();
                ConnectionTaskFragment.editIndex = -1;
                listener.navigate(AppEnums.Screen.ADD_OUT_SMS_BUTTON, -1);
            }
        });

        // This adapter is bound to buttons.outSmsButtons, the same list that saveOutSmsButton and
        // confirmDelete change.
        outSmsAdapter = new OutSmsAdapter(getActivity(), R.layout.output_list_item, ConnectionTaskFragment.buttons.outSmsButtons);
        ListView list = (ListView) v.findViewById( R.id.listViewOutputSms );
        list.setAdapter( outSmsAdapter );
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Marks a command as in progress, as on the home page, before sendCommand opens
                // the SMS app.
                sending = true;
                sendCommand(SmsSendType.OUT_SEND, index);
            }
        });
        list.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
                // editIndex set here tells the edit dialog and confirmDelete which output button
                // to work on.
                ConnectionTaskFragment.editIndex = index;
                showEditDialog(AppEnums.SmsType.OUT_SMS);
                return true;
            }
        } );

        return v;      // return a new view for the page

   }

    /**
     * Present on every model. The slot here is dataCache, a CredentialsHolder, and the save method
     * is savePhotoButton.
     */
    private View createPhotoPage(ViewGroup container, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.photo_sms_pager, container, false);

        TextView empty = (TextView) v.findViewById(android.R.id.empty);
        if (ConnectionTaskFragment.buttons.photoSmsButtons.size() > 0)
            empty.setVisibility(View.GONE);
        else
            empty.setVisibility(View.VISIBLE);
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared photo slot so that the add screen starts from a new
                // CredentialsHolder.
                ConnectionTaskFragment.dataCache = new CredentialsHolder();
                ConnectionTaskFragment.editIndex = -1;
                listener.navigate(AppEnums.Screen.ADD_PHOTO_BUTTON, -1);
            }
        });

        // The adapter is bound to buttons.photoSmsButtons, which savePhotoButton and confirmDelete
        // modify.
        photoAdapter = new PhotoSmsAdapter(getActivity(), R.layout.output_list_item, ConnectionTaskFragment.buttons.photoSmsButtons);
        ListView list = (ListView) v.findViewById( R.id.listViewPhotoSms );
        list.setAdapter( photoAdapter );
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // A photo request counts as a command being sent, so the flag is raised here as
                // well.
                sending = true;
                sendCommand(SmsSendType.PHOTO_REQ, index);
            }
        });
        list.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Keeps the row index for the edit and delete dialogs.
                ConnectionTaskFragment.editIndex = index;
                showEditDialog(AppEnums.SmsType.PHOTO_SMS);
                return true;
            }
        } );

        return v;      // return a new view for the page

    }

    /**
     * This page has no list. Its single view sends a fixed SIM query.
     */
    private View createGsmPage(ViewGroup container, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.gsm_sms_pager, container, false);

        TextView tv = (TextView) v.findViewById(R.id.smsGsmQuery);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index argument is not used for SIM, so 0 is only a placeholder. This click
                // does not set sending.
                sendCommand(SmsSendType.SIM, 0);
            }
        });

        return v;      // return a new view for the page

    }

    // Builds the SMS command for the selected button and opens the SMS app
    private void sendCommand(SmsSendType what, int index){
        // 144 is only the starting capacity. StringBuilder grows past it if a command is longer.
        StringBuilder sb = new StringBuilder(144);      // avoid multiple resizings
        // The prefix is shared by the home, output and photo branches. The SIM branch never
        // appends it.
        StringBuilder prefix = new StringBuilder();
        String end;
        String buttonTitle;
        // For these product names the message starts with "unitPrefix:unitLabel "; for all others
        // it starts with "unitLabel ". For example, prefix "A", label "B" and an arm_all button
        // with values "1","02" give "A:B tot 1 2".
        if (ConnectionTaskFragment.deviceModel.equals("Unica") || ConnectionTaskFragment.deviceModel.equals("Dogma") || ConnectionTaskFragment.deviceModel.equals("SELENE") || ConnectionTaskFragment.deviceModel.equals("VEGA/HUB")) {
            prefix.append(unitPrefix);
            prefix.append(":");
        }
        prefix.append(unitLabel);
        prefix.append(" ");
        // end always finishes with one space, so the keyword follows the label directly.
        end = prefix.toString();
        switch (what) {
            case HOME_SEND:
                sb.append(end);
                // A null type makes the String switch throw NullPointerException. A type that
                // matches no case adds no keyword and only the values are sent.
                buttonTitle = ConnectionTaskFragment.buttons.homeSmsButtons.get(index).type;
                switch (buttonTitle) {
                    case "area_query":
                        sb.append("? ");
                        break;
                    case "arm_all":
                        sb.append("tot ");
                        break;
                    case "arm_perim":
                        sb.append("per ");
                        break;
                    case "disarm":
                        sb.append("dis ");
                        break;
                }
                // The trailing-space removal below runs only after at least one value has been
                // appended. With no values, a space after the keyword is left for the final trim.
                if (ConnectionTaskFragment.buttons.homeSmsButtons.get(index).values.size() > 0) {
                    for (CharSequence orig : ConnectionTaskFragment.buttons.homeSmsButtons.get(index).values) {
                        // Parsing and then appending the int normalises each value, so "02"
                        // becomes 2. A value that is not a decimal integer throws
                        // NumberFormatException, and no SMS is opened.
                        int temp = Integer.parseInt(orig.toString());
                        sb.append(temp);
                        sb.append(" ");
                    }
                    // Drops the space written after the last value. For example, "A:B tot 1 2 "
                    // becomes "A:B tot 1 2".
                    sb.setLength(sb.length() - 1);
                }
                break;
            case OUT_SEND:
                sb.append(end);
                // As in the home branch, a type that matches no case adds no keyword.
                buttonTitle = ConnectionTaskFragment.buttons.outSmsButtons.get(index).type;
                switch (buttonTitle) {
                    case "out_query":
                        // The query keyword carries no trailing space because nothing follows it.
                        sb.append("out ?");
                        break;
                    case "out_on":
                        sb.append("on ");
                        break;
                    case "out_off":
                        sb.append("off ");
                        break;
                }
                // A query sends only "out ?" and ignores values. On/off buttons list their outputs,
                // so out_on with values "3","4" gives "A:B on 3 4".
                if (!ConnectionTaskFragment.buttons.outSmsButtons.get(index).type.equals("out_query") && ConnectionTaskFragment.buttons.outSmsButtons.get(index).values.size() > 0) {
                    for (CharSequence orig : ConnectionTaskFragment.buttons.outSmsButtons.get(index).values) {
                        int temp = Integer.parseInt(orig.toString());
                        sb.append(temp);
                        sb.append(" ");
                    }
                    sb.setLength(sb.length() - 1);
                }
                break;
            case PHOTO_REQ:
                sb.append(end);
                // The photo branch does not parse its fields. zoneNumber and mailNumber are
                // appended exactly as stored.
                sb.append("cam");
                // Builds "cam<zoneNumber> mail<mailNumber>" with no separator after "cam" or "mail". For
                // example, zoneNumber "1" and mailNumber "2" give "A:B cam1 mail2".
                sb.append(ConnectionTaskFragment.buttons.photoSmsButtons.get(index).zoneNumber);
                sb.append(" ");
                sb.append("mail");
                sb.append(ConnectionTaskFragment.buttons.photoSmsButtons.get(index).mailNumber);
                break;
            case SIM:
                // Only the fixed text is sent, for example "INFO SIM", with neither prefix nor
                // label.
                sb.append("INFO SIM");
                break;
        }
        // The builder is never empty here, because every branch appends at least one character. At
        // most one trailing '/' or space is removed. For example, area_query with no values gives
        // "A:B ? ", which becomes "A:B ?".
        char last = sb.charAt(sb.length()-1);
        if (last == '/' || last == ' ')
            sb.deleteCharAt(sb.length()-1);
        // The command is only placed in the SMS app. Sending it is left to the user.
        launchSmsApp(sb.toString());
     }

    // Called when we are initially attached to the activity
    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The listener is taken only from an Activity context. The cast is rethrown with a message
        // naming the host.
        if (context instanceof Activity) {
            Activity host = (Activity) context;
            try {
                listener = (OnSmsButtonListener) host;
            } catch (ClassCastException e) {
                throw new ClassCastException(host.toString() +
                        " must implement OnHomeSmsEventListener");
            }
        }
    }

    // Here we can access the fragment views due to structure being created
    @Override
    public void onViewCreated(View v, Bundle saved ) {

        // set up the Viewpager's items
        pager = (ViewPager) v.findViewById(R.id.viewpager_sms);
        // The adapter is set here rather than in onCreateView, because the pager only exists once
        // the view has been inflated.
        pagerAdapter = new SmsPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        SlidingTabLayout tabs = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs_sms);
        tabs.setViewPager(pager);
        // This listener is a no-op. Page tracking is done by the pager listener added below.
        tabs.setOnPageChangeListener(new PageChangeListener());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                // the GSM page exists on every model except One
                if (!ConnectionTaskFragment.deviceModel.equals("One"))
                    onGsmPage = i == 3;
                // The menu is rebuilt on each page change so that the host can reflect onGsmPage.
                getActivity().supportInvalidateOptionsMenu();        // refresh the menu bar
            }

            @Override
            public void onPageScrolled(int i, float offset, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });

    }

    /**
     * Lets other classes clear or set the in-progress flag that an item click raised.
     */
    public void setSending(boolean value) {
        sending = value;
    }

    // Adds a button to the list of the page shown, as a tap on that page's empty label does
    public void addButton() {
        // Starts the add flow of the page on screen by clicking its empty label, even while the
        // label is hidden, through the label's click listener.
        pagerAdapter.getCurrentView().findViewById(android.R.id.empty).performClick();
    }

    /**
     * editIndex -1 appends alarmStore, and any other value replaces that row. When editing,
     * alarmStore was taken from this same list, so the set stores back the same object.
     */
    public void saveOutSmsButton() {
         if (ConnectionTaskFragment.editIndex == -1)
            ConnectionTaskFragment.buttons.outSmsButtons.add(ConnectionTaskFragment.alarmStore);
        else
            ConnectionTaskFragment.buttons.outSmsButtons.set(ConnectionTaskFragment.editIndex, ConnectionTaskFragment.alarmStore);

        // Reopens the preferences of the current device, so the list is written to the file that
        // onCreateView reads it from.
        String key = "device_data_" + ConnectionTaskFragment.deviceIndex;
        prefs = getActivity().getSharedPreferences(key, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The whole list is serialised again as one JSON array under the same key that
        // onCreateView loads.
        editor.putString("OutSmsButtonArray", new Gson().toJson(ConnectionTaskFragment.buttons.outSmsButtons));
        // commit writes synchronously before returning. Its boolean result is not checked.
        editor.commit();

        // The adapter is null until the outputs page has been built at least once. If so, only the
        // stored list changes.
        if (outSmsAdapter != null)
            outSmsAdapter.notifyDataSetChanged();
    }

    /**
     * Adds or replaces a home button in the same way, using commandQueue as the shared slot.
     */
    public void saveHomeSmsButton() {
        if (ConnectionTaskFragment.editIndex == -1)
            ConnectionTaskFragment.buttons.homeSmsButtons.add(ConnectionTaskFragment.commandQueue);
        else
            ConnectionTaskFragment.buttons.homeSmsButtons.set(ConnectionTaskFragment.editIndex, ConnectionTaskFragment.commandQueue);

        String key = "device_data_" + ConnectionTaskFragment.deviceIndex;
        prefs = getActivity().getSharedPreferences(key, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored under "HomeSmsButtonArray", which is the key onCreateView reads for the home
        // list.
        editor.putString("HomeSmsButtonArray", new Gson().toJson(ConnectionTaskFragment.buttons.homeSmsButtons));
        editor.commit();

        // Skipped when the home page has not been built yet.
        if (homeSmsAdapter != null)
            homeSmsAdapter.notifyDataSetChanged();
    }

    /**
     * Reports whether a command has been sent since the view was created or since setSending last
     * cleared the flag.
     */
    public boolean isSending() { return sending; }

    /**
     * Adds or replaces a photo button using dataCache, with the same -1 rule for adding.
     */
    public void savePhotoButton() {
        if (ConnectionTaskFragment.editIndex == -1)
            ConnectionTaskFragment.buttons.photoSmsButtons.add(ConnectionTaskFragment.dataCache);
        else
            ConnectionTaskFragment.buttons.photoSmsButtons.set(ConnectionTaskFragment.editIndex, ConnectionTaskFragment.dataCache);

        String key = "device_data_" + ConnectionTaskFragment.deviceIndex;
        prefs = getActivity().getSharedPreferences(key, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The photo list is stored under "PhotoButtonArray", the key that onCreateView reads for
        // photo buttons.
        editor.putString("PhotoButtonArray", new Gson().toJson(ConnectionTaskFragment.buttons.photoSmsButtons));
        editor.commit();

        // No refresh is needed if the photo page has not been built yet.
        if (photoAdapter != null)
            photoAdapter.notifyDataSetChanged();

    }

    // Called when we are disconnected from the activity
    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Called when system wishes to save state and related
    @Override
    public void onSaveInstanceState( Bundle saved ) {
        super.onSaveInstanceState( saved );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records that the SMS screen is current each time it returns to the foreground.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.HOME_SMS;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // detect change of page
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) { }
    }

    // holder class for list item views
    private class HomeSmsViewHolder {
        ImageView icon;
        TextView text;
    }

    // ArrayAdapter subclass to handle custom adapter
    private class HomeSmsAdapter extends ArrayAdapter<StatusText> {

        Context context;
        int itemLayout;
        ArrayList<StatusText> items;
        /**
         * This single holder field is reassigned by every getView call before it is used, so its
         * value is never carried from one row to the next.
         */
        HomeSmsViewHolder holder;

        public HomeSmsAdapter(Context context, int itemLayout, ArrayList<StatusText> items) {
            super(context, itemLayout, items);
            this.itemLayout = itemLayout;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * A recycled row keeps its holder as its tag, which saves looking up the views again.
         */
        @Override
        public View getView(int pos, View item, ViewGroup group) {
            if (item == null) {
                // The context is the fragment's activity, which is what makes this cast hold.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                item = inflater.inflate(itemLayout, group, false);
                holder = new HomeSmsViewHolder();
                holder.icon = (ImageView) item.findViewById(R.id.out_image_view);
                holder.text= (TextView) item.findViewById(R.id.out_text_view);
                item.setTag(holder);
            }
            else {
                holder = (HomeSmsViewHolder) item.getTag();
            }
            StatusText text = items.get(pos);
            // This part is the same whether convertView was null or not
            holder.icon.setImageDrawable(null);
            // A null type throws NullPointerException when rendering, just as it does when
            // sending.
            switch (text.type) {
                case "area_query":
                    holder.icon.setImageResource(R.drawable.ic_ins_unk);
                    break;
                case "arm_all":
                    holder.icon.setImageResource(R.drawable.ic_ins_ab);
                    break;
                case "arm_perim":
                    holder.icon.setImageResource(R.drawable.ic_ins_perim_ab);
                    break;
                case "disarm":
                    holder.icon.setImageResource(R.drawable.ic_disins_ab);
                    break;
            }
            holder.text.setText(items.get(pos).name);
            return item;
        }

    }

    // holder class for list item views
    private class OutSmsViewHolder {
        ImageView icon;
        TextView text;
    }

    // ArrayAdapter subclass to handle custom adapter
    private class OutSmsAdapter extends ArrayAdapter<SettingsHolder> {

        Context context;
        int itemLayout;
        ArrayList<SettingsHolder> items;
        OutSmsViewHolder holder;

        public OutSmsAdapter(Context context, int itemLayout, ArrayList<SettingsHolder> items) {
            super(context, itemLayout, items);
            this.itemLayout = itemLayout;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int pos, View item, ViewGroup group) {
            if (item == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                item = inflater.inflate(itemLayout, group, false);
                holder = new OutSmsViewHolder();
                holder.icon = (ImageView) item.findViewById(R.id.out_image_view);
                holder.text= (TextView) item.findViewById(R.id.out_text_view);
                item.setTag(holder);
            }
            else {
                holder = (OutSmsViewHolder) item.getTag();
            }
            SettingsHolder out = items.get(pos);
            // This part is the same whether convertView was null or not
            holder.icon.setImageDrawable(null);
            switch (out.type) {
                case "out_off":
                    holder.icon.setImageResource(R.drawable.ic_lampa_spenta);
                    break;
                case "out_on":
                    holder.icon.setImageResource(R.drawable.ic_lampa_accesa);
                    break;
                case "out_query":
                    holder.icon.setImageResource(R.drawable.ic_lampa_unk);
                    break;
            }
            holder.text.setText(items.get(pos).name);
            return item;
        }

    }

    // holder class for list item views
    private class PhotoSmsViewHolder {
        ImageView icon;
        TextView text;
    }

    // ArrayAdapter subclass to handle custom adapter
    private class PhotoSmsAdapter extends ArrayAdapter<CredentialsHolder> {

        Context context;
        int itemLayout;
        ArrayList<CredentialsHolder> items;
        PhotoSmsViewHolder holder;

        public PhotoSmsAdapter(Context context, int itemLayout, ArrayList<CredentialsHolder> items) {
            super(context, itemLayout, items);
            this.itemLayout = itemLayout;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int pos, View item, ViewGroup group) {
            if (item == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                item = inflater.inflate(itemLayout, group, false);
                holder = new PhotoSmsViewHolder();
                holder.icon = (ImageView) item.findViewById(R.id.out_image_view);
                holder.text= (TextView) item.findViewById(R.id.out_text_view);
                item.setTag(holder);
            }
            else {
                holder = (PhotoSmsViewHolder) item.getTag();
            }
            // This part is the same whether convertView was null or not
            holder.icon.setImageResource(R.drawable.ic_foto);
            holder.text.setText(items.get(pos).name);
            return item;
        }

    }

    // Opens the SMS app with the command prefilled
    private void launchSmsApp(String content) {
        // The number goes in the sms: URI and the text in the "sms_body" extra, which SMS apps
        // read to prefill the message.
        Uri uri = Uri.parse("sms:" + phoneNumber);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.putExtra("sms_body", content);
        // Throws ActivityNotFoundException if no app handles the sms: view intent.
        startActivity(i);
    }

    /**
     * The positive button edits and the negative button deletes. editIndex is already set by the
     * long press and stays set, so the later save replaces that row.
     */
    private void showEditDialog(AppEnums.SmsType smsType) {

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface box, int id) {

                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (smsType) {
                            case HOME_SMS:
                                // The slot receives the list's own object, not a copy, so the add
                                // screen works directly on the stored button.
                                ConnectionTaskFragment.commandQueue = ConnectionTaskFragment.buttons.homeSmsButtons.get(ConnectionTaskFragment.editIndex);
                                listener.navigate(AppEnums.Screen.ADD_HOME_SMS_BUTTON, -1);
                                break;
                            case OUT_SMS:
                                ConnectionTaskFragment.alarmStore = ConnectionTaskFragment.buttons.outSmsButtons.get(ConnectionTaskFragment.editIndex);
                                listener.navigate(AppEnums.Screen.ADD_OUT_SMS_BUTTON, -1);
                                break;
                            case PHOTO_SMS:
                                ConnectionTaskFragment.dataCache = ConnectionTaskFragment.buttons.photoSmsButtons.get(ConnectionTaskFragment.editIndex);
                                listener.navigate(AppEnums.Screen.ADD_PHOTO_BUTTON, -1);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Deleting asks for a second confirmation before anything is removed.
                        confirmDelete(smsType);
                        break;
                }

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.deviceAction))
                .setPositiveButton(getString(R.string.deviceEdit), clickListener)
                .setNegativeButton(getString(R.string.deviceDelete), clickListener)
                .show();

    }

    /**
     * Inside, the local listener hides the navigation listener field, which this method does not
     * use.
     */
    private void confirmDelete(AppEnums.SmsType smsType) {

        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SharedPreferences.Editor editor;
                    Gson gson = new Gson();
                    int sz = 0;
                    // Writes go through the prefs field, the file that onCreateView or the latest
                    // save method opened.
                    editor = prefs.edit();
                    switch (smsType) {
                        case HOME_SMS:
                            // remove(int) deletes by position at editIndex, and sz then holds the
                            // remaining count for the label below.
                            ConnectionTaskFragment.buttons.homeSmsButtons.remove(ConnectionTaskFragment.editIndex);
                            sz = ConnectionTaskFragment.buttons.homeSmsButtons.size();
                            editor.putString("HomeSmsButtonArray", gson.toJson(ConnectionTaskFragment.buttons.homeSmsButtons));
                            // The adapter must already exist here, because a row on its page was
                            // just long-pressed.
                            homeSmsAdapter.notifyDataSetChanged();
                            break;
                        case OUT_SMS:
                            ConnectionTaskFragment.buttons.outSmsButtons.remove(ConnectionTaskFragment.editIndex);
                            sz = ConnectionTaskFragment.buttons.outSmsButtons.size();
                            editor.putString("OutSmsButtonArray", gson.toJson(ConnectionTaskFragment.buttons.outSmsButtons));
                            outSmsAdapter.notifyDataSetChanged();
                            break;
                        case PHOTO_SMS:
                            ConnectionTaskFragment.buttons.photoSmsButtons.remove(ConnectionTaskFragment.editIndex);
                            sz = ConnectionTaskFragment.buttons.photoSmsButtons.size();
                            editor.putString("PhotoButtonArray", gson.toJson(ConnectionTaskFragment.buttons.photoSmsButtons));
                            photoAdapter.notifyDataSetChanged();
                            break;
                    }
                    // Saved synchronously before the pages are rebuilt.
                    editor.commit();
                    // Because getItemPosition returns POSITION_NONE, this call rebuilds every page
                    // from the changed lists.
                    pagerAdapter.notifyDataSetChanged();
                    // Uses the page last recorded by setPrimaryItem. The empty label is shown when
                    // the last button of that list has just been deleted.
                    View current = pagerAdapter.getCurrentView();
                    TextView empty = (TextView) current.findViewById(android.R.id.empty);
                    if (sz > 0)
                        empty.setVisibility(View.GONE);
                    else
                        empty.setVisibility(View.VISIBLE);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_action_simple))
                .setPositiveButton(getString(R.string.confirm_action_yes), listener)
                .setNegativeButton(getString(R.string.confirm_action_no), listener).show();

    }

}
