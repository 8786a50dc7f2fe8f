/*
 * Background service that loads, expands and saves the shared current playlist in response to
 * LOAD, EXPAND, SAVE and CANCEL actions. onHandleIntent works through intents one at a time on the
 * IntentService worker thread. CANCEL is acted on earlier, in onStartCommand on the main thread,
 * by flagging the loader or builder in use, and the volatile fields carry that signal between the
 * two threads. Each step records its PlaylistStatus in a field and in private shared preferences,
 * which other components can poll through the static getters. Results are announced by broadcasts
 * carrying the filename, playlist id or status, and a static field holds the playlist that EXPAND
 * and SAVE read.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270131_PlaylistManager extends IntentService {
    public Audio270131_PlaylistManager() {
        super("Audio270131_PlaylistManager");
    }

    /**
     * Last status set by this instance, which broadcastError sends as the STATUS extra. Other
     * components read the stored copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or builder of the current job, kept in fields so that onStartCommand and onDestroy
     * can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set by CANCEL and never cleared within this instance. After it is set, any later LOAD or
     * EXPAND that this instance handles reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Reads the stored status, so it works from any component even when the service is not
     * running. It returns UNKNOWN when nothing has been stored. The stored value is always written
     * by setStatus as an enum name, which valueOf can parse.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.galrimex.dj.soda.Audio270131.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and the preference. commit writes synchronously, and every caller runs on
     * the worker thread, so the main thread is not blocked.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.Audio270131.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared with the rest of the app. LOAD and EXPAND replace it on success, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the ERROR broadcast with the current status name so that receivers can tell which step
     * failed. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the file opened, was neither cancelled nor failed, and is
     * recent enough. Otherwise it returns null, with the reason left in the status. A
     * mostRecentFileAge below 1 turns the age check off. Example: with the default 86,400,000 ms,
     * a file modified 2 hours ago loads as FRESH, while one modified 2 days ago is STALE and is
     * not loaded. A modification time in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String filenameToLoad, final long mostRecentFileAge) {
        Playlist playlist = null;

        // Stored in the field before use, so that a CANCEL arriving during the load reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent opening does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();

                loader.open(this, filenameToLoad);

                // If the loader is already cancelled after opening, nothing is loaded and no
                // status is set here; an error after opening is an ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;

                    if (mostRecentFileAge < 1 || (age >= 0 && age <= mostRecentFileAge)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Null or empty inputs fail at once with ERROR_SAVING and an ERROR broadcast. Otherwise the
     * playlist is written through a new loader, and a PLAYLIST_SAVED broadcast carries the
     * filename.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filenameToSave) {
        if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader from any earlier job, so a cancel now targets this save.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filenameToSave);

                this.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameToSave, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While the status is SAVING, the loader is left alone so that destroying the service does not
     * cut a save short. Loads and a running or waiting builder are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because the worker thread may be busy with the job being cancelled.
     * Every intent, CANCEL included, is still passed to super, which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filenameToLoad = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
                final long mostRecentFileAge = intent.getLongExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (filenameToLoad == null || "".equals(filenameToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameToLoad, null);
                } else {
                    final Playlist playlist = loadPlaylist(filenameToLoad, mostRecentFileAge);

                    // A cancelled loader counts as cancelled here. So does a cancelled
                    // expander left from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameToLoad, null);
                    } else if (playlist == null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filenameToLoad);
                        this.sendBroadcast(localIntent);
                    } else {
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast is sent, so receivers can
                        // fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filenameToLoad);
                        this.sendBroadcast(localIntent);
                    }
                }
            } else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is kept so that the failure broadcasts below can name the playlist.
                    final String playlistId = playlistToExpand.id;

                    // The four string arrays are looked up from these resource ids. An absent
                    // extra gives 0.
                    final int filesRsrcId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRsrcId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRsrcId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesRsrcId = intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savedFilename = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion. A missing filename is
                    // null, not empty, so the flag is still read and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(savedFilename) ? false : intent.getBooleanExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Resources resources;
                    final Playlist expandedPlaylist;

                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        // Reported once here; the checks below would report it again as an error.
                        return;
                    } else if (playlistToExpand == null || (resources = getResources()) == null) {
                        expandedPlaylist = null;
                    } else {
                        // The builder starts from the current playlist's id and folder and copies
                        // its modes and owner, so the expanded playlist keeps those settings and
                        // takes its tracks from the arrays.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);

                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] files = resources.getStringArray(filesRsrcId);
                            final String[] titles = resources.getStringArray(titlesRsrcId);
                            final String[] descriptions = resources.getStringArray(descriptionsRsrcId);
                            final String[] trackTypes = resources.getStringArray(typesRsrcId);

                            expander.creationMode = playlistToExpand.creationMode;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;
                            expander.ownerClassName = playlistToExpand.ownerClassName;

                            // build runs on this thread and can be cancelled from onStartCommand
                            // through the expander field.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during the build is checked before the null result, so it is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist == null) {
                        } else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            localIntent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            this.sendBroadcast(localIntent);
                        }

                        // The save happens after the EXPANDED broadcast, so listeners see the new
                        // playlist before the status moves on to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedFilename);
                        }
                    }
                }
            } else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String savedFilename = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");

                savePlaylist(getCurrentPlaylist(), savedFilename);
            } else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
