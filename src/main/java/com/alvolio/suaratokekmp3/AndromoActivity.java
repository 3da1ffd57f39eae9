/*
 * Base activity that subclasses configure through overridable hooks, whose defaults turn off the
 * toolbar, the analytics type, the custom window colour and Up navigation. onCreate calls the
 * abstract setContentView before it looks up R.id.toolbar. onPostCreate then reports the bar's
 * colours to onToolbarSwatchReady once creation has finished. Up navigation needs
 * isParentReachable and getParentClassNamesArray to agree: a subclass that returns true must also
 * name at least one parent class.
 */
package com.alvolio.suaratokekmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lays out the content through the setContentView() hook and sets
 * the layout's toolbar as the bar, so subclasses can look up their views right after
 * super.onCreate. The options menu gets the common items (About), and Up leads to the first
 * parent named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null unless isToolbarEnabled() returns true and the layout holds a view with id
     * R.id.toolbar; onPostCreate checks it for null before reading colours.
     */
    protected Toolbar toolbar;

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fully qualified class names, of which onOptionsItemSelected uses only element 0; the empty
     * default goes with isParentReachable returning false.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Gates both the Up arrow set in onCreate and the home handling in onOptionsItemSelected.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Gets the bar's background colour and text colour once the screen is created; -1 stands for
     * a colour the bar does not have.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Null when the theme gives no bar and no toolbar was set, in which case no Up arrow is
        // shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is kept when there is no toolbar or its background is not a plain ColorDrawable, for
        // example a gradient or image background.
        int color = -1;
        int textColor = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) toolbar.getBackground()).getColor();
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme defines no toolbar_theme, so the text colour stays -1 while the
            // background colour may still be reported.
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(stringRes));
        } else {
            // Without a support bar the title goes to the activity's own window title.
            setTitle(stringRes);
        }
    }

    /**
     * Adds the items every screen shares to the menu the screen has built. The flag is kept for
     * the callers, which all pass false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        inflater.inflate(R.menu.andromo_common_menu, menu);
        // The common items go into the same menu the subclass built, and the result is the
        // superclass's answer for that menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isParentReachable()) {
                    Intent intent = new Intent();
                    // Explicit intent by class name; CLEAR_TOP finishes the activities above an
                    // existing parent instance in the task instead of stacking a new one, and
                    // finish() removes this screen too.
                    intent.setClassName(this, getParentClassNamesArray()[0]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
                // Not reachable, so the default home handling in super applies.
                break;
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen's parent is reachable when the screen names one and this app declares it. The
     * theme name is not consulted.
     */
    public static class ParentReachabilityChecker {
        public boolean isReachable(Activity activity, String theme) {
            // The activity must be an AndromoActivity or this cast throws ClassCastException;
            // getActivityInfo throws NameNotFoundException when the class is not declared in the
            // manifest, which becomes false.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
