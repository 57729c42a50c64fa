/*
 * Runs each request on the IntentService's worker thread: it picks a shared folder from the
 * ringtone type, copies the track's bytes from the app's assets or from its URL, registers the
 * copy in MediaStore flagged as only that kind of sound, and makes it the default for that type.
 * From API 29 on, the MediaStore row is created first and the bytes go through its content URI.
 * Below 29, the file is written to public storage and the row is inserted afterwards with its
 * path. Each request ends with one local broadcast of RINGTONE_SET or ERROR.
 */
package com.calvovo.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, registers it in
 * MediaStore as that kind of sound, makes it the default for RINGTONE_TYPE (RingtoneManager's
 * types) and reports RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.calvovo.mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * A null URI from the resolver becomes an IOException, so the caller's catch turns it into an
     * ERROR reply.
     */
    private Uri insert(Uri collection, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone, and any value other than notification or alarm is
        // filed under Ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an extension it does not know, and then
            // audio/mpeg is stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = null;
            File target = null;
            // From Android 10 on, shared files are written through MediaStore; before, as files.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
            }
            // An asset is opened under the folder only when one is given, e.g. folder music and
            // url a.mp3 open music/a.mp3. Any other item is read from its URL.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
            // Below API 29 the row is inserted only after the file is fully written, and it points
            // at that file through DATA.
            if (target != null) {
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // A missing AUDIO_ITEM extra also ends here, through the NullPointerException at the
            // name step.
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus RINGTONE_SET or ERROR, sent only inside this process.
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
