/*
 * Static preference lookup that reads nothing stored; the private constructor keeps it from being
 * instantiated.
 */
package com.galrimex.dj.soda;

import android.content.Context;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The app has no setting for it: STREAM is the only player type, and the screens only store it.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
