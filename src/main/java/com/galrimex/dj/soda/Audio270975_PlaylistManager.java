/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a broadcast. The resulting playlist is kept in a static field that other
 * code reads through getPlaylist. onHandleIntent dispatches by action: load reads a file through a
 * PlaylistLoader and checks its age, expand rebuilds the current playlist with tracks from four
 * string-array resources through a PlaylistBuilder and can chain into a save, and save writes the
 * current playlist. Each stage records a PlaylistStatus in a field and in shared preferences so
 * static helpers can query progress. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the volatile fields the worker checks.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270975_PlaylistManager extends IntentService {
	public static final String NAME = "Audio270975_PlaylistManager";
	public static final String NAMESPACE = "com.galrimex.dj.soda.Audio270975." + "PlaylistManager";
	public static final String ACTION_LOAD = NAMESPACE + ".action.LOAD";
	public static final String ACTION_EXPAND = NAMESPACE + ".action.EXPAND";
	public static final String ACTION_SAVE = NAMESPACE + ".action.SAVE";
	public static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";
	public static final String FILENAME_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.STATUS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.galrimex.dj.soda." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_NAMESPACE = NAMESPACE + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAMESPACE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAMESPACE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAMESPACE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_NAMESPACE + "ERROR";
	public static final String PREFS = NAMESPACE;
	/**
	 * Static, so it outlives a single service instance. It is set only after a successful load or
	 * expand, and the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns null until a load or expand has succeeded.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null when the load is cancelled or failed, when the playlist is stale, or on an
	 * exception. Only the stale, failed and exception cases set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMs) {
		Playlist playlist = null;
		// Each load puts a fresh loader in the field so that a cancel from onStartCommand reaches
		// the loader in use.
		storage = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader finalStorage = storage;
		if (finalStorage != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				finalStorage.open(this, filename);
				if (finalStorage.isCancelled() || finalStorage.hasFailed()) {
					playlist = null;
					if (finalStorage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: a load starting at 100000 ms for a file modified at 40000 ms gives
					// an age of 60000 ms. With a limit of 50000 ms that is STALE, and with the
					// default of one day it loads.
					long finalPlaylistAge = loadStartTime - finalStorage.lastModified;
					// A negative age, meaning a modification time in the future, is also treated
					// as stale. A limit of zero or less turns the age check off.
					if (maxLoadAgeMs > 0 && (finalPlaylistAge < 0 || finalPlaylistAge > maxLoadAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set only after load returns. If load throws, the catch blocks
						// set the status instead.
						playlist = finalStorage.load(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFoundEx) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException loadingEx) {
				playlist = null;
				loadingEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				readStatus = PlaylistStatus.valueOf(name);
			}
		}
		return readStatus;
	}
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Putting the literal first in the equals call keeps a null filename from throwing, though
		// the null test already covers that.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader and stored in the field so that an
			// ACTION_CANCEL can flag it. onDestroy leaves it alone while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			Playlist.PlaylistLoader finalStorage = storage;
			if (finalStorage == null) {
				return;
			}
			try {
				finalStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException savingEx) {
				savingEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		return;
	}
	/**
	 * Status is kept both in the field and in shared preferences. commit() writes synchronously,
	 * so the static isLoadingOrExpanding/isSavingOrExpanding/isExpanding readers see it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
		return;
	}
	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this
	 * to report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(intent);
	}
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus previousStatus = readStatus(context);
		if (previousStatus == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus previousStatus = readStatus(context);
		if (previousStatus == PlaylistStatus.LOADING || previousStatus == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus previousStatus = readStatus(context);
		if (previousStatus == PlaylistStatus.SAVING || previousStatus == PlaylistStatus.EXPANDING) {
			// This includes EXPANDING because a request for EXPAND may cause a SAVE after expanding.
			saving = true;
		}
		return saving;
	}
	public Audio270975_PlaylistManager() {
		super(NAME);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed. Loads are cancelled.
		if (status != PlaylistStatus.SAVING) {
			// No matter what is currently happening, if it's not saving the playlist,
			// cancel the storage service if it exists and has an outstanding call.
			Playlist.PlaylistLoader finalStorage = storage;
			if (finalStorage != null) {
				if (finalStorage.isLoading() || finalStorage.isSaving()) {
					finalStorage.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status, since an expand is never worth finishing
		// once the service is going away.
		Playlist.PlaylistBuilder finalExpander = expander;
		if (finalExpander != null) {
			if (finalExpander.isRunning() || finalExpander.isWaiting()) {
				finalExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated so that isLoadingOrExpanding
				// reports the work as soon as it starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default limit is 86400000 ms, which is one day.
				long maxLoadAgeMs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxLoadAgeMs);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist was read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast so receivers that
							// call getPlaylist see the new one.
							setPlaylist(playlist);
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist stored, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist, so a load or expand must have succeeded
				// earlier.
				Playlist playlist = currentPlaylist;
				Playlist newplaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing extras default to 0, so callers are expected to supply all four
					// array ids.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					boolean save = false;
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// The save runs only when the flag is set and the filename is not empty.
					if (! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
						save = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once here; the checks below would report it again as an error.
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the original id and folder. The modes and
							// owner copied below carry the rest of the playlist's settings over to
							// the rebuilt one.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							Playlist.PlaylistBuilder finalExpander = expander;
							if (finalExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								finalExpander.creationMode = playlist.creationMode;
								finalExpander.shuffleMode = playlist.shuffleMode;
								finalExpander.repeatMode = playlist.repeatMode;
								finalExpander.ownerClassName = playlist.ownerClassName;
								// The four arrays are passed side by side to addTracks, which
								// presumably pairs them by index.
								newplaylist = finalExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newplaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newplaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the playlist is stored before the broadcast goes
							// out.
							setPlaylist(newplaylist);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newplaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							// The save follows the EXPANDED broadcast, so receivers see the
							// expansion before any SAVED broadcast. The status moves on from
							// EXPANDED to SAVING.
							savePlaylist(newplaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING. Setting it here
				// marks the request as begun even if validation fails.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled by onStartCommand().
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags take effect while the worker is still busy. The cancel intent is then
				// passed to the superclass and reaches onHandleIntent, which does nothing for it.
				cancelled = true;
				Playlist.PlaylistLoader finalStorage = storage;
				if (finalStorage != null) {
					finalStorage.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
				}
				Playlist.PlaylistBuilder finalExpander = expander;
				if (finalExpander != null) {
					finalExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any builder still running
				// or waiting.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
