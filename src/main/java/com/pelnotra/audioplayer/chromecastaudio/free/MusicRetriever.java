/*
 * Builds the app's music library from the device's media store and hands it to a
 * MuzigridApplication. prepare first tries the application's saved song list and, unless a rescan
 * is forced, stops there. Otherwise it queries every music row, turns each into an Item passed to
 * addSong, then reads each playlist's member file paths into the application's playlists. After
 * that it flags the data for saving, calls prepareApplication and only then sets the retrieving
 * status. Item carries one track's tags, file path and UI flags, and equals another Item exactly
 * when their paths match.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Retrieves and organizes media to play. Call
 * {@link #prepare(MuzigridApplication, boolean)} to retrieve the music and playlists on the
 * user's device (by performing queries on a content resolver) and hand them to the application.
 */
public class MusicRetriever {

    final String TAG = "MusicRetriever";

    /**
     * Resolver used for every query in prepare; it is set once in the constructor and exposed by
     * getContentResolver.
     */
    ContentResolver mContentResolver;

    public MusicRetriever(ContentResolver cr) {
        mContentResolver = cr;
    }

    /**
     * Loads music data. This method may take long, so be sure to call it asynchronously without
     * blocking the main thread.
     */
    public void prepare(MuzigridApplication mApp, boolean forceScan) {

        // Short-circuit: with forceScan false and a saved list that readSongList loads, the status
        // is set and no media store query, playlist read or prepareApplication call happens.
        if (!forceScan && mApp.readSongList()) {
            mApp.mRetrievingStatus = MuzigridApplication.RetrievingStatus.RETREIVED;
            return;
        }

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Log.e(TAG, "Querying media...");
        Log.e(TAG, "URI: " + uri.toString());
        Cursor cur = null;
        try {
            // Query the storage for music files:
            String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";
            // The selection keeps only rows flagged as music, so other audio in the same table is
            // left out; the null projection returns all columns, which the getColumnIndex lookups
            // below rely on.
            cur = mContentResolver.query(uri, null, selection, null, null);

            Log.e(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));

            // On a null cursor or an empty result prepare returns early: no playlists are read,
            // prepareApplication is not called and mRetrievingStatus is left as it was.
            if (cur == null) {
                // Query failed...
                Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
                return;
            }
            if (!cur.moveToFirst()) {
                // Nothing to query. There is no music on the device.
                Log.e(TAG, "Failed to move cursor to first row (no query results).");
                return;
            }
            // Folder playlists are prepared with the full row count before any song is added, and
            // that count includes rows skipped later, so it is an upper bound on the songs added.
            mApp.prepareFolderPlayLists(cur.getCount());

            Log.i(TAG, "Listing...");

            // retrieve the indices of the columns where the ID, title, etc. of the song are
            int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int composerColumn = cur.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
            int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
            int pathColumn = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            int yearColumn = cur.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int trackColumn = cur.getColumnIndex(MediaStore.Audio.Media.TRACK);

            // add each song to the application
            int songCount = 0;
            // A do-while is used because moveToFirst has already put the cursor on the first row;
            // moveToNext ends the loop after the last row.
            do {
                // An exception while reading or building one row is caught here, so that row is
                // skipped and not counted in songCount while the remaining rows are still read.
                try {
                    String title = cur.getString(titleColumn);
                    String artist = cur.getString(artistColumn);
                    String composer = cur.getString(composerColumn);
                    String album = cur.getString(albumColumn);

                    int year = cur.getInt(yearColumn);
                    int track = cur.getInt(trackColumn);
                    String path = cur.getString(pathColumn);
                    // Rows without a file path are dropped; continue in a do-while jumps to the
                    // moveToNext condition, so the loop advances instead of repeating the row.
                    if (path == null || path.length() == 0)
                        continue;

                    // The date is the file's modification time; File.lastModified returns 0 for a
                    // file that cannot be read, which gives a Date at the epoch.
                    Date date = new Date(new File(path).lastModified());
                    // The display name starts with the file name and appends each non-empty album,
                    // artist and composer tag; for example path /m/a.mp3 with album X, no artist
                    // and composer C gives "a.mp3 | Album: X | Composer: C".
                    String fullname = new File(path).getName();
                    if (!TextUtils.isEmpty(album))
                        fullname += " | Album: " + album;
                    if (!TextUtils.isEmpty(artist))
                        fullname += " | Artst: " + artist;
                    if (!TextUtils.isEmpty(composer))
                        fullname += " | Composer: " + composer;


                    // The Item constructor takes composer before artist, matching the argument
                    // order here; title and the other tags may be null, since only the path is
                    // checked.
                    Item item = new Item(cur.getLong(idColumn),
                            composer,
                            artist,
                            title,
                            album,
                            path,
                            fullname,
                            cur.getLong(durationColumn),
                            date, year, track);

                    mApp.addSong(item);
                    songCount++;

                } catch (Exception e) {
                    //Got an error
                }
            } while (cur.moveToNext());

            Log.e(TAG, "Done querying media. MusicRetriever is ready." + " Total Files:" + songCount);
        } finally {
            // The cursor is closed in finally on every exit, including the early returns above.
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        Cursor playListCursor = null;
        // Playlist ids are collected with their names first, so the playlist cursor is closed
        // before any member query runs.
        HashMap<Long, String> playLists = new HashMap<Long, String>();
        try {
            // A null or empty playlist result is only logged; the method still goes on to save and
            // prepare the application.
            playListCursor = mContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"*"}, null,
                    null, null);
            if (playListCursor == null) {
                Log.e(TAG, "No PlayLists Found.");
            } else if (!playListCursor.moveToFirst()) {
                Log.e(TAG, "Failed to move cursor to first row (no query results).");
            } else {
                do {
                    String playListName = playListCursor.getString(playListCursor
                            .getColumnIndex(MediaStore.Audio.Playlists.NAME));
                    playLists.put(playListCursor.getLong(playListCursor
                            .getColumnIndex(MediaStore.Audio.Playlists._ID)), playListName);
                } while (playListCursor.moveToNext());
            }
        } finally {
            if (playListCursor != null && !playListCursor.isClosed()) {
                playListCursor.close();
            }
        }

        // HashMap iteration order is unspecified, so playlists are visited in no fixed order.
        for (long id : playLists.keySet()) {
            Cursor pcur = null;
            try {
                // The application's PlayList is looked up by name before the member query, so the
                // lookup runs even for a playlist with no members.
                MuzigridApplication.PlayList pl = mApp.getPlayList(playLists.get(id));
                pcur = mContentResolver.query(
                        MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                        new String[]{MediaStore.Audio.Playlists.Members.DATA},
                        null,
                        null, null);
                if (pcur == null) {
                    Log.i(TAG, "No Songs Found.");
                } else if (!pcur.moveToFirst()) {
                    Log.e(TAG, "Failed to move cursor to first row (no query results).");
                } else {
                    do {
                        // A member row that throws is skipped without stopping the rest of the
                        // playlist.
                        try {
                            String song = pcur.getString(pcur
                                    .getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                            pl.addSong(song);
                        } catch (Exception e) {

                        }
                    } while (pcur.moveToNext());
                }

            } finally {
                if (pcur != null && !pcur.isClosed()) {
                    pcur.close();
                }
            }
        }

        // Reached only after a fresh scan, never after the saved-list short-circuit.
        mApp.setSaveRequired();
        mApp.prepareApplication();
        // The status is set only after the songs and playlists are read and the grid is built, so
        // the loading screen never shows a half-built library.
        mApp.mRetrievingStatus = MuzigridApplication.RetrievingStatus.RETREIVED;
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    /**
     * One track as read from the media store, plus the UI flags selected, markedForDeletion and
     * isPlaying; equals and hashCode depend on the file path only.
     */
    public static class Item {
        long id;
        String artist;
        String title;
        String album;
        String path;
        String composer;
        int year;
        int track;

        long duration;

        boolean selected;
        String fullName;
        Date date;
        public boolean markedForDeletion;
        boolean isPlaying;
        private boolean isTagsChanged;

        /**
         * Flags start false and fullName empty; the other fields keep Java defaults, so id is 0
         * and the strings are null until set.
         */
        public Item() {
            this.selected = false;
            this.markedForDeletion = false;
            this.isPlaying = false;
            this.fullName = "";
            this.isTagsChanged = false;
        }

        /**
         * Calls this() first so the UI flags are initialised before the supplied values are
         * stored.
         */
        public Item(long id, String composer, String artist, String title,
                    String album, String path, String fullName, long duration, Date date,
                    int year, int track) {
            this();
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.path = path;
            this.duration = duration;
            this.fullName = fullName;
            this.date = date;
            this.year = year;
            this.composer = composer;
            this.track = track;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Item other = (Item) obj;
            // Equality is by path, consistent with hashCode, so two Items for the same file
            // compare equal even when their tags differ.
            if (other.getPath().equals(getPath())) {
                id = other.id;
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        /**
         * Strips tag from title, artist, album and composer, then rebuilds fullName from artist,
         * album and composer joined by spaces, so the file name and title drop out of it; for
         * example artist "A", album "B" and a null composer give "A B ".
         */
        public void cleanupTags(String tag) {
            this.title = cleanupTag(this.title, tag);
            this.artist = cleanupTag(this.artist, tag);
            this.album = cleanupTag(this.album, tag);
            this.composer = cleanupTag(this.composer, tag);

            this.fullName = this.artist + " "
                    + this.album + " " + this.composer;
        }

        /**
         * Returns "" for null or empty input; otherwise removes every occurrence of tag. A shorter
         * result sets isTagsChanged, and a value that becomes empty is returned as a single space.
         * For example "[x]Song" with tag "[x]" gives "Song", while "[x]" alone gives " ".
         */
        private String cleanupTag(String name, String tag) {
            if (name == null || name.length() == 0)
                return "";
            int nameLength = name.length();
            name = name.replace(tag, "");
            int newNameLength = name.length();
            if (nameLength > newNameLength)
                isTagsChanged = true;
            if (name == null || name.length() == 0)
                name = " ";
            return name;
        }

        /**
         * The flag is set only by cleanupTag and cleared only through SetTagsChanged, so it stays
         * true across later cleanups until reset.
         */
        public boolean IsTagsChanged() {
            return isTagsChanged;
        }

        public void SetTagsChanged(boolean val) {
            isTagsChanged = val;
        }


        public void setIsPlaying(boolean val) {
            this.isPlaying = val;
        }

        public boolean isPlaying() {
            return this.isPlaying;
        }

        public void setSelected(boolean val) {
            this.selected = val;
        }

        public boolean isSelected() {
            return this.selected;
        }


        public long getId() {
            return id;
        }

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }

        public String getAlbum() {
            return album;
        }

        public long getDuration() {
            return duration;
        }

        public String getFullName() {
            return this.fullName;
        }

        public String getPath() {
            return this.path;
        }

        public Date getDate() {
            return this.date;
        }

        public int getYear() {
            return year;
        }

        public int getTrack() {
            return this.track;
        }

        public String getComposer() {
            return this.composer;
        }

        /**
         * Appends id to the external audio media URI; an Item built with the default constructor
         * yields the URI for id 0.
         */
        public Uri getURI() {
            return ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
    }

}
