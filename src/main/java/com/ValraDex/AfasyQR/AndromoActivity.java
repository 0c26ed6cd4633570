package com.ValraDex.AfasyQR;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its content in setContentView(), the base puts up
 * the toolbar and, for a detail screen whose parent is reachable, the Up arrow, which returns to
 * the parent screen below it.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The class names of the screens this one can go up to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * True when the screen colours the status bar itself, with the toolbar's colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar's colours are handed on once the subclass's onCreate is done, when its views
     * are all in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorAccent});
        int primaryColor = colors.getColor(0, -1);
        int accentColor = colors.getColor(1, -1);
        colors.recycle();
        if (getHandleCustomWindowColor() && primaryColor != -1) {
            getWindow().setStatusBarColor(primaryColor);
        }
        onToolbarSwatchReady(primaryColor, accentColor);
    }

    /**
     * -1 stands for a colour the theme does not give.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by subclasses once they have inflated their menu; visible says whether it shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean visible) {
        super.onCreateOptionsMenu(menu);
        return visible;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up is the material navigation of detail screens: it is offered when the screen names a
     * parent to go up to.
     */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}
