package com.cydevia.lagudbagindas;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * Ringtones, Notifications or Alarms folder, adds the copy to the media store flagged as that kind
 * of sound and sets its media store uri as the default of the type. Answers with RINGTONE_SET, or
 * ERROR carrying ERROR_MESSAGE when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.cydevia.lagudbagindas.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.cydevia.lagudbagindas.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.cydevia.lagudbagindas.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.cydevia.lagudbagindas.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.cydevia.lagudbagindas.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.cydevia.lagudbagindas.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item fails as a RuntimeException below and comes back as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // The type is RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        Intent reply;
        try {
            setSound(item, folder, type);
            reply = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // The message may be null, so ERROR_MESSAGE can be absent.
            reply = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.getMessage());
        }
        // Receivers must list CATEGORY_DEFAULT in their filter to hear the reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A bad type throws before anything is opened, written or inserted.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String folderName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                folderName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folderName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                folderName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        ContentResolver resolver = getContentResolver();
        String name = new File(item.fileName).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true, matching the type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        // The track is opened first, so a missing one leaves nothing behind.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the shared folder itself, and
                // the copy is written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = insert(resolver, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // Removes the media store row so no empty entry is left.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                // An existing folder is used as is; a failing mkdirs is an error.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A part copy must not stay behind in the shared folder.
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                // Inserted only after the copy is complete, so the row points at the whole file.
                uri = insert(resolver, values);
            }
        }
        // Set last, only when every step before has worked.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * A bundled track is read from the assets under the playlist folder, a downloaded one from its
     * copy in the download cache, a local file where it is.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isBundled()) {
            // E.g. folder "lagu" and file "a.ogg" read the asset "lagu/a.ogg"; a null or empty
            // folder reads the file name alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.fileName : item.fileName);
        }
        // A cached copy is read even when the track is also a local file.
        String cached = AudioCacheMap.cachedFile(item.fileName);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        if (item.source == AudioItem.Kind.LOCAL) {
            return new FileInputStream(item.fileName);
        }
        // A web track that is not downloaded ends as ERROR.
        throw new FileNotFoundException("Not downloaded: " + item.fileName);
    }
}
