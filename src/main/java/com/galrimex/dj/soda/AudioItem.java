/*
 * Describes one playlist track by URI, title, type and optional tags, and answers questions from
 * those fields alone: whether it is a packaged asset, an http(s) link or a downloadable file. Two
 * items count as the same track when type, URI and title all match, with null matching null;
 * description and the other tags are ignored. Only uri, title and type are fixed at construction;
 * the other fields can be set later.
 */
package com.galrimex.dj.soda;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable so that it can be kept in saved instance state and sent to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable
{
    /**
     * The track types named in the R.array.*_track_types resources. PLAYLIST (M3U or PLS) and
     * PODCAST (RSS feed) rows are expanded into their entries and never stay in a playlist.
     */
    public enum TrackType
    {
        ASSET,
        FILE,
        LIVE_STREAM,
        PLAYLIST,
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable()
        {
            return this == PLAYLIST || this == PODCAST;
        }

        public static TrackType parse(String name)
        {
            // Trims and upper-cases with Locale.US, so " live_stream " parses as LIVE_STREAM
            // whatever the device locale; a name that matches no constant throws
            // IllegalArgumentException from valueOf.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public final String uri;
    public final String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        // FILE type with blank strings; its empty uri is no link, so it is never cacheable.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded; a live stream has no end to download. */
    public boolean isCacheable()
    {
        return type == TrackType.FILE && isLink();
    }

    public boolean isLink()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other)
    {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second)
    {
        // A null first item matches nothing, not even a null second item.
        return first != null && first.isSameTrack(second);
    }

    private static boolean equal(String first, String second)
    {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes by its constant name, and createFromParcel must read the fields back in
        // exactly this order.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel source)
        {
            String uri = source.readString();
            String title = source.readString();
            String description = source.readString();
            String artist = source.readString();
            String album = source.readString();
            String year = source.readString();
            // The tags are read before construction because a parcel is read in order while the
            // constructor takes only four values.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(source.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
