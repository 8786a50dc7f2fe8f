/*
 * A plain mutable holder whose four tag strings stay null until set.
 */
package com.galrimex.dj.soda;

/**
 * The tags read from a track's file: any of them may be null when the file has none.
 */
class TrackInfo
{
    String title;
    String artist;
    String album;
    String year;
}
