/*
 * Both switches are constants, so the branches that test them always take the same path, and the
 * private constructor keeps the class from being instantiated.
 */
package com.galrimex.dj.soda;

/**
 * The switches of the screens' cache syncs. No setting or key for them exists, so they are fixed.
 */
public final class CachePreferences
{
    private CachePreferences()
    {
    }

    /**
     * A sync keeps the downloaded flag of an item only when this is true and its file exists;
     * false would clear every flag.
     */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Whether a sync starts again the downloads left QUEUED. Off, so only the user starts one.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
