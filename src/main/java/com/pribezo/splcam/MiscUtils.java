package com.pribezo.splcam;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

/**
 * Helpers shared by the screens: the clock text of a duration and the media store lookup of a
 * saved video.
 */
public class MiscUtils {

    /**
     * A video found in the media store. lastModified is in milliseconds, like
     * File.lastModified().
     */
    static class MediaInfo {
        Uri mediaUri;
        long sizeBytes;
        long lastModified;
    }

    private MiscUtils() {
    }

    /**
     * Clock text of a duration: "m:ss" under an hour, "h:mm:ss" from an hour on. For example 5 s
     * is "0:05", 65 s is "1:05" and 3600 s is "1:00:00".
     *
     * @param seconds Duration in whole seconds
     */
    public static String getTimeString(int seconds) {
        return getTimeString(Locale.getDefault(), seconds);
    }

    /** The same clock text with the digits of the given locale. */
    public static String getTimeString(Locale locale, int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(locale, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(locale, "%d:%02d", minutes, secs);
    }

    /**
     * Looks up a video that VideoUtilityViewModel.saveToMediaStore put into Movies/SPLCam of the
     * media store (Android Q and up).
     *
     * @param contentResolver Resolver to query with
     * @param displayName     File name with extension, e.g. "title.mp4"
     * @return the video's uri, size and time, or null if there is no such video
     */
    static MediaInfo getMediaStoreUri(ContentResolver contentResolver, String displayName) {
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_MODIFIED};
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " = ? AND "
                + MediaStore.Video.Media.DISPLAY_NAME + " = ?";
        String path = Environment.DIRECTORY_MOVIES + File.separator + "SPLCam" + File.separator;
        String[] selectionArgs = new String[]{path, displayName};

        Cursor c = contentResolver.query(collection, projection, selection, selectionArgs, null);
        if (c == null) {
            return null;
        }
        MediaInfo mediaInfo = null;
        if (c.moveToFirst()) {
            mediaInfo = new MediaInfo();
            long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            mediaInfo.mediaUri = ContentUris.withAppendedId(collection, id);
            mediaInfo.sizeBytes = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            // DATE_MODIFIED is in seconds.
            mediaInfo.lastModified = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
        }
        c.close();
        return mediaInfo;
    }
}
