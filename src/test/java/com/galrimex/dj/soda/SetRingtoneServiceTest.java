package com.galrimex.dj.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String FOLDER = "Audio270131/playlist_753256_495624_270131";
    private static final String TRACK = "tone_a.wav";

    /** Stands in for the MediaStore: keeps the inserted rows and gives each one a file. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Inserted values in insert order; item id n is stored at index n - 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Ids start at 1, so the first insert returns the given URI with id 1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            // The MIME type is read back from the inserted row, so getType works only for ids this
            // provider handed out.
            return rows.get((int)ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode)
        {
            try
            {
                // Each item's data lives in a cache file named "media" plus its id, so item 1 is
                // media1, which the first test reads back.
                File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Queries answer null, and updates and deletes change nothing; the tests rely only on
            // insert, type and file access.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }

    private Host host;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp()
    {
        host = new Host();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // RingtoneManager adds the user id to the authority before it asks for the type
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
    }

    private void setSound(AudioItem item, int ringtoneType)
    {
        // The extras use the service's full names; FOLDER is the asset folder the track is read
        // from.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        host.app.startService(intent);
        host.run();
    }

    private String lastBroadcast()
    {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Only the newest broadcast counts, so the tests see the service's final outcome.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsNotificationSound() throws Exception
    {
        setSound(new AudioItem(TRACK, "Tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        // A setting that points at item 1 of external audio shows the service's single insert
        // became the notification sound.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), uri);
        ContentValues row = mediaStore.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The inserted row is flagged as a notification and placed under Notifications.
        assertEquals("Notifications", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        try (InputStream in = host.app.getAssets().open(FOLDER + "/" + TRACK))
        {
            // media1 is the file openFile gave item 1, so its bytes are exactly what the service
            // wrote.
            byte[] copied = Files.readAllBytes(new File(host.app.getCacheDir(), "media1").toPath());
            assertArrayEquals(in.readAllBytes(), copied);
        }
        assertEquals("com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET", lastBroadcast());
        assertEquals("Tone is now your notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingTrackIsReported()
    {
        // A track not among the assets must leave the alarm setting unset and end in an error
        // broadcast and a toast naming the alarm sound.
        setSound(new AudioItem("missing.ogg", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals("com.galrimex.dj.soda.SetRingtoneService.ERROR", lastBroadcast());
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
