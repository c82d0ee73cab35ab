package com.cydevia.lagudbagindas;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist on a MediaPlayer, one track at a time. The screen binds it to read its state
 * and starts it with the play, pause, stop, prev and next actions; what the player does is told
 * back through local broadcasts. The playlist's playerState always follows the service's state,
 * since the rows show the current track's state from it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum State { Stopped, Preparing, Playing, Paused }

    static final String EXTRA_TRACK_INDEX = "com.cydevia.lagudbagindas.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagudbagindas.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cydevia.lagudbagindas.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.cydevia.lagudbagindas.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.cydevia.lagudbagindas.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.cydevia.lagudbagindas.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.cydevia.lagudbagindas.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.cydevia.lagudbagindas.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.cydevia.lagudbagindas.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.cydevia.lagudbagindas.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.cydevia.lagudbagindas.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.cydevia.lagudbagindas.broadcast.ERROR";

    /** The instance Android runs, to which the playlist manager hands the lists it loads. */
    private static AudioService running;

    /** The track to play once the list a play request waits for is handed over (autoPlay). */
    int startIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private State state = State.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /** The id of the list a play request waits for while its manager loads it. */
    private String pendingPlaylistId;

    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager calls from its worker thread; the list is taken on the main thread, where the player runs. */
    private static void handOver(final Playlist list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read on the main thread; it is null once the service is destroyed, and then the
                // list is dropped.
                AudioService service = running;
                if (service != null && list != null) {
                    service.takePlaylist(list);
                }
            }
        });
    }

    /** The list a play request waits for plays from its track; a service with no list takes any. */
    private void takePlaylist(Playlist list) {
        // A list with no id never answers a waiting request.
        if (list.id != null && list.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(list);
            // A screen that handed over its own list meanwhile has turned autoplay off.
            if (autoPlay) {
                autoPlay = false;
                play(startIndex);
            }
        } else if (playlist == null) {
            setPlaylist(list);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The latest instance created; onDestroy clears it only if it is still this one.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; while preparing it is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // previous() and advance() move the list's current index and tell whether there is a
            // track to go to; false leaves playback as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // The system does not restart the service after killing it; playback needs a new request.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without an index extra: the list's current track, or 0 when there is no list.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // The list is not here (its screen is gone): its manager loads it, and takePlaylist
            // plays the track once the list is handed over.
            pendingPlaylistId = id;
            startIndex = index;
            autoPlay = true;
            // Without a load intent the request waits until a list with that id is handed over.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // The list will not come, so nothing waits for it.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            // No list and no id: there is nothing to play.
            return;
        }
        // -1: the list has no current track yet, so it plays from the first.
        index = Math.max(index, 0);
        // Compared by file name, so the same track in a reloaded list still counts.
        if (state != State.Stopped && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)) {
            // The track the player holds goes on; a paused one resumes.
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        play(index);
    }

    /** Starts the track at index from its beginning. */
    private void play(int index) {
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one exists.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(item);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        // Sent before preparing starts, so the screen shows the new title while the track loads.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    /**
     * A bundled track plays from the assets in the playlist's folder, a track in the download
     * cache from its cached file, any other from its address (a web one is streamed).
     */
    private void setSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isBundled()) {
            String folder = playlist.folder;
            // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a null or "" folder
            // gives "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.fileName : item.fileName;
            // The descriptor is closed as soon as the player has taken it, which the player
            // allows.
            try (AssetFileDescriptor file = getAssets().openFd(path)) {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            return;
        }
        // A downloaded copy comes before the address, so a cached web track plays from its file.
        String cached = AudioCacheMap.cachedFile(item.fileName);
        if (cached != null) {
            player.setDataSource(cached);
            return;
        }
        // A LOCAL path does not count as streaming; WEB and LIVE addresses do.
        streaming = item.source != AudioItem.Kind.LOCAL;
        player.setDataSource(item.fileName);
    }

    @Override
    public void onPrepared(MediaPlayer prepared) {
        prepared.start();
        setState(State.Playing);
    }

    /** At a track's end the repeat mode decides: the same track again, the next, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer completed) {
        // With no list the track ends and the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer failed, int what, int extra) {
        fail();
        // true marks the error as handled, so the player does not go on to call onCompletion.
        return true;
    }

    /** The track can't be played: the screen shows why in place of its title. */
    private void fail() {
        // The title is taken first, then the player stopped, then the error sent, so the screen
        // sees Stopped before the message.
        String title = getTrackTitle();
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    private void stop() {
        release();
        setState(State.Stopped);
        // Ends the started service; it lives on while a screen is still bound.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Kept in step with the list, whose rows read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new list takes the service's current state.
            playlist.playerState = state;
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isActive() {
        return state != State.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded: preparing, playing or paused. */
    boolean hasTrack() {
        return player != null;
    }

    int getDuration() {
        // -1 while stopped or preparing, when the player has no duration to give.
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    int getPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the file name.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.fileName;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void seekTo(int position) {
        // Only a loaded track seeks; otherwise nothing is sent.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The playlist's mode is the one its ends follow; the service keeps one only while it has none. */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // With no list, sequential.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares the request's action with these strings, so a request must use the
     * same ones.
     */
    String getPlayAction() {
        return "com.cydevia.lagudbagindas.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.cydevia.lagudbagindas.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.cydevia.lagudbagindas.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.cydevia.lagudbagindas.audio.action.PREV";
    }

    String getNextAction() {
        return "com.cydevia.lagudbagindas.audio.action.NEXT";
    }
}
