/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView under
 * a control bar, and drives playback by binding to AudioService and sending it intents that carry
 * a track index. A second binding to AudioCacheService lets rows show download state, and a
 * background CacheSyncTask checks cache entries against the files on disk and against what the
 * player reports. Loading, expanding and saving the playlist are done by a separate playlist
 * manager service, whose results come back as local broadcasts, as do player state changes and
 * cache updates. onStart binds and registers all of these, and onStop undoes each step. Shuffle
 * and repeat choices are kept in shared preferences and pushed into both this screen's playlist
 * and the service's copy, while context menu actions set a track as a system sound after settings
 * and storage permission checks.
 */
package com.cydevia.lagudbagindas;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the control-button click listener and the adapter's row-click and context-menu
 * callbacks. That is why refreshPlaylistView passes this activity for several constructor
 * arguments when it first builds the PlaylistAdapter.
 */
public class Audio495483 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnCreateContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last non -1 background color from the toolbar swatch, painted onto the music control bar by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle. It is kept even while the view is null, so
     * onSaveInstanceState can store it and the stop and title checks can compare it with the
     * no-track string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. A disconnect clears
     * serviceBound but leaves this reference, so many paths test this field for null rather than
     * the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * The bound cache service. It is given to the adapter by syncCache and read by CacheSyncTask
     * on its background thread.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running sync task. syncCache cancels the previous one before starting a new one, and
     * onStop cancels and drops it, so results from an older run are not posted.
     */
    private CacheSyncTask cacheSync;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated fresh each time dialog 2 is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is saved across recreation, reapplied
     * after the description is set, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by fillStreamInfo and saved in the instance state so
     * a recreated dialog shows the same content. fillStreamInfo sets artist, album and year to
     * empty, so those sections show only when restored values are nonempty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved in the instance
     * state, and a restored value makes onCreate treat info as pending and makes onPrepareDialog
     * start the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, held so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoTask infoTask;
    /**
     * Stream address compared in isNotLastBadUrl. When a live item's address equals it, the info
     * dialog opens with empty stream info and no remote fetch is made.
     */
    volatile String lastBadUrl;
    /**
     * True when a saved playlist exists. It decides whether onStop saves the list and whether
     * onRestart reloads or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready.
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held so its action view can be swapped for a progress view. It is
     * null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
     * progress view once the item is there. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true when a saved playlist exists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so onCreate can tell a dialog is to be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheManager cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved in onCreate when still -1 and used to name the theme in the fallback share text.
     */
    int themeId = -1;
    /**
     * Sound action waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same number serves as the runtime permission request code, which onRequestPermissionsResult
     * switches on.
     */
    private int pendingActionType = -1;
    /**
     * Playlist index that the waiting sound action applies to, or -1. It is cleared together with
     * pendingActionType on every outcome.
     */
    private int pendingActionTrack = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One toast is reused by showToast, so a quick series of mode changes replaces the text on
     * screen instead of queuing toasts.
     */
    private Toast toast = null;
    /**
     * Foreground color for the play, pause, prev and next buttons, the title and the time texts.
     * applyThemeColors replaces it.
     */
    private int textColor = -536870913;
    /**
     * Color of the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from textColor through the toolbar theme.
     */
    private int accentColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while a bind is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share context menu entries and the matching
     * actions in onContextItemSelected. All start true and no code in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the share item shows in the toolbar; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareButtonVisible = true;
    /**
     * Phase of the paused-time blink: whether the next tick makes the current-time view visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from info task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * onServiceConnected or refreshPlaylistView, whichever finds both a playlist and the service
     * first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef is dereferenced with get(); the null checks below cover an empty result.
            Audio495483.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio495483.this.serviceBound = true;
            // The UI is refreshed before the playlist handoff, so the seek bar and buttons show
            // whatever the service is already playing.
            Audio495483.this.refreshPlaybackUi();
            // A paused track from this screen's playlist makes the current time blink right after
            // binding.
            if (Audio495483.this.audioService != null && Audio495483.this.isPlayingPlaylist()
                    && Audio495483.this.audioService.getState() == AudioService.State.Paused) {
                Audio495483.this.startBlink();
            }
            // Reconciles the two playlists. If the service holds a nonempty list that matches this
            // one, this screen adopts the service's instance; if the service holds none, or an
            // empty one, it is given this screen's list.
            if (Audio495483.this.playlist != null && Audio495483.this.audioService != null) {
                Playlist servicePlaylist = Audio495483.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio495483.this.playlist.matches(servicePlaylist)) {
                        // After adopting the service's object, index and mode changes made here
                        // act on the very list the service plays.
                        Audio495483.this.playlist = servicePlaylist;
                        // Each handoff resets startIndex to 0 and turns auto play off, so the
                        // service waits for an explicit play intent such as the one playTrackAt
                        // sends.
                        Audio495483.this.audioService.startIndex = 0;
                        Audio495483.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio495483.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio495483.this.audioService.setPlaylist(Audio495483.this.playlist);
                    Audio495483.this.audioService.startIndex = 0;
                    Audio495483.this.audioService.setAutoPlay(false);
                }
                // A specific track from the launching intent takes priority over generic auto
                // play. Either request is cleared here, so refreshPlaylistView does not play it a
                // second time.
                if (Audio495483.this.autoPlayTrack >= 0) {
                    Audio495483.this.playTrackAt(Audio495483.this.autoPlayTrack);
                    Audio495483.this.autoPlayTrack = -1;
                    Audio495483.this.autoPlayPending = false;
                } else if (Audio495483.this.autoPlayPending) {
                    Audio495483.this.playTrackAt(0);
                    Audio495483.this.autoPlayPending = false;
                }
            }
            // Shuffle and repeat buttons are redrawn last, since getShuffleMode and getRepeatMode
            // can now fall back on the service.
            Audio495483.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio495483.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio495483.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio495483.this.cacheServiceBound = true;
            // Makes the service use the shared cache file. If another file is active, its map is
            // registered and saved under that file's name before switching with false; with no
            // current file name the switch passes true, and with no map at all it passes false.
            AudioCacheService cache = Audio495483.this.cacheService;
            if ("audio_cache.dat".length() > 0) {
                if (cache.currentMap != null) {
                    if (!"audio_cache.dat".equals(cache.currentFile)) {
                        if (cache.currentFile == null || cache.currentFile.length() <= 0) {
                            cache.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(cache.currentFile, cache.currentMap);
                            cache.saveCache(cache.currentFile);
                            cache.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cache.switchCache("audio_cache.dat", false);
                }
            }
            // A per-screen cache file that has not been found missing and is not the active one is
            // handed to AudioCacheLoader with the MERGE_AND_DELETE extra set.
            if ("Audio495483_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(cache, "Audio495483_cache.dat")
                    && !"Audio495483_cache.dat".equals(cache.currentFile)) {
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", "Audio495483_cache.dat");
                intent.putExtra("com.cydevia.lagudbagindas.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }
            // With the cache now available, rows get the cache reference and each entry is checked
            // against the disk.
            Audio495483.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio495483.this.cacheServiceBound = false;
            // cacheTask is cleared but cacheService keeps its reference; cacheServiceBound is what
            // reports the disconnect.
            Audio495483.this.cacheTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so a paused position
     * blinks. startBlink schedules the tick, and resetBlink calls reset on the timer and forces
     * the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is null until setCurrentTimeText first looks it up; the phase then stays
            // unchanged.
            if (Audio495483.this.currentTimeView != null) {
                Audio495483.this.currentTimeView.setVisibility(Audio495483.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio495483.this.blinkVisible = !Audio495483.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: the seek bar and time text are set from
     * getPosition, and the runnable reposts itself only while isPlaying stays true. The loop thus
     * ends on pause or stop, and refreshPlaybackUi restarts it, for example on a Playing
     * broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio495483.this.audioService != null) {
                if (Audio495483.this.seekBar != null) {
                    int position = Audio495483.this.audioService.getPosition();
                    // -1 means the service has no position yet, and the time text falls back to
                    // 0:00.
                    if (position != -1) {
                        Audio495483.this.seekBar.setProgress(position);
                        Audio495483.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio495483.this.seekBar.setProgress(position);
                        Audio495483.this.setCurrentTimeText("0:00");
                    }
                    if (Audio495483.this.audioService.isPlaying()) {
                        // Posting on the seek bar ties the callback to that view; after onStop
                        // nulls seekBar, a pending run stops at the null check above.
                        Audio495483.this.seekBar.postDelayed(Audio495483.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track. With a title, the nonempty artist, album and year follow
     * in parentheses, separated by commas; with no title the file name is used. For example, title
     * Song, artist Ann and year 1999 give Song (Ann, 1999), while title Song with only album X
     * gives Song (X).
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items with extra info also get their file name appended after a space, for
                // example Song (Ann) followed by the name.
                text = item.hasExtraInfo() ? (title.length() > 0 ? title + " " : title) + item.fileName : title;
            } else {
                String fileName = item.fileName;
                if (fileName != null && fileName.length() > 0) {
                    text = item.fileName;
                }
            }
        }
        // The text always goes through the listening_to format string, and is empty when the item
        // is null or has neither a title nor a file name.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (1), notification (2) or alarm (3) sound once the external storage
     * write permission is held. Without it, the type and track are kept in the pending fields and
     * either a rationale dialog or the system request follows, leaving onRequestPermissionsResult
     * to finish. With the permission the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermissionCheck(int type, int trackIndex) {
        this.pendingActionType = type;
        this.pendingActionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the user first confirms in a dialog; OK then makes the
                // request, while Cancel or dismissing the dialog drops the pending action.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code is the pending type, so
                                    // onRequestPermissionsResult can tell which sound was asked for.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio495483.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio495483.this.pendingActionType);
                                        return;
                                    // The negative button shares this listener, so any button
                                    // other than OK lands here.
                                    default:
                                        Audio495483.this.pendingActionType = -1;
                                        Audio495483.this.pendingActionTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio495483.this.pendingActionType = -1;
                                Audio495483.this.pendingActionTrack = -1;
                            }
                        });
                return;
            }
            // With no rationale due, the request goes out at once, and the pending fields stay set
            // until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Type numbers map to RingtoneManager constants here and again in
        // onRequestPermissionsResult; both switches must change together.
        switch (type) {
            case 1:
                this.setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingActionType = -1;
        this.pendingActionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate passes a day, or 0 when track info is showing or pending, and
     * onRestart passes a day. The result comes back as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.action.LOAD", null, this, Audio495483_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.FILENAME", "Audio495483_playlist.json");
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the info dialog texts for a track. With stream data, the title gets the stream name
     * two line breaks below it, and the shoutcast section lists online status, current and unique
     * listeners, peak and maximum listeners and bitrate, one per line. Otherwise only the title is
     * set and the shoutcast text is empty; artist, album and year are cleared either way.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Both null and the object returned by StreamInfo.empty() count as no stream data; the
        // test compares references.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty stream name leaves the item title alone.
            this.infoTitle = info.getName().length() > 0 ? item.title + separator + separator + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.infoTitle = item.title;
            shoutcast = "";
        }
        this.infoShoutcast = shoutcast;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Called from an info task's success callback, or directly when a stream fetch is skipped. It
     * clears the task and pending item, then, on the handler's thread, replaces the progress
     * dialog with the info dialog, so the caller's thread does not matter.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never stack.
                    Audio495483.this.removeDialog(3);
                    Audio495483.this.fillStreamInfo(item, info);
                    // The scroll resets to the top for a newly fetched track; only a restored
                    // dialog reuses a saved offset.
                    Audio495483.this.trackInfoScrollY = 0;
                    Audio495483.this.showingTrackInfo = true;
                    Audio495483.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Colors the shuffle button: accent color for SEQUENTIAL, text color for SHUFFLE. The SHUFFLE
     * case keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.textColor;
                    break;
                // Any other mode is drawn like SEQUENTIAL.
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's copy, redraws the
     * button, stores the mode under PLAYLIST_MODE, and shows the message as a toast when it is
     * nonempty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing shuffle reshuffles even when shuffle was already on, as the options menu's
            // shuffle-on item does.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // When the service holds a list, it copies this list's shuffled order if the sizes agree
        // or its own list is empty, so both step through the same order; otherwise it shuffles by
        // itself. For example, 10 shuffled items here and 10 items there share the order, while 10
        // against 12 do not.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist current = this.playlist;
                if (current != null && current.shuffledItems != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || current.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(current.shuffledItems);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name; loadShuffleMode reads it back with valueOf, so renaming
                // a constant makes an old stored value throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon for the other modes. The
     * last color filter set is the accent color for OFF and the text color for ONE_TRACK and
     * ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.textColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.textColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the mode to the service through setRepeatMode and writes it into this screen's
     * playlist, then redraws the button, stores REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel both report to the same listener, which must branch on the button id;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller says playing and the
     * service plays this screen's list, so another list playing still shows play here. Both
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service resolves the name to a path that exists. It is false with no
     * service or an empty name, and it does file I/O from CacheSyncTask's background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null address counts as bad, so a live item with no address gets empty info without a
     * fetch.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Used when canWriteSettings is false, which can happen from API 23 on. It keeps the pending
     * action, asks for confirmation, and on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult picks the action up again.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingActionType = type;
        this.pendingActionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cydevia.lagudbagindas"));
                                Audio495483.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Audio495483.this.pendingActionType = -1;
                                Audio495483.this.pendingActionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio495483.this.pendingActionType = -1;
                        Audio495483.this.pendingActionTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it belongs to the new list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. The service's current track is carried
        // over only when this screen's list differs from the service's, by object and field by
        // field, yet the service's list still matches the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean same = true;
                // same stays true when this screen's list is the service's very object or equal in
                // every listed field; then no index is carried over and only the player state is
                // copied.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service list that does not match the new one makes the method return, so
                    // the service keeps its list and is not handed the new one.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if its item is the service's current track.
                    // Otherwise the current track is searched in the new list, first with equals
                    // and then by file name ignoring case; for example, current file SONG.MP3 is
                    // found at position 2 if that entry's name is song.mp3.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int position = 0; position < size; position++) {
                                    if (currentItem.equals(newPlaylist.items.get(position))) {
                                        index = position;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String fileName = currentItem.fileName;
                                if (newPlaylist.items != null && fileName != null) {
                                    int size = newPlaylist.items.size();
                                    for (int position = 0; position < size; position++) {
                                        if (fileName.equalsIgnoreCase(newPlaylist.items.get(position).fileName)) {
                                            index = position;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new list even when the lists were the same.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service gets the new list whenever it is bound and the match test above did not
            // return, including when it held no list at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty messages are ignored. The lazily created toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets textColor from the given color, or, for -1, from the toolbar theme; derives accentColor
     * from it; and tints every control view. With -1 and no toolbar theme, textColor keeps its
     * earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        // accentColor falls back to textColor when no toolbar theme is found.
        this.accentColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the accent color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them to their mode's color later.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.textColor);
        }
    }

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the item exists, it is not a
     * live stream, and, for ringtones, that the device has a phone. Each failure shows a long
     * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type;
     * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.itemAt(trackIndex);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony a ringtone is refused, while notification and alarm sounds
                    // are still allowed.
                    if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cydevia.lagudbagindas.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cydevia.lagudbagindas.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cydevia.lagudbagindas.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current index here, then, if the adapter has an item at that index and the service
     * is bound, hands the playlist to the service and starts it with a play intent carrying the
     * index. Because startService is used, playback outlives this binding; if the flag shows no
     * binding yet, the same intent is also used to bind.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, before any caller can reach this method.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cydevia.lagudbagindas.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi read the title from the
            // service again, since its title check treats a null view as stale.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the no-track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays in the playlist manager service. A
     * playlist built from an expander with only id, modes and owner is published as the manager's
     * current playlist first; the intent carries the four array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING; the refresh spinner then starts, and PLAYLIST_EXPANDED brings the
     * result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio495483_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used when onCreate builds the list directly; keep the two in step.
        expander.id = "Audio495483/playlist_930178_804629_495483";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio495483_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495483_track_files);
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495483_track_titles);
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495483_track_descriptions);
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495483_track_types);
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.FILENAME", "Audio495483_playlist.json");
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /** Hands the bound cache to the rows and brings its entries in line with the files on disk. */
    private void syncCache() {
        // Does nothing until the cache service is bound. The adapter is redrawn only when its
        // cache reference actually changes, and any earlier sync task is cancelled so only the
        // newest run posts results.
        if (this.cacheService == null) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null && adapter.cacheManager != this.cacheService) {
            adapter.cacheManager = this.cacheService;
            adapter.notifyDataSetChanged();
        }
        if (this.cacheSync != null) {
            this.cacheSync.cancel(true);
        }
        this.cacheSync = new CacheSyncTask();
        // The task reads this activity's fields directly from its background thread.
        this.cacheSync.activity = this;
        this.cacheSync.execute();
    }

    /**
     * Pushes this.playlist into the list, creating the adapter on first use, scrolls to the saved
     * position, syncs the cache, and then handles any pending auto play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        this.syncCache();
        if (this.playlist != null && this.audioService != null) {
            // Auto play starts a track only if the service is active, or paused on a different
            // list; paused on this same list, it stays paused. The pending track index is cleared
            // either way.
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isActive() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither a pending track nor an auto play request, the method stops here.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isActive() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, separate from the activity-private preferences that hold the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cydevia.lagudbagindas.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist, service and OFF fallbacks apply only when getPrefs
     * returns null; with nothing stored, the preference default is already OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, then the playlist, then the service, then
     * SEQUENTIAL, with the fallbacks reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity-private preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        // Player state and current track are saved with the position. Nothing in the
                        // app reads them back.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the time text.
     */
    private void resetSeekBarAndTime() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The main guard for this screen: true when the service's list matches this screen's.
     * Broadcast handling, button state and the prev/next routing all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Posts the first tick after the timer interval; the running flag keeps repeated calls from
     * posting the tick twice.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.interval);
                timer.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for a progress view. If the menu is not built yet,
     * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
        this.startProgressWhenReady = this.refreshMenuItem == null;
    }

    /**
     * Restores the plain refresh item and clears the deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and rebuilds the control bar from the service. When the service
     * plays this screen's list, the seek bar is enabled with the duration as maximum, position and
     * times are filled, polling starts if playing, and a seek listener is attached; otherwise
     * every control resets to the no-track state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // Seek bar units are whatever getDuration and getPosition return;
                    // TimeFormatter formats the same values, so the units must agree.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when nothing meaningful is shown yet,
                    // so a now-playing text from a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Polling restarts only while the service reports playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player; setProgress calls from polling arrive
                        // with fromUser false and are ignored.
                        if (fromUser && Audio495483.this.audioService != null) {
                            if (Audio495483.this.isPlayingPlaylist()) {
                                Audio495483.this.audioService.seekTo(progress);
                            }
                            Audio495483.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Not this screen's list: the controls reset, the blink stops and the rows redraw.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list reaches the manager through setCurrentPlaylist, not the intent, which carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.action.SAVE", null, this, Audio495483_PlaylistManager.class);
        intent.putExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.FILENAME", "Audio495483_playlist.json");
        Audio495483_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Both the timer and the view must exist; the view is then forced visible, so a stop in
     * mid-blink does not leave the time hidden.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.reset();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices are ignored. A row tap starts the track and then records a Play analytics
     * event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventKey();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio495483");
    }

    /**
     * Group ids encode the action and item ids the track index, and onContextItemSelected decodes
     * both. Group 6 is track info, 1 ringtone (only on devices with a phone), 2 notification, 3
     * alarm and 4 share; an invalid index adds no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio495483_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen. If access is now granted, the stored action goes to
     * setSoundWithPermissionCheck, which still needs the storage permission; otherwise the pending
     * action is dropped. The result code is not used, and canWriteSettings is checked instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingActionType != -1 && this.pendingActionTrack != -1) {
                    this.setSoundWithPermissionCheck(this.pendingActionType, this.pendingActionTrack);
                }
            } else {
                this.pendingActionType = -1;
                this.pendingActionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the control bar buttons and indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's list to the service before playing, so it takes
                    // over from any other list; the index is the current one, or 0 with no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.cydevia.lagudbagindas.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.cydevia.lagudbagindas.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio495483");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev goes to the service; otherwise only this
                // screen's current index moves and the rows redraw.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Next follows the same routing as prev, moving the index with a MANUAL advance
                // when the service plays another list.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast for the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Groups 11 to 19 cover
     * cache and playback actions; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.itemAt(itemId);
                if (track != null) {
                    this.pendingInfoItem = track;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Sound actions first need write-settings access, then the storage permission;
                    // both paths keep the type and track in the pending fields.
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermissionCheck(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.itemAt(itemId);
                        if (track != null) {
                            String text = this.buildListeningText(track);
                            // Falls back to a listening line naming the theme when the built text
                            // is empty.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: a play intent with the index, player type, playlist id, manager
            // prefix, optional title and a pending reload intent is wrapped as a pending intent
            // and given to the download as its autoplay intent. Live and non-downloadable items
            // are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.itemAt(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // Each pending intent gets a fresh request code, because pending intents
                        // that differ only in extras would otherwise be matched to an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.cydevia.lagudbagindas.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cydevia.lagudbagindas.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.cydevia.lagudbagindas.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.cydevia.lagudbagindas.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.cydevia.lagudbagindas.extra.PLAYLIST_MANAGER_PREFIX", Audio495483_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cydevia.lagudbagindas.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio495483_PlaylistManager.createLoadIntent(this, "Audio495483_playlist.json");
                        playIntent.putExtra("com.cydevia.lagudbagindas.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download goes out as a DOWNLOAD intent, which also starts the
                            // service.
                            if (this.cacheService != null) {
                                this.cacheService.download(track.fileName, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cydevia.lagudbagindas.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", track.fileName);
                                downloadIntent.putExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio495483");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only, with auto play off: the bound service queues it, or a DOWNLOAD intent
            // is sent.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.itemAt(itemId);
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.cydevia.lagudbagindas.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", track.fileName);
                            downloadIntent.putExtra("com.cydevia.lagudbagindas.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.queueDownload(track.fileName);
                        }
                    }
                }
                break;
            // Cancels a queued or running download by telling FileDownloader the address, the
            // current time and the active cache file name; entries in any other state are left
            // alone.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.itemAt(itemId);
                    if (track != null) {
                        AudioCacheService cache = this.cacheService;
                        String fileName = track.fileName;
                        if (cache.currentMap != null && fileName != null && fileName.length() > 0) {
                            CacheItem.CacheStatus status = cache.currentMap.getStatus(fileName);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.cydevia.lagudbagindas.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", fileName);
                                cancelIntent.putExtra("com.cydevia.lagudbagindas.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.cydevia.lagudbagindas.extra.AUDIO_CACHE_FILENAME", cache.currentFile);
                                cache.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups play the track and record a Play event.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio495483");
                break;
            // Pause acts only when the service plays this list and the item is its current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Stop has the same guard as pause.
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets saved progress to 0. For the current track the player also seeks to 0; for
            // other tracks only the cache entry changes, and without a cache service nothing
            // happens.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.keyAt(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.keyAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.itemAt(itemId);
                    if (track != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.cydevia.lagudbagindas.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cydevia.lagudbagindas.extra.FROM_URI", track.fileName);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.delete(track.fileName);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, restores saved dialog and menu
     * state, and then obtains a playlist. If the manager is already busy the screen waits for its
     * broadcast; if a saved playlist exists it asks for a load; otherwise it builds the list at
     * once from four resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio495483_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady
            // looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If inflating returns null, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip relayouts.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch counts as pending info, which later makes the load use a max age of
            // 0.
            if (this.pendingInfoItem != null) {
                trackInfoPending = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent has no track to play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // While a load or expand is already running, this screen waits for its broadcast instead
        // of starting another.
        if (!Audio495483_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isSaved(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is a day normally and 0 when the info dialog is showing or pending.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio495483/playlist_930178_804629_495483";
                // The phase is checked in the loop; a CANCELLED phase leaves the labeled block,
                // which skips setting the timestamp and DONE.
                expander.phase = Playlist.PlaylistExpander.Phase.IDLE;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Audio495483_track_files);
                String[] titles = resources.getStringArray(R.array.Audio495483_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio495483_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio495483_track_types);
                fill: {
                    // The four resource arrays must have equal lengths. Otherwise the list is
                    // built with no entries.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int index = 0; index < length; index++) {
                            if (expander.phase == Playlist.PlaylistExpander.Phase.CANCELLED) {
                                break fill;
                            }
                            String file = files[index];
                            // Each type string must name an AudioItem.Kind constant, or valueOf
                            // throws and onCreate fails.
                            AudioItem.Kind kind = AudioItem.Kind.valueOf(types[index]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.fileName = file;
                            builder.title = titles[index];
                            builder.description = descriptions[index];
                            builder.kind = kind;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.phase = Playlist.PlaylistExpander.Phase.DONE;
                }
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state, both flags come from whether a saved playlist exists; with
                // saved state, the restored values stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isSaved(this);
            }
            if (Audio495483_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad banner goes into the content layout; onDelayedAdLoad loads it again.
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, built around a freshly inflated view, and id 3 is the
     * indeterminate progress dialog shown while info loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        Audio495483.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio495483.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, drops the pending item and
                // removes the dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio495483.this.infoTask != null) {
                            Audio495483.this.infoTask.cancel(true);
                            Audio495483.this.infoTask = null;
                            Audio495483.this.pendingInfoItem = null;
                            Audio495483.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh that began before the menu existed gets its spinner
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink; bindings and
     * receivers are already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        this.resetBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh, so restoreListPosition can return
                // to it when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio495483");
                handled = true;
                break;
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share prefers the service's current title, plus the file name for items with
                // extra info; when the service has no track, this list's current item is used.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasExtraInfo()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.fileName;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.currentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For id 2 it fills each section of the info view and hides any
     * section whose text is empty. For id 3 it starts the fetch that fits the pending item: remote
     * for live streams, from assets for bundled files, local otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows a placeholder text.
                    titleView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling an unmeasured view would not keep the offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio495483.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose address is not the last bad one is fetched remotely;
                    // otherwise the dialog opens with empty stream info.
                    if (this.isNotLastBadUrl(item.fileName)) {
                        this.pendingInfoItem = item;
                        InfoTaskListener streamListener = new InfoTaskListener() {
                            @Override
                            public void onTaskFailed() {
                                Audio495483.this.infoTask = null;
                                Audio495483.this.pendingInfoItem = null;
                                // Failures are posted to the handler so the toast and the dialog
                                // removal run on the main thread.
                                if (Audio495483.this.handler != null) {
                                    Audio495483.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio495483.this, R.string.error_streaming, Toast.LENGTH_LONG).show();
                                            Audio495483.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTaskSuccess(StreamInfo info) {
                                Audio495483.this.showTrackInfoDialog(item, info);
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(streamListener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.fileName});
                        return;
                    }
                    this.showTrackInfoDialog(item, StreamInfo.empty());
                    return;
                }
                this.pendingInfoItem = item;
                InfoTaskListener fileListener = new InfoTaskListener() {
                    @Override
                    public void onTaskFailed() {
                        Audio495483.this.infoTask = null;
                        Audio495483.this.pendingInfoItem = null;
                        if (Audio495483.this.handler != null) {
                            Audio495483.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio495483.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    Audio495483.this.removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public void onTaskSuccess(StreamInfo info) {
                        Audio495483.this.showTrackInfoDialog(item, info);
                    }
                };
                if (item.isBundled()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.infoTask = assetTask;
                    try {
                        String fileName = item.fileName;
                        // A dialog restored on a rotation can come before the list is loaded
                        // again; the name is then taken as is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder music and file a.mp3 open the asset music/a.mp3,
                        // while an empty or missing folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch ends with the same toast and
                        // dialog removal as a task failure.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio495483.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    Audio495483.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Files that are neither live nor bundled are read by LocalInfoTask from the file
                // name.
                LocalInfoTask localTask = new LocalInfoTask(fileListener);
                this.infoTask = localTask;
                localTask.execute(new String[]{item.fileName});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio495483.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored when asking, and a grant sets that sound for the
     * pending track. The pending fields are cleared whatever the outcome, including for codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 3 (alarm) maps to sound type 4, matching setSoundWithPermissionCheck.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingActionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingActionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingActionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingActionType = -1;
        this.pendingActionTrack = -1;
    }

    /**
     * On return from the background with a saved playlist, an EXPANDED status expands the list
     * again and a SAVED status reloads it with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio495483_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the info dialog texts and scroll
     * offset, the title text and the menu flags. The offset is read from the live view only while
     * the dialog shows; otherwise none is saved and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service once, guarded by the bound and requested flags, binds the cache
     * service on every start, and registers the four local receivers if absent; onStop reverses
     * each step. refreshPlaybackUi runs last with whatever service reference is held, and
     * onServiceConnected refreshes again once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // travel with the bind.
            Intent intent = new Intent("com.cydevia.lagudbagindas.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydevia.lagudbagindas.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent("com.cydevia.lagudbagindas.AudioCache.action.START", null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudbagindas.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.cydevia.lagudbagindas.AudioCache.broadcast.LOADED");
            filter.addAction("com.cydevia.lagudbagindas.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudbagindas.broadcast.STATE_CHANGED");
            filter.addAction("com.cydevia.lagudbagindas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cydevia.lagudbagindas.broadcast.POSITION_CHANGED");
            filter.addAction("com.cydevia.lagudbagindas.broadcast.TRACK_CHANGED");
            filter.addAction("com.cydevia.lagudbagindas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudbagindas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cydevia.lagudbagindas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters every receiver, and drops two cached views so they
     * are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio495483_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSync != null) {
            this.cacheSync.cancel(true);
            this.cacheSync = null;
        }
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // A bind that is still pending is released as well, and the next start binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch background other than -1 colors the control bar, and the foreground color, which
     * may be -1, goes to applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cydevia.lagudbagindas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cydevia.lagudbagindas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with this screen's stored modes, reconcile it with the service and redraw; NOT_LOADED falls
     * back to expanding from resources; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced: the service is
                // updated again below only if it is bound and its list is missing or matched the
                // old one. A service playing another list keeps it.
                if (Audio495483.this.audioService == null
                        || Audio495483.this.audioService.getPlaylist() != null
                        && !Audio495483.this.audioService.getPlaylist().matches(Audio495483.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio495483.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio495483.this.getShuffleMode();
                Playlist loaded = Audio495483_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio495483.this.playlist = loaded;
                    // The stored modes override whatever the loaded file held.
                    Audio495483.this.playlist.repeatMode = repeatMode;
                    Audio495483.this.playlist.shuffleMode = shuffleMode;
                    Audio495483.this.syncPlaylistWithService(Audio495483.this.playlist);
                    Audio495483.this.refreshPlaylistView();
                    Audio495483.this.updateModeIndicators();
                    // Saving right away writes the adopted modes back to the file.
                    Audio495483.this.savePlaylist();
                    if (updateService) {
                        Audio495483.this.audioService.setPlaylist(Audio495483.this.playlist);
                        Audio495483.this.audioService.startIndex = 0;
                    }
                    // Blinking restarts too when the service is paused on this list.
                    Audio495483.this.refreshPlaybackUi();
                    if (Audio495483.this.audioService != null && Audio495483.this.isPlayingPlaylist()
                            && Audio495483.this.audioService.getState() == AudioService.State.Paused) {
                        Audio495483.this.startBlink();
                    }
                }
                return;
            }
            if ("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio495483.this.expandPlaylist();
                return;
            }
            if ("com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio495483.this.audioService == null
                        || Audio495483.this.audioService.getPlaylist() != null
                        && !Audio495483.this.audioService.getPlaylist().matches(Audio495483.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio495483.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio495483.this.getShuffleMode();
                Playlist expanded = Audio495483_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio495483.this.playlist = expanded;
                    Audio495483.this.playlist.repeatMode = repeatMode;
                    Audio495483.this.playlist.shuffleMode = shuffleMode;
                    Audio495483.this.syncPlaylistWithService(Audio495483.this.playlist);
                    Audio495483.this.refreshPlaylistView();
                    Audio495483.this.updateModeIndicators();
                    if (updateService) {
                        Audio495483.this.audioService.setPlaylist(Audio495483.this.playlist);
                        Audio495483.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was published.
                Audio495483.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is examined.
            if (!"com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cydevia.lagudbagindas.Audio495483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.cydevia.lagudbagindas.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio495483.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache status change, loaded and deleted broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache entry changed: the rows show it. A loaded cache may name files that are gone.
            RecyclerView.Adapter adapter = Audio495483.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.cydevia.lagudbagindas.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio495483.this.syncCache();
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's list; events for
     * other lists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio495483.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.cydevia.lagudbagindas.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cydevia.lagudbagindas.extra.STATE");
                // valueOf throws on a null or unknown state, so the sender must put a State name
                // in the extra.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button at once and zeroes the time before the
                    // track starts.
                    case Preparing:
                        if (Audio495483.this.audioService != null) {
                            Audio495483.this.setTrackTitle(Audio495483.this.audioService.getTrackTitle());
                        }
                        Audio495483.this.updatePlayPauseButtons(true);
                        Audio495483.this.resetBlink();
                        if (Audio495483.this.seekBar != null) {
                            Audio495483.this.seekBar.setProgress(0);
                        }
                        Audio495483.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio495483.this.resetSeekBarAndTime();
                        Audio495483.this.updatePlayPauseButtons(false);
                        Audio495483.this.resetBlink();
                        // Stopped clears a real title to empty but leaves the no-track text alone.
                        if (Audio495483.this.statusText != null
                                && !Audio495483.this.statusText.equals(Audio495483.this.getString(R.string.no_track))) {
                            Audio495483.this.setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the control bar, which also restarts position polling.
                    case Playing:
                        Audio495483.this.refreshPlaybackUi();
                        Audio495483.this.updatePlayPauseButtons(true);
                        Audio495483.this.resetBlink();
                        break;
                    case Paused:
                        // Paused shows play and makes the time blink.
                        Audio495483.this.updatePlayPauseButtons(false);
                        Audio495483.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change.
                RecyclerView.Adapter adapter = Audio495483.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cydevia.lagudbagindas.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio495483.this.seekBar != null) {
                    int position = intent.getIntExtra("com.cydevia.lagudbagindas.extra.SEEK_POSITION", 0);
                    Audio495483.this.seekBar.setProgress(position);
                    Audio495483.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.cydevia.lagudbagindas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cydevia.lagudbagindas.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A now-playing text that arrives after a stop is blanked unless the no-track
                    // text is showing, and an empty text shows no-track.
                    if (Audio495483.this.audioService != null && Audio495483.this.audioService.getState() == AudioService.State.Stopped
                            && Audio495483.this.statusText != null
                            && !Audio495483.this.statusText.equals(Audio495483.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio495483.this.getString(R.string.no_track);
                }
                Audio495483.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR puts its message in the title line.
            if (!"com.cydevia.lagudbagindas.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cydevia.lagudbagindas.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cydevia.lagudbagindas.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio495483.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread, checking each playlist item's cache entry against the files on
     * disk and against the player's state, and returns whether anything changed so the rows can
     * redraw. It reads activity fields directly and calls the cache service's setters from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio495483 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only media still counts, since a cached file only needs to be read.
                boolean storageReady = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Whether auto download is allowed is decided once per run.
                boolean autoDownload = NetworkChecker.canAutoDownload();
                if (activity.audioService != null) {
                    // Player-driven statuses apply only when the service plays this list;
                    // otherwise an empty item stands in as the current item.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.itemAt(index);
                        if (track != null) {
                            String fileName = track.fileName;
                            boolean isCurrentTrack;
                            if (currentItem != null && track.fileName != null && currentItem.fileName != null) {
                                // Tracks are matched to the current item by normalized file keys,
                                // ignoring case.
                                isCurrentTrack = AudioItem.normalizeKey(track.fileName).equalsIgnoreCase(AudioItem.normalizeKey(currentItem.fileName));
                            } else {
                                isCurrentTrack = false;
                            }
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // A pinned entry whose file is missing, or whose storage is
                                // unavailable, loses its flag. An unpinned DOWNLOADED entry gains
                                // the flag when its file is present, and otherwise drops to NONE;
                                // for example, a downloaded track whose file was deleted becomes
                                // NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.localFileName))) {
                                        activity.cacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.localFileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued, downloadable, non-live items are queued again when auto
                                // download is allowed. A PLAYING or STREAMING entry that is not
                                // this list's current track becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService.queueDownload(track.fileName);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state it is left unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(fileName, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.itemAt(index);
                        if (track != null) {
                            String fileName = track.fileName;
                            if (activity.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.localFileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.localFileName)) {
                                        activity.cacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a run that was not cancelled and changed something, and only while
            // the view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
