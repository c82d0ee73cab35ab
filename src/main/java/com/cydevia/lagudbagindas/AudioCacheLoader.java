/*
 * Loads a named audio cache file into an AudioCacheMap on the IntentService worker thread and
 * registers the map with AudioCacheService. The outcome goes out as a LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR local broadcast carrying the request's extras. Each load gets its own
 * cancellable task in a volatile field. A CANCEL intent in onStartCommand or destruction of the
 * service can then stop the load in progress.
 */
package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager localBroadcastManager;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read it while the worker
	 * assigns it.
	 */
	private volatile CancellableTask task;

	@Override
	public void onDestroy() {
		if (this.task != null) {
			this.task.cancel();
			this.task = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.cydevia.lagudbagindas.extra.FILENAME");
		if (filename != null && filename.length() > 0) {
			// Kept locally too, as onDestroy clears the field while the load may still run.
			final CancellableTask task = this.task = new BasicCancellableTask();
			try {
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				// The load receives the task and is expected to stop early once it is cancelled;
				// the result is checked right after.
				map.load(this, filename, task);
				// A cancelled map is never registered; only the else branch hands it to
				// AudioCacheService.
				if (task.isCancelled()) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.CANCELLED");
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					if (intent != null) broadcastIntent.putExtras(intent.getExtras());
					// The filename is put again after copying the extras, so it is present
					// whichever extras the request carried.
					broadcastIntent.putExtra("com.cydevia.lagudbagindas.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					AudioCacheService.registerMap(filename, map);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.LOADED");
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					if (intent != null) broadcastIntent.putExtras(intent.getExtras());
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Returning here skips the ERROR broadcast below; only a missing filename or an
				// IOException other than FileNotFoundException reaches it.
				return;
			} catch (FileNotFoundException e) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				if (intent != null) broadcastIntent.putExtras(intent.getExtras());
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.cydevia.lagudbagindas.AudioCacheLoader.broadcast.ERROR");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The intent may carry no extras at all, which this form of putExtras allows.
		if (intent != null) broadcastIntent.putExtras(intent);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null
					&& action.equals("com.cydevia.lagudbagindas.AudioCacheLoader.action.CANCEL")) {
				// The task may be null when no load has started yet; the service is stopped either
				// way.
				if (task != null) task.cancel();
				stopSelf();
				// The cancel is not queued, so it never runs as a load.
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
