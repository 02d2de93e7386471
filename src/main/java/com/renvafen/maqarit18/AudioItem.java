package com.renvafen.maqarit18;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because the screen keeps it in its saved state and
 * hands it to SetRingtoneService in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named by the strings of the Audio469695_track_types array: "file" for a bundled
     * or web file, "live" for a Shoutcast live stream.
     */
    public enum Type {
        FILE,
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Case-insensitive; anything that names no constant is a plain file.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * An item that matches no track; its type is set so callers can ask isLiveStream on it.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * A relative name, resolved against the playlist's folder in the assets: no scheme and not an
     * absolute path.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/")
                && Uri.parse(uri).getScheme() == null;
    }

    public boolean hasWebUri() {
        if (uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Only web files can be downloaded; a live stream never ends, so it is not cached.
     */
    public boolean isCacheable() {
        return hasWebUri() && !type.isLiveStream();
    }

    /**
     * Trims the URI, lower-cases its scheme and host and drops a trailing slash, so two spellings
     * of one address compare equal. The path keeps its case.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        int schemeEnd = normalized.indexOf("://");
        if (schemeEnd > 0) {
            int hostEnd = schemeEnd + 3;
            while (hostEnd < normalized.length() && "/?#".indexOf(normalized.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            normalized = normalized.substring(0, hostEnd).toLowerCase(Locale.ROOT)
                    + normalized.substring(hostEnd);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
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
