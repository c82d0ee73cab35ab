/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in the status field and also as
 * an enum name in private shared preferences, which the static helpers read. The last loaded or
 * expanded playlist sits in a static field shared across service instances. Cancel requests are
 * handled in onStartCommand on the main thread by flagging the file handler or builder. The worker
 * checks those flags after the step it is running.
 */
package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495483_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names share this prefix, while extras use EXTRA_PREFIX, which lacks
	 * the Audio495483 segment.
	 */
	private static final String ACTION_PREFIX = "com.cydevia.lagudbagindas.Audio495483.PlaylistManager.";

	private static final String PREFERENCE_FILE_KEY = "com.cydevia.lagudbagindas.Audio495483.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Key under which the status enum name is stored in the preference file.
	 */
	private static final String STATUS_PREF_NAME = "STATUS";

	private static final String EXTRA_PREFIX = "com.cydevia.lagudbagindas.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static, so it outlives a service instance; load and expand replace it, and save and expand
	 * read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.FileHandler fileHandler;
	private volatile Playlist.Builder expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel request and never reset in this class.
	 */
	private volatile boolean cancelled;

	public Audio495483_PlaylistManager() {
		super("Audio495483_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
		Audio495483_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The product is 0, and loadPlaylist treats any maxAge of 0 or below as accepting any age,
		// so this path never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0*24*60*60*1000L));
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in FAILED state. The
	 * last two set no status, so it stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		fileHandler = new Playlist.FileHandler();
		if (fileHandler != null) {
			try {
				final long loadLocalTime = System.currentTimeMillis();
				fileHandler.load(this, filename);
				if (!fileHandler.isCancelled()
						&& fileHandler.state != Playlist.FileHandler.State.FAILED) {
					// Example: loaded at 10000 ms with a file timestamp of 4000 gives an age of
					// 6000. A negative age, from a timestamp ahead of the clock, counts as stale
					// unless maxAge is 0 or below.
					final long age = loadLocalTime - fileHandler.timestamp;
					if (maxAge <= 0L
							|| (age >= 0L && age <= maxAge)) {
						playlist = new Playlist(fileHandler, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the shared preference, so it works from any context even when no service instance
	 * runs; UNKNOWN is returned if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
		PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_PREF_NAME)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_NAME,
			PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field serves this instance's broadcasts; the preference write serves getStatus
		// callers elsewhere.
		putStatus(STATUS_PREF_NAME, newStatus);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences(
		PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously, so a getStatus call after setStatus returns already
				// sees the new value.
				spe.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.LOADING
		|| ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return (ps == PlaylistStatus.SAVING
		|| ps == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to run on; only a pending or running load handler is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null
					&& (fileHandler.state == Playlist.FileHandler.State.PENDING
					|| fileHandler.state == Playlist.FileHandler.State.RUNNING)) {
				fileHandler.state = Playlist.FileHandler.State.CANCELLED;
			}
		}
		if (expandTask != null
				&& (expandTask.state == Playlist.Builder.State.PENDING
				|| expandTask.state == Playlist.Builder.State.RUNNING)) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked only after loadPlaylist returns; any of the three flags yields
					// CANCELLED_LOADING, and a playlist built meanwhile is dropped without being
					// stored.
					if (cancelled
							|| (fileHandler != null
							&& fileHandler.isCancelled())
					|| (expandTask != null
							&& expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the
						// handler ended in FAILED.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (originalPlaylist != null) {
					final String oldPlaylistId = originalPlaylist.id;
					// Each resource id is 0 when its extra is missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						// Nothing was built, so the checks below would report ERROR_EXPANDING as well.
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.Builder(
							originalPlaylist.id, originalPlaylist.name);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descr = res.getStringArray(descrID);
								String[] types = res.getStringArray(typesId);
								// The builder takes the original id, name and settings, so the
								// expanded playlist differs only by the added tracks.
								expandTask.info = originalPlaylist.info;
								expandTask.extras = originalPlaylist.extras;
								expandTask.options = originalPlaylist.options;
								expandTask.metadata = originalPlaylist.metadata;
								expandTask.ownerClassName = originalPlaylist.ownerClassName;
								newPlaylist = expandTask
								.addTracks(files, titles, descr, types).build();
							}
						}
					}
					// A builder cancellation takes precedence even when build returned a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service gets the expanded list: the original is the screen's empty
						// placeholder.
						AudioService.notifyPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							// Runs within the same intent, so no other request interleaves; the
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this request runs; with none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while the worker may still be inside onHandleIntent, which
			// reads this flag after the load or before the build.
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.FileHandler.State.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			// The intent still goes to the superclass below; if it reaches onHandleIntent, the
			// CANCEL branch there does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING before any file
		// work.
		if (playlist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save uses the same field as the load, so onDestroy and cancel see the save handler,
		// although onDestroy skips it while the status is SAVING.
		fileHandler = new Playlist.FileHandler(playlist);
		if (fileHandler != null) {
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always attached so receivers can tell which failure occurred; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
