/*
 * Holds each track's CacheItem in a HashMap under its URI and implements AudioCache over it; the
 * private add creates an item on first use, which is how every setter grows the map. Each item has
 * four fields (state name, downloaded flag, path, index). Each is written in the same order, after
 * the key, both to a DataOutputStream for the save file and to a Parcel for intents, and each
 * reader takes them back in that order. A status change calls the listener while the map's lock is
 * held.
 */
package com.galrimex.dj.soda;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from URI to item. It is Parcelable, and not Serializable, so that it
 * goes into an intent unambiguously. The listener is not parcelled. Methods are synchronized
 * because the screens' cache syncs call them from a worker thread.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
    /**
     * Shared by every holder of the constant, so an item set on it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * The folder of the downloaded files. The map has no Context, so AudioCacheService sets it.
     */
    static String folder = "";

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCache.CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Not synchronized itself: its callers already hold the lock, or, in readFrom and
     * createFromParcel, own a new map that no other thread can see yet.
     */
    private CacheItem add(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown URI reads as NONE and adds no item.
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.Status status)
    {
        add(uri).state = status;
        // The listener runs while this thread holds the map's lock; calls back into the map from
        // the same thread re-enter it, and other threads wait until the listener returns.
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path)
    {
        add(uri).path = path;
    }

    @Override
    public synchronized void setIndex(String uri, int index)
    {
        add(uri).index = index;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean isDownloaded)
    {
        add(uri).downloaded = isDownloaded;
    }

    @Override
    public synchronized void setIndexStatus(String uri, int index, CacheItem.Status status)
    {
        // Both calls take the lock this method already holds again, which Java monitors allow.
        setIndex(uri, index);
        setStatus(uri, status);
    }

    @Override
    public String getCachePath()
    {
        // Not synchronized because folder is a static field shared by all maps, not state of this
        // map.
        return folder;
    }

    @Override
    public String makePath(String uri)
    {
        // Joins folder and file name, e.g. folder "/data/cache" and file "1a2b_song.mp3" give
        // "/data/cache/1a2b_song.mp3".
        return new File(folder, getFileName(uri)).getPath();
    }

    @Override
    public synchronized void setListener(AudioCache.CacheListener l)
    {
        listener = l;
    }

    @Override
    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * The URI's hash keeps apart tracks whose URIs end in the same name.
     */
    @Override
    public String getFileName(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "");
    }

    @Override
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the items for AudioCacheSaver; readFrom reads them back.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException
    {
        // The count comes first so readFrom knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // writeUTF writes a length prefix and modified UTF-8, at most 65535 encoded bytes per
            // string.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.index);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap();
        // Counts down from the stored size; a zero or negative count gives an empty map.
        for (int n = in.readInt(); n > 0; n--)
        {
            // add reuses the item when a key appears twice, so the later record overwrites the
            // earlier one.
            CacheItem item = map.add(in.readUTF());
            item.state = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.index = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // Same order of fields as writeTo, but Parcel.writeString also accepts null, which
        // writeUTF does not.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            // Booleans go as 1 or 0; createFromParcel reads any non-zero int as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.index);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--)
            {
                CacheItem item = map.add(source.readString());
                item.state = CacheItem.Status.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.path = source.readString();
                item.index = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
