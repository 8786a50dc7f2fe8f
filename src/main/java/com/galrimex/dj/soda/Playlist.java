/*
 * Keeps the rows of a list in their fixed order, plus an order array of row indices that SHUFFLE
 * walks. currentIndex always names a row, and playPosition and rowAt translate between rows and
 * positions in the play order for previous and next. PlaylistBuilder turns a screen's resource
 * arrays into a Playlist, expanding remote M3U, PLS and RSS rows into their entries.
 * PlaylistLoader writes a Playlist to JSON and reads it back with its order, current row and
 * modes. Both share readText, which stops reading once its owner reports a cancel.
 */
package com.galrimex.dj.soda;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. Shuffling
 * keeps the rows in place and plays them in a separate random order.
 */
public class Playlist
{
    /**
     * Only next consults it, and only for completed tracks: ONE_TRACK replays, OFF stops at the
     * end and ALL_TRACKS wraps.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum CreationMode
    {
        AUTOMATIC
    }

    /**
     * MANUAL always moves on and wraps at the end; COMPLETED lets the repeat mode replay or stop.
     */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    /**
     * Shared by every playlist for drawing shuffle orders.
     */
    private static final Random RANDOM = new Random();

    /**
     * A random UUID for lists built through the Context constructor; PlaylistLoader restores it
     * from the file.
     */
    public String id;
    /** The key the screen builds its list under; asset rows live in this asset folder. */
    public String folder;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService.setState and setPlaylist and saved with the list, so a loaded list
     * comes back with the state it was saved in.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in; order is sized from it only once, in the constructor.
     */
    private final List<AudioItem> items;
    /** Row indices in the order SHUFFLE plays them. */
    private int[] order;
    /**
     * A row index, or -1 when no track is current; setCurrentIndex turns any out-of-range value
     * into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        this.items = items;
        // The order starts as the identity 0..n-1, so a list switched to SHUFFLE before shuffle()
        // is called plays its rows in sequence.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
    }

    /**
     * True when a row of the arrays is a remote list that must be fetched, so the screen builds its
     * playlist through its PlaylistManager.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && isRemote(files[i]))
            {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is compared with another; nothing is cached between comparisons. */
    public static void validate()
    {
    }

    /**
     * Only these two schemes are fetched; a list row with a local file stays a single item.
     */
    private static boolean isRemote(String uri)
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public int size()
    {
        return items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index)
    {
        // An out-of-range index gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // When a track appears twice, the first row holding it wins.
            if (items.get(i).isSameTrack(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Returns the first row whose uri matches exactly, or -1.
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** Steps back in the play order, from the first track round to the last. */
    public void previous()
    {
        if (items.isEmpty())
        {
            return;
        }
        // From row 0 in SEQUENTIAL, position -1 wraps to the last row; with no current track, -1 -
        // 1 = -2 also wraps to the last row.
        int position = playPosition() - 1;
        if (position < 0)
        {
            position = order.length - 1;
        }
        // rowAt maps the position back to a row, through order only under SHUFFLE.
        currentIndex = rowAt(position);
    }

    /**
     * Moves to the track that follows in the play order. A finished track is played again under
     * ONE_TRACK; at the end of the list a finished track stops under OFF, and otherwise the list
     * starts over (reshuffled under SHUFFLE). Returns false when nothing follows.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Replaying needs a current track; with none, the code falls through and starts at
        // position 0.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return true;
        }
        // With three rows in SEQUENTIAL and row 2 current, position 3 is past the end: COMPLETED
        // under OFF returns false, while MANUAL or ALL_TRACKS wraps to row 0.
        int position = playPosition() + 1;
        if (position >= order.length)
        {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
            {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // A fresh order with no fixed first row is drawn before the list starts over at
                // its first position.
                shuffleOrder(-1);
            }
            position = 0;
        }
        currentIndex = rowAt(position);
        return true;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle()
    {
        shuffleOrder(currentIndex);
    }

    private void shuffleOrder(int first)
    {
        // Collects every row except first, shuffles them and puts first back in front: for four
        // rows and first 2, the order might become 2, 0, 3, 1. With first -1 all rows are
        // shuffled.
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != first)
            {
                rows.add(i);
            }
        }
        Collections.shuffle(rows, RANDOM);
        if (first != -1)
        {
            rows.add(0, first);
        }
        // When first is a valid row or -1, rows has exactly one value per row, matching the length
        // of order.
        for (int i = 0; i < order.length; i++)
        {
            order[i] = rows.get(i);
        }
    }

    /**
     * Gives where the current row sits in the play order: the row itself in SEQUENTIAL, its slot
     * in order under SHUFFLE, or -1 when no row is current.
     */
    private int playPosition()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                return i;
            }
        }
        return -1;
    }

    private int rowAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The same screen's list, whatever its content: both were built under the same key. */
    public boolean isSameList(Playlist other)
    {
        // Two lists that both lack a folder are never the same.
        return other != null && folder != null && folder.equals(other.folder);
    }

    /** The same list with the same tracks, play order and current track. */
    public boolean matches(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof Playlist))
        {
            return false;
        }
        Playlist playlist = (Playlist)other;
        // The current row is compared directly, and hasSameOrder also compares the play orders, so
        // the same row under different shuffles does not match.
        return isSameList(playlist) && currentIndex == playlist.currentIndex && hasSameOrder(playlist);
    }

    /** The same tracks, to be played in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            // rowAt applies each list's own shuffle mode, so a SEQUENTIAL list and a SHUFFLE list
            // with the identity order compare equal.
            if (!items.get(i).isSameTrack(other.items.get(i)) || rowAt(i) != other.rowAt(i))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets readText poll the builder's cancelled flag or the loader's cancelState between reads.
     */
    private interface Cancellable
    {
        boolean isCancelled();
    }

    /**
     * Builds a playlist from the rows of a screen's resource arrays. Remote list rows are fetched
     * and replaced by their entries, so build() may block: it runs on the PlaylistManager's worker
     * unless no row is expandable.
     */
    public static class PlaylistBuilder implements Cancellable
    {
        private enum State
        {
            WAITING,
            RUNNING,
            FINISHED
        }

        /**
         * Used for both connecting to and reading a remote list, in milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Becomes the playlist's folder, which isSameList compares and load uses as the asset
         * folder.
         */
        public String key;
        /**
         * Any of these modes left null keeps the new playlist's default.
         */
        public CreationMode creationMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;

        private final String id;
        /**
         * The four arrays are read at the same index, so titles, descriptions and types must be at
         * least as long as files.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile so isRunning and isWaiting can be asked from a thread other than the one
         * running build.
         */
        private volatile State state = State.WAITING;
        /**
         * Checked between rows and, through readText, between reads, so a cancel takes effect
         * without waiting for a whole list.
         */
        private volatile boolean cancelled;

        /** The context is not kept: a playlist outlives its screen in the manager's static field. */
        public PlaylistBuilder(Context context)
        {
            // key stays null here, so until it is set the playlist has no folder and isSameList
            // never matches it.
            this(UUID.randomUUID().toString(), null);
        }

        public PlaylistBuilder(String id, String key)
        {
            this.id = id;
            this.key = key;
        }

        /**
         * The four arrays come from the same resources and are kept as returned.
         */
        public PlaylistBuilder withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                             resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns null when a remote list cannot be fetched or read, or when cancelled. */
        public Playlist build()
        {
            // RUNNING lasts until the finally sets FINISHED, whether build returns a list, returns
            // null or throws.
            state = State.RUNNING;
            try
            {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    // Each row's type string decides how it is read: an expandable remote row adds
                    // all its entries, and any other row adds itself as one item.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type.isExpandable() && isRemote(files[i]))
                    {
                        String text = fetch(files[i]);
                        // A podcast row is read as an RSS feed with its own titles; other
                        // expandable rows are M3U or PLS lists whose untitled entries take the
                        // row's title.
                        if (type == AudioItem.TrackType.PODCAST)
                        {
                            readFeed(text, items);
                        }
                        else
                        {
                            readPlaylist(files[i], text, titles[i], descriptions[i], items);
                        }
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel during the last fetch still discards the partly built list, including
                // items parsed from truncated text.
                if (cancelled)
                {
                    return null;
                }
                // The order starts as the identity even when shuffleMode is SHUFFLE; a random
                // order needs a call to shuffle.
                Playlist playlist = new Playlist(id, key, items);
                if (creationMode != null)
                {
                    playlist.creationMode = creationMode;
                }
                if (shuffleMode != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                if (repeatMode != null)
                {
                    playlist.repeatMode = repeatMode;
                }
                playlist.ownerClassName = ownerClassName;
                return playlist;
            }
            catch (IOException e)
            {
                // One failed fetch or malformed entry URL drops the whole list rather than
                // skipping that row.
                e.printStackTrace();
                return null;
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                state = State.FINISHED;
            }
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isWaiting()
        {
            return state == State.WAITING;
        }

        private String fetch(String uri) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                // Any status other than 200 becomes an IOException, which build turns into a null
                // list.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                return readText(connection.getInputStream(), this);
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * An M3U or PLS list. An entry of unknown length (-1) is a live stream, any other a file;
         * a missing title falls back to the row's title.
         */
        private static void readPlaylist(String base, String text, String title, String description, List<AudioItem> items)
                throws IOException
        {
            String[] lines = text.split("\r?\n");
            // Text that starts with [playlist], in any case, is read as PLS; anything else is read
            // as M3U.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]"))
            {
                Map<String, String> values = new HashMap<String, String>();
                for (String line : lines)
                {
                    int equals = line.indexOf('=');
                    if (equals > 0)
                    {
                        // Keys are lowered, so File1 and file1 are the same key, while values keep
                        // their case; a later duplicate key replaces an earlier one.
                        values.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                    }
                }
                // Entries are read from file1 upward and stop at the first gap: with file1, file2
                // and file4 present, only two entries are added.
                for (int n = 1; values.containsKey("file" + n); n++)
                {
                    String entryTitle = values.get("title" + n);
                    items.add(entry(base, values.get("file" + n), entryTitle != null ? entryTitle : title, description,
                                    values.get("length" + n)));
                }
            }
            else
            {
                String length = null;
                String entryTitle = null;
                for (String line : lines)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives length "-1" and title "Radio"; without a comma
                        // the rest of the line is the length and there is no title.
                        length = comma > 0 ? line.substring(8, comma) : line.substring(8);
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // An #EXTINF line applies only to the next uri line, after which length
                        // and title are reset.
                        items.add(entry(base, line, entryTitle != null ? entryTitle : title, description, length));
                        length = null;
                        entryTitle = null;
                    }
                }
            }
        }

        private static AudioItem entry(String base, String uri, String title, String description, String length)
                throws IOException
        {
            // Only a length that starts with "-" makes a live stream; a missing length, as on a
            // plain M3U line, makes a file.
            boolean live = length != null && length.trim().startsWith("-");
            return new AudioItem(new URL(new URL(base), uri).toString(), title, description,
                                 live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.FILE);
        }

        /** An RSS feed: one file per item that has an enclosure, with the item's title and description. */
        private static void readFeed(String text, List<AudioItem> items) throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String album = null;
            String title = null;
            String description = null;
            String author = null;
            String enclosure = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                // For events other than tags the name is null and matches none of the branches.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG)
                {
                    if ("item".equals(name))
                    {
                        // Each item starts with its fields cleared, so no value carries over from
                        // the previous item.
                        inItem = true;
                        title = null;
                        description = null;
                        author = null;
                        enclosure = null;
                    }
                    else if ("enclosure".equals(name) && inItem)
                    {
                        // Only the url attribute of an enclosure inside an item is used; a second
                        // enclosure in the same item replaces the first.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(name))
                    {
                        // nextText leaves the parser on the end tag, so the loop's next()
                        // continues after the element.
                        String value = parser.nextText().trim();
                        if (inItem)
                        {
                            title = value;
                        }
                        else if (album == null)
                        {
                            // The first title found outside any item, the channel's, becomes the
                            // album of every entry.
                            album = value;
                        }
                    }
                    else if ("description".equals(name) && inItem)
                    {
                        description = parser.nextText().trim();
                    }
                    else if ("author".equals(name) && inItem)
                    {
                        author = parser.nextText().trim();
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(name))
                {
                    inItem = false;
                    // An item without an enclosure adds nothing.
                    if (enclosure != null)
                    {
                        AudioItem item = new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE);
                        item.artist = author;
                        item.album = album;
                        items.add(item);
                    }
                }
            }
        }
    }

    /**
     * Writes a playlist to, and reads it back from, a JSON file in app-private storage. open reads
     * the file and its modification time; load turns what was read into a playlist.
     */
    public static class PlaylistLoader implements Cancellable
    {
        public enum StorageCancelState
        {
            NONE,
            CANCELLED
        }

        /**
         * Setting CANCELLED makes readText stop early in open, which leaves text truncated.
         */
        public volatile StorageCancelState cancelState = StorageCancelState.NONE;
        /** Modification time of the opened file, in milliseconds since the epoch. */
        public long lastModified;

        /**
         * Only save reads it; the constructor without arguments is for loading.
         */
        private final Playlist playlist;
        /**
         * Set by open and parsed by load, so a successful open has to come first.
         */
        private String text;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Set by a failed open or save and never cleared.
         */
        private boolean failed;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException
        {
            loading = true;
            try
            {
                // Read before the file is opened; for a missing file it is 0, and openFileInput
                // then throws.
                lastModified = context.getFileStreamPath(filename).lastModified();
                text = readText(context.openFileInput(filename), this);
            }
            catch (IOException e)
            {
                failed = true;
                throw e;
            }
            finally
            {
                loading = false;
            }
        }

        public Playlist load(Context context) throws IOException
        {
            try
            {
                // Required keys use the get methods and throw when absent, optional keys use opt;
                // a missing repeatMode fails the load, while a missing title becomes null.
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                                                   object.optString("description", null),
                                                   AudioItem.TrackType.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                result.creationMode = CreationMode.valueOf(json.getString("creationMode"));
                result.ownerClassName = json.optString("ownerClassName", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // valueOf throws IllegalArgumentException for an unknown name, which becomes an
                // IOException below.
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("order");
                // The saved order must have exactly one slot per track.
                if (order.length() != items.size())
                {
                    throw new IOException("Play order does not match the tracks");
                }
                for (int i = 0; i < order.length(); i++)
                {
                    result.order[i] = order.getInt(i);
                }
                // A stored index outside the tracks becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            }
            catch (JSONException e)
            {
                // Parse errors and unknown enum names both reach callers as IOException.
                throw new IOException(e);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            saving = true;
            try
            {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    // A null field is left out of the object, since put with a null value removes
                    // the key, and load reads it back as null.
                    items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int row : playlist.order)
                {
                    order.put(row);
                }
                // The order and currentIndex are written as they are, so load restores the same
                // shuffle and position.
                JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("creationMode", playlist.creationMode.name())
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("order", order)
                    .put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException e)
            {
                // A JSON error becomes an IOException, so callers handle a single failure type.
                failed = true;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                failed = true;
                throw e;
            }
            finally
            {
                saving = false;
            }
        }

        public boolean isCancelled()
        {
            return cancelState == StorageCancelState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isLoading()
        {
            return loading;
        }

        public boolean isSaving()
        {
            return saving;
        }
    }

    /** Reads a stream as UTF-8 text, stopping early once the owner is cancelled. */
    private static String readText(InputStream in, Cancellable owner) throws IOException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Cancellation is checked before each read, so no more is read after a cancel and the
            // text gathered so far is returned rather than an error.
            while (!owner.isCancelled() && (count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
