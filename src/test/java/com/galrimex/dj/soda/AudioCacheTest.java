/*
 * Exercises AudioCacheService against a StandInServer started on a free port for each test. It
 * covers downloading, a repeated request, cancelling, failed downloads, deleting, and cache maps
 * kept per screen. request sends an intent shaped like the app's actions and lets Host deliver it;
 * sent then searches the recorded broadcasts for the reply. External storage is marked mounted
 * before Host is built, so the services start with a mounted cache location.
 */
package com.galrimex.dj.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private StandInServer server;
    private String base;
    private String tone;
    private Host host;

    @Before
    public void setUp() throws IOException
    {
        // A free port, as other test runs may hold the stand-in's default one
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once so the server can
        // bind the same number.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        server = StandInServer.start(port);
        // The standin.host property can name another host; localhost is used when it is unset.
        base = "http://" + System.getProperty("standin.host", "localhost") + ":" + port;
        tone = base + "/audio/tone-523.wav";
        // This is set before Host creates the services, so any storage check made while they start
        // already sees a mount.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
    }

    @After
    public void tearDown()
    {
        // Each test stops its server here, which frees the port before the next test starts a new
        // one.
        server.stop();
    }

    private void request(String action, String uri)
    {
        // AUTOPLAY is always true here, so sent can require the reply to carry it back.
        host.app.startService(new Intent("com.galrimex.dj.soda.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                              .putExtra("com.galrimex.dj.soda.extra.FROM_URI", uri)
                              .putExtra("com.galrimex.dj.soda.extra.AUTOPLAY", true));
        host.run();
    }

    private boolean sent(String action, String uri)
    {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
        {
            // A broadcast counts only when the action, the uri and a true autoplay all match, so
            // the service has to copy both extras into its reply.
            if (action.equals(intent.getAction()) && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadIntentPutsTheTrackInTheCache() throws IOException
    {
        request("DOWNLOAD", tone);

        AudioCacheService cache = host.cacheService;
        assertTrue(cache.isCached(tone));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(tone));
        File file = new File(cache.getPath(tone));
        // The file must sit directly in the cache folder, not in a subfolder of it.
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        // The bytes from StandInServer.wav(523, 4000) must equal the saved file byte for byte.
        assertArrayEquals(StandInServer.wav(523, 4000), Files.readAllBytes(file.toPath()));
        assertTrue(sent(AudioCacheService.ACTION_DOWNLOADED, tone));

        // A second request finds the file and downloads nothing
        request("DOWNLOAD", tone);
        assertTrue(sent(AudioCacheService.ACTION_ALREADY_IN_CACHE, tone));
        // After a cache hit the status reads READY, not DOWNLOADED.
        assertEquals(CacheItem.Status.READY, cache.getStatus(tone));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile()
    {
        // The stand-in's live stream lasts a minute, so the download still runs when it is cancelled.
        // Host would run it to its end on this thread; here the downloader gets its intents as on
        // Android: one instance, each intent through onStartCommand, the download on its own thread.
        String stream = base + "/stream";
        AudioCacheService cache = host.cacheService;
        // Running once first lets the binding and service start-up settle before download is
        // called directly.
        host.run();
        // download only records a start intent for FileDownloader; nothing runs until the test
        // hands that intent over below.
        cache.download(stream, false, false);
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // Start id 1 is for the download and 2 for the cancel, as one running service would number
        // them.
        downloader.onStartCommand(download, 0, 1);
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(stream));

        // This records another intent too, and it has to reach the same downloader instance for
        // the running download to stop.
        cache.cancelDownload(stream);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(stream));
        assertFalse(cache.isCached(stream));
        // An empty cache folder shows the partial file was removed, not only marked as cancelled.
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void missingFileOrHtmlPageIsAnErrorAndLeavesNoFile()
    {
        AudioCacheService cache = host.cacheService;
        // Each uri is checked right after its own request, and the folder check after the loop
        // covers both.
        for (String uri : new String[] {base + "/audio/missing.wav", base + "/7.html"})
        {
            request("DOWNLOAD", uri);
            assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
        }
        assertEquals(0, new File(cache.getCachePath()).list().length);
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile()
    {
        request("DOWNLOAD", tone);
        String path = host.cacheService.getPath(tone);
        assertTrue(new File(path).exists());

        request("DELETE", tone);
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isCached(tone));
        // Deleting puts the status back to READY, the same as after a cache hit.
        assertEquals(CacheItem.Status.READY, host.cacheService.getStatus(tone));

        // A deletion still running when the service is destroyed ends without a crash
        request("DOWNLOAD", tone);
        // true here means a deletion was started for the cached file. onDestroy follows before
        // Host.run lets that deletion finish.
        assertTrue(host.cacheService.deleteCachedFile(tone));
        host.cacheService.onDestroy();
        host.run();
        // The file is gone even though the service was destroyed while deleting it.
        assertFalse(new File(path).exists());
    }

    @Test
    public void eachScreenBindsTheCacheAndFindsItsOwnMapAgain()
    {
        ActivityController<Audio270131> first = Robolectric.buildActivity(Audio270131.class).setup();
        host.run();
        AudioCacheService cache = host.cacheService;
        // These values come from no download, so finding them again later shows the map was kept
        // and not rebuilt.
        cache.setIndex(tone, 1234);
        cache.setDownloaded(tone, true);
        cache.setStatus(tone, CacheItem.Status.PAUSED);
        // Counted before stop, so the drop checked below is exactly this screen's two connections.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        first.stop();
        // The screen lets go of both its services
        assertEquals(bound - 2, shadowOf(host.app).getBoundServiceConnections().size());

        Robolectric.buildActivity(Audio270932.class).setup();
        host.run();
        // Audio270932 gets its own map, which does not hold the first screen's track.
        assertFalse(cache.contains(tone));

        Robolectric.buildActivity(Audio270131.class).setup();
        host.run();
        // A new Audio270131 finds the map its earlier instance left, with index, downloaded flag
        // and state intact.
        CacheItem item = cache.getItem(tone);
        assertEquals(1234, item.index);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.state);
    }
}
