/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in CATEGORY_DEFAULT. A successful LOAD or EXPAND stores
 * its result in the static currentPlaylist, which EXPAND and SAVE then read, so those two need a
 * playlist loaded or set first. Progress is written as a PlaylistStatus to both a field and shared
 * preferences, so the static status checks can answer other components. A CANCEL intent is acted
 * on in onStartCommand on the main thread, flagging and cancelling the running loader or builder.
 */
package com.galrimex.dj.soda;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270961_PlaylistManager extends IntentService {

	/**
	 * Outcome broadcasts from onHandleIntent and savePlaylist; ERROR and PLAYLIST_NOT_LOADED also
	 * carry EXTRA_STATUS so receivers can tell which failure occurred.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.galrimex.dj.soda.Audio270961.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrimex.dj.soda.Audio270961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.galrimex.dj.soda.Audio270961.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrimex.dj.soda.Audio270961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.galrimex.dj.soda.Audio270961.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions read by onHandleIntent; CANCEL does its work in onStartCommand and does nothing once
	 * queued.
	 */
	static final String ACTION_LOAD = "com.galrimex.dj.soda.Audio270961.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.galrimex.dj.soda.Audio270961.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.galrimex.dj.soda.Audio270961.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.galrimex.dj.soda.Audio270961.PlaylistManager.action.CANCEL";

	/**
	 * Preferences file and key that hold the last status name, written by setStatus and read back
	 * by getStatus.
	 */
	static final String PREFS_NAME = "com.galrimex.dj.soda.Audio270961.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	/**
	 * EXTRA_FILENAME is the load source, the save target and the name echoed in broadcasts; the
	 * four resource-id extras name string arrays used by EXPAND.
	 */
	static final String EXTRA_FILENAME = "com.galrimex.dj.soda.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.galrimex.dj.soda.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so it is shared by every instance and by callers through the static accessors;
	 * replaced on each successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Set on the worker thread in onHandleIntent and read or changed from onStartCommand and
     * onDestroy on the main thread; volatile makes those writes visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    public Audio270961_PlaylistManager() {
        super("Audio270961_PlaylistManager");
    }
    
    /*package*/ static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns null on cancel, failure, staleness or error. On cancel the status is left as the
     * caller set it (LOADING); a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(
    	String filename, long maxAgeMilliSecs
    ) {
    	Playlist playlist = null;
    	
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	if (this.playlistLoader == null)
    		return playlist;
    	
    	try {
        	// The time is taken before open, so the age below is measured from the start of this
        	// request.
        	long loadTime = System.currentTimeMillis();
        	this.playlistLoader.open(this, filename);
        	if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
        		if (this.playlistLoader.hasFailed()) {
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
        		}
            	return playlist;
        	}
        	// With the default max age of one day (86,400,000 ms), a file modified 25 hours
        	// earlier gives age 90,000,000 and is STALE; a lastModified in the future gives a
        	// negative age and is STALE too. A max age of zero or less skips the check.
        	long age = loadTime - this.playlistLoader.lastModified;
        	if (maxAgeMilliSecs > 0) {
        		if (age < 0 || age > maxAgeMilliSecs) {
        			this.setStatus(PlaylistStatus.STALE);
        			return playlist;
        		}
        	}
			// Only a full load marks the playlist FRESH; a STALE file is never read.
			playlist = this.playlistLoader.load(this);
			this.setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// Stays UNKNOWN when no status was ever saved. The stored string is a name() from
    	// setStatus; valueOf throws IllegalArgumentException for a name that is not a
    	// PlaylistStatus constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    		Audio270961_PlaylistManager.PREFS_NAME,
    		Context.MODE_PRIVATE
    	);
    	if (prefs == null)
    		return status;
		if (!prefs.contains(Audio270961_PlaylistManager.PREFS_STATUS))
    		return status;
    	status = PlaylistStatus.valueOf(prefs.getString(
    		Audio270961_PlaylistManager.PREFS_STATUS,
    		PlaylistStatus.UNKNOWN.name()
    	));
    	return status;
    }
    
    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
    	Audio270961_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	// Both failure paths set ERROR_SAVING before broadcastError, because the broadcast copies
    	// the current status.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		// broadcast ERROR
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(fileName, null);
        	return;
    	}
    	this.setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in playlistLoader makes a later CANCEL target this save.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.save(this, fileName);
			// broadcast PLAYLIST_SAVED
    		this.setStatus(PlaylistStatus.SAVED);
    		{
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, fileName);
    		this.sendBroadcast(intent);
    		}
		} catch (IOException e) {
			e.printStackTrace();
			// broadcast ERROR
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(fileName, null);
		}
    }
    
    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	SharedPreferences prefs = this.getSharedPreferences(
    		Audio270961_PlaylistManager.PREFS_NAME,
    		Context.MODE_PRIVATE
    	);
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(
        			Audio270961_PlaylistManager.PREFS_STATUS,
        			newStatus.name()
        		);
        		editor.commit();
        	}
    	}
    	return;
    }
    
    /**
     * The status extra is whatever setStatus stored last, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_ERROR);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_STATUS, status.name());
    		if (fileName != null)
    			intent.putExtra(EXTRA_FILENAME, fileName);
    		if (playlistId != null)
    			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    		this.sendBroadcast(intent);
    }
    
    /*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
    	// These checks read the persisted status, not the field, so they work from any Context and
    	// keep reporting the last value written after the service has stopped.
    	return Audio270961_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Audio270961_PlaylistManager.getStatus(contextWrapper);;
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Audio270961_PlaylistManager.getStatus(contextWrapper);;
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
		// While status is SAVING the loader is not cancelled here; otherwise a loader still
		// loading or saving is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
        		if (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())
        			this.playlistLoader.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
        	}
		}
    	// The builder is cancelled whatever the status, if it is still running or waiting.
    	if (this.playlistExpander != null) {
    		if (this.playlistExpander.isRunning() || this.playlistExpander.isWaiting()) {
    			this.playlistExpander.cancel();
    		}
    	}

    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

	    	String filename = intent.getStringExtra(Audio270961_PlaylistManager.EXTRA_FILENAME);
	    	// Without the extra, the maximum age is AlarmManager.INTERVAL_DAY, one day in
	    	// milliseconds.
	    	long maxAgeMilliSecs = intent.getLongExtra(
	        	Audio270961_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
	    		AlarmManager.INTERVAL_DAY
	    	);

    		Playlist playlist;
	    	if (filename == null || "".equals(filename)) {
		    		// broadcast ERROR
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    		this.broadcastError(filename, null);
	    		return;
	    	}
	    	playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
    		// Cancellation overrides the status loadPlaylist set, even FRESH when the cancel came
    		// after the load finished; the loaded playlist is then dropped.
    		if (this.cancelled
    			|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
    			|| (this.playlistExpander != null && this.playlistExpander.isCancelled())
    		) {
        		// broadcast ERROR
    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        		this.broadcastError(filename, null);
        		return;
    		}
	    	if (playlist == null) {
	    		// broadcast PLAYLIST_NOT_LOADED
	    		{
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status tells receivers why loading failed: STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			broadcast.putExtra(EXTRA_STATUS, status.name());
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			this.sendBroadcast(broadcast);
	    		}
	    		return;
	    	}
	    	
    		if (playlist != null) {
        		Intent broadcast = new Intent();
            	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	// currentPlaylist is set before the broadcast goes out, so receivers calling
            	// getCurrentPlaylist see the new playlist; the status stays FRESH from
            	// loadPlaylist.
            	Audio270961_PlaylistManager.setCurrentPlaylist(playlist);
            	broadcast.putExtra(EXTRA_FILENAME, filename);
            	this.sendBroadcast(broadcast);
        	}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

	    	// Expansion works on the playlist left by an earlier LOAD, EXPAND or
	    	// setCurrentPlaylist call.
	    	Playlist originPlaylist = Audio270961_PlaylistManager.getCurrentPlaylist();
	    	if (originPlaylist == null) {
	    		// Without a current playlist just send a generic ERROR broadcast.
	    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, null);
	    		return;
	    	}
	    	String originPlaylistId = null;
    		Playlist newPlaylist = null;

	    	int fileNamesId = 0;
	    	int trackNamesId = 0;
	    	int descriptionsId = 0;
	    	int trackTypesId = 0;
	    	String saveFileName = null;
	    	boolean saveIt = false;

	    	originPlaylistId = originPlaylist.id;
	    	// All four resource ids must be supplied: a missing extra leaves 0, which is not a
	    	// valid resource id, so getStringArray below throws Resources.NotFoundException.
	    	fileNamesId = intent.getIntExtra(
	    		Audio270961_PlaylistManager.EXTRA_FILES_RES_ID,
	    		0
	    	);
	    	trackNamesId = intent.getIntExtra(
	    		Audio270961_PlaylistManager.EXTRA_TITLES_RES_ID,
	    		0
	    	);
	    	descriptionsId = intent.getIntExtra(
	    		Audio270961_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
	    		0
	    	);
	    	trackTypesId = intent.getIntExtra(
	    		Audio270961_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
	    		0
	    	);
	    	saveFileName = intent.getStringExtra(
	    		Audio270961_PlaylistManager.EXTRA_FILENAME
	    	);
	    	// Only an empty filename turns saving off. A null filename still reads
	    	// EXTRA_SAVE_AFTER_EXPANDING, and if that is true savePlaylist gets null and reports
	    	// ERROR_SAVING.
	    	if (!"".equals(saveFileName)) {
	    		saveIt = intent.getBooleanExtra(
	    			Audio270961_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
	    			false
	    		);
	    	}

	    	// Only the flag is checked before building; a CANCEL arriving during the build shows
	    	// up through the builder's own cancelled state below.
	    	if (this.cancelled) {
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, originPlaylist.id);
	    		// Reported once here; the checks below would report it again as an error.
	    		return;
	    	} else {
	    		if (originPlaylist != null) {
	    			Resources res = this.getResources();
	    			if (res != null) {
	    				// The builder starts from the origin's id and folder and takes its
	    				// creation, shuffle and repeat modes and owner class name before the new
	    				// tracks are added.
	    				this.playlistExpander = new Playlist.PlaylistBuilder(
	    					originPlaylist.id,
	    					originPlaylist.folder
	    				);
	    				if (this.playlistExpander != null) {
	    					String[] fileNames = res.getStringArray(fileNamesId);
	    					String[] trackNames = res.getStringArray(trackNamesId);
	    					String[] descriptions = res.getStringArray(descriptionsId);
	    					String[] trackTypes = res.getStringArray(trackTypesId);
	    					this.playlistExpander.creationMode = originPlaylist.creationMode;
	    					this.playlistExpander.shuffleMode = originPlaylist.shuffleMode;
	    					this.playlistExpander.repeatMode = originPlaylist.repeatMode;
	    					this.playlistExpander.ownerClassName = originPlaylist.ownerClassName;
	    					newPlaylist = this.playlistExpander.addTracks(
	    						fileNames, trackNames,
	    						descriptions, trackTypes
	    					).build();
	    				}
	    			}
	    		}
	    	}
	    	
	    	// A builder cancelled by onStartCommand or onDestroy during the build ends here as
	    	// CANCELLED_EXPANDING, and any built playlist is dropped.
	    	if (
    			this.playlistExpander != null
    			&& (
	    				this.playlistExpander.isCancelled()
    			)
	    	) {
    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, originPlaylistId);
        		return;
	    	}
	    	// As with LOAD, the new playlist replaces currentPlaylist before the EXPANDED
	    	// broadcast.
	    	if (newPlaylist != null) {
    			this.setStatus(PlaylistStatus.EXPANDED);
    		}
    		if (newPlaylist != null) {
        		Intent broadcast = new Intent();
            	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	Audio270961_PlaylistManager.setCurrentPlaylist(newPlaylist);
            	broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            	this.sendBroadcast(broadcast);
        	}
    		// Saving rewrites the status, so after an expand-and-save the persisted value ends as
    		// SAVED or ERROR_SAVING rather than EXPANDED.
    		if (saveIt && newPlaylist != null) {
    			this.savePlaylist(newPlaylist, saveFileName);
    		}
    		if (newPlaylist == null) {
    			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, originPlaylistId);
    		}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			this.setStatus(PlaylistStatus.SAVING);
	    	Playlist playlist = Audio270961_PlaylistManager.getCurrentPlaylist();
	    	String saveFileName = intent.getStringExtra(
	        	Audio270961_PlaylistManager.EXTRA_FILENAME
	    	);
	    	this.savePlaylist(playlist, saveFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread while the worker may still be inside onHandleIntent; the
    	// volatile fields carry the cancel over to it.
    	if (
    		intent != null
    		&& ACTION_CANCEL.equals(intent.getAction())
    	) {
    		// Stop any running load or expansion before the queued intents are handled.
    		this.cancelled = true;
    		if (this.playlistLoader != null)
    			this.playlistLoader.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
    		if (this.playlistExpander != null) {
    			this.playlistExpander.cancel();
    		}
			// Stopping the service also runs onDestroy.
			this.stopSelf();
    	}
        // The CANCEL intent still goes to the superclass; if it reaches onHandleIntent it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
