package com.pelvitix.mariliamendoncaffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.HashMap;
import java.util.Map;

// The base of the app's screens: builds the screen, sets up its toolbar (the action bar) with Up
// navigation to a parent screen, hands the toolbar colors to the screen and tells it when the ad
// area may load.
public abstract class AndromoActivity extends Activity
{
    /**
     * Bound to the main looper, so the posted ad load runs on the main thread after the current
     * lifecycle call returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    // Answers whether a screen's parent can be reached; a screen class keeps one checker, which
    // remembers the answer per design name.
    public static class ParentChecker
    {
        /**
         * Keyed by design name only, so the first activity asked about a design decides the answer
         * for every later one.
         */
        private final Map<String, Boolean> answers = new HashMap<>();

        public ParentChecker()
        {
        }

        public boolean isReachable(Activity activity, String design)
        {
            Boolean reachable = answers.get(design);
            if (reachable == null) {
                reachable = findParentClassName(activity) != null;
                answers.put(design, reachable);
            }
            return reachable;
        }
    }

    // The first listed parent that is an activity of this app. The list runs from the top screen
    // down, so a screen listed in it has only the entries before its own as parents.
    private static String findParentClassName(Activity activity)
    {
        // Only this base class carries a parent list, so any other activity has no parent.
        if (!(activity instanceof AndromoActivity))
            return null;
        String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
        if (names == null)
            return null;
        PackageManager pm = activity.getPackageManager();
        for (String name : names) {
            if (activity.getClass().getName().equals(name))
                break;
            try {
                // Throws NameNotFoundException when the class is not declared in this app's
                // manifest.
                pm.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    // Sets the screen's layout; called once from onCreate.
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // A detail screen always offers Up.
    protected boolean isDetailActivity()
    {
        return false;
    }

    // True when the screen colors its window (status bar) from the toolbar theme.
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names, top screen first. The empty default means no parent, so Up is offered only to
     * detail screens.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isParentReachable()
    {
        return findParentClassName(this) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                int primary = getToolbarColor(R.attr.colorPrimary);
                // 0 means there is no toolbar theme, but a resolved color of 0 is skipped as well.
                // In both cases the bar keeps its own background.
                if (primary != 0) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(primary));
                    if (getHandleCustomWindowColor())
                        getWindow().setStatusBarColor(primary);
                }
                // Up appears for detail screens and for screens whose parent list names a declared
                // activity.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen is built now: hand it the toolbar theme's colors (its text color as the
        // light one, its primary color as the dark one); -1 when there is no toolbar theme.
        int light = -1, dark = -1;
        if (ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme) != 0) {
            light = getToolbarColor(android.R.attr.textColorPrimary);
            dark = getToolbarColor(R.attr.colorPrimary);
        }
        onToolbarSwatchReady(light, dark);

        // The ad area loads once the first frame is on its way.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy()
    {
        // Removes the post if the screen is destroyed before it ran, so onDelayedAdLoad does not
        // run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    // A color of the toolbar theme (R.attr.toolbar_theme), 0 when there is none
    private int getToolbarColor(int attr)
    {
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId == 0)
            return 0;
        return ThemeUtils.resolveColor(ThemeUtils.wrap(this, themeResId), attr);
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    // Called with the toolbar colors once the screen is built.
    protected void onToolbarSwatchReady(int lightAccentColor, int darkAccentColor)
    {
    }

    // Called when the ad area may load.
    public void onDelayedAdLoad()
    {
    }

    // The screen inflates its own menu first; showMenu says whether the menu is shown.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // Activity's own version returns true, so this returns showMenu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP closes the screens above a running instance of the parent, so Up does
                // not stack the parent on top of this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            // With no reachable parent, a detail screen just closes and any other screen leaves
            // the item to the platform.
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The framework's retained object is the one the screen returns here, so it survives a
    // configuration change (read it back with getLastNonConfigurationInstance()).
    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        // Final, so screens return their object through onRetainCustomNonConfigurationInstance
        // instead.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }
}
