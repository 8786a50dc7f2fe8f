/*
 * A plain holder whose public fields callers change directly; empty() returns a fresh entry in
 * NONE, with an empty path, not downloaded and index 0.
 */
package com.galrimex.dj.soda;

/**
 * The entry of one track in the audio cache.
 */
public class CacheItem
{
    /**
     * The download status, or the play state that the screens set. It is stored and broadcast by
     * name.
     */
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.NONE;
    public boolean downloaded;
    public String path = "";
    // The position to resume playing from
    public int index;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
