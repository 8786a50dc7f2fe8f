/*
 * Checks the external storage state; any state other than MEDIA_MOUNTED, read-only mounts
 * included, counts as not writable.
 */
package com.galrimex.dj.soda;

import android.os.Environment;

public final class StorageUtils
{
    private StorageUtils()
    {
    }

    /**
     * Returns true if the external storage, where the cache folder is, can be written.
     */
    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
