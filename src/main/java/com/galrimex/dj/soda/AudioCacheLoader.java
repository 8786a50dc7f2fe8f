/*
 * Runs on the IntentService worker thread, one intent at a time: it opens the named private file,
 * decodes it with AudioCacheMap.readFrom and broadcasts the result. Every reply, LOADED or ERROR,
 * carries the file name back so a receiver can match it to its request.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache from the app's private file of the given name, and answers LOADED with
 * the cache, or ERROR, with that same name. A missing file, as on the first run, loads as an
 * empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_CACHE_FILE);
        Intent broadcast = new Intent("com.galrimex.dj.soda.AudioCacheLoader.broadcast.LOADED");
        try
        {
            // Buffering lets the many small reads of readFrom come from memory rather than each
            // going to the file.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try
            {
                broadcast.putExtra(AudioCacheService.EXTRA_CACHE, AudioCacheMap.readFrom(in));
            }
            finally
            {
                // Closed in finally so the file is released even when decoding stops partway.
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            broadcast.putExtra(AudioCacheService.EXTRA_CACHE, new AudioCacheMap());
        }
        catch (IOException e)
        {
            // readFrom threw before putExtra ran, so this reply carries no cache extra, only the
            // new action and the file name.
            broadcast.setAction("com.galrimex.dj.soda.AudioCacheLoader.broadcast.ERROR");
        }
        // The default category is added so that receivers whose filters list it match this
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_CACHE_FILE, filename);
        sendBroadcast(broadcast);
    }
}
