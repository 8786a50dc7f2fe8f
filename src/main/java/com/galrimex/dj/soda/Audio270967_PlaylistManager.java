/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A static current playlist
 * links the actions: LOAD and EXPAND replace it, EXPAND builds from it, and SAVE writes it out, so
 * EXPAND and SAVE need an earlier successful LOAD or a setCurrentPlaylist call. Progress and
 * outcome are recorded as a PlaylistStatus, both in a field and in private shared preferences,
 * which the static readStatus helpers query. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it can flag and cancel the running loader or builder and stop the service while
 * another request is still being handled.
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

public class Audio270967_PlaylistManager extends IntentService {

	// Static members
	private static Playlist currentPlaylist;
	// Instance members
	private volatile PlaylistStatus status;
	/**
	 * Builder of the running EXPAND; volatile because onStartCommand and onDestroy read it on the
	 * main thread to cancel it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Loader or saver of the latest LOAD or SAVE file operation, replaced on each call; shared
	 * with the main thread for cancellation in the same way as expander.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here, so once it is set every later
	 * LOAD or EXPAND handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The name passed to super names the worker thread; status starts as UNKNOWN in memory only,
	 * and the stored status is untouched until setStatus runs.
	 */
	public Audio270967_PlaylistManager() {
		super("Audio270967_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Opens filename and deserializes it only when it is fresh enough, otherwise returning null
	 * with a status that tells why. now is taken before open, so the age excludes time spent
	 * opening. Example: maxAgeMs 86,400,000 and lastModified 90,000,000 ms before now give elapsed
	 * 90,000,000, over the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (null != playlistFile) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// When open flags cancellation without failure, no status is set here, so it stays
				// LOADING and null is returned; the caller then sees isCancelled.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					// A maxAgeMs of zero or less turns the age check off; a negative elapsed, from
					// a modification time later than now, counts as stale.
					final long elapsed = now - playlistFile.lastModified;
					// If the playlist is too old, set the STALE status;
					// otherwise, deserialize it.
					if ((maxAgeMs <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMs))) {
						playlist = playlistFile.load(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// Set the NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				// Any other I/O failure during open or load maps to ERROR_LOADING;
				// FileNotFoundException is caught first because it is a subclass of IOException
				// and gets its own NOT_FOUND status.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the status last committed by setStatus from the same preferences file, returning
	 * UNKNOWN when nothing is stored yet; the value outlives the service, so it reflects the last
	 * status written rather than whether work is running.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences("com.galrimex.dj.soda.Audio270967.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name; the getString default is not used, because contains was checked
			// first.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Lets other code install the shared playlist that EXPAND and SAVE work on, without going
	 * through LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio270967_PlaylistManager.currentPlaylist = playlist;
	}
	/**
	 * Rejects a null playlist or a null or empty filename straight to ERROR_SAVING; on success it
	 * broadcasts PLAYLIST_SAVED with the filename and returns before the error path below.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (final IOException e) {
					// An IOException from save falls through to the shared error path after the if
					// blocks.
					e.printStackTrace();
				}
			}
		}
		// Reached on any rejection or failure; the ERROR broadcast carries ERROR_SAVING, plus the
		// filename when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the in-memory status, which broadcastError and the NOT_LOADED broadcast read, and
	 * persists its name for readStatus; commit writes before returning, and every caller here runs
	 * on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences("com.galrimex.dj.soda.Audio270967.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends the ERROR broadcast, taking STATUS from the status field, so callers must set the
	 * failure status first. Example: a LOAD with an empty filename sets ERROR_LOADING, then this
	 * adds STATUS ERROR_LOADING and FILENAME "", with no PLAYLIST_ID.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// A broadcast receiver will need to find out the status
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			// For LOAD
			intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			// For EXPAND
			intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/*
	 * Reports whether the stored status says that the playlist is
	 * currently being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// The file operation is flagged for cancellation only when status is not SAVING, so a save
		// in progress is left to finish; otherwise it is flagged if the loader is still loading or
		// saving.
		if ((status != PlaylistStatus.SAVING) && (null != playlistFile)) {
			// Cancel an unfinished playlist file operation.
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
			}
		}
		// Cancel an unfinished expansion.
		if ((null != expander) && (expander.isRunning() || expander.isWaiting())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive here one by one on the single worker thread in queue order, so LOAD,
		// EXPAND and SAVE of this instance never overlap.
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, that is 24 hours, when the extra is absent; a value
				// of zero or less disables the age check in loadPlaylist.
				final long maxAgeMs =
						intent.getLongExtra(
								"com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((null != filename) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation wins over the load result: even a playlist that was read
					// successfully is dropped, and CANCELLED_LOADING is reported.
					if (cancelled || ((null != playlistFile) && playlistFile.isCancelled()) || ((null != expander) &&
							expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == playlist) {
						// A failure other than cancellation gets its own broadcast, whose STATUS
						// is whatever loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(
								"com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else if (null != playlist) {
						// Set the current playlist
						currentPlaylist = playlist;
						final Intent broadcast = new Intent();
						broadcast.setAction(
								"com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist contents into a complete track list
				// using the specified built-in resources.
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, so the later assignment names the class
				// explicitly to replace the shared playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (null != currentPlaylist) {
					// Get the file names, track titles, descriptions,
					// and track types.
					final String playlistId = currentPlaylist.id;
					// All four resource ids default to 0; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so the sender
					// must supply each of them.
					final int filesResId =
							intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId =
							intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId =
							intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId =
							intent.getIntExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String intentFilename =
							intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding =
							intent.getBooleanExtra(
									"com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Only an empty filename clears the flag; a missing (null) filename still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					if ("".equals(intentFilename)) {
						saveAfterExpanding = false;
					}
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this intent was handled stops the expansion
					// before any builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Reported once here; the checks below would report it again as an error.
						return;
					} else if (null != currentPlaylist) {
						final Resources res = getResources();
						if (null != res) {
							// Combine the track arrays from the resources
							// with the current playlist.
							expander =
									new Playlist.PlaylistBuilder(currentPlaylist.id,
											currentPlaylist.folder);
							if (null != expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder playlistExpander = expander;
								// The expanded playlist keeps the id, folder, creation, shuffle
								// and repeat modes and owner class of the current one; only the
								// tracks come from the resource arrays.
								playlistExpander.creationMode = currentPlaylist.creationMode;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
								expandedPlaylist =
										playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's own cancel flag, set by onStartCommand or onDestroy during the
					// build, is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null == expandedPlaylist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						// The status is set, the shared playlist replaced and PLAYLIST_EXPANDED
						// sent before any requested save, which then adds PLAYLIST_SAVED or an
						// ERROR broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// Set the expanded playlist.
						Audio270967_PlaylistManager.currentPlaylist = expandedPlaylist;
						final Intent broadcast = new Intent();
						broadcast.setAction(
								"com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, intentFilename);
						}
					}
				} else {
					// With no current playlist, the ERROR broadcast has neither filename nor
					// playlist id, only STATUS ERROR_EXPANDING.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist under the FILENAME extra; savePlaylist sets
				// SAVING again and handles null input itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME"));
			} else if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while an earlier request is still running on the worker thread.
		if ((null != intent) &&
				"com.galrimex.dj.soda.Audio270967.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistFile) {
				playlistFile.cancelState = Playlist.PlaylistLoader.StorageCancelState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation checks; super still
			// queues the CANCEL intent, and onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
