/*
 * IntentService that loads, expands and saves one process-wide playlist kept in a static field,
 * and reports each outcome as a broadcast. Every state change goes through setStatus, which stores
 * the status on the instance and commits it to private shared preferences, so the static getStatus
 * and is… helpers can read it from other components. IntentService runs the queued intents one at
 * a time on a worker thread through onHandleIntent. A CANCEL intent is acted on earlier, in
 * onStartCommand, which flags the running loader or builder and stops the service. EXPAND works on
 * whatever playlist an earlier LOAD or setPlaylist stored, and can go straight on to a save.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270970_PlaylistManager extends IntentService {
    /**
     * Shared with other classes through getPlaylist and setPlaylist. A successful LOAD or EXPAND
     * replaces it.
     */
    private static Playlist playlist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, so it is
     * volatile. It is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the current EXPAND. It is kept in a field so that onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Loader of the current load or save, held so that it can be flagged as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Last status set by this instance. broadcastError puts this value in its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale file, finds no file or cannot
     * read it. The status records which of these happened, except for cancel, which leaves the
     * caller's LOADING in place.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliSecs) {
        Playlist result = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The clock is read before the file is opened, and the file's age is measured
                // against that moment.
                long now = System.currentTimeMillis();
                this.playlistFile.open(this, playlistFilename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Example: with the default maxAge of 86400000 and a file modified 90000000 ms
                    // ago, the age exceeds the limit and the result is STALE. A negative age (a
                    // modification time in the future) is also STALE. A maxAge of zero or less
                    // turns the age check off.
                    long elapsedTime = now - this.playlistFile.lastModified;
                    if (maxAgeInMilliSecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.playlistFile.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so any context can call it. It returns UNKNOWN when no status
     * has been saved yet. The name passes through valueOf, so it must match a PlaylistStatus
     * constant, as the names written by setStatus do.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if ((prefs = context.getSharedPreferences("com.galrimex.dj.soda.Audio270970.PlaylistManager", MODE_PRIVATE)) != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on.
     */
    static void setPlaylist(Playlist updatedPlaylist) {
        playlist = updatedPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, ends in ERROR_SAVING and an ERROR broadcast
     * without touching storage. A successful save sets SAVED and sends PLAYLIST_SAVED with the
     * file name.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlistToSave);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller's next broadcast
     * goes out. A receiver that calls getStatus then sees the status that matches the broadcast.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        SharedPreferences.Editor prefsEditor;
        this.status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.galrimex.dj.soda.Audio270970.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString("STATUS", playlistStatus.name());
            prefsEditor.commit();
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets its error status first.
     * The file name and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Each of these helpers checks the persisted status. It reports only the stage that was
     * recorded last, not whether work is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The simple class name is used as the name of the IntentService worker thread.
     */
    public Audio270970_PlaylistManager() {
        super(Audio270970_PlaylistManager.class.getSimpleName());
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not flagged
        // as cancelled. Outside SAVING, a loader that is loading or saving is flagged.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isWaiting())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpand;
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFileName = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");
                Playlist loadedPlaylist = null;
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAgeInMilliSecs = intent.getLongExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (loadFileName == null || "".equals(loadFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(loadFileName, maxAgeInMilliSecs);
                    // Cancellation is checked before the result. A playlist that loaded completely
                    // is still discarded, with CANCELLED_LOADING, if any of the three cancel flags
                    // is set.
                    if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getPlaylist get the new one. The status stays
                            // FRESH, as loadPlaylist set it.
                            playlist = loadedPlaylist;
                            broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", loadFileName);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", loadFileName);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works on a snapshot of the shared playlist taken when the intent
                // starts.
                Playlist currentPlaylist = playlist;
                Playlist expanded = null;
                String currentPlaylistId = null;
                String saveFileName = null;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // Each missing resource id extra defaults to 0.
                    int filesResId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFileName = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");
                    // Only an empty file name turns off the save after expanding. A null name gets
                    // through here, and savePlaylist then records ERROR_SAVING.
                    saveAfterExpand = "".equals(saveFileName) ? false : intent.getBooleanExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        // Reported once here; the checks below would report it again as an error.
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the playlist's id and folder. Below, it is also
                            // given the creation, repeat and shuffle modes and the owner class
                            // name, so the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                this.expander.creationMode = currentPlaylist.creationMode;
                                this.expander.repeatMode = currentPlaylist.repeatMode;
                                this.expander.ownerClassName = currentPlaylist.ownerClassName;
                                this.expander.shuffleMode = currentPlaylist.shuffleMode;
                                expanded = this.expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any playlist it returned, and that playlist is
                    // not stored.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before the broadcast,
                            // for the same reason as on load.
                            playlist = expanded;
                            broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast. It moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded before savePlaylist checks its arguments, and a bad argument
                // then changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME"));
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation is handled here so it takes effect while a queued intent is still running
            if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.CANCEL".equals(action)) {
                // The loader is flagged through its cancelState and the builder through cancel(),
                // and then the service asks to stop.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues every intent, CANCEL included. onHandleIntent does nothing with
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
