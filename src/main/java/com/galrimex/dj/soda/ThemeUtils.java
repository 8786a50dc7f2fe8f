/*
 * Turns theme attributes into resource ids and colors. getAttrResourceId finds a style id set in
 * the current theme, getThemedContext wraps a context in that style, and the color getters then
 * read attributes from the wrapped context.
 */
package com.galrimex.dj.soda;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from the app theme and from the toolbar theme it names.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Returns the resource id a theme attribute points to, or 0 if the theme does not set it.
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId holds the final resource and not an
        // attribute that points to it.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int styleId)
    {
        return new ContextThemeWrapper(context, styleId);
    }

    static int getTextColor(Context themed)
    {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text color, or the given color if the theme has none.
     */
    static int getSecondaryColor(Context themed, int activeColor)
    {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, activeColor);
        a.recycle();
        return color;
    }

    static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // With no default given, a missing attribute yields 0, which as a color is fully
        // transparent.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
