package com.pelvitix.mariliamendoncaffline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;

// STAND-IN for the ad service, which cannot be had here: it puts a plain placeholder ("Ad" on a
// grey background) into the screen's ad area instead of a real ad.
public final class AdManager
{
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<LinearLayout> lastLayout = new WeakReference<>(null);

    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
        if (activity == null || layout == null)
            return;
        lastActivity = new WeakReference<>(activity);
        lastLayout = new WeakReference<>(layout);

        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.DKGRAY);
        ad.setBackgroundColor(Color.LTGRAY);
        layout.removeAllViews();
        layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
    }

    // Loads the placeholder again into the ad area last filled
    public static void refresh()
    {
        Activity activity = lastActivity.get();
        LinearLayout layout = lastLayout.get();
        if (activity != null && !activity.isFinishing())
            loadContentAd(activity, layout);
    }
}
