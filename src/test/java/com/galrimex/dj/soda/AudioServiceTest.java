/*
 * Drives AudioService directly through onStartCommand with a three-track playlist, and checks
 * state, position and the broadcasts sent. Every track plays for two seconds under Host's
 * MediaPlayer setup. Later tests start real screens to check that the service's state reaches
 * their controls, menu, time display and seek bar. broadcasts turns each recorded broadcast into a
 * short action:state string, so a whole sequence can be compared as one list.
 */
package com.galrimex.dj.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * These uris are never fetched, because the MediaPlayer shadow plays any data source for the
     * duration Host sets.
     */
    private static final String[] URIS = { "http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3" };

    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        host = new Host();
        service = host.audioService;
    }

    private void usePlaylist()
    {
        // Titles A, B and C are what getNowPlayingText reports for the uris at the same positions.
        playlist = new Playlist.PlaylistBuilder("test", "")
                .addTracks(URIS, new String[] { "A", "B", "C" }, new String[] { "", "", "" }, new String[] { "file", "file", "file" })
                .build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative index leaves the extra out, for actions that take no track.
        if (index >= 0)
        {
            intent.putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs whatever the command posted to the main thread, so the asserts see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts()
    {
        List<String> list = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
        {
            String state = intent.getStringExtra("com.galrimex.dj.soda.extra.STATE");
            // The broadcast prefix is dropped and the STATE extra is appended when present, e.g.
            // STATE_CHANGED:Playing.
            list.add(intent.getAction().replace("com.galrimex.dj.soda.broadcast.", "") + (state != null ? ":" + state : ""));
        }
        return list;
    }

    @Test
    public void playPauseAndResume()
    {
        usePlaylist();
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        // 2000 is the duration Host gives every data source.
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // Playing the paused track resumes it rather than preparing it again
        shadowOf(host.app).clearBroadcastIntents();
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(List.of("STATE_CHANGED:Playing"), broadcasts());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrack()
    {
        usePlaylist();
        Intent play = new Intent(service.getPlayAction()).putExtra("com.galrimex.dj.soda.extra.TRACK_INDEX", 1);
        // Sent without idling, so the pause arrives while track 1 is still being prepared.
        service.onStartCommand(play, 0, 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextWithRepeatAllAtLastTrackPlaysFirst()
    {
        usePlaylist();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, next from the last index 2 wraps to 0.
        send(service.getNextAction(), -1);

        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionOfLastTrackFollowsRepeatMode()
    {
        usePlaylist();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // 2100 ms runs past the two-second track, so its completion fires and the repeat mode
        // decides what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 2 again, now with repeat off, so its completion ends playback and the position
        // reads -1.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void failedTrackStopsBeforeReportingTheError() throws Exception
    {
        usePlaylist();
        // The shadow throws IOException when this uri is set as the data source, so track B fails
        // at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException());
        send(service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        List<String> sent = broadcasts();
        assertEquals("STATE_CHANGED:Stopped", sent.get(sent.size() - 2));
        assertEquals("ERROR", sent.get(sent.size() - 1));
        // sent.size() - 1 indexes the raw list because broadcasts keeps one entry per recorded
        // intent, in the same order.
        Intent error = shadowOf(host.app).getBroadcastIntents().get(sent.size() - 1);
        assertFalse(error.getStringExtra("com.galrimex.dj.soda.extra.ERROR_MESSAGE").isEmpty());
    }

    @Test
    public void stateChangesReachTheScreensControls()
    {
        // The first launch of this screen plays its first track
        Audio270131 activity = Robolectric.buildActivity(Audio270131.class).setup().get();
        host.run();
        assertTrue(service.isPlaying());
        // Exactly one of play and pause shows, and which one follows the service's state.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void timeBlinksOnlyWhilePaused()
    {
        Audio270975 activity = Robolectric.buildActivity(Audio270975.class).setup().get();
        host.run();
        activity.findViewById(R.id.play).performClick();
        host.run();
        View time = activity.findViewById(R.id.time_current);
        // 600 ms while playing is longer than one 500 ms blink step, yet the time stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.pause).performClick();
        host.run();
        // While paused the time flips every 500 ms: it is hidden after the first step and shown
        // again after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareSendsThePlayingTrack()
    {
        Audio270131 activity = Robolectric.buildActivity(Audio270131.class).setup().get();
        host.run();
        String title = service.getCurrentItem().title;

        // The shared text is R.string.listening_to filled with the playing track's title.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, title), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void seekBarDragSeeksAndShowsTheTime()
    {
        Audio270131 activity = Robolectric.buildActivity(Audio270131.class).setup().get();
        host.run();
        SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag by the user would report it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, service.getPosition());
        // 1000 ms shown as m:ss reads 0:01.
        assertEquals("0:01", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatChoicesOutliveARestart()
    {
        ActivityController<Audio270131> first = Robolectric.buildActivity(Audio270131.class).setup();
        host.run();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        // The full teardown through destroy is what the chosen modes must survive.
        first.pause().stop().destroy();

        Audio270131 again = Robolectric.buildActivity(Audio270131.class).setup().get();
        host.run();
        Menu menu = shadowOf(again).getOptionsMenu();
        // Called by hand so the check marks follow the current modes before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The service itself keeps the repeat mode, not only the menu.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }
}
