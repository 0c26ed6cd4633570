package com.ValraDex.AfasyQR;

import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, and throws otherwise. The root is swapped only when it
     * differs, and the old root gets l() before being replaced.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen newRoot = this.a.a(d_3, b());
        android.support.v7.preference.d manager = this.a;
        boolean result = false;
        PreferenceScreen oldRoot = manager.c;
        if (newRoot != oldRoot) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = newRoot;
            result = true;
        }

        if (result && newRoot != null) {
            b = true;
            if (c) {
                Handler handler = e;
                // Message 1 is posted only if none is queued, so repeated calls don't stack
                // messages.
                if (!handler.hasMessages(1)) {
                    handler.obtainMessage(1).sendToTarget();
                }
            }
        }
        // The cast needs DEFAULT_PLAY_MODE to be a ListPreference in the loaded screen. onResume
        // dereferences it, so the key must exist.
        Preference preference = b().c("DEFAULT_PLAY_MODE");
        playModePreference = (ListPreference) preference;
    }

    @Override
    public void onPause() {
        // Unregistered here and registered in onResume, so changes made while paused are not
        // mirrored.
        super.onPause();
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CharSequence currentVal = playModePreference.f();
        playModePreference.a((CharSequence) currentVal.toString());
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Only ListPreference changes are mirrored. A null or other preference type fails
        // instanceof and is ignored.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            CharSequence currentVal = listPref.f();
            pref.a(currentVal);
        }
    }
}
