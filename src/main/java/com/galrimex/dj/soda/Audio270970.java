/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or gets one from
 * Audio270970_PlaylistManager, lists it in a RecyclerView, and drives a bound AudioService and
 * AudioCacheService through direct calls and intents. Playback state comes back through broadcast
 * receivers that onStart registers and onStop unregisters; they update the seek bar, the play and
 * pause buttons, the title and the rows. The playlist is shared state: when lists match, the
 * activity adopts the service's instance on connect, and manager broadcasts swap in loaded or
 * expanded lists, which synchronizeServicePlaylist then hands to the service. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both playlists. Context menu actions share
 * text, fetch track info through background tasks, control caching, and chain write-settings and
 * storage permission requests before setting a ringtone or sound.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for every control button, and PlaylistAdapter calls back
 * into it through onTrackClicked and onCreateTrackContextMenu, so row taps and long presses end up
 * in playTrackAt and onContextItemSelected.
 */
public class Audio270970 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog starts the metadata lookup when it is prepared, and the info dialog shows
     * the trackInfo fields the lookup fills in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids. The first three are also used as permission request codes.
    private static final int RINGTONE_MENU_ITEM = 1;
    private static final int NOTIFICATION_MENU_ITEM = 2;
    private static final int ALARM_MENU_ITEM = 3;
    /**
     * onContextItemSelected dispatches on the group id, while the item id carries the row
     * position, so one group id serves every track in the list.
     */
    private static final int SHARE_MENU_ITEM = 4;
    private static final int TRACK_INFO_MENU_ITEM = 6;
    private static final int CACHE_MENU_ITEM = 11;
    private static final int CACHE_NO_PLAY_MENU_ITEM = 12;
    private static final int CANCEL_CACHE_MENU_ITEM = 13;
    private static final int PLAY_MENU_ITEM = 14;
    private static final int RESUME_MENU_ITEM = 15;
    private static final int PAUSE_PLAYING_MENU_ITEM = 16;
    private static final int STOP_PLAYING_MENU_ITEM = 17;
    private static final int TRACK_RESET_MENU_ITEM = 18;
    private static final int DELETE_CACHE_MENU_ITEM = 19;

    /**
     * Bundle keys for state saved in onSaveInstanceState and read back in onCreate, apart from
     * PLAYLIST_MODE and REPEAT_MODE, which key the shuffle and repeat modes in the shared
     * preferences file written by setPlaylistMode and setRepeatMode.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to the activity's own preferences through getPreferences:
     * savePlaybackState writes them, and refreshTrackList reads LIST_INDEX back to restore the
     * scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * CACHE_FILE is handed to the cache service through switchCache each time it connects, and
     * PLAYLIST_FILE is the FILENAME extra for every load, save and expand request sent to the
     * playlist manager.
     */
    private static final String CACHE_FILE = "Audio270970_cache.dat";
    private static final String PLAYLIST_FILE = "Audio270970_playlist.json";

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each receiver is null while unregistered. onStart creates and registers it only when it is
     * null, and onStop unregisters it and sets it back to null, so every registration is paired
     * with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    /**
     * When true, the next audio service connection plays track 0 and clears the flag;
     * refreshTrackList clears it too, but plays track 0 only if the service is stopped or paused
     * on another list. onCreate always resets it to false.
     */
    private boolean pendingRefresh;

    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheListener;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The last text given to setTrackTitle. It is saved in the Bundle so the title survives
     * rotation, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
     * removed because the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * the animation when the flag is set, and the flag is saved across rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * The share item stays in the options menu only while this is true; it is never changed from
     * true here.
     */
    private boolean shareActionVisible = true;
    private boolean needRefreshAction;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Contents of the track info dialog. They are saved in the Bundle with the showing flag, so
     * onPrepareDialog can refill a dialog that is recreated after rotation without running the
     * lookup again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Tint colors for the controls; applyToolbarTheme overwrites both in onCreate and again when
     * the toolbar swatch arrives, and the shuffle and repeat indicators switch between the two.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The track whose info is being fetched. It is saved as a Parcelable while non-null, and
     * onCreate treats a restored value as a pending lookup, which stops a saved playlist from
     * being reused.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null whenever a lookup ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL of the last stream status page that failed with code -1 or -3; isNewErrorPage then
     * skips fetching that URL and the dialog shows empty info. Being volatile, a write from any
     * thread is seen by later reads.
     */
    volatile String lastBadHtml;

    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Stays -1 unless onCreate can get the default display, in which case it holds that display's
     * rotation.
     */
    private int displayRotation = -1;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility: when blinkOn is false the view is hidden first and
            // shown again on the next tick. The null check covers ticks that run before
            // setCurrentTimeText has looked the view up.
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

    private boolean playlistExpandable;
    /**
     * audioServiceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart uses both so it does not bind a second time before the first
     * connection arrives, and onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Gets the service instance through the binder's serviceReference; the cast requires
            // the binder to be a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            // onStart's updateSeekBar ran before the service was known, so the seek bar, times and
            // buttons are filled in now that audioService is set.
            updateSeekBar();
            // Restarts blinking if the service was already paused before this activity bound to
            // it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameList ours wins: the activity adopts the
                // service's instance, so the rows show the service's current index and state. A
                // non-empty playlist that is not the same is left untouched, and this activity's
                // list is then not treated as playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Adopting the service's list also clears its start position and
                        // auto-resume flag, the same reset done before every play request sent
                        // from this screen.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // Service has no playlist or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A refresh requested before the service connected starts the first track now,
                // after the service has been given a playlist.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators show the modes stored in preferences, which every mode change writes
            // before the service would see it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null, so code checking audioService for null can still reach the service.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Gets the service instance the same way as the audio connection does.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this screen's cache data file each time it connects, so
            // cache lookups work on this screen's entries.
            cacheService.switchCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheService itself is not cleared here, so later null checks on it still pass after
            // a disconnect.
            cacheListener = null;
        }
    };

    /**
     * -1 until onCreate reads the string id of the app's name.
     */
    int appNameId = -1;
    /**
     * -1 means no request is pending. Together these hold the menu group (ringtone, notification
     * or alarm) and the track position while the user passes through the write-settings screen or
     * the permission dialog, so the request can be resumed afterwards.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The request code for the write-settings screen; it differs from 1, 2 and 3, which are used
     * as permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * All start true and are never changed here. They gate both the context menu entries and the
     * handling of each chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;

    /**
     * Gets the title of the activity for analytics reporting.
     *
     * @return The title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270970_activity_title);
    }

    /**
     * Gets the activity type.
     *
     * @return The string identifying the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the class names of the activity's parents.
     *
     * @return The class names of the parents
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Determines whether this activity shows details of another, more general activity.
     *
     * @return {@code true} if the activity shows detail information, {@code false} otherwise
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tells whether the parent can be reached.
     *
     * @return {@code true} if the parent can be reached, {@code false} otherwise
     */
    @Override
    protected boolean isParentReachable() {
        // Passes this activity to the shared static checker.
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Indicates whether or not this activity has a toolbar.
     *
     * @return {@code true} if the activity has a toolbar, {@code false} otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the result from an activity when it returns.
     *
     * @param requestCode The request code
     * @param resultCode  The result code
     * @param data        An Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, resumes the stored request if access is now
        // granted. Example: the user picks the alarm entry on track 5 without write access, so the
        // pending pair is (3, 5); after access is granted, requestStoragePermissionAndSet(3, 5)
        // continues with the storage permission.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Access still denied, so the stored request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // super runs for every request code, including WRITE_SETTINGS_REQUEST.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and asks it to start at the list's
            // current index. Example: with row 3 selected, TRACK_INDEX is 3 and PLAYER_TYPE is 0;
            // with no playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Use nulls as parameters so the intent is not for a specific activity.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Use null parameters so the intent is not for a specific activity.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Use null parameters so the intent is not for a specific activity.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the previous request goes to the service.
                // Otherwise only the list's current index moves and the rows are redrawn, with no
                // sound.
                if (isPlayingCurrentPlaylist()) {
                    // Use null parameters so the intent is not for a specific activity.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: with another list, or none, in the service, next only
                // advances the selection and reports MANUAL as the reason.
                if (isPlayingCurrentPlaylist()) {
                    // Use null parameters so the intent is not for a specific activity.
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, stores the
                // new mode and shows its toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // Rows add their entries with the row position as item id, so index is a playlist
        // position; the group id then picks the action.
        int index = item.getItemId();
        if (index != -1) {         // Option chosen from a context menu.
            switch (item.getGroupId()) {
                // The three sound entries share one path: with write-settings access the storage
                // permission is checked next, otherwise the user is sent to the settings screen
                // first. The event counts as handled even when the entry is disabled.
                case RINGTONE_MENU_ITEM:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE_MENU_ITEM, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_MENU_ITEM, index);
                        }
                    }
                    result = true;
                    break;

                case NOTIFICATION_MENU_ITEM:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION_MENU_ITEM, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_MENU_ITEM, index);
                        }
                    }
                    result = true;
                    break;

                case ALARM_MENU_ITEM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM_MENU_ITEM, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_MENU_ITEM, index);
                        }
                    }
                    result = true;
                    break;

                // Shares the row's text, or the listening_to text with the app name when the track
                // has no title and no URI. Nothing is started if the item or playlist is missing.
                case SHARE_MENU_ITEM:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String shareText = buildNowPlayingText(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Stores the chosen track and opens the progress dialog; onPrepareDialog starts
                // the actual lookup.
                case TRACK_INFO_MENU_ITEM:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            gettingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                case CACHE_MENU_ITEM:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Only cacheable, non-live tracks are downloaded. A bound service is
                            // called directly; otherwise a DOWNLOAD intent starts the service, so
                            // the request still runs before any binding.
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    // The intent path asks for autoplay with AUTOPLAY set to true,
                                    // as the bound path passes true as its last argument.
                                    Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;

                // Same as the cache entry, but with false as the last argument and AUTOPLAY false,
                // and no analytics calls.
                case CACHE_NO_PLAY_MENU_ITEM:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                case CANCEL_CACHE_MENU_ITEM:
                    // Cancelling needs the bound service; with no service bound the entry does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Play and resume both start the track from playTrackAt; the service decides where
                // playback begins.
                case PLAY_MENU_ITEM:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case RESUME_MENU_ITEM:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause acts only when the row is the current track of the list the service holds;
                // for any other row the entry does nothing.
                case PAUSE_PLAYING_MENU_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                case STOP_PLAYING_MENU_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                // For the current track of the service's list, playback seeks to 0 and the cache's
                // saved index for that URI is reset. For any other row only the cache index is
                // reset, which needs the cache service. Without the audio service nothing changes
                // and no redraw happens.
                case TRACK_RESET_MENU_ITEM:
                    boolean changed = false;
                    if (playlist != null) {
                        if (audioService != null) {
                            boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                            boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(index);
                            if (isCurrentTrack) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                // Seeks to the start straight away instead of sending an intent.
                                audioService.seekTo(0);
                                changed = true;
                                if (cacheService != null) {
                                    cacheService.setIndex(playlist.getItemUri(index), 0);
                                }
                            } else if (cacheService != null) {
                                changed = true;
                                cacheService.setIndex(playlist.getItemUri(index), 0);
                            }
                        }
                    }
                    if (changed) {
                        // Update the UI to reflect the results.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;

                // Deletes through the bound service, or through a DELETE intent when the cache
                // service is not bound.
                case DELETE_CACHE_MENU_ITEM:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Groups this screen does not know are passed to super and its result is returned.
                default:
                    return super.onContextItemSelected(item);
            }
        } else { // Check the options menu.
            // An item id of -1 means the item came from outside the track rows, so super handles
            // it.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Called when the activity starts.
     *
     * @param savedInstanceState Most recent data, if implemented, supplied in onSaveInstanceState(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first, so the content view is in place before the lookups below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270970_activity_title);

        // The control buttons live in the music_controls layout, so the stub is inflated before
        // any of them are looked up.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) { // Failed to inflate, so hide ViewStub object.
                controlStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep any button reference already set; onClick tells the buttons apart
        // by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create recyclerView as a ListView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip some layout work when only rows change.
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // -1 means not yet read, so the app name id is read once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;

        // The following properties may have been saved previously.
        if (savedInstanceState != null) {
            // Restores the track info dialog state and the flags that shape the menu and the
            // playlist choice below.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved lookup item or an open info dialog both count as pending, which makes the
            // load below pass a max age of 0 instead of one day.
            trackInfoPending = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the last title again straight away instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh animation and the refresh action survive rotation through these flags.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Always reset here; nothing in onCreate sets it back to true.
        pendingRefresh = false;
        // Check whether the playlist manager is loading or expanding a playlist.
        if (!Audio270970_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable track list means the playlist comes from the
            // manager: the refresh action is offered and a saved list is requested.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio270970_track_types,
                    R.array.Audio270970_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be reused unless track info is pending.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built straight from four parallel resource
                // arrays, under the same key expandPlaylist uses and with the stored modes, and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio270970/playlist_753256_495624_270970";
                builder = builder.withResources(this,
                        R.array.Audio270970_track_files,
                        R.array.Audio270970_track_titles,
                        R.array.Audio270970_track_descriptions,
                        R.array.Audio270970_track_types);
                // AUTOMATIC creation and the owner class name are set the same way expandPlaylist
                // sets them.
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, the flags are computed only on a fresh start; after a
            // rotation they come from the Bundle. The playlist arrives later through a manager
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio270970_track_types,
                        R.array.Audio270970_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress animates the refresh action; a load in progress does
            // not.
            if (Audio270970_PlaylistManager.isExpanding(this)) {
                // Start the refresh indicator.
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, topLayout);
        // Records the display rotation when a display is available.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 colors the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // header text color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the dialogs shown by this activity.
     *
     * @param id Dialog identifier
     * @return The Dialog that was created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            case DIALOG_TRACK_INFO:
                // Load the layout and set it as the dialog view.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // filled again after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is indeterminate because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds it fresh. The cancel does nothing if no task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Initialize the options menu.
     *
     * @param menu The options menu
     * @return {@code true} for the menu to be displayed; if {@code false} it is not shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionVisible is always true here, so the share item is always kept and shown in
        // the toolbar.
        if (shareActionVisible) {
            // Customize the share menu item and its icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an expansion started before
        // the menu existed, the saved request starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the menu item since it isn't needed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup keeps its callbacks from showing dialogs after the activity is
        // gone.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even without a running task, so no lookup is left pending.
        gettingTrackItem = null;
        // A blink still running would keep posting ticks that hold this activity.
        blinker.stop();
        // Later callbacks that check audioService for null then skip any service work.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Stores the list position and player state before the manager replaces the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text when a track is prepared, leaving out the
                // no_track placeholder. For a link item, the URI follows the text after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the text comes from the activity's current row
                    // when one is selected.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the app name so the shared text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Use null parameters so the intent is not for a specific activity.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // The shuffle entries leave result false, so super also gets the event.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise super handles the event.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            default:
                break;
        }

        // super runs for every event this switch did not mark as handled.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is being paused. Saves the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first fully visible row so refreshTrackList can scroll back to it later.
        savePlaybackState();
        // Cleared on every pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while it should be showing. Each section below shows its
                // heading, line and text when the value is non-empty and hides all three when it
                // is not.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View horizLine;
                    View textHeading;

                    // Add the track title.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // The title row itself is never hidden; an empty title shows the
                        // track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    horizLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Hidden sections use GONE rather than INVISIBLE, so they take no space in the
                    // dialog.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else { // Hide if no data.
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    horizLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else { // Hide if no data.
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    horizLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else { // Hide if no data.
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else { // Hide if no data.
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    horizLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else { // Hide if no data.
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (horizLine != null) {
                            horizLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The item is copied into a final local so the callbacks below can use it even
                // after gettingTrackItem is cleared.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams get their info from a status page over the network, while files
                    // and assets are read for tag metadata.
                    if (item.type.isLiveStream()) {
                        // A URL that failed before with code -1 or -3 is not fetched again; the
                        // dialog opens with empty stream info.
                        if (isNewErrorPage(item.uri)) {
                            // Get the HTML status page and parse it for stream information.
                            String url = item.uri;
                            gettingTrackItem = item;
                            // On success showTrackInfo fills the dialog. On error, the progress
                            // dialog is removed and a toast is shown, and only codes -1 and -3 are
                            // remembered as bad.
                            HtmlTrackInfoTask.TrackCallback listener = new HtmlTrackInfoTask.TrackCallback() {
                                @Override
                                public void onTrackResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // -1 and -3 mark the URL as failed; -2 may pass on a retry.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    // Clearing the task and the item stops the next save from
                                    // treating the lookup as pending.
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio270970.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            };
                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // Shows the title and description only, with no network request.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Read the track's metadata, then show the track info.
                        gettingTrackItem = item;
                        // The listener closes the progress dialog, copies the metadata into the
                        // dialog fields and opens the info dialog. A null info gives empty artist,
                        // album and year.
                        final InfoListener listener = new InfoListener() {
                            @Override
                            public void onInfo(TrackInfo info) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                // The stream status section is always blank for file and asset
                                // tracks.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are opened under the playlist folder. Example: uri "a.mp3" in
                        // folder "F" opens "F/a.mp3"; an empty folder leaves the name as it is.
                        if (item.isAsset()) { // if the URI is for an asset file
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String name = item.uri; // name without the folder root
                                // A lookup restored after rotation can run before an expandable
                                // playlist has loaded; its folder is always the key the screen
                                // builds its playlist under.
                                String folder = playlist != null ? playlist.folder : "Audio270970/playlist_753256_495624_270970";
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A missing asset still opens the info dialog, with empty stream
                                // info; it is posted so it runs after this prepare call returns.
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else { // not an asset, get metadata from the URI
                            // Any URI that is not an asset is read by FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else { // No track item.
                    // Without an item there is nothing to look up, so the dialog removes itself;
                    // the removal is posted so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat menu items that match the current modes.
     *
     * @param menu The options menu
     * @return {@code true} for the menu to be displayed; if {@code false} it is not shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set up the shuffle menu items.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Checks the entry for the stored mode; within a checkable group this unchecks the
                // other entry.
                int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // Set up the repeat menu items.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeat = getRepeatMode();
                // A mode not listed falls back to checking the off entry.
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed to ActivityCompat.requestPermissions
     * @param permissions  The requested permissions
     * @param grantResults The grant results for the corresponding permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu group ids that requestStoragePermissionAndSet passes. A
        // grant sets the pending track as that sound; a denial does nothing.
        switch (requestCode) {
            case RINGTONE_MENU_ITEM:
                // A grant result array can be empty when the request is interrupted, so the length
                // is checked first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_ITEM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, whether granted, denied or for an
        // unknown code.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Called when an activity is being restarted, such as when the user returns to this activity from
     * another activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when the user returns to this screen.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270970_PlaylistManager.getStatus(this);
            // An expanded list in the manager is expanded again, while a saved one is reloaded if
            // it is at most one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state
     * can be restored in onCreate().
     *
     * @param savedInstanceState Data object being saved
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup is pending; on restore a missing key reads as null.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }

        // The bad URL survives rotation, so the stream fetch stays skipped.
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Called when the activity is becoming visible to the user (after onCreate has finished).
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change takes effect when
        // the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service that will play media in the background.
        if (!audioServiceBound && !bindRequested) {
            // Set before bindService so a second onStart, or playTrackAt, does not bind again
            // before the connection callback arrives.
            bindRequested = true;
            Intent intent = new Intent("com.galrimex.dj.soda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Listens for the service's state, text, position, track and error broadcasts;
        // AudioServiceReceiver ignores them unless the service holds this list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Registered for the set and error broadcasts of the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.dj.soda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's results; the receiver replaces the playlist and
        // synchronizes it with the service.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already known from an earlier start.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list on every stop unless the manager is already saving or
        // expanding, since a save then would overlap.
        if (playlistExpandable && !Audio270970_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loops check isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services and unregister broadcast receivers.
        if (audioServiceBound || bindRequested) {
            // Unbinds when a bind was only requested too, because the connection may still be
            // pending.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        // Unbinds the cache service that onStart bound.
        unbindService(cacheServiceConnection);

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

        // Clearing these makes the next use look the views up again, and a null title view makes
        // updateSeekBar show the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // The manager runs as a service and gets the track resources by id, then the receiver
        // handles the PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio270970_PlaylistManager.class);

        // The list handed over carries only key, modes and owner; the manager fills in the tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio270970/playlist_753256_495624_270970";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Set the name of the activity that is allowed to hold the playlist object.
        builder.ownerClassName = this.getClass().getName();
        // The manager gets the playlist object through a static setter, so this call must come
        // before startService.
        Audio270970_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270970_track_files);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270970_track_titles);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270970_track_descriptions);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270970_track_types);
        // The file name and the save flag make the manager store the expanded list, which a later
        // load can reuse.
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Save the playlist after it's expanded.
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The refresh action starts animating; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // stops it.
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows a Toast, reusing the same Toast object.
     *
     * @param text The text to show
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast object is kept and only its text is replaced, so quick taps on the mode
            // indicators update one message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds a "listening to" string for a track from its title, artist, album and year, or from
     * its URI if it has no title.
     *
     * @param item The current or selected track
     * @return The string
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        // Example: title "Song", artist "Ann", album "Live", no year gives "Song (Ann, Live)"
        // inside listening_to. A link item also gets a space and its URI.
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the parts present are joined, with commas between them and no leading
                // comma.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // For link items the URI is also shared, after the title.
                if (item.isLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // A track with no title is named by its URI, with no metadata; no URI gives an
                // empty result.
                String filename = item.uri;
                if (filename == null || filename.length() == 0) {
                    text = "";
                } else {
                    text = item.uri; // use the URI as title
                }
            }
        }
        // An empty result is not wrapped in listening_to, so callers can fall back to the app name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;
        return text;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the activity's list, the indicator and the stored preference are all
        // updated, so every screen reads the same mode next time.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the value to shared preferences.
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getRepeatMode call reads the new value.
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            // The stored enum name is parsed with valueOf; a missing key gives OFF.
            String s = sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE shuffles the activity's list at once; switching back to SEQUENTIAL
        // only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is shuffled only when hasSameOrder says its order differs from the
        // activity's list.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save the value to shared preferences.
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            String s = sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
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

    private void savePlaybackState() {
        if (listLayoutManager != null) {
            // Rows only partly visible are skipped; with none fully visible, position 0 is stored.
            int startIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == RecyclerView.NO_POSITION) {
                startIndex = 0;
            }
            // Get the shared preferences file.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                // Write the current list position to the file and commit the change.
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, startIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name, along with the current index,
                        // which can be -1.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up lazily and kept in the field, which the blinker also reads.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart by the which argument; back or an
        // outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, okListener)  // Yes button
                .setNegativeButton(R.string.no, okListener)   // No button
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Requests storage permission and starts a SetRingtoneService to set the ringtone, notification,
     * or alarm sound.
     *
     * @param soundType The menu group of the requested sound: ringtone, notification or alarm
     * @param index     The index of the track in the playlist to use as the ringtone or sound
     */
    private void requestStoragePermissionAndSet(int soundType, int index) {
        // Store these values in member variables so we can try again if the permission is granted.
        pendingPermissionType = soundType;
        // Stored first so the permission callback and the rationale dialog can still find the
        // request.
        pendingPermissionTrack = index;

        // WRITE_EXTERNAL_STORAGE must be granted before the track is copied out as a sound.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests explaining, the user confirms first; Yes then asks for the
            // permission with the pending group as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {         // Action for which button was pressed
                                    case DialogInterface.BUTTON_POSITIVE: // Yes button
                                        // The pending group id is the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio270970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: // No button
                                    default:
                                        // No, or any other button, drops the pending request.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // The callback method passed on the permission request will receive the response.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // With permission already granted, the sound is set at once and the pending request
            // cleared.
            switch (soundType) {
                case RINGTONE_MENU_ITEM:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_ITEM:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_ITEM:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setAsRingtoneOrSound(int index, int soundType) {
        // Checks in order: storage mounted, playlist present, index valid, track not a live
        // stream, and telephony for ringtones. Each failure shows its own toast.
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                // An invalid index takes the same path as a missing item.
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone service gets the item, the playlist folder and the
                        // RingtoneManager type, so it can find the file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Shows the playlist in the list view and restores the saved list position.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // Set up an adapter to map an AudioItem object to list view items.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio270970));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist); // Update the adapter with the new playlist.
                }
            }
            // Restore the first visible position saved when the activity was paused.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                // Scrolls back to the row stored by savePlaybackState, or to 0 if none is stored.
                int listIndex = sp.getInt(LIST_INDEX, 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh restarts from track 0 only if the service is stopped, or
            // is paused on another playlist. The flag clears either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set first so the adapter and the service both see this row as current.
            playlist.setCurrentIndex(index);
        }
        // Retrieve the AudioItem object stored at the specified position.
        AudioItem item = null;
        // recyclerView is assumed set; onCreate assigns it before any track can be played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // Nothing is sent when the row has no item or the service is not bound yet.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Use nulls so the intent is not for a specific activity.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", index);
            startService(intent);
            // Resetting the title view makes updateSeekBar show the new track's text.
            trackTitleView = null;

            // Bind to the audio service if necessary.
            if (!audioServiceBound) {
                bindRequested = true;
                // If the service is not bound, the play intent doubles as the bind intent;
                // onServiceConnected then fills in the controls.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean canWriteSettings() {
        // Apps could write system settings freely before API 23, so access is checked only from M
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else { // < API 23
            return true;
        }
    }

    // Asks the user for permission to manage write settings.
    private void requestWriteSettingsPermission(int soundType, int index) {
        // Stored so onActivityResult can resume the request when the user comes back from the
        // settings screen.
        pendingPermissionType = soundType;
        pendingPermissionTrack = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {         // Action for which button was pressed
                            case DialogInterface.BUTTON_POSITIVE: // Yes button
                                // Access the settings page.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.galrimex.dj.soda"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // No button
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as no phone.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Expanding the action view shows the progress view on the refresh item; without the item,
        // the request is saved for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false; // The menu item is ready to be animated.
        } else {
            startProgressWhenReady = true; // The menu item is not ready yet.
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without the item, so a later menu creation does not start the animation.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only while the service holds this list; otherwise it is disabled
            // and the buttons are left as they are.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable the seekbar to show we're playing the intended playlist.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The duration is the maximum, and the position from getPosition is both the
                    // progress and the current time text.
                    seekBar.setMax(audioService.getDuration());
                    // Set the title only if the title view has been reset.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as 0 and "0:00".
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, seekBarUpdater is posted to run after 1000 ms and keeps
                    // re-posting itself.
                    if (audioService.isPlaying()) {
                        // Schedule the next seekbar time update in 1 second.
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set up a listener for user seek moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it holds this list;
                        // updates made by code are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }
                });

                // Shows play or pause to match the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar to show the service is not playing the current playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays; it stops when playback stops, the
     * service is gone or onStop clears seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep the updates going while playing.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows the pause button while the current playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays this list; exactly one of the two buttons is
        // visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the text in the track title view and keeps it as the status text.
     */
    private void setTrackTitle(String text) {
        // The text is kept even when the view cannot be found, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.SAVE",
                null, this, Audio270970_PlaylistManager.class);
        // Saves to the same file that loads read and expands write.
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager reads the playlist from this static setter, so it must be set before
        // startService.
        Audio270970_PlaylistManager.setPlaylist(playlist); // give PlaylistManager the playlist
        startService(intent);
    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270970.PlaylistManager.action.LOAD",
                null, this, Audio270970_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager gets the max age in milliseconds; onCreate passes one day or 0.
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service, carrying over the current
     * track when the service is playing a matching playlist.
     */
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to newPlaylist first, so the matches check below compares
        // the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service has no list, the new one is handed over as it is.
            if (servicePlaylist != null) {
                // validate is called right before matches; keep the two calls
                // together.
                Playlist.validate();
                // When the lists do not match, the current track is carried over only if the
                // service holds the same list.
                if (!servicePlaylist.matches(playlist)) {
                    // A different list stays in the service and playback is left alone.
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the service's current
                    // track; otherwise the track is searched for by item, then by URI. Example:
                    // the current track was at 4 but sits at 2 in the expanded list, so index 2 is
                    // used.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // A -1 from both searches leaves the new list's own index unchanged.
                            playlistIndex = newPlaylist.indexOf(item);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else { // no current track
                            playlistIndex = -1;
                        }
                    }
                    // Only valid indexes are set.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show it as playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up with the new list, and its start position is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int headerColor, final int textColor) {
        // -1 means no header color, so the controls keep their background. A textColor of -1
        // makes applyToolbarTheme fall back to the theme.
        if (headerColor != -1) {
            // Kept in a field and also used as the controls' background.
            toolbarColor = headerColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Colors the music controls. A color of -1 takes the color from the toolbar theme.
     */
    private void applyToolbarTheme(final int themeColor) {
        // -1 takes the toolbar theme's text color; without that theme attribute, primaryColor
        // keeps its previous value.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = themeColor;
        }

        // secondaryColor is derived from the theme and primaryColor, or equals primaryColor when
        // the theme attribute is missing.
        secondaryColor = primaryColor;
        int desiredThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (desiredThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, desiredThemeId), primaryColor);
        }

        // Play, pause, prev, next, the title and the times use primaryColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with secondaryColor; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        // True when the service holds the same list by isSameList, whether or not it is playing.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The service's list may be null; the result then depends on how isSameList treats
            // null.
            result = playlist.isSameList(servicePlaylist);
        }
        return result;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once so a save or cancel that runs before the posted work does not see a
        // stale lookup.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog calls run on that
            // thread whatever thread called showTrackInfo.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo2.empty() is compared by identity, so only that instance counts as
                    // empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The stream's song title follows the track title after a blank line.
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status shows as online, zero as offline; then current and
                        // unique listeners, peak, max and bitrate each follow on their own line.
                        String status = (info.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + separator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + separator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + separator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + separator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Tag fields are cleared, since stream status gives none and they may still
                    // hold values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL, and any other mode, restores the shuffle drawable with secondaryColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only tints it with primaryColor.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes show the plain repeat icon with secondaryColor, ONE_TRACK the
            // repeat-one icon and ALL_TRACKS the plain icon, both with primaryColor.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only this mode uses a different drawable.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gets the event category name for this activity type.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewErrorPage(String url) {
        // True for any non-null URL other than the last bad one. Example: after "u" fails with
        // code -1, "u" gives false and any other URL gives true.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Tells whether the cached file for the URI exists.
     */
    private boolean cachedFileExists(String uri) {
        // Needs the bound cache service to turn the URI into a path; a null or empty URI gives
        // false.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    @Override
    public void onTrackClicked(final int position) {
        // Negative positions, such as a row no longer attached to the adapter, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Entries are added only for valid rows, with the row position as item id and the action
        // as group id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(TRACK_INFO_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without telephony, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the audio service and the files
     * on storage.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it on a background thread.
         */
        Audio270970 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run.
                final boolean checkForFiles = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // With another list in the service, the empty item is used as current, so no
                    // row matches.
                    AudioItem currentItem = (samePlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compares each row against the service's current track.
                            boolean itemIsCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the cached flag if the cached file is missing.
                                if (cacheItem.downloaded && !(checkForFiles && activity.cachedFileExists(uri))) {
                                    // With file checks off, any downloaded flag is cleared.
                                    // Example: checkForFiles false gives !(false), so the flag is
                                    // cleared even if the file exists.
                                    activity.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }

                                // Queued downloads restart only with auto download on; otherwise a
                                // stale playing or streaming state on a non-current row is reset
                                // to stopped.
                                CacheItem.Status state = cacheItem.state;
                                // If auto downloading is enabled and the item is queued, restart the download.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    // The same rule as the cache menu: cacheable and not live,
                                    // without autoplay.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !itemIsCurrent)) {
                                    // Leaves only the current track marked as playing.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // Mark the service's current track with its playback state.
                            if (samePlaylist && itemIsCurrent) {
                                // Playing sets streaming or playing, depending on the service;
                                // paused sets paused. Any other state leaves the status unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int length = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // The same rule: with file checks off, every downloaded flag is
                            // cleared.
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(checkForFiles && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio service in order to display player state to the user.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list, so playback from another
            // screen does not change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.galrimex.dj.soda.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf requires the STATE extra to name a PlaybackState constant.
                    String stateName = intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
                    intent.getIntExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is starting: the title is taken from the service, pause is
                        // shown, blinking stops and position resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // updateSeekBar resets the maximum and restarts the one-second updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Blinking shows the time is frozen; Playing, Preparing or Stopped stop
                        // it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so each can show its state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.dj.soda.broadcast.POSITION_CHANGED".equals(action)) {
                    // A reported seek position updates the bar and the time text at once.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a title that
                    // does not show no_track is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (((audioService != null)
                                && audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.galrimex.dj.soda.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.galrimex.dj.soda.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title and is kept as the status text.
                    String info = intent.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE");
                    if (info != null) {
                        setTrackTitle(info);
                    }
                }
            }
        }
    }

    /**
     * Receives notifications from Audio270970_PlaylistManager about playlist events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Processes broadcast events from the playlist manager.
         *
         * @param context The current {@code Context}
         * @param intent  The current {@code Intent}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded list replaces the activity's list, takes the stored modes, is synchronized
            // with the service, shown and saved again.
            if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared with the old list before the replacement; true also when the service
                // has no list.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    samePlaylist = false;
                }

                // Retrieve the current playlist settings.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager hands the loaded list over through a static getter; null leaves
                // everything as it was.
                final Playlist newPlaylist = Audio270970_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Hands the new list to the service, carrying over its current track where the
                    // lists match.
                    synchronizeServicePlaylist(playlist);

                    // Populate the list views with the new data.
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist in device storage.
                    savePlaylist();

                    // The service is given the list again when it held the old one before the
                    // replacement.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time starts blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If no list could be loaded, the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, but without a save, since the expand request already asked
                // the manager to save; the refresh animation stops afterwards.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    samePlaylist = false;
                }

                // Retrieve the current playlist settings.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist newPlaylist = Audio270970_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    synchronizeServicePlaylist(playlist);

                    // Populate the list views with the new data.
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As with a load, the service gets the list when it held the old one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops even when the manager gives back no list.
                stopRefreshAnimation();
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.galrimex.dj.soda.Audio270970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING stops the
                // animation, and other errors are ignored.
                String statusName = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives notifications from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the set and the error broadcast are received but cause no change on this
            // screen.
            if ("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.galrimex.dj.soda.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
