// Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks. It holds
// audio entries for the audio files of a folder it is pointed at (title/artist/album from a WAV
// LIST/INFO chunk or an MP3 ID3v2 tag, else from the file name; duration of WAV files; size, mime
// type, _data path; is_music=1) and a playlists table, with the artist, album, genre and member
// views that media.MediaLibrary queries and edits. Nothing else of the host's provider is here.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Each onCreate starts an empty in-memory database, and rows appear only through addFolder
        // or inserts, while the host's provider fills its tables by scanning storage itself.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, album_id INTEGER,"
                + " artist TEXT, artist_id INTEGER, duration INTEGER, track INTEGER, _size INTEGER,"
                + " mime_type TEXT, _data TEXT, is_music INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks,"
                + " COUNT(DISTINCT album_id) AS number_of_albums FROM audio WHERE is_music = 1 GROUP BY artist_id");
        // album_art is always NULL here, while the host's albums table gives the path of the
        // album's cached cover art.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, artist_id, COUNT(*) AS numsongs,"
                + " NULL AS album_art FROM audio WHERE is_music = 1 GROUP BY album_id");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT m._id, m.playlist_id, m.audio_id, m.play_order, a.title,"
                + " a.album, a.album_id, a.artist, a.artist_id, a.duration, a.track, a._size, a.mime_type, a._data,"
                + " a.is_music FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE VIEW genre_audio AS SELECT _id, _id AS audio_id, genre_id, title, album, album_id, artist,"
                + " artist_id, duration, track, _size, mime_type, _data, is_music FROM audio");
        return true;
    }

    /** Adds an audio entry for each audio file in the folder (not its subfolders); returns how many. */
    public int addFolder(File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("not a folder: " + folder);
        Arrays.sort(files);
        int n = 0;
        for (File f : files) {
            String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime = ext.equals("mp3") ? "audio/mpeg" : ext.equals("wav") ? "audio/x-wav" : ext.equals("ogg") ? "audio/ogg"
                    : ext.equals("flac") ? "audio/flac" : ext.equals("m4a") ? "audio/mp4" : null;
            if (!f.isFile() || mime == null) continue;
            String[] tags = new String[3]; // title, artist, album
            long duration = 0;
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                if (ext.equals("wav")) duration = readWav(in, tags);
                else if (ext.equals("mp3")) readId3(in, tags);
            }
            String title = tags[0] != null ? tags[0] : name.substring(0, name.lastIndexOf('.'));
            String artist = tags[1] != null ? tags[1] : "<unknown>", album = tags[2] != null ? tags[2] : folder.getName();
            ContentValues v = new ContentValues();
            v.put("title", title);
            v.put("artist", artist);
            v.put("artist_id", idOf("artist", artist));
            v.put("album", album);
            v.put("album_id", idOf("album", album));
            v.put("duration", duration);
            // Track is always 0 and duration stays 0 for everything but WAV files here, whereas
            // the host's provider stores the track number and duration it reads from each file's
            // metadata.
            v.put("track", 0);
            v.put("_size", f.length());
            v.put("mime_type", mime);
            v.put("_data", f.getAbsolutePath());
            v.put("is_music", 1);
            db.insert("audio", null, v);
            n++;
        }
        return n;
    }

    /** The id the audio table already gives this artist or album name, else a new one. */
    private long idOf(String column, String value) {
        try (Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ? LIMIT 1",
                new String[] { value })) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Reads the INAM/IART/IPRD entries of a RIFF LIST/INFO chunk; returns the duration in ms. */
    private static long readWav(RandomAccessFile in, String[] tags) throws IOException {
        long byteRate = 0, dataSize = 0;
        in.seek(12);
        byte[] id = new byte[4];
        while (in.getFilePointer() + 8 <= in.length()) {
            in.readFully(id);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL, start = in.getFilePointer();
            String chunk = new String(id, StandardCharsets.US_ASCII);
            if (chunk.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            } else if (chunk.equals("data")) {
                dataSize = size;
            } else if (chunk.equals("LIST")) {
                in.readFully(id);
                while (new String(id, StandardCharsets.US_ASCII).equals("INFO") && in.getFilePointer() + 8 <= start + size) {
                    byte[] key = new byte[4];
                    in.readFully(key);
                    int len = Integer.reverseBytes(in.readInt());
                    byte[] text = new byte[len];
                    in.readFully(text);
                    if ((len & 1) == 1) in.skipBytes(1);
                    int slot = Arrays.asList("INAM", "IART", "IPRD").indexOf(new String(key, StandardCharsets.US_ASCII));
                    if (slot >= 0) tags[slot] = new String(text, StandardCharsets.UTF_8).replace("\0", "").trim();
                }
            }
            in.seek(start + size + (size & 1));
        }
        return byteRate == 0 ? 0 : dataSize * 1000 / byteRate;
    }

    /** Reads the TIT2/TPE1/TALB text frames of an ID3v2.3/2.4 tag. */
    private static void readId3(RandomAccessFile in, String[] tags) throws IOException {
        byte[] head = new byte[10];
        if (in.read(head) < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3' || head[3] < 3) return;
        long end = 10 + syncsafe(head, 6);
        List<String> keys = Arrays.asList("TIT2", "TPE1", "TALB");
        byte[] frame = new byte[10];
        while (in.getFilePointer() + 10 <= end && in.read(frame) == 10 && frame[0] != 0) {
            int size = head[3] == 4 ? syncsafe(frame, 4)
                    : ((frame[4] & 0xff) << 24 | (frame[5] & 0xff) << 16 | (frame[6] & 0xff) << 8 | (frame[7] & 0xff));
            int slot = keys.indexOf(new String(frame, 0, 4, StandardCharsets.US_ASCII));
            if (slot < 0 || size < 1) {
                in.skipBytes(size);
                continue;
            }
            byte[] text = new byte[size];
            in.readFully(text);
            String charset = text[0] == 0 ? "ISO-8859-1" : text[0] == 1 ? "UTF-16" : text[0] == 2 ? "UTF-16BE" : "UTF-8";
            tags[slot] = new String(text, 1, size - 1, java.nio.charset.Charset.forName(charset)).replace("\0", "").trim();
        }
    }

    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    // content://media/external/audio/<table>[/<id>[/<members|albums>[/<item>]]]
    private static String table(Uri uri) {
        List<String> p = uri.getPathSegments();
        String t = p.get(2);
        if (p.size() > 4 && t.equals("playlists")) return "playlist_audio";
        if (p.size() > 4 && t.equals("genres")) return "genre_audio";
        if (p.size() > 4 && t.equals("artists")) return "albums";
        return t.equals("media") ? "audio" : t;
    }

    /** The selection with the member view's owner (playlist, genre or artist) added; its id ends the args. */
    private static String[] owned(Uri uri, String selection, String[] args) {
        List<String> p = uri.getPathSegments();
        if (p.size() <= 4) return null;
        String owner = p.get(2).equals("playlists") ? "playlist_id" : p.get(2).equals("genres") ? "genre_id" : "artist_id";
        String where = (selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ") + owner + " = ?";
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = p.get(3);
        String[] result = Arrays.copyOf(all, all.length + 1);
        result[all.length] = where;
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] o = owned(uri, selection, args);
        if (o != null) {
            selection = o[o.length - 1];
            args = Arrays.copyOf(o, o.length - 1);
        }
        // The cursor gets no notification URI, and no insert, update or delete here calls
        // notifyChange, so content observers are never told of changes, unlike with the host's
        // provider.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("playlist_audio")) {
            values = new ContentValues(values);
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            return ContentUris.withAppendedId(uri, db.insert("playlist_members", null, values));
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> p = uri.getPathSegments();
        if (table(uri).equals("playlist_audio")) {
            if (p.size() > 5 && "true".equals(uri.getQueryParameter("move")))
                return move(p.get(3), Integer.parseInt(p.get(5)), values.getAsInteger("play_order"));
            String[] o = owned(uri, selection, args);
            return db.update("playlist_members", values, o[o.length - 1], Arrays.copyOf(o, o.length - 1));
        }
        return db.update(table(uri), values, selection, args);
    }

    /** Moves the member at one place of a playlist's play order to another, shifting those between. */
    private int move(String playlistId, int from, int to) {
        try (Cursor c = db.rawQuery("SELECT _id FROM playlist_members WHERE playlist_id = ? ORDER BY play_order",
                new String[] { playlistId })) {
            if (from < 0 || to < 0 || from >= c.getCount() || to >= c.getCount()) return 0;
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
            long moved = ids[from];
            if (from < to) System.arraycopy(ids, from + 1, ids, from, to - from);
            else System.arraycopy(ids, to, ids, to + 1, from - to);
            ids[to] = moved;
            for (int i = 0; i < ids.length; i++) {
                ContentValues v = new ContentValues();
                v.put("play_order", i);
                db.update("playlist_members", v, "_id = ?", new String[] { Long.toString(ids[i]) });
            }
            return 1;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (table(uri).equals("playlist_audio")) {
            String[] o = owned(uri, selection, args);
            return db.delete("playlist_members", o[o.length - 1], Arrays.copyOf(o, o.length - 1));
        }
        int n = db.delete(table(uri), selection, args);
        // Only members of deleted playlists are removed here; member rows of deleted audio entries
        // stay and just drop out of the join view, while the host's provider deletes those map
        // rows too.
        db.execSQL("DELETE FROM playlist_members WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, while the host's provider answers with a vnd.android.cursor
        // MIME type for its audio and playlist URIs.
        return null;
    }
}
