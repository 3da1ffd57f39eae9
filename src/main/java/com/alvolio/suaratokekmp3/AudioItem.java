/*
 * Parcelable record of one playlist track, carried between components in intents. TrackType
 * decides how the uri is treated: ASSET is the default, LIVE and PODCAST drive isLive and
 * isExpandable, and only REMOTE items with an http or https uri count as downloadable. Two items
 * are the same track when their uri and type match, whatever their texts.
 */
package com.alvolio.suaratokekmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its uri (an asset name, a file path or a URL), its texts and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the codes in the _track_types arrays are the lower-case names.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        public String code() {
            return name().toLowerCase(Locale.US);
        }

        public static TrackType fromCode(String code) {
            // Trims and upper-cases, so ' Live ' gives LIVE; an unknown code makes Enum.valueOf
            // throw IllegalArgumentException.
            return valueOf(code.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * artist, album and year are set by neither constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem() {
        // Every other field starts null.
        type = TrackType.ASSET;
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read the fields in the order writeToParcel writes them: title, description, uri,
     * artist, album, year, then the type name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isWebUrl() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        // An http uri on a LIVE or PODCAST item is not downloadable.
        return type == TrackType.REMOTE && isWebUrl();
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and other texts are ignored; a null uri never matches, not even another null.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls or the same instance match; one null and one item never do.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
