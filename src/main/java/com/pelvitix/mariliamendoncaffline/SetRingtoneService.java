/*
 * Handles one ringtone request per intent on the IntentService's worker thread. onHandleIntent
 * reads the track, folder and sound type, then saveTrack inserts a media-store audio row in that
 * type's folder. saveTrack hands the row's output stream to copyTrack, which fills it from an
 * asset or from an HTTP download. Only after the copy completes is the new row made the default
 * sound. Any IOException or RuntimeException along the way deletes the row and ends in the ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

// Copies a track to the public Ringtones, Notifications or Alarms folder, registered with the
// media store, and makes it the default sound of that type. The result is broadcast locally as
// RINGTONE_SET or ERROR (with a message).
public class SetRingtoneService extends IntentService
{
    static final String AUDIO_ITEM = "com.pelvitix.mariliamendoncaffline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.pelvitix.mariliamendoncaffline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.pelvitix.mariliamendoncaffline.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the request is for the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            Uri uri = saveTrack(item, folder, type);
            // This runs only after saveTrack has returned, so a failed copy never becomes the
            // default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(RINGTONE_SET);
            // Both results echo the type, so one receiver can tell which default was set or
            // failed.
            result.putExtra(RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            Intent result = new Intent(ERROR);
            result.putExtra(RINGTONE_TYPE, type);
            // getMessage may be null; String.valueOf turns that into the text "null", so the extra
            // is always a string.
            result.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    // Registers the track with the media store in the public Ringtones, Notifications or Alarms
    // folder and copies it there through the store (apps may not name the file path themselves).
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException
    {
        // The display name is the uri's last segment, e.g. "tracks/song.mp3" gives "song.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // RELATIVE_PATH places the file under the public folder of the type; getDirectoryName
        // sends any type other than notification or alarm to Ringtones.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // At most one of the three flags is true, the one matching type; for any other type value
        // none of them is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the store refuses the row, and then there is no row to delete.
        if (uri == null)
            throw new IOException("Unable to register " + name);
        try {
            // copyTrack closes the stream itself, on success and on failure.
            copyTrack(item, folder, resolver.openOutputStream(uri));
        } catch (IOException | RuntimeException e) {
            // A track that could not be copied leaves no row behind.
            resolver.delete(uri, null, null);
            // The exception is rethrown unchanged, so onHandleIntent reports the copy's own
            // message.
            throw e;
        }
        return uri;
    }

    // An asset is read relative to the playlist folder, any other track is downloaded from its uri.
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException
    {
        try {
            InputStream in;
            HttpURLConnection connection = null;
            if (item.isAsset()) {
                // The folder and uri are joined with a slash, e.g. folder "tracks" and uri "a.mp3"
                // open the asset "tracks/a.mp3"; with no folder, the uri alone is the asset path.
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                in = getAssets().open(path);
            } else {
                connection = (HttpURLConnection)new URL(item.uri).openConnection();
                // getResponseCode sends the request and reads the status line.
                int code = connection.getResponseCode();
                // Any status other than 200 fails, e.g. a 404 throws "HTTP 404 for " followed by
                // the uri.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }

            try {
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                // This finally releases the source even when a write fails.
                in.close();
                if (connection != null)
                    connection.disconnect();
            }
        } finally {
            // This outer finally closes the media-store stream even if opening the source failed,
            // before saveTrack deletes the row.
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm maps to the Ringtones folder.
     */
    private static String getDirectoryName(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
