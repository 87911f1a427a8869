/*
 * Stand-in for the Pipe app's content provider (authority net.velvatec.pipe, path pipe): one
 * SQLite table of messages, with content stored as Base64 as Pipe stores it. Pipe's sync with its
 * SERVER is not rebuilt. Registered with Robolectric.setupContentProvider(PipeProvider.class,
 * "net.velvatec.pipe").
 */
package net.velvatec.pipe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Keeps Pipe's rows in one in-memory SQLite table, created fresh by onCreate. insert stamps
 * time_create when absent, stores content as Base64, and notifies observers of the URI, as delete
 * also does. update changes nothing and returns 0.
 */
public class PipeProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE pipe (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, content TEXT,"
                + " from_who TEXT, to_who TEXT, to_device TEXT, dir INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT 0, time_create INTEGER, time_execute INTEGER, time_expire INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("pipe", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("time_create")) {
            row.put("time_create", System.currentTimeMillis());
        }
        String content = row.getAsString("content");
        if (content != null) {
            row.put("content", Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        long id = db.insert("pipe", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db.delete("pipe", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
