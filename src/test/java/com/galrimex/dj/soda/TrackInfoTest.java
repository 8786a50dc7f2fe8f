package com.galrimex.dj.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info through Audio270932, whose list holds three asset tones and the stand-in server's live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Group id given to the picked menu item so the screen takes it as a Track info request; the
     * item's own id is the row position.
     */
    private static final int TRACK_INFO = 6;

    @Before
    public void startStandInServer()
    {
        // The screen's list holds an M3U playlist from the server as well.
        StandInServer.ensureRunning();
    }

    @Test
    public void assetTrackShowsItsTagsAndTheDialogSurvivesRotation() throws Exception
    {
        tagAssets();
        Host host = new Host();
        ActivityController<Audio270932> controller = Robolectric.buildActivity(Audio270932.class).setup();
        host.run();

        // Row 0 is the first asset: its title and description come from the list row, and its
        // artist, album and year from the tags.
        Dialog dialog = trackInfo(controller.get(), 0);
        assertEquals("Tone A (523 Hz)", text(dialog, R.id.title_text));
        assertEquals("The Oscillators", text(dialog, R.id.artist_text));
        assertEquals("Sine Waves", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // The server status view is hidden for a track that is not a live stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short 523 Hz test tone", text(dialog, R.id.description_text));

        // Recreating the screen must bring the dialog back, showing the tags it had.
        controller.recreate();
        host.run();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The Oscillators", text(dialog, R.id.artist_text));
    }

    @Test
    public void assetLookupRestoredBeforeTheListHasLoadedShowsItsTags() throws Exception
    {
        tagAssets();
        Host host = new Host();
        ActivityController<Audio270932> controller = Robolectric.buildActivity(Audio270932.class).setup();
        host.run();
        // Lookups wait for the test, so this one is still running when the screen rotates.
        PausedExecutorService lookups = new PausedExecutorService();
        // The paused executor holds each AsyncTask until runAll, so the lookup is still pending
        // while the screen is torn down.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        RoboMenuItem item = new RoboMenuItem(0);
        // The same request that trackInfo builds for row 0.
        item.setGroupId(TRACK_INFO);
        controller.get().onContextItemSelected(item);
        Bundle state = new Bundle();
        // The state is saved and the screen destroyed before the lookup can finish.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Android saves the showing progress dialog too (Robolectric's showDialog keeps no managed dialogs).
        Bundle dialogs = new Bundle();
        // 3 is the dialog id these tests pass to showDialog; the saved bundle lists it and holds
        // the progress dialog's own state.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);

        // The new screen's list comes from its playlist manager, after the dialog is restored.
        Audio270932 activity = Robolectric.buildActivity(Audio270932.class).setup(state).get();
        host.run();
        // The held lookup runs only now, after the new screen has restored the dialog, and its
        // result must still reach that screen.
        lookups.runAll();
        await(() -> activity.showingTrackInfo);
        assertEquals("The Oscillators", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception
    {
        // One listener on the stream, so the status page has something to count.
        HttpURLConnection listener = (HttpURLConnection)new URL("http://localhost:" + StandInServer.DEFAULT_PORT + "/stream").openConnection();
        // Reading the first bytes makes the connection live, so the server counts it as a
        // listener.
        InputStream audio = listener.getInputStream();
        audio.read(new byte[64]);
        try
        {
            Host host = new Host();
            Audio270932 activity = Robolectric.buildActivity(Audio270932.class).setup().get();
            host.run();

            Dialog dialog = trackInfo(activity, position(activity, "http://localhost:" + StandInServer.DEFAULT_PORT + "/stream"));
            String separator = System.getProperty("line.separator");
            // The title holds the station name, a blank line and the current tone, whose frequency
            // varies.
            assertTrue(text(dialog, R.id.title_text).matches("Stand-in radio" + separator + separator + "Tone \\d+ Hz"));
            String[] status = text(dialog, R.id.shoutcast_text).split(separator);
            assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
            // The server counts this test's listener (and any other still connected).
            assertNotEquals(activity.getString(R.string.metadata_current_listeners, 0, 0), status[1]);
            assertEquals(activity.getString(R.string.metadata_max_listeners, 32), status[3]);
            assertEquals(activity.getString(R.string.metadata_bitrate, 64), status[4]);
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
        finally
        {
            // Disconnecting in finally drops this listener even when an assertion fails, so later
            // tests do not count it.
            listener.disconnect();
        }
    }

    @Test
    public void unreadableStatusPageToastsAndIsNotAskedForAgain() throws Exception
    {
        // Port 0 lets the system pick a free port; every request gets a 404 with no body, so the
        // status page cannot be read.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            Host host = new Host();
            final Audio270932 activity = Robolectric.buildActivity(Audio270932.class).setup().get();
            host.run();
            String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
            AudioItem stream = new AudioItem(url, "Other radio", "Elsewhere", AudioItem.TrackType.LIVE_STREAM);

            activity.pendingTrackInfoItem = stream;
            activity.showDialog(3);
            // A failed page ends in a toast and no dialog under id 3, and lastBadHtml keeps the
            // stream's address.
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(url, activity.lastBadHtml);

            // A stream whose page failed is not asked again: its title and description show at once.
            activity.pendingTrackInfoItem = stream;
            activity.showDialog(3);
            // No page is fetched this time, so idling the main looper once is enough.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Other radio", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsTitleAndDescription() throws Exception
    {
        Host host = new Host();
        Audio270932 activity = Robolectric.buildActivity(Audio270932.class).setup().get();
        host.run();

        // An asset missing from the folder cannot be opened for tags, yet the dialog still shows
        // the row's own title and description.
        activity.pendingTrackInfoItem = new AudioItem("missing.wav", "Missing tone", "Not shipped", AudioItem.TrackType.ASSET);
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Missing tone", text(dialog, R.id.title_text));
        assertEquals("Not shipped", text(dialog, R.id.description_text));
        // The pending item is cleared once its dialog has been built.
        assertNull(activity.pendingTrackInfoItem);
    }

    /** The shadow knows every asset opened from a file descriptor as one source, with these tags. */
    private static void tagAssets()
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** Picks Track info from the row's context menu and waits for the info dialog. */
    private static Dialog trackInfo(Audio270932 activity, int position) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(TRACK_INFO);
        activity.onContextItemSelected(item);
        await(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static int position(Audio270932 activity, String uri)
    {
        PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        int position = 0;
        // The uri must be in the list, since the loop stops only at a match.
        while (!uri.equals(adapter.getItem(position).uri))
        {
            position++;
        }
        return position;
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks so
        // background lookups can progress and post their results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted just as the condition turned true; the assert then
        // fails if time ran out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }
}
