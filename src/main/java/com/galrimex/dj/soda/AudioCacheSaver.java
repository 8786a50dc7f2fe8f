/*
 * Runs on the IntentService worker thread: it takes the AudioCacheMap parcelled in the intent and
 * streams it with writeTo into the named private file. Every reply, SAVED or ERROR, carries the
 * file name back so the sender can match it to its request.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache it is given to the app's private file of the given name, and answers
 * SAVED or ERROR with that same name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILE);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_CACHE);
        Intent broadcast = new Intent("com.galrimex.dj.soda.AudioCacheSaver.broadcast.SAVED");
        try
        {
            // MODE_PRIVATE without MODE_APPEND replaces any earlier file of that name, so each
            // save writes the whole cache anew.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try
            {
                cache.writeTo(out);
            }
            finally
            {
                // Closing flushes the buffered bytes; an IOException there also reaches the catch
                // and turns the reply into ERROR.
                out.close();
            }
        }
        catch (IOException e)
        {
            broadcast.setAction("com.galrimex.dj.soda.AudioCacheSaver.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_CACHE_FILE, filename);
        sendBroadcast(broadcast);
    }
}
