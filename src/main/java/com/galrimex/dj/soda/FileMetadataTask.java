/*
 * Opens a MediaMetadataRetriever on one URI in the background. It uses the overload with a header
 * map for http and https and the plain path overload for anything else, then hands the retriever
 * to AssetInfoTask.readInfo. The listener gets that TrackInfo on the main thread, or null whenever
 * the retriever throws.
 */
package com.galrimex.dj.soda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL, or from its path for a local file.
 */
class FileMetadataTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask
{
    private final InfoListener listener;

    FileMetadataTask(InfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return AssetInfoTask.readInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Released on success and on failure alike.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onInfo(info);
    }
}
