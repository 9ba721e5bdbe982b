package com.syvoria.unica;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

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
        AnomaliesFragment.OnAnomaliesEventListener, AlarmedZonesFragment2.OnInfoAlarmListener,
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
    AlarmedZonesFragment2 infoAlarmedFragment;
    AnomaliesFragment anomaliesFragment;
    ForceInsFragment forceInsFragment;
    DeviceListFragment headlinesFragment;
    PhotoFragment photoFragment;
    MemAlarmFragment memAlarmAreaFragment;

    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyLocale(loadLocale(getSharedPreferences("device_data_", MODE_PRIVATE), getString(R.string.keyLanguage)), getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ScreenUtil.init(this);
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (ConnectionTaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null) {
            taskFragment = new ConnectionTaskFragment();
            fm.beginTransaction().add(taskFragment, "task").commitNow();
            taskFragment.startWorker();
        } else {
            ConnectionTaskFragment.connection.attach(getApplicationContext(), this);
        }
        if (savedInstanceState == null) {
            headlinesFragment = new DeviceListFragment();
            fm.beginTransaction().add(R.id.fragment_container, headlinesFragment).commit();
        } else {
            headlinesFragment = (DeviceListFragment) fm.findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    protected void onDestroy() {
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
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            case NEW_EDIT_DEVICE: f = new DeviceSettingsFragment(); break;
            case HOME: f = homeFragment = new HomeFragment(); break;
            case HOME_SMS: f = new HomeSmsFragment(); break;
            case SETTINGS: f = new SetupFragment(); break;
            case ANOMALIES: f = anomaliesFragment = new AnomaliesFragment(); break;
            case INFO_ALARMED_ZONE: f = infoAlarmedFragment = new AlarmedZonesFragment2(); break;
            case MEM_ALARM:
            case MEM_ALARM_AREA: f = memAlarmAreaFragment = new MemAlarmFragment(); break;
            case HIS_EVENT: f = new HisEventFragment(); break;
            case PHOTO:
                if (index >= 0 && photoFragment != null && photoFragment.isResumed()) {
                    photoFragment.reloadCurrentPhoto();
                    return;
                }
                f = photoFragment = new PhotoFragment();
                break;
            case PHOTO_LIST: f = new PhotoListFragment(); break;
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
            case CAMERA_LIVE: args.putInt("curr_camera", index + 1); f = new CameraLiveFragment(); break;
            default: return; // LOGIN, EDIT_AREA, ABOUT and SEC_COMPANY have no fragment
        }
        f.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f)
                .addToBackStack(screen.name()).commit();
    }

    public void openTab(int page) {
        getSupportFragmentManager().popBackStack(AppEnums.Screen.HOME.name(), 0);
        getSupportFragmentManager().executePendingTransactions();
        homeFragment.getViewPager().setCurrentItem(page);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 1 && AppEnums.Screen.HOME.name().equals(fm.getBackStackEntryAt(0).getName()))
            taskFragment.disconnect();
        super.onBackPressed();
    }

    public void showHeadlines() {
        if (headlinesFragment != null && headlinesFragment.isAdded())
            headlinesFragment.refreshList();
    }

    public void refreshHistory() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof HisEventFragment)
            ((HisEventFragment) f).onLoadFinished();
    }

    // ---- progress and messages

    public void showProgress(String msgText, int progStyle, boolean indet, int max, int progress) {
        hideProgress();
        this.progress = new ProgressDialog(this);
        this.progress.setProgressStyle(progStyle);
        this.progress.setMessage(msgText);
        this.progress.setIndeterminate(indet);
        this.progress.setCancelable(false);
        this.progress.show();
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        progress = null;
    }

    /** Closes the progress and shows the text, when there is one, for the given toast duration. */
    public void showMessage(final String message, final int timeMs) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideProgress();
                if (message != null && message.length() > 0)
                    Toast.makeText(MainActivity.this, message, timeMs == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onCommandResult(int result) {
        hideProgress();
    }

    // ---- connection

    public AppEnums.ConnectionState getConnectionState() {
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
        ConnectionTaskFragment.statusCode = index;
        ConnectionTaskFragment.currentHost = prefs.getString(getString(R.string.keyModel), "");
        if (communication.equals("SMS")) {
            navigate(AppEnums.Screen.HOME_SMS, index);
            return;
        }
        Connect c = ConnectionTaskFragment.connection;
        String[] address = prefs.getString(getString(R.string.keyIP), "").split(":");
        c.Ip = address[0];
        c.port = address.length > 1 ? Integer.parseInt(address[1].trim()) : getResources().getInteger(R.integer.panelPort);
        c.deviceType = communication.equals("Tunnel") ? AppEnums.ConnectionMode.DEVICE_MVSNET
                : communication.equals("Cloud") ? AppEnums.ConnectionMode.DEVICE_CLOUD : AppEnums.ConnectionMode.DEVICE_DIRECT;
        c.User = ConnectionTaskFragment.deviceNames[index];
        c.Passwd = ConnectionTaskFragment.deviceAddresses[index];
        taskFragment.connect(false);
    }

    public void closeTunnel() {
    }

    public void disconnectCloud() {
    }

    public void saveToken(int index, String token) {
        getSharedPreferences("device_data_" + index, MODE_PRIVATE).edit().putString("token", token).apply();
    }

    // ---- devices

    public void onDeviceLongClick() {
    }

    public void onEmptyListClick() {
    }

    public void deleteDevice(int device) {
    }

    public void onDeviceDeleted() {
    }

    public void requestOtp(int device) {
    }

    public void registerDevice(String code, String user, String pass) {
    }

    public static int findDeviceIndex(Context context, String deviceId) {
        for (int i = 0; i < 50; i++)
            if (deviceId != null && deviceId.equals(context.getSharedPreferences("device_data_" + i, MODE_PRIVATE)
                    .getString(context.getString(R.string.keyCloudIdDevice), null)))
                return i;
        return -1;
    }

    // ---- photos

    public int getPhotoCount() {
        int count = 0;
        for (PanelState.ZoneEntry zone : ConnectionTaskFragment.zoneModel.zones)
            if (zone.camera == PanelState.CameraStatus.CAMERA_YES && zone.access == PanelState.ZoneAccess.ZONE_ACCESS_SI)
                count++;
        return count;
    }

    public void onFullScreenClosed() {
    }

    // ---- cloud channel

    public void onConnectionLost() {
    }

    public InputStream openRawResource2(int resource) {
        return getResources().openRawResource(resource);
    }

    // ---- locale

    public static Locale loadLocale(SharedPreferences prefs, String key) {
        return new Locale(prefs.getString(key, Locale.getDefault().getLanguage()));
    }

    public static void applyLocale(Locale locale, Context context) {
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    // ---- menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) navigate(AppEnums.Screen.SETTINGS, 0);
        else if (id == R.id.action_notifications) navigate(AppEnums.Screen.NOTIFICATIONS, 0);
        else if (id == R.id.action_cameras) navigate(AppEnums.Screen.CAMERAS, 0);
        else return super.onOptionsItemSelected(item);
        return true;
    }
}
