package com.pelvitix.mariliamendoncaffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

// The app's activities by index into R.array.activity_000_classes
public final class AppResources
{
    private AppResources()
    {
    }

    // The index of the context's own activity class in the list, 0 when it is not listed
    public static int getDefaultIndex(Context context)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(classes[i]))
                return i;
        }
        // 0 is also the index of the first listed class, so an unlisted activity cannot be told
        // apart from it.
        return 0;
    }

    // The label of the listed activity at index; the app's label when the index lists none
    public static String getName(Context context, int index)
    {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too-large index, or an undeclared class, gives the app's label.
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not a declared activity: fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
