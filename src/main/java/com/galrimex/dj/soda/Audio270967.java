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
 * Acts as its own click listener for the player buttons and as the adapter's listener for row taps
 * and row context menus, so every user action on the screen arrives at a method of this class.
 */
public class Audio270967 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes are ignored. Any other index goes to playTrackAt, which still plays
        // nothing unless the adapter has an item at that position and the service is connected.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                // A null item still gets the ringtone, notification, alarm and share entries under
                // the generic header, but no track-info entry, because that entry needs the item's
                // data.
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs the flag and a phone radio; hasTelephony also counts a
                // device with no TelephonyManager as having one, so only PHONE_TYPE_NONE hides it.
                if (showRingtoneOption && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * trackInfoTask is the running lookup, kept so the progress dialog's cancel and onDestroy can
     * stop it. pendingTrackItem is the track being looked up; it is saved in the bundle so that a
     * lookup cut short by recreation can start again from onPrepareDialog.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * Ids for the managed dialogs created in onCreateDialog and shown with showDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Bundle keys for the track-info state written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the uri of the last live stream whose status page failed with code -1 or -3.
     * isNewBadHtml compares against it so that uri is not requested again. It is volatile because
     * it is written from a task callback and read on the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the info dialog is open. The OK button and cancel clear it. onPrepareDialog fills
     * views only when it is set, and onCreate treats a saved true as a dialog being restored.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the info dialog. A null or empty value hides that section's heading, divider
     * and text. All of them are saved to and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState
     * and applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, even if the title view was missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether to blank the title when
     * playback stops.
     */
    private String statusText;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its child views. Each new dialog replaces it.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The OK button and the cancel path both clear the flag, so a
                                // later save does not record the dialog as open and a recreated
                                // screen does not bring it back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate, because none of the lookups report progress; cancelling it is the
                // only way for the user to abort a lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels the task and clears both fields so no late callback finds a
                        // pending item. removeDialog drops the dialog instance so the next lookup
                        // gets a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the dialog is not meant to be open or its view has not been
                // inflated, which leaves the views as they were.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title still shows a line, using the track_has_no_title
                        // string, so the dialog never has a blank header.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section is a heading, a divider line and a text view that are
                    // shown or hidden together. Any of the three that the layout lacks is skipped,
                    // and the other sections below follow the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored only when the description, the section that
                            // can grow long, is shown. Posting it runs the scroll after the
                            // pending layout pass for the new text rather than against the old
                            // layout.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                // The item is captured in a final local so the callbacks below show the track that
                // started the lookup, even if pendingTrackItem is cleared or replaced meanwhile.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams get their info from an HTML status page through
                    // HtmlTrackInfoTask. If the uri is the one that last failed hard, no request
                    // is made and the dialog opens at once with TrackInfo2.empty(), which shows
                    // only the title and description.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            // Keeps the item marked as pending while the task runs, so a save
                            // during the lookup stores it for a restart.
                            pendingTrackItem = trackItem;
                            HtmlTrackInfoTask.TrackCallback listener =
                                    new HtmlTrackInfoTask.TrackCallback() {
                                        @Override
                                        public final void onTrackResult(TrackInfo2 info) {
                                            // Success goes through showTrackInfo, which posts the
                                            // switch from the progress dialog to the info dialog
                                            // onto the handler.
                                            showTrackInfo(trackItem, info);
                                        }

                                        @Override
                                        public final void onError(String url, int code) {
                                            // -1 and -3 mark the uri as failed; -2 may pass on a retry.
                                            if (code == -1 || code == -3) {
                                                lastBadHtml = url;
                                            }
                                            // On any error code the pending state is cleared and
                                            // the progress dialog removed before the toast, so a
                                            // later save does not restart the failed lookup.
                                            trackInfoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            Toast.makeText(Audio270967.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    };
                            // Stored in trackInfoTask before execute so cancelling the progress
                            // dialog or destroying the screen can stop it.
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        // Files and assets are read for tag metadata instead; both paths use the
                        // same listener.
                        pendingTrackItem = trackItem;
                        final InfoListener listener =
                                new InfoListener() {
                                    @Override
                                    public final void onInfo(TrackInfo info) {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                };
                        // Assets are opened through the AssetManager as a file descriptor; other
                        // uris are passed as strings to FileMetadataTask.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileUri = trackItem.uri;
                                // Asset tracks are stored relative to the playlist folder. An
                                // empty or null folder means the uri is used as the asset path
                                // unchanged, e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
                                // A lookup restored after rotation can run before an expandable
                                // playlist has loaded; its folder is always the key the screen
                                // builds its playlist under.
                                String assetFolder = playlist != null ? playlist.folder : "Audio270967/playlist_753256_495624_270967";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileUri = assetFolder + "/" + fileUri;
                                }
                                // openFd throws IOException when the path cannot be opened as an
                                // uncompressed asset, which leads to the catch block below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException ioe) {
                                // On failure the dialog still opens, with just the title and
                                // description. The dialog switch is posted, so it happens after
                                // this prepare call returns rather than inside it.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            showTrackInfo(trackItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With nothing pending, such as a progress dialog shown with no track queued,
                    // the dialog is simply removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the task and the pending item at once, so a save made before the posted step runs
     * does not restart the lookup. The UI changes are posted because this can be reached from task
     * callbacks as well as from onPrepareDialog.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // handler was built while the activity was constructed, so the runnable runs on that
            // thread's looper, the UI thread, where dialogs may be changed.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets every trackInfo field from the playlist item and the HTML result. Artist, album and
     * year are always cleared here because the HTML result does not carry them.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by identity. An empty result gets the plain title and no
        // shoutcast section.
        if (info != null && info != TrackInfo2.empty()) {
            // When the page gives a song title, it goes below the item title after a blank line:
            // item "Station" and song "Tune" give "Station", an empty line, then "Tune".
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // status is treated as a flag: any non-zero value shows the online status. The
            // listener counts and bitrate are formatted into separate lines.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // These three are cleared in both branches, so a previous track's tag data cannot leak
        // into a stream's dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * A null uri is never new. With lastBadHtml "u1", the uri "u1" gives false and "u2" gives
     * true; while lastBadHtml is null, every non-null uri gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Bundle keys for the refresh-progress and expandable-playlist flags.
     */
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * -1 until onCreate looks up the app-name id, which the share fallbacks use.
     */
    int appId = -1;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu then
     * expands the refresh item and showRefreshAction clears the flag again.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept at all; it is turned on for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Action code (1 to 3) and track index waiting on a permission step; -1 in both means nothing
     * is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made lazily in showToastIfAny and reused, so consecutive status messages share one toast.
     */
    private Toast statusToast = null;

    /**
     * The list this screen shows. It can be replaced by the service's own instance when both hold
     * the same list, or by the list the playlist manager loads or expands.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Tints for the control icons and texts. applyToolbarColors recomputes both from the theme or
     * the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded by the
     * playlist manager instead of built directly from resources.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;

    /**
     * serviceBound is set only when the connection arrives. bindRequested is set before binding,
     * so onStart does not bind twice while a connection is still pending and onStop unbinds even
     * if it never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Connects the local playlist and UI to the player service once binding completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service is reached through the binder's serviceReference, which gives this
            // screen direct method calls into it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar could not be set up before a service existed, so it is refreshed as
            // soon as one is bound.
            updateSeekBar();

            // A paused service shows its state by blinking the current-time text.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no tracks, it takes this screen's list starting at position 0
            // without auto-resume. If it already plays the same list, this screen adopts the
            // service's instance and gives it to the adapter, so the highlighted row and state
            // match what is playing. A different list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the service, so all
            // screens share one setting.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection state; cacheService stays null until bound, and helpers such as
     * isCached depend on it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheListener cacheLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file as soon as it connects.
            cacheService.switchCache("Audio270967_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Clears the bound flag and cacheLoader; cacheService keeps its last reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because showRefreshAction and hideRefreshAction can
        // only expand or collapse it once the menu exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Built while the activity is constructed, so posts run on the UI thread; it carries the
     * dialog switches that task callbacks trigger.
     */
    private final Handler handler = new Handler();

    /**
     * Feature switches for the context-menu entries and the share action; the code here only reads
     * them, so all stay true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Each run flips the current-time text between visible and invisible to signal a pause. It is
     * started on Paused and stopped, with the text forced visible, on every other state change.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Reads the service position, moves the seek bar and time text, and posts itself again after
     * 1000 ms only while the service is playing, so it stops by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only with a bound cache service, a non-empty uri and a file that exists at the path the
     * service maps that uri to.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state on
     * a background thread. It returns whether any record changed, and onPostExecute then refreshes
     * the rows.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio270967 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                // With a player service the pass also corrects play statuses; without one, only
                // the downloaded flags are checked, in the branch below.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the player is on another list, an empty item is used so no track here
                    // counts as current.
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int tracks = activity.playlist.size();
                    // Checks isCancelled on every track, so a cancel from onStop ends the loop at
                    // the next item.
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The downloaded mark is dropped when caching is off or the file
                                // is gone. For example, downloaded true with caching on and no
                                // file on disk clears it, while the same record with the file
                                // present keeps it.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status cacheState = cacheItem.state;
                                // With auto-download on, queued tracks are downloaded, but only
                                // cacheable ones that are not live streams.
                                if (queueDownloads && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING ||
                                        cacheState == CacheItem.Status.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    // A track still marked playing or streaming that is not the
                                    // player's current track is reset to STOPPED.
                                    changed = true;
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.Status.STOPPED);
                                }
                            }

                            // The current track's status is copied from the player: streaming or
                            // playing while it plays, paused while paused; a stopped player leaves
                            // it unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        changed = true;
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        changed = true;
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Same downloaded check as above; statuses are left alone because there is no
                    // player to compare against.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean haveChanged = (Boolean) result;
            if (!isCancelled() && haveChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running reconcile task, cancelled and cleared in onStop.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * One checker shared by all instances, used to decide whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases the literal and appends the suffix, which yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean initialLaunch = true;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    ringtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request codes 1, 2 and 3 are the action codes from ringtoneWithPermission. Each
                // maps to a RingtoneManager type for the track in pendingTrackIndex.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including the ones passed to the superclass, so a stale
        // index is never reused.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // From API 23 the write-settings grant must be checked; older versions count as granted,
        // so they go straight to the storage step.
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        // Returns false only for a device whose phone type is PHONE_TYPE_NONE; a missing
        // TelephonyManager counts as a phone.
        boolean result;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            result = true;
        } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Records the pending action, then asks the user. Yes opens the system write-settings page
     * with request code 50, and onActivityResult continues from there. No, any other button or
     * cancelling drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingPermissionCode = requestCode;
        // pendingPermissionCode holds the action code: 1 is ringtone, 2 is notification and 3 is
        // alarm. Both go back to -1 once the request is settled.
        pendingTrackIndex = trackPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app
                                // directly instead of the full list of apps.
                                intent.setData(Uri.parse("package:com.galrimex.dj.soda"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves as both the positive and the negative handler, so callers tell the
     * buttons apart by the which value.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirm,
                                   DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        // confirm is registered for both buttons, so it must handle every button value. The
        // listeners passed in here switch on which.
        builder.setMessage(message)
                .setPositiveButton(R.string.yes, confirm)
                .setNegativeButton(R.string.no, confirm)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio270967_activity_title);

        ImageButton prevButton;
        ImageButton nextButton;
        // The stub is replaced by the music_controls layout. NO_ID as the inflated id lets the
        // inflated root keep its own id, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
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
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself, so
        // item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }
        // restoringTrackInfo is true when a lookup was pending or the info dialog was open at save
        // time; it later stops the automatic refresh from starting during that restore.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState
                    .getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            // The restored title is pushed to the view at once, since the service may not send a
            // new now-playing text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // If the manager is not already loading or expanding this list, the source is chosen now.
        // Expandable lists are loaded from the saved JSON with a maximum age of 86,400,000 ms (24
        // × 60 × 60 × 1000) on a normal start, or 0 while a track-info dialog is being restored.
        // Other lists are built at once from the resource arrays.
        if (!Audio270967_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio270967_track_types,
                            R.array.Audio270967_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final boolean autoRefresh = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylistFromFile(autoRefresh ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // The key names the playlist, and the asset lookup in onPrepareDialog uses the
                // same string when no playlist is loaded yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio270967/playlist_753256_495624_270967";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio270967_track_files,
                        R.array.Audio270967_track_titles,
                        R.array.Audio270967_track_descriptions,
                        R.array.Audio270967_track_types);
                // The stored shuffle and repeat modes go into the new list so it starts in the
                // user's chosen modes.
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio270967_track_types,
                                R.array.Audio270967_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio270967_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adForm = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adForm);

        // Records the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // later with a real color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The start action intent is used for binding; its extra sets player type 0, which the
            // play button also sends.
            Intent startIntent = new Intent("com.galrimex.dj.soda.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter("com.galrimex.dj.soda.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.galrimex.dj.soda.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.galrimex.dj.soda.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.galrimex.dj.soda.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrimex.dj.soda.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the seek bar up to date with a service that may already be bound.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Audio270967_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor,
                                        int textColor) {
        if (dominantSwatchColor != -1) {
            toolbarColor = dominantSwatchColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * True when the bound service holds the same list as this screen. It does not check whether
     * anything is playing, only which list the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSameList(servicePlaylist);
            }
        }
        return result;
    }

    /**
     * A playing service counts only when it plays this screen's list, so another list playing
     * elsewhere still shows the play button here. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon in the active color; SEQUENTIAL and any other value
     * reset the shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the normal repeat icon,
     * and only OFF and unknown values get the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * These setters find their view lazily and cache it. onStop nulls some cached views, so the
     * next call finds them again in the current layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * With -1 the active color is the toolbar theme's text color, or stays as it was if there is
     * no toolbar theme; any other value is used directly. The inactive color starts equal to the
     * active one and is then derived from it as the theme's secondary color. Play, pause,
     * previous, next and the texts take the active tint, while the two mode indicators start
     * inactive.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Builds the share text for one track, wrapped in listening_to unless it is empty.
     */
    private String formatTrackLabel(AudioItem track) {
        String trackLabel = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Builds "title (artist, album, year)", skipping missing parts without extra
                // commas. Title "Song", artist "A" and year "1999" give "Song (A, 1999)"; title
                // "Song" with album "B" only gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                // Link tracks also get their uri appended after a space, so the shared text
                // carries the address.
                if (track.isLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
                trackLabel = trackTitle;
            } else {
                // Without a title the uri alone is used. A track with neither title nor uri yields
                // an empty label.
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = track.uri;
                }
            }
        }

        // An empty label is returned as is, so callers can fall back to the app name.
        trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : trackLabel;
        return trackLabel;
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is
     * remembered, and onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a menu built later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads "REPEAT_MODE" from the shared preference file used by the audio screens, with the OFF
     * name as the default. Because getString has a default, any non-null preferences object yields
     * a mode, so the fallbacks below apply only when no preferences object is returned. A stored
     * name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.galrimex.dj.soda.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName =
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

    /**
     * Same pattern as getRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.galrimex.dj.soda.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName =
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Stores the first fully visible row, or 0 when none is fully visible, as "listIndex" in this
     * activity's preferences, along with the list's player state and current index.
     * setupRecyclerAdapter scrolls back to listIndex. commit writes the values synchronously,
     * before the screen goes further into the background.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleListItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == RecyclerView.NO_POSITION) {
                firstVisibleListItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Setting the list first makes the service play this screen's tracks even
                        // if it held another list; index 0 is used when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent startIntent =
                                new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
                        startIntent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on another list, stepping only changes which row is
                    // current here, without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Anything other than SEQUENTIAL counts as on, so a tap always moves between
                    // the two modes.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores the mode
     * for every screen and shows the message. The options menu passes null, so choosing a mode
     * there shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences =
                getSharedPreferences("com.galrimex.dj.soda.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastIfAny(message);
        }
    }

    /**
     * SHUFFLE reshuffles the local list when it is turned on. The service's list gets the same
     * mode, and any reshuffle follows the existing rule below. The stored mode is updated so
     * getShuffleMode returns it afterwards.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when there is no local list or when
                    // hasSameOrder reports the two differ.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences =
                getSharedPreferences("com.galrimex.dj.soda.AudioActivity",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastIfAny(message);
        }
    }

    /**
     * Reusing one toast means a new message replaces the text of the previous one instead of
     * adding another toast.
     */
    private void showToastIfAny(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The adapter is created once with this screen as its row, click and menu listener. Later
     * calls only give it the new list, and the list is then scrolled back to the saved listIndex.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270967);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 only when the service is stopped, or paused on another list; a
            // session paused on this same list is left to resume where it was.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameList(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. It is enabled only
     * while the service holds this screen's list, and is disabled otherwise so it cannot seek
     * another list's track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached;
                    // playTrackAt clears the cached view so a new track's title is picked up here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows the bar at 0 and "0:00", and a duration of -1 shows
                    // "0:00" as the total.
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
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop; progressUpdater keeps reposting
                        // itself only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count, so setProgress calls from the update loop do not
                        // seek. A drag while another list plays just moves the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Marks the track current in the local list, then looks it up through the adapter. Nothing is
     * sent unless that item exists and the service is connected; then the service takes this list,
     * starts at position 0 without auto-resume, and receives the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            startIntent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Dropping the cached title view makes the next updateSeekBar read the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If the connection is gone, the same start intent is used to bind again, and
                // onServiceConnected then refreshes the seek bar.
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // Setting a sound needs two grants: write-settings first through
                        // requestWriteSettingsPermission, then storage through
                        // ringtoneWithPermission, which carries the same action code.
                        if (canWriteSettings()) {
                            ringtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            ringtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            ringtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                // An empty label, from a track with neither title nor uri, falls
                                // back to the listening_to text with the app name.
                                String trackLabel = formatTrackLabel(trackItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Marks the track as pending and shows the progress dialog; its
                            // onPrepareDialog starts the actual lookup.
                            pendingTrackItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Only cacheable, non-live tracks are downloaded. A bound cache
                            // service is called directly; otherwise a DOWNLOAD intent starts the
                            // cache service with the uri and AUTOPLAY true. Group 12 does the same
                            // with AUTOPLAY false.
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrimex.dj.soda.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.galrimex.dj.soda.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrimex.dj.soda.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                // Cancelling needs a bound cache service; without one nothing
                                // happens.
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the chosen row is the current track of
                            // the list the service is playing.
                            boolean isPlaying = playlist.isSameList(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            if (isPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent pauseIntent =
                                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = playlist.isSameList(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            if (isPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent stopIntent =
                                        new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            // Rewind: for the service's current track it seeks to 0 and resets the
                            // stored position in the cache. For any other track it only resets the
                            // stored position, and only when the cache service is bound. The rows
                            // are redrawn when something changed.
                            boolean isPlaying = playlist.isSameList(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                            if (isPlaying) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String uri = playlist.getItemUri(trackIndex);
                                    cacheService.setIndex(uri, 0);
                                }
                                changed = true;
                            } else {
                                if (cacheService != null) {
                                    String uri = playlist.getItemUri(trackIndex);
                                    cacheService.setIndex(uri, 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent with the uri starts the service to do it.
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent eraseIntent =
                                        new Intent("com.galrimex.dj.soda.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                eraseIntent.putExtra("com.galrimex.dj.soda.extra.FROM_URI", trackItem.uri);
                                startService(eraseIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Local result codes for onOptionsItemSelected; HANDLED stops the item from reaching the
     * superclass.
     */
    private static final int UNHANDLED            = 0;
    private static final int HANDLED              = 1;
    /**
     * Aliases for menu item ids so the switch below reads by action.
     */
    private static final int CURRENT_TRACK_ID     = R.id.goto_current_track;
    private static final int REFRESH_PLAYLIST_ID  = R.id.refresh;
    private static final int STOP_PLAYER_ID       = R.id.stop;
    private static final int SHUFFLE_MODE_ON_ID   = R.id.shuffle_mode_on;
    private static final int SHUFFLE_MODE_OFF_ID  = R.id.shuffle_mode_off;
    private static final int REPEAT_MODE_OFF_ID   = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_ONE_ID   = R.id.repeat_mode_single;
    private static final int REPEAT_MODE_ALL_ID   = R.id.repeat_mode_all;
    private static final int SHARE_ID = R.id.share;
    private int lastRotation = -1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int result = UNHANDLED;

        switch (item.getItemId()) {
            case CURRENT_TRACK_ID:
                result = HANDLED;
                Toast.makeText(Audio270967.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            case REFRESH_PLAYLIST_ID:
                result = HANDLED;
                // The scroll position is saved first so the expanded list can be scrolled back to
                // it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case STOP_PLAYER_ID:
                result = HANDLED;
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case SHUFFLE_MODE_ON_ID:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case SHUFFLE_MODE_OFF_ID:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case REPEAT_MODE_OFF_ID:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = HANDLED;
                }
                break;
            case REPEAT_MODE_ONE_ID:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = HANDLED;
                }
                break;
            case REPEAT_MODE_ALL_ID:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = HANDLED;
                }
                break;
            case SHARE_ID: {
                // Prefers the service's now-playing text when it is prepared, ignoring the
                // no_track placeholder, and appends the uri for link items. Otherwise it uses the
                // local current track's label, and if that is empty it falls back to the app name,
                // so the shared text is never empty.
                result = HANDLED;
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
        }

        return result == HANDLED || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Seeds the manager with an empty list that has this screen's key and stored modes, then sends
     * it the resource array ids and the JSON file name with save-after-expanding set. The result
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and refresh progress is
     * shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio270967_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio270967/playlist_753256_495624_270967";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio270967_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio270967_track_files);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio270967_track_titles);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio270967_track_descriptions);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio270967_track_types);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME",
                "Audio270967_playlist.json");
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list from the resources instead.
     */
    private void loadPlaylistFromFile(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.LOAD", null, this,
                Audio270967_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME",
                "Audio270967_playlist.json");
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static setter before the SAVE intent is sent,
     * so the manager has it when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.galrimex.dj.soda.Audio270967.PlaylistManager.action.SAVE", null, this,
                        Audio270967_PlaylistManager.class);
        intent.putExtra("com.galrimex.dj.soda.PlaylistManager.extra.FILENAME",
                "Audio270967_playlist.json");
        Audio270967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list already matches this screen's current list, no index
                // work is done. When it is a different list altogether, the method returns and the
                // service is left alone. Otherwise the current track is found again: the service's
                // own index is kept if its item is the service's current item; if not, the new
                // list is searched by item and then by uri. The index is applied only when it is
                // valid in the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new list takes the service's playback state so its rows show the right play
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio270967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // A blink still running would keep posting ticks that hold this activity.
        blinker.stop();
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's list, so another screen's
     * playback cannot change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isCurrentPlaylist) {
                String trackTitle;
                if ("com.galrimex.dj.soda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
                    intent.getIntExtra("com.galrimex.dj.soda.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum constant name and is turned back into the
                    // PlaybackState with valueOf.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button early, stops the blink and resets the
                        // bar and time to zero before any position is known.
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
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time and shows play. The title is blanked
                        // unless it already shows the no_track placeholder.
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
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn on every state change so per-row play indicators follow the
                    // service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrimex.dj.soda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a real text is replaced by a blank title unless the placeholder is already
                    // shown.
                    trackTitle =
                            intent.getStringExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.galrimex.dj.soda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.galrimex.dj.soda.broadcast.ERROR".equals(action)) {
                    // Error messages from the service are shown in the title line.
                    String message =
                            intent.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrimex.dj.soda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * LOADED and EXPANDED both adopt the manager's list, keep the stored shuffle and repeat modes,
     * sync it into the service and redraw. LOADED also writes the list back and restarts the pause
     * blink; EXPANDED ends the refresh progress. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            boolean isCurrentPlaylist = false;
            PlaylistStatus playlistStatus;
            String action = intent.getAction();

            if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on this screen's list is checked against the old list
                // before it is replaced; a service with no list counts as being on it.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isCurrentPlaylist = servicePlaylist.isSameList(playlist);
                    } else {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                newPlaylist = Audio270967_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The service's current track is kept in the new list before the adapter and
                    // indicators are rebuilt from it.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        isCurrentPlaylist = servicePlaylist.isSameList(playlist);
                    } else {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                newPlaylist = Audio270967_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrimex.dj.soda.Audio270967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.galrimex.dj.soda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status arrives as a PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes the UI.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Records the pending action, then makes sure storage writing is granted. Without the grant it
     * shows a rationale dialog or asks at once, using the action code as the request code, so
     * onRequestPermissionsResult can map the result back. With the grant it maps 1, 2 and 3 to the
     * ringtone, notification and alarm types and clears the pending state.
     */
    private void ringtoneWithPermission(int requestCode, int trackPosition) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode is read when the user confirms, so
                                        // it still holds the code recorded at the start of this
                                        // call.
                                        ActivityCompat.requestPermissions(Audio270967.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or the
     * index is invalid, when the track is a live stream, or when a ringtone is asked for on a
     * device without a phone. Otherwise it sends SetRingtoneService the item, the playlist folder
     * and the ringtone type.
     */
    private void startSetRingtone(int trackPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackPosition)) {
                    track = playlist.getItem(trackPosition);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", track);
                        startIntent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. The calls in this file pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }
}
