package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content layout and the action bar title, and once the
 * subclass has built its views it hands them the toolbar theme's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A flag worked out once per process.
     */
    public static class CachedFlag {
        public boolean initialized;
        public boolean value;
    }

    /**
     * Set when a deferred screen's content has been asked for.
     */
    protected boolean initRequested;
    protected boolean usesSharedElementTransition;

    protected abstract boolean isAdEnabled();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract void setContentLayout();

    protected abstract String getActivityType();

    /**
     * Colours the subclass's own views: the toolbar background and text colour, -1 for either
     * when the theme gives none.
     */
    protected void applyToolbarColors(int primaryColor, int secondaryColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActivityTitle());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        applyToolbarColors(theme != 0 ? ThemeUtil.getBackgroundColor(this, theme) : -1, -1);
    }

    /**
     * A screen that waits for its shared-element transition loads its content when the
     * transition ends rather than in onCreate.
     */
    protected static boolean shouldDeferInit(AndromoActivity activity) {
        return activity.usesSharedElementTransition;
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if (shouldDeferInit(this) && !initRequested) {
            initRequested = true;
            initContent();
        }
    }

    /**
     * Loads the screen's content; screens that fill themselves in onCreate have nothing to add.
     */
    protected void initContent() {
    }

    public void refreshContent() {
        initContent();
    }

    /**
     * Adds the menu items all screens share after the screen's own; the result is what
     * onCreateOptionsMenu returns.
     */
    protected boolean inflateCommonMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
