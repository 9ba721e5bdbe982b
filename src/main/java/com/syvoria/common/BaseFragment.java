/*
 * Hosts an android.preference hierarchy inside a support-library Fragment by driving
 * PreferenceManager through reflection. onCreate builds the manager, addPreferencesFromResource
 * inflates XML into the manager's screen, onCreateView binds that screen to a new ListView, and
 * onDestroy tells the manager its host is going away. Every reflective step goes through call,
 * which turns any lookup or invocation failure into a RuntimeException. addPreferencesFromResource
 * and findPreference depend on the manager made in onCreate, so they must run after it.
 */
package com.syvoria.common;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** Support-library Fragment that shows an android.preference hierarchy loaded from preference XML. */
public class BaseFragment extends Fragment {

    private PreferenceManager preferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The two-argument constructor is looked up by its declared signature and made
            // accessible, since it cannot be reached as a public constructor; the int argument is
            // passed as 100.
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            preferenceManager = c.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        PreferenceScreen screen = getPreferenceScreen();
        // Before any addPreferencesFromResource call the screen is null, and the list comes back
        // empty and unbound.
        if (screen != null)
            call("bind", PreferenceScreen.class, screen, new Class[]{ListView.class}, list);
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the manager run its own teardown for the preferences it holds once the fragment is
        // destroyed.
        call("dispatchActivityDestroy", PreferenceManager.class, preferenceManager, new Class[0]);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) call("getPreferenceScreen", PreferenceManager.class, preferenceManager, new Class[0]);
    }

    public void addPreferencesFromResource(int resId) {
        // The current screen is passed as the root, so repeated calls add to the same screen;
        // setPreferences then installs the result as the manager's screen.
        PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource", PreferenceManager.class, preferenceManager,
                new Class[]{android.content.Context.class, int.class, PreferenceScreen.class}, getActivity(), resId, getPreferenceScreen());
        call("setPreferences", PreferenceManager.class, preferenceManager, new Class[]{PreferenceScreen.class}, screen);
    }

    public Preference findPreference(CharSequence key) {
        // Null only before onCreate has run, because onCreate either sets the manager or throws.
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    public void setHomeEnabled(boolean enabled) {
        ActionBar bar = getActivity() == null ? null : getActivity().getActionBar();
        if (bar != null)
            bar.setHomeButtonEnabled(enabled);
    }

    private static Object call(String name, Class<?> type, Object target, Class<?>[] params, Object... args) {
        try {
            // getDeclaredMethod finds only methods declared on the given type itself, so type must
            // be the declaring class; any reflection error, and any exception thrown inside the
            // invoked method, comes back wrapped in a RuntimeException.
            Method m = type.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
