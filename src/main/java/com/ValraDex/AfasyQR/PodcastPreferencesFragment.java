/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its chosen
 * entry. onResume sets the play-mode summary and starts listening for changes to the default
 * SharedPreferences; onPause stops listening, so summaries update only while the fragment is
 * visible.
 */
package com.ValraDex.AfasyQR;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Loads the preference screen from its XML.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        Preference preference = getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        // The cast expects the XML to declare DEFAULT_PLAY_MODE as a ListPreference, and onResume
        // relies on this field being set.
        playModePreference = (ListPreference) preference;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed here because changes made while paused were not heard.
        CharSequence currentVal = playModePreference.getEntry();
        playModePreference.setSummary(currentVal.toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        // Keys that are not on this screen, or that are not list preferences, are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            CharSequence currentVal = listPref.getEntry();
            pref.setSummary(currentVal);
        }
    }
}
