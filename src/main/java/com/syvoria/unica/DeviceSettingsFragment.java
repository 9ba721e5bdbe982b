/*
 * Shows the editable settings of one device slot, backed by a private SharedPreferences file
 * chosen by ConnectionTaskFragment.deviceIndex. onCreate looks up every entry once, empties the
 * screen and adds back only the entries that fit the stored model and communication values. While
 * the fragment is resumed, a change listener shows or hides entries and refreshes summaries as the
 * user edits. validateInput checks the stored values before they are accepted; for a cloud device
 * already set up, it asks for a numeric code and hands registration to the host activity, which
 * must implement OnDeviceEventListener. State is shared with ConnectionTaskFragment through its
 * static fields (deviceIndex, ready, inputStore, cloudDeviceIndex, currentListType).
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import com.syvoria.common.BaseFragment;
import com.syvoria.common.ResourceLookup;
import com.syvoria.mysentinel.R;

/** Fragment for viewing, initializing and editing devices */
public class DeviceSettingsFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up once in onCreate, before the screen is emptied. The references stay valid after
     * removal, so the change listener can add and remove these same objects later.
     */
    private EditTextPreference phoneNumberPreference, ipPreference, locIpPreference, codePreference, userPreference, passwordPreference;
    private ListPreference communicationPreference, modelPreference;
    /**
     * The preferences file of the current device slot. validateInput reads from it, and the change
     * listener is registered on it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The host activity, cast in onAttach. Only the cloud code dialog in validateInput uses it.
     */
    private OnDeviceEventListener deviceListener;
    /**
     * Reassigned in updateSummaries. That method selects the same slot file again before reading.
     */
    private PreferenceManager preferenceManager;


    /**
     * Callbacks the host activity must provide. onAttach rejects an activity that does not
     * implement them.
     */
    public interface OnDeviceEventListener {
        void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);

        /**
         * Receives the numeric code typed in the dialog, followed by the stored user and password
         * of the slot.
         */
        void registerDevice(String Code, String User, String Pass);
    }


    // Overrides


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences file is chosen per device slot, e.g. deviceIndex 3 gives "device_data_3".
        // The name and mode must be set before addPreferencesFromResource, so the inflated
        // preferences read and write that file and not the default one.
        String preferencesName = "device_data_" + ConnectionTaskFragment.deviceIndex;
        preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(preferencesName);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.layout.device_fragment);
        sharedPreferences = preferenceManager.getSharedPreferences();

        // Every reference must be taken here, while the entries are still attached. findPreference
        // searches only the current hierarchy and cannot find them after removeAll.
        EditTextPreference namePreference = (EditTextPreference) findPreference(getString(R.string.keyDeviceName));
        EditTextPreference locationPreference = (EditTextPreference) findPreference(getString(R.string.keyLocation));
        modelPreference = (ListPreference) findPreference(getString(R.string.keyModel));
        communicationPreference = (ListPreference) findPreference(getString(R.string.keyCommunication));
        phoneNumberPreference = (EditTextPreference) findPreference(getString(R.string.keyPhoneNumber));
        ipPreference = (EditTextPreference) findPreference(getString(R.string.keyIP));
        locIpPreference = (EditTextPreference) findPreference(getString(R.string.keyLocIP));
        codePreference = (EditTextPreference) findPreference(getString(R.string.keyCode));
        userPreference = (EditTextPreference) findPreference(getString(R.string.keyUser));
        passwordPreference = (EditTextPreference) findPreference(getString(R.string.keyPassword));
        // model list specific to the bitronic package
        if (getActivity().getPackageName().equals("com.syvoria.bitronic")) {
            modelPreference.setEntries(R.array.listModelOptionsBITRONIC);
            modelPreference.setEntryValues(R.array.listModelValuesBITRONIC);
        }
        // Read from the stored file before any edit below. A value replaced later in onCreate does
        // not change how the screen is built on this pass.
        String currentComm = communicationPreference.getValue();
        String currentModel = modelPreference.getValue();

        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen_key");
        preferenceScreen.removeAll();
        preferenceScreen.addPreference(namePreference);
        // Index into the preset user and password arrays for this slot, e.g. slot 2 reads
        // deviceUsers[2] and devicePasswords[2].
        final int statCode = ConnectionTaskFragment.deviceIndex;
        EditTextPreference extraPreference;

        // ready is false for a slot that has never been set up. Its model and communication lists
        // are shown disabled, so they cannot be changed here.
        if (!ConnectionTaskFragment.ready) {  // completely new
            communicationPreference.setEnabled(false);
            modelPreference.setEnabled(false);

            // preset user and password and remember the initial values
            // for a later comparison before the very first save
            if (savedInstanceState == null) {
                sharedPreferences.edit().
                        putString(getString(R.string.keyUser), ConnectionTaskFragment.deviceUsers[statCode]).commit();
                sharedPreferences.edit().
                        putString(getString(R.string.keyPassword), ConnectionTaskFragment.devicePasswords[statCode]).commit();
                // Copies all ten current entry values into the shared inputStore.
                ConnectionTaskFragment.inputStore.deviceName = namePreference.getText();
                ConnectionTaskFragment.inputStore.location = locationPreference.getText();
                ConnectionTaskFragment.inputStore.model = modelPreference.getValue();
                ConnectionTaskFragment.inputStore.communication = communicationPreference.getValue();
                ConnectionTaskFragment.inputStore.phoneNumber = phoneNumberPreference.getText();
                ConnectionTaskFragment.inputStore.ip = ipPreference.getText();
                ConnectionTaskFragment.inputStore.localIp = locIpPreference.getText();
                ConnectionTaskFragment.inputStore.code = codePreference.getText();
                ConnectionTaskFragment.inputStore.user = userPreference.getText();
                ConnectionTaskFragment.inputStore.password = passwordPreference.getText();
            }

            // Tunnel shows name and location, then reaches the common tail that adds user and
            // password. No model is shown.
            if (ResourceLookup.areEqual(currentComm, "Tunnel")) {
                preferenceScreen.addPreference(locationPreference);
                extraPreference = userPreference;
            } else {
                preferenceScreen.addPreference(locationPreference);
                preferenceScreen.addPreference(modelPreference);

                // Model One shows name, location, model, phone number and password, through the
                // common tail.
                if (ResourceLookup.areEqual(currentModel, "One")) {
                    extraPreference = phoneNumberPreference;
                } else {
                    if (!ResourceLookup.areEqual(currentModel, "Unica") && !ResourceLookup.areEqual(currentModel, "Dogma") &&
                            !ResourceLookup.areEqual(currentModel, "SELENE") && !ResourceLookup.areEqual(currentModel, "VEGA/HUB")) {
                        SharedPreferences.Editor thisEditor = preferenceManager.getSharedPreferences().edit();
                        thisEditor.putString(getString(R.string.keyModel), "Unica");
                        thisEditor.commit();
                    }

                    preferenceScreen.addPreference(communicationPreference);

                    if (ResourceLookup.areEqual(currentComm, "Web")) {
                        preferenceScreen.addPreference(codePreference);
                        preferenceScreen.addPreference(ipPreference);
                        preferenceScreen.addPreference(locIpPreference);
                        preferenceScreen.addPreference(userPreference);
                        preferenceScreen.addPreference(passwordPreference);
                    }
                    if (ResourceLookup.areEqual(currentComm, "Cloud")) {
                        preferenceScreen.addPreference(codePreference);
                        preferenceScreen.addPreference(locIpPreference);
                        preferenceScreen.addPreference(userPreference);
                        preferenceScreen.addPreference(passwordPreference);
                    }
                    // Only SMS continues to the common tail, giving phone number, user and
                    // password. Any other communication value ends with just name, location, model
                    // and communication visible.
                    if (!ResourceLookup.areEqual(currentComm, "SMS")) {
                        return;
                    }
                    preferenceScreen.addPreference(phoneNumberPreference);
                    extraPreference = userPreference;
                }
            }
        } else {
            // Branch for a slot that is already set up. Tunnel gets no special case here, so the
            // screen is built from the model value alone.
            preferenceScreen.addPreference(locationPreference);
            preferenceScreen.addPreference(modelPreference);

            // For One, phone number and password are added here. The check below then returns,
            // because One is not one of the four models.
            if (ResourceLookup.areEqual(currentModel, "One")) {
                preferenceScreen.addPreference(phoneNumberPreference);
                preferenceScreen.addPreference(passwordPreference);
            }
            // For models other than the four named, the screen stops after name, location, model
            // and any One entries.
            if (!ResourceLookup.areEqual(currentModel, "Unica") && !ResourceLookup.areEqual(currentModel, "Dogma") &&
                    !ResourceLookup.areEqual(currentModel, "SELENE") && !ResourceLookup.areEqual(currentModel, "VEGA/HUB")) {
                return;
            }
            preferenceScreen.addPreference(communicationPreference);

            if (ResourceLookup.areEqual(currentComm, "Web")) {
                preferenceScreen.addPreference(codePreference);
                preferenceScreen.addPreference(ipPreference);
                preferenceScreen.addPreference(locIpPreference);
                preferenceScreen.addPreference(userPreference);
                preferenceScreen.addPreference(passwordPreference);
            }
            if (ResourceLookup.areEqual(currentComm, "Cloud")) {
                preferenceScreen.addPreference(codePreference);
                preferenceScreen.addPreference(locIpPreference);
                preferenceScreen.addPreference(userPreference);
                preferenceScreen.addPreference(passwordPreference);
            }

            // As in the new-device branch, only SMS reaches the common tail after the phone
            // number.
            if (!ResourceLookup.areEqual(currentComm, "SMS")) {
                return;
            }
            preferenceScreen.addPreference(phoneNumberPreference);
            extraPreference = userPreference;
        }
        // the remaining cases end with one more field and the password
        preferenceScreen.addPreference(extraPreference);
        preferenceScreen.addPreference(passwordPreference);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup list, Bundle savedInstanceState) {
        // The background is set only when the superclass returned a view.
        View layout = super.onCreateView(inflater, list, savedInstanceState);
        if (layout != null)
            layout.setBackgroundResource(R.drawable.back_shape);

        return layout;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof Activity) {
            Activity parent = (Activity) ctx;

            // Verify that the host activity implements the callback interface
            try {
                // Keep the listener so we can send events to the host
                deviceListener = (OnDeviceEventListener) parent;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(parent.toString()
                        + " must implement OnDeviceEventListener");
            }
        }
    }

    /**
     * Checks the stored values in a fixed order. At the first missing one, it shows that field's
     * hint as a toast and returns false. Example: model Dogma with communication Web, a code set
     * and an empty IP, shows the IP hint. A model value matched by none of the branches passes
     * once a name is present.
     */
    public boolean validateInput() {
        // Defaults of "" make a missing key behave like an empty value, so the switch below
        // receives a non-null string.
        String currentComm = sharedPreferences.getString(getString(R.string.keyCommunication), "");
        String currentModel = sharedPreferences.getString(getString(R.string.keyModel), "");

        if (sharedPreferences.getString(getString(R.string.keyDeviceName), "").length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.sumDeviceName),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (currentComm.equals("Tunnel")) {
            if (sharedPreferences.getString(getString(R.string.keyUser), "").length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.sumUser),
                        Toast.LENGTH_LONG).show();
                return false;
            } else if (sharedPreferences.getString(getString(R.string.keyPassword), "").length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.sumPassword),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        } else if (ResourceLookup.areEqual(currentModel, "")) {
            Toast.makeText(getActivity(), getString(R.string.sumModel),
                    Toast.LENGTH_LONG).show();
            return false;
        } else if (currentModel.equals("Unica") || currentModel.equals("Dogma") || currentModel.equals("SELENE")
                || currentModel.equals("VEGA/HUB")) {
            // An empty or unrecognised communication value reaches the default case and asks for a
            // communication choice.
            switch (currentComm) {
                case "Web":
                    if (sharedPreferences.getString(getString(R.string.keyCode), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumCode),
                                Toast.LENGTH_LONG).show();
                        return false;
                    } else if (sharedPreferences.getString(getString(R.string.keyIP), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumIP),
                                Toast.LENGTH_LONG).show();
                        return false;
                    } else if (sharedPreferences.getString(getString(R.string.keyUser), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumUser),
                                Toast.LENGTH_LONG).show();
                        return false;
                    } else if (sharedPreferences.getString(getString(R.string.keyPassword), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumPassword),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    // clear the cloud device id for web settings
                    sharedPreferences.edit().putString(getString(R.string.keyCloudIdDevice), "").commit();

                    break;

                case "SMS":
                    if (sharedPreferences.getString(getString(R.string.keyPhoneNumber), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumPhoneNumber),
                                Toast.LENGTH_LONG).show();
                        return false;
                    } else if (sharedPreferences.getString(getString(R.string.keyUser), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumUser),
                                Toast.LENGTH_LONG).show();
                        return false;
                    } else if (sharedPreferences.getString(getString(R.string.keyPassword), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumPassword),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                    break;

                case "Cloud":
                    if (sharedPreferences.getString(getString(R.string.keyCode), "").length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumCode),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }

                    // Declared final so the dialog's click handler can capture it.
                    final String finalUser = sharedPreferences.getString(getString(R.string.keyUser), "");
                    if (finalUser.length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumUser),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }

                    final String finalPass = sharedPreferences.getString(getString(R.string.keyPassword), "");
                    if (finalPass.length() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.sumPassword),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }

                    // On a slot already set up, a complete cloud entry opens a dialog for a
                    // numeric code and returns false at once. Registration then continues through
                    // the host. A new slot breaks out here and returns true.
                    if (ConnectionTaskFragment.ready) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.sumOTP);

                        final EditText otpField = new EditText(getActivity());
                        // Restricts the input to a numeric keyboard.
                        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        builder.setView(otpField);

                        builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes before the network check. If there is no
                                // connection, a toast is shown and nothing is registered.
                                dialog.cancel();
                                if (!ResourceLookup.isNetworkAvailable(getActivity())) {
                                    Toast.makeText(getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Stores the slot being registered in cloudDeviceIndex before the
                                // host starts registration.
                                ConnectionTaskFragment.cloudDeviceIndex = ConnectionTaskFragment.deviceIndex;
                                deviceListener.showProgress(getString(R.string.registratingCloud), 0, false, 0, 0);
                                // The typed code is passed through as entered, including when it
                                // is empty.
                                deviceListener.registerDevice(otpField.getText().toString(), finalUser, finalPass);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                        // Returns false, so success is not reported while the code dialog is open.
                        return false;
                    }
                    break;

                default:
                    Toast.makeText(getActivity(), getString(R.string.sumCommunication),
                            Toast.LENGTH_LONG).show();
                    return false;
            }
        }
        else if (ResourceLookup.areEqual(currentModel, "One")) {
            if (sharedPreferences.getString(getString(R.string.keyPhoneNumber), "").length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.sumPhoneNumber),
                        Toast.LENGTH_LONG).show();
                return false;
            }

            if (sharedPreferences.getString(getString(R.string.keyPassword), "").length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.sumPassword),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before onResume registers the change listener, so the summaries start from the
        // stored values.
        updateSummaries(ConnectionTaskFragment.deviceIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences thisPreferences, String changedKey) {
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("screen_key");
        // see if summary needs to be updated
        Preference updatePref = findPreference(changedKey);
        if (updatePref != null) {
            // Compares the exact class, so a subclass of either preference type would match
            // neither branch.
            if (updatePref.getClass() == EditTextPreference.class) {
                String newSummary = thisPreferences.getString(changedKey, "");
                // The password summary shows one asterisk per character, e.g. "abc" becomes "***".
                if (changedKey.equals(getString(R.string.keyPassword))) {
                    StringBuilder passWord = new StringBuilder(thisPreferences.getString(changedKey, "").length());
                    for (int i = 0; i < thisPreferences.getString(changedKey, "").length(); i++) {
                        passWord.append("*");
                    }
                    newSummary = passWord.toString();
                }
                updatePref.setSummary(newSummary);
            }
            if (updatePref.getClass() == ListPreference.class) {
                SharedPreferences.Editor ed = thisPreferences.edit();
                updatePref.setSummary(thisPreferences.getString(changedKey, ""));

                // Model and communication share one switch, since their values do not overlap. The
                // value tells which list changed. A value outside the eight listed, e.g. "Tunnel"
                // or "", leaves pos at -1: visibility stays as it is, but the commit and the
                // summary refresh still run.
                int pos = -1;
                String temp = thisPreferences.getString(changedKey, "");
                switch (temp) {
                    case "Web":
                        pos = 0;
                        break;
                    case "Cloud":
                        pos = 1;
                        break;
                    case "SMS":
                        pos = 2;
                        break;
                    case "Unica":
                        pos = 3;
                        break;
                    case "Dogma":
                        pos = 4;
                        break;
                    case "SELENE":
                        pos = 5;
                        break;
                    case "VEGA/HUB":
                        pos = 6;
                        break;
                    case "One":
                        pos = 7;
                        break;
                }

                switch (pos) {
                    case 0:
                        preferenceScreen.addPreference(codePreference);
                        preferenceScreen.addPreference(ipPreference);
                        preferenceScreen.addPreference(locIpPreference);
                        preferenceScreen.addPreference(userPreference);
                        preferenceScreen.addPreference(passwordPreference);
                        preferenceScreen.removePreference(phoneNumberPreference);
                        break;

                    // Choosing Cloud, for example, adds code, local IP, user and password, and
                    // hides IP and phone number.
                    case 1:
                        preferenceScreen.addPreference(codePreference);
                        preferenceScreen.addPreference(locIpPreference);
                        preferenceScreen.addPreference(userPreference);
                        preferenceScreen.addPreference(passwordPreference);
                        preferenceScreen.removePreference(ipPreference);
                        preferenceScreen.removePreference(phoneNumberPreference);
                        break;

                    case 2:
                        preferenceScreen.addPreference(phoneNumberPreference);
                        preferenceScreen.addPreference(userPreference);
                        preferenceScreen.addPreference(passwordPreference);
                        preferenceScreen.removePreference(ipPreference);
                        preferenceScreen.removePreference(locIpPreference);
                        preferenceScreen.removePreference(codePreference);
                        break;

                    // Selecting one of the four models shows the communication list and hides
                    // every entry that depends on it. It also removes the stored communication, so
                    // a new choice is required.
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        preferenceScreen.addPreference(communicationPreference);
                        preferenceScreen.removePreference(codePreference);
                        preferenceScreen.removePreference(phoneNumberPreference);
                        preferenceScreen.removePreference(ipPreference);
                        preferenceScreen.removePreference(locIpPreference);
                        preferenceScreen.removePreference(userPreference);
                        preferenceScreen.removePreference(passwordPreference);
                        ed.remove(getString(R.string.keyCommunication));
                        break;

                    // Model One has no communication setting. The network entries are hidden and
                    // only phone number and password are shown.
                    case 7:
                        preferenceScreen.removePreference(communicationPreference);
                        preferenceScreen.removePreference(codePreference);
                        preferenceScreen.removePreference(ipPreference);
                        preferenceScreen.removePreference(locIpPreference);
                        preferenceScreen.removePreference(userPreference);
                        preferenceScreen.addPreference(phoneNumberPreference);
                        preferenceScreen.addPreference(passwordPreference);
                        ed.remove(getString(R.string.keyCommunication));
                        break;
                }
                // Applies the communication removal from the two model cases. For the other cases,
                // the editor carries no changes.
                ed.commit();
                // Refreshes every summary, so the communication summary shows its hint again after
                // the stored value was removed.
                updateSummaries(ConnectionTaskFragment.deviceIndex);
            }
        }
    }

    // Part l'evento.
    @Override
    public void onResume() {
        super.onResume();
        // Records in the shared state that this edit screen is now the current one.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.NEW_EDIT_DEVICE;
        // Register the listener
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    // Ferma l'evento
    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    // Updates the summaries of all the preference entries
    private void updateSummaries(int stat) {
        // Selects the file of the given slot again. Called with deviceIndex, this is the same file
        // onCreate used.
        String pName = "device_data_" + stat;
        preferenceManager = getPreferenceManager();
        //Establecemos el nombre del archivo
        preferenceManager.setSharedPreferencesName(pName);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // Obtenemos la referencia al objeto SharedPreferences correspondiente
        SharedPreferences thePrefs = preferenceManager.getSharedPreferences();


        // onCreate always adds the name entry first, so this lookup is made without a null check.
        // Each summary shows the stored value, or its hint when the key is absent.
        Preference updatePref = findPreference(getString(R.string.keyDeviceName));
        updatePref.setSummary(thePrefs.getString(getString(R.string.keyDeviceName), getString(R.string.sumDeviceName)));

        updatePref = findPreference(getString(R.string.keyLocation));
        if (updatePref != null)
            updatePref.setSummary(thePrefs.getString(getString(R.string.keyLocation), getString(R.string.sumLocation)));

        updatePref = findPreference(getString(R.string.keyCommunication));
        if (updatePref != null)
            updatePref.setSummary(thePrefs.getString(getString(R.string.keyCommunication), getString(R.string.sumCommunication)));

        updatePref = findPreference(getString(R.string.keyModel));
        if (updatePref != null)
            updatePref.setSummary(thePrefs.getString(getString(R.string.keyModel), getString(R.string.sumModel)));

        // Code, IP, phone number and the rest may be hidden, so each lookup is checked for null
        // before its summary is set.
        if (findPreference(getString(R.string.keyCode)) != null)
            findPreference(getString(R.string.keyCode)).setSummary(thePrefs.
                    getString(getString(R.string.keyCode), getString(R.string.sumCode)));

        updatePref = findPreference(getString(R.string.keyIP));
        if (updatePref != null)
            updatePref.setSummary(thePrefs.getString(getString(R.string.keyIP), getString(R.string.sumIP)));

        updatePref = findPreference(getString(R.string.keyLocIP));
        // The local IP entry reuses the IP hint.
        if (updatePref != null)
            updatePref.setSummary(thePrefs.getString(getString(R.string.keyLocIP), getString(R.string.sumIP)));

        updatePref = findPreference(getString(R.string.keyPhoneNumber));
        if (updatePref != null)
            updatePref.setSummary(thePrefs.getString(getString(R.string.keyPhoneNumber), getString(R.string.sumPhoneNumber)));

        updatePref = findPreference(getString(R.string.keyUser));
        if (updatePref != null) {
            // A getString default only covers a missing key, so a stored empty user is compared
            // with "" explicitly to show the hint instead of a blank summary.
            String temp = thePrefs.getString(getString(R.string.keyUser), "");
            if (ResourceLookup.areEqual(temp, ""))
                updatePref.setSummary(getString(R.string.sumUser));
            else
                updatePref.setSummary(temp);
        }

        updatePref = findPreference(getString(R.string.keyPassword));
        if (updatePref != null) {
            String temp = thePrefs.getString(getString(R.string.keyPassword), "");
            if (ResourceLookup.areEqual(temp, ""))
                updatePref.setSummary(getString(R.string.sumPassword));
            else {
                // Masks the stored password as in the change listener, e.g. a five-character
                // password shows "*****".
                StringBuilder passWord = new StringBuilder(temp.length());
                for (int i = 0; i < temp.length(); i++) {
                    passWord.append("*");
                }
                updatePref.setSummary(passWord.toString());
            }
        }

    }
}
