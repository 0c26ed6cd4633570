package com.ValraDex.AfasyQR;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM only when the preferences are null. PlayMode.valueOf throws if the
     * stored string is not a constant name, so renaming PlayMode values breaks saved settings.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        String modeStr;
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(context);
        if (sharedPreferences != null) {
            modeStr = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(modeStr);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        this.setContentView(R.layout.podcast_preferences_layout);
        FragmentManager localFragmentManager = this.getSupportFragmentManager();
        // The fragment is replaced on every onCreate, including recreation, so only one instance
        // sits in the content container.
        FragmentTransaction localFragmentTransaction = localFragmentManager.beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
        localFragmentTransaction.commit();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }
        ActionBar localActionBar = this.getSupportActionBar();
        if (localActionBar != null) {
            localActionBar.a();
            localActionBar.c(false);
            localActionBar.b();
            localActionBar.a(true);
            localActionBar.b(true);
            localActionBar.a(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home finishes the activity, and the item still goes on to the superclass.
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
        // Every stop is reported to ActivityMonitor after the superclass has run.
        ActivityMonitor.onActivityStopped(this);
    }

}
