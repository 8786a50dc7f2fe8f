package com.galrimex.dj.soda;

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
 * Serves as the click listener of the transport buttons and receives row taps and row context-menu
 * creation from PlaylistAdapter, so the control bar and the list rows both lead into this one
 * class and its shared fields.
 */
public class Audio270975 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One checker is shared by all instances of this screen; isParentReachable passes it this
     * activity and the "material" string to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, recorded even when the title view is missing. It is
     * saved in instance state and restored in onCreate, and the Stopped and now-playing paths
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect. Binding is
     * asynchronous, so until the connection arrives this is null, and every use of it is guarded
     * by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * The bound cache service, or null before the connection arrives. When it is null, the
     * download and delete context actions fall back to sending intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that reconciles cache flags with playback; onStop cancels it and drops the
     * reference so a finished task is not reused.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll view's offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo values are what dialog 2 displays. They are kept in fields, not in the dialog,
     * so onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog; a
     * null or empty value hides its whole section. trackInfoScrollY is the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 shows. It is saved as a parcelable, so
     * when the system restores the managed dialog after recreation, onPrepareDialog(3) finds the
     * item again and restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose info lookup ended with error -1 or -3. hasNewHtml returns false
     * for it, so a later request for the same stream shows the info dialog with empty stream data
     * instead of fetching again. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio270975_PlaylistManager must load
     * or expand. Then the playlist arrives only by broadcast, onStop saves it, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next onServiceConnected or setupAdapter call starts track 0 once and clears
     * the flag. onCreate always clears it.
     */
    private boolean needsAdapterRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when onCreateOptionsMenu leaves it in the menu.
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * replays it when this is true. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable, because
     * only an expandable playlist can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The OK button and cancel clear it, and onSaveInstanceState
     * stores it so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After onServiceConnected adopts the service's list this can
     * be the very object the service plays, so index and mode changes made here are then seen by
     * the service too.
     */
    private Playlist playlist;
    private CacheListener cacheLoader;
    /**
     * The view fields below are looked up lazily with findViewById. onStop clears trackTitleView
     * and seekBar so the next start finds them again, and a null trackTitleView also tells
     * updateSeekBar to refill the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId = -1;
    /**
     * Also parked by requestWriteSettingsPermission and read back by onActivityResult and
     * onRequestPermissionsResult, which carry an action across the system permission and settings
     * screens.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, with its text replaced on each call.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which onCreate calls before any control is tinted.
     * primaryColor marks active states and secondaryColor inactive ones in the shuffle and repeat
     * indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called for playback, before the connection
     * arrives, so onStart and playTrackAt do not bind twice. onStop unbinds when either flag is
     * set, which also releases a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and the share action: an entry is added in
     * onCreateTrackContextMenu, and acted on in onContextItemSelected, only while its flag is
     * true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the track
     * info paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    //ServiceConnection objects for connecting to the AudioService and AudioCacheService
    private ServiceConnection playbackConnection =
            new ServiceConnection() {
                // On connection the screen first refreshes the seek bar, then reconciles its
                // playlist with the service's, then redraws the indicators from the stored modes.
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    // Runs before any playlist reconciliation, so the seek bar reflects the
                    // service as it was when connected.
                    Audio270975.this.updateSeekBar();
                    // A paused service blinks the time label, as a Paused broadcast does.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                    // If the service already holds a non-empty list with the same tracks, the
                    // screen adopts the service's object so both share one current index and
                    // state. A non-empty list with other tracks is left alone and keeps playing.
                    // Only a missing or empty service list receives this screen's playlist.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSameList(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // After every handover startPosition is reset to 0 and auto-resume is
                            // switched off, so the service does not continue at an old position.
                            audioService.setPlaylist(Audio270975.this.playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }

                        // A start requested before the service existed is carried out here, once,
                        // by playing track 0.
                        if (needsAdapterRefresh) {
                            Audio270975.this.playTrackAt(0);
                            needsAdapterRefresh = false;
                        }
                    }
                    // The indicators are read from the stored preferences, not from the service,
                    // so they match what the menu and buttons toggle.
                    updateShuffleIndicator(Audio270975.this.getShuffleMode());
                    updateRepeatIndicator(Audio270975.this.getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared; audioService keeps its reference until onDestroy,
                    // so callers that check it for null can still reach a service that has gone
                    // away.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheServiceBound = true;
                    // Selects this screen's own cache data file in the shared cache service, so
                    // cache entries are kept apart per screen.
                    audioCacheService.switchCache("Audio270975_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    cacheServiceBound = false;
                    // cacheLoader is dropped when the cache service goes away.
                    cacheLoader = null;
                }
            };

    // Toggles the visibility of the current time indicator
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Without a time label a tick changes nothing, not even blinkVisible,
                            // so blinking resumes in step once the label exists. Callers that stop
                            // the blink make the label visible themselves.
                            if (currentTimeView != null) {
                                if (blinkVisible) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }

                                blinkVisible = !blinkVisible;
                            }
                        }
                    }
            );

    /**
     * Polls the service for its position once per second while it is playing. It re-posts itself
     * only while isPlaying() holds, so a pause ends the loop, and updateSeekBar restarts it when
     * playback resumes.
     */
    private Runnable seekUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (Audio270975.this.audioService != null) {
                        if (seekBar != null) {
                            int pos = Audio270975.this.audioService.getPosition();
                            // A position of -1 means the service has none; the label then shows
                            // 0:00.
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                Audio270975.this.setCurrentTime(TimeFormatter.format(pos));
                            } else {
                                seekBar.setProgress(pos);
                                Audio270975.this.setCurrentTime("0:00");
                            }

                            if (Audio270975.this.audioService.isPlaying()) {
                                seekBar.postDelayed(Audio270975.this.seekUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the share text for one item inside the listening_to string. For example, title
     * "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)", followed by a
     * space and the URL when the item shows its URL. With no title only the URL is used. A null
     * item, or one with neither title nor URL, gives an empty string, left unwrapped.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year are joined by commas in that order, and a missing field
                // drops out with its comma; for example no artist, album "Live" and year "2001"
                // give "Song (Live, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }

                    s += ")";
                }

                // A link item also carries its URI, after one space when title text comes before
                // it, as in "Song (Band) " followed by the URI.
                if (item.isLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            } else {
                String url = item.uri;
                s = "";
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return s.length() > 0 ? this.getString(R.string.listening_to, s) : s;
    }

    /**
     * Performs the ringtone, notification or alarm action once WRITE_EXTERNAL_STORAGE is granted.
     * requestCode 1, 2 or 3 selects the action, and index is the playlist position. Both are
     * parked in pendingRequestCode and pendingTrackIndex until the permission callback; -1 in
     * either means nothing is pending.
     */
    private void requestStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user's
            // answer in a yes/no dialog. Yes requests the permission, and No or cancel clears the
            // parked values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio270975.this.pendingRequestCode = -1;
                                Audio270975.this.pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code is passed on, so the result comes back
                                // to onRequestPermissionsResult with the same code 1, 2 or 3 and
                                // the parked index.
                                ActivityCompat.requestPermissions(Audio270975.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                Audio270975.this.pendingRequestCode = -1;
                                Audio270975.this.pendingTrackIndex = -1;
                                break;
                        }

                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, listener, cancelListener);
            } else {
                // The parked values stay set until onRequestPermissionsResult reads and clears
                // them.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Already granted, so the action runs at once. Request code 3 maps to type 4, the
            // alarm value getRingtoneTypeName accepts; passing 3 there would throw.
            switch (requestCode) {
                case 1:
                    this.setAsRingtoneOrSound(index, 1);
                    break;

                case 2:
                    this.setAsRingtoneOrSound(index, 2);
                    break;

                case 3:
                    this.setAsRingtoneOrSound(index, 4);
                    break;

                default:
                    break;
            }

            // Cleared here because no permission callback will follow this path.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge as the age
     * limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.galrimex.dj.soda.Audio270975.PlaylistManager.action.LOAD",
                null,
                this,
                Audio270975_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270975_playlist.json");
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with stream info by the live stream lookup, or with TrackInfo2.empty() when no fetch
     * is made. The task and pending item are cleared first, so a recreation after this point does
     * not restart the lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            // The dialog work is posted to the activity's handler, so it runs on the thread that
            // created the activity even when this method is called from elsewhere.
            handler
                    .post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String lineSeparator = System.getProperty("line.separator");

                            // Stream statistics are shown only for real info; null or
                            // TrackInfo2.empty() gives just the title. A non-empty stream name goes
                            // two line breaks below the title.
                            if (info != null && info != TrackInfo2.empty()) {
                                if (info.getSongTitle().length() > 0) {
                                    Audio270975.this.trackInfoTitle = item.title +
                                            lineSeparator + lineSeparator + info.getSongTitle();
                                } else {
                                    Audio270975.this.trackInfoTitle = item.title;
                                }
                                // Any non-zero status counts as online. The statistics become five
                                // lines of stream text: status, current and unique listeners,
                                // peak, maximum and bitrate.
                                String strOnline = info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);
                                String strListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                                String strPeakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                                String strMaxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                                String strBitrate = getString(R.string.metadata_bitrate, info.bitrate);
                                Audio270975.this.trackInfoShoutcast = strOnline + lineSeparator + strListeners + lineSeparator + strPeakListeners + lineSeparator + strMaxListeners + lineSeparator + strBitrate;
                            } else {
                                Audio270975.this.trackInfoTitle = item.title;
                                Audio270975.this.trackInfoShoutcast = "";
                            }

                            // Streams have no artist, album or year here, so those fields are
                            // blanked and their sections are hidden by onPrepareDialog.
                            Audio270975.this.trackInfoArtist = "";
                            Audio270975.this.trackInfoAlbum = "";
                            Audio270975.this.trackInfoYear = "";
                            Audio270975.this.trackInfoDescription = item.description;
                            Audio270975.this.trackInfoScrollY = 0;
                            Audio270975.this.showingTrackInfo = true;
                            // Dialog 2 is filled from the fields set above by onPrepareDialog,
                            // which runs on every showDialog.
                            showDialog(2);
                            Audio270975.this.hasNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * The shuffle icon is tinted with primaryColor while shuffling and with secondaryColor
     * otherwise; a missing indicator view is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Updates the screen's playlist, the service's playlist, the indicator, the stored preference
     * and the toast, in that order. The preference matters most, because getShuffleMode reads it
     * first and it survives restarts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service may hold this very instance, adopted in onServiceConnected. In that
                // case it was just shuffled above, and hasSameOrder skips a second, different
                // shuffle. Only a separate copy is shuffled on its own here.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // Both modes live in this preferences file, which getShuffleMode and getRepeatMode read.
        // commit writes synchronously, so the value is stored before the method returns.
        SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null to change the mode silently; button callers pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint: secondary when off, primary when on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its own setRepeatMode call; the
     * service's playlist object is not touched directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant passed to
     * onClick; the cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this screen's tracks; for example, if the service plays another list, this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrentPlaylist = playing && this.isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URL recorded as failed, true for any other URL.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * From Android M on, writing system settings needs the user to allow it on the system settings
     * screen. This asks first, then opens that screen for this package with request code 50, and
     * onActivityResult continues the parked action.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen show the entry for
                                // this app directly.
                                intent.setData(Uri.parse("package:com.galrimex.dj.soda"));
                                Audio270975.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        this.showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the current track when both hold the same tracks
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the receivers call this, this.playlist already refers to loadedPlaylist, so
                // this compares the service's list with the one just loaded. If they match, the
                // index search is skipped and only the state and handover follow.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameList(loadedPlaylist)) {
                        // A service list with other tracks is left playing, and the loaded list is
                        // not handed over.
                        return;
                    }

                    // The service's own index is trusted only if the item there is the track the
                    // service reports as current. Otherwise the current item is searched in the
                    // loaded list, first as an item and then by URI; for example, a track at index
                    // 3 of the old list that sits at index 5 of the new one gives index 5.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(matchIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchIndex = loadedPlaylist.indexOf(currentItem);
                            if (matchIndex == -1) {
                                matchIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }

                    // A failed search leaves -1, which is not a valid index, so the loaded list
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(matchIndex)) {
                        loadedPlaylist.setCurrentIndex(matchIndex);
                    }
                }

                // The service's playback state is copied so savePlaylistState stores what the
                // service is really doing.
                loadedPlaylist.playerState = this.audioService.getState();
            }

            // startPosition is reset to 0 whenever a playlist is handed over, here and at every other
            // setPlaylist call.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * An argument of -1 means no color was supplied, so the primary color is taken from the text
     * color of the toolbar theme, if that theme exists. Any other value, such as the title color
     * from onToolbarSwatchReady, is used as it is.
     */
    private void applyThemeColors(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = newPrimaryColor;
        }

        // The secondary color starts equal to the primary and is replaced by a color the theme
        // derives from the primary, so without a toolbar theme both are the same.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for type 1, that the device is a phone.
     * Each failure shows its own toast; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        String saveState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(saveState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the phone ringtone, which is refused on devices without telephony.
                    if (!this.isCellularPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder goes with the item, so the service can find files that are stored
                    // relative to the playlist folder.
                    String folder = this.playlist.folder;
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        TextView view = this.totalTimeView;
        if (view != null) {
            view.setText(text);
        }

    }

    /**
     * Makes index current in the screen's playlist, hands the playlist to the service and starts
     * the service with that track index. startService keeps the service running beyond the
     * binding, and binding with the same intent follows when no connection exists yet.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so nothing starts before setupAdapter has attached
        // one; an out-of-range index gives no item and no playback.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes updateSeekBar refill the title from the service's
            // now-playing text.
            this.trackTitleView = null;
            // When no connection exists yet, the bind delivers onServiceConnected, which refreshes
            // the seek bar; otherwise it is refreshed here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        TextView view = this.currentTimeView;
        if (view != null) {
            view.setText(text);
        }

    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only types 1, 2 and 4 and throws for anything else, so callers must map request code
     * 3 to type 4 first.
     */
    private String getRingtoneTypeName(int mediaType) {
        String result;
        switch (mediaType) {
            case 1:
                result = this.getString(R.string.ringtone);
                break;

            case 2:
                result = this.getString(R.string.notification_sound);
                break;

            case 4:
                result = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }

        return result;
    }

    /**
     * statusText is recorded before the view is looked up, so it is saved in instance state even
     * when the title view does not exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        TextView view = this.trackTitleView;
        if (view != null) {
            view.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which saves the
     * result because SAVE_AFTER_EXPANDING is set. The answer comes back as PLAYLIST_EXPANDED, or
     * as ERROR with an expanding status, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.galrimex.dj.soda.Audio270975.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio270975_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio270975/playlist_753256_495624_270975";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The empty playlist, carrying key, modes and owner, is handed over through a static
        // setter rather than the intent, so it must be set before startService runs.
        Audio270975_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270975_track_files);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270975_track_titles);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270975_track_descriptions);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270975_track_types);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270975_playlist.json");
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu does not exist yet, the animation is only marked and replayed in
        // onCreateOptionsMenu.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist. It then
     * scrolls to the row position saved by savePlaylistState, and carries out a pending start of
     * track 0.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio270975);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // This is the activity's own preferences file, separate from the shared file that
            // holds the modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.needsAdapterRefresh && this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                // The && binds tighter than the ||, so track 0 starts when the service is stopped,
                // or when it is paused on a different list. A service paused on this same list is
                // left paused.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrackAt(0);
                }

                this.needsAdapterRefresh = false;
            }

        }
    }

    /**
     * The stored preference wins. Because the stored default is OFF's name, valueOf always gets a
     * name, and the fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored value must be a RepeatMode constant name, as setRepeatMode writes it with
            // name(); any other string makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with the PLAYLIST_MODE key, a SEQUENTIAL default and the same
     * rule that the stored string must be a constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.galrimex.dj.soda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for setupAdapter to
     * scroll back to. It also stores the playlist's player state and current track.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Despite its name, this asks only whether the service holds a list with the same tracks as
     * this screen; it is true even when the service is paused or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no user permission exists for this, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager
     * counts as a phone.
     */
    private boolean isCellularPhone() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it marks the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the pending mark in both cases, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call. It is enabled only while the service holds this
     * screen's tracks, and a track that is not prepared yet just shows progress 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // The maximum is the service's duration, and the title is taken from the service
                // only when the title view was cleared, for example by playTrackAt.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int curPos = this.audioService.getPosition();
                    if (curPos != -1) {
                        this.seekBar.setProgress(curPos);
                        this.setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop; the loop ends by itself at the first
                    // tick after playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        // Only drags by the user seek, and the service check is repeated at event
                        // time because the service may have switched lists since the listener was
                        // installed.
                        if (fromTouch && Audio270975.this.audioService != null) {
                            if (Audio270975.this.isServicePlayingPlaylist()) {
                                Audio270975.this.audioService.seekTo(progress);
                            }

                            Audio270975.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // The buttons follow the playing flag, which updatePlayPauseButtons combines with
                // the playlist check again.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write the
     * JSON file; the PLAYLIST_SAVED answer needs no reaction.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galrimex.dj.soda.Audio270975.PlaylistManager.action.SAVE",
                null,
                this,
                Audio270975_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME", "Audio270975_playlist.json");
        Audio270975_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as a row that is no longer bound, starts nothing.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the track position;
        // onContextItemSelected reads both back. The ringtone entry appears only on phones,
        // matching the check in setAsRingtoneOrSound.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio270975_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the settings-write screen opened by requestWriteSettingsPermission. The
        // result code is not consulted; the permission is read again, and when it is granted a
        // parked action moves on to the storage step, otherwise the parked values are dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the screen's playlist to the service and starts its current track, so
            // pressing play always switches the service to this list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index is sent as it is; 0 is used only when there is
                    // no playlist.
                    int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the screen's current index moves and the rows are redrawn, without starting
                // playback.
                if (this.isServicePlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. -1 and unknown groups are
        // passed to the superclass.
        int pos = item.getItemId();
        boolean handled;
        if (pos != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 run the permission chain: with settings-write allowed they go
                // straight to the storage step, otherwise to the settings screen first. Both steps
                // park the request code and position.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, pos);
                        } else {
                            this.requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, pos);
                        } else {
                            this.requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, pos);
                        } else {
                            this.requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;

                // Sharing falls back to "listening to" plus the app name when the track gives no
                // text; the chooser is started only when an intent was built.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(pos);
                            if (audio != null) {
                                String body = this.describeTrack(audio);
                                // An empty text here means the item has neither title nor URI.
                                if (body.length() == 0) {
                                    body = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                // Only the item is stored before dialog 3 is shown; onPrepareDialog(3) starts the
                // actual lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(pos);
                        if (audio != null) {
                            audio.type.isLiveStream();
                            this.pendingTrackInfoItem = audio;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads and plays, group 12 only downloads. Both skip items that are
                // not cacheable or are live streams, and without a bound cache service they send
                // the same request as an intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(pos);
                        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audio.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(pos);
                        if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audio.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audio = this.playlist.getItem(pos);
                        if (audio != null) {
                            this.audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both simply play the selected track.
                case 14:
                    this.playTrackAt(pos);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15:
                    this.playTrackAt(pos);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean same = this.playlist.isSameList(this.audioService.getPlaylist());
                        // Pause, stop and rewind act only when the service holds the same tracks
                        // and the position is the current track.
                        boolean isCurrentTrack = same && this.playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean same = this.playlist.isSameList(this.audioService.getPlaylist());
                        boolean isCurrentTrack = same && this.playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;

                // Rewind seeks the service to 0 only for the current track of this same list. Any
                // track's cache position is reset to 0 when the cache service is bound, and the
                // rows are redrawn only when something was changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean same = this.playlist.isSameList(this.audioService.getPlaylist());
                        boolean updated;
                        boolean isCurrentTrack = same && this.playlist.isCurrentIndex(pos);
                        if (isCurrentTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setIndex(this.playlist.getItemUri(pos), 0);
                            }

                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setIndex(this.playlist.getItemUri(pos), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file, directly or by intent to the cache service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(pos);
                        if (audio != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent("com.galrimex.dj.soda.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", audio.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return here, skipping the handled flag below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the layout is in place before any findViewById below.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio270975_activity_title);
        // The control bar is a stub inflated here with the music_controls layout; NO_ID keeps the
        // inflated view's own id.
        ViewStub controlsHolder = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsHolder != null) {
            controlsHolder.setLayoutResource(R.layout.music_controls);
            controlsHolder.setInflatedId(View.NO_ID);
            if (controlsHolder.inflate() == null) {
                controlsHolder.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout; it is used without a null check here and
        // in playTrackAt.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the app name id as not yet resolved.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored. The track info fields come back so that
        // dialogs restored by the system can be refilled, and gettingTrackInfo records whether a
        // lookup or an info dialog was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackInfoItem != null || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsAdapterRefresh = false;
        // While the manager service is busy, no new load or build starts here; the screen waits
        // for its broadcast instead.
        if (!Audio270975_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio270975_track_types, R.array.Audio270975_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 86400000 milliseconds, that is 24 hours, normally, and 0 while
                // a track info dialog is open or pending.
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the stored modes, and shown without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio270975/playlist_753256_495624_270975";
                Playlist.PlaylistBuilder withResources = builder.withResources(this, R.array.Audio270975_track_files, R.array.Audio270975_track_titles, R.array.Audio270975_track_descriptions, R.array.Audio270975_track_types);
                withResources.creationMode = Playlist.CreationMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.ownerClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy the flags are derived again; after
            // recreation they were already restored from saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio270975_track_types, R.array.Audio270975_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already under way gets its refresh animation back.
            if (Audio270975_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            this.displayRotation = disp.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info dialog. As a managed dialog it is created once and
            // reused, so onPrepareDialog refills its view every time it is shown.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Dialog 3 is the indeterminate progress shown while info is fetched.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next
                // showDialog(3) creates a new one and onPrepareDialog starts a fresh lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio270975.this.trackInfoTask != null) {
                            Audio270975.this.trackInfoTask.cancel(true);
                            Audio270975.this.trackInfoTask = null;
                            Audio270975.this.pendingTrackInfoItem = null;
                            Audio270975.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareActionEnabled) {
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

        // The refresh item exists only for expandable playlists, and an animation requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The task is cancelled and the pending item cleared, so no lookup result reaches the
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        // A blink still running would keep posting ticks that hold this activity.
        this.blinker.stop();
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The current-track item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to it in setupAdapter.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they pass
            // to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String text = "";
                // What the service is playing comes first, but a title equal to the no-track
                // placeholder is not shared. Otherwise the playlist's current track is described.
                // If the text is still empty, the app name is shared.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + playingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode has been set.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the row position is stored whenever the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View heading;
                View line;
                // An empty title shows the track_has_no_title string instead.
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description each have a heading, a
                // divider line and a text view that are shown together when their value is
                // non-empty and hidden together otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new description text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio270975.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch that fills dialog 2. Live streams go to
            // HtmlTrackInfoTask, assets to AssetInfoTask with an opened file descriptor, and
            // everything else to FileMetadataTask. Streams report through onTrackResult to
            // showTrackInfo.
            final AudioItem target = this.pendingTrackInfoItem;
            // With no pending item, as after a recreation where none was saved, there is nothing
            // to fetch and the dialog is removed.
            if (target != null) {
                if (target.type.isLiveStream()) {
                    if (this.hasNewHtml(target.uri)) {
                        this.pendingTrackInfoItem = target;
                        HtmlTrackInfoTask.TrackCallback listener = new HtmlTrackInfoTask.TrackCallback() {
                            @Override
                            public void onTrackResult(TrackInfo2 info) {
                                Audio270975.this.showTrackInfo(target, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // -1 and -3 mark the URL as failed; -2 may pass on a retry.
                                if (code == -1 || code == -3) {
                                    Audio270975.this.lastBadHtml = url;
                                }
                                Audio270975.this.trackInfoTask = null;
                                Audio270975.this.pendingTrackInfoItem = null;
                                Audio270975.this.removeDialog(3);
                                Toast.makeText(Audio270975.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        // The task is stored so the progress dialog's cancel and onDestroy can
                        // stop it.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{target.uri});
                    } else {
                        this.showTrackInfo(target, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = target;
                    InfoListener listener = new InfoListener() {
                        @Override
                        public void onInfo(TrackInfo info) {
                            // A file or asset result fills artist, album and year from the
                            // TrackInfo, or blanks them when it is null; the stream section stays
                            // empty.
                            Audio270975.this.trackInfoTask = null;
                            Audio270975.this.pendingTrackInfoItem = null;
                            Audio270975.this.removeDialog(3);
                            Audio270975.this.trackInfoTitle = target.title;
                            Audio270975.this.trackInfoArtist = info != null ? info.artist : "";
                            Audio270975.this.trackInfoAlbum = info != null ? info.album : "";
                            Audio270975.this.trackInfoYear = info != null ? info.year : "";
                            Audio270975.this.trackInfoShoutcast = "";
                            Audio270975.this.trackInfoDescription = target.description;
                            Audio270975.this.trackInfoScrollY = 0;
                            Audio270975.this.showingTrackInfo = true;
                            Audio270975.this.showDialog(2);
                        }
                    };
                    if (target.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String url = target.uri;
                            // A lookup restored after rotation can run before an expandable
                            // playlist has loaded; its folder is always the key the screen builds
                            // its playlist under.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio270975/playlist_753256_495624_270975";
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // the URI as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio270975.this.showTrackInfo(target, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{target.uri});
                    }
                }
            } else if (this.handler != null) {
                // Removal is posted, so it runs after this prepare call has returned.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio270975.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items in the shuffle and repeat submenus are checked from the stored modes
        // each time the menu is shown.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu modeMenu = shuffle.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem item = modeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Any repeat mode the switch does not list checks the off item.
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu modeMenu = repeat.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = modeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackIndex holds the track position parked by requestStoragePermission, and
        // request code 3 again maps to alarm type 4. A denial or an empty result does nothing. The
        // pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. After an expansion the playlist is expanded
        // again, after a save it is reloaded with the 24-hour limit, and any other status changes
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio270975_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup is in progress, so onCreate restores null
        // otherwise.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        // The key is spelled "LastBad7Html" and must match the one read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound only when neither bound nor binding, so a start during a
        // pending bind does not bind a second time.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.galrimex.dj.soda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop; the two calls must
        // stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so exactly one registration exists per started period.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.broadcast.STATE_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrimex.dj.soda.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrimex.dj.soda.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever is already bound; the connection callback refreshes
        // it again when binding completes.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio270975_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // Either flag means a bind was made, so the connection is unbound even if it never
        // completed.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unbound without a flag check, relying on the unconditional bind in onStart.
        this.unbindService(this.cacheConnection);

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The view references are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color; the control bar background then stays as it is.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The title color becomes the primary tint of the controls, or -1 makes applyThemeColors
        // use the theme.
        this.applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrimex.dj.soda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's answers into screen updates: a loaded or expanded list replaces the
     * playlist, a missing saved list triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usingServicePlaylist;
            if ("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // list or held the old tracks. In that case the service is switched to the new
                // list below.
                usingServicePlaylist = Audio270975.this.audioService != null &&
                        (Audio270975.this.audioService.getPlaylist() == null ||
                                Audio270975.this.audioService.getPlaylist().isSameList(Audio270975.this.playlist));
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode currentRepeat = Audio270975.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffle = Audio270975.this.getShuffleMode();
                Playlist loadedPlaylist = Audio270975_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio270975.this.playlist = loadedPlaylist;
                    Audio270975.this.playlist.repeatMode = currentRepeat;
                    Audio270975.this.playlist.shuffleMode = currentShuffle;
                    // syncServicePlaylist can itself hand the list to the service, moving the
                    // current index onto the service's current track.
                    Audio270975.this.syncServicePlaylist(Audio270975.this.playlist);
                    Audio270975.this.setupAdapter();
                    Audio270975.this.updateShuffleIndicator(Audio270975.this.getShuffleMode());
                    Audio270975.this.updateRepeatIndicator(Audio270975.this.getRepeatMode());
                    // A loaded list is saved again right away.
                    Audio270975.this.savePlaylist();
                    if (usingServicePlaylist) {
                        // startPosition is reset to 0 with each handover.
                        Audio270975.this.audioService.setPlaylist(Audio270975.this.playlist);
                        Audio270975.this.audioService.startPosition = 0;
                    }

                    Audio270975.this.updateSeekBar();
                    // A service paused on this list makes the time label blink, as a Paused
                    // broadcast would.
                    if (Audio270975.this.audioService != null && Audio270975.this.isServicePlayingPlaylist() &&
                            Audio270975.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio270975.this.blinker != null) {
                            Audio270975.this.blinker.start();
                        }
                    }
                }
            } else if ("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is rebuilt from resources.
                Audio270975.this.expandPlaylist();
            } else if ("com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the list is not saved here, because the manager
                // saves after expanding, and the refresh animation is stopped even when no
                // playlist came back.
                usingServicePlaylist = Audio270975.this.audioService != null &&
                        (Audio270975.this.audioService.getPlaylist() == null ||
                                Audio270975.this.audioService.getPlaylist().isSameList(Audio270975.this.playlist));
                Playlist.RepeatMode currentRepeat = Audio270975.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffle = Audio270975.this.getShuffleMode();
                Playlist loadedPlaylist = Audio270975_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio270975.this.playlist = loadedPlaylist;
                    Audio270975.this.playlist.repeatMode = currentRepeat;
                    Audio270975.this.playlist.shuffleMode = currentShuffle;
                    Audio270975.this.syncServicePlaylist(Audio270975.this.playlist);
                    Audio270975.this.setupAdapter();
                    Audio270975.this.updateShuffleIndicator(Audio270975.this.getShuffleMode());
                    Audio270975.this.updateRepeatIndicator(Audio270975.this.getRepeatMode());
                    if (usingServicePlaylist) {
                        Audio270975.this.audioService.setPlaylist(Audio270975.this.playlist);
                        Audio270975.this.audioService.startPosition = 0;
                    }
                }

                Audio270975.this.stopRefreshAnimation();
            } else if (!"com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.dj.soda.Audio270975.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name; only ERROR_EXPANDING needs a
                // reaction.
                String stateName = intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio270975.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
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
     * Keeps the controls in step with broadcasts from AudioService; every broadcast is ignored
     * while the service holds a list other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check is made per broadcast, so a service that has switched lists stops updating
            // this screen at once.
            if (Audio270975.this.isServicePlayingPlaylist()) {
                if ("com.galrimex.dj.soda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
                    intent.getIntExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                    // The state extra must be an AudioService.PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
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

                            setCurrentTime("0:00");
                            break;

                        // Stopped resets progress and time, shows play and stops the blink. It
                        // clears the title unless the title already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio270975.this.findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A title that already reads no_track is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing calls updateSeekBar, which also restarts the one-second polling
                        // loop.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blink; the Preparing, Playing and
                        // Stopped cases stop it and make the label visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.dj.soda.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates reach the bar only after updateSeekBar has found it.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A real text is blanked while the
                    // service is stopped and the title does not read no_track; for example, a late
                    // title arriving after Stopped leaves the title empty.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if (!"com.galrimex.dj.soda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.dj.soda.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED needs no reaction.
                    String errorMessage = intent.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background to bring the cache entries in line with playback. It
     * returns whether any entry changed, and onPostExecute redraws the rows only then.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * doInBackground dereferences this without a check, so it must be assigned before execute.
         */
        Audio270975 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used as the playing
                    // item, so no row matches it.
                    AudioItem playingItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameTrack(playingItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // The downloaded flag is cleared unless the cache is enabled and the
                                // cached file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.isCachedFilePresent(url))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream items start
                                // downloading.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playingPlaylist || !playing)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this list is reset to STOPPED; for example, when the
                                    // service moves to track 4, track 3's entry becomes STOPPED
                                    // here.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays it, and to PAUSED while it is paused; a stopped
                            // service leaves it unchanged.
                            if (playingPlaylist && playing) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.contains(url)
                                    && this.activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && this.activity.isCachedFilePresent(url))) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
                changed = false;
            }

            // The flag is boxed because the task is typed with Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * No redraw after a cancel or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * False when the cache service is unbound or the URL is null or empty; otherwise it checks
     * whether a file exists at the path the cache service reports for the URL.
     */
    private boolean isCachedFilePresent(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getPath(url)).exists();
    }
}
