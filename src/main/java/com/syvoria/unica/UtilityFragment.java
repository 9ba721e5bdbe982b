/*
 * Fragment that shows a list of device utility rows and turns clicks on them into requests. Which
 * rows show, and the icons and labels they carry, come from the static
 * ConnectionTaskFragment.zoneModel. Each request sets ReqOrder and ReqValue on the static
 * ConnectionTaskFragment.connection and then calls one of its parameterless set methods. The host
 * activity must implement OnUtilityListener, checked in onAttach; it supplies the connection
 * state, navigation and progress display. onCreateView inflates the layout and calls refreshView,
 * which binds visibility, listeners, icons and labels and can be called again later. Deleting and
 * resetting actions go through a yes/no dialog first.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.mysentinel.R;
import com.syvoria.unica.AppEnums.ConnectionState;
import com.syvoria.unica.AppEnums.Screen;

public class UtilityFragment extends android.support.v4.app.Fragment {
    /**
     * Assigned only in onAttach, and only when the context is an Activity; every row click handler
     * calls it.
     */
    private OnUtilityListener listener;
    /**
     * Holds the first entry of the set-password flow until the second dialog compares it; each
     * confirm of the first dialog overwrites it, and it is never cleared.
     */
    private String newPassword;

    /**
     * One listener serves both buttons, so only BUTTON_POSITIVE sends anything; "no" falls to
     * default and does nothing. The connection is checked only before this dialog opens, not again
     * on confirm.
     */
    private void confirmTastDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // setLocUsrTastDelete takes no arguments; both shared fields are assigned
                        // just before it, as they are before every request in this class.
                        ConnectionTaskFragment.connection.ReqOrder = "";
                        ConnectionTaskFragment.connection.ReqValue = "";
                        ConnectionTaskFragment.connection.setLocUsrTastDelete();

                        break;

                    default:
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tast_delete).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Same dialog pattern as confirmTastDelete, but it sends ReqValue "0" through setLocUsrTagSet,
     * the same call the tag row uses with "1" to add a tag.
     */
    private void confirmTagDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        ConnectionTaskFragment.connection.ReqOrder = "";
                        ConnectionTaskFragment.connection.ReqValue = "0";
                        ConnectionTaskFragment.connection.setLocUsrTagSet();

                        break;

                    default:
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tag_del).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Same yes/no pattern, sending empty ReqOrder and ReqValue through setLocUsrTastDefault.
     */
    private void confirmTastDefault() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        ConnectionTaskFragment.connection.ReqOrder = "";
                        ConnectionTaskFragment.connection.ReqValue = "";
                        ConnectionTaskFragment.connection.setLocUsrTastDefault();

                        break;

                    default:
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.op_confirm).setTitle(R.string.util_tast_default).setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener).setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Passes the freshly inflated view to refreshView because, with attachToRoot false, it is not
     * yet part of the activity window that the null branch of refreshView searches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_utility, container, false);

        TextView infoTitle = (TextView) rootView.findViewById(R.id.infoTitleInt);
        infoTitle.setText(R.string.barUtility);

        refreshView(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the context is not an Activity, listener stays null. If the activity does not
        // implement the interface, attaching fails at once with a message naming it.
        if (context instanceof Activity) {
            Activity mainAct = (Activity) context;
            try {
                listener = (OnUtilityListener) mainAct;
            } catch (ClassCastException e) {
                throw new ClassCastException(mainAct.toString()
                        + " must implement OnUtilityListener");
            }
        }

    }

    /**
     * Can be called again with null to re-read zoneModel state. It then falls back to the window's
     * decor view, and does nothing when k() returns null. Repeated calls replace the click
     * listeners. Each row is shown again first, so a row whose feature has since arrived comes back.
     */
    public void refreshView(View rootView) {

        // With an explicit rootView the lookups search that tree; with null they search the whole
        // window, which only works once this fragment's layout is attached.
        if (rootView == null) {
            if (getActivity() == null)
                return;
            rootView = getActivity().getWindow().getDecorView();
        }

        final LinearLayout llSetUser = (LinearLayout) rootView.findViewById(R.id.llUtilSetUser);
        final LinearLayout llSetPw = (LinearLayout) rootView.findViewById(R.id.llUtilSetPw);
        LinearLayout llManageUsers = (LinearLayout) rootView.findViewById(R.id.llManageUsers);
        LinearLayout llManut = (LinearLayout) rootView.findViewById(R.id.llManut);
        LinearLayout llTestSensor = (LinearLayout) rootView.findViewById(R.id.llTestSensor);
        LinearLayout llTestSiren = (LinearLayout) rootView.findViewById(R.id.llTestSiren);
        LinearLayout llLocUsrTastDefault = (LinearLayout) rootView.findViewById(R.id.llLocUsrTastDeafult);
        LinearLayout llLocUsrTastDelete = (LinearLayout) rootView.findViewById(R.id.llLocUsrTastDelete);
        LinearLayout llRadioCom = (LinearLayout) rootView.findViewById(R.id.llRadioCom);
        LinearLayout llTag = (LinearLayout) rootView.findViewById(R.id.llTag);
        LinearLayout llOnDemand = (LinearLayout) rootView.findViewById(R.id.llOnDemand);

        final TextView newRadioCom = (TextView) rootView.findViewById(R.id.utilRadioComTv);
        final TextView tagName = (TextView) rootView.findViewById(R.id.utilTagTv);

        final View llSetUserSep = (View) rootView.findViewById(R.id.llUtilSetUserSep);
        final View llSetPwSep = (View) rootView.findViewById(R.id.llUtilSetPwSep);
        View llManageUsersSep = (View) rootView.findViewById(R.id.llManageUsersSep);
        View llTastDefaultSep = (View) rootView.findViewById(R.id.llUtilTastDefaultSep);
        View llTastDeleteSep = (View) rootView.findViewById(R.id.llUtilTastDeleteSep);
        View llManutSep = (View) rootView.findViewById(R.id.llManutSep);
        View llTestSensorSep = (View) rootView.findViewById(R.id.llTestSensorSep);
        View llTestSirenSep = (View) rootView.findViewById(R.id.llTestSirenSep);
        View llRadioComSep = (View) rootView.findViewById(R.id.llRadioComSep);
        View llOnDemandSep = (View) rootView.findViewById(R.id.llOnDemandSep);

        final ImageView manutImg = (ImageView) rootView.findViewById(R.id.utilManutImg);
        final ImageView testSensorImg = (ImageView) rootView.findViewById(R.id.utilTestSensorImg);
        final ImageView tagImg = (ImageView) rootView.findViewById(R.id.utilTagImg);
        final ImageView radiocomImg = (ImageView) rootView.findViewById(R.id.utilRadioComImg);
        final ImageView onDemandImg = (ImageView) rootView.findViewById(R.id.utilOnDemandImg);

        // llTag is not in this list and no flag below hides it, so the tag row stays visible
        // whatever the model says.
        for (View row : new View[]{llManageUsers, llManageUsersSep, llSetUser, llSetPw, llSetUserSep, llSetPwSep,
                llLocUsrTastDefault, llLocUsrTastDelete, llTastDefaultSep, llTastDeleteSep, llRadioCom, llRadioComSep,
                llManut, llManutSep, llTestSensor, llTestSensorSep, llTestSiren, llTestSirenSep, llOnDemand, llOnDemandSep})
            row.setVisibility(View.VISIBLE);

        // Unlike the other rows, user management is hidden by an empty userSettings collection
        // rather than by a flag.
        if (ConnectionTaskFragment.zoneModel.userSettings.isEmpty()) {
            llManageUsers.setVisibility(View.GONE);
            llManageUsersSep.setVisibility(View.GONE);
        }

        // One flag governs both the user-name and the password rows together with their
        // separators.
        if (!ConnectionTaskFragment.zoneModel.userCredentialsEnabled) {
            llSetUser.setVisibility(View.GONE);
            llSetPw.setVisibility(View.GONE);
            llSetUserSep.setVisibility(View.GONE);
            llSetPwSep.setVisibility(View.GONE);
        }

        if (!ConnectionTaskFragment.zoneModel.locUsrTastEnabled) {
            llLocUsrTastDefault.setVisibility(View.GONE);
            llLocUsrTastDelete.setVisibility(View.GONE);
            llTastDefaultSep.setVisibility(View.GONE);
            llTastDeleteSep.setVisibility(View.GONE);
        }

        if (!ConnectionTaskFragment.zoneModel.radioComEnabled) {
            llRadioCom.setVisibility(View.GONE);
            llRadioComSep.setVisibility(View.GONE);
        }

        if (!ConnectionTaskFragment.zoneModel.manutEnabled) {
            llManut.setVisibility(View.GONE);
            llManutSep.setVisibility(View.GONE);
        }

        if (!ConnectionTaskFragment.zoneModel.testSensorEnabled) {
            llTestSensor.setVisibility(View.GONE);
            llTestSensorSep.setVisibility(View.GONE);
        }

        if (!ConnectionTaskFragment.zoneModel.testSirenEnabled) {
            llTestSiren.setVisibility(View.GONE);
            llTestSirenSep.setVisibility(View.GONE);
        }

        if (!ConnectionTaskFragment.zoneModel.onDemandEnabled) {
            llOnDemand.setVisibility(View.GONE);
            llOnDemandSep.setVisibility(View.GONE);
        }

        llSetUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every row except user management first requires ConnectionState.isConnected;
                // otherwise it shows the comConnAbsent toast and sends nothing.
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.util_set_user);


                // Plain single-line text input; the text is sent exactly as typed, so an empty
                // field sends an empty ReqValue.
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ConnectionTaskFragment.connection.ReqOrder = "";
                        // The text is read when OK is pressed, not when the dialog opens.
                        ConnectionTaskFragment.connection.ReqValue = input.getText().toString();
                        ConnectionTaskFragment.connection.setUserNameInDevice();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel only dismisses the dialog; no request is sent.
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        llSetPw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.util_set_pw);


                final EditText input = new EditText(getActivity());
                // Only the display is masked; the input type stays the default one.
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                builder.setView(input);

                builder.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The second dialog is built and shown from inside this OK handler, so the
                        // confirmation only appears after the first entry has been stored.
                        newPassword = input.getText().toString();

                        // Ask the password a second time to confirm it
                        AlertDialog.Builder builderInt = new AlertDialog.Builder(getActivity());
                        builderInt.setTitle(R.string.util_reset_pw);

                        final EditText inputInt = new EditText(getActivity());
                        inputInt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        builderInt.setView(inputInt);

                        builderInt.setPositiveButton(R.string.new_config_ok_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only an exact match sends the password: "abc" then "abc" calls
                                // setUserPwInDevice, while "abc" then "abd" shows
                                // util_not_match_pw and sends nothing, and the user must start
                                // again from the first dialog.
                                if (inputInt.getText().toString().equals(newPassword)) {
                                    ConnectionTaskFragment.connection.ReqOrder = "";
                                    ConnectionTaskFragment.connection.ReqValue = inputInt.getText().toString();
                                    ConnectionTaskFragment.connection.setUserPwInDevice();
                                } else {
                                    Toast.makeText(getActivity(), R.string.util_not_match_pw, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                        builderInt.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builderInt.show();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        llManageUsers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Local navigation with id 0, so it needs no connection check.
                listener.navigate(Screen.USERS_LIST, 0);
            }
        });

        llManut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                ConnectionTaskFragment.connection.ReqOrder = "";
                // The toggle target comes from zoneModel at click time, not from the icon drawn at
                // bind time: manutActive true sends "0", false sends "1".
                ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.zoneModel.manutActive ? String.valueOf(0) : String.valueOf(1);
                ConnectionTaskFragment.connection.setTestManut();
            }
        });

        llTestSensor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                ConnectionTaskFragment.connection.ReqOrder = "";
                // Same toggle rule as maintenance: testSensorActive true sends "0", false sends
                // "1".
                ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.zoneModel.testSensorActive ? String.valueOf(0) : String.valueOf(1);
                ConnectionTaskFragment.connection.setTestSensorWalk();
            }
        });

        llTestSiren.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Not a toggle: the siren test always sends an empty value, and the row has no
                // state icon.
                ConnectionTaskFragment.connection.ReqOrder = "";
                ConnectionTaskFragment.connection.ReqValue = "";
                ConnectionTaskFragment.connection.setTestSiren();
            }
        });

        llLocUsrTastDefault.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The request itself is sent from the dialog in confirmTastDefault, only on "yes".
                confirmTastDefault();
            }
        });

        llLocUsrTastDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The request is sent from confirmTastDelete, only on "yes".
                confirmTastDelete();
            }
        });

        llRadioCom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                ConnectionTaskFragment.connection.ReqOrder = "";
                // Toggles with literal strings: radioComActive true sends "0" to disable, false
                // sends "1" to enable, matching the label chosen further down.
                ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.zoneModel.radioComActive ? "0" : "1";
                ConnectionTaskFragment.connection.setLocUsrRadiocomSet();
            }
        });

        llOnDemand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                ConnectionTaskFragment.connection.ReqOrder = "";
                ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.zoneModel.onDemandActive ? "0" : "1";
                ConnectionTaskFragment.connection.setLocUsrOnDemandSet();
            }
        });

        llTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() != ConnectionState.isConnected) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    return;
                }

                // An active tag is removed only after confirmation, with value "0". An absent tag
                // is added at once with value "1", and a progress display is shown for it.
                if (ConnectionTaskFragment.zoneModel.tagActive)
                    confirmTagDelete();
                else {
                    ConnectionTaskFragment.connection.ReqOrder = "";
                    ConnectionTaskFragment.connection.ReqValue = "1";
                    // Progress is shown before the request, with style 0, not indeterminate,
                    // progressType 1 and value 0.
                    listener.showProgress(getString(R.string.util_tag_add_box), 0, false, 1, 0);
                    // The request is sent after showProgress, so the progress display is already
                    // up when the request starts.
                    ConnectionTaskFragment.connection.setLocUsrTagSet();
                }
            }
        });

        // Icons show the state at the moment of binding: chiuso when active, aperto otherwise.
        // They change only when refreshView runs again.
        if (ConnectionTaskFragment.zoneModel.manutActive)
            manutImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            manutImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        // Same active/inactive icon rule as for maintenance, driven by testSensorActive.
        if (ConnectionTaskFragment.zoneModel.testSensorActive)
            testSensorImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            testSensorImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        // Same icon rule, driven by onDemandActive.
        if (ConnectionTaskFragment.zoneModel.onDemandActive)
            onDemandImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
            onDemandImg.setImageResource(R.drawable.ic_stato_zona_aperto);

        // The label follows the click behaviour: with a tag active it reads as delete, otherwise
        // as add.
        if (ConnectionTaskFragment.zoneModel.tagActive) {
            tagImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
            tagName.setText(R.string.util_tag_del);
        } else {
            tagName.setText(R.string.util_tag_add);
            tagImg.setImageResource(R.drawable.ic_stato_zona_aperto);
        }

        // The label names the action a click will take: disable when radio com is active, enable
        // when it is not.
        if (ConnectionTaskFragment.zoneModel.radioComActive) {
            radiocomImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
            newRadioCom.setText(R.string.util_radiocom_disabil);
        } else {
            radiocomImg.setImageResource(R.drawable.ic_stato_zona_aperto);
            newRadioCom.setText(R.string.util_radiocom_abil);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared static screen marker to UTILITY each time this fragment resumes,
        // including on return from the users list.
        ConnectionTaskFragment.currentListType = Screen.UTILITY;
    }

    /**
     * Contract the host activity must fulfil; onAttach enforces it with a cast.
     */
    public interface OnUtilityListener {

        /**
         * Called here only with Screen.USERS_LIST and id 0.
         */
        void navigate(Screen screen, int id);

        /**
         * Called here only by the tag-add path, with the message util_tag_add_box and the
         * arguments 0, false, 1, 0.
         */
        void showProgress(String msgText, int progStyle, boolean indet, int progressType, int value);

        /**
         * Compared against ConnectionState.isConnected before any request or confirmation dialog.
         */
        ConnectionState getConnectionState();
    }
}
