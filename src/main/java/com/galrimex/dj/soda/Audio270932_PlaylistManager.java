/*
 * Runs playlist work for Audio270932 on an IntentService worker. LOAD reads a playlist file and
 * rejects it if it is older than a maximum age. EXPAND rebuilds the stored playlist with tracks
 * from four string-array resources. SAVE writes the stored playlist to a file. The loaded or
 * expanded playlist lives in a static field read through getCurrentPlaylist, and results go out as
 * broadcasts. Each status change is kept both in a field and in private SharedPreferences, so the
 * static query helpers can check progress from any ContextWrapper. A CANCEL start command raises a
 * flag and cancels the active loader and builder from onStartCommand; the worker checks these once
 * a load or build returns.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galrimex.dj.soda.Playlist.PlaylistBuilder;
import com.galrimex.dj.soda.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270932_PlaylistManager extends IntentService {
  /**
   * Action strings pick the branch in onHandleIntent; CANCEL is also acted on earlier, in
   * onStartCommand.
   */
  private static final String ACTION_LOAD = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.LOAD"; //$NON-NLS-1$
  private static final String ACTION_EXPAND = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
  private static final String ACTION_SAVE = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.SAVE"; //$NON-NLS-1$
  private static final String ACTION_CANCEL =
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
  
  /**
   * Result broadcasts; each one is sent with CATEGORY_DEFAULT added.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
  private static final String BROADCAST_PLAYLIST_SAVED = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
  private static final String BROADCAST_ERROR = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
  
  /**
   * FILENAME is read from requests and copied into broadcasts, STATUS and PLAYLIST_ID are only
   * written to broadcasts, and the remaining keys are only read from requests.
   */
  private static final String EXTRA_FILENAME = 
      "com.galrimex.dj.soda.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
  private static final String EXTRA_MAX_AGE_MILLISECS = 
      "com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
  private static final String EXTRA_FILES_RES_ID = 
      "com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_TITLES_RES_ID = 
      "com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_DESCRIPTIONS_RES_ID = 
      "com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_TRACK_TYPES_RES_ID = 
      "com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
  private static final String EXTRA_PLAYLIST_ID = 
      "com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
  private static final String EXTRA_STATUS = 
      "com.galrimex.dj.soda.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
  private static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * Private preferences file and key under which setStatus stores the status enum's name for
   * readStatus.
   */
  private static final String PREFS = 
      "com.galrimex.dj.soda.Audio270932.PlaylistManager"; //$NON-NLS-1$
  private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$
  
  /**
   * Set only by onStartCommand for a CANCEL command and never cleared, so it stays true for the
   * rest of this instance's life; volatile because the main thread writes it while the worker
   * reads it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives the service instance; EXPAND and SAVE act on whatever an
   * earlier LOAD, EXPAND or setCurrentPlaylist left here.
   */
  private static Playlist currentPlaylist;
  /**
   * Loader and builder of the step in progress, replaced by each load, save or expand;
   * onStartCommand and onDestroy reach them from the main thread to cancel work, and volatile
   * makes the worker's assignments visible there.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder expander;
  /**
   * Last status set by setStatus; broadcasts read this field, while other components read the
   * persisted copy through readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The name given to IntentService names its worker thread.
   */
  public Audio270932_PlaylistManager() {
    super("Audio270932_PlaylistManager"); //$NON-NLS-1$
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
   * requests are handled in the order they were sent.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    Intent broadcast_intent;
    
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        String filename;
        long maxage;
        Playlist playlist;
        
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day; zero or less turns
        // the age check off in loadPlaylist.
        maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        // A missing or empty filename fails at once with ERROR_LOADING, before any file access.
        if (filename == null || "".equals(filename)) { //$NON-NLS-1$
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxage);
          // Cancellation is tested before the result, so a stopped load reports CANCELLED_LOADING
          // rather than PLAYLIST_NOT_LOADED; the expander test also covers a builder left
          // cancelled by an earlier EXPAND in this instance.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null) {
            // No playlist: status holds the reason set by loadPlaylist, such as STALE or
            // NOT_FOUND, and this broadcast carries it.
            broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast_intent.putExtra(EXTRA_STATUS, status.name());
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast_intent); 
          }
          else if (playlist != null) {
            broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new one.
            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast_intent); 
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        Playlist playlist, expanded;
        String[] playlist_files = null;
        String[] playlist_titles = null;
        String[] playlist_descriptions = null;
        String[] playlist_track_types = null;
        int playlist_files_res_id, playlist_titles_res_id,
            playlist_descriptions_res_id, playlist_track_types_res_id;
        String filename;
        String id;
        boolean save;
        
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND takes nothing but resource IDs from the intent; the playlist to expand must
        // already be stored.
        playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          // The original id is kept so error broadcasts can name the playlist when no expanded one
          // exists.
          id = playlist.id;
          // Each extra names a string-array resource; a missing extra yields 0.
          playlist_files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          playlist_titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          playlist_descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          playlist_track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the "" test. Example: filename null and flag true give save
          // true, and savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
          save = !"".equals(filename) && //$NON-NLS-1$ 
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
            	false);
          
          // Checked before any work, so a CANCEL received while this intent waited in the queue
          // skips the build.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expanded = null;
            // Reported once here; the checks below would report it again as an error.
            return;
          }
          else if (playlist == null) {
            expanded = null;
          }
          else {
            Resources res;
            
            res = this.getResources();
            if (res == null) {
              expanded = null;
            }
            else {
              // The builder is put in the field before building so onStartCommand or onDestroy can
              // cancel it while build runs.
              expander = new PlaylistBuilder(playlist.id, playlist.folder);
              
              if (expander == null) {
                expanded = null;
              }
              else {
                playlist_files = res.getStringArray(playlist_files_res_id);
                playlist_titles = res.getStringArray(playlist_titles_res_id);
                playlist_descriptions = res.getStringArray(playlist_descriptions_res_id);
                playlist_track_types = res.getStringArray(playlist_track_types_res_id);
                // Id and folder came through the constructor; these copies keep the remaining
                // settings of the stored playlist, so only the tracks come from the resources.
                expander.creationMode = playlist.creationMode;
                expander.shuffleMode = playlist.shuffleMode;
                expander.repeatMode = playlist.repeatMode;
                expander.ownerClassName = playlist.ownerClassName;
                expanded = expander.addTracks(playlist_files, playlist_titles, 
                    playlist_descriptions, playlist_track_types).build();
              }
            }
          }
                 
          // The builder's cancel state is tested before the result, so a build stopped by cancel()
          // reports CANCELLED_EXPANDING even when build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
          else {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              broadcast_intent = new Intent();
              broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the stored playlist before the broadcast means later SAVE or EXPAND
              // requests act on the expanded version.
              setCurrentPlaylist(expanded);
              broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(broadcast_intent); 
            }
            // The save runs after the EXPANDED broadcast and moves status on to SAVING, then SAVED
            // or ERROR_SAVING, each outcome with its own broadcast.
            if (save)
              savePlaylist(expanded, filename);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        String filename;
        Playlist playlist;
        
        // savePlaylist overwrites this with ERROR_SAVING when no playlist is stored or no filename
        // was given.
        setStatus(PlaylistStatus.SAVING);
        playlist = getCurrentPlaylist();
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A load or save in progress is cancelled unless status is SAVING, so a write under way is left
   * to finish; a running or waiting builder is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING &&
    	(loader != null && (loader.isLoading() || loader.isSaving())))
      loader.cancelState = PlaylistLoader.StorageCancelState.CANCELLED;
    if (expander != null && (expander.isRunning() ||
      expander.isWaiting()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the main thread for every start request before IntentService queues the intent, so
   * CANCEL takes effect while the worker is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.cancelState = PlaylistLoader.StorageCancelState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // stopSelf() without a start ID asks the service to stop regardless of other pending starts.
      stopSelf();
    }
    // The CANCEL intent is still handed to IntentService; if it reaches onHandleIntent it does
    // nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Carries the current status name, so callers set the status first; filename and id are added
   * only when non-null, and receivers must allow for either being absent.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
    	intent.putExtra(EXTRA_PLAYLIST_ID, id);
    sendBroadcast(intent); 
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns null if the file is missing, unreadable, cancelled, failed or older than max_age; status
   * records the reason.
   */
  private Playlist loadPlaylist(String filename, long max_age) {
    Playlist result;
    
    result = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      // FileNotFoundException, from open or load, is caught ahead of IOException, its superclass,
      // and maps to NOT_FOUND rather than ERROR_LOADING.
      try {
        long now;
        
        // The clock is read before open, so the age is measured up to the start of this load.
        now = System.currentTimeMillis();
        loader.open(this, filename);
        // A loader cancelled without failing sets no status here, leaving LOADING; onHandleIntent
        // then reports the cancellation.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age;
        
          age = now - loader.lastModified;
          // Example with the one-day default: a file modified 30 hours earlier gives age
          // 108,000,000 > 86,400,000, so STALE and a null result; a timestamp in the future gives
          // a negative age and is also STALE.
          if (max_age > 0 && (age < 0 || age > max_age)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.load(this);
            // FRESH is set only after load returns; an IOException from load goes to the catch
            // instead.
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  /**
   * These helpers read the persisted status, not a service field, so any component holding a
   * ContextWrapper can query progress without a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status;
    
    status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status;
    
    status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status;
    
    status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when the key was never written; otherwise valueOf maps the stored name back,
   * which needs it to be a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result;
    SharedPreferences prefs;
    
    result = PlaylistStatus.UNKNOWN;
    prefs = context.getSharedPreferences(
      PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Used both by SAVE and by EXPAND with save-after-expanding set.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    Intent broadcast_intent;
    
    // Input with no playlist or no filename is reported as ERROR_SAVING, with the filename if one
    // was given.
    if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds the save, so onStartCommand can cancel it; onDestroy leaves it
      // alone while status is SAVING.
      loader = new PlaylistLoader(playlist);
      if (loader == null) {
      }
      else {
        try {
          // SAVED and its broadcast follow only a save that returned without an IOException.
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcast_intent = new Intent();
          broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast_intent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast_intent); 
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field is updated first because broadcasts read it; commit then writes the name
   * synchronously, so a readStatus right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    SharedPreferences prefs;
    SharedPreferences.Editor prefs_editor;
    
    this.status = status;
    prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs == null) {
    }
    else {
      prefs_editor = prefs.edit();
      if (prefs_editor != null) {
        prefs_editor.putString(
           PREF_STATUS, status.name());
        prefs_editor.commit();
      }
    }
  }
}
