/*
 * Names the states a playlist manager passes through while loading, expanding and saving a
 * playlist, with outcome constants for each stage.
 */
package com.galrimex.dj.soda;

/**
 * Progress of a playlist manager. The constant names are persisted in shared preferences and sent
 * in broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
