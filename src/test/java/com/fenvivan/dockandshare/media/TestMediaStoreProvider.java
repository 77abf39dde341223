package com.fenvivan.dockandshare.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The MediaStore ("media" authority) that Robolectric lacks: content://media/external/audio/media
 * and .../audio/playlists over two in-memory SQLite tables.
 */
public class TestMediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider and returns it, so a test can add rows. */
    public static TestMediaStoreProvider register() {
        return Robolectric.setupContentProvider(TestMediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, album_id INTEGER,"
                + " artist TEXT, artist_id INTEGER, duration INTEGER, track INTEGER, _size INTEGER,"
                + " mime_type TEXT, _data TEXT, is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    public long addSong(String title, String album, String artist, long duration, int track, long size, String data, int isMusic) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("album", album);
        v.put("album_id", 7);
        v.put("artist", artist);
        v.put("artist_id", 9);
        v.put("duration", duration);
        v.put("track", track);
        v.put("_size", size);
        v.put("mime_type", "audio/mpeg");
        v.put("_data", data);
        v.put("is_music", isMusic);
        return db.insert("audio", null, v);
    }

    public long addPlaylist(String name, long dateAddedSec, long dateModifiedSec) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("date_added", dateAddedSec);
        v.put("date_modified", dateModifiedSec);
        return db.insert("playlists", null, v);
    }

    private static String table(Uri uri) {
        return "playlists".equals(uri.getPathSegments().get(2)) ? "playlists" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
