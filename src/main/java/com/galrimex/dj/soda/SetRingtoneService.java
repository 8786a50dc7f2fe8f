/*
 * Handles one intent at a time on the IntentService worker thread. The requested ringtone type
 * picks the target folder, the MediaStore flag column and the display name. The track is then
 * copied into the MediaStore, the new entry becomes the default sound for that type, and the
 * outcome is reported. copyToMediaStore opens the source through openTrack and streams it with
 * copy, taking either the Android 10 path or the older one. Any exception in that chain lands in
 * one catch, so a copy that fails midway still reports failure.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied into the
 * shared folder of its kind and added to the MediaStore, and that entry becomes the default sound.
 * The activities have already checked the permissions and the track, so the user is told the
 * outcome here, with a toast; RINGTONE_SET or ERROR is broadcast as well.
 */
public class SetRingtoneService extends IntentService
{
    private static final String EXTRA_AUDIO_ITEM = "com.galrimex.dj.soda.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.galrimex.dj.soda.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.galrimex.dj.soda.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.galrimex.dj.soda.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.galrimex.dj.soda.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper, so posted toasts run on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra defaults to TYPE_RINGTONE, and the switch below gives any type
        // other than notification or alarm the ringtone folder, column and name as well.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String kindColumn;
        int typeNameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeNameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeNameId = R.string.alarm_sound;
                break;
            }

            default:
            {
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeNameId = R.string.ringtone;
                break;
            }
        }

        // Built before the try so either branch can set its action, and the single sendBroadcast
        // after the catch runs on both outcomes.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try
        {
            Uri uri = copyToMediaStore(item, folder, directory, kindColumn);
            // Reached only after copyToMediaStore returned without throwing, so a failed copy
            // leaves the default sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);

            showToast(getString(R.string.sound_set, item.title, getString(typeNameId)));
            broadcast.setAction(ACTION_RINGTONE_SET);
        }
        catch (Exception e)
        {
            showToast(getString(R.string.unable_to_set_sound, getString(typeNameId)));
            broadcast.setAction(ACTION_ERROR);
        }
        sendBroadcast(broadcast);
    }

    /**
     * From Android 10 the MediaStore places the file itself; before, it is written into the public
     * folder and then registered.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, String directory, String kindColumn)
            throws IOException
    {
        // Worked example: a uri ending in song.MP3 gives file name song.MP3 and extension MP3,
        // lowercased to mp3 for the lookup. With no dot, lastIndexOf returns -1 and the whole name
        // becomes the extension; whenever the lookup finds no type, audio/mpeg is used.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Marks the entry with the kind column chosen in onHandleIntent: IS_RINGTONE,
        // IS_NOTIFICATION or IS_ALARM.
        values.put(kindColumn, true);

        Uri uri;
        // Opened before the try, so if opening throws there is nothing to close; once it is open,
        // the finally closes it whichever branch runs.
        InputStream in = openTrack(item, folder);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // RELATIVE_PATH, such as the Ringtones folder, tells the MediaStore where to place
                // the file. The row is inserted first and its output stream is written afterwards.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the public folder if it is absent; if that fails, the FileOutputStream
                // below throws.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // The file is fully written before any MediaStore change, so the row inserted
                // below points at complete data; an existing file with the same name is
                // overwritten.
                copy(in, new FileOutputStream(file));

                // A row left from an earlier copy of the same file would make the insert fail
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[] { file.getAbsolutePath() });
                // Returns the new row's uri, which onHandleIntent then sets as the default.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        finally
        {
            in.close();
        }

        return uri;
    }

    /**
     * Assets are read from the playlist's folder and links are downloaded. Anything else is a local
     * file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Worked example: folder demo and uri a.mp3 open the asset demo/a.mp3, while a null or
            // empty folder opens a.mp3 from the asset root.
            String assetPath = ((folder != null) && (folder.length() > 0))
                               ? folder + "/" + item.uri
                               : item.uri;
            return getAssets().open(assetPath);
        }

        if (item.isLink())
        {
            // The download is streamed straight into the destination by copy, with no temporary
            // local file.
            return new URL(item.uri).openStream();
        }

        // Here the item's uri is used as a plain file path.
        return new FileInputStream(item.uri);
    }

    /**
     * Owns and closes only the output stream; the caller closes the input.
     */
    private void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Reads 8 KB chunks until read returns -1, and writes only the count actually read, so
            // the last short chunk is not padded.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    // Toasts are shown from the main thread, not from the worker thread
    private void showToast(final String message)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
