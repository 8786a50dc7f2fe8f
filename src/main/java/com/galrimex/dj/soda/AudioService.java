/*
 * Keeps one MediaPlayer for the track that the Playlist's current row names, and moves it through
 * PlaybackState. play and load enter Preparing, onPrepared moves on to Playing unless a pause came
 * first, and onCompletion asks the playlist what follows. Commands arrive either as start intents
 * through onStartCommand or as direct calls over the binder, and both paths share the state,
 * prepared, currentItem and playlist fields. load broadcasts the new title and a track change
 * before it prepares, and the cache service bound in onCreate is used only once its connection has
 * arrived.
 */
package com.galrimex.dj.soda;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Activities bind it to call it directly and
 * send play, pause, stop, previous and next as startService intents, so playback outlives their
 * binding. Every change is broadcast: STATE_CHANGED carries the PlaybackState name.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Paused can also be entered while the track is still preparing; the player is then never
     * started until play is called again.
     */
    public enum PlaybackState
    {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /**
     * The actions are private but handed out by the get...Action methods, so screens build their
     * start intents from them.
     */
    private static final String ACTION_PLAY = "com.galrimex.dj.soda.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galrimex.dj.soda.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galrimex.dj.soda.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.galrimex.dj.soda.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.galrimex.dj.soda.audio.action.NEXT";

    /**
     * Read with ACTION_PLAY; a missing extra gives -1, which play turns into the first row.
     */
    private static final String EXTRA_TRACK_INDEX = "com.galrimex.dj.soda.extra.TRACK_INDEX";

    /**
     * Where the next prepared track starts, in milliseconds. A seek before the track is prepared
     * lands here.
     */
    public int startPosition;

    /**
     * Set only through setPlaylist; while it is null, play, previous and next do nothing and a
     * finished track stops.
     */
    private Playlist playlist;
    /**
     * The track last given to load, compared with the requested row in play to choose between
     * carrying on and reloading; stop does not clear it.
     */
    private AudioItem currentItem;
    /**
     * load makes a new one for every track, and stop and fail release it to null with the state
     * set to Stopped.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until the player is released; getPosition, getDuration and seekTo check
     * it before touching the player.
     */
    private boolean prepared;
    /**
     * Set only when a track is played from its uri and the item is a link; releasePlayer clears
     * it.
     */
    private boolean streaming;
    /**
     * Still holds the last loaded title when fail builds its ERROR message, so the message names
     * the track that failed.
     */
    private String nowPlayingText = "";

    // Downloaded copies of cacheable tracks are played from the cache, once it is connected
    private AudioCacheService cacheService;
    /**
     * The cast expects AudioCacheService to return a ServiceBinder, as onBind here does, whose
     * serviceReference yields the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // BIND_AUTO_CREATE creates the cache service if needed; a track loaded before the
        // connection arrives is played from its uri rather than its cached file.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // Releasing also clears prepared and streaming; no state is broadcast because the service
        // is going away.
        releasePlayer();
        unbindService(cacheConnection);
        cacheService = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Any action binds: the activities bind with START, or with the play intent itself
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent is read without a null check; START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action))
        {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // previous always moves and wraps from the first row to the last, so even a one-track
            // list reloads its track from the start.
            if (playlist != null)
            {
                playlist.previous();
                load(playlist.getCurrentItem());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            // A manual next ignores OFF and ONE_TRACK and wraps at the end, so it returns false
            // only for an empty list.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                load(playlist.getCurrentItem());
            }
        }

        // If the process is killed the service is not recreated, so playback never comes back on
        // its own.
        return Service.START_NOT_STICKY;
    }

    /**
     * A paused track is resumed and a track already playing or preparing goes on. Any other track
     * is loaded. Without a valid index the first track plays.
     */
    private void play(int index)
    {
        // An empty or missing list leaves the state as it is and broadcasts nothing.
        if ((playlist == null) || (playlist.size() == 0))
        {
            return;
        }
        // For example index -1 from a missing extra, or 7 in a five-track list, plays row 0.
        if (!playlist.isValidIndex(index))
        {
            index = 0;
        }
        // The index is set before the same-track check, so the playlist points at the requested
        // row even when the player carries on.
        playlist.setCurrentIndex(index);

        AudioItem item = playlist.getItem(index);
        // Stopped always reloads, since the player was released; in any other state the same track
        // is not restarted from the beginning.
        if ((state != PlaybackState.Stopped) && AudioItem.areSameTrack(item, currentItem))
        {
            if (state == PlaybackState.Paused)
            {
                // A pause during preparing leaves prepared false, so the state goes back to
                // Preparing and onPrepared will start the player.
                if (prepared)
                {
                    player.start();
                    setState(PlaybackState.Playing);
                }
                else
                {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }

        load(item);
    }

    /**
     * A track paused while it prepares stays paused once it is prepared.
     */
    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing)
        {
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Assets are read from the playlist's folder. A cacheable track already downloaded plays from
     * its file, anything else from its uri.
     */
    private void load(AudioItem item)
    {
        if (item == null)
        {
            return;
        }

        // Releasing first resets prepared and streaming, so getPosition and seekTo treat the new
        // track as unprepared until its onPrepared.
        releasePlayer();
        currentItem = item;
        // A null or empty title shows the placeholder string; screens receive this text in
        // NOW_PLAYING_TEXT_CHANGED.
        nowPlayingText = ((item.title != null) && (item.title.length() > 0))
                         ? item.title
                         : getString(R.string.track_has_no_title);

        Intent textIntent = newBroadcast("com.galrimex.dj.soda.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.galrimex.dj.soda.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textIntent);
        sendBroadcast(newBroadcast("com.galrimex.dj.soda.broadcast.TRACK_CHANGED"));
        // Preparing is broadcast before the player exists; a pause that arrives now only changes
        // the state, which onPrepared then honours.
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The service takes all three callbacks; onPrepared is what starts playback, because
        // prepareAsync returns at once.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // For example folder "rock" and uri "a.mp3" open the asset "rock/a.mp3"; with no
                // folder the uri is the asset path.
                String folder = (playlist != null) ? playlist.folder : null;
                String assetPath = ((folder != null) && (folder.length() > 0))
                                   ? folder + "/" + item.uri
                                   : item.uri;
                // openFd only opens assets stored uncompressed; for any other asset it throws, and
                // the track ends in fail.
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed right after setDataSource, since MediaPlayer allows closing the
                // descriptor once that call returns.
                afd.close();
            }
            else if (item.isCacheable() && (cacheService != null) && cacheService.isCached(item.uri))
            {
                // Reached only when the cache is connected and holds the file; otherwise the item
                // falls through to its uri.
                player.setDataSource(cacheService.getPath(item.uri));
            }
            else
            {
                // Assets and cached files never reach this line, so they leave streaming false
                // after releasePlayer.
                streaming = item.isLink();
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows later on the player's callbacks.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure opening the source, such as a missing asset or a malformed uri, stops
            // playback and broadcasts ERROR.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // A seek asked for while preparing, for example seekTo(30000), stored 30000; it is applied
        // here once and reset, so the next track starts at 0.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // A pause that came while preparing keeps the player unstarted; play starts it later
        // because prepared is now true.
        if (state != PlaybackState.Paused)
        {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist's repeat and shuffle modes pick what follows. When nothing does, playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Under ONE_TRACK next keeps the row and returns true, so the same item is loaded again
        // from the start.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED))
        {
            load(playlist.getCurrentItem());
        }
        else
        {
            // stopSelf ends the started service; a screen still bound keeps it alive until it
            // unbinds.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stopped goes out before ERROR: the screens blank the title on Stopped, which would hide the
     * message.
     */
    private void fail()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);

        Intent intent = newBroadcast("com.galrimex.dj.soda.broadcast.ERROR");
        // nowPlayingText is changed only by load, so it still holds the failed track's title here.
        intent.putExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play_track, nowPlayingText));
        sendBroadcast(intent);
    }

    /**
     * Works with or without a player and always clears prepared and streaming.
     */
    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * Every transition passes here and broadcasts, even to the same state, and the copy in
     * playlist.playerState is what PlaylistLoader.save writes.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }

        Intent intent = newBroadcast("com.galrimex.dj.soda.broadcast.STATE_CHANGED");
        intent.putExtra("com.galrimex.dj.soda.extra.STATE", newState.name());
        sendBroadcast(intent);
    }

    /**
     * Every broadcast carries category DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Only swaps the list: the track being played goes on.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            // The list takes the service's current state, while its current row is left as it was.
            playlist.playerState = state;
        }
    }

    /**
     * The screens only ever turn automatic resuming off, and the service never resumes by itself.
     */
    public void setAutoResume(boolean autoResume)
    {
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /**
     * @return The position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition()
    {
        // The player is asked only once prepared; before that, and after a stop or failure, -1
        // comes back.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The duration in milliseconds, or -1 when it is unknown, as for a live stream.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return True while the track is played from the network rather than an asset or a file.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public void seekTo(int position)
    {
        // Before preparing, the position waits in startPosition and no POSITION_CHANGED is
        // broadcast; once prepared the player seeks and the position is broadcast at once.
        if (!prepared)
        {
            startPosition = position;
            return;
        }

        player.seekTo(position);
        Intent intent = newBroadcast("com.galrimex.dj.soda.broadcast.POSITION_CHANGED");
        intent.putExtra("com.galrimex.dj.soda.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a list, the defaults of a new Playlist come back.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The mode is global, so it also applies to a list of another screen that the service plays.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // With no list set, the mode is dropped.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The screens build their start intents from these getters, because the action strings are
     * private.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
