package com.pelnotra.audioplayer.chromecastaudio.free;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application object: the song library, the playlist grid, the play queue, the settings and
 * the licence state, shared by the screens, the music service and the cast code.
 * <p>
 * The library and grid are saved to one line-based text file in the app's files folder
 * ({@link #SONG_FILE}); the settings go to the preferences {@link #PREFS}.
 */
public class MuzigridApplication extends Application {

    final String TAG = "MuzigridApplication";

    public enum RetrievingStatus {NOTSTARTED, RETRIEVING, RETREIVED, JUSTRETRIEVED}

    public enum ListContent {ALL, FORCEALL, FORCEPLAYLIST, PLAYLIST, SEARCH}

    public enum GridMode {NORMAL, EDIT, RAPIDMOVE}

    public enum RepeatMode {NONE, ONE, All}

    public enum IconMakerMode {Icon, Album, Tags, Lyrics}

    public enum PlaylistDisplayMode {FOLDERS, ALBUMS, ARTISTS, COMPOSERS, YEARS}

    /** Built-in cell pictures; an icon index of 3 or less means album art, else backGroundList[0]. */
    public static final int[] backGroundList = {R.drawable.bg0, R.drawable.bg1, R.drawable.bg2,
            R.drawable.bg3, R.drawable.bg4, R.drawable.bg5, R.drawable.bg6, R.drawable.bg7};

    /** The saved library and grid, in getFilesDir(). */
    static final String SONG_FILE = "songlist.txt";
    static final String HEADER = "MUZIGRID|1";
    /** The settings preferences; "firstRun" holds the time of the first start (trial). */
    static final String PREFS = "muzigrid_settings";
    static final String KEY_FIRST_RUN = "firstRun";
    static final String UNLOCKER = "com.muzigrid.muzigrid_unlocker";
    static final int TRIAL_DAYS = 30;
    static final int PAGES = 7;
    static final int CELLS = 12;

    // Licence, billing and dialog state
    /** 0 = full licence, > 0 = trial days left, < 0 = trial over. Computed in onCreate. */
    public int checksum;
    public boolean HAS_SKU_EQUALIZER = false;
    public boolean HAS_SKU_ALBUM = false;
    public boolean HAS_SKU_CAST = false;
    public boolean ALREADY_CHECKED_SKUS = false;
    public boolean mShowNotice = true;
    public boolean mShowEqualizerDialog = false;
    public boolean mShowIconDialog = false;
    public boolean mShowTagEditorDialog = false;
    public boolean mShowCleanupTagsDialog = false;

    // Library and views
    public volatile RetrievingStatus mRetrievingStatus = RetrievingStatus.NOTSTARTED;
    /** Every library song and the playlist that owns it (never null: songs on no cell map to library). */
    public final Map<MusicRetriever.Item, PlayList> songs = new ConcurrentHashMap<MusicRetriever.Item, PlayList>();
    public volatile Set<String> mSearchTokens = new TreeSet<String>();
    public GridMode mGridMode = GridMode.NORMAL;
    public IconMakerMode mIconMakerMode = IconMakerMode.Icon;
    public ListContent mListContentType = ListContent.ALL;
    public PlayList mListContentPlayList = null;
    public final PlayList clipboard = new PlayList("clipboard", "Clipboard");
    public boolean isCopyItems = true;
    public final ArrayList<MusicRetriever.Item> mRequests = new ArrayList<MusicRetriever.Item>();

    // Icons
    public final Map<String, Bitmap> privateIcons = new ConcurrentHashMap<String, Bitmap>();
    public final Set<PlayList> playListIcons = Collections.synchronizedSet(new HashSet<PlayList>());
    public final Set<PlayList> noIconPlayLists = Collections.synchronizedSet(new HashSet<PlayList>());

    // Equalizer, filled from the device by the service or restored from the settings
    public short[] bands = new short[0];
    public short[] range = {-1500, 1500};
    public String[] bandNames = new String[0];
    public String[] presetNames = new String[0];
    public short presetEq = 0;
    public short bassBoost = 0;
    public short virtualizerStrength = 0;
    public boolean isEqualizerEnabled = false;
    public boolean isEqualizerInitialized = false;

    /** The owner of songs that sit on no grid cell; it is on no page. */
    private final PlayList library = new PlayList("", "Unsorted");
    /** The grid cells of all pages; guarded by itself. */
    private final ArrayList<PlayList> grid = new ArrayList<PlayList>();
    /** Media-store playlists met during a scan and not on the grid yet, by name. */
    private final LinkedHashMap<String, PlayList> pending = new LinkedHashMap<String, PlayList>();
    /** First-tab groups per display mode, kept so their selection flags survive. */
    private final Map<PlaylistDisplayMode, HashMap<String, PlayList>> firstTab =
            new HashMap<PlaylistDisplayMode, HashMap<String, PlayList>>();
    /** Path lookup; rebuilt from songs when a lookup misses. */
    private volatile Map<String, MusicRetriever.Item> pathIndex = new ConcurrentHashMap<String, MusicRetriever.Item>();
    /** True once a library was read or scanned; before that the saved file is left alone. */
    private volatile boolean libraryReady = false;
    private volatile boolean saveRequired = false;
    /** Thumbnails by song path, made by setupSmallBitmapCache. */
    private LruCache<String, Bitmap> memCache;
    private SharedPreferences settings;
    private final ArrayList<String> trash = new ArrayList<String>();
    private Bitmap artBitmap;
    /** The item and path last passed to getPlayList(Item), for a rename seen in processMetadata. */
    private MusicRetriever.Item editItem;
    private String editPath;

    // Queue and player
    private final ArrayList<MusicRetriever.Item> queue = new ArrayList<MusicRetriever.Item>();
    /** Index of the item now playing, -1 before the first getNextItem or after the end. */
    private int current = -1;
    /** Index the next getNextItem(null, ...) returns, -1 for none. */
    private int pendingNext = -1;
    private int failures = 0;
    private ArrayList<PlayList> sources = new ArrayList<PlayList>();
    private volatile MusicService.State playerStatus = MusicService.State.Stopped;
    private volatile MusicRetriever.Item currentItem;
    /** A value no request URI holds until the first cast load sets a token. */
    private volatile int mediaHttpToken = Integer.MIN_VALUE;
    private int autoJump = 0;

    // Settings
    private int theme = 0;
    private volatile int crossFade = 0;
    private int sortOrder = 2;
    private RepeatMode repeatMode = RepeatMode.NONE;
    private PlaylistDisplayMode displayMode = PlaylistDisplayMode.FOLDERS;
    private int helpHidden = 0;

    private static final String[] HELP_TITLES = {"Grid", "Folders", "List", "Track"};
    private static final String[] HELP_TEXTS = {
            "Tap a playlist to play it. Use its menu to move it to another page, paste songs or change its icon.",
            "Select folders, albums or artists and play, queue, copy or place them on a grid page.",
            "Select songs to play, queue or copy them to the clipboard; paste them into a grid playlist.",
            "Swipe to change track. The buttons set repeat, shuffle and cross fade."};

    @Override
    public void onCreate() {
        super.onCreate();
        // settings must be set first, because readSettings and computeChecksum both read it.
        settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        readSettings();
        checksum = computeChecksum();
        loadPrivateIcons();
    }

    /**
     * 0 when the unlocker app is installed with a matching signature; otherwise the trial days
     * left counted from the first run: positive while it lasts, negative once it is over.
     */
    private int computeChecksum() {
        try {
            // If this check fails in any way, the code falls through to the trial count.
            if (getPackageManager().checkSignatures(getPackageName(), UNLOCKER) == PackageManager.SIGNATURE_MATCH)
                return 0;
        } catch (Exception e) {
            // no unlocker: trial
        }
        long now = System.currentTimeMillis();
        long first = settings.getLong(KEY_FIRST_RUN, 0);
        if (first == 0) {
            first = now;
            // commit writes the first-run time right away, so the trial start is fixed from the
            // first launch.
            settings.edit().putLong(KEY_FIRST_RUN, first).commit();
        }
        // A first run later than now (the clock set back) ends the trial.
        long days = first > now ? TRIAL_DAYS : (now - first) / (24L * 60 * 60 * 1000);
        int left = (int) (TRIAL_DAYS - days);
        // 0 is kept for the full licence, so the last trial day maps to -1. Example: 30 days after
        // the first run, left is 0 and the result is -1; after 29 days it is 1.
        return left > 0 ? left : left - 1;
    }

    /**
     * A list of song paths: a grid cell (page and column), a first-tab group, the clipboard, a
     * media-store playlist or the library owner. The songs are one string of quoted paths,
     * "\"p1\"\"p2\"", which background threads read without locking.
     */
    public static class PlayList {
        String name;
        String title;
        private volatile String songs = "";
        private volatile int count = 0;
        private int icon = 0;
        private String iconPath;
        private volatile String tempIconPath;
        private volatile boolean scanned = false;
        private boolean selected = false;
        int page = -1;
        int column = 0;

        PlayList(String name, String title) {
            this.name = name == null ? "" : name;
            this.title = title == null ? "" : title;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title == null ? "" : title;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean getIsSelected() {
            return selected;
        }

        public void setIsSelected(boolean selected) {
            this.selected = selected;
        }

        public int getIcon() {
            return icon;
        }

        /** A built-in picture; a custom icon file is dropped. */
        public void setIcon(int icon) {
            this.icon = icon;
            this.iconPath = null;
        }

        /** A custom icon file; the index goes back to 0 so that the file is drawn. */
        public void setIcon(String iconPath) {
            this.iconPath = iconPath;
            this.icon = 0;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getTempIconPath() {
            return tempIconPath;
        }

        public String getSongs() {
            return songs;
        }

        public boolean isScanningNeeded() {
            return !scanned;
        }

        public void setScannedForIcon() {
            scanned = true;
        }

        public void setScannedForIcon(String path) {
            tempIconPath = path;
            scanned = true;
        }

        /** Deletes the playlist: songs, title, name and icon; the cell stays in its place. */
        public synchronized void clearAll() {
            setSongs(new ArrayList<String>());
            name = "";
            title = "";
            setIcon(0);
            tempIconPath = null;
        }

        /** Cells have no rows; the page is used, so the colours differ between pages. */
        public int getRow() {
            return page;
        }

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public void addSong(String path) {
            add(Collections.singletonList(path));
        }

        ArrayList<String> paths() {
            return splitPaths(songs);
        }

        boolean contains(String path) {
            // The path is matched with a quote on each side, so "/a/b" is not found inside
            // "\"/a/bc\"".
            return songs.contains("\"" + path + "\"");
        }

        /** Appends the paths not held yet (a path with a quote cannot be held); returns how many. */
        synchronized int add(Collection<String> paths) {
            // A LinkedHashSet keeps the stored order and drops duplicates, both within paths and
            // against the songs already held.
            LinkedHashSet<String> set = new LinkedHashSet<String>(paths());
            int before = set.size();
            for (String p : paths)
                if (p != null && p.length() > 0 && p.indexOf('"') < 0)
                    set.add(p);
            // The song string is rewritten only when something was added, so the icon-scan flag is
            // not reset for nothing.
            if (set.size() > before)
                setSongs(set);
            return set.size() - before;
        }

        synchronized void removeAll(Collection<String> paths) {
            ArrayList<String> list = paths();
            if (list.removeAll(paths))
                setSongs(list);
        }

        synchronized void setSongs(Collection<String> paths) {
            StringBuilder sb = new StringBuilder();
            for (String p : paths)
                sb.append('"').append(p).append('"');
            songs = sb.toString();
            count = paths.size();
            // Any change of the song list asks for a new icon scan.
            scanned = false;
        }

        static ArrayList<String> splitPaths(String s) {
            ArrayList<String> list = new ArrayList<String>();
            // Adjacent quotes split into empty pieces: "\"p1\"\"p2\"" gives "", "p1", "", "p2".
            // The empty pieces are dropped.
            for (String p : s.split("\""))
                if (p.length() > 0)
                    list.add(p);
            return list;
        }
    }

    /** Called once per scan before any addSong; the groups themselves are built on demand. */
    public void prepareFolderPlayLists(int rowCount) {
        // Saving the library stays off until prepareApplication ends the scan.
        libraryReady = false;
        Map<String, MusicRetriever.Item> index = new ConcurrentHashMap<String, MusicRetriever.Item>(rowCount);
        for (MusicRetriever.Item item : songs.keySet())
            index.put(item.path, item);
        pathIndex = index;
    }

    /** Adds a scanned song; a song already known is refreshed in place and kept. */
    public void addSong(MusicRetriever.Item item) {
        MusicRetriever.Item old = findItem(item.path);
        // An entry found in the index but no longer in songs is treated as a new song, owned by
        // library.
        if (old == null || !songs.containsKey(old)) {
            songs.put(item, library);
            pathIndex.put(item.path, item);
            return;
        }
        old.equals(item); // copies the new media-store id into the kept item
        // The old object stays the key in songs, so its owner, queue entries and selections are
        // kept; only its fields are refreshed. Clearing markedForDeletion keeps it through
        // prepareApplication.
        old.title = item.title;
        old.artist = item.artist;
        old.album = item.album;
        old.composer = item.composer;
        old.year = item.year;
        old.track = item.track;
        old.duration = item.duration;
        old.date = item.date;
        old.fullName = item.fullName;
        old.markedForDeletion = false;
    }

    /** The grid cell (or new media-store playlist) with that name; never null. */
    public PlayList getPlayList(String name) {
        synchronized (grid) {
            // Empty cells are named "", so an empty or null name is never matched against the grid
            // and goes to pending instead.
            if (name != null && name.length() > 0)
                for (PlayList pl : grid)
                    if (pl.name.equals(name))
                        return pl;
            PlayList pl = pending.get(name);
            if (pl == null) {
                pl = new PlayList(name, name);
                pending.put(name, pl);
            }
            return pl;
        }
    }

    /** The song's owner; the library owner when it has none, so it is never null. */
    public PlayList getPlayList(MusicRetriever.Item item) {
        // Every call replaces the remembered item. processMetadata sees a rename only when this
        // was last called with that same item.
        editItem = item;
        editPath = item == null ? null : item.path;
        // songs is a ConcurrentHashMap, which rejects null keys, so a null item is not looked up.
        PlayList pl = (item == null || item.path == null) ? null : songs.get(item);
        return pl == null ? library : pl;
    }

    /**
     * Ends a full scan: drops songs not found again and builds the grid. First-run layout:
     * the media-store playlists, then one cell per folder (by path), filling pages 0-6 with
     * {@link #CELLS} cells each in order; the remaining cells are empty. On a rescan the grid is
     * kept, new media-store playlists take the first empty cells and new songs join their
     * folder's cell (or a new one).
     */
    public void prepareApplication() {
        boolean rescan;
        HashSet<String> gone = new HashSet<String>();
        // The ConcurrentHashMap iterator allows removal during the loop.
        for (MusicRetriever.Item item : songs.keySet()) {
            if (item.markedForDeletion) {
                songs.remove(item);
                gone.add(item.path);
            }
        }
        // The index is emptied here; findItem rebuilds it from songs on the first miss.
        pathIndex = new ConcurrentHashMap<String, MusicRetriever.Item>();
        ArrayList<PlayList> cells = new ArrayList<PlayList>();
        synchronized (grid) {
            // Whether this is a rescan is decided before the first-run fill makes the grid
            // non-empty.
            rescan = !grid.isEmpty();
            for (PlayList pl : grid)
                pl.removeAll(gone);
            // A first run with no songs leaves the grid empty, so the next call is again treated
            // as a first run.
            if (grid.isEmpty() && !songs.isEmpty()) {
                ArrayList<PlayList> fill = new ArrayList<PlayList>(pending.values());
                for (Map.Entry<String, ArrayList<MusicRetriever.Item>> e : group(PlaylistDisplayMode.FOLDERS).entrySet())
                    fill.add(newGroup(PlaylistDisplayMode.FOLDERS, e.getKey(), e.getValue()));
                // Only the first PAGES * CELLS = 84 entries get a cell. Example: i = 13 gives page
                // 1, column 1.
                for (int i = 0; i < PAGES * CELLS; i++) {
                    PlayList pl = i < fill.size() ? fill.get(i) : new PlayList("", "");
                    pl.page = i / CELLS;
                    pl.column = i % CELLS;
                    grid.add(pl);
                }
            } else if (!grid.isEmpty()) {
                for (PlayList pl : pending.values())
                    placeOnGrid(pl);
            }
            pending.clear();
            cells.addAll(grid);
        }
        // This runs outside the grid lock. A song is claimed only while library still owns it, so
        // a song held by two cells belongs to the one earlier in the grid list.
        for (PlayList pl : cells)
            claim(pl, pl.paths(), false);
        // After claiming, songs still owned by library are new, or were on no cell before; each
        // goes to its folder's cell.
        if (rescan)
            for (Map.Entry<String, ArrayList<MusicRetriever.Item>> e : group(PlaylistDisplayMode.FOLDERS).entrySet()) {
                ArrayList<MusicRetriever.Item> fresh = new ArrayList<MusicRetriever.Item>();
                for (MusicRetriever.Item item : e.getValue())
                    if (songs.get(item) == library)
                        fresh.add(item);
                if (!fresh.isEmpty())
                    addToFolderCell(e.getKey(), fresh);
            }
        // libraryReady is set only after the tokens are built, so no save writes a half-finished
        // state.
        mSearchTokens = buildTokens();
        libraryReady = true;
        setSaveRequired();
    }

    /** Adds new songs to the grid cell of their folder, or to a new one in the first empty cell. */
    private void addToFolderCell(String folder, ArrayList<MusicRetriever.Item> items) {
        PlayList cell = null;
        synchronized (grid) {
            // The loop does not stop early, so when several cells share the folder path the last
            // one wins.
            for (PlayList pl : grid)
                if (folder.equals(pl.name))
                    cell = pl;
            if (cell == null) {
                cell = newGroup(PlaylistDisplayMode.FOLDERS, folder, items);
                placeOnGrid(cell);
            } else
                for (MusicRetriever.Item item : items)
                    cell.addSong(item.path);
        }
        // claim with always = false: songs already owned by another cell keep that owner.
        claim(cell, paths(items), false);
    }

    /** Puts a new playlist into the first empty cell, or at the end of the last page. */
    private void placeOnGrid(PlayList pl) {
        // Callers hold the grid lock. A cell with no songs counts as empty even if it has a name,
        // and it is replaced.
        for (int page = 0; page < PAGES; page++) {
            PlayList empty = firstEmpty(page);
            if (empty != null) {
                pl.page = empty.page;
                pl.column = empty.column;
                // The empty cell object is dropped from the grid and pl takes its slot.
                grid.set(grid.indexOf(empty), pl);
                return;
            }
        }
        pl.page = PAGES - 1;
        // With every page full, the cell goes after the highest column of the last page. Example:
        // 12 cells there give column 12.
        pl.column = pageSize(PAGES - 1);
        grid.add(pl);
    }

    /** Makes cell the owner of those songs (only of songs with no cell unless always). */
    private void claim(PlayList cell, Collection<String> paths, boolean always) {
        for (String p : paths) {
            MusicRetriever.Item item = findItem(p);
            if (item != null && (always || songs.get(item) == library))
                songs.put(item, cell);
        }
    }

    public MusicRetriever.Item getItemBySongPath(String path) {
        return findItem(path);
    }

    private MusicRetriever.Item findItem(String path) {
        if (path == null)
            return null;
        MusicRetriever.Item item = pathIndex.get(path);
        // The path is compared again because a renamed song changes item.path while the old key
        // stays in the index.
        if (item != null && path.equals(item.path))
            return item;
        if (pathIndex.size() == songs.size())
            return null; // complete index: the path is not in the library
        // A fresh map is built and swapped in whole, so readers on other threads never see a
        // half-built index.
        Map<String, MusicRetriever.Item> index = new ConcurrentHashMap<String, MusicRetriever.Item>();
        for (MusicRetriever.Item i : songs.keySet())
            index.put(i.path, i);
        pathIndex = index;
        return index.get(path);
    }

    /** Flags every song; a rescan clears the flag of the songs it finds again. */
    public void markAllForDeletion() {
        for (MusicRetriever.Item item : songs.keySet())
            item.markedForDeletion = true;
    }

    /** Forgets the library and grid and deletes the saved file; settings and licence stay. */
    public void eraseConfiguration() {
        // libraryReady is cleared first, so a later save does not write the file again.
        libraryReady = false;
        synchronized (grid) {
            grid.clear();
            pending.clear();
        }
        songs.clear();
        pathIndex = new ConcurrentHashMap<String, MusicRetriever.Item>();
        clipboard.setSongs(new ArrayList<String>());
        mRequests.clear();
        mSearchTokens = new TreeSet<String>();
        // This lock is the one held by the synchronized saveSongList, so the delete cannot happen
        // during a save.
        synchronized (this) {
            new File(getFilesDir(), SONG_FILE).delete();
        }
    }

    /** All grid cells by page and column; empty when there is no library. */
    public ArrayList<PlayList> getPlayLists() {
        ArrayList<PlayList> list = new ArrayList<PlayList>();
        // Only pages 0 to PAGES - 1 are listed. Saving uses this list, so a cell on another page
        // is not written.
        for (int page = 0; page < PAGES; page++)
            list.addAll(getPlayLists(page));
        return list;
    }

    /** The cells of one page sorted by column. */
    public ArrayList<PlayList> getPlayLists(int page) {
        ArrayList<PlayList> list = new ArrayList<PlayList>();
        synchronized (grid) {
            for (PlayList pl : grid)
                if (pl.page == page)
                    list.add(pl);
        }
        Collections.sort(list, new Comparator<PlayList>() {
            @Override
            public int compare(PlayList a, PlayList b) {
                return a.column - b.column;
            }
        });
        return list;
    }

    private PlayList firstEmpty(int page) {
        PlayList found = null;
        for (PlayList pl : grid)
            if (pl.page == page && pl.getCount() == 0 && (found == null || pl.column < found.column))
                found = pl;
        return found;
    }

    private int pageSize(int page) {
        int n = 0;
        for (PlayList pl : grid)
            if (pl.page == page)
                n = Math.max(n, pl.column + 1);
        return n;
    }

    /** Swaps the cell with the first empty cell of that page; false if none or same page. */
    public boolean movePlayListToPage(PlayList pl, int page) {
        if (pl == null || page < 0 || page >= PAGES || pl.page == page)
            return false;
        synchronized (grid) {
            PlayList empty = firstEmpty(page);
            // Membership is checked inside the lock. Only the first check ran before taking it.
            if (empty == null || !grid.contains(pl))
                return false;
            int column = empty.column;
            // This is a swap: the empty cell takes pl's old page and column.
            empty.page = pl.page;
            empty.column = pl.column;
            pl.page = page;
            pl.column = column;
        }
        setSaveRequired();
        return true;
    }

    /** Copies a group into the first empty cell of the page; a full page gets one more cell. */
    public void copyPlayListToPage(PlayList pl, int page) {
        if (pl == null || page < 0 || page >= PAGES)
            return;
        PlayList cell;
        synchronized (grid) {
            cell = firstEmpty(page);
            if (cell == null) {
                cell = new PlayList("", "");
                cell.page = page;
                cell.column = pageSize(page);
                grid.add(cell);
            }
            cell.name = pl.name;
            cell.title = pl.title;
            // The copy starts with the default icon, not the source's icon.
            cell.setIcon(0);
            cell.setSongs(pl.paths());
        }
        // Only songs that have no cell yet get this copy as their owner.
        claim(cell, cell.paths(), false);
        setSaveRequired();
    }

    public void clearAllPlayLists(int page) {
        for (PlayList pl : getPlayLists(page))
            pl.clearAll();
    }

    public boolean copy() {
        if (mRequests.isEmpty())
            return false;
        clipboard.add(paths(mRequests));
        return true;
    }

    public void copy(MusicRetriever.Item item) {
        if (item != null)
            clipboard.addSong(item.path);
    }

    public void copy(PlayList pl) {
        if (pl != null)
            clipboard.add(pl.paths());
    }

    /** Adds the clipboard songs to target, makes it their owner and empties the clipboard. */
    public void paste(PlayList target) {
        if (target == null || target == clipboard)
            return;
        ArrayList<String> paths = clipboard.paths();
        target.add(paths);
        // always = true: pasted songs change owner, but they are not removed from their old cell's
        // song list.
        claim(target, paths, true);
        clipboard.setSongs(new ArrayList<String>());
        setSaveRequired();
    }

    /** Rapid move: adds the playing song to target; when moving, it leaves its old owner. */
    public void moveCurrentSongToPlaylist(PlayList target) {
        MusicRetriever.Item item = currentItem;
        if (item == null || target == null)
            return;
        target.addSong(item.path);
        // In copy mode the owner stays as it is. In move mode the song also leaves its old owner's
        // list.
        if (!isCopyItems) {
            MusicRetriever.Item libItem = findItem(item.path);
            PlayList owner = libItem == null ? null : songs.get(libItem);
            if (owner != null && owner != target)
                owner.removeAll(Collections.singletonList(item.path));
            if (libItem != null)
                songs.put(libItem, target);
        }
        setSaveRequired();
    }

    public void addNextRequest(MusicRetriever.Item item) {
        item.setSelected(true);
        // Requests are unique by path; a second item with the same path is only marked selected.
        if (indexOfPath(mRequests, item.path) < 0)
            mRequests.add(item);
    }

    public void removeRequest(MusicRetriever.Item item) {
        item.setSelected(false);
        int i = indexOfPath(mRequests, item.path);
        if (i >= 0)
            mRequests.remove(i);
    }

    public void clearSelections() {
        for (MusicRetriever.Item item : mRequests)
            item.setSelected(false);
        mRequests.clear();
        for (MusicRetriever.Item item : songs.keySet())
            item.setSelected(false);
    }

    public int addSelectedToQueue() {
        return appendToQueue(mRequests);
    }

    public void setSelectedToPlay() {
        setItemsToPlay(mRequests);
    }

    /** Groups of the library by the display mode; the same objects per group between calls. */
    public ArrayList<PlayList> getFirstTabPlaylists() {
        PlaylistDisplayMode mode = displayMode;
        TreeMap<String, ArrayList<MusicRetriever.Item>> groups = group(mode);
        ArrayList<PlayList> result = new ArrayList<PlayList>();
        synchronized (firstTab) {
            HashMap<String, PlayList> known = firstTab.get(mode);
            if (known == null) {
                known = new HashMap<String, PlayList>();
                firstTab.put(mode, known);
            }
            // Groups that no longer exist are dropped. The others keep their object and so their
            // selection flag.
            known.keySet().retainAll(groups.keySet());
            for (Map.Entry<String, ArrayList<MusicRetriever.Item>> e : groups.entrySet()) {
                PlayList pl = known.get(e.getKey());
                if (pl == null) {
                    pl = newGroup(mode, e.getKey(), e.getValue());
                    known.put(e.getKey(), pl);
                } else {
                    // Every call rewrites the songs, which also resets the icon-scan flag.
                    pl.setSongs(paths(e.getValue()));
                }
                result.add(pl);
            }
        }
        return result;
    }

    /** FOLDERS: title = folder name, name = folder path; ALBUMS: name = artist; others name = title. */
    private PlayList newGroup(PlaylistDisplayMode mode, String key, ArrayList<MusicRetriever.Item> items) {
        String title = key;
        String name = key;
        // The root "/" has an empty name, so its title stays the full path.
        if (mode == PlaylistDisplayMode.FOLDERS && new File(key).getName().length() > 0)
            title = new File(key).getName();
        else if (mode == PlaylistDisplayMode.ALBUMS)
            name = label(items.get(0).artist);
        PlayList pl = new PlayList(name, title);
        pl.setSongs(paths(items));
        return pl;
    }

    /** Library songs by group key, sorted by key; folders in path order, others by album/track. */
    private TreeMap<String, ArrayList<MusicRetriever.Item>> group(PlaylistDisplayMode mode) {
        ArrayList<MusicRetriever.Item> all = new ArrayList<MusicRetriever.Item>(songs.keySet());
        // -1 is no sort code, so folders are ordered by path only. Other modes sort by album then
        // track.
        Collections.sort(all, comparator(mode == PlaylistDisplayMode.FOLDERS ? -1 : 2));
        TreeMap<String, ArrayList<MusicRetriever.Item>> groups = new TreeMap<String, ArrayList<MusicRetriever.Item>>();
        for (MusicRetriever.Item item : all) {
            String key;
            switch (mode) {
                case ALBUMS: key = label(item.album); break;
                case ARTISTS: key = label(item.artist); break;
                case COMPOSERS: key = label(item.composer); break;
                // Keys are strings, so years sort by text: "1999" < "2005" < "Unknown".
                case YEARS: key = item.year > 0 ? "" + item.year : "Unknown"; break;
                default:
                    key = new File(item.path).getParent();
                    // A path with no parent folder is grouped under "/".
                    if (key == null)
                        key = "/";
            }
            ArrayList<MusicRetriever.Item> list = groups.get(key);
            if (list == null) {
                list = new ArrayList<MusicRetriever.Item>();
                groups.put(key, list);
            }
            list.add(item);
        }
        return groups;
    }

    private static String label(String s) {
        return (s == null || s.trim().length() == 0) ? "Unknown" : s.trim();
    }

    private static ArrayList<String> paths(Collection<MusicRetriever.Item> items) {
        ArrayList<String> list = new ArrayList<String>();
        for (MusicRetriever.Item item : items)
            list.add(item.path);
        return list;
    }

    public MusicRetriever.Item getFirstSong(PlayList pl) {
        String s = pl == null ? "" : pl.getSongs();
        // The string starts with a quote, so the next quote ends the first path. For
        // "\"/a.mp3\"\"/b.mp3\"", end is 7 and the path is "/a.mp3". An empty string gives null.
        int end = s.indexOf('"', 1);
        return end > 1 ? findItem(s.substring(1, end)) : null;
    }

    /** A new list of all library songs in the sort order. */
    public ArrayList<MusicRetriever.Item> prepareSongList() {
        ArrayList<MusicRetriever.Item> list = new ArrayList<MusicRetriever.Item>(songs.keySet());
        sortItems(list);
        return list;
    }

    /** A new list of the songs of those playlists in playlist order; unknown paths are skipped. */
    public ArrayList<MusicRetriever.Item> prepareSongList(ArrayList<PlayList> lists) {
        LinkedHashSet<String> paths = new LinkedHashSet<String>();
        for (PlayList pl : lists)
            if (pl != null)
                paths.addAll(pl.paths());
        return resolve(paths);
    }

    private ArrayList<MusicRetriever.Item> resolve(Collection<String> paths) {
        ArrayList<MusicRetriever.Item> list = new ArrayList<MusicRetriever.Item>();
        for (String p : paths) {
            MusicRetriever.Item item = findItem(p);
            if (item != null)
                list.add(item);
        }
        return list;
    }

    /** Artist, album and composer names of the library. */
    private Set<String> buildTokens() {
        Set<String> tokens = new TreeSet<String>();
        for (MusicRetriever.Item item : songs.keySet())
            addTokens(tokens, item);
        return tokens;
    }

    private static void addTokens(Set<String> tokens, MusicRetriever.Item item) {
        for (String s : new String[]{item.artist, item.album, item.composer})
            if (s != null && s.trim().length() > 0)
                tokens.add(s.trim());
    }

    public ArrayList<MusicRetriever.Item> getCurrentQueue() {
        // This is the live queue, not a copy; changes made here and by the caller are seen by
        // both.
        return queue;
    }

    public int getCurrentPosition() {
        // -1 (nothing played yet) is reported as 0.
        return Math.max(current, 0);
    }

    private void newQueue(Collection<MusicRetriever.Item> items, ArrayList<PlayList> from, boolean sort) {
        queue.clear();
        queue.addAll(items);
        // Queues built from playlists lose their playlist order: they take the sort order, or are
        // shuffled for order 0.
        if (sort)
            sortItems(queue);
        current = -1;
        pendingNext = -1;
        failures = 0;
        // The source playlists are kept for skipPlayListRoundRobin. With fewer than two sources,
        // skipping does nothing.
        sources = from;
    }

    public void setForPlay(PlayList pl) {
        setForPlay(new ArrayList<PlayList>(Collections.singletonList(pl)));
    }

    /** The songs of those playlists (an empty list gives an empty queue), in the sort order. */
    public void setForPlay(ArrayList<PlayList> lists) {
        LinkedHashSet<String> paths = new LinkedHashSet<String>();
        for (PlayList pl : lists)
            if (pl != null)
                paths.addAll(pl.paths());
        newQueue(resolve(paths), new ArrayList<PlayList>(lists), true);
    }

    /** The songs of every playlist on that page, in column order. */
    public void setForPlay(int page) {
        setForPlay(getPlayLists(page));
    }

    /** The default queue: the whole library. */
    public void setForPlay() {
        newQueue(songs.keySet(), new ArrayList<PlayList>(), true);
    }

    /** A copy of the list, in its order. */
    public void setItemsToPlay(ArrayList<MusicRetriever.Item> items) {
        newQueue(new ArrayList<MusicRetriever.Item>(items), new ArrayList<PlayList>(), false);
    }

    public void clearPlayQueue() {
        newQueue(new ArrayList<MusicRetriever.Item>(), new ArrayList<PlayList>(), false);
    }

    /** Makes the next getNextItem return this queued item. */
    public boolean playFromHere(MusicRetriever.Item item) {
        int i = item == null ? -1 : indexOfPath(queue, item.path);
        if (i >= 0)
            pendingNext = i;
        return i >= 0;
    }

    /** Puts the item right after the current one (moving it if queued) so it plays next. */
    public void addToQueue(MusicRetriever.Item item) {
        if (item == null || item.path == null)
            return;
        int i = indexOfPath(queue, item.path);
        // The current item is only scheduled to play again; it is not moved.
        if (i >= 0 && i == current) {
            pendingNext = current;
            return;
        }
        if (i >= 0) {
            queue.remove(i);
            // Removing an item before current shifts current down by one. Example: queue A B C D
            // with C current, add A: this gives B C A D, with C at 1 and A next at 2.
            if (i < current)
                current--;
        }
        // With nothing current (-1) the item goes to the front.
        int at = Math.min(current + 1, queue.size());
        queue.add(at, item);
        pendingNext = at;
    }

    /** Appends the playlist's songs not queued yet; returns how many. */
    public int addToQueue(PlayList pl) {
        return pl == null ? 0 : appendToQueue(resolve(pl.paths()));
    }

    private int appendToQueue(Collection<MusicRetriever.Item> items) {
        // Paths are deduplicated against the queue and within items themselves.
        HashSet<String> queued = new HashSet<String>(paths(queue));
        int n = 0;
        for (MusicRetriever.Item item : items)
            if (queued.add(item.path)) {
                queue.add(item);
                n++;
            }
        return n;
    }

    /**
     * The item to play. A manual path becomes current (queued after the current item when it is
     * not in the queue). Otherwise: an item set by addToQueue/playFromHere, the same item for
     * RepeatMode.ONE, else the next one; at the end null (NONE, ONE) or the first (All). A failed
     * last item always advances, and after a whole round of failures the answer is null.
     */
    public MusicRetriever.Item getNextItem(String manualPath, boolean isLastFailed) {
        if (manualPath != null) {
            failures = 0;
            pendingNext = -1;
            int i = indexOfPath(queue, manualPath);
            if (i < 0) {
                MusicRetriever.Item item = findItem(manualPath);
                if (item == null) {
                    item = new MusicRetriever.Item();
                    item.path = manualPath;
                    item.title = new File(manualPath).getName();
                    item.fullName = item.title;
                }
                // A path not in the queue goes right after the current item, or first when none is
                // current.
                i = Math.min(current + 1, queue.size());
                queue.add(i, item);
            }
            current = i;
            return queue.get(i);
        }
        if (isLastFailed) {
            // Consecutive failures are counted against the queue length. With 3 items, the third
            // failure in a row returns null. An empty queue returns null on the first failure.
            if (++failures >= queue.size()) {
                failures = 0;
                return null;
            }
        } else {
            failures = 0;
        }
        if (queue.isEmpty())
            return null;
        // The pending index is checked again because the queue may have shrunk since it was set.
        if (pendingNext >= 0 && pendingNext < queue.size()) {
            current = pendingNext;
            pendingNext = -1;
            return queue.get(current);
        }
        pendingNext = -1;
        // RepeatMode.ONE repeats only a track that played; a failing track is not retried forever.
        if (!isLastFailed && repeatMode == RepeatMode.ONE && current >= 0 && current < queue.size())
            return queue.get(current);
        int next = current + 1;
        if (next >= queue.size()) {
            if (repeatMode != RepeatMode.All) {
                current = -1; // a later PLAY starts the queue again
                return null;
            }
            next = 0;
        }
        current = next;
        return queue.get(next);
    }

    /** The item before the current one; at the start the current one (the last one for All). */
    public MusicRetriever.Item processRewindRequest() {
        // current is left unchanged; this only returns the item.
        if (current < 0 || current >= queue.size())
            return null;
        if (current > 0)
            return queue.get(current - 1);
        return queue.get(repeatMode == RepeatMode.All ? queue.size() - 1 : 0);
    }

    /** Makes the next item the first song of the next source playlist. */
    public void skipPlayListRoundRobin() {
        int n = sources.size();
        if (n < 2 || queue.isEmpty())
            return;
        int s = 0;
        MusicRetriever.Item cur = current >= 0 && current < queue.size() ? queue.get(current) : null;
        if (cur != null)
            for (int k = 0; k < n; k++)
                if (sources.get(k).contains(cur.path)) {
                    s = k;
                    break;
                }
        PlayList next = sources.get((s + 1) % n);
        // If the next source has no song in the queue, pendingNext is left as it was. Example: 3
        // sources with the current song in source 2 jumps to the first queued song of source 0.
        for (int j = 0; j < queue.size(); j++)
            if (next.contains(queue.get(j).path)) {
                pendingNext = j;
                return;
            }
    }

    private static int indexOfPath(ArrayList<MusicRetriever.Item> list, String path) {
        for (int i = 0; i < list.size(); i++)
            if (TextUtils.equals(list.get(i).path, path))
                return i;
        return -1;
    }

    public boolean isPlaying() {
        // Paused counts as playing here.
        return playerStatus == MusicService.State.Playing || playerStatus == MusicService.State.Paused;
    }

    public MusicService.State getPlayerStatus() {
        return playerStatus;
    }

    public void setPlayerStatus(MusicService.State state) {
        playerStatus = state;
    }

    public MusicRetriever.Item getCurrentPlayItem() {
        return currentItem;
    }

    /** Also moves the queue position to the item when it is queued (e.g. started remotely). */
    public void setCurrentPlayItem(MusicRetriever.Item item) {
        currentItem = item;
        int i = item == null ? -1 : indexOfPath(queue, item.path);
        // The first queued item with the same path becomes current.
        if (i >= 0)
            current = i;
    }

    public Bitmap getCurrentAlbumArt() {
        MusicRetriever.Item item = currentItem;
        try {
            return item == null ? null : Utility.prepareAlbumArt(item.path, true);
        } catch (Exception e) {
            return null;
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode == null ? RepeatMode.NONE : mode;
        setSaveRequired();
    }

    public int getAutoJump() {
        return autoJump;
    }

    public void setAutoJump(int autoJump) {
        this.autoJump = autoJump;
    }

    public int getCrossFade() {
        return crossFade;
    }

    public void setCrossFade(int seconds) {
        crossFade = seconds;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** 0 shuffle, 1 title, 2 album/track, 3 date. Reorders the queue; shuffle keeps the current item first. */
    public void setSortOrder(int order) {
        sortOrder = order;
        MusicRetriever.Item cur = current >= 0 && current < queue.size() ? queue.get(current) : null;
        // Shuffle keeps the playing item and moves it to index 0. With nothing current, it
        // shuffles the whole queue through sortItems.
        if (order == 0 && cur != null) {
            queue.remove(current);
            Collections.shuffle(queue);
            queue.add(0, cur);
            current = 0;
        } else {
            sortItems(queue);
            current = -1;
            // The current item is found again by identity after the sort.
            for (int i = 0; cur != null && i < queue.size(); i++)
                if (queue.get(i) == cur)
                    current = i;
        }
        // Any item set by addToQueue or playFromHere is forgotten, because its index no longer
        // points to the same song.
        pendingNext = -1;
        setSaveRequired();
    }

    /** Sorts in place by the sort order; dates newest first. */
    public void sortItems(ArrayList<MusicRetriever.Item> list) {
        if (sortOrder == 0)
            Collections.shuffle(list);
        else
            Collections.sort(list, comparator(sortOrder));
    }

    /** 1 title, 2 album then track, 3 date (newest first); ties and any other code by path. */
    private static Comparator<MusicRetriever.Item> comparator(final int order) {
        return new Comparator<MusicRetriever.Item>() {
            @Override
            public int compare(MusicRetriever.Item a, MusicRetriever.Item b) {
                int r = 0;
                if (order == 1) {
                    r = text(a.title).compareToIgnoreCase(text(b.title));
                } else if (order == 2) {
                    r = text(a.album).compareToIgnoreCase(text(b.album));
                    if (r == 0)
                        r = a.track - b.track;
                } else if (order == 3) {
                    // The arguments are swapped for newest first. A missing date counts as 0, so
                    // undated songs come last.
                    r = Long.compare(b.date == null ? 0 : b.date.getTime(), a.date == null ? 0 : a.date.getTime());
                }
                // Ties fall back to the path, which makes the order total and the same on every
                // run.
                return r != 0 ? r : text(a.path).compareTo(text(b.path));
            }
        };
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** Removes each term from the tags of the songs that hold it; the save button writes them. */
    public void cleanupTags(ArrayList<String> terms) {
        for (MusicRetriever.Item item : songs.keySet()) {
            for (String term : terms) {
                if (term == null || term.length() == 0)
                    continue;
                for (String s : new String[]{item.title, item.artist, item.album, item.composer})
                    if (s != null && s.contains(term)) {
                        item.cleanupTags(term);
                        break;
                    }
            }
        }
        // Artist, album or composer may have changed, so the tokens are rebuilt from scratch.
        mSearchTokens = buildTokens();
        setSaveRequired();
    }

    /**
     * Refreshes an edited song: full name, search tokens, thumbnail; when its file was renamed
     * (path differs from the one seen by getPlayList(Item)) the playlists follow the new path
     * and the media-store id is looked up again.
     */
    public void processMetadata(MusicRetriever.Item item) {
        item.fullName = fullName(item);
        removeFromMemCache(item.path);
        if (item == editItem && editPath != null && !editPath.equals(item.path)) {
            removeFromMemCache(editPath);
            // The old path stops resolving. The song keeps its owner because the key object is the
            // same.
            pathIndex.remove(editPath);
            // Only grid cells on pages 0 to PAGES - 1 and the clipboard are renamed; first-tab
            // groups are rebuilt on each getFirstTabPlaylists.
            for (PlayList pl : getPlayLists())
                renamePath(pl, editPath, item.path);
            renamePath(clipboard, editPath, item.path);
            item.id = 0;
        }
        pathIndex.put(item.path, item);
        // Tokens are only added here. Names the edit removed stay until buildTokens runs again.
        addTokens(mSearchTokens, item);
    }

    private static void renamePath(PlayList pl, String from, String to) {
        if (!pl.contains(from))
            return;
        ArrayList<String> list = pl.paths();
        // add keeps paths unique, so only one entry can hold the old path.
        list.set(list.indexOf(from), to);
        pl.setSongs(list);
    }

    /** The full name as MusicRetriever builds it. */
    private static String fullName(MusicRetriever.Item item) {
        String name = new File(item.path).getName();
        if (!TextUtils.isEmpty(item.album))
            name += " | Album: " + item.album;
        if (!TextUtils.isEmpty(item.artist))
            name += " | Artst: " + item.artist;
        if (!TextUtils.isEmpty(item.composer))
            name += " | Composer: " + item.composer;
        return name;
    }

    /**
     * Records a song whose old copy could not be deleted after a tag rewrite; saving deletes the
     * copy again.
     */
    public void addToTrash(MusicRetriever.Item item) {
        trash.add(item.path);
    }

    /**
     * Deletes the old copies recorded by addToTrash. A song that kept its path was written there
     * after its original was renamed aside to "old" plus its name; otherwise the path is the old
     * copy.
     */
    private void emptyTrash() {
        // The loop runs over a copy because entries are removed from trash while it runs.
        for (String path : new ArrayList<String>(trash)) {
            File file = new File(path);
            // Example: "/m/a.mp3" still in the library means the copy to delete is "/m/olda.mp3".
            if (findItem(path) != null)
                file = new File(file.getParentFile(), "old" + file.getName());
            // A copy that is already gone counts as done. A failed delete keeps the entry for the
            // next save.
            if (!file.exists() || file.delete())
                trash.remove(path);
        }
    }

    /** The lyrics in the file's ID3v2 tag, or a short notice. */
    public String getLyrics(String path) {
        try {
            Mp3File mp3 = new Mp3File(path);
            if (mp3.hasId3v2Tag()) {
                String lyrics = mp3.getId3v2Tag().getLyrics();
                if (lyrics != null && lyrics.trim().length() > 0)
                    return lyrics;
            }
        } catch (Exception e) {
            Log.e(TAG, "getLyrics: " + e.getMessage());
        }
        return "No lyrics found in this file.";
    }

    public int getMediaHttpToken() {
        return mediaHttpToken;
    }

    public void setMediaHttpToken(int token) {
        mediaHttpToken = token;
    }

    public String getHelp(int id) {
        // Each help id has one bit in helpHidden. Example: hiding id 2 sets bit 4.
        if (id < 0 || id >= HELP_TEXTS.length || (helpHidden & (1 << id)) != 0)
            return "";
        return HELP_TEXTS[id];
    }

    public String getHelpTitle(int id) {
        return id >= 0 && id < HELP_TITLES.length ? HELP_TITLES[id] : "";
    }

    public void resetHelp(int id, boolean dontShowAgain) {
        if (id < 0 || id >= HELP_TEXTS.length)
            return;
        helpHidden = dontShowAgain ? helpHidden | (1 << id) : helpHidden & ~(1 << id);
        setSaveRequired();
    }

    /** Makes the thumbnail cache: 1/8 of the heap; evicted bitmaps are not recycled. */
    public void setupSmallBitmapCache() {
        // Sizes are in KiB. Example: a 256 MiB heap gives a budget of 32768 KiB. This must run
        // before the other cache methods, which use memCache directly.
        memCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each bitmap costs at least 1, so tiny bitmaps still count against the budget.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null)
            memCache.put(key, bitmap);
    }

    public void removeFromMemCache(String key) {
        if (key != null)
            memCache.remove(key);
    }

    /** A custom icon: a private icon, a cached one, or decoded from the file. */
    public Bitmap getBitmap(String iconPath) {
        if (iconPath == null)
            return null;
        Bitmap bitmap = privateIcons.get(iconPath);
        if (bitmap == null)
            bitmap = getBitmapFromMemCache(iconPath);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(iconPath);
            // A file that does not decode gives null. Null is not cached, so the file is read
            // again on every call.
            addBitmapToMemoryCache(iconPath, bitmap);
        }
        return bitmap;
    }

    private File iconDir() {
        return new File(getFilesDir(), "icons");
    }

    /** Writes a user-made icon as PNG to the icons folder; returns its path (null for null). */
    public String saveBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        File dir = iconDir();
        dir.mkdirs();
        // The name holds the time, so sorting by name in loadPrivateIcons loads older icons first.
        File file = new File(dir, "icon" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap: " + e.getMessage());
            return null;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // The bitmap is kept in privateIcons, so getBitmap never decodes it from the file again.
        privateIcons.put(file.getAbsolutePath(), bitmap);
        return file.getAbsolutePath();
    }

    private void loadPrivateIcons() {
        File[] files = iconDir().listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File f : files) {
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap != null)
                privateIcons.put(f.getAbsolutePath(), bitmap);
        }
    }

    /** Keeps the art last captured for a song (it is written to the file by the caller). */
    public void addArtBitmap(Bitmap bitmap) {
        artBitmap = bitmap;
    }

    /** Finds art among the first songs; the cell is then in playListIcons, else noIconPlayLists. */
    public void prepareIconFromItems(PlayList pl) {
        int n = 0;
        for (String path : pl.paths()) {
            Bitmap bitmap = getBitmapFromMemCache(path);
            if (bitmap == null)
                bitmap = Utility.prepareAlbumArt(path, false);
            if (bitmap != null) {
                addBitmapToMemoryCache(path, bitmap);
                pl.setScannedForIcon(path);
                playListIcons.add(pl);
                return;
            }
            // n counts misses, so at most 31 songs are checked before the cell is marked as having
            // no icon.
            if (++n > 30)
                break;
        }
        noIconPlayLists.add(pl);
    }

    public int getThemeSelection() {
        return theme;
    }

    public void setThemeSelection(int theme) {
        this.theme = theme;
    }

    public PlaylistDisplayMode getPlaylistDisplayMode() {
        return displayMode;
    }

    public void setPlaylistDisplayMode(PlaylistDisplayMode mode) {
        if (mode != null)
            displayMode = mode;
        setSaveRequired();
    }

    private void readSettings() {
        SharedPreferences s = settings;
        theme = s.getInt("theme", 0);
        crossFade = s.getInt("crossFade", 0);
        sortOrder = s.getInt("sortOrder", 2);
        helpHidden = s.getInt("helpHidden", 0);
        try {
            // A bad stored name throws here. A value read before it keeps what was read; the rest
            // keep their defaults.
            displayMode = PlaylistDisplayMode.valueOf(s.getString("displayMode", "FOLDERS"));
            repeatMode = RepeatMode.valueOf(s.getString("repeatMode", "NONE"));
        } catch (Exception e) {
            // keep the defaults
        }
        isEqualizerEnabled = s.getBoolean("eqEnabled", false);
        // Short values are stored as ints and cast back.
        presetEq = (short) s.getInt("eqPreset", 0);
        bassBoost = (short) s.getInt("eqBass", 0);
        virtualizerStrength = (short) s.getInt("eqVirtualizer", 0);
        // Restored device values make the service apply them to its first player.
        if (s.getBoolean("eqInitialized", false)) {
            short[] b = toShorts(s.getString("eqBands", ""));
            short[] r = toShorts(s.getString("eqRange", ""));
            String[] names = toStrings(s.getString("eqBandNames", ""));
            // Band values are restored only when they agree: two range values and one name per
            // band. Otherwise the device values are awaited.
            if (r.length == 2 && names.length == b.length) {
                bands = b;
                range = r;
                bandNames = names;
                presetNames = toStrings(s.getString("eqPresetNames", ""));
                isEqualizerInitialized = true;
            }
        }
    }

    private void writeSettings() {
        StringBuilder b = new StringBuilder();
        for (short v : bands)
            b.append(b.length() > 0 ? "," : "").append(v);
        settings.edit()
                .putInt("theme", theme)
                .putInt("crossFade", crossFade)
                .putInt("sortOrder", sortOrder)
                .putInt("helpHidden", helpHidden)
                .putString("displayMode", displayMode.name())
                .putString("repeatMode", repeatMode.name())
                .putBoolean("eqEnabled", isEqualizerEnabled)
                .putInt("eqPreset", presetEq)
                .putInt("eqBass", bassBoost)
                .putInt("eqVirtualizer", virtualizerStrength)
                .putBoolean("eqInitialized", isEqualizerInitialized)
                .putString("eqBands", b.toString())
                .putString("eqRange", range.length == 2 ? range[0] + "," + range[1] : "")
                .putString("eqBandNames", TextUtils.join("\n", bandNames))
                .putString("eqPresetNames", TextUtils.join("\n", presetNames))
                .commit();
    }

    private static short[] toShorts(String s) {
        // An empty string gives no values instead of one field that cannot be parsed.
        if (s.length() == 0)
            return new short[0];
        String[] parts = s.split(",");
        short[] values = new short[parts.length];
        for (int i = 0; i < parts.length; i++)
            values[i] = Short.parseShort(parts[i]);
        return values;
    }

    private static String[] toStrings(String s) {
        // -1 keeps trailing empty names, so "a\n" gives two names and the count still matches the
        // bands.
        return s.length() == 0 ? new String[0] : s.split("\n", -1);
    }

    public void setSaveRequired() {
        saveRequired = true;
    }

    /** Saves when something changed; the timer thread calls it too. */
    public void saveIfRequired() {
        if (saveRequired)
            saveSongList();
    }

    /**
     * Saves the settings, and the library and grid once one was read or scanned. File format
     * (UTF-8, one record a line, fields split by '|', each field escaped by {@link #escape}):
     * <pre>
     * MUZIGRID|1
     * C|page|column|icon|iconPath|title|name|songs          one per grid cell; numbered from 0
     * S|cell|id|path|title|artist|album|composer|year|track|duration|date|fullName
     * </pre>
     * where songs is the quoted path string and cell the owning C line (-1: no cell).
     */
    public synchronized void saveSongList() {
        // The flag is cleared before writing, so a change made during the save sets it again and
        // is saved next time.
        saveRequired = false;
        try {
            writeSettings();
        } catch (Exception e) {
            Log.e(TAG, "writeSettings: " + e.getMessage());
        }
        // Before a library is read or scanned, only the settings are written and the saved file is
        // left as it is.
        if (!libraryReady)
            return;
        emptyTrash();
        ArrayList<PlayList> cells = getPlayLists();
        IdentityHashMap<PlayList, Integer> index = new IdentityHashMap<PlayList, Integer>();
        // The file is written to a temporary file and renamed, so readSongList never reads a
        // half-written file. The old file stays if anything fails.
        File tmp = new File(getFilesDir(), SONG_FILE + ".tmp");
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"));
            w.write(HEADER);
            w.newLine();
            for (PlayList pl : cells) {
                // The number is the position among the C lines. An owner that is not listed, such
                // as library, is written as -1.
                index.put(pl, index.size());
                writeLine(w, "C", "" + pl.page, "" + pl.column, "" + pl.icon, pl.iconPath, pl.title,
                        pl.name, pl.getSongs());
            }
            for (Map.Entry<MusicRetriever.Item, PlayList> e : songs.entrySet()) {
                MusicRetriever.Item it = e.getKey();
                Integer cell = index.get(e.getValue());
                writeLine(w, "S", "" + (cell == null ? -1 : cell), "" + it.id, it.path, it.title,
                        it.artist, it.album, it.composer, "" + it.year, "" + it.track, "" + it.duration,
                        "" + (it.date == null ? 0 : it.date.getTime()), it.fullName);
            }
            w.close();
            w = null;
            if (!tmp.renameTo(new File(getFilesDir(), SONG_FILE)))
                throw new Exception("rename failed");
        } catch (Exception e) {
            Log.e(TAG, "saveSongList: " + e.getMessage());
            // The next saveIfRequired tries again.
            saveRequired = true;
        } finally {
            try {
                if (w != null)
                    w.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private static void writeLine(BufferedWriter w, String... fields) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                w.write('|');
            w.write(escape(fields[i]));
        }
        w.newLine();
    }

    /** Backslash, '|', newline and return become \\, \p, \n and \r; null becomes "". */
    static String escape(String s) {
        if (s == null)
            return "";
        // The backslash is replaced first; otherwise the backslash of each added escape would be
        // doubled. Example: "a|b" becomes "a\pb".
        return s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash is kept. An unknown escape such as "\x" gives just "x".
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 'p' ? '|' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Reads the file written by saveSongList and restores songs, owners and grid; folder groups
     * and search tokens are derived from them. False on first run, after eraseConfiguration, for
     * a file without songs and on any error (then nothing is changed).
     */
    public boolean readSongList() {
        File file = new File(getFilesDir(), SONG_FILE);
        if (!file.exists())
            return false;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            if (!HEADER.equals(r.readLine()))
                return false;
            ArrayList<PlayList> cells = new ArrayList<PlayList>();
            HashMap<MusicRetriever.Item, PlayList> read = new HashMap<MusicRetriever.Item, PlayList>();
            String line;
            while ((line = r.readLine()) != null) {
                // -1 keeps trailing empty fields, so an S line with a null fullName still has 13
                // fields. Raw '|' only ever separates fields, so the split comes before
                // unescaping.
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++)
                    f[i] = unescape(f[i]);
                if (f[0].equals("C") && f.length == 8) {
                    PlayList pl = new PlayList(f[6], f[5]);
                    pl.page = Integer.parseInt(f[1]);
                    pl.column = Integer.parseInt(f[2]);
                    pl.icon = Integer.parseInt(f[3]);
                    pl.iconPath = f[4].length() == 0 ? null : f[4];
                    pl.setSongs(PlayList.splitPaths(f[7]));
                    cells.add(pl);
                } else if (f[0].equals("S") && f.length == 13 && f[3].length() > 0) {
                    int cell = Integer.parseInt(f[1]);
                    // Field numbers follow the S layout: 2 id, 3 path, 4 title, 5 artist, 6 album,
                    // 7 composer, 8 year, 9 track, 10 duration, 11 date in ms, 12 fullName.
                    MusicRetriever.Item item = new MusicRetriever.Item(Long.parseLong(f[2]), f[7], f[5],
                            f[4], f[6], f[3], f[12], Long.parseLong(f[10]), new Date(Long.parseLong(f[11])),
                            Integer.parseInt(f[8]), Integer.parseInt(f[9]));
                    // The cell number points at the C lines read so far. A wrong number throws,
                    // and the read returns false.
                    read.put(item, cell >= 0 ? cells.get(cell) : library);
                } else {
                    // Any line that does not fit the format rejects the whole file. Everything is
                    // built in local collections first, so nothing is changed.
                    return false;
                }
            }
            // A file with no songs counts as no file, so the caller can scan again.
            if (read.isEmpty())
                return false;
            synchronized (grid) {
                grid.clear();
                grid.addAll(cells);
                pending.clear();
            }
            songs.clear();
            songs.putAll(read);
            // The index is emptied; findItem rebuilds it from songs on the first lookup.
            pathIndex = new ConcurrentHashMap<String, MusicRetriever.Item>();
            mSearchTokens = buildTokens();
            libraryReady = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "readSongList: " + e.getMessage());
            return false;
        } finally {
            try {
                if (r != null)
                    r.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
