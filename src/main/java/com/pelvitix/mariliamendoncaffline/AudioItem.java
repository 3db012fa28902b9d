package com.pelvitix.mariliamendoncaffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it travels in intents and saved instance state.
 * The title and description come from the resource arrays (or an M3U list); artist, album and
 * info are filled in by whoever knows more about the track.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in the track-types arrays: "asset", "file", "stream" or
     * "m3u".
     */
    public enum TrackType {
        /** A file in the app's assets, its path relative to the playlist folder. */
        ASSET,
        /** A remote file (http URL). */
        FILE,
        /** A live stream (http URL). */
        STREAM,
        /** An M3U playlist asset whose lines name tracks; the builder expands it. */
        M3U;

        /** Parses a track-types array entry; an unknown name throws IllegalArgumentException. */
        public static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == M3U;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String info;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track of any playlist. */
    public static AudioItem empty() {
        // Empty strings rather than nulls, so callers can read the fields. An empty uri is no web
        // link, so this item is never cacheable.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Remote tracks can go into the audio cache; callers leave live streams out themselves. */
    public boolean isCacheable() {
        return isWebLink();
    }

    /**
     * The same track: same uri, title, description and type. Artist, album and info are left out,
     * because they are learnt later and differ between copies of one track.
     */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two nulls as equal, so items with no description can still
        // match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    /** Two items are the same when both are null or they are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must go at the
     * same position in both.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        info = in.readString();
        String typeName = in.readString();
        // The type travels as its exact enum name, so valueOf is used rather than parse. A name
        // unknown to this enum throws.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(info);
        dest.writeString(type != null ? type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
