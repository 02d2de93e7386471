package com.renvafen.maqarit18;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the screen's own content, puts the layout's Toolbar in
 * place of the action bar and offers Up when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when the screen's list of screens names one other than itself. Names in the list are
         * relative to the package. The navigation style is the same for every screen of this app.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String self = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!self.equals(prefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarColor is -1 when the toolbar has no plain colour; textColor -1 lets the screen take
     * its text colour from its toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /**
     * Sets the screen's layout, which must hold a Toolbar with id toolbar when isToolbarEnabled.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // Ads load after the first frame, so they never hold up the screen.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The swatch is handed over here rather than in onCreate, because the screen's onCreate
     * inflates the views it colours only after super.onCreate returns.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        if (isToolbarEnabled()) {
            Drawable background = findViewById(R.id.toolbar).getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Up leaves this screen for the one below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the screen once it has inflated its menu. The flag asks for the base's own items;
     * this app's base has none, so the screen's menu is shown as it is.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posted by onCreate. The app's ad service is not part of this build, so the base loads
     * nothing; screens add their own work.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
}
