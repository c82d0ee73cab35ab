package com.cydevia.lagudbagindas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The file name is the asset name of a bundled track, the path of a
 * local file, or the web address of a downloadable track or a live stream; it is also the track's
 * key in the download cache.
 */
public class AudioItem implements Parcelable {
    /** The track types, as named in the track types array. */
    public enum Kind {
        /**
         * name() is written to a parcel and read back with valueOf, so the names must match on
         * both ends.
         */
        ASSET, LOCAL, WEB, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * One instance shared by every empty() call; a change to its fields shows everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String artist;
    String album;
    String year;
    String description;
    String fileName;
    /**
     * ASSET unless set, in new items and in the builder alike.
     */
    Kind source = Kind.ASSET;

    AudioItem() {
    }

    /**
     * Web tracks and streams carry their address, which is shared along with the title.
     */
    public boolean hasExtraInfo() {
        return source == Kind.WEB || source == Kind.LIVE;
    }

    public boolean isBundled() {
        return source == Kind.ASSET;
    }

    public boolean isDownloadable() {
        return source == Kind.WEB;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static String normalizeKey(String key) {
        // null becomes "", and surrounding blanks are dropped.
        return key == null ? "" : key.trim();
    }

    /**
     * Two items are the same track when their file names match, ignoring case and surrounding
     * blanks, even if the titles differ.
     */
    static boolean isSameTrack(AudioItem first, AudioItem second) {
        // Items without a file name are never the same track. Example: " Song.MP3 " and "song.mp3"
        // match.
        return first != null && second != null && first.fileName != null && second.fileName != null
                && normalizeKey(first.fileName).equalsIgnoreCase(normalizeKey(second.fileName));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Unlike isSameTrack, every field counts here and case matters.
        return ObjectUtils.equal(title, item.title) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(fileName, item.fileName)
                && source == item.source;
    }

    @Override
    public int hashCode() {
        // The same fields as equals, so equal items hash alike.
        return java.util.Objects.hash(title, artist, album, year, description, fileName, source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(fileName);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.fileName = in.readString();
            // Throws on an unknown or null name.
            item.source = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static class Builder {
        String fileName;
        String title;
        String description;
        Kind kind = Kind.ASSET;

        /**
         * artist, album and year stay null in a built item.
         */
        AudioItem build() {
            AudioItem item = new AudioItem();
            item.fileName = fileName;
            item.title = title;
            item.description = description;
            item.source = kind;
            return item;
        }
    }
}
