/*
 * A single callback that hands a finished tag read back to whoever started it.
 */
package com.galrimex.dj.soda;

/**
 * Answered on the UI thread by AssetInfoTask and FileMetadataTask; info is null when the tags
 * could not be read.
 */
interface InfoListener
{
    void onInfo(TrackInfo info);
}
