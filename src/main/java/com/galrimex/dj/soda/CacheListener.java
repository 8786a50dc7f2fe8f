package com.galrimex.dj.soda;

/**
 * The listener a screen holds for the status changes of the audio cache.
 */
public interface CacheListener extends AudioCache.CacheListener
{
}
