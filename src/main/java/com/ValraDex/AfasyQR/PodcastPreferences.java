/*
 * Settings activity that places PodcastPreferencesFragment in its content area and sets up a
 * toolbar with an up button that closes the screen. It also offers a static reader for the saved
 * default play mode, and reports onStop to ActivityMonitor.
 */
package com.ValraDex.AfasyQR;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM only when the preferences are null. PlayerMode.valueOf throws if the
     * stored string is not a constant name, so renaming PlayerMode values breaks saved settings.
     */
    public static PlayerMode getDefaultPlayMode(Context context) {
        PlayerMode playMode = PlayerMode.STREAM;
        String modeStr;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            // This key is the one the fragment's play-mode list preference writes.
            modeStr = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
            playMode = PlayerMode.valueOf(modeStr);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        this.setContentView(R.layout.podcast_preferences_layout);
        // The fragment is put in with replace rather than add, so a recreated activity ends up
        // with one copy in podcast_pref_content.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it getSupportActionBar may return null,
        // which the check below allows for.
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home is the up arrow turned on in onCreate; the call still falls through to super after
        // finishing.
        if (menuItem.getItemId() == android.R.id.home) {
            PodcastPreferences.this.finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityMonitor.onActivityStopped(this);
    }

}
