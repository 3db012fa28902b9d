package com.pelvitix.mariliamendoncaffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

// Reads colors and resources from the theme attributes of a context
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    // The color the attribute names in the context's theme, 0 when it names none
    public static int resolveColor(Context context, int attr)
    {
        // A one-attribute array, so index 0 is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // After recycle the array must not be used, which is why the value is read first.
        a.recycle();
        return color;
    }

    // The resource (e.g. a style) the attribute names in the context's theme, 0 when it names none
    public static int resolveResourceId(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // The context with the given theme (e.g. the toolbar theme) laid over its own
    public static Context wrap(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context themed)
    {
        // Returns 0 (transparent) when the theme sets no colorPrimary.
        return resolveColor(themed, R.attr.colorPrimary);
    }

    // The color as the theme shows a disabled element: its alpha scaled by android:disabledAlpha
    public static int getMutedColor(Context themed, int color)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Uses 0.5 when the theme sets no disabledAlpha. Example: alpha 255 × 0.5 = 127.5, rounded
        // to 128.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
            Color.blue(color));
    }
}
