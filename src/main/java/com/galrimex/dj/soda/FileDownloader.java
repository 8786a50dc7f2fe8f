/*
 * Handles each download request on IntentService's single worker thread, in the order the requests
 * arrive. A cancel is seen on the main thread in onStartCommand and reaches the worker through the
 * volatile cancelUri. A download first checks the HTTP status and the content type, then
 * broadcasts DOWNLOADING and copies the body into a part file, checking for a cancel between
 * reads. Every broadcast carries the from URI and the to path, so a listener can match it to its
 * entry; DOWNLOADED also passes the autoplay flag on.
 */
package com.galrimex.dj.soda;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a file over HTTP into the path it is given, one at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. The file is written under a temporary name and renamed when
 * complete, so a partial file is never taken for a downloaded one.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.galrimex.dj.soda.FileDownloader.action.CANCEL";

    // The URI whose running download is to stop
    private volatile String cancelUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is flagged here, on the main thread, because queued behind the running download it
     * would come too late. It is still queued, so that the service stops once all its work is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel is only sent once a download is under way, so an earlier one is stale
        cancelUri = null;

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // For example toPath /files/a.mp3 is written as /files/a.mp3.part until the copy is
        // complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT);
            // The Accept header is sent only when the request carries one.
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Any status other than 200, such as 404, ends the request with ERROR before a file is
            // created, with "HTTP 404" as the message.
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendBroadcast(broadcast("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "HTTP " + code));
                return;
            }
            // An HTML error page is not saved as audio
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_TYPES);
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                sendBroadcast(broadcast("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, type));
                return;
            }

            // DOWNLOADING goes out only after both checks pass, so an ERROR from those checks is
            // never preceded by it.
            sendBroadcast(broadcast("DOWNLOADING", fromUri, toPath));
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked before each write, so a cancel takes effect within one 8192-byte
                    // buffer and the chunk just read is dropped.
                    if (fromUri.equals(cancelUri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                // Both streams are closed before the outcome is decided, so the part file can then
                // be deleted or renamed.
                out.close();
                in.close();
            }

            if (cancelled)
            {
                part.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri, toPath));
                return;
            }
            File file = new File(toPath);
            // Any earlier file at toPath is removed first, because File.renameTo may fail when the
            // target exists.
            file.delete();
            // A failed rename goes to the IOException handler, which deletes the part file and
            // broadcasts ERROR.
            if (!part.renameTo(file)) throw new IOException("Unable to rename " + part);
            Intent downloaded = broadcast("DOWNLOADED", fromUri, toPath);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        }
        catch (IOException e)
        {
            // Connect, read and write failures all leave no part file behind; the message is the
            // exception's toString.
            part.delete();
            sendBroadcast(broadcast("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        }
        finally
        {
            // Runs on every path, including the early ERROR returns and a cancel.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * For example name DOWNLOADED gives an action ending in ".broadcast.DOWNLOADED", with category
     * DEFAULT and both extras set.
     */
    private Intent broadcast(String name, String fromUri, String toPath)
    {
        Intent intent = new Intent("com.galrimex.dj.soda.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        return intent;
    }
}
