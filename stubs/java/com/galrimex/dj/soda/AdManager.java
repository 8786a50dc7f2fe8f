/*
 * Stand-in for the ad network, which cannot be had: it loads no ads, so the ad layout stays
 * empty. Only the members the screens call.
 */
package com.galrimex.dj.soda;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    private AdManager()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    static void refresh()
    {
    }
}
