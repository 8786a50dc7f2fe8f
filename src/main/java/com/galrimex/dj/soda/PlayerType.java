/*
 * Has a single value, so every check against it finds STREAM.
 */
package com.galrimex.dj.soda;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType
{
    STREAM
}
