/*
 * Holds a list of tracks, the index of the current one, and the shuffle and repeat modes that
 * advance and previous follow to pick the next index. In shuffle mode the order comes from
 * shuffledItems, which order rebuilds whenever its size no longer matches items. FileHandler turns
 * a playlist into a JSON file and back. Builder and PlaylistExpander put new playlists together,
 * and the FileHandler constructor copies a loaded one. FileHandler and Builder keep a volatile
 * state that another thread can set to CANCELLED, and their loops check it between steps.
 */
package com.cydevia.lagudbagindas;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track and play modes. A screen's playlist is owned by that
 * screen (ownerClassName) and known by its id; the playlist manager keeps it in a JSON file.
 */
public class Playlist {
    /**
     * SHUFFLE plays in the order stored in shuffledItems; SEQUENTIAL plays items in list order.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read by advance: ONE_TRACK repeats only at a track's end, ALL_TRACKS wraps after the last
     * track, and OFF stops there.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; TRACK_END: the playing track ended. */
    enum AdvanceReason { MANUAL, TRACK_END }

    String id;
    String name;
    String info;
    String extras;
    String options;
    String metadata;
    String ownerClassName;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    long timestamp;
    RepeatMode repeatMode = RepeatMode.OFF;
    String sourceType;
    /**
     * The tracks; keyAt uses a track's fileName as its key in the download cache.
     */
    ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode, as indexes into items. */
    ArrayList<Integer> shuffledItems;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex only ever stores -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Private: other classes get a playlist through Builder, PlaylistExpander or the FileHandler
     * constructor.
     */
    private Playlist() {
    }

    /** A playlist read from its file. */
    Playlist(FileHandler handler, Context context) {
        // The handler must already hold a playlist, from a finished load or its own constructor;
        // otherwise loaded is null and these reads throw. The lists are shared with it, not
        // copied, so later changes show in both.
        Playlist loaded = handler.playlist;
        id = loaded.id;
        name = loaded.name;
        info = loaded.info;
        extras = loaded.extras;
        options = loaded.options;
        metadata = loaded.metadata;
        ownerClassName = loaded.ownerClassName;
        loadMode = loaded.loadMode;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        timestamp = loaded.timestamp;
        repeatMode = loaded.repeatMode;
        sourceType = loaded.sourceType;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    /** Whether the screen's playlist is kept in a saved file. */
    static boolean isSaved(Context context) {
        // Read from a boolean resource, so the answer can differ by resource configuration.
        return context.getResources().getBoolean(R.bool.playlist_saved);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The track's key in the download cache. */
    String keyAt(int index) {
        AudioItem item = itemAt(index);
        // Null for an index with no track, so callers must check before using the key.
        return item != null ? item.fileName : null;
    }

    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any other index is ignored: with 3 items, setCurrentIndex(5) leaves the current index
        // unchanged, while -1 clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // The validity check means -1 is never current, even when currentIndex is -1.
        return index == currentIndex && isValidIndex(index);
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** Same list: the same id, owned by the same screen. */
    boolean matches(Playlist other) {
        // The id alone is not enough, because two screens can own playlists with the same id. A
        // null id or owner matches only null.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list built or changed since its last shuffle (a refresh in shuffle mode) gets one now.
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            // Returns the stored list itself, not a copy; advance and previous only read it.
            return shuffledItems;
        }
        // Sequential order is rebuilt on each call as 0, 1, …, size-1, so it always follows the
        // current items.
        List<Integer> order = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Moves to the next track in the shuffle mode's order. At a track's end ONE_TRACK stays on it,
     * and after the last track only ALL_TRACKS starts over; a manual step always wraps. Returns
     * false when there is no next track.
     */
    boolean advance(AdvanceReason reason) {
        // Nothing to move to; currentIndex is left as it was.
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK replays by staying on the same index; with no valid current track it falls
        // through to a normal step.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, so next becomes 0 and play starts at
        // the order's first track.
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            // Example: 3 tracks in order with current 2, at a track's end with OFF: next is 3, so
            // this returns false and the index stays 2. With ALL_TRACKS, or on a MANUAL step, it
            // wraps to position 0.
            if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        // next is a position in the order; the order's entry at that position is the item index.
        currentIndex = order.get(next);
        return true;
    }

    /** Moves to the previous track in the shuffle mode's order, from the first to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        // Example: with order [2, 0, 1] and current 2, indexOf is 0 and previous is -1, so it
        // wraps to the last entry, item 1. With no current track indexOf is -1, giving -2, which
        // also goes to the last entry.
        int previous = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(previous < 0 ? order.size() - 1 : previous);
        return true;
    }

    /** A new random order, starting with the current track when there is one. */
    void shuffle() {
        // Holds every index 0..size-1, so the shuffled order has the same size as items, which
        // order checks to decide whether to reshuffle.
        shuffledItems = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            shuffledItems.add(index);
        }
        Collections.shuffle(shuffledItems);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex; remove(int) would drop the
            // entry at that position instead. Moving the current track to the front makes the next
            // advance go on to the rest of the order.
            shuffledItems.remove(Integer.valueOf(currentIndex));
            shuffledItems.add(0, currentIndex);
        }
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // Missing keys and JSON null both give null, matching save, whose putOpt leaves null
        // values out.
        return json.isNull(key) ? null : json.getString(key);
    }

    /** Reads and writes a playlist's JSON file in the app's files folder. */
    static class FileHandler {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by load's read loop; load and
         * save set RUNNING, then DONE or FAILED.
         */
        volatile State state = State.PENDING;
        /** When the file was saved. */
        long timestamp;
        /**
         * Set by the one-argument constructor or a successful load; save writes it out and the
         * Playlist(FileHandler) constructor copies it.
         */
        private Playlist playlist;

        /**
         * For loading: there is no playlist until load succeeds.
         */
        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no file, and IOException when it is damaged. */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole file into memory; the loop stops early once state turns CANCELLED.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns without parsing, leaving playlist as it was and state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Each key read with getString, getLong, getInt or getJSONArray is required and
                // throws JSONException when missing; the string helper and optJSONArray read the
                // optional ones.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.info = string(json, "info");
                loaded.extras = string(json, "extras");
                loaded.options = string(json, "options");
                loaded.metadata = string(json, "metadata");
                loaded.ownerClassName = string(json, "ownerClassName");
                // valueOf throws IllegalArgumentException for a name that is not a constant, which
                // the catch below turns into a damaged-file IOException. Renaming a constant makes
                // older files unreadable.
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.folder = string(json, "folder");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.timestamp = json.getLong("timestamp");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.sourceType = string(json, "sourceType");
                JSONArray items = json.getJSONArray("items");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    AudioItem track = new AudioItem();
                    track.title = string(item, "title");
                    track.artist = string(item, "artist");
                    track.album = string(item, "album");
                    track.year = string(item, "year");
                    track.description = string(item, "description");
                    track.fileName = string(item, "fileName");
                    track.source = AudioItem.Kind.valueOf(item.getString("source"));
                    loaded.items.add(track);
                }
                // Optional: save writes shuffledItems only when the playlist has one.
                JSONArray order = json.optJSONArray("shuffledItems");
                if (order != null) {
                    loaded.shuffledItems = new ArrayList<>(order.length());
                    for (int index = 0; index < order.length(); index++) {
                        loaded.shuffledItems.add(order.getInt(index));
                    }
                }
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                // The handler's timestamp is the save time, separate from the playlist's own
                // timestamp field.
                timestamp = json.getLong("saved");
                // Assigned only after every field parses, so a damaged file leaves the earlier
                // playlist in place.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Damaged playlist file " + filename, e);
            }
            // The playlist is already set, but a cancel that came during parsing keeps state
            // CANCELLED.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Needs a playlist, so the handler must come from the one-argument constructor or a
         * finished load.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // putOpt skips null values, so null fields are left out of the file and read back
                // as null by string.
                json.putOpt("id", playlist.id);
                json.putOpt("name", playlist.name);
                json.putOpt("info", playlist.info);
                json.putOpt("extras", playlist.extras);
                json.putOpt("options", playlist.options);
                json.putOpt("metadata", playlist.metadata);
                json.putOpt("ownerClassName", playlist.ownerClassName);
                // Enums are stored by name(), which load reads back with valueOf.
                json.put("loadMode", playlist.loadMode.name());
                json.putOpt("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("repeatMode", playlist.repeatMode.name());
                json.putOpt("sourceType", playlist.sourceType);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.putOpt("title", track.title);
                    item.putOpt("artist", track.artist);
                    item.putOpt("album", track.album);
                    item.putOpt("year", track.year);
                    item.putOpt("description", track.description);
                    item.putOpt("fileName", track.fileName);
                    item.put("source", track.source.name());
                    items.put(item);
                }
                json.put("items", items);
                if (playlist.shuffledItems != null) {
                    // The Integer list becomes a JSON array of numbers, read back with getInt.
                    json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
                }
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex);
                // The save time goes into the file as saved, and load restores it into the
                // handler's timestamp.
                timestamp = System.currentTimeMillis();
                json.put("saved", timestamp);
                // MODE_PRIVATE replaces any earlier file of this name with the new contents.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from the track arrays, in the background. */
    static class Builder {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so a cancel from another thread stops addTracks between tracks and makes build
         * return null.
         */
        volatile State state = State.PENDING;
        String info;
        String extras;
        String options;
        String metadata;
        String ownerClassName;
        /**
         * The one playlist this builder fills; build returns this same object each time.
         */
        private final Playlist playlist = new Playlist();

        Builder(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /** The four arrays must have equal lengths; otherwise no tracks are added. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // A null array or a length mismatch adds nothing and reports nothing; files[i],
            // titles[i], descriptions[i] and types[i] together describe track i.
            if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                // A cancel stops the loop between tracks, keeping the tracks already added.
                for (int index = 0; index < files.length && !isCancelled(); index++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.fileName = files[index];
                    builder.title = titles[index];
                    builder.description = descriptions[index];
                    // types must hold Kind constant names, because valueOf looks them up by name.
                    builder.kind = AudioItem.Kind.valueOf(types[index]);
                    playlist.items.add(builder.build());
                }
            }
            return this;
        }

        /** Null when cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The string fields are copied at this point, so they must be set before build;
            // changes made after build are not seen.
            playlist.info = info;
            playlist.extras = extras;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.ownerClassName = ownerClassName;
            playlist.timestamp = System.currentTimeMillis();
            state = State.DONE;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Builds a screen's playlist from what the screen sets. */
    static class PlaylistExpander {
        enum Phase { IDLE, CANCELLED, DONE }

        Phase phase = Phase.IDLE;
        String id;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        /**
         * Used as the playlist's list itself, not copied; null keeps the new playlist's empty
         * list.
         */
        ArrayList<AudioItem> items;
        long timestamp;

        PlaylistExpander(Context context) {
        }

        Playlist build() {
            // Only the fields set here are filled; name, info and the other strings stay null, and
            // currentIndex stays -1.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            if (items != null) {
                playlist.items = items;
            }
            // The expander's timestamp, which is zero when never set.
            playlist.timestamp = timestamp;
            return playlist;
        }
    }
}
