/*
 * Derives the address of the server's status page from a stream URL, keeping the same protocol,
 * host and port. It fetches that page in the background and parses the body into a TrackInfo2. The
 * callback hears the outcome on the main thread: onTrackResult with the info, or onError with the
 * URL and the code left in error. url and error are written in doInBackground and read in
 * onPostExecute, so one instance serves one request.
 */
package com.galrimex.dj.soda;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page, whose body is "current listeners,
 * stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class HtmlTrackInfoTask extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoTask
{
    interface TrackCallback
    {
        void onTrackResult(TrackInfo2 result);

        /**
         * code -1: the page is not a status page; -2: the server could not be reached or read;
         * -3: the URL names no HTTP server that gives the page.
         */
        void onError(String url, int code);
    }

    private final TrackCallback callback;
    /**
     * Kept from doInBackground so onError can report which URL failed.
     */
    private String url;
    /**
     * Set on every path that returns null; onPostExecute reads it only when the result is null.
     */
    private int error;

    HtmlTrackInfoTask(TrackCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls)
    {
        url = urls[0];
        try
        {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol))
            {
                error = -3;
                return null;
            }
            URL statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
            // Both limits are 15 seconds, so an unreachable or silent server ends as -2 rather
            // than holding the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast server answers anything but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // A reachable server that refuses the page counts as -3, not -2.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    error = -3;
                    return null;
                }
                TrackInfo2 info = parse(read(connection.getInputStream()));
                // A 200 page that does not parse, such as an ordinary web page, is reported as -1.
                if (info == null)
                {
                    error = -1;
                }
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (MalformedURLException e)
        {
            // Raised by new URL for an unknown or malformed address, before the protocol test
            // runs.
            error = -3;
        }
        catch (IOException e)
        {
            // Connection failures, timeouts and read errors all become -2.
            error = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo2 result)
    {
        if (result != null)
        {
            callback.onTrackResult(result);
        }
        else
        {
            callback.onError(url, error);
        }
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed even when a
     * read fails.
     */
    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    private static TrackInfo2 parse(String page)
    {
        // The tags are searched in a lowered copy so that <BODY> also matches, while the values
        // are cut from the original page to keep the title's case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // No body, or a close tag before the open one, means the page is not a status page.
        if ((start < 0) || (end < start))
        {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // For example "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives seven values with
        // "Artist - Song, Live" as the title; six or fewer commas give too few values.
        if (values.length < 7)
        {
            return null;
        }
        // Each of the six numbers is trimmed, and any one that fails to parse, an empty field
        // included, rejects the whole page.
        try
        {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            // The title is kept exactly as cut, without trimming.
            info.songTitle = values[6];
            return info;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
