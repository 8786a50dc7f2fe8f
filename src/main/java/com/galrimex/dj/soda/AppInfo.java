package com.galrimex.dj.soda;

import android.content.Context;

/**
 * The app's name, as share texts use it when no track names the source.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string id of the app's label, or 0 if the label is not a resource.
     */
    static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId)
    {
        if (appNameId > 0)
        {
            return context.getString(appNameId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
