package com.galrimex.dj.soda;

import android.content.Context;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The app offers no other player, so tracks are always streamed.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
