package com.ValraDex.AfasyQR;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. Its kind follows from the uri: http and https are remote, file: and
 * absolute paths are local files, android.resource: is a resource of the app. A track type of
 * "live" marks a remote live stream. Parcelable, since it travels as the CURRENT_ITEM extra.
 */
public class AudioItem implements Parcelable {
    public static final String TRACK_TYPE_LIVE = "live";

    public String uri;
    public String title;
    public String description;
    public String trackType;
    public String author;
    public String artist;
    public String pubDate;
    /** In seconds; 0 when unknown. */
    public int duration;

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isAppResource() {
        return uri != null && uri.startsWith("android.resource:");
    }

    public boolean isLiveStream() {
        return isRemote() && TRACK_TYPE_LIVE.equals(trackType);
    }

    /**
     * Two items are the same episode when they play the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType);
        out.writeString(author);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.author = in.readString();
            item.artist = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
