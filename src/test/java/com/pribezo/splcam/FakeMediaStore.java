/*
 * Stands in for the platform video store in Robolectric tests: rows keyed by a counter-assigned id
 * hold the column values, and each id has a backing file in the app's files directory. insert
 * assigns ids, query finds rows by the id in the URI or by a relative path and display name pair,
 * update and delete act only on id URIs, and openFile opens the id's file, creating it if needed.
 * add combines insert with writing the file, so tests can seed videos that the program then finds.
 */
package com.pribezo.splcam;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's media store for the tests (Robolectric has none): videos by id with their columns and
 * a backing file. Answers what the program asks: insert, query by id or by RELATIVE_PATH and
 * DISPLAY_NAME, update, delete and opening the video.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Base URI of the primary external volume's videos; an id is appended to it to address one
     * row.
     */
    static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /**
     * Insertion order is kept, so queries list rows in the order they were added and idOf returns
     * the earliest match.
     */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Pre-incremented on each insert, so the first id is 1 and a deleted id is never handed out
     * again.
     */
    private long mNextId;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Backing file for a row, e.g. id 3 maps to media-3 in the files directory; it may not exist
     * yet.
     */
    File file(long id) {
        return new File(getContext().getFilesDir(), "media-" + id);
    }

    /** A saved video named displayName in Movies/SPLCam holding the given bytes; returns its id. */
    long add(String displayName, byte[] data) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/SPLCam/");
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        // Going through insert shares its id counter with rows the program inserts itself.
        long id = ContentUris.parseId(insert(VIDEOS, values));
        java.nio.file.Files.write(file(id).toPath(), data);
        return id;
    }

    /**
     * Returns the first id whose DISPLAY_NAME equals displayName, or null when no row has it.
     */
    Long idOf(String displayName) {
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (displayName.equals(row.getValue().getAsString(MediaStore.Video.Media.DISPLAY_NAME))) {
                return row.getKey();
            }
        }
        return null;
    }

    private long id(Uri uri) {
        // The base video URI has three path segments and a fourth is the appended id; without one,
        // -1 comes back, which no row has since ids start at 1.
        return uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes by the caller do not alter the stored row.
        rows.put(++mNextId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, mNextId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            ContentValues v = row.getValue();
            // The selection string is ignored: a row matches by the URI's id, or, when args are
            // given, by args[0] as RELATIVE_PATH and args[1] as DISPLAY_NAME.
            boolean match = id(uri) == row.getKey() || (args != null
                    && args[0].equals(v.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
                    && args[1].equals(v.getAsString(MediaStore.Video.Media.DISPLAY_NAME)));
            if (!match) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _ID comes from the map key and SIZE from the backing file's length (0 if the
                // file does not exist); other columns come from the stored values, null when never
                // set.
                values[i] = projection[i].equals(MediaStore.Video.Media._ID) ? row.getKey()
                        : projection[i].equals(MediaStore.Video.Media.SIZE) ? file(row.getKey()).length()
                        : v.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only id URIs reach a row; the base URI gives -1, so it updates nothing and returns 0.
        ContentValues row = rows.get(id(uri));
        if (row == null) {
            return 0;
        }
        // New values are merged over the stored ones; columns not given keep their old values.
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The backing file goes first; the returned count tells only whether a row was removed.
        file(id(uri)).delete();
        return rows.remove(id(uri)) != null ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // MODE_CREATE is added to every mode, so a freshly inserted row can be written before any
        // file exists.
        return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode)
                | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }
}
