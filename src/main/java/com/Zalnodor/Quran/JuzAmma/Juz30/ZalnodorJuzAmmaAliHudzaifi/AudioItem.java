/*
 * A playlist track that can be written to JSON and to a Parcel. Its source decides how the path is
 * read, and the helpers below answer from the source alone. Equality compares every field, while
 * the hash uses only the path; the two stay consistent because equal items always have equal
 * paths.
 */
package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where its audio is and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's audio comes from. An ASSET path is relative to the playlist's folder in the
     * app's assets; a FILE path is a local file; URL and LIVE_STREAM paths are web addresses.
     */
    public enum Source {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String path;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source = Source.ASSET;

    public AudioItem(String title, String path, String description, Source source) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.source = source;
    }

    /**
     * One shared instance handed out by empty(), for callers that want an item rather than null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean hasUrl() {
        // LIVE_STREAM counts as a web address here but, as isDownloadable shows, cannot be
        // downloaded.
        return source == Source.URL || source == Source.LIVE_STREAM;
    }

    /**
     * Only a recorded web track can be downloaded; assets and files are already on the device.
     */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /**
     * Folds the spellings of one location together: back slashes become slashes and a trailing
     * slash goes.
     */
    static String normalizePath(String path) {
        // Example: " a\b/ " is trimmed to "a\b/", becomes "a/b/" and ends as "a/b". A lone "/" is
        // kept because the loop stops at length one. A null path throws.
        String normalized = path.trim().replace('\\', '/');
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtil.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.equal(title, other.title) && ObjectUtil.equal(path, other.path)
                && ObjectUtil.equal(description, other.description) && ObjectUtil.equal(artist, other.artist)
                && ObjectUtil.equal(album, other.album) && ObjectUtil.equal(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }

    JSONObject toJson() throws JSONException {
        // The org.json put drops a key whose value is null, so null fields are simply absent and
        // read back as null by fromJson.
        return new JSONObject().put("title", title).put("path", path).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("source", source.name());
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("title", null), json.optString("path", null),
                json.optString("description", null), Source.valueOf(json.optString("source", Source.ASSET.name())));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back in the same order;
        // adding a field means changing both.
        out.writeString(title);
        out.writeString(path);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor needs a source, so ASSET goes in first and the parcel's last string
            // then overwrites it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
