/*
 * Declares what a track cache offers: setters per URI, lookups that fall back to NONE, an empty
 * string or an empty item instead of null, and helpers that turn a URI into a file name inside the
 * cache folder. A listener can be set to hear of status changes.
 */
package com.galrimex.dj.soda;

/**
 * A cache of downloaded audio files, keyed by the URI of each track. Setting anything for a URI
 * that is not in the cache yet adds an item for it.
 */
public interface AudioCache
{
    /**
     * Told of every status set on an item of the cache.
     */
    interface CacheListener
    {
        /**
         * Called with the URI and the new status, in the order the statuses are set.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem.Status getStatus(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setPath(String uri, String path);

    void setIndex(String uri, int index);

    void setDownloaded(String uri, boolean isDownloaded);

    /**
     * Sets the index and the status in one call; in AudioCacheMap the index is stored first, so a
     * listener that reads the item back sees the new index.
     */
    void setIndexStatus(String uri, int index, CacheItem.Status status);

    /**
     * Returns the folder the downloaded files go to.
     */
    String getCachePath();

    String makePath(String uri);

    void setListener(AudioCache.CacheListener l);

    boolean contains(String uri);

    /**
     * Returns true if the URI is in the cache and its file is downloaded.
     */
    boolean isCached(String uri);

    /**
     * Returns the path of the file of the URI, or empty, never null.
     */
    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Returns the item of the URI, or an empty item, never null.
     */
    CacheItem getItem(String uri);
}
