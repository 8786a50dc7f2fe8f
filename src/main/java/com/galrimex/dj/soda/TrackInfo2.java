/*
 * Adds listener counts, bitrate and a song title to the tags. The counts start at zero and
 * songTitle starts empty, not null. empty() always returns the same single instance.
 */
package com.galrimex.dj.soda;

/**
 * A live stream's status as its server's 7.html page gives it.
 */
class TrackInfo2 extends TrackInfo
{
    // Compared by identity: it stands for "no stream status".
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    int currentListeners;
    // Non-zero while a source is connected to the server.
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static TrackInfo2 empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
