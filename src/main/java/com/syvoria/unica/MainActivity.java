/*
 * Ties the UI to the connection layer. A ConnectionTaskFragment tagged "task" is kept, and its
 * static fields (connection, device arrays, deviceIndex, zoneModel) hold the shared state. Every
 * screen change goes through navigate, which replaces the container fragment and pushes a
 * back-stack entry named after the screen. Device slots are the preference files "device_data_0"
 * to "device_data_49": saveCredentials moves their user and password into tokens, and loadTokens
 * reads them back. An MQTT channel (MqttConnection) carries cloud registration and OTP requests,
 * whose answers reach onCloudAnswer.
 */
package com.syvoria.unica;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.syvoria.common.ResourceLookup;
import com.syvoria.message.AuthRequest;
import com.syvoria.message.ServerResponse;
import com.syvoria.mysentinel.R;
import com.syvoria.util.ScreenUtil;

import java.io.InputStream;
import java.util.Locale;

/**
 * The app's single activity: it keeps the retained ConnectionTaskFragment, shows the device list
 * and swaps every other screen of AppEnums.Screen in over it as a back-stack entry.
 */
public class MainActivity extends FragmentActivity implements ConnectionTaskFragment.TaskCallbacks,
        HomeFragment.OnHomeEventListener, ManageFragment.OnManageListener, CamerasFragment.OnManageListener,
        CameraLiveFragment.OnManageListener, ForceInsFragment.ForceInsListener,
        AnomaliesFragment.OnAnomaliesEventListener, InfoAlarmedZonesFragment.OnInfoAlarmListener,
        DeviceListFragment.DeviceListListener, DeviceSettingsFragment.OnDeviceEventListener,
        NotificationsFragment.OnNotificationListener, PhotoFragment.OnPhotoListener,
        PhotoListFragment.OnPhotoListListener, HisEventFragment.HisEventListener, MqttConnection.MqttListener,
        UtilityFragment.OnUtilityListener, UsersListFragment.OnUsersListEventListener,
        UserDetailFragment.OnUserDetailEventListener, OutputsFragment.OnOutputListListener,
        MotorListFragment.OnMotorListListener, SmokeGenFragment.SmokeGenListListener,
        EvProgListFragment.EvProgListener, AlarmedZonesFragment.OnZonesListListener,
        HomeSmsFragment.OnSmsButtonListener, AddHomeSmsButtonFragment.HomeSmsListener,
        AddOutSmsButtonFragment.OutSmsListener, AddPhoneButtonFragment.PhoneListener {

    ConnectionTaskFragment taskFragment;
    HomeFragment homeFragment;
    UtilityFragment utilityFragment;
    UserDetailFragment userDetailFragment;
    AlarmedZonesFragment zonesListFragment;
    OutputsFragment outputsListFragment;
    InfoAlarmedZonesFragment infoAlarmedFragment;
    AnomaliesFragment anomaliesFragment;
    ForceInsFragment forceInsFragment;
    DeviceListFragment headlinesFragment;
    PhotoFragment photoFragment;
    MemAlarmFragment memAlarmAreaFragment;
    HomeSmsFragment homeSmsFragment;

    private ProgressDialog progress;
    private MqttConnection cloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved language is applied before super.onCreate and setContentView, so the layout
        // inflates with that locale's strings.
        applyLocale(loadLocale(getSharedPreferences("device_data_", MODE_PRIVATE), getString(R.string.keyLanguage)), getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ScreenUtil.init(this);
        FragmentManager fm = getSupportFragmentManager();
        // Rebuilding the options menu on each back-stack change lets onPrepareOptionsMenu show the
        // items of the new top fragment.
        fm.addOnBackStackChangedListener(this::invalidateOptionsMenu);
        taskFragment = (ConnectionTaskFragment) fm.findFragmentByTag("task");
        // On a first start the fragment is created and commitNow adds it at once, so startWorker
        // runs on an attached fragment. After a recreation, the existing connection is reattached
        // to this activity instead.
        if (taskFragment == null) {
            taskFragment = new ConnectionTaskFragment();
            fm.beginTransaction().add(taskFragment, "task").commitNow();
            taskFragment.startWorker();
        } else {
            ConnectionTaskFragment.connection.attach(getApplicationContext(), this);
        }
        // Only a fresh launch asks for the PIN, reloads tokens, imports a device passed in the
        // "device" extra and adds the device list. On a restore the fragment manager has already
        // put the list back, so it is found by tag.
        if (savedInstanceState == null) {
            askPin();
            loadTokens();
            if (getIntent().getIntExtra("device", -1) >= 0) saveCredentials(getIntent().getIntExtra("device", -1));
            headlinesFragment = new DeviceListFragment();
            fm.beginTransaction().add(R.id.fragment_container, headlinesFragment, "list").commit();
        } else {
            headlinesFragment = (DeviceListFragment) fm.findFragmentByTag("list");
        }
    }

    /** Decrypts the stored PIN token into Connect.Pin; with a PIN, LoginActivity must accept it or the app closes. */
    private void askPin() {
        SharedPreferences prefs = getSharedPreferences("device_data_", MODE_PRIVATE);
        Connect c = ConnectionTaskFragment.connection;
        c.Tok = prefs.getString("token", "");
        // No token means no stored PIN, so the PIN screen is skipped.
        if (c.Tok.length() == 0) return;
        c.Luser = prefs.getInt("userlen", 0);
        c.TokMode = 1;
        c.Gm8Decrypt();
        // Request code 1 is the one onActivityResult checks.
        if (c.Pin.length() > 0) startActivityForResult(new Intent(this, LoginActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result but RESULT_OK, including back on the PIN screen, finishes this activity.
        if (requestCode == 1 && resultCode != RESULT_OK) finish();
    }

    @Override
    protected void onDestroy() {
        // Only a real finish drops the connection and stops the worker; a configuration change
        // destroys the activity but leaves them running for the next instance.
        if (isFinishing()) {
            taskFragment.disconnect();
            taskFragment.stopWorker();
        }
        super.onDestroy();
    }

    // ---- screens

    public void navigate(AppEnums.Screen screen, int index) {
        Fragment f;
        Bundle args = new Bundle();
        switch (screen) {
            case DEVICE_LIST:
            case EMPTY:
                // POP_BACK_STACK_INCLUSIVE with no name pops every pushed screen, leaving the
                // device list added in onCreate.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            case NEW_EDIT_DEVICE: f = new DeviceSettingsFragment(); break;
            // Fragments the activity calls back into later are kept in fields; each time the
            // screen opens, the field points to the new instance.
            case HOME: f = homeFragment = new HomeFragment(); break;
            case HOME_SMS: f = homeSmsFragment = new HomeSmsFragment(); break;
            case SETTINGS: f = new SetupFragment(); break;
            case ANOMALIES: f = anomaliesFragment = new AnomaliesFragment(); break;
            case INFO_ALARMED_ZONE: f = infoAlarmedFragment = new InfoAlarmedZonesFragment(); break;
            case MEM_ALARM:
            case MEM_ALARM_AREA: f = memAlarmAreaFragment = new MemAlarmFragment(); break;
            case HIS_EVENT: f = new HisEventFragment(); break;
            case PHOTO:
                // A PHOTO request with a non-negative index while the photo screen is showing
                // reloads it in place instead of stacking another copy.
                if (index >= 0 && photoFragment != null && photoFragment.isResumed()) {
                    photoFragment.reloadCurrentPhoto();
                    return;
                }
                f = photoFragment = new PhotoFragment();
                break;
            case PHOTO_LIST: f = new PhotoListFragment(); break;
            // Screens that need an index get it in args under their own key; the rest get an empty
            // bundle.
            case FORCE_INS: args.putInt("area", index); f = forceInsFragment = new ForceInsFragment(); break;
            case ADD_PHOTO_BUTTON: f = new AddPhoneButtonFragment(); break;
            case ADD_HOME_SMS_BUTTON: f = new AddHomeSmsButtonFragment(); break;
            case ADD_OUT_SMS_BUTTON: f = new AddOutSmsButtonFragment(); break;
            case USERS_LIST: f = new UsersListFragment(); break;
            case USER_DETAIL: args.putInt("curr_user", index); f = userDetailFragment = new UserDetailFragment(); break;
            case NOTIFICATIONS: f = new NotificationsFragment(); break;
            case OUTPUTS_LIST: f = outputsListFragment = new OutputsFragment(); break;
            case EV_PROG_LIST: f = new EvProgListFragment(); break;
            case MOTORS_LIST: f = new MotorListFragment(); break;
            case SMOKE_GEN_LIST: f = new SmokeGenFragment(); break;
            case MANAGE: f = new ManageFragment(); break;
            case GSM: f = new GsmFragment(); break;
            case ZONES: f = zonesListFragment = new AlarmedZonesFragment(); break;
            case UTILITY: f = utilityFragment = new UtilityFragment(); break;
            case EDIT_VIGIL: f = new EditVigilFragment(); break;
            case CAMERAS: f = new CamerasFragment(); break;
            // The index arrives zero-based and is stored one-based: index 0 becomes curr_camera 1.
            case CAMERA_LIVE: args.putInt("curr_camera", index + 1); f = new CameraLiveFragment(); break;
            default: return; // LOGIN, EDIT_AREA, ABOUT and SEC_COMPANY have no fragment
        }
        f.setArguments(args);
        // The entry name is the screen's enum name, which openTab and onBackPressed look up.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f)
                .addToBackStack(screen.name()).commit();
    }

    public void openTab(int page) {
        // Pops back to the most recent HOME entry and keeps it (flag 0).
        // executePendingTransactions runs the pop at once, so homeFragment's pager exists when the
        // page is set.
        getSupportFragmentManager().popBackStack(AppEnums.Screen.HOME.name(), 0);
        getSupportFragmentManager().executePendingTransactions();
        homeFragment.getViewPager().setCurrentItem(page);
    }

    /** Save of an Add*Button screen: a valid button is stored by HomeSmsFragment, then the SMS screen comes back. */
    void saveSmsButton() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Each Add*Button screen validates itself; an invalid one leaves the screen open and saves
        // nothing.
        if (f instanceof AddHomeSmsButtonFragment && ((AddHomeSmsButtonFragment) f).isValid()) homeSmsFragment.saveHomeSmsButton();
        else if (f instanceof AddOutSmsButtonFragment && ((AddOutSmsButtonFragment) f).isValid()) homeSmsFragment.saveOutSmsButton();
        else if (f instanceof AddPhoneButtonFragment && ((AddPhoneButtonFragment) f).isValid()) homeSmsFragment.savePhotoButton();
        else return;
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // On the photo screen, Back goes to PhotoFragment.returnToStart and the back stack is not
        // touched.
        if (photoFragment != null && fm.findFragmentById(R.id.fragment_container) == photoFragment) {
            photoFragment.returnToStart();
            return;
        }
        int top = fm.getBackStackEntryCount() - 1;
        // Leaving a HOME entry at the top of the stack means leaving the connected panel, so the
        // connection is dropped before the pop.
        if (top >= 0 && AppEnums.Screen.HOME.name().equals(fm.getBackStackEntryAt(top).getName()))
            taskFragment.disconnect();
        // Back from the device editor restores or empties the edited slot before the pop.
        if (fm.findFragmentById(R.id.fragment_container) instanceof DeviceSettingsFragment)
            dropUnsavedDevice();
        super.onBackPressed();
    }

    public void showHeadlines() {
        loadTokens();
        if (headlinesFragment != null && headlinesFragment.isAdded())
            headlinesFragment.refreshList();
    }

    public void refreshHistory() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof HisEventFragment)
            ((HisEventFragment) f).onLoadFinished();
    }

    // ---- progress and messages

    /** progressType 1 (the local user's tag) and 2 (the tag of user value) are tag enrolments: Back cancels them on the panel too. */
    public void showProgress(String msgText, int progStyle, boolean indet, final int progressType, final int value) {
        // One dialog at a time: any previous one is dismissed first.
        hideProgress();
        this.progress = new ProgressDialog(this);
        this.progress.setProgressStyle(progStyle);
        this.progress.setMessage(msgText);
        this.progress.setIndeterminate(indet);
        // Other progress types cannot be cancelled, by Back or otherwise, so the cancel listener
        // fires only for types 1 and 2.
        this.progress.setCancelable(progressType == 1 || progressType == 2);
        this.progress.setOnCancelListener(d -> cancelTag(progressType, value));
        this.progress.show();
    }

    private void cancelTag(int progressType, int user) {
        Connect c = ConnectionTaskFragment.connection;
        if (progressType == 1) {
            c.setTagCancel();
        } else {
            // For type 2 the user number goes into ReqOrder as text before the cancel request;
            // user 7 becomes "7".
            c.ReqOrder = Integer.toString(user);
            c.setUsrTagCanc();
        }
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        progress = null;
    }

    /** Closes the progress and shows the text, when there is one, for the given toast duration. */
    public void showMessage(final String message, final int timeMs) {
        // runOnUiThread lets this be called from any thread, such as the MQTT callback in
        // onCloudAnswer. Any duration other than LENGTH_LONG shows as LENGTH_SHORT.
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                if (message != null && message.length() > 0)
                    Toast.makeText(MainActivity.this, message, timeMs == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onCommandResult(int result) {
        // Every command result only closes the progress dialog; the result value is not inspected.
        hideProgress();
    }

    // ---- connection

    public AppEnums.ConnectionState getConnectionState() {
        // Delegates to the retained fragment, which owns the connection state.
        return taskFragment.getConnectionState();
    }

    public MainActivity getMainActivity() {
        return this;
    }

    public void onConnectRequested(int position) {
        connectDevice(position);
    }

    public void connectDevice(int index) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + index, MODE_PRIVATE);
        String communication = prefs.getString(getString(R.string.keyCommunication), "");
        ConnectionTaskFragment.deviceIndex = index;
        ConnectionTaskFragment.deviceModel = prefs.getString(getString(R.string.keyModel), "");
        // SMS devices are not connected over the network; they open the SMS home screen with the
        // slot index.
        if (communication.equals("SMS")) {
            navigate(AppEnums.Screen.HOME_SMS, index);
            return;
        }
        Connect c = ConnectionTaskFragment.connection;
        // The stored address may carry a port: a value with :5000 after the host gives port 5000,
        // and a bare host uses the panelPort resource. A port that is not a number throws
        // NumberFormatException.
        String[] address = prefs.getString(getString(R.string.keyIP), "").split(":");
        c.Ip = address[0];
        c.port = address.length > 1 ? Integer.parseInt(address[1].trim()) : getResources().getInteger(R.integer.panelPort);
        // "Tunnel" selects the relay mode, "Cloud" the cloud mode, and any other value, including
        // empty, a direct connection.
        c.deviceType = communication.equals("Tunnel") ? AppEnums.ConnectionMode.DEVICE_MVSNET
                : communication.equals("Cloud") ? AppEnums.ConnectionMode.DEVICE_CLOUD : AppEnums.ConnectionMode.DEVICE_DIRECT;
        c.User = ConnectionTaskFragment.deviceUsers[index];
        c.Passwd = ConnectionTaskFragment.devicePasswords[index];
        // Tunnel mode replaces the host and port with the relay's and targets the slot's
        // device_id.
        if (c.deviceType == AppEnums.ConnectionMode.DEVICE_MVSNET) setRelay(c, prefs.getString("device_id", ""));
        taskFragment.connect(false);
    }

    public void closeTunnel() {
        // Only tunnel connections are closed here; other modes are left as they are.
        if (ConnectionTaskFragment.connection.deviceType == AppEnums.ConnectionMode.DEVICE_MVSNET)
            ConnectionTaskFragment.connection.jDisconnect();
    }

    public void disconnectCloud() {
        if (cloud != null)
            cloud.disconnect();
    }

    /** Points the connection at the relay (settings) with the stored session; to: the relay's device id, null for its list. */
    private void setRelay(Connect c, String to) {
        c.Ip = getString(R.string.relayHost);
        c.port = getResources().getInteger(R.integer.relayPort);
        c.userId = getString(R.string.relayUserId);
        // The relay session id comes from the shared "device_data_" file, not from the slot's
        // file.
        c.sessionId = getSharedPreferences("device_data_", MODE_PRIVATE).getString("mvsNetSid", "");
        c.sensaleConnectTo = to;
    }

    public void saveToken(int index, String token) {
        // A negative index writes to the shared "device_data_" file that askPin reads. An empty
        // token removes the key instead of storing an empty one.
        SharedPreferences.Editor editor = getSharedPreferences("device_data_" + (index < 0 ? "" : index), MODE_PRIVATE).edit();
        (token.length() > 0 ? editor.putString("token", token) : editor.remove("token")).apply();
    }

    // ---- devices

    /** Fills deviceUsers/devicePasswords from each slot's token (showUsPw), empty without one; on the UI thread only. */
    private void loadTokens() {
        Connect c = ConnectionTaskFragment.connection;
        // Walks all 50 slots. Slots without a token get empty credentials, so values left over
        // from an earlier load do not remain.
        for (int i = 0; i < 50; i++) {
            SharedPreferences prefs = getSharedPreferences("device_data_" + i, MODE_PRIVATE);
            if (!prefs.contains("token")) {
                ConnectionTaskFragment.deviceUsers[i] = ConnectionTaskFragment.devicePasswords[i] = "";
                continue;
            }
            // Tok, Luser, TokMode and DeviceIndex are set on the shared Connect before every
            // Gm8Decrypt, so each slot's call starts from its own values.
            c.Tok = prefs.getString("token", "");
            c.Luser = prefs.getInt("userlen", 0);
            c.TokMode = 0;
            c.DeviceIndex = i;
            c.Gm8Decrypt();
        }
    }

    /** The editor's save: a valid slot keeps user and password only in memory and in its token. */
    void saveDevice(DeviceSettingsFragment editor) {
        // Invalid input keeps the editor open with nothing saved.
        if (!editor.validateInput())
            return;
        saveCredentials(ConnectionTaskFragment.deviceIndex);
        // Clears the editing slot before the editor is popped.
        ConnectionTaskFragment.deviceIndex = -1;
        getSupportFragmentManager().popBackStack();
    }

    /** Moves slot i's plain user and password into memory and its token (Gm8Crypt); the editor's Save and a loaded settings file. */
    void saveCredentials(int i) {
        SharedPreferences prefs = getSharedPreferences("device_data_" + i, MODE_PRIVATE);
        Connect c = ConnectionTaskFragment.connection;
        // The plain user and password are read from the slot's file, kept in the static arrays and
        // on Connect, and then removed from the file; userlen keeps only the user's length.
        c.User = ConnectionTaskFragment.deviceUsers[i] = prefs.getString(getString(R.string.keyUser), "");
        c.Passwd = ConnectionTaskFragment.devicePasswords[i] = prefs.getString(getString(R.string.keyPassword), "");
        // commit writes synchronously, so the plain values are gone from storage before the token
        // is built.
        prefs.edit().remove(getString(R.string.keyUser)).remove(getString(R.string.keyPassword))
                .putInt("userlen", c.User.length()).commit();
        // Both strings are converted with jstrToC before Gm8Crypt runs on the shared Connect
        // fields.
        c.UserBB = c.jstrToC(c.User);
        c.PasswdBB = c.jstrToC(c.Passwd);
        c.TokMode = 0;
        c.DeviceIndex = i;
        c.Gm8Crypt();
    }

    /** Leaving the editor unsaved: a new slot is emptied, an edited one gets back its values from inputStore without the plain user and password. */
    private void dropUnsavedDevice() {
        SharedPreferences.Editor editor = getSharedPreferences("device_data_" + ConnectionTaskFragment.deviceIndex, MODE_PRIVATE).edit();
        MessageStorage s = ConnectionTaskFragment.inputStore;
        // ready is set true by onEmptyListClick for a new slot and false in onCloudAnswer after a
        // cloud registration.
        if (!ConnectionTaskFragment.ready)
            editor.putString(getString(R.string.keyDeviceName), s.deviceName).putString(getString(R.string.keyLocation), s.location)
                    .putString(getString(R.string.keyModel), s.model).putString(getString(R.string.keyCommunication), s.communication)
                    .putString(getString(R.string.keyPhoneNumber), s.phoneNumber).putString(getString(R.string.keyIP), s.ip)
                    .putString(getString(R.string.keyLocIP), s.localIp).putString(getString(R.string.keyCode), s.code);
        (ConnectionTaskFragment.ready ? editor.clear() : editor.remove(getString(R.string.keyUser)).remove(getString(R.string.keyPassword))).commit();
        ConnectionTaskFragment.deviceIndex = -1;
    }

    public void onDeviceLongClick() {
        if (getConnectionState() != AppEnums.ConnectionState.isNotConnected)
            taskFragment.disconnect();
    }

    public void onEmptyListClick() {
        // With 50 slots in use there is no room. Otherwise the new slot is the next free index: 3
        // stored devices give slot 3.
        if (ConnectionTaskFragment.deviceCount >= 50)
            return;
        ConnectionTaskFragment.deviceIndex = ConnectionTaskFragment.deviceCount;
        ConnectionTaskFragment.ready = true;
        navigate(AppEnums.Screen.NEW_EDIT_DEVICE, 0);
    }

    public void deleteDevice(int device) {
        // Only the slot currently in use needs a disconnect; deleting another slot leaves the
        // connection up.
        if (device == ConnectionTaskFragment.deviceIndex && getConnectionState() != AppEnums.ConnectionState.isNotConnected)
            taskFragment.disconnect();
    }

    public void onDeviceDeleted() {
        navigate(AppEnums.Screen.EMPTY, 0);
    }

    public void requestOtp(int device) {
        // An OTP request carries no OTP and uses the slot's stored credentials.
        sendCloud(device, "otp", null, ConnectionTaskFragment.deviceUsers[device], ConnectionTaskFragment.devicePasswords[device]);
    }

    public void registerDevice(String code, String user, String pass) {
        // Registration works on cloudDeviceIndex, the slot onCloudAnswer later writes to.
        sendCloud(ConnectionTaskFragment.cloudDeviceIndex, "register", code, user, pass);
    }

    /** Publishes the slot's AuthRequest on the cloud channel (topics by the slot's code); the answer goes to onCloudAnswer. */
    private void sendCloud(int index, String command, String otp, String user, String pass) {
        AuthRequest r = new AuthRequest();
        r.command = command;
        // The source is this install's client id, so it is the same across requests.
        r.source = ResourceLookup.getClientId(this);
        r.target = getSharedPreferences("device_data_" + index, MODE_PRIVATE).getString(getString(R.string.keyCode), "");
        r.user_name = user;
        r.user_password = pass;
        r.otp = otp;
        r.device = ResourceLookup.getDeviceName();
        r.device_app_name = getString(R.string.app_name);
        r.device_OS_name = "Android";
        r.device_OS_version = android.os.Build.VERSION.RELEASE;
        // The MQTT client and its callback are created on the first request and reused after that;
        // every call connects with the request JSON and the slot's code.
        if (cloud == null) {
            cloud = new MqttConnection(this, getString(R.string.cloudBrokerUri));
            cloud.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallbackExtended() {
                public void connectionLost(Throwable cause) { onConnectionLost(); }
                public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage m) {
                    // The second topic segment is taken as the cloud id: a topic a/XYZ/b gives
                    // XYZ.
                    onCloudAnswer(topic.split("/")[1], ServerResponse.fromJson(new String(m.getPayload())));
                }
                public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) { }
                public void connectComplete(boolean reconnect, String uri) { }
            });
        }
        cloud.connect(r.toJson(), r.target);
    }

    /** An error shows errorMessageMap's text, an OTP is shown; a registration stores the cloud id and address and saves the device. */
    private void onCloudAnswer(String cloudId, ServerResponse res) {
        if (res.error_code != null) {
            // Numeric error codes map to string resources, and a text id of 0 falls back to the
            // server's error_message. A non-numeric error_code throws NumberFormatException.
            int text = ConnectionTaskFragment.errorMessageMap.get(Integer.parseInt(res.error_code));
            showMessage(text != 0 ? getString(text) : res.error_message, Toast.LENGTH_LONG);
        } else if (res.otp != null) {
            showMessage(getString(R.string.titOTP) + ": " + res.otp, Toast.LENGTH_LONG);
        } else {
            SharedPreferences.Editor ed = getSharedPreferences("device_data_" + ConnectionTaskFragment.cloudDeviceIndex, MODE_PRIVATE).edit();
            ed.putString(getString(R.string.keyCloudIdDevice), cloudId);
            if (res.ip_address != null)
                ed.putString(getString(R.string.keyIP), res.ip_address + (res.port != null ? ":" + res.port : ""));
            ed.commit();
            hideProgress();
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // From here on the slot counts as existing for dropUnsavedDevice; if the editor is
            // still on top, it is saved.
            ConnectionTaskFragment.ready = false;
            if (f instanceof DeviceSettingsFragment)
                saveDevice((DeviceSettingsFragment) f);
        }
    }

    public static int findDeviceIndex(Context context, String deviceId) {
        // Linear search of all 50 slots by stored cloud id; a null id never matches and gives -1.
        for (int i = 0; i < 50; i++)
            if (deviceId != null && deviceId.equals(context.getSharedPreferences("device_data_" + i, MODE_PRIVATE)
                    .getString(context.getString(R.string.keyCloudIdDevice), null)))
                return i;
        return -1;
    }

    // ---- photos

    public int getPhotoCount() {
        int count = 0;
        // Counts zones that both have a camera and have access allowed.
        for (PanelState.ZoneEntry zone : ConnectionTaskFragment.zoneModel.zones)
            if (zone.camera == PanelState.CameraStatus.CAMERA_YES && zone.access == PanelState.ZoneAccess.ZONE_ACCESS_SI)
                count++;
        return count;
    }

    public void onFullScreenClosed() {
        // Closing the full-screen view pops the entry it was opened on.
        getSupportFragmentManager().popBackStack();
    }

    // ---- cloud channel

    public void onConnectionLost() {
        // A lost cloud channel only closes any progress dialog waiting for an answer.
        hideProgress();
    }

    public InputStream openRawResource(int resource) {
        return getResources().openRawResource(resource);
    }

    // ---- locale

    public static Locale loadLocale(SharedPreferences prefs, String key) {
        // Without a stored choice, the system's current language is used.
        return new Locale(prefs.getString(key, Locale.getDefault().getLanguage()));
    }

    public static void applyLocale(Locale locale, Context context) {
        // Sets both the JVM default locale and the given context's resource configuration, so
        // later string lookups there use the locale.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    // ---- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All four menus are inflated together; onPrepareOptionsMenu hides the items that do not
        // fit the current screen.
        getMenuInflater().inflate(R.menu.main, menu);
        getMenuInflater().inflate(R.menu.sms, menu);
        getMenuInflater().inflate(R.menu.devices, menu);
        getMenuInflater().inflate(R.menu.vigil, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu from the back-stack listener, so visibility
        // follows the fragment now in the container.
        menu.findItem(R.id.action_clear).setVisible(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        menu.findItem(R.id.action_sms_add).setVisible(current instanceof HomeSmsFragment && !((HomeSmsFragment) current).onGsmPage);
        menu.findItem(R.id.action_add_device).setVisible(current instanceof DeviceListFragment);
        menu.findItem(R.id.action_relay_list).setVisible(current instanceof DeviceListFragment);
        // Vigil editing needs the radiocom flag from the panel's zone model as well as the HOME
        // screen.
        menu.findItem(R.id.action_edit_vigil).setVisible(ConnectionTaskFragment.zoneModel.radiocom && current instanceof HomeFragment);
        menu.findItem(R.id.action_save_device).setVisible(current instanceof DeviceSettingsFragment);
        menu.findItem(R.id.action_sms_save).setVisible(current instanceof AddHomeSmsButtonFragment || current instanceof AddOutSmsButtonFragment || current instanceof AddPhoneButtonFragment);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) navigate(AppEnums.Screen.SETTINGS, 0);
        else if (id == R.id.action_notifications) navigate(AppEnums.Screen.NOTIFICATIONS, 0);
        else if (id == R.id.action_cameras) navigate(AppEnums.Screen.CAMERAS, 0);
        else if (id == R.id.action_relay_list) { setRelay(ConnectionTaskFragment.connection, null); ConnectionTaskFragment.connection.startQuery(); }
        else if (id == R.id.action_clear) ((NotificationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).confirmClear();
        else if (id == R.id.action_sms_add) homeSmsFragment.addButton();
        else if (id == R.id.action_sms_save) saveSmsButton();
        else if (id == R.id.action_add_device) onEmptyListClick();
        else if (id == R.id.action_edit_vigil) navigate(AppEnums.Screen.EDIT_VIGIL, 0);
        else if (id == R.id.action_save_device) saveDevice((DeviceSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        else return super.onOptionsItemSelected(item);
        // Every item matched above counts as handled.
        return true;
    }
}
