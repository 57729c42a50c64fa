package com.calvovo.mp3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar and up navigation, and tells
 * the screen its toolbar colours once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Stays null unless the screen enables the toolbar and its layout has R.id.toolbar;
     * onPostCreate relies on that null.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar colours are known: the title background, and the colour of the
     * toolbar's controls, or -1 to let the screen derive it from its toolbar theme.
     */
    protected void onToolbarSwatchReady(int titleBackgroundColor, int actionColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow shows on detail screens, or where a parent is reachable and at
                // least one parent class is named.
                if (actionBar != null && (isDetailActivity() || (isParentReachable() && getParentClassNamesArray().length > 0))) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** The screen has set up its own views by now, so it is told the toolbar colours here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Without a support action bar, such as when the toolbar is disabled, the title goes on the
     * activity itself.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** The screens' menu hook; this base adds no items of its own, whatever addBaseItems says. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up opens the first named parent with CLEAR_TOP, so an existing instance of it is brought
        // back rather than stacked. The screen then finishes, so with no parent named Up just
        // closes it.
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether the app's theme name holds a word, such as "material". */
    public static class ThemeChecker {
        public boolean matches(Context context, String word) {
            int theme = context.getApplicationInfo().theme;
            // 0 means the app sets no theme, and there would be no resource to name.
            if (theme == 0) {
                return false;
            }
            String name = context.getResources().getResourceEntryName(theme);
            // ROOT locale keeps the case folding the same whatever the device's language.
            return name.toLowerCase(java.util.Locale.ROOT).contains(word.toLowerCase(java.util.Locale.ROOT));
        }
    }
}
