/*
 * The result follows AsyncTask: false when the task has already finished or was already cancelled.
 */
package com.galrimex.dj.soda;

/**
 * A running track-info lookup, kept by a screen so that its progress dialog and onDestroy can
 * cancel it. AsyncTask's own cancel(boolean) implements it.
 */
interface TrackInfoTask
{
    boolean cancel(boolean mayInterruptIfRunning);
}
