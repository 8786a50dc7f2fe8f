/*
 * Shows one playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * by sending intents to a bound AudioService. It updates the seek bar, title and buttons from the
 * service's broadcasts. The list is either built from resource arrays in onCreate or, when
 * expandable, loaded, expanded and saved through Audio270960_PlaylistManager, whose results come
 * back as broadcasts and through its static current-playlist slot. AudioCacheService is bound
 * alongside for download and status records, a per-track context menu offers ringtone, share and
 * info actions, and info lookups run as async tasks that feed two managed dialogs. onStart binds
 * both services and registers the receivers, onStop undoes each of these, and repeat and shuffle
 * modes live in shared preferences, so every screen reading them agrees.
 */
package com.galrimex.dj.soda;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.StyleRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons and, through PlaylistAdapter, row taps and
 * context-menu requests. The `playlist` field is the list on screen. It may be the very instance
 * the service plays, after onServiceConnected adopts it, so index changes made here can move the
 * service's position.
 */
public class Audio270960 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChangeRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle. It is saved across rotation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Refresh item whose action view is expanded to show progress while the playlist expands. It
	 * is null before onCreateOptionsMenu runs, and when the menu drops the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the menu exists, so that onCreateOptionsMenu can show
	 * the progress late. It is saved in instance state so this survives rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is up. Both its OK button and cancelling it clear
	 * the flag, and onCreate reads it to force a zero max-age load.
	 */
	boolean showingTrackInfo;

	// Track resource arrays
	private static final int R_ARRAY_TRACK_FILES = R.array.Audio270960_track_files;
	/**
	 * Together with the files array above, these ids go both to PlaylistBuilder.withResources and,
	 * as extras, to the manager's EXPAND intent, so both paths read the same four arrays.
	 */
	private static final int R_ARRAY_TRACK_TITLES = R.array.Audio270960_track_titles;
	private static final int R_ARRAY_TRACK_DESCRIPTIONS = R.array.Audio270960_track_descriptions;
	private static final int R_ARRAY_TRACK_TYPES = R.array.Audio270960_track_types;

	/**
	 * Result of Playlist.isExpandable over the types and files arrays. When true, the list comes
	 * from the playlist manager instead of being built in onCreate, onStop saves it, and onRestart
	 * may reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. Whichever of refreshList or onServiceConnected
	 * first sees both a playlist and a service may autoplay track 0, and then clears it, so
	 * autoplay happens at most once per fresh start.
	 */
	private boolean firstRun;

	/**
	 * Primary color from onToolbarSwatchReady, painted behind the music controls.
	 */
	@ColorInt
	private int toolbarColor;

	/* String resource id of the app name, resolved in onCreate(). */
	int appNameResId = -1;

	/**
	 * List shown by the adapter. It is replaced on load or expand, and replaced by the service's
	 * own instance when onServiceConnected finds the two are the same list.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;

	/**
	 * Setting type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none. The
	 * value doubles as the runtime-permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position of the track the pending setting applies to, or -1.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so quick taps on the mode indicators replace the text instead of
	 * queueing one toast per tap.
	 */
	private Toast toast = null;
	@ColorInt
	private int accentColor = 0xDfffffff;
	@ColorInt
	private int tintColor = 0xDfffffff;

	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. onServiceDisconnected
	 * leaves it set and only clears serviceBound.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once the connection arrives. bindRequested is true from the moment
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 * onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Set from the cache binder. cacheBound mirrors the connection, and any running cacheSyncTask
	 * is cancelled in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Flipped on each BlinkTimer tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so the work posted to it from task callbacks runs on the
	 * activity's thread.
	 */
	private final Handler handler = new Handler();

	/* Blinks the current time while playback is paused. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// A tick can leave the label hidden. Each place that stops the blink therefore sets
			// currentTimeView back to VISIBLE itself.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/* Updates the seek bar and current time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 when there is no position, and the label then falls
					// back to "0:00".
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					// The updater reschedules itself only while the service is playing, so a pause
					// or stop ends the loop. updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Dispatches on the view id. Playback commands are not direct calls: they are intents sent
	 * with startService to the service's own class, using action strings the service supplies, and
	 * the service answers with broadcasts.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			/* Play button */
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before the play intent, so the TRACK_INDEX extra
					// refers to positions in this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					// With no playlist, track 0 is requested.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			/* Pause button */
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			}

			/* Stop button */
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
			}

			/* Previous button */
			else if (id == R.id.prev) {
				// When the service plays this list, it moves to the other track itself. Otherwise
				// only the local cursor moves, and the rows are redrawn so the highlighted current
				// row follows it.
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			/* Next button */
			else if (id == R.id.next) {
				// Same split as the previous button. The local cursor advances with
				// AdvanceReason.MANUAL, and any repeat or shuffle handling for that reason is left
				// to Playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			/* Shuffle indicator */
			else if (id == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
				// SEQUENTIAL. setPlaylistMode both persists the mode and shows the toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}

			/* Repeat indicator */
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
				// persists the mode and shows a toast naming it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* Receiver for PlaylistManager notifications */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The manager's result broadcasts carry no playlist. The loaded or expanded list is
			// read from the static Audio270960_PlaylistManager.getCurrentPlaylist.
			String action = intent.getAction();

			/* PLAYLIST_LOADED */
			if ("com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, because it compares the service's list
				// with the old one. If the service had no list, or was playing the old one, the
				// new list is handed to it below.
				boolean linkPlaylists =
						(audioService != null &&
								(audioService.getPlaylist() == null
										|| audioService.getPlaylist().isSameList(playlist))
						);
				// The modes are read from preferences and copied onto the incoming list, so a
				// reload does not reset the user's repeat and shuffle choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio270960_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written back through the manager under the same
					// JSON file name.
					savePlaylist();
					if (linkPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused service playing this list gets the blinking time label, as it does
					// on connection.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}

			/* PLAYLIST_NOT_LOADED */
			else if ("com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the list is rebuilt by expanding from the resource arrays.
				// That path shows progress and ends with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}

			/* PLAYLIST_EXPANDED */
			else if ("com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean linkPlaylists =
						(audioService != null &&
							(audioService.getPlaylist() == null
									|| audioService.getPlaylist().isSameList(playlist))
						);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio270960_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (linkPlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden whether or not an expanded list was available.
				hideRefreshItem();
			}

			/* PLAYLIST_SAVED */
			else if ("com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* Nothing to do once the playlist is saved. */
			}

			/* ERROR */
			else if ("com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr =
						intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING gets a reaction here, which
					// hides the progress item.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/* Receiver for AudioService notifications */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All service broadcasts are ignored unless the service is playing this screen's list.
			// Playback started elsewhere therefore leaves these controls alone.
			if (!isPlaylistActive()) {
				return;
			}

			/* STATE_CHANGED */
			if ("com.galrimex.dj.soda.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr =
						intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
				intent.getIntExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast looks it up again before
						// resetting the progress.
						if (seekBar == null) {
							seekBar =
									(SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar re-reads the duration and position and restarts the
						// once-a-second progressUpdater.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							// While paused, the time label blinks until Preparing, Playing or
							// Stopped stops it.
							blinkTask.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row's status matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			/* POSITION_CHANGED */
			else if ("com.galrimex.dj.soda.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's max, which updateSeekBar
					// takes from the service's duration.
					int seekPosition =
						intent.getIntExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			/* NOW_PLAYING_TEXT_CHANGED */
			else if ("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title =
					intent.getStringExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Real text is suppressed while the service is stopped,
				// unless the title currently reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState()
								== AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}

			/* TRACK_CHANGED */
			else if ("com.galrimex.dj.soda.broadcast.TRACK_CHANGED".equals(action)) {
				/* Nothing to do on a track change. */
			}

			/* ERROR */
			else if ("com.galrimex.dj.soda.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title. A missing message leaves
				// the title as it was.
				String message =
					intent.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/* Receiver for AudioCacheService notifications */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/* Receiver for Ringtone notifications */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/* Neither RINGTONE_SET nor ERROR needs handling here. */
			if (!"com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrimex.dj.soda.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * service's current item, on a worker thread. It returns whether any record changed, so
	 * onPostExecute redraws only when needed. `activity` must be set before execute, because
	 * doInBackground dereferences it straight away.
	 */
	final class CacheSyncTask
		extends
		AsyncTask<Void, Void, Boolean> {

		/**
		 * Owning screen, read from the background thread.
		 */
		Audio270960 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... args) {
			boolean isChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both preference flags are read once, so the whole pass uses one consistent
				// setting.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Whether the service plays this playlist gates every use of sameItem below.
					// When it does not, the service's item is replaced by AudioItem.empty().
					boolean isActive = activity.playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem serviceItem = isActive
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = activity.playlist.size();
					// The size is captured once, and the loop exits early when the task is
					// cancelled, for instance by onStop.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean sameItem = audioItem.isSameTrack(serviceItem);
							// Only items the cache service already knows are updated. Unknown URLs
							// are not added here.
							if (activity.audioCacheService.contains(url)) {
								/* Update download status. */
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A downloaded record is cleared when caching is off, the URL
									// is empty, or the file is missing. For example, with caching
									// disabled fileExists is false, so the flag resets even if the
									// file is still on disk.
									boolean fileExists = cacheEnabled &&
											activity.audioCacheService != null &&
											url != null && url.length() > 0 &&
											(new File(activity.audioCacheService.getPath(url))).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										isChanged = true;
									}
								}

								/* Resume downloading? */
								CacheItem.Status cacheState = cacheItem.state;
								// Queued downloads resume only with auto-download on, and only for
								// cacheable, non-live items. The flags passed match the Download
								// menu action.
								if (autoDownload &&
										cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								}

								/* Set state to STOPPED if this item is not the one playing. */
								else if (cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING) {
									if (!isActive || !sameItem) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
										isChanged = true;
									}
								}
							}

							/* Set cached state of current track (based on audio service). */
							if (isActive && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
										isChanged = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
										isChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				} else {
					/* Set download status to false for items missing from disk. */
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = cacheEnabled &&
											activity.audioCacheService != null &&
											url != null && url.length() > 0 &&
											(new File(activity.audioCacheService.getPath(url))).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										isChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return isChanged;
		}

		@Override
		protected final void onPostExecute(Boolean isChanged) {
			// No redraw happens when cancelled, when nothing changed, or when the list view is
			// gone.
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/* AudioService connection */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder, or the cast throws ClassCastException. The
			// service is reached through its serviceReference.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			// Three cases. If the service has no list or an empty one, it gets this screen's list.
			// If it holds the same list, this screen adopts the service's instance, so both share
			// one current index and state. Otherwise the service keeps playing its other list
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameList(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Only the first connection after a fresh start autoplays. As in refreshList,
				// only when the service is stopped, or paused on another playlist.
				if (firstRun) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
						playTrack(0);
					}
					firstRun = false;
				}
			}
			// The indicators are refreshed from preferences once the service exists, since the
			// modes may have changed while it was unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the stale audioService reference stays until onDestroy.
			serviceBound = false;
		}

	};

	/* AudioCacheService connection */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The cache service is pointed at this screen's cache file before this activity uses
			// it.
			audioCacheService.switchCache("Audio270960_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The listener reference is dropped with the connection.
			cacheListener = null;
		}

	};

	/**
	 * For example, title "Song", artist "Band" and year "1999" with no album give "Song (Band,
	 * 1999)". With an album it becomes "Song (Album, Band, 1999)". Streams get their URL appended.
	 * With no title the URL alone is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;

			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			} else {
				text = "";
			}
		}
		// The listening_to wrapper is skipped for empty text, so callers can test length() == 0
		// and choose their own fallback, as both Share actions do.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

    /* Playlist management methods */

    private void savePlaylist() {
        // The manager reads the list to save from its static current-playlist slot.
        // setCurrentPlaylist must therefore run before startService, because the intent carries
        // only the file name.
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270960.PlaylistManager.action.SAVE",
                null,
                this,
                Audio270960_PlaylistManager.class
        );
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270960_playlist.json");
        Audio270960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Publishes an empty automatic playlist with the shared key, the current modes and this class
	 * as owner as the manager's current playlist. It then asks the manager to fill it from the
	 * four resource arrays and save it to the same JSON file, and shows progress until
	 * PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.galrimex.dj.soda.Audio270960.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio270960_PlaylistManager.class
		);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.key = "Audio270960/playlist_753256_495624_270960";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio270960_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID", R_ARRAY_TRACK_FILES);
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID", R_ARRAY_TRACK_TITLES);
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R_ARRAY_TRACK_DESCRIPTIONS);
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R_ARRAY_TRACK_TYPES);
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270960_playlist.json");
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager to read the saved JSON. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes one day or zero, and onRestart passes one
     * day.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.galrimex.dj.soda.Audio270960.PlaylistManager.action.LOAD",
                null,
                this,
                Audio270960_PlaylistManager.class
        );
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270960_playlist.json");
		// The max age is in milliseconds. Zero turns the age check off.
		intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

	/* Hands a new playlist to the service, keeping the service's current track where possible. */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Without a service list, the new one is handed over directly and no index or state is
			// carried across.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// If the service list matches this screen's old list, the new list keeps its own
				// index. If the service plays some other list, the method returns and the service
				// is left alone. Otherwise the service's track position is carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. If not, the item is searched in the new list, first by
					// identity and then by URI. For example, a service on index 4 with that same
					// track sets the new list's index to 4, if 4 is valid there.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem.areSameTrack(
									servicePlaylist.getItem(serviceIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new list records the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/* Getters and setters */

	private Playlist.RepeatMode getRepeatMode() {
		// Preferences come first, and a missing key yields OFF. valueOf throws if the stored
		// string is not a RepeatMode name. The playlist, service and OFF fallbacks apply only when
		// no preferences object is returned.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()
					)
			);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, but under the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default. The same preferences file holds both keys.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()
					)
			);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL and unknown modes get the plain icon in the tint color. SHUFFLE keeps the
			// current drawable and only switches to the accent color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are accent colored,
			// while OFF and unknown modes use the tint color.
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles the local list when switching to SHUFFLE. Switching back only stores the mode, and
	 * no reorder call is made here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's list gets the same mode, so playback follows the change even when it is a
		// separate instance.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			/* Shuffle the service's copy unless it is our own, already shuffled, playlist. */
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so the next getShuffleMode call already reads the new
		// value.
		SharedPreferences prefs = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated before the local list, then the indicator, then preferences. A null
	 * message skips the toast, which is how the options menu uses it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows nothing for a null or empty message. Otherwise the shared toast's text is replaced and
	 * it is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Gate used across this screen: true only when a service is bound and it reports holding the
	 * same list as `playlist`.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameList(audioService.getPlaylist());
	}

	/* Checking or requesting permission */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Defaults to true when no TelephonyManager is returned. Any phone type other than
	 * PHONE_TYPE_NONE counts as a phone.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// In the context menu each item id is the playlist position and the group id selects the
		// action (see onCreateTrackContextMenu). Groups 1 to 3 line up with the setting types used for
		// permissions.
		boolean handled = false;
		// The item id is a playlist position. NO_ID means the item did not come from the track
		// menu and goes to the superclass.
		int id = item.getItemId();
		if (id != View.NO_ID) {
			handled = true;
			Intent intent;
			switch (item.getGroupId()) {
				case 1:
					// Ringtone:
					if (ringtoneEnabled) {
						// When system settings are not writable yet, the user is first sent to
						// grant that. onActivityResult then resumes with the storage-permission
						// step for the same type and index.
						if (canWriteSettings()) {
							requestRingtonePermission(1, id);
						} else {
							requestWriteSettings(1, id);
						}
					}
					break;
				case 2:
					// Notification sound:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, id);
						} else {
							requestWriteSettings(2, id);
						}
					}
					break;
				case 3:
					// Alarm sound:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, id);
						} else {
							requestWriteSettings(3, id);
						}
					}
					break;
				case 4:
					// Share:
					if (shareEnabled) {
						intent = null;
						// The shared text comes from buildNowPlayingText. When that is empty, the
						// app name is used, for example listening_to applied to the app name.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(
											R.string.listening_to,
											AppInfo.getAppName(this, appNameResId)
									);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Track info:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// pendingTrackInfoItem must be set before showDialog(3), because
							// onPrepareDialog starts the lookup from it.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Stream:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									// Passing true as the last argument corresponds to AUTOPLAY
									// true in the intent path below. The intent path is used when
									// the cache service is not bound.
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					// Download:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
									intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancel:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					// Play:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// Resume:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause:
					if (audioService != null && playlist != null) {
						// Pause applies only when the service plays this list and the row is its
						// current track. The auto-resume flag is cleared first.
						if (playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							/* Pause playback: */
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					// Stop:
					if (audioService != null && playlist != null) {
						// Same guard as Pause: this list must be active and the row must be its
						// current track.
						if (playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							/* Stop playback: */
							Intent stopIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(stopIntent);
						}
					}
					break;
				case 18:
					// Reset:
					// Reset rewinds playback for the current row and clears the stored resume
					// position for its URL. The list redraws only if one of these happened.
					if (audioService != null && playlist != null) {
						boolean changed = true;
						// On the current row of the active list, playback seeks to 0 and the
						// stored index for the URL is reset. On any other row, only the cache
						// index is reset, and only when the cache service is bound.
						if (playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setIndex(playlist.getItemUri(id), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getItemUri(id), 0);
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Deletes the cached file directly when bound. Otherwise it sends a DELETE
						// intent that starts the cache service.
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio270960_activity_title);

		// Get our view stub from XML (will not be loaded yet)
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// Set the layout, then inflate the ViewStub
			stub.setLayoutResource(R.layout.music_controls);

			// With NO_ID, the inflated root keeps the id written in the layout file instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);

			// Hide the stub if nothing was inflated.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get reference to play button and bind click event
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Get reference to pause button and bind click event
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Get reference to previous button and bind click event
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Get reference to next button and bind click event
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Get reference to shuffle indicator and bind click event
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Get reference to repeat indicator and bind click event
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// No null check here: the layout must contain the recycler, or the next line throws.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolve the app name:
		if (appNameResId == -1) {
			// The app name id is resolved once and used by the share fallbacks.
			appNameResId = AppInfo.getAppNameId(this);
		}

		boolean needDialog = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			// Rotation state is restored before the playlist decision below, because needDialog
			// and showingTrackInfo choose the load's max age.
			this.lastBadHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in flight or a dialog that was showing forces a load with max age
			// zero below, so the saved file is reused at any age.
			needDialog = (this.pendingTrackInfoItem != null) || this.showingTrackInfo;
			this.trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is shown right away, before any service broadcast arrives.
				setTrackTitle(statusText);
			}
			progressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Only a fresh start, with no saved state, may autoplay.
		firstRun = (savedInstanceState == null);

		// If the manager is already loading or expanding, no new request is made. Its broadcast
		// will deliver the list. Expandability is recomputed only on a fresh start, because
		// rotation restores it from the bundle.
		if (Audio270960_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R_ARRAY_TRACK_TYPES,
						R_ARRAY_TRACK_FILES
					);
				needRefreshAction = playlistExpandable;
			}
			if (Audio270960_PlaylistManager.isExpanding(this)) {
				// We're expanding the playlist, so show the progress bar.
				showRefreshItem();
			}
		} else {
			playlistExpandable =
				Playlist.isExpandable(
						this,
						R_ARRAY_TRACK_TYPES,
						R_ARRAY_TRACK_FILES
				);
			// Non-expandable lists are built synchronously from the resource arrays, and the list
			// is shown at once.
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(
								this
						);
				builder.key = "Audio270960/playlist_753256_495624_270960";
				builder = builder.withResources(
						this,
						R_ARRAY_TRACK_FILES,
						R_ARRAY_TRACK_TITLES,
						R_ARRAY_TRACK_DESCRIPTIONS,
						R_ARRAY_TRACK_TYPES
				);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			} else {
				needRefreshAction = true;
				boolean force;
				/* A max age of zero turns the age check off while track info is being shown. */
				if (!showingTrackInfo && !needDialog) {
					force = false;
				} else {
					force = true;
				}
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The forced case uses 0.
				long maxAge = (force ? 0 : 24 * 60 * 60 * 1000);
				startPlaylistLoad(maxAge);
			}
		}

		/* Ensure media volume is controlled by hardware buttons. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Display advertising: */
		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		// The content ad is loaded into the layout's contentAdLayout.
		AdManager.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			if (display != null) {
				// The display rotation is stored when a display is available; otherwise it stays
				// at -1.
				displayRotation = display.getRotation();
			}
		}

		// -1 asks applyThemeColors to take the accent color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Live-stream URL of the last failed lookup that ended with code -1 or -3. hasNewHtml refuses
	 * to query it again. The field is written from task callbacks and is saved across rotation.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description. It is saved on rotation and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog (id 2). Empty or null fields hide their section, and all of them
	 * are saved and restored across rotation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Item whose info lookup is pending. onPrepareDialog(3) starts the lookup from it, and it is
	 * saved as a parcelable so the lookup restarts after rotation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean firstLaunch = true;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private int displayRotation = -1;

	/**
	 * Records the pending type and index, then checks storage permission. If granted, the sound is
	 * set at once and the pending state is cleared. If a rationale is due, a yes/no dialog asks
	 * first. Otherwise the system prompt opens with settingType as request code, so cases 1 to 3
	 * in onRequestPermissionsResult match.
	 */
	private void requestRingtonePermission(final int settingType, final int index) {
		pendingPermissionRequest = settingType;
		pendingPermissionIndex = index;
		int permission = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored pending type, which
										// equals settingType at this point.
										ActivityCompat.requestPermissions(
												Audio270960.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						settingType
				);
			}
		} else {
			switch (settingType) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Stores the pending step, then asks the user to open the system screen for writing settings.
	 * The answer returns in onActivityResult under REQUEST_WRITE_SETTINGS, whose value 50 stays
	 * clear of the setting types 1 to 3.
	 */
	private void requestWriteSettings(final int settingType, final int index) {
		pendingPermissionRequest = settingType;
		pendingPermissionIndex = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names this package, so the settings screen opens on
								// this app's entry.
								intent.setData(Uri.parse("package:com.galrimex.dj.soda"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// After returning from settings, a pending step goes on to the storage-permission
				// check. If writing is still not allowed, the pending step is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1
							&& pendingPermissionIndex != -1) {
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// pendingPermissionIndex is read here, before the shared reset below clears it to
				// -1.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(
							trackInfoView
						)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface d, int which) {
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface d) {
									showingTrackInfo = false;
								}
							}
						)
						.create();
				break;
			case 3:
				ProgressDialog progressDialog =
					new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							// Cancelling stops the task and drops the pending item. removeDialog
							// makes the next showDialog(3) build a fresh dialog, so
							// onPrepareDialog starts a new lookup.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Runs every time dialog 2 is shown. Each section's heading, line and text are hidden
			// together when its value is empty, and shown with the value otherwise.
			if (showingTrackInfo && trackInfoView != null) {

				/* Title */

				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				/* Artist */

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				/* Album */

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				/* Year */

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				/* Shoutcast data */

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				/* Description */

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// before that the saved offset may exceed the content height.
							scrollView.post(
								new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}

			}
		} else if (id == 3) {
			/* Get Track Info. */
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams are queried over HTML for stream statistics, unless this URL was
				// the last one to fail. Other items have their file metadata read, from an asset
				// descriptor when the item is an asset and from the URI otherwise.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						HtmlTrackInfoTask.TrackCallback listener =
							new HtmlTrackInfoTask.TrackCallback() {

								@Override
								public final void onError(String url, int code) {
									// -1 and -3 mark the URL as failed; -2 may pass on a retry.
									if (code == -1 || code == -3) {
										lastBadHtml = url;
									}
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
									Toast.makeText(Audio270960.this, R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
								}

								@Override
								public final void onTrackResult(
									TrackInfo2 result
								) {
									// showTrackInfo posts its work to the handler, so the dialogs
									// change on the activity's thread.
									showTrackInfo(item, result);
								}

							};
						HtmlTrackInfoTask infoTask = new HtmlTrackInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					} else {
						/* Same URL as the last failed one; don't try again. */
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					InfoListener listener =
						new InfoListener() {

							@Override
							public final void onInfo(
								TrackInfo info
							) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								trackInfoTitle = item.title;
								// A null result leaves artist, album and year empty. The title and
								// description always come from the playlist item.
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}

						};
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try {
							String audioFilename = item.uri;
							// An asset path is prefixed with the playlist folder when one is set.
							// For example, folder "music" and url "a.mp3" open "music/a.mp3".
							// A lookup restored after rotation can run before an expandable
							// playlist has loaded; its folder is always the key the screen builds
							// its playlist under.
							String audioFolder = playlist != null ? playlist.folder : "Audio270960/playlist_753256_495624_270960";
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioFilename = audioFolder + "/" + audioFilename;
							}
							AssetFileDescriptor assetDescriptor =
								getAssets().openFd(audioFilename);
							infoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											showTrackInfo(item, TrackInfo2.empty());
										}
									}
								);
							}
						}
					} else {
						FileMetadataTask infoTask = new FileMetadataTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is removed through a post rather than
				// inside this callback.
				handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					}
				);
			}
		}
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap. For example, item
	 * title "Radio" with song title "Song" gives "Radio", a blank line, then "Song". Without a
	 * song title, the item title is used alone.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);

						String lineSeparator = System.getProperty("line.separator");

						// empty() is compared by identity as a sentinel for "no info".
						if (info != null && info != TrackInfo2.empty()) {
							if (info.getSongTitle().length() > 0) {
								trackInfoTitle =
										item.title + lineSeparator
												+ lineSeparator + info.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// Status nonzero reads as online, followed by lines for current and
							// unique listeners, peak, maximum and bitrate, each separated by the
							// platform line separator.
							trackInfoShoutcast =
								(info.status != 0
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline))
										+ lineSeparator
										+ getString(
											R.string.metadata_current_listeners,
											info.currentListeners,
											info.uniqueListeners
										) + lineSeparator
										+ getString(
											R.string.metadata_peak_listeners,
											info.peakListeners
										) + lineSeparator
										+ getString(
											R.string.metadata_max_listeners,
											info.maxListeners
										) + lineSeparator
										+ getString(
											R.string.metadata_bitrate,
											info.bitrate
										);
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
                        showDialog(2);

						hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * False for a null URL, or for the URL recorded as the last failed lookup.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	protected void onStart() {
		super.onStart();

		/* Refresh user preferences. */
		streamType = PodcastPreferences.getPlayerType(this);

		/* Set up bind to service. */
		if (!serviceBound && !bindRequested) {
			// The audio service is bound once per start. bindRequested keeps a second onStart from
			// binding again before the connection arrives.
			bindRequested = true;
			Intent startIntent = new Intent(
						"com.galrimex.dj.soda.audio.action.START",
						null,
						this,
						AudioService.class
			);
			startIntent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and onStop unbinds it every time to match.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		/* Primary service */
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.galrimex.dj.soda.broadcast.STATE_CHANGED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.broadcast.POSITION_CHANGED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.broadcast.TRACK_CHANGED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.broadcast.ERROR"
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.SetRingtoneService.ERROR"
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		/* Playlist Manager */
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			broadcastFilter.addAction(
					"com.galrimex.dj.soda.Audio270960.PlaylistManager.broadcast.ERROR"
			);
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// The seek bar is refreshed now from whatever service reference is held.
		// onServiceConnected refreshes it again once bound.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback snapshot are saved on every pause.
		saveListPosition();
		configChangeRetained = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// A blink still running would keep posting ticks that hold this activity.
		blinkTask.stop();
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable list is refreshed on return: an EXPANDED status re-expands from resources,
		// and a SAVED status reloads the file if it is less than a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio270960_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		/* Make sure playlist is saved. */
		if (playlistExpandable && !Audio270960_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only after a bind avoids the IllegalArgumentException that unbindService
		// throws for a connection that was never bound.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are cleared, so setTrackTitle and the receivers look them up again after a
		// restart.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The live scroll offset is read from the dialog only while it is showing. Otherwise the
		// last stored offset is not written.
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(
						"TrackInfoScrollY",
						this.trackInfoScrollY
				);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				progressWhenReady
		);
		savedInstanceState.putBoolean(
				"NeedRefreshAction",
				needRefreshAction
		);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable
		);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color came with the swatch. The accent color is applied in either
		// case, and -1 there makes applyThemeColors fall back to the toolbar theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		/* Modify items based on flags and saved state: */

		if (shareMenuEnabled) {
			// Show the share item as action:
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share item from the menu:
			menu.removeItem(R.id.share);
		}
		// Expandable lists keep the refresh item. A progress request made before the menu existed
		// is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		/* Call the super's method: */

		boolean modify = false;
		// Passing false for modify tells the superclass's three-argument variant not to alter the
		// menu further.
		return super.onCreateOptionsMenu(inflater, menu, modify);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null) {
			SubMenu subMenu = shuffleParent.getSubMenu();
			if (subMenu != null) {
				// The radio items are checked from the stored modes each time the menu opens, so
				// changes made with the indicator buttons show up here.
				Playlist.ShuffleMode mode = this.getShuffleMode();
				MenuItem menuItem;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			SubMenu subMenu = repeatParent.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				MenuItem menuItem;
				switch (mode) {
					case OFF:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Only a toast is shown; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList restores it when
				// the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Without a playlist, these items count as unhandled and fall through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.share:
				String text = "";
				// A prepared service supplies the shared text, with a link's URI appended after a
				// space. Otherwise the local current item is used through buildNowPlayingText, and
				// the app name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(
							R.string.listening_to,
							AppInfo.getAppName(this, appNameResId)
					);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				// If we got here, the user's action was not recognized.
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	/* Play track */

	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
			);
			intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar fetch the new now-playing title.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When not yet bound, the play intent itself is used for binding, and the
				// connection callback updates the seek bar.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/* List management */

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once, with this activity as its context, click listener and
			// menu listener. Later calls only swap in the new list.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio270960
				);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				// The saved scroll index defaults to the top; saveListPosition writes it.
				int listIndex = sp.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Autoplay happens on a fresh start only when the service is stopped, or paused on
			// another list, the same rule onServiceConnected uses.
			if (firstRun && playlist != null && audioService != null) {
				boolean isActive = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isActive)) {
					/* Nothing of this playlist is playing, so start the first track. */
					playTrack(0);
				}
				firstRun = false;
			}
		}
	}

	/* Save list position */
	private void saveListPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible, plus the list's
		// player state and current index. commit writes synchronously before the screen goes away.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/* User interface management */

	private static String getEventName() {
		// Lowercasing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The menu may not exist yet, for example during onCreate. The request is then kept in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Progress is collapsed if the item exists, and a queued progress request is dropped either
	 * way.
	 */
	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@SuppressWarnings("deprecation")
	private void applyThemeColors(@ColorInt int accentColor) {
		/* -1 means no color was given: take it from the toolbar theme. */
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			this.accentColor = accentColor;
		}

		// The tint starts as the accent color and becomes the theme's secondary color when a
		// toolbar theme exists. The transport buttons and time labels use the accent color, and
		// the shuffle and repeat indicators use the tint.
		this.tintColor = this.accentColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

	}

	/**
	 * Looks up the seek bar again each call. When this list is active and the service is prepared,
	 * it sets max to the duration, shows position and total, and starts the updater while playing.
	 * An inactive list disables the bar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when titleView was cleared, by playTrack or
					// onStop, so a title set by a broadcast is not overwritten.
					if (titleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(
								SeekBar seekBar,
								int progress,
								boolean fromUser
						) {
							// Only user drags seek, so the setProgress calls from the updater
							// never seek back. The label follows the drag even when this list is
							// not active.
							if (fromUser && audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Do nothing.
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Do nothing.
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service plays this list; otherwise Play is visible whatever
		// the caller passed.
		playing = (playing && isPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types have names here; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The checks run in this order: external storage mounted, a playlist present, a valid index,
	 * not a live stream, and a phone present for ringtones. Each failure shows its own toast. The
	 * item, playlist folder and type then go to SetRingtoneService.
	 */
	private void setRingtoneFromItem(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class
						);
						intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		// Yes and No share one listener, which tells them apart by the `which` argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Request code for the write-settings screen, kept apart from the permission request codes 1
	 * to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Menu groups encode the action and each item id carries the position, as
		// onContextItemSelected expects. The info entry needs a real item, and the ringtone entry
		// also needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics use the same title resource as the toolbar.
		String activityTitle =
				this.getString(R.string.Audio270960_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


}
