package com.galrimex.dj.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Prefix of the manager's actions and broadcasts; a full name is this prefix plus a suffix
     * such as "action.LOAD" or "broadcast.ERROR".
     */
    private static final String MANAGER = "com.galrimex.dj.soda.Audio270932.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and sends, such as FILENAME, MAX_AGE_MILLISECS and
     * STATUS; unlike MANAGER it has no Audio270932 part.
     */
    private static final String EXTRA = "com.galrimex.dj.soda.PlaylistManager.extra.";
    /**
     * Name of the saved list among the app's private files, located with getFileStreamPath; the
     * expandable-screen and load tests both read and overwrite it.
     */
    private static final String FILE = "Audio270932_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void plainScreenShowsTheTracksOfItsArrays() throws IOException
    {
        Host host = new Host();
        Audio270975 activity = Robolectric.buildActivity(Audio270975.class).setup().get();
        host.run();

        String[] files = app.getResources().getStringArray(R.array.Audio270975_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio270975_track_titles);
        // Audio270975's type and file arrays hold no row that expands, so the adapter shows
        // exactly one row per file, which the count check relies on.
        assertFalse(Playlist.isExpandable(app, R.array.Audio270975_track_types, R.array.Audio270975_track_files));
        PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(files.length, adapter.getItemCount());
        for (int i = 0; i < files.length; i++)
        {
            // Row i must keep the title at index i of the titles array and name an asset that
            // opens from the screen's asset folder; open() throws if the asset is absent, which
            // fails the test.
            AudioItem item = adapter.getItem(i);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            app.getAssets().open("Audio270975/playlist_753256_495624_270975/" + item.uri).close();
        }
        // One past the last row, the adapter gives null rather than throwing.
        assertNull(adapter.getItem(files.length));
    }

    @Test
    public void expandableScreenExpandsSavesReloadsAndRefreshes() throws IOException
    {
        StandInServer.ensureRunning();
        assertTrue(Playlist.isExpandable(app, R.array.Audio270932_track_types, R.array.Audio270932_track_files));
        Host host = new Host();
        Audio270932 first = Robolectric.buildActivity(Audio270932.class).setup().get();
        host.run();

        // 3 assets, the 2 entries of the M3U list in place of its row, then the live stream.
        List<AudioItem> expanded = rows(first);
        assertEquals(6, expanded.size());
        // Index 3 is the first M3U entry, which took the list row's place after the three assets.
        assertEquals("Tone 523 Hz", expanded.get(3).title);
        assertEquals("http://localhost:8765/audio/tone-587.wav", expanded.get(4).uri);
        // The second M3U entry is a remote file and may be cached, while the row after it keeps
        // its live stream type.
        assertTrue(expanded.get(4).isCacheable());
        assertTrue(expanded.get(5).type.isLiveStream());
        // After expanding, the manager writes the list to FILE and records SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio270932_PlaylistManager.readStatus(first));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Within a day the next start shows the saved list, not the server's.
        Path file = app.getFileStreamPath(FILE).toPath();
        String json = new String(Files.readAllBytes(file), "UTF-8");
        // The edit adds a title that only the saved file holds, so seeing it later proves the
        // second screen loaded the file instead of expanding again.
        Files.write(file, json.replace("Tone 523 Hz", "Saved tone").getBytes("UTF-8"));
        Audio270932 second = Robolectric.buildActivity(Audio270932.class).setup().get();
        host.run();
        List<AudioItem> loaded = rows(second);
        assertEquals(expanded.size(), loaded.size());
        assertEquals("Saved tone", loaded.get(3).title);
        // Rows from index 4 on were not edited, so each must match the first screen's row track
        // for track, description included.
        for (int i = 4; i < loaded.size(); i++)
        {
            assertTrue(loaded.get(i).isSameTrack(expanded.get(i)));
            assertEquals(expanded.get(i).description, loaded.get(i).description);
        }

        // Refresh fetches the lists again.
        assertTrue(shadowOf(second).clickMenuItem(R.id.refresh));
        host.run();
        assertEquals("Tone 523 Hz", rows(second).get(3).title);
        assertEquals(PlaylistStatus.SAVED, Audio270932_PlaylistManager.readStatus(second));
    }

    @Test
    public void loadTellsWhyNoListWasLoaded() throws IOException
    {
        // With no saved file yet, the manager reports NOT_FOUND; 86400000 ms is one day.
        assertEquals("NOT_FOUND", load(86400000L));

        Playlist playlist = build(app, "tone_a.wav", "ASSET");
        // Saves a one-asset list under FILE so the loads below have something to read.
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        // Back-dating the file by two days makes it older than the one-day maximum, so the load
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("STALE", load(86400000L));
        // A maximum age of 0 turns the age check off.
        assertNull(load(0));
        // The load with no age limit made the saved list the manager's current one, matching the
        // saved list in key, tracks and current index.
        assertTrue(playlist.matches(Audio270932_PlaylistManager.getCurrentPlaylist()));

        // Overwrites the file with JSON that ends after the opening bracket of items, so parsing
        // fails and the load reports ERROR_LOADING even with no age limit.
        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING", load(0));
    }

    @Test
    public void expandAfterCancelIsReportedOnceAsCancelled()
    {
        // A current playlist is set first so the manager has a list to expand.
        Audio270932_PlaylistManager.setCurrentPlaylist(build(app, "tone_a.wav", "ASSET"));
        Intent expand = new Intent(MANAGER + "action.EXPAND");
        Audio270932_PlaylistManager manager =
            Robolectric.buildIntentService(Audio270932_PlaylistManager.class, expand).create().get();
        // CANCEL goes through onStartCommand, and EXPAND goes straight to onHandleIntent
        // afterwards, so the cancel is already known when the expansion starts.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);

        // Counts the ERROR broadcasts among everything the app sent; exactly one means the
        // cancelled expansion was reported once and not again.
        int errors = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
        {
            errors += broadcast.getAction().equals(MANAGER + "broadcast.ERROR") ? 1 : 0;
        }
        assertEquals(1, errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio270932_PlaylistManager.readStatus(manager));
    }

    @Test
    public void remoteListThatCannotBeReadFailsTheExpansion()
    {
        StandInServer.ensureRunning();
        // A list the server cannot serve fails the build, and so does an M3U list given the
        // PODCAST type.
        assertNull(build(app, "http://localhost:8765/missing.m3u", "PLAYLIST"));
        assertNull(build(app, "http://localhost:8765/playlist.m3u", "PODCAST"));

        // A builder made from an id and a key, with no context, is enough for an addTracks call on
        // a remote podcast row.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "key");
        builder.addTracks(new String[] {"http://localhost:8765/feed.xml"}, new String[] {"Feed"}, new String[] {""},
                          new String[] {"PODCAST"});
        // Cancelling before build makes build return null instead of a playlist.
        builder.cancel();
        assertNull(builder.build());
    }

    @Test
    public void podcastAndPlsRowsBecomeOneFilePerEntry()
    {
        StandInServer.ensureRunning();
        // The feed row becomes one file row per episode, two here; the second takes its title,
        // description and file address from the feed.
        Playlist feed = build(app, "http://localhost:8765/feed.xml", "PODCAST");
        assertEquals(2, feed.size());
        assertEquals("Episode 2", feed.getItem(1).title);
        assertEquals("A 831 Hz tone", feed.getItem(1).description);
        assertEquals("http://localhost:8765/audio/tone-831.wav", feed.getItem(1).uri);

        // A PLS list likewise becomes one FILE row per entry.
        Playlist pls = build(app, "http://localhost:8765/playlist.pls", "PLAYLIST");
        assertEquals(2, pls.size());
        assertEquals("Tone 698 Hz", pls.getItem(1).title);
        assertEquals(AudioItem.TrackType.FILE, pls.getItem(1).type);
    }

    @Test
    public void nextFollowsRepeatMode()
    {
        // Three asset rows with the default repeat mode; the first next on a fresh list lands on
        // index 0.
        Playlist playlist = build(app, "a.wav", "ASSET", "b.wav", "ASSET", "c.wav", "ASSET");
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // On the last track, a completed track stops the list: next returns false and the index
        // stays at 2. A manual next still wraps to 0, and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS makes completion wrap as well: 2 goes to 0 and next returns true.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats the current track on completion, so 0 stays 0, while a manual next
        // still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne()
    {
        // Ten (file, type) pairs: slots i and i + 1 hold the file named i / 2 plus ".wav" and
        // ASSET, which gives files 0.wav to 9.wav.
        String[] rows = new String[20];
        for (int i = 0; i < rows.length; i += 2)
        {
            rows[i] = i / 2 + ".wav";
            rows[i + 1] = "ASSET";
        }
        Playlist playlist = build(app, rows);
        // An unshuffled twin with the same rows, used to compare order.
        Playlist copy = build(app, rows);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        // Shuffling keeps the current track in place: index 4 still holds 4.wav, while the order
        // as a whole differs from the twin's.
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());
        assertEquals("4.wav", playlist.getItem(4).uri);
        assertFalse(copy.hasSameOrder(playlist));
        assertTrue(playlist.hasSameOrder(playlist));

        // Follows next until it returns false. A failing add() would mean a track came up twice,
        // and ten entries at the end mean every track came up once.
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        List<Integer> order = new ArrayList<Integer>(played);
        while (playlist.next(Playlist.AdvanceReason.COMPLETED))
        {
            assertTrue(played.add(playlist.getCurrentIndex()));
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(10, played.size());
        // order holds the ten indexes in play order, so previous from the last one, order.get(9),
        // goes back to order.get(8).
        playlist.previous();
        assertEquals((int)order.get(8), playlist.getCurrentIndex());

        // In SEQUENTIAL mode, next goes by index again, from 4 to 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(4);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void sameListIsTheKeyAndSameContentAlsoTheTrackAndOrder()
    {
        Playlist playlist = build(app, "a.wav", "ASSET", "b.wav", "ASSET");
        Playlist other = build(app, "a.wav", "ASSET", "b.wav", "ASSET");
        Playlist shorter = build(app, "a.wav", "ASSET");
        // isSameList compares only the list's key, so a shorter list with the same key counts as
        // the same list. matches also needs equal tracks and the same current index.
        assertTrue(playlist.isSameList(shorter));
        assertFalse(playlist.matches(shorter));
        assertTrue(playlist.matches(other));
        other.setCurrentIndex(1);
        assertFalse(playlist.matches(other));

        // A builder with another key and no rows gives a list that is not the same one, and null
        // is never the same list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "elsewhere";
        assertFalse(playlist.isSameList(builder.build()));
        assertFalse(playlist.isSameList(null));
    }

    @Test
    public void rowClickPlaysAndLongPressOpensTheTrackMenu()
    {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because an AppCompatActivity needs an AppCompat theme when
        // its views are created.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        final List<Integer> clicked = new ArrayList<Integer>();
        final List<Object[]> menus = new ArrayList<Object[]>();
        Playlist playlist = build(activity, "a.wav", "ASSET", "b.wav", "ASSET");
        // Row 1 becomes the current track, so only that row shows a play state.
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener()
        {
            @Override
            public void onTrackClicked(int position)
            {
                clicked.add(position);
            }
        }, new PlaylistAdapter.TrackMenuListener()
        {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position)
            {
                menus.add(new Object[] {menu, position});
                menu.add(0, position, 0, "Share");
            }
        }, playlist, R.layout.audio_list_row_audio270975);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A RecyclerView creates its row views only once it is measured and laid out; without
        // these calls, getChildAt would find no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        assertEquals("b.wav", ((TextView)row.findViewById(R.id.row_title)).getText().toString());
        // The current row shows the stopped text, since nothing plays, while the other row hides
        // its state view.
        assertEquals(activity.getString(R.string.playlist_row_stopped),
                     ((TextView)row.findViewById(R.id.row_state)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());

        // The click listener receives the adapter position, and a long press builds the context
        // menu through the menu listener with that same position.
        row.performClick();
        assertArrayEquals(new Object[] {1}, clicked.toArray());
        assertTrue(row.performLongClick());
        assertEquals(1, menus.size());
        assertNotNull(menus.get(0)[0]);
        assertEquals(1, menus.get(0)[1]);
    }

    /**
     * Collects every row the screen's adapter holds, in adapter order.
     */
    private static List<AudioItem> rows(AppCompatActivity activity)
    {
        PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        List<AudioItem> rows = new ArrayList<AudioItem>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /** Runs LOAD on the manager; returns the STATUS of the not-loaded broadcast, or null once loaded. */
    private String load(long maxAge)
    {
        Intent intent = new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                                                          .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Audio270932_PlaylistManager manager =
            Robolectric.buildIntentService(Audio270932_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        if (last.getAction().equals(MANAGER + "broadcast.PLAYLIST_LOADED"))
        {
            return null;
        }
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", last.getAction());
        return last.getStringExtra(EXTRA + "STATUS");
    }

    /** A playlist of one row per (file, type) pair, titled by its file. */
    private static Playlist build(Context context, String... rows)
    {
        // A trailing string without a partner is dropped, since rows.length / 2 rounds down.
        String[] files = new String[rows.length / 2];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            files[i] = rows[2 * i];
            types[i] = rows[2 * i + 1];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // Every list built here shares the key "key", which is why two of them count as the same
        // list.
        builder.key = "key";
        // The file names double as titles, and the descriptions are left null.
        return builder.addTracks(files, files, new String[files.length], types).build();
    }
}
