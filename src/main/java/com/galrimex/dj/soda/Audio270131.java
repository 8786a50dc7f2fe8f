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

public class Audio270131
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to pick up
     * a pending set-as-sound request once the user returns from that screen.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * The three request types serve both as runtime-permission request codes and as the pending
     * code kept across the write-settings detour; requestStorageAndSet and
     * onRequestPermissionsResult each map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog trio:
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup, and
     * DIALOG_TRACK_INFO shows the result once a lookup callback fills the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids tell onContextItemSelected which action was picked, while each item's id carries
     * the row position. onCreateTrackContextMenu adds entries for the track info, ringtone,
     * notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_ID_SWITCH_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD = 19;

    /**
     * Request type and row position parked while the user passes through a permission dialog or
     * the settings screen. A value of -1 means nothing is pending; the dialog handlers and the
     * result callbacks put both back to -1 when the flow ends, whether it ended in refusal, cancel
     * or success.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Turns playlist manager broadcasts into screen updates: LOADED and EXPANDED swap in the
     * manager's current playlist and rebind the adapter, NOT_LOADED falls back to an expand, SAVED
     * needs nothing, and an ERROR whose status is ERROR_EXPANDING only hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoPlay is computed before playlist is replaced, while it still refers to the
                // list this screen showed. It is true when the service has no list yet or already
                // holds that same list, so the service only follows the new copy if it was not
                // busy with a different list.
                boolean autoPlay = (audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    (audioService.getPlaylist().isSameList(playlist)));
                // The modes come from preferences and are stamped onto the loaded list, overriding
                // any modes the list arrived with, so the user's latest toolbar or menu choice
                // wins over the stored file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands its result over through a static slot; when that slot is null
                // the screen keeps the list it already had and no views change.
                Playlist list = Audio270131_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylists runs before refreshList so that the index carried over from
                    // the service's list is already set when the adapter rebinds and redraws.
                    mergePlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The merged list is written back through the manager; the EXPANDED branch
                    // below does not do this because expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();
                    // Hands the new list to the service and zeroes startPosition; no play intent
                    // is sent, so playback does not start from this branch.
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // When the service is sitting paused on this list, the time label resumes
                    // blinking, since the Paused branch of AudioServiceReceiver only starts the
                    // blink when a fresh Paused broadcast arrives.
                    if ((audioService != null) &&
                        (isPlayingCurrentPlaylist()) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy was found, so the list is rebuilt from the resource arrays
                // through the manager's EXPAND action, whose reply arrives here as
                // PLAYLIST_EXPANDED or as an ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED but without a save (the expand intent requested
                // one) and without the seek bar or blink updates; the refresh spinner started by
                // expandPlaylist is hidden whether or not a list came back.
                boolean autoPlay = (audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    (audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist list = Audio270131_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum constant name; a missing extra is skipped, but
                // PlaylistStatus.valueOf throws on a name the enum does not define, so sender and
                // enum have to agree.
                String statusString =
                        intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Only a failed expand ends the spinner here; other error statuses
                            // leave the menu as it is.
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop; neither action changes any screen state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galrimex.dj.soda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is dropped unless the
     * service holds this screen's list, so progress or state from another list never moves this
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.galrimex.dj.soda.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as a PlaybackState constant name; PlaybackState.valueOf throws
                // on null or an unknown name, so a STATE_CHANGED broadcast without this extra
                // would fail here.
                String stateString =
                        intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
                intent.getIntExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // A new track is loading: the title is taken from the service, pause replaces
                    // play, any blinking stops with the label left visible, and bar and time are
                    // reset to zero until Playing arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // The blink leaves the label invisible on alternate ticks, so stopping it
                        // also forces the label visible; without this it could stay hidden after
                        // the pause ends.
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // seekBar is nulled in onStop, so it is fetched again here before the
                        // reset instead of skipping it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title only when it shows something other than the no_track
                        // text; statusText holds whatever setTrackTitle last wrote, even when no
                        // view was found.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // updateSeekBar sets the bar's maximum, the position and both time labels,
                        // and posts the one-second progress loop because the service is now
                        // playing.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
                        // Only the button pair changes and the blink starts; bar and time keep the
                        // values they had when playback paused.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Rows are rebound after every handled state so the list redraws from the
                // service's new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrimex.dj.soda.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored while no seek bar is cached; a missing
                // SEEK_POSITION extra reads as 0, which shows 0:00.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. When the service is stopped and a real
                // title is showing, the incoming text is replaced by an empty string, matching
                // what the Stopped branch does to the title.
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.galrimex.dj.soda.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes are reported through STATE_CHANGED
            }
            else if ("com.galrimex.dj.soda.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title line with its message; a broadcast without a
                // message leaves the title untouched.
                String message =
                    intent.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Toolbar refresh item whose expandable action view serves as the spinner. It is null before
     * the menu is built or when the menu drops the refresh action, and showRefreshProgress then
     * records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track info dialog, set in onCreateDialog and read by onPrepareDialog to
     * fill the sections and by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * One checker shared by all instances of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled in onServiceConnected from the binder and cleared in onDestroy; onServiceDisconnected
     * only drops the bound flag, so the reference outlives a lost connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * currentTimeView, totalTimeView, seekBar and trackTitleView are looked up on first use and
     * cached. onStop nulls seekBar and trackTitleView, and playTrack nulls trackTitleView, so
     * those two are fetched again after a restart or a track change.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved across recreation so the title reappears, and
     * compared with no_track by the Stopped handling to decide whether to blank the line.
     */
    private String statusText;
    /**
     * Polls the service once a second while it plays. A position of -1 means none is known: the
     * label shows 0:00 while -1 still reaches the bar, which SeekBar clamps to its minimum. The
     * runnable reposts itself only while isPlaying is true, so the loop ends on pause or stop and
     * updateSeekBar has to post it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int streamPosition = audioService.getPosition();
                if (streamPosition != -1)
                {
                    seekBar.setProgress(streamPosition);
                    setCurrentTime(TimeFormatter.format(streamPosition));
                }
                else
                {
                    seekBar.setProgress(streamPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Posting through the seek bar runs the next tick on the UI thread, where the
                    // views may be touched.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Finishes a binding started by onStart or playTrack: stores the service, syncs the bar,
     * restores the paused blink, reconciles the service's list with this screen's list and
     * repaints the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService; the cast fails for any other binder type.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that was already paused when the screen came up never sends a fresh Paused
            // broadcast, so the blink is started here.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Three outcomes: a service with no list or an empty list adopts this screen's list; a
            // service already holding the same list (by isSameList) has its own instance adopted
            // here and rebound to the adapter, so the index and state it tracks show up; any other
            // list in the service is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                {
                    // Make sure the AudioService knows about the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameList(audioPlaylist))
                {
                    // From here on screen and service share one Playlist object, so index changes
                    // made by either side are seen by the other.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter)playlistView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // First creation only (no saved state): track 0 starts once the service connects,
                // on refreshList's terms: the service is stopped, or paused on another list.
                // The flag is cleared so refreshList does not start it a second time.
                if (initialLoad)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // The indicators are repainted from the preferences after any playlist swap above, so
            // they match the persisted modes rather than whichever list instance won.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    protected RecyclerView playlistView;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's list, or null until a resource build or a manager broadcast supplies one.
     * After onServiceConnected finds the same list in the service, this field points at the
     * service's instance.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Binds AudioCacheService and points it at this screen's own cache file; on disconnect the
     * bound flag and the cache listener are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // switchCache runs on every connect, including reconnects after onStop unbinds, so
            // this screen's cache file is selected each time the service becomes available.
            cacheService.switchCache("Audio270131_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * True from a bindService call until onStop; together with serviceBound it keeps onStart from
     * binding a second time and tells onStop whether there is a binding to release.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Set in onCreate from whether saved state was absent; consumed by refreshList or
     * onServiceConnected, whichever first runs with both a playlist and a bound service.
     */
    private boolean initialLoad;
    /**
     * Keeps the refresh action in the menu; it is true for expandable lists and carried across
     * recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * replays it. Saved across recreation under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private PlayerType playerMode = PlayerType.STREAM;
    private CacheListener cacheListener;
    /**
     * One Toast reused by showToast, so a burst of toggle taps updates a single toast's text
     * instead of queuing a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for the shuffle and repeat icons when off; applyColors
     * replaces both whenever it can derive them from the swatch or the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private CacheStatusTask cacheStatusTask;
    private boolean serviceBound = false;

    /**
     * Switches gating each context menu entry and its handler; all start true and nothing in this
     * class changes them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * True pins the share item to the toolbar with its icon; false removes the item from the menu
     * altogether.
     */
    private boolean showShareAction = true;

    /**
     * Toolbar swatch colour applied to the controls background; only a value other than -1 is
     * stored.
     */
    private int toolbarColor;
    /**
     * Text of the track info dialog, filled by showTrackInfo or the metadata callback and read by
     * onPrepareDialog. All of it is saved and restored so a rotated dialog shows the same content;
     * a null or empty field hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState while the dialog
     * shows and reapplied after layout in onPrepareDialog; every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be visible; the dialog's OK and cancel handlers clear it.
     * In onCreate it forces a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose lookup is running or about to start. onPrepareDialog reads it for the progress
     * dialog, and it is parcelled into saved state, so a lookup interrupted by rotation starts
     * again when the dialog is restored.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task in flight, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Phase of the blink: true means the next tick shows the label, false that it hides it.
     */
    private boolean blinkOn = false;
    /**
     * -1 until onCreate asks AppInfo for the string id of the app's name, which share texts fall
     * back to.
     */
    int appNameResId = -1;
    private boolean playlistExpandable;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Uri of the last live stream whose HTML lookup failed. isNewHtml answers false for it, so the
     * next info request for that stream shows the item without statistics instead of fetching
     * again. It is written from the lookup callbacks and saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick sets visibility from blinkOn and then flips it. stop does not reset
            // blinkOn, so the phase carries over to the next start.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds "audio_event" by lower-casing the activity type and appending a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title;

        title = getString(R.string.Audio270131_activity_title);

        return title;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean retVal;

        // Delegates to the shared ParentChecker with the "material" key.
        retVal = parentChecker.isReachable(this, "material");

        return retVal;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] retVal;

        // Class names of the possible parent screens come from a string array resource.
        retVal = getResources().getStringArray(R.array.activity_000_classes);

        return retVal;
    }

    /**
     * A value of -1 for either colour means the swatch gave none: the controls background is then
     * left as it is, and applyColors falls back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout mediaButtonsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaButtonsLayout != null)
            {
                mediaButtonsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Derives activeColor from the argument or, for -1, from the toolbar theme's text colour; when
     * neither applies it keeps its earlier value. inactiveColor becomes the theme's secondary
     * variant of activeColor, or activeColor itself without a toolbar theme. Play, pause, prev,
     * next, the title and both times get activeColor; shuffle and repeat start with inactiveColor
     * and are retinted by their indicator methods.
     */
    private void applyColors(int color)
    {
        if (color == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            activeColor = color;
        }

        // Starts equal so that, without a toolbar theme, the off state of shuffle and repeat looks
        // the same as the on state.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Carries the service's playing position over to a freshly loaded list and then gives that
     * list to the service. When the service's list does not match this screen's but is the same
     * list, the index comes from the service's list if its current item is still the service's
     * current item; otherwise the service's current item is looked up in the new list by item,
     * then by uri. Example: the service list sits at 3 but the service now plays an item found at
     * 5 in the new list, so index becomes 5.
     */
    private void mergePlaylists(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.validate();
                if (!audioPlaylist.matches(playlist))
                {
                    // A service busy with some other list is left alone: the method returns before
                    // changing its state or its playlist.
                    if (!audioPlaylist.isSameList(newPlaylist))
                    {
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSameTrack(audioPlaylist.getItem(index),
                                                 audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Lookup by item first and then by uri, so a track whose other fields
                            // changed in the reloaded list can still be found by its address.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the new list's end is rejected by isValidIndex,
                    // and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list and the early return was not taken.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list at all, so the service ends up holding
            // newPlaylist unless the early return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when no view exists yet, so saved state and the Stopped checks
        // see the latest text.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Repeat-one has its own icon; off and all-tracks share the plain icon and differ only in
        // tint, inactive for off and active for all.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the activeColor call on the
                    // next line decides the final tint.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to this list, repaints the indicator, then persists it
     * under REPEAT_MODE with a synchronous commit so the next loadRepeatMode reads it at once. A
     * null or empty message suppresses the toast, which is how the menu paths call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // The shuffle indicator is fetched as an ImageButton here, while the repeat indicator is
        // fetched as an ImageView; both take the same tint calls.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE:
                {
                    // SHUFFLE keeps whichever icon is already set and only switches to the active
                    // tint; the other modes reset the icon and use the inactive tint.
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, persists it under PLAYLIST_MODE and
     * repaints. Turning shuffle on reshuffles this list and then reshuffles the service's list
     * only when this screen has no list or hasSameOrder reports a different order between the two.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Switching back to SEQUENTIAL only changes the mode field; no call here restores the
            // earlier order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) ||
                    (!audioPlaylist.hasSameOrder(playlist)))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Publishes the list through the manager's static slot and asks the manager service to write
     * it to Audio270131_playlist.json. The slot is filled before startService, and the intent
     * itself carries only the file name; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio270131_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270131_playlist.json");
        Audio270131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a list built under the fixed key and the saved modes, then
     * sends EXPAND with the resource ids for files, titles, descriptions and types plus a
     * save-after-expanding flag. The intent is built on the application context. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio270131_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key is used by the non-expandable build in onCreate and as the asset folder
        // fallback in onPrepareDialog, so all three agree on where this playlist lives.
        builder.key = "Audio270131/playlist_753256_495624_270131";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio270131_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270131_track_files);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270131_track_titles);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270131_track_descriptions);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270131_track_types);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270131_playlist.json");

        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Collapsing the refresh item's action view ends the spinner; progressPending is cleared as
     * well so a menu built later does not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Expands the action view at once when the item exists; otherwise records the request so
     * onCreateOptionsMenu can replay it when the menu is built.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Binds the list to the view: the first call creates the adapter with this activity as click
     * and menu listener, later calls swap the adapter's list. It then scrolls to the row saved by
     * saveListState (0 when none was saved) and, on a first creation with a bound service, may
     * start track 0 on the same terms as onServiceConnected.
     */
    private void refreshList()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270131);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)playlistView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses this activity's own private file, separate from the AudioActivity
        // file that holds the modes.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (initialLoad && (playlist != null) && (audioService != null))
        {
            boolean isCurrentPlaylist =
                playlist.isSameList(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !isCurrentPlaylist))
            {
                playTrack(0);
            }

            initialLoad = false;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                // Created empty once and then only retexted, so repeated messages reuse the same
                // toast.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no separate grant, so true is returned
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return true;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.yes, onClickListener)
            .setNegativeButton(R.string.no, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Parks the request, then asks whether to open the system write-settings page for this
     * package. Yes launches it with SETTINGS_REQUEST_CODE and keeps the parked values for
     * onActivityResult; no or cancel drops them.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex)
    {
        pendingPermissionCode = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         {
                                             pendingPermissionCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                         }

                                         case DialogInterface.BUTTON_POSITIVE:
                                         {
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             // The package URI makes the settings screen open on
                                             // this app's own toggle.
                                             intent.setData(Uri.parse("package:com.galrimex.dj.soda"));
                                             startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                             break;
                                         }

                                         default:
                                         {
                                             pendingPermissionCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                         }
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                     pendingPermissionCode = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    /**
     * Storage step of a set-as-sound request, reached once write-settings access exists. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, showing a rationale dialog first when the platform
     * suggests one, and the answer arrives in onRequestPermissionsResult keyed by requestType.
     * With the permission already granted it sets the sound immediately and clears the parked
     * values.
     */
    private void requestStorageAndSet(final int requestType, final int trackIndex)
    {
        pendingPermissionCode = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 {
                                                     pendingPermissionCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                                 }

                                                 case DialogInterface.BUTTON_POSITIVE:
                                                 {
                                                     // The request code is the parked request type, so
                                                     // onRequestPermissionsResult knows which of the
                                                     // three sounds to set.
                                                     ActivityCompat.requestPermissions(Audio270131.this,
                                                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                       pendingPermissionCode);
                                                     break;
                                                 }

                                                 default:
                                                 {
                                                     pendingPermissionCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingPermissionCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestType);
            }
        }
        else
        {
            // Each request type maps to one RingtoneManager type; an unknown type sets nothing but
            // still clears the parked values.
            switch (requestType)
            {
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ends a lookup: the task and item are cleared at once, and the dialog work is posted to
     * uiHandler so it runs on the UI thread whichever thread the callback used. The posted step
     * removes the progress dialog, fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates it anew and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // No info, or the empty placeholder (compared by reference with
                    // TrackInfo2.empty()), shows only the item title without stream statistics.
                    if ((info == null) || (info == TrackInfo2.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // Title and song title are separated by a blank line: item "Radio"
                            // with song "Tune" becomes "Radio", an empty line, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        trackInfoShoutcast =
                            ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream lookups carry no artist, album or year, so those sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which only fills the view when
                    // this flag is true, writes the new text.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri of the last failed HTML lookup, true otherwise; true
     * makes onPrepareDialog start a network lookup for a live stream.
     */
    private boolean isNewHtml(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service and a non-empty uri whose cache path exists on disk;
     * CacheStatusTask uses it to catch entries marked downloaded whose file is gone.
     */
    private boolean cachedFileExists(String uri)
    {
        return (cacheService != null) &&
               (uri != null) &&
               (uri.length() > 0) &&
               new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Builds the share text. Example: title "Intro", album "Live", artist "Band" gives "Intro
     * (Live, Band)"; a link item also appends its uri after a space. Without a title, the uri
     * alone is used. The text is wrapped in the listening_to string unless it is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String retVal;

        String trackTitle;

        if ((item != null) &&
            (item.title != null) &&
            (item.title.length() > 0))
        {
            trackTitle = item.title;

            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
            boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
            boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

            // Parts join with ", " inside one pair of brackets: title "Intro" with artist "Band"
            // and year "Y1" gives "Intro (Band, Y1)", and a year alone gives "Intro (Y1)".
            if ((hasAlbum) || (hasArtist) || (hasYear))
            {
                trackTitle += " (";
                if (hasAlbum)
                {
                    trackTitle += trackAlbum;
                    if (hasArtist)
                    {
                        trackTitle += ", " + trackArtist;
                    }
                    if (hasYear)
                    {
                        trackTitle += ", " + trackYear;
                    }
                }
                else if (hasArtist)
                {
                    trackTitle += trackArtist;
                    if (hasYear)
                    {
                        trackTitle += ", " + trackYear;
                    }
                }
                else if (hasYear)
                {
                    trackTitle += trackYear;
                }
                trackTitle += ")";
            }

            // For a link item the uri follows the bracketed details, so "Intro (Live)" with uri
            // "u" becomes "Intro (Live) u".
            if (item.isLink())
            {
                if (trackTitle.length() > 0)
                {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
            }
        }
        else
        {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            {
                trackTitle = item.uri;
            }
            else
            {
                trackTitle = "";
            }
        }

        // An empty result stays empty so the callers can substitute the app name; otherwise the
        // text is wrapped in the listening_to format.
        retVal = (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : trackTitle;

        return retVal;
    }

    /**
     * Checks the submenu entries matching the saved modes each time the menu opens, so they agree
     * with toggles made from the toolbar since. Any shuffle mode other than SEQUENTIAL checks the
     * on entry; an unexpected repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode =
                    loadShuffleMode();
                MenuItem item;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode =
                    loadRepeatMode();
                MenuItem item;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    default:
                    {
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes share or refresh when they are disabled. Refresh stays only when needRefreshAction
     * is set, and then a spinner requested before the menu existed is replayed. The base class
     * finishes with its three-argument variant, seeded with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean retVal;

        MenuInflater inflater;

        retVal = false;

        inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is taken from each newly built menu, so an item from an earlier menu
        // instance is not reused.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        retVal = super.onCreateOptionsMenu(inflater, menu, retVal);

        return retVal;
    }

    /**
     * Handled items return true. The shuffle entries leave handled false, so after switching the
     * mode they also reach the superclass, as does any unknown item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.share:
            {
                // With a prepared service the text comes from its now-playing text (skipped when
                // it equals no_track) plus the uri for link items, even when the service plays
                // another screen's list. Otherwise describeTrack on this list's current item is
                // used. If both give nothing, the app name is shared instead.
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio270131.this, appNameResId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries need a list; without one they fall through to the superclass and
                // nothing changes.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved before re-expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Always shows the no-current-track toast, whatever the service is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop intent targets the bound service's own class with the action string
                    // the service supplies.
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio270131.this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;

                break;
            }

            default:
            {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play, pause and stop become service intents built from the bound service's action strings
     * and class. Prev and next move the service only when it holds this list; otherwise they move
     * this list's index locally and redraw, and without any list they show an error toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The service is handed this list first, so play targets this screen's
                        // list at its current index, or index 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   Audio270131.this,
                                                   audioService.getClass());
                        intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX",
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                        // Player type 0 matches the type used when onStart binds the service.
                        intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   Audio270131.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Audio270131.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                                   null,
                                                   Audio270131.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Locally moving the index changes which row the next play starts from
                        // without sending anything to the service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                                   null,
                                                   Audio270131.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // The toggle reads the persisted mode, not the list's field, so it stays in
                    // step with the menu and survives recreation.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                    // mode; an unexpected mode does nothing.
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int position)
    {
        // Negative positions are ignored, so no track index below zero reaches playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the row position, which onContextItemSelected reads back. Nothing
     * is added for an invalid position, the track info entry needs a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasCellularRadio())
            {
                menu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE_TRACK,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no position, so the base class handles it. Handled groups return
     * true; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
            {
                if (allowRingtone)
                {
                    // Without write-settings access the user is first sent through
                    // requestWriteSettings, and onActivityResult later resumes with
                    // requestStorageAndSet for the same row.
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
            {
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
            {
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_STORAGE_PERMISSION_FOR_ALARM, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_SHARE_TRACK:
            {
                if (allowShare)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackToShare =
                            playlist.getItem(position);
                        if (trackToShare != null)
                        {
                            String shareText = describeTrack(trackToShare);
                            // A row with neither title nor uri gives empty text, which is replaced
                            // by the app name.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio270131.this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(Audio270131.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio270131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Only the item is recorded and the progress dialog opened; the lookup
                        // itself starts in onPrepareDialog for that dialog.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped. A bound cache
                    // service downloads directly; otherwise the request goes to the cache service
                    // as a DOWNLOAD intent with AUTOPLAY true.
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same checks as download-and-play, but the intent path sends AUTOPLAY false.
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_PLAY_TRACK:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_ID_SWITCH_TRACK:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_ID_PAUSE_TRACK:
            {
                // Acts only on the row the service is currently playing from this list; on any
                // other row nothing happens.
                if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSameList(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_STOP_TRACK:
            {
                if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.isSameList(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Rewinds a row. The row the service is playing from this list seeks to 0 and, with a
            // cache service, has its cache index reset; any other row only has its cache index
            // reset, which needs a bound cache service. Rows are redrawn when something changed.
            case CONTEXT_MENU_GROUP_ID_RESET_TRACK:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean listChanged;

                    if (playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setIndex(playlist.getItemUri(position), 0);
                        }
                        listChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setIndex(playlist.getItemUri(position), 0);
                        listChanged = true;
                    }
                    else
                    {
                        listChanged = false;
                    }

                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD:
            {
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // uri to the cache service.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid position, not a live stream, and
     * for ringtones a phone radio; each failure has its own toast. When all pass,
     * SetRingtoneService is started with the item, the list's folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position,
                               int ringtoneType)
    {
        String storageState =
            Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this,
                                                       SetRingtoneService.class);
                            intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types for toasts; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String retVal;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                retVal = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                retVal = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                retVal = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return retVal;
    }

    /**
     * The settings screen's result code is not read; write access is checked again directly. With
     * access and a complete parked request, the flow continues at the storage step; without access
     * the parked values are dropped. Every request code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SETTINGS_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionCode != -1) &&
                        (pendingTrackIndex != -1))
                    {
                        requestStorageAndSet(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE means no voice radio; when no TelephonyManager is returned the device is
     * treated as having one.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
        {
            return true;
        }
    }

    /**
     * An empty grant array, as returned for an interrupted request, counts as denied.
     * pendingTrackIndex still holds the row because requestStorageAndSet parked it before asking;
     * both parked values are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the controls from their stub before any button lookup, wires the buttons, reads
     * saved state, then decides whether to load, expand or build the playlist, and finally applies
     * colours once the inflated controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270131_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedViewStub = stub.inflate();
            if (inflatedViewStub == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the view itself, so RecyclerView can skip a full relayout when
        // the list changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the dialog fields, status title and menu flags written by onSaveInstanceState,
        // under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a first creation may auto-start track 0; a recreated screen leaves playback as it
        // was.
        initialLoad = savedInstanceState == null;

        // A manager run already in progress is not restarted; the broadcast that run sends
        // delivers the list.
        if (!Audio270131_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio270131_track_types, R.array.Audio270131_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 while an info dialog is showing or being restored,
                // otherwise 86400000 ms (24 hours); the manager receives it as MAX_AGE_MILLISECS.
                long maxAgeMilliseconds;
                if (showingTrackInfo)
                {
                    maxAgeMilliseconds = 0;
                }
                else if (restoringTrackInfo)
                {
                    maxAgeMilliseconds = 0;
                }
                else
                {
                    maxAgeMilliseconds = 86400000;
                }

                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // A non-expandable list is built in place from the four resource arrays and shown
                // without any round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio270131/playlist_753256_495624_270131";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.withResources(this,
                                          R.array.Audio270131_track_files,
                                          R.array.Audio270131_track_titles,
                                          R.array.Audio270131_track_descriptions,
                                          R.array.Audio270131_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start during a manager run the expandable check is redone; on recreation
            // the restored flags are kept. A running expand shows the spinner again.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio270131_track_types, R.array.Audio270131_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio270131_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Fetches the bar afresh and enables it only while the service holds this list. For a prepared
     * track it sets the maximum to the duration, the position, both time labels (-1 shows 0:00)
     * and posts the progress loop while playing. User drags seek the service only while it still
     * holds this list, but the time label follows the drag either way.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if ((audioService != null) && (isPlayingCurrentPlaylist()))
        {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only while the view is not cached, which
                // onStop and playTrack force by nulling it.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int streamPosition = audioService.getPosition();
                if (streamPosition != -1)
                {
                    seekBar.setProgress(streamPosition);
                    setCurrentTime(TimeFormatter.format(streamPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int streamDuration = audioService.getDuration();
                if (streamDuration != -1)
                {
                    setTotalTime(TimeFormatter.format(streamDuration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if ((fromUser) && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The buttons follow the service's play state at the moment the bar is synced.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
        }
    }

    /**
     * One of play and pause is visible: pause only when the caller reports playing and the service
     * holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!isPlaying)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does not look at the play state: true whenever the service is bound and isSameList matches,
     * even while paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameList(audioService.getPlaylist())));
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF when unset. The
     * playlist and service fallbacks apply only when no preferences object comes back, because
     * valueOf never returns null; a stored name the enum lacks makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode retVal = null;

        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            retVal = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (retVal == null)
        {
            if (playlist != null)
            {
                retVal = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                retVal = audioService.getRepeatMode();
            }
            else
            {
                retVal = Playlist.RepeatMode.OFF;
            }
        }

        return retVal;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences sp = getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            retVal = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (retVal == null)
        {
            if (playlist != null)
            {
                retVal = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                retVal = audioService.getShuffleMode();
            }
            else
            {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a list also
     * its player state name and current index, in this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null)
                {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so a refreshList right after reads the new row.
                    spe.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any lookup and forgets its item so nothing restarts it, stops the blink, then drops
     * the service reference; the bindings were released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // A blink still running would keep posting ticks that hold this activity.
        blinker.stop();

        audioService = null;
    }

    /**
     * Binds AudioService with a START intent unless bound or binding, binds the cache service, and
     * registers the three receivers only when not already held; onStop undoes each step.
     * updateSeekBar here can only enable the bar once the connection exists, and
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerMode is refreshed from PodcastPreferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.galrimex.dj.soda.audio.action.START",
                                       null,
                                       Audio270131.this,
                                       AudioService.class);
            intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start and unbound on each stop without a flag, so the
        // two calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter =
                new IntentFilter("com.galrimex.dj.soda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrimex.dj.soda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrimex.dj.soda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrimex.dj.soda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter =
                new IntentFilter("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrimex.dj.soda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter =
                new IntentFilter("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrimex.dj.soda.Audio270131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row is saved on every pause, so coming back restores it in refreshList.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read live from the dialog's scroll view only while the dialog shows;
     * otherwise no offset is written and the restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written on stop unless the manager is saving or expanding it.
        if (playlistExpandable)
        {
            if (!Audio270131_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Releasing the connection while a bind is still pending also covers a bind that never
        // completed; both flags drop so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled so onStart's null checks register fresh ones.
        unbindService(cacheConnection);

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are forgotten and the spinner collapsed, so the next start looks everything
        // up again and the menu begins without progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Returning to an expandable list: an EXPANDED status re-expands, a SAVED status reloads with
     * the 24-hour maximum age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                Audio270131_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds;
                maxAgeMilliseconds = 86400000;

                startPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    /**
     * Asks the manager to load Audio270131_playlist.json no older than the given age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270131.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio270131_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270131_playlist.json");
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it, and OK or
     * cancel both clear showingTrackInfo. Cancelling the progress dialog cancels a running lookup
     * and removes the dialog so it is rebuilt on the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, each optional section's heading, rule and text appear only when its
     * field is non-empty. For the progress dialog this is where the lookup starts: live streams
     * use the HTML task unless their uri failed last, assets are read through an asset descriptor,
     * other items through the metadata task, and with no item the dialog is removed on the next
     * loop.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A final copy lets the callbacks use the item after trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        HtmlTrackInfoTask.TrackCallback callback = new HtmlTrackInfoTask.TrackCallback()
                        {
                            @Override
                            public void onTrackResult(TrackInfo2 info)
                            {
                                // A null result marks the uri as failed, and the dialog still
                                // opens with title and description only.
                                if (info == null)
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // -1 and -3 mark the uri as failed too; -2 may pass on a retry.
                                if ((code == -1) || (code == -3))
                                {
                                    lastBadHtml = url;
                                }
                                // On error the lookup is abandoned: task and item are cleared, the
                                // progress dialog removed and a toast shown, with no info dialog.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio270131.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // A uri that failed before shows title and description only, with no
                        // network call.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    InfoListener callback = new InfoListener()
                    {
                        @Override
                        public void onInfo(TrackInfo info)
                        {
                            // The metadata callback fills the fields itself instead of going
                            // through showTrackInfo; a null result leaves artist, album and year
                            // empty so their sections are hidden.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String trackFilepath = item.uri;
                            // A lookup restored after rotation can run before an expandable
                            // playlist has loaded; its folder is always the key the screen builds
                            // its playlist under.
                            String audioFolder = playlist != null ? playlist.folder : "Audio270131/playlist_753256_495624_270131";
                            // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                            // folder uses the uri alone.
                            String assetPath = ((audioFolder != null) && (!"".equals(audioFolder)))
                                               ? audioFolder + "/" + trackFilepath
                                               : trackFilepath;

                            // openFd fails for a missing asset and for one stored compressed; the
                            // catch then shows the dialog with the title only.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Moves this list's index and, when the adapter has an item for that row and the service is
     * bound, hands the list to the service and sends a play intent for the row. When the bound
     * flag is false the same intent is used to bind again; otherwise the bar is synced at once.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Audio270131.this,
                                       audioService.getClass());
            intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", position);

            startService(intent);
            // Nulling the title view makes updateSeekBar fetch the new title from the service.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Reconciles the cache service's records with this list off the UI thread: entries marked
     * downloaded whose file is gone or whose caching is off are unmarked, queued entries download
     * when auto-download is on, and PLAYING or STREAMING marks move to the item the service plays.
     * It returns whether any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio270131 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean anyChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                final AudioCacheService cacheService = activity.cacheService;
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the !isCurrentPlaylist test alone turns every PLAYING or STREAMING mark into
                    // STOPPED.
                    boolean isCurrentPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (cacheService.contains(uri))
                            {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // A record stays downloaded only while caching is enabled and its
                                // file exists; with caching turned off every downloaded mark is
                                // cleared.
                                if (cacheItem.downloaded &&
                                    !(cacheEnabled && activity.cachedFileExists(uri)))
                                {
                                    cacheService.setDownloaded(uri, false);
                                    anyChanged = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.state;
                                if ((autoDownload) && (cacheStatus == CacheItem.Status.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING))
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current item's mark is rewritten on each pass: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        anyChanged = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        anyChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded marks are checked; play states are not
                    // touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.contains(uri) &&
                                cacheService.getItem(uri).downloaded &&
                                !(cacheEnabled && activity.cachedFileExists(uri)))
                            {
                                cacheService.setDownloaded(uri, false);
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                anyChanged = false;
            }

            return anyChanged;
        }

        @Override
        protected void onPostExecute(final Boolean anyChanged)
        {
            // A cancelled run or a run with no changes leaves the rows as they are.
            if (!isCancelled() && anyChanged && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
