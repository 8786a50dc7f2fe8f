/*
 * Shows one audio playlist as a list and drives its playback through a bound AudioService, with an
 * AudioCacheService bound alongside for cached-file state. onCreate either builds the playlist
 * from resource arrays or asks Audio270932_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then adopts the result. onStart binds both services and registers the
 * broadcast receivers, and onStop saves, unbinds and unregisters them, so code that touches
 * audioService checks it for null. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service's playlist. Track details come from background tasks
 * and are shown through managed dialogs.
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
import android.support.v7.app.AlertDialog;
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
 * The main activity for an audio Episode.
 */
public class Audio270932 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

   /**
    * Each of the first three codes does two jobs. It is the context-menu group id for its entry
    * and also the permission request code, so onRequestPermissionsResult knows which sound type to
    * set. MENU_SHARE is used only as a menu group id.
    */
   private static final int SET_RINGTONE_REQUEST = 1;
   private static final int SET_NOTIFICATION_REQUEST = 2;
   private static final int SET_ALARM_REQUEST = 3;
   private static final int MENU_SHARE = 4;
   /**
    * Request code for the system write-settings screen. onActivityResult matches it and continues
    * the ringtone request saved in permissionRequestCode and pendingItemIndex.
    */
   private static final int WRITE_SETTINGS_REQUEST = 50;

   /**
    * Menu group id for the track info entry. As with every group here, the menu item's own id
    * carries the playlist position.
    */
   private static final int ID_TRACK_INFO = 6;

   /**
    * More context-menu group ids dispatched by onContextItemSelected. The group id selects the
    * action, and the item id is the playlist row it applies to.
    */
   private static final int DOWNLOAD_AND_PLAY = 11;
   private static final int DOWNLOAD_TO_CARD = 12;
   private static final int CANCEL_DOWNLOAD = 13;
   private static final int ID_START_AT_SELECTED = 14;
   private static final int ID_PLAY_SELECTED = 15;
   private static final int ID_PAUSE = 16;
   private static final int ID_STOP = 17;
   private static final int ID_REWIND = 18;
   private static final int DELETE_DOWNLOAD = 19;

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They reuse
    * values of the request codes above, but showDialog keeps its own id space, so the two sets do
    * not collide.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_LOADING_TRACK_INFO = 3;

   /**
    * Shared-preferences file and keys for the shuffle and repeat modes. Each mode is stored as its
    * enum constant name and read back with valueOf.
    */
   private static final String PREFS = "com.galrimex.dj.soda.AudioActivity";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back after the
    * activity is recreated.
    */
   private static final String SAVED_TRACK_INFO_ITEM = "GettingTrackInfo";
   private static final String SAVED_TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
   private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String SAVED_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
   private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATUS_TEXT = "StatusText";

   // Saved track info
   String trackInfoTitle;
   /**
    * Together with trackInfoTitle, these hold the texts shown by the track info dialog.
    * onPrepareDialog hides any section whose value is null or empty.
    */
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Set when the activity is handed on through a configuration change and cleared again in
    * onPause.
    */
   private boolean configChanging;
   /**
    * True when the track resource arrays need expanding by the playlist manager. It chooses the
    * load and save path in onCreate, onRestart and onStop, and it is kept in the saved state.
    */
   private boolean playlistExpandable;

   /**
    * True while the track info dialog is open. It is saved in the bundle so that onCreate treats a
    * restored dialog as a pending lookup. The dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the dialog's description. It is captured in onSaveInstanceState and
    * reapplied in onPrepareDialog, and a fresh lookup resets it to 0.
    */
   int trackInfoScrollY;
   private View trackInfoView;
   /**
    * Item whose details are being fetched. It is parcelled into the saved state so that the
    * loading dialog, when shown again after recreation, can restart the lookup in onPrepareDialog.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Lookup task now running. onDestroy and the loading dialog's cancel handler cancel it, and
    * each result path sets it back to null.
    */
   TrackInfoTask trackInfoTask;
   /**
    * URL of the last live stream whose HTML lookup failed with code -1 or -3; isNewTrackHtml
    * refuses a repeat lookup for it. The field is volatile, so a write from the task callback is
    * seen on the main thread.
    */
   volatile String lastBadHtml;
   /**
    * When true, the first track starts as soon as both a playlist and the service are present.
    * onServiceConnected and refreshPlaylistAdapter each clear it after checking, and onCreate
    * resets it.
    */
   private boolean autoPlayPending;

   /**
    * Cached views. titleView is set to null in onStop and playTrackAt so it is looked up again,
    * and updateSeekBar only rewrites the title while it is null.
    */
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh item kept from onCreateOptionsMenu, or null when the menu has no refresh action or
    * has not been created yet.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a request to show refresh progress that arrived before refreshMenuItem existed;
    * onCreateOptionsMenu applies it once the item is there.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item. It is set for expandable playlists and kept
    * in the saved state.
    */
   private boolean needRefreshAction;

   private Playlist playlist;
   private Toast toast;

   /**
    * One checker shared by every instance; isParentReachable asks it whether the parent screen can
    * be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * -1 until onCreate resolves it through AppInfo. It names the app in the "listening to" share
    * text when no track title is available.
    */
   int shareAppId;

   private static boolean firstLaunch = true;
   /**
    * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
    * bindService is called. onStop unbinds if either is set and clears both, so onStart binds
    * exactly once per start.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * Screen rotation read in onCreate; stays -1 when no display is returned.
    */
   private int displayRotation;
   /**
    * Both services are filled in by their ServiceConnection callbacks. audioService stays set
    * after a disconnect until onDestroy clears it.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   /**
    * Receivers are null whenever they are not registered. onStart creates and registers each one
    * only if it is null, and onStop unregisters it and sets it back to null.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistCacheTask cacheTask;
   private CacheListener cacheSession;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Visibility phase of the current-time text while paused; the blinker flips it on each tick.
    */
   private boolean blinkOn;

   /**
    * Colours for the player controls. The accent and secondary colours keep their constructor
    * defaults until applyThemeColors derives them from the theme or from the toolbar swatch.
    */
   private int toolbarColor;
   private int accentColor;
   private int secondaryColor;

   // Permission-related
   private int permissionRequestCode;
   /**
    * Together with permissionRequestCode, this holds the ringtone request that is waiting on a
    * permission. -1 in both means nothing is pending. The values outlive the trip to the settings
    * screen or the permission prompt, and every outcome resets them.
    */
   private int pendingItemIndex;

   /**
    * Created in the constructor, so it posts to the thread that builds the activity. Task
    * callbacks use it to defer dialog changes.
    */
   private final Handler handler;

   // Preferences (can change while activity is paused)
   private PlayerType playerMode;
   /**
    * Flags that decide which context-menu entries and which share action appear. All of them start
    * as true in the constructor.
    */
   private boolean showRingtoneMenu;
   private boolean showNotificationSoundMenu;
   private boolean showAlarmMenu;
   private boolean showShareMenu;
   private boolean showShareOption;

   /**
    * Last text passed to setTrackTitle. It is saved and restored so the title line survives
    * recreation, and the receiver compares it with the no_track string before clearing the title.
    */
   private String statusText;

   /**
    * Sets every sentinel to -1 and every menu flag to true before any lifecycle callback runs.
    */
   public Audio270932() {
      super();
      shareAppId = -1;
      serviceBound = false;
      bindRequested = false;
      displayRotation = -1;
      blinkOn = false;
      handler = new Handler();
      permissionRequestCode = -1;
      pendingItemIndex = -1;
      accentColor = 0xDFFFFFFF;
      secondaryColor = 0xDFFFFFFF;
      playerMode = PlayerType.STREAM;
      showRingtoneMenu = true;
      showNotificationSoundMenu = true;
      showAlarmMenu = true;
      showShareMenu = true;
      showShareOption = true;
      toast = null;
   }

   /**
    * Records that the activity is being recreated for a configuration change, then returns
    * whatever the superclass retains.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   ///////////////////////////////////////////////////////////////////////
   // ServiceConnections
   ///////////////////////////////////////////////////////////////////////

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // When the service connects, the activity syncs the seek bar and the blink state, then
      // settles which playlist object both sides use, and finally runs any pending auto-play.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder exposes the service through serviceReference; the cast holds because this
         // connection is only used with AudioService intents.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         updateSeekBar();

         // A service that is already paused makes the time blink, matching what the Paused
         // broadcast would do.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
         }

         // Three cases. If the service has no tracks, it takes the activity's list. If it holds
         // the same list, the activity adopts the service's object so both share one current
         // index. Otherwise the service keeps playing its other list untouched.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // Hand the activity's playlist to the service
               audioService.setPlaylist(playlist);
               // Resets the service's start offset and turns off auto-resume whenever the
               // service's playlist is set or swapped here.
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

            } else if (playlist.isSameList(servicePlaylist)) {
               // Service has a playlist that matches, so just swap them
               playlist = servicePlaylist;
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               // The adapter is pointed at the service's object so that row highlights follow the
               // track the service moves to.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // An auto-play asked for before the service was bound starts playback at the first track
            // once it connects.
            if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
         // Icons are set from the stored modes rather than from either playlist, so a later change
         // in preferences shows up here.
         updateShuffleIcon(loadShuffleMode());
         updateRepeatIcon(loadRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is dropped. onStop still unbinds, because bindRequested stays true.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
         // Same binder pattern as the audio connection. The cache service is then switched to this
         // screen's own cache file.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.switchCache("Audio270932_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Also drops cacheSession, so nothing keeps a session from a service that has gone.
         cacheBound = false;
         cacheSession = null;
      }
   };

   ///////////////////////////////////////////////////////////////////////
   // Runnables
   ///////////////////////////////////////////////////////////////////////

   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      // BlinkTimer runs this on each tick; startTimeBlink and stopTimeBlink start and stop it.
      // Nothing happens before the current-time view has been looked up.
      @Override
      public final void run() {
         // Visibility is set from blinkOn before it flips, so the first tick hides the time.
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

   /**
    * Polls the service once a second. It reposts itself only while isPlaying is true, so it stops
    * on its own after a pause or stop; updateSeekBar posts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null && seekBar != null) {
            int position = audioService.getPosition();
            // A position of -1 from the service shows "0:00"; any other position is formatted by
            // TimeFormatter.
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               // Posting through the seek bar runs the next tick on the UI thread that owns the
               // bar.
               seekBar.postDelayed(this, 1000);
            }
         }
      }
   };

   ///////////////////////////////////////////////////////////////////////
   // Event Handlers
   ///////////////////////////////////////////////////////////////////////

   @Override
   public final void onTrackClicked(int position) {
      // Negative positions, for example a click that no longer maps to a row, are ignored.
      if (position >= 0) {
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Handles results from the playlist manager. A loaded or expanded playlist replaces the field
    * and is handed on to the service when the service was playing this list. A playlist that
    * failed to load triggers an expansion instead.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         // Starts as true and is worked out before the field is replaced, because afterwards the
         // comparison would be against the new list.
         boolean playingCurrentPlaylist = true;
         String action = intent.getAction();

         if ("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // False when there is no service, or when the service holds a different list. A
            // service with no playlist at all still counts as playing this one.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
               playingCurrentPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The manager passes its result through a static getter rather than the intent. A null
            // result leaves the current playlist in place.
            Playlist loadedPlaylist = Audio270932_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // The stored modes overwrite whatever modes the loaded file carried, so the user's
               // last choice wins.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Gives the service the new object, keeping its current track where it can. The
               // adapter and icons are then refreshed to match.
               applyLoadedPlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());
               // The freshly loaded list is written back to the playlist file straight away.
               savePlaylistFile();
               // Here audioService cannot be null: a null service already set
               // playingCurrentPlaylist to false above.
               if (playingCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               updateSeekBar();
               // A paused service on this list restarts the blink, because the new playlist object
               // arrives without a state broadcast.
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startTimeBlink();
               }
            }

         } else if ("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved file, or one that is too old, falls back to expanding the playlist from the
            // resource arrays.
            expandPlaylist();

         } else if ("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same test and same adoption steps as the loaded case, except that the expanded list
            // is not saved again here; expandPlaylist asks the manager to save after expanding.
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))) {
               playingCurrentPlaylist = false;
            }
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist expandedPlaylist = Audio270932_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               applyLoadedPlaylist(playlist);
               refreshPlaylistAdapter();
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());
               if (playingCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            // The progress action is hidden after an expansion whether or not a playlist came
            // back.
            hideRefreshAction();

         } else if ("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do

         } else if ("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status arrives by enum name; valueOf needs it to match a PlaylistStatus constant
            // exactly. Only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
            String statusName = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's result broadcasts; both outcomes are
    * received and ignored.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do

         } else if ("com.galrimex.dj.soda.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do
         }
      }
   }

   /**
    * Applies playback broadcasts from the service to the controls, the title and the list
    * highlights.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();

         // Any broadcast while the service is on a different playlist, or not bound, is dropped
         // whole, so another screen's playback never changes these controls.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.galrimex.dj.soda.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
            intent.getIntExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);

            AudioService.PlaybackState state;
            // The state arrives by name, and valueOf needs it to match a PlaybackState constant.
            state = AudioService.PlaybackState.valueOf(stateName);

            switch (state) {

               // Preparing shows the pause button, stops any blink and resets the bar and time to
               // zero. The title comes from the service when one is bound.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  // seekBar may be null after onStop, so it is looked up again before being reset.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);

                  stopTimeBlink();

                  // Don't clear error messages
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // Playing re-syncs the bar, which also reposts the progress updater, and shows
                  // the pause button.
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;

               default:
                  break;
            }
            // Every state change redraws the list so that the row marking the current track stays
            // right.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.galrimex.dj.soda.broadcast.POSITION_CHANGED".equals(action)) {
            // A seek reported by the service moves the bar and the time text together.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }

         } else if ("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String newStatus = intent.getStringExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes the no_track string. Otherwise, a stopped service
            // blanks the new text while a status other than no_track is on screen.
            if (newStatus == null || newStatus.length() == 0) {
               newStatus = getString(R.string.no_track);
            } else {
               // Don't clear error messages
               if (audioService != null &&
                   audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))) {
                  newStatus = "";
               }
            }
            setTrackTitle(newStatus);

         } else if ("com.galrimex.dj.soda.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do

         } else if ("com.galrimex.dj.soda.broadcast.ERROR".equals(action)) {
            // A missing message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Dispatches the player buttons by view id. Transport commands go to the service as start
    * intents built from its own action names, and prev and next fall back to moving the local
    * selection when the service is on another list.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // The playlist is handed to the service on every press, so play always switches the
         // service to this list. The track index comes from the list's current index, or 0 when
         // there is no playlist.
         if (id == R.id.play) {
            // Signal the service to start playing
            if (audioService != null) {
               // Set the service's playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               Intent intent = new Intent(
                     audioService.getPlayAction(),
                     null,
                     this,
                     audioService.getClass());
               int trackIndex = 0;
               if (playlist != null) {
                  trackIndex = playlist.getCurrentIndex();
               }
               intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }

         } else if (id == R.id.pause) {
            // Signal the service to pause
            if (audioService != null) {
               startService(new Intent(
                     audioService.getPauseAction(),
                     null,
                     this,
                     audioService.getClass()));
            }

         } else if (id == R.id.stop) {
            // Signal the service to stop
            if (audioService != null) {
               startService(new Intent(
                     audioService.getStopAction(),
                     null,
                     this,
                     audioService.getClass()));
            }

         } else if (id == R.id.prev) {
            // If the service is playing this list, it moves to the previous track itself.
            // Otherwise only the local current index moves, the highlight updates and nothing
            // plays.
            if (isPlayingCurrentPlaylist()) {
               // Signal the service to go to the previous track
               startService(new Intent(
                     audioService.getPreviousAction(),
                     null,
                     this,
                     audioService.getClass()));

            } else {
               // Set the current track to the previous one
               // and update the highlight in the list.
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
               }
            }

         } else if (id == R.id.next) {
            // Mirrors prev. The local advance passes MANUAL as the reason.
            if (isPlayingCurrentPlaylist()) {
               // Signal the service to go to the next track
               startService(new Intent(
                     audioService.getNextAction(),
                     null,
                     this,
                     audioService.getClass()));

            } else {
               // Set the current track to the next one
               // and update the highlight in the list.
               if (this.playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
               }
            }

         } else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored mode: SEQUENTIAL goes to SHUFFLE, and any other stored value
            // goes to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                              getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                              getString(R.string.audio_shuffle_is_off));
            }

         } else if (id == R.id.indicator_repeat) {
            // Cycles the stored mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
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

   ///////////////////////////////////////////////////////////////////////
   // AndromoActivity settings
   ///////////////////////////////////////////////////////////////////////

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio270932_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent screens are listed in a string-array resource rather than in code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is answered by the shared static checker.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   ///////////////////////////////////////////////////////////////////////
   // Context menu handling
   ///////////////////////////////////////////////////////////////////////

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Entries are added only for a valid position. Each entry's item id is the position and its
      // group id is the action, which is how onContextItemSelected reads them back.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         } else {
            // With no item at that index there is no title and no track info entry, but the sound
            // and share entries are still added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires telephony; the notification and alarm entries depend
         // only on their flags.
         if (showRingtoneMenu && hasTelephony()) {
            menu.add(SET_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (showNotificationSoundMenu) {
            menu.add(SET_NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (showAlarmMenu) {
            menu.add(SET_ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (showShareMenu) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;

      // The row position travels as the menu item id. An id of -1, or an unknown group, falls
      // through to the superclass.
      int position = item.getItemId();
      if (position != -1) {
         switch (item.getGroupId()) {
            case SET_RINGTONE_REQUEST:
               if (showRingtoneMenu) {
                  // The permission chain runs in order: write-settings, then storage, then
                  // setAsRingtone. Without write-settings the storage step is deferred until the
                  // settings screen returns.
                  if (canWriteSettings()) {
                     requestStorageForRingtone(SET_RINGTONE_REQUEST, position);
                  } else {
                     requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                  }
               }
               break;

            case SET_NOTIFICATION_REQUEST:
               if (showNotificationSoundMenu) {
                  if (canWriteSettings()) {
                     requestStorageForRingtone(SET_NOTIFICATION_REQUEST, position);
                  } else {
                     requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
                  }
               }
               break;

            case SET_ALARM_REQUEST:
               if (showAlarmMenu) {
                  if (canWriteSettings()) {
                     requestStorageForRingtone(SET_ALARM_REQUEST, position);
                  } else {
                     requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
                  }
               }
               break;

            case MENU_SHARE:
               if (showShareMenu) {
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String fullTitle = formatTrackTitle(audioItem);
                        // formatTrackTitle returns an empty string when the item has neither a
                        // title nor a URI; the share text then names the app instead.
                        if (fullTitle.length() == 0) {
                           fullTitle =
                              getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                              .show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                           .show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;

            case ID_TRACK_INFO:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // The item is only recorded here. Showing the loading dialog calls
                     // onPrepareDialog, which starts the matching lookup task.
                     pendingTrackInfoItem = audioItem;
                     showDialog(DIALOG_LOADING_TRACK_INFO);
                  }
               }
               break;

            case DOWNLOAD_AND_PLAY:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  // Only cacheable items that are not live streams are downloaded.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                     // starts the service with AUTOPLAY true; the direct call's third argument is
                     // also true here and false for DOWNLOAD_TO_CARD.
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true);
                     } else {
                        Intent intent = new Intent(
                              "com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            case DOWNLOAD_TO_CARD:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, false);
                     } else {
                        Intent intent = new Intent(
                              "com.galrimex.dj.soda.AudioCache.action.DOWNLOAD",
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

            case CANCEL_DOWNLOAD:
               // Cancelling needs a bound cache service; there is no intent fallback, so the entry
               // does nothing while the service is unbound.
               if (playlist != null) {
                  if (audioCacheService != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                     }
                  }
               }
               break;

            case ID_START_AT_SELECTED:
            {
               // Both the start-here and play entries run the same play path as a tap on the row.
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
            }
               break;

            case ID_PLAY_SELECTED:
            {
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
            }
               break;

            case ID_PAUSE:
               // Pause acts only when the chosen row is the current track of the list the service
               // is playing; other rows are ignored.
               if (audioService != null) {
                  boolean isPlayingCurrentPlaylist = false;
                  if (playlist != null
                      && playlist.isSameList(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position)) {
                     isPlayingCurrentPlaylist = true;
                  }
                  if (isPlayingCurrentPlaylist) {
                     // The start offset is reset and auto-resume turned off before the pause
                     // intent goes out.
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     startService(
                           new Intent(
                                 audioService.getPauseAction(),
                                 null,
                                 this,
                                 audioService.getClass()));
                  }
               }
               break;

            case ID_STOP:
               // Stop follows the same rule as pause: only the service's current track on this
               // list is stopped.
               if (audioService != null) {
                  boolean isPlayingCurrentPlaylist = false;
                  if (playlist != null
                      && playlist.isSameList(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position)) {
                     isPlayingCurrentPlaylist = true;
                  }
                  if (isPlayingCurrentPlaylist) {
                     audioService.startPosition = 0;
                     audioService.setAutoResume(false);
                     startService(
                           new Intent(
                                 audioService.getStopAction(),
                                 null,
                                 this,
                                 audioService.getClass()));
                  }
               }
               break;

            case ID_REWIND:
               // For the current track of the playing list, rewinding seeks the service to 0 and
               // also resets the cache service's stored index for that URI. For any other row only
               // the stored index is reset, and only when the cache service is bound.
               if (audioService != null && playlist != null) {
                  boolean listChanged = false;
                  if (playlist.isSameList(audioService.getPlaylist())
                      && playlist.isCurrentIndex(position)) {
                     audioService.startPosition = 0;

                     // Don't restart after shutting down service
                     audioService.setAutoResume(false);

                     // Reset playback position
                     audioService.seekTo(0);

                     if (audioCacheService != null) {
                        audioCacheService.setIndex(playlist.getItemUri(position), 0);
                     }
                     listChanged = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setIndex(playlist.getItemUri(position), 0);
                     listChanged = true;
                  }
                  // The list is redrawn only when something was reset, so each row shows its new
                  // state.
                  if (listChanged) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case DELETE_DOWNLOAD:
               // Deletes the cached copy through the bound service, or through a DELETE intent
               // when the service is not bound.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        Intent intent = new Intent(
                              "com.galrimex.dj.soda.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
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

   ///////////////////////////////////////////////////////////////////////
   // Activity lifecycle
   ///////////////////////////////////////////////////////////////////////

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen, the saved request moves on to the storage step if the
      // permission is now held. Otherwise the pending request is dropped.
      switch (requestCode) {

         case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
               if (permissionRequestCode != -1 &&
                     pendingItemIndex != -1) {
                  requestStorageForRingtone(permissionRequestCode, pendingItemIndex);
               }
            } else {
               permissionRequestCode = -1;
               pendingItemIndex = -1;
            }
            break;

         default:
            break;
      }
      // The superclass sees every result, including the one handled here.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Managed dialogs are built once per id and reused until removeDialog. The info layout is
    * therefore inflated once, and onPrepareDialog refills it every time the dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  } )
                  .create();
            break;

         case DIALOG_LOADING_TRACK_INFO:
            // Indeterminate spinner shown while a lookup task runs.
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface unused) {
                  // Cancelling the spinner interrupts the running task and drops the pending item.
                  // removeDialog forces a fresh dialog next time. Nothing happens if no task is
                  // recorded.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(DIALOG_LOADING_TRACK_INFO);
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
    * Runs before each showing, including when the activity restores a managed dialog. That is how
    * a restored spinner restarts its lookup.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Fields are filled only while the flag is set and the layout exists, so a dialog
            // restored without data keeps its old contents.
            if (showingTrackInfo &&
                trackInfoView != null) {

               TextView textView;

               // Episode title:
               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty or null title shows the track_has_no_title string.
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  } else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               // Artist:
               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

               // Each section (artist, album, year, SHOUTcast and description) has the same
               // pattern: its heading, divider line and text are visible when the value is
               // non-empty, and all three are GONE otherwise.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }

               // Album:
               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               // Year:
               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }

               // SHOUTcast stats:
               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

               // Only setTrackInfoText fills the SHOUTcast text, and only for a live-stream
               // result; file lookups leave it empty, so the section is hidden.
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }

               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               // Description:
               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     // Restore scroll position
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     // The scroll is posted so that it runs after the new description has been
                     // laid out and the restored offset can take effect.
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case DIALOG_LOADING_TRACK_INFO:
            // Picks the lookup by source: HTML for a live stream, an asset file descriptor for a
            // bundled file, or a URI for any other file. Every path ends by removing this spinner.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
               // Get the stream metadata or parse the file metadata,
               // then show the track info dialog.

               if (audioItem.type.isLiveStream()) {
                  // A live stream whose URL last failed skips the network lookup and shows the
                  // item's own details at once.
                  if (isNewTrackHtml(audioItem.uri)) {
                     pendingTrackInfoItem = audioItem;
                     HtmlTrackInfoTask.TrackCallback listener = new HtmlTrackInfoTask.TrackCallback() {
                        @Override
                        public void onTrackResult(TrackInfo2 result) {
                           // The result goes through showTrackInfo, which clears the task and
                           // posts the dialog swap to the handler.
                           showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError(String url, int code) {
                           // -1 and -3 mark the URL as failed; -2 may pass on a retry.
                           if (code == -1 || code == -3) {
                              // Only codes -1 and -3 mark the URL as failed. Any error still drops
                              // the task and the spinner and shows a toast.
                              lastBadHtml = url;
                           }
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                           removeDialog(DIALOG_LOADING_TRACK_INFO);
                           Toast.makeText(Audio270932.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                     };
                     HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                     trackInfoTask = task;
                     task.execute(audioItem.uri);
                  } else {
                     // TrackInfo2.empty() is recognised by setTrackInfoText, so the dialog shows
                     // only the item's title and description.
                     showTrackInfo(audioItem, TrackInfo2.empty());
                  }
               } else {
                  pendingTrackInfoItem = audioItem;
                  // Called with the parsed file tags. A null info gives empty artist, album and
                  // year, and the title and description always come from the playlist item.
                  InfoListener listener = new InfoListener() {
                     @Override
                     public void onInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        // File lookups have no server statistics, so the SHOUTcast section stays
                        // hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                  };
                  if (audioItem.isAsset()) {
                     // It's an internal file, so try and open
                     // a local FileDescriptor instead of a URI.
                     AssetInfoTask task = new AssetInfoTask(listener);
                     trackInfoTask = task;
                     try {
                        String fileName = audioItem.uri;
                        // Asset items are stored relative to the playlist folder, so a non-empty
                        // folder is prefixed, for example "sounds" + "/" + "a.mp3".
                        // A lookup restored after rotation can run before an expandable playlist
                        // has loaded; its folder is always the key the screen builds its playlist
                        // under.
                        String folder = playlist != null ? playlist.folder : "Audio270932/playlist_753256_495624_270932";
                        if (folder != null &&
                            !"".equals(folder)) {
                           fileName = folder + "/" + audioItem.uri;
                        }
                        // openFd throws IOException when the asset cannot be opened; the handler
                        // below then shows the dialog with the item's own details.
                        AssetFileDescriptor afd =
                              getAssets().openFd(fileName);
                        task.execute(afd);

                     } catch (IOException e) {
                        // The failure still ends in the info dialog, filled as for an empty
                        // result. The swap is posted so that it happens after onPrepareDialog
                        // returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 removeDialog(DIALOG_LOADING_TRACK_INFO);
                                 setTrackInfoText(audioItem, null);
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                              }
                           });
                        }
                     }
                  } else {
                     // External file, so open with a URI scheme
                     FileMetadataTask task = new FileMetadataTask(listener);
                     // The external file is read by URI on the task's own thread.
                     trackInfoTask = task;
                     task.execute(audioItem.uri);
                  }
               }
            } else {
               // With no pending item, for example a spinner restored after its lookup ended, the
               // spinner is just dismissed on the next handler turn.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                     }
                  });
               }
            }
            break;
           default:
      }
   }

   /**
    * The share item is kept as an always-visible icon or removed. The refresh item is kept only
    * when needRefreshAction is set, and a progress request that was waiting on it is applied now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareOption) {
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
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The check marks follow the stored modes each time the menu opens, not the state of either
      // playlist.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            int id;
            switch (repeatMode) {
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  id =  R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               default:
                  id = R.id.repeat_mode_off;
                  break;
            }
            item = subMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Items not handled here, including the shuffle items, which never set handled, go on to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {

         case R.id.goto_current_track:
            // This entry always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.repeat_mode_off:
            // Repeat items do nothing without a playlist and then fall through to the superclass.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.refresh:
         {
            // The scroll position is stored before the list is rebuilt, so refreshPlaylistAdapter
            // can scroll back to it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
         }
            break;

         case R.id.share:
            // Share text comes from the first source available. A prepared service gives its
            // now-playing text, plus the URI when the current item is a link. Otherwise the local
            // current item is used. Failing both, the text names the app.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               // The placeholder no_track text is never shared as a title.
               if (title != null &&
                     title.length() > 0 &&
                     !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isLink()) {
                  if (shareText.length() > 0) {
                     // For example, a link item titled "Song" gives the listening_to text for
                     // "Song", then a space, then the item's URI.
                     shareText += " ";
                  }
                  shareText += currentItem.uri;
               }

            } else if (playlist != null &&
                       playlist.getCurrentIndex() != -1) {
               shareText = formatTrackTitle(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
               shareText =
                  getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

         case R.id.stop:
            // Stop is reported as handled even when no service is bound.
            if (audioService != null) {
               // Signal the service to stop
               startService(new Intent(
                  audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()));
            }
            handled = true;
            break;

         default:
            break;
      }

      if (!handled) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   public void onRequestPermissionsResult (int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
      // The request code is the SET_* code saved when asking, so a grant sets the pending row as
      // that sound type. A refusal does nothing.
      switch (requestCode) {
         case SET_RINGTONE_REQUEST:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case SET_NOTIFICATION_REQUEST:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case SET_ALARM_REQUEST:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after every result, granted or not.
      permissionRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists reload on restart; a playlist built from resources is already
      // complete.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio270932_PlaylistManager.readStatus(this);
         // Reopened after an expansion: expand again. Reopened after a save: reuse the saved file if
         // at most one day old (86,400,000 ms = 24 × 60 × 60 × 1000); an older one is expanded again.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Re-read on each start, because the preference can change while the activity is stopped.
      playerMode = PodcastPreferences.getPlayerType(this);

      // Binds at most once per start. bindRequested also covers a bind already made by
      // playTrackAt.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         Intent serviceIntent = new Intent(
               "com.galrimex.dj.soda.audio.action.START",
               null,
               this,
               AudioService.class);
         // Starts the service through a bind with the START action; BIND_AUTO_CREATE creates it
         // when it is not running.
         serviceIntent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start, and onStop always unbinds it.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

      if (audioServiceReceiver == null) {
         // Receives every playback broadcast that AudioServiceReceiver handles.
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

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galrimex.dj.soda.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         // Receives every result action that PlaylistManagerReceiver handles.
         IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.galrimex.dj.soda.Audio270932.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // At this point the service may not be connected yet, so the bar is usually disabled.
      // onServiceConnected calls this again once it is.
      updateSeekBar();
   }

   @Override
   protected void onPause() {
      super.onPause();
      saveListState();
      configChanging = false;
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The list is saved unless the manager is still saving or expanding, which would otherwise
      // compete with it.
      if (playlistExpandable && !Audio270932_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistFile();
      }

      // The cache sync is cancelled before the cache service it reads is unbound.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinds if a bind was made or requested, then clears both flags so the next onStart binds
      // again.
      if (serviceBound || bindRequested) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }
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

      // Views are dropped so they are looked up again after a restart. For titleView this also
      // lets updateSeekBar rewrite the title.
      titleView = null;
      seekBar = null;

      // The progress action is collapsed, and any queued request to show it is forgotten.
      hideRefreshAction();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // A lookup still running is cancelled, and its item is dropped.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      // A blink still running would keep posting ticks that hold this activity.
      blinker.stop();

      // Releases the service reference held since connection.
      audioService = null;
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      // -1 means the swatch gave no background color; the text color is still applied.
      if (backgroundColor != -1) {
         toolbarColor = backgroundColor;
         // The player controls take the toolbar's background colour.
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(textColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Inflates the controls, wires the buttons and list, restores saved state, and then gets a
    * playlist either by building it now or by starting a load in the playlist manager.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio270932_activity_title);

      // The music player buttons are in the "music_controls" ViewStub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID the inflated root keeps whatever id the music_controls layout gives it.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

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

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton)
            findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)
            findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Rows do not change the RecyclerView's own size, which lets it skip relayout when items
      // change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (shareAppId == -1) {
         shareAppId = AppInfo.getAppNameId(this);
      }

      boolean trackInfoPending;

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(SAVED_TRACK_INFO_LAST_BAD_HTML);
         pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_TRACK_INFO_ITEM);
         // A lookup still in flight or a dialog still open counts as pending; it changes the max
         // age passed to startPlaylistLoad below.
         trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_POSITION, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            // The title line shows the last status text again, error messages included.
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

      } else {
         trackInfoPending = false;
      }

      autoPlayPending = false;
      // When the manager is idle, this screen starts its own playlist. When a load or expansion is
      // still running, its broadcast will deliver the playlist.
      if (!Audio270932_PlaylistManager.isLoadingOrExpanding(this)) {

         playlistExpandable = Playlist.isExpandable(this,
                               R.array.Audio270932_track_types,
                               R.array.Audio270932_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A normal start accepts a saved file up to 86,400,000 ms old. With track info
            // pending, for example after rotating with the dialog open, 0 is passed instead.
            startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Playlists built here and by expandPlaylist share this key, and an asset lookup
            // without a playlist falls back to the same string as the folder.
            builder.key = "Audio270932/playlist_753256_495624_270932";
            builder = builder.withResources(
                  this,
                  R.array.Audio270932_track_files,
                  R.array.Audio270932_track_titles,
                  R.array.Audio270932_track_descriptions,
                  R.array.Audio270932_track_types);
            builder.creationMode = Playlist.CreationMode.AUTOMATIC;
            builder.shuffleMode = loadShuffleMode();
            builder.repeatMode = loadRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            playlist = builder.build();
            // Installs the adapter and restores the saved scroll position for the built list.
            refreshPlaylistAdapter();
         }

      } else {
         // With saved state, the flags came from the bundle. Without it, they are worked out again
         // while the manager finishes.
         if (savedInstanceState == null) {
            playlistExpandable =
                  Playlist.isExpandable(this,
                        R.array.Audio270932_track_types,
                        R.array.Audio270932_track_files);
            needRefreshAction = playlistExpandable;
         }
         // An expansion already under way shows its progress on this new instance.
         if (Audio270932_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager windowManager =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display disp = windowManager.getDefaultDisplay();
      if (disp != null) {
         // Rotation is read from the default display; the value is only recorded here.
         displayRotation = disp.getRotation();
      }

      // -1 makes the accent come from the toolbar theme until a swatch colour arrives.
      applyThemeColors(-1);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Only a non-null item is parcelled; onCreate reads a missing key as null.
      if (pendingTrackInfoItem != null) {
         outState.putParcelable(SAVED_TRACK_INFO_ITEM, pendingTrackInfoItem);
      }

      outState.putString(SAVED_TRACK_INFO_LAST_BAD_HTML, lastBadHtml);

      outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll is read from the live dialog view. When the dialog is closed, the key is not
      // written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(SAVED_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
         }
      }

      outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onUserLeaveHint() {}

   ///////////////////////////////////////////////////////////////////////
   // Various worker methods
   ///////////////////////////////////////////////////////////////////////

   // True if the URL differs from the last one whose HTML could not be parsed.
   private boolean isNewTrackHtml(String trackUrl) {
      // For example, with lastBadHtml null any non-null URL counts as new; a null URL never does.
      return trackUrl != null && !trackUrl.equals(lastBadHtml);
   }

   // True if the cache service has a file for this URI on storage.
   private boolean isCachedFilePresent(String uri) {
      // Checks the file at the path the cache service maps the URI to; false when the service is
      // unbound or the URI is empty.
      return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
   }

   // Set the display fields in the show info dialog
   private void setTrackInfoText(AudioItem item, TrackInfo2 result) {
      // Null or the TrackInfo2.empty() result, compared by reference, gives the item's own title
      // and no server stats.
      if (result == null || result == TrackInfo2.empty()) {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      } else {

         // Uses the platform's line separator between the title parts and between the statistics
         // lines.
         String newline = System.getProperty("line.separator");

         // For a song title "Live Set", the title reads: the item title, a blank line, then "Live
         // Set". An empty song title leaves just the item title.
         if (result.getSongTitle().length() > 0) {
            trackInfoTitle =
               item.title + newline + newline + result.getSongTitle();
         } else {
            trackInfoTitle = item.title;
         }

         // Online or offline comes from whether status is non-zero. Current and unique listeners,
         // peak, maximum and bitrate follow, each on its own line.
         trackInfoShoutcast = (
            (result.status != 0)
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)) +
            newline +
            getString(
                  R.string.metadata_current_listeners,
                  result.currentListeners, result.uniqueListeners) +
            newline +
            getString(
                  R.string.metadata_peak_listeners,
                  result.peakListeners) + newline +
            getString(
                  R.string.metadata_max_listeners,
                  result.maxListeners) + newline +
            getString(
                  R.string.metadata_bitrate,
                  result.bitrate);
      }
      // Stream and error results carry no tags, so artist, album and year are cleared. The
      // description always comes from the playlist item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Clears the task and pending item at once. The dialog swap is posted to the handler so that it
    * runs on the handler's thread after the current callback returns.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_LOADING_TRACK_INFO);
               setTrackInfoText(item, result);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewTrackHtml(item.uri);
            }
         });
      }
   }

   /**
    * Saves the request, then asks for confirmation. Yes opens the system write-settings screen for
    * this package with WRITE_SETTINGS_REQUEST; no or cancel drops the request.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int position) {
      permissionRequestCode = requestCode;
      pendingItemIndex = position;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.galrimex.dj.soda"));
                  startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
         }
      };

      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
   }

   /**
    * Saves the request, then takes one of three paths. With storage permission already held, the
    * sound is set at once. Otherwise, when the platform asks for a rationale, a confirm dialog
    * comes first; failing that, the system prompt opens directly.
    */
   private void requestStorageForRingtone(final int requestCode, final int position) {
      permissionRequestCode = requestCode;
      pendingItemIndex = position;
      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio270932.this,
                           new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingItemIndex = -1;
               }
            };

            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  listener,
                  cancelListener);

         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audio270932.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }

      } else {
         // The permission is already held: the sound is set now, and the pending request is
         // cleared right away.
         switch (requestCode) {
            case SET_RINGTONE_REQUEST:
               setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case SET_NOTIFICATION_REQUEST:
               setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case SET_ALARM_REQUEST:
               setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         permissionRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   private void applyThemeColors(int textColor) {
      // -1 means no text color: the accent then comes from the toolbar theme's text color, if
      // that theme exists.
      if (textColor == -1) {
         int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            accentColor =
                  ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
         }
      } else {
         accentColor = textColor;
      }

      // The secondary colour starts as the accent and is then derived from the toolbar theme when
      // one is defined. It tints only the shuffle and repeat indicators.
      secondaryColor = accentColor;
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
      }

      // Play, pause, prev, next and both time texts take the accent colour; the mode indicators
      // take the secondary colour.
      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
   }

   /**
    * Yes and no share one listener, which tells them apart by the button id it receives;
    * dismissing the dialog goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.yes, listener)
            .setNegativeButton(R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and telephony is present or the type is not a ringtone. Each
    * failure shows its own toast.
    */
   private void setAsRingtone(int position, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               } else
               if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  // The item, the playlist folder and the sound type go to SetRingtoneService; its
                  // result broadcasts reach SetRingtoneReceiver.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                     .show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the manager to load the saved JSON file, accepting it only within maxAgeMillis. The
    * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent intent = new Intent(
            "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.LOAD",
            null,
            this,
            Audio270932_PlaylistManager.class);
      intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270932_playlist.json");
      intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Builds an empty playlist with this screen's key and the stored modes, and hands it to the
    * manager through the static setter. The track resource ids go in the intent, and the manager
    * is told to save after expanding. The refresh progress is shown until an EXPANDED or ERROR
    * broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio270932_PlaylistManager.class);
      Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
      playlistBuilder.key = "Audio270932/playlist_753256_495624_270932";
      playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
      playlistBuilder.shuffleMode = loadShuffleMode();
      playlistBuilder.repeatMode = loadRepeatMode();
      playlistBuilder.ownerClassName = this.getClass().getName();
      // This local instance, not the activity's field, is the one handed to the manager. The field
      // is replaced only when the EXPANDED broadcast returns the result.
      Playlist playlist = playlistBuilder.build();
      Audio270932_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra(
            "com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio270932_track_files);
      intent.putExtra(
            "com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio270932_track_titles);
      intent.putExtra(
            "com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio270932_track_descriptions);
      intent.putExtra(
            "com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio270932_track_types);
      intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270932_playlist.json");
      intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   private void savePlaylistFile() {
      Intent intent = new Intent(
            "com.galrimex.dj.soda.Audio270932.PlaylistManager.action.SAVE",
            null,
            this,
            Audio270932_PlaylistManager.class);
      intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270932_playlist.json");
      // The manager saves whatever playlist it holds, so the field is handed over just before the
      // SAVE intent starts.
      Audio270932_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Sets the local current index first. Playback starts only when the adapter has an item at that
    * position and a service is bound; otherwise the index is all that changes.
    */
   private void playTrackAt(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(position);
      }
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(
               audioService.getPlayAction(),
               null,
               this,
               audioService.getClass());
         intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", position);

         startService(intent);
         // Dropping the title view lets updateSeekBar write the new track's title.
         titleView = null;
         // If the service is not connected yet, the play intent is also bound so that
         // onServiceConnected finishes the sync. Otherwise the bar is refreshed now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   /**
    * Reuses one toast, so a quick run of mode changes replaces the text instead of queuing several
    * toasts.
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

   private void refreshPlaylistAdapter() {
      if (recyclerView != null) {
         // The first call creates the adapter with this activity as context and as both listeners;
         // later calls only swap its playlist.
         if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                  new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio270932);
            recyclerView.setAdapter(adapter);
         } else {
            PlaylistAdapter adapter =
                  (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            // Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // A pending auto-play starts the first track only if the service is stopped, or paused on a
         // different playlist.
         if (autoPlayPending && playlist != null && audioService != null) {
            // Auto-play starts the first track only when the service is stopped, or paused on
            // another list. Either way the request is then cleared.
            boolean playingCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !playingCurrentPlaylist)) {
               playTrackAt(0);
            }
            autoPlayPending = false;
         }
      }
   }

   // Blinks the current time while playback is paused
   private void startTimeBlink() {
      if (blinker != null) {
         // Starts the blinking loop that toggles the current-time view.
         blinker.start();
      }
   }

   private void stopTimeBlink() {
      // The time is forced visible after stopping, so a blink that ended on its hidden phase does
      // not leave it blank.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void setTrackTitle(String title) {
      // Records the text for saving and for the no_track checks, even when no title view is found.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void setCurrentTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Gets the string used to identify the current activity or functionality in Analytics
    */
   private static String getEventName() {
      // Always returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Does this device have a telephony service?
    */
   private boolean hasTelephony() {
      // A device with no TelephonyManager counts as having telephony; otherwise any phone type
      // other than NONE does.
      boolean hasTelephony = false;
      TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null) {
         hasTelephony = true;
      } else {
         int phoneType = tm.getPhoneType();
         if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
         }
      }
      return hasTelephony;
   }

   private String getRingtoneTypeLabel(int ringtoneType) {
      String ringtoneTypeLabel;
      // Only the three RingtoneManager types have labels; any other value throws
      // IllegalArgumentException.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeLabel = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeLabel = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeLabel = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return ringtoneTypeLabel;
   }

   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      // Reads the stored name, defaulting to OFF. valueOf needs the stored name to match a
      // RepeatMode constant.
      SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
               Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      // Reads the stored name, defaulting to SEQUENTIAL, under the PLAYLIST_MODE key.
      SharedPreferences prefs =
            getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Applies the mode to the service, the local list and the icon, then stores it. commit writes
    * synchronously, so loadRepeatMode sees the new value at once.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Shuffles the local list when switching to SHUFFLE. The service's list is shuffled too unless
    * it already has the same order as the local list, so both play the same sequence.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);
      SharedPreferences prefs =
            getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   private boolean canWriteSettings() {
      boolean hasWriteSettingsPermission = true;
      // Below API level M the permission is always treated as held.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (!Settings.System.canWrite(this)) {
            hasWriteSettingsPermission = false;
         }
      }
      return hasWriteSettingsPermission;
   }

   private boolean isPlayingCurrentPlaylist() {
      boolean isPlayingCurrentPlaylist = false;
      // False when either side is missing; otherwise the result comes from the playlist's
      // isSameList check.
      if (audioService != null && playlist != null) {
         isPlayingCurrentPlaylist =
               playlist.isSameList(audioService.getPlaylist());
      }
      return isPlayingCurrentPlaylist;
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause is shown only while playing and the service is on this list. In every other case the
      // play button is shown.
      boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingCurrentPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingCurrentPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         // SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other
         // value reset to the plain icon with the secondary tint.
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS take the accent tint,
         // while OFF and any other value take the secondary tint.
         switch (repeatMode) {
            case OFF:
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicator.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Builds the share text for an item, or returns an empty string when the item has neither a
    * title nor a URI.
    */
   private String formatTrackTitle(AudioItem item) {
      String songTitle = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            songTitle = title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Present parts join in the order artist, album, year, separated by ", ". For example,
            // title "Song", artist "A" and year "1999" give "Song (A, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
               songTitle += " (";
               if (hasArtist) {
                  songTitle += artist;
                  if (hasAlbum) {
                     songTitle += ", " + album;
                  }
                  if (hasYear) {
                     songTitle += ", " + year;
                  }
               } else {
                  if (hasAlbum) {
                     songTitle += album;
                     if (hasYear) {
                        songTitle += ", " + year;
                     }
                  } else {
                     if (hasYear) {
                        songTitle += year;
                     }
                  }
               }
               songTitle += ")";
            }

            // A link item also gets its URI appended after a space.
            if (item.isLink()) {
               if (songTitle.length() > 0) {
                  songTitle += " ";
               }
               songTitle += item.uri;
            }
         } else {
            // Without a title the URI is used; a non-empty result is wrapped in the listening_to
            // string.
            title = item.uri;
            if (title != null && title.length() > 0) {
               songTitle = item.uri;
            }
         }
      }
      // Any non-empty result is wrapped in the listening_to string.
      return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : songTitle;
   }

   private void saveListState() {
      if (layoutManager != null) {
         // Stores the first fully visible row, or 0 when none is fully visible, together with the
         // playlist's player state and current index.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void showRefreshAction() {
      // The expanded action view serves as the progress indicator. Without the menu item, the
      // request is kept until onCreateOptionsMenu can apply it.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      // Collapses the progress view if the item exists, and always forgets a queued request.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Hands a new playlist object to the service without disturbing playback. Without a service or
    * without a new list, nothing happens.
    */
   private void applyLoadedPlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.validate();

            // Keep the service's current track when the loaded playlist
            // matches the one it is playing.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameList(newPlaylist)) {
                  return;
               }
               // Keeps the service's current index when it still points at the item being played.
               // Otherwise the item is searched for in the new list by item, then by URI; an index
               // that is not found or not valid is not applied.
               int chosenIndex = servicePlaylist.getCurrentIndex();
               if (chosenIndex == -1
                     || !AudioItem.areSameTrack(servicePlaylist.getItem(chosenIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     chosenIndex = newPlaylist.indexOf(currentItem);
                     if (chosenIndex == -1) {
                        chosenIndex = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     chosenIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(chosenIndex)) {
                  newPlaylist.setCurrentIndex(chosenIndex);
               }
            }
            // The new list records the service's playback state before the service takes it.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   private void updateSeekBar() {
      // Looked up on every call, because onStop clears the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The bar is disabled while there is no service or the service is on another list, and
         // nothing else is updated.
         if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
         }
         seekBar.setEnabled(true);

         if (audioService.isPrepared()) {
            // The maximum is set to the track duration so that progress values are in the same
            // units as the service's positions.
            seekBar.setMax(audioService.getDuration());
            if (titleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the one-second updater, which keeps reposting itself while playing.
            if (audioService.isPlaying()) {
               // seekBar's Handler will have the UI context
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            seekBar.setProgress(0);
         }

         // Installs a fresh listener on each call, replacing the previous one. Only user drags
         // seek the service.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // When the service is playing a different playlist,
               // only update the seekbar text.
               if (fromUser) {
                  if (audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
         });

         // The play and pause buttons are synced at the end of every successful update.
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Syncs the cache state of every playlist item with the storage
    * and the service's playback state.
    */
   final class PlaylistCacheTask extends AsyncTask {
      /**
       * Must be set before the task runs. doInBackground reads the playlist and both services
       * through it.
       */
      Audio270932 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // Both cache preferences are read once per run, before the loop.
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean playingCurrentPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
               // When the service is on another list, the empty item is used, so no row counts as
               // current.
               AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               // Every row is checked in turn, and the loop stops early once the task is
               // cancelled.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameTrack(currentItem);
                     if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A cached flag is cleared when caching is disabled or the file no
                        // longer exists.
                        if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                           activity.audioCacheService.setDownloaded(uri, false);
                           changed = true;
                        }
                        CacheItem.Status state = cacheItem.state;
                        // Queued items start downloading only when auto-download is allowed and
                        // the item is cacheable and not a live stream.
                        if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                              && (!playingCurrentPlaylist || !isCurrent)) {
                           activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The current row gets STREAMING, PLAYING or PAUSED from the service's state;
                     // a stopped service leaves it unchanged.
                     if (playingCurrentPlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                              changed = true;
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a bound audio service, only the downloaded flags are checked.
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.audioCacheService.contains(uri)
                           && activity.audioCacheService.getItem(uri).downloaded
                           && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                        activity.audioCacheService.setDownloaded(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            changed = false;
         }
         // The result is whether any cache entry changed, which decides whether the list is
         // redrawn.
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // Runs on the main thread and redraws the list only when something changed and the task
         // was not cancelled.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
