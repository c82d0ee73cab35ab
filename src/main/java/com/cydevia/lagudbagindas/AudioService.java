package com.cydevia.lagudbagindas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlist. (To be filled: issue 4.) */
public class AudioService extends Service {
    enum State { Stopped, Preparing, Playing, Paused }

    int startIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private State state = State.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
        return false;
    }

    boolean hasTrack() {
        return false;
    }

    int getDuration() {
        return -1;
    }

    int getPosition() {
        return -1;
    }

    String getTrackTitle() {
        return "";
    }

    AudioItem getCurrentItem() {
        return null;
    }

    void seekTo(int position) {
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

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
