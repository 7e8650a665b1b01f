/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, asset folder
 * and sound type from extras, picks the public directory for that type, copies the audio there
 * under the source path's file name, registers the copy in MediaStore with flags that match the
 * type, and sets that entry as the system default. open chooses where the bytes come from. Any
 * exception along the way, including a missing AUDIO_ITEM extra making item null, turns the result
 * into ERROR, and the result is always broadcast locally.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an episode's audio to public storage and makes it the default ringtone, notification or
 * alarm sound (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), then broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extra names and the result actions; senders and receivers must build the
     * same strings from it.
     */
    private static final String PREFIX = "com.ixlerel.dev21822.app872507.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            // Alarm and notification types get their own directories; TYPE_RINGTONE and any other
            // type value go to Ringtones.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy takes the last segment of the item's uri path as its name; an existing file
            // of that name is replaced, because FileOutputStream truncates it.
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), new File(Uri.parse(item.uri).getPath()).getName());
            file.getParentFile().mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read stops returning bytes at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // DATA points the new row at the copy. For the three standard types exactly one of the
            // IS_ flags below is true.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // The default is set to the inserted row's content uri, not to the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = PREFIX + "ERROR";
        }
        // IntentFilter matching requires every category of the intent to be listed in the filter,
        // so receivers must list CATEGORY_DEFAULT, as AudioCacheTest's filter does.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset under the playlist's folder, a local file, or the remote file itself.
     */
    private InputStream open(AudioItem item, String folder) throws Exception {
        if (item.isAsset()) {
            // A given folder is prefixed to the asset path; a null or empty folder means the uri
            // is read from the assets root.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Anything that is neither an asset nor local is opened as a URL, so a remote episode
        // streams straight into the copy.
        return new URL(item.uri).openStream();
    }
}
