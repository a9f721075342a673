/*
 * The host's MediaStore stand-in (not part of the app): a ContentProvider for authority "media"
 * that stands in for the phone's MediaStore provider when the app runs in Robolectric. Like the
 * phone's media scanner it scans one folder for .mp3 files, reads their tags and length with
 * mp3agic, keeps them in an SQLite table and answers MediaStore.Audio.Media queries; the .m3u
 * files of the folder answer MediaStore.Audio.Playlists and Playlists.Members.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rescans musicDir on each query that matches one of four media URIs. The scan recurses through
 * the folder for .mp3 and .m3u files and fills three tables in an in-memory SQLite database:
 * audio, playlists and members. It then runs the query on the table that the URI picks. Unlike the
 * platform MediaStore, this stub serves only the external volume, indexes only MP3 audio and
 * rejects writes.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TAG = "MediaStoreProvider";
    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int PLAYLISTS = 3;
    private static final int MEMBERS = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
    }

    /** The folder that stands for the phone's storage; the host sets it before registering. */
    public static volatile File musicDir;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " title TEXT, artist TEXT, album TEXT, composer TEXT, year INTEGER, track INTEGER,"
                + " duration INTEGER, is_music INTEGER, _size INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " name TEXT, date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, _data TEXT, play_order INTEGER)");
        return true;
    }

    /**
     * The folder is scanned again on each query, as the phone's scanner would after the app
     * rewrote a file; unchanged files (same size and time) keep their row and id.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            return null;
        // The folder is scanned again inside every query, unlike the platform MediaStore, whose
        // scanner runs apart from queries. A file changed on disk therefore shows up on the very
        // next query.
        scan();
        String table = "audio";
        String where = null;
        String arg = null;
        if (match == AUDIO_ID) {
            where = "_id = ?";
            arg = uri.getLastPathSegment();
        } else if (match == PLAYLISTS) {
            table = "playlists";
        } else if (match == MEMBERS) {
            table = "members";
            where = "playlist_id = ?";
            arg = uri.getPathSegments().get(3);
        }
        if (where != null) {
            selection = DatabaseUtils.concatenateWhere(where, selection);
            selectionArgs = selectionArgs == null ? new String[]{arg}
                    : DatabaseUtils.appendSelectionArgs(new String[]{arg}, selectionArgs);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan() {
        List<File> mp3s = new ArrayList<File>();
        List<File> m3us = new ArrayList<File>();
        if (musicDir != null)
            collect(musicDir.getAbsoluteFile().toPath().normalize().toFile(), mp3s, m3us);
        db.beginTransaction();
        try {
            Set<String> found = new HashSet<String>();
            for (File f : mp3s) {
                found.add(f.getAbsolutePath());
                scanFile(f);
            }
            Cursor c = db.query("audio", new String[]{"_data"}, null, null, null, null, null);
            while (c.moveToNext())
                if (!found.contains(c.getString(0)))
                    db.delete("audio", "_data = ?", new String[]{c.getString(0)});
            c.close();
            found.clear();
            for (File f : m3us) {
                found.add(f.getAbsolutePath());
                scanPlaylist(f);
            }
            c = db.query("playlists", new String[]{"_id", "_data"}, null, null, null, null, null);
            while (c.moveToNext())
                if (!found.contains(c.getString(1))) {
                    db.delete("members", "playlist_id = ?", new String[]{c.getString(0)});
                    db.delete("playlists", "_id = ?", new String[]{c.getString(0)});
                }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void collect(File dir, List<File> mp3s, List<File> m3us) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory())
                collect(f, mp3s, m3us);
            else if (name.endsWith(".mp3"))
                mp3s.add(f);
            else if (name.endsWith(".m3u"))
                m3us.add(f);
        }
    }

    /** Reads the tags of a new or changed file into its row. */
    private void scanFile(File f) {
        String path = f.getAbsolutePath();
        long modified = f.lastModified() / 1000;
        Cursor c = db.query("audio", new String[]{"_size", "date_modified"}, "_data = ?",
                new String[]{path}, null, null, null);
        boolean known = c.moveToFirst();
        boolean same = known && c.getLong(0) == f.length() && c.getLong(1) == modified;
        c.close();
        if (same)
            return;
        String name = f.getName();
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", name.substring(0, name.length() - 4));
        // Every row is marked as music here, unlike the platform scanner, which sets is_music to 0
        // for files in ringtone, notification and alarm folders.
        v.put("is_music", 1);
        v.put("_size", f.length());
        v.put("date_modified", modified);
        v.put("duration", 0L);
        try {
            Mp3File mp3 = new Mp3File(f);
            v.put("duration", mp3.getLengthInMilliseconds());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                if (tag.getTitle() != null && tag.getTitle().length() > 0)
                    v.put("title", tag.getTitle());
                v.put("artist", tag.getArtist());
                v.put("album", tag.getAlbum());
                v.put("year", leadingNumber(tag.getYear()));
                v.put("track", leadingNumber(tag.getTrack()));
                if (mp3.hasId3v2Tag())
                    v.put("composer", mp3.getId3v2Tag().getComposer());
            }
        } catch (Exception e) {
            Log.w(TAG, "Unreadable MP3 " + path + ": " + e);
        }
        if (known)
            db.update("audio", v, "_data = ?", new String[]{path});
        else
            db.insert("audio", null, v);
    }

    /** "3/12" gives 3 and "2001-05-01" gives 2001, as the phone's scanner reads them. */
    private static int leadingNumber(String s) {
        int n = 0;
        for (int i = 0; s != null && i < s.length() && Character.isDigit(s.charAt(i)); i++)
            n = n * 10 + (s.charAt(i) - '0');
        return n;
    }

    /** A playlist is named after its file; members are the listed files that are in the library. */
    private void scanPlaylist(File m3u) {
        String path = m3u.getAbsolutePath();
        String name = m3u.getName().substring(0, m3u.getName().length() - 4);
        long id;
        Cursor c = db.query("playlists", new String[]{"_id"}, "_data = ?", new String[]{path},
                null, null, null);
        if (c.moveToFirst()) {
            id = c.getLong(0);
        } else {
            ContentValues v = new ContentValues();
            v.put("_data", path);
            v.put("name", name);
            id = db.insert("playlists", null, v);
        }
        c.close();
        db.delete("members", "playlist_id = ?", new String[]{String.valueOf(id)});
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(m3u), "UTF-8"));
            String line;
            int order = 0;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                File member = new File(line);
                if (!member.isAbsolute())
                    member = new File(m3u.getParentFile(), line);
                String memberPath = member.toPath().normalize().toString();
                Cursor a = db.query("audio", new String[]{"_id"}, "_data = ?",
                        new String[]{memberPath}, null, null, null);
                if (a.moveToFirst()) {
                    ContentValues v = new ContentValues();
                    v.put("playlist_id", id);
                    v.put("audio_id", a.getLong(0));
                    v.put("_data", memberPath);
                    v.put("play_order", order++);
                    db.insert("members", null, v);
                }
                a.close();
            }
            in.close();
        } catch (Exception e) {
            Log.w(TAG, "Unreadable playlist " + path + ": " + e);
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the platform MediaStore, which reports
        // a directory or item type for its audio and playlist URIs.
        return null;
    }

    /** The app never writes to the media store; it only reads it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes fail in this stub, unlike the platform MediaStore, which accepts inserts from
        // apps that hold the needed permission.
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }
}
