/*
 * Holds one screen's tracks and play state, builds such a list, and stores it as JSON. A Playlist
 * keeps its rows fixed and changes only currentIndex and the shuffle order. advance() and
 * previous() both go through step(), which walks playOrder(): the identity order when SEQUENTIAL,
 * the shuffled permutation otherwise. PlaylistBuilder gathers AudioItems from resource arrays or,
 * on a worker thread, from fetched M3U or PLS lists. Its build() then copies its fields into a new
 * Playlist and shuffles it when asked. PlaylistLoader turns a Playlist into a timestamped JSON
 * file and back, and another thread can set its state to CANCELLED to stop it.
 */
package com.mivorio.dev594165.app804798;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with its play state: the current row, the repeat and shuffle modes and
 * the play order that shuffling makes. Rows never move: getItem(i) is always row i, and shuffling
 * only changes the order in which advance() and previous() visit the rows.
 */
public class Playlist {

    public enum RepeatMode {
        /** Play the list once, then stop. */
        OFF,
        /** Replay the current track when it ends (Next and Previous still move). */
        ONE_TRACK,
        /** Start the list over after its last track (and go to the last before the first). */
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceMode {
        /** The listener asked for the next track (Next button). */
        MANUAL,
        /** The current track came to its end. */
        AUTOMATIC
    }

    public enum ExpandMode {
        /** addTracks() fetches each "playlist" entry and puts its tracks in its place. */
        AUTOMATIC
    }

    /**
     * Shared source of the shuffle orders; the only static state a Playlist keeps. Made on first
     * use and dropped by prepareSync().
     */
    private static Random random;

    /**
     * The identity that isSameList() compares; it is the builder's key or the id read from JSON.
     */
    public String id;
    /** The asset folder of the list's ASSET items: the owning screen's simple class name. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String infoUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a list read back from its file starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Row of the current track, -1 for none. */
    public int currentIndex = -1;
    /** Playback position in the current track, in milliseconds. */
    public int currentPosition;

    /**
     * A private copy of the list given to the constructor, so later changes to the caller's list
     * do not move rows.
     */
    private final List<AudioItem> items;
    /** The play order used in SHUFFLE mode: a permutation of the rows. */
    private int[] order;

    Playlist(final String id, final List<AudioItem> items) {
        this.id = id;
        // A null list gives an empty one, so size() is 0 and step() answers false.
        this.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
        // Starts as the identity order; only shuffle() and PlaylistLoader change it, and it is
        // read only in SHUFFLE mode or when saving.
        this.order = sequence(this.items.size());
    }

    /**
     * Called by the screens just before they hand their list to the player. The player's list and
     * the screen's list are about to become one: the shared random source is dropped, so the next
     * shuffle (Shuffle button, or a list built in SHUFFLE mode) starts a new random sequence for
     * the list the player now holds instead of continuing the one of the lists it replaces.
     */
    public static synchronized void prepareSync() {
        random = null;
    }

    private static synchronized Random getRandom() {
        // Created lazily under the class lock, so two first shuffles on different threads share
        // one Random instead of each making its own.
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    /** True when the arrays name a "playlist" entry: the list is then built by expanding it. */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files gives a null type for the missing entries, which
            // fromWord receives together with the file name.
            final String type = i < types.length ? types[i] : null;
            if (AudioItem.TrackType.fromWord(type, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static int[] sequence(final int size) {
        final int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes row index current; an index outside the list means no current track (-1). */
    public void setCurrentIndex(final int index) {
        // For example, setCurrentIndex(5) on a three-row list gives -1, never an out-of-range row.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // The value -1 never matches, even when there is no current track and currentIndex is also
        // -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the cache keeps row index under: the item's url. */
    public String getItemKey(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(final AudioItem item) {
        if (item == null) {
            return -1;
        }
        final int index = items.indexOf(item);
        // When the list holds no item equal to the given one, falls back to the first row with the
        // same url.
        return index != -1 ? index : indexOf(item.url);
    }

    public int indexOf(final String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same list (same id), whatever its tracks, order or state. */
    public boolean isSameList(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object. The screens use it to tell their own list from another instance of
     * the same list held by the player, whose current track must then be carried over.
     */
    public boolean isSame(final Object other) {
        return this == other;
    }

    /** Same tracks (by url), visited in the same play order. */
    public boolean matchesOrder(final Playlist other) {
        // Lists of different length never match. Because each side's play order is compared, the
        // same tracks shuffled differently do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        // Each list uses its own shuffleMode, so a SEQUENTIAL list can match a SHUFFLE one whose
        // order happens to be 0 to n-1.
        final int[] mine = playOrder();
        final int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!AudioItem.sameTrack(items.get(mine[i]), other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so that all the
     * others follow it before the list is done.
     */
    public void shuffle() {
        final List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current row is kept out of the shuffle and put back in front below; with no
            // current track, every row is shuffled. For rows 0 to 3 with current row 2, the order
            // is 2 followed by 0, 1 and 3 in random order.
            if (i != currentIndex) {
                rows.add(i);
            }
        }
        Collections.shuffle(rows, getRandom());
        if (isValidIndex(currentIndex)) {
            rows.add(0, currentIndex);
        }
        final int[] newOrder = new int[rows.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = rows.get(i);
        }
        // The new array always holds every row exactly once, so step() and matchesOrder() always
        // see a full permutation.
        order = newOrder;
    }

    private int[] playOrder() {
        // SEQUENTIAL builds a fresh identity order on each call and leaves the stored order
        // untouched, ready for a switch back to SHUFFLE.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size());
    }

    /**
     * Moves to the next track of the play order. With no current track the first one of the order
     * becomes current. At a track's end (AUTOMATIC) ONE_TRACK keeps the same track; at the end of
     * the list ALL_TRACKS wraps to the start and the other modes stay on the last track.
     *
     * @return true when there is a track to play next (the current one), false when the list is
     * empty or at its end, where the player stops.
     */
    public boolean advance(final AdvanceMode mode) {
        // The delta is 0 only for a track that ended under ONE_TRACK; a manual Next under
        // ONE_TRACK moves on as in any other mode.
        return step(mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK ? 0 : 1);
    }

    /**
     * Moves to the previous track of the play order; before the first one ALL_TRACKS wraps to the
     * last and the other modes stay on the first.
     *
     * @return true when the current track changed or was set.
     */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves by delta (-1, 0 or 1) along the play order, the first track of the order when there is
     * no current one. Past either end only ALL_TRACKS wraps round; the others stay and answer false.
     */
    private boolean step(final int delta) {
        final int[] sequence = playOrder();
        if (sequence.length == 0) {
            currentIndex = -1;
            return false;
        }
        int position = -1;
        // The order is a permutation, so at most one position matches. position stays -1 when
        // there is no current track or it is not in the order.
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == currentIndex) {
                position = i;
            }
        }
        // Without a current track, any move, including previous() or a ONE_TRACK repeat, starts at
        // the first track of the play order.
        if (position == -1) {
            currentIndex = sequence[0];
            return true;
        }
        int next = position + delta;
        // Past an end, the other modes leave currentIndex unchanged.
        if (next < 0 || next >= sequence.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the length before taking the remainder makes -1 wrap to the last position.
            // With 4 tracks, -1 becomes (-1 + 4) % 4 = 3 and 4 becomes 0.
            next = (next + sequence.length) % sequence.length;
        }
        currentIndex = sequence[next];
        return true;
    }

    /** The asset folder of a list: the simple name of its owner, else the key's first segment. */
    static String folderOf(final String ownerName, final String key) {
        if (ownerName != null && ownerName.length() > 0) {
            // Keeps the part after the last dot, so "a.b.HomeScreen" gives "HomeScreen". A name
            // without dots is kept whole, since lastIndexOf returns -1.
            return ownerName.substring(ownerName.lastIndexOf('.') + 1);
        }
        // Takes the key's part before its first slash, so "jazz/list" gives "jazz". A key that
        // starts with "/" or has no slash gives null.
        if (key != null && key.indexOf('/') > 0) {
            return key.substring(0, key.indexOf('/'));
        }
        return null;
    }

    /**
     * Builds a Playlist: either from a screen's four resource arrays at once (fromResources), or,
     * on a playlist manager's worker thread, with addTracks(), which fetches each "playlist" entry
     * over HTTP and puts its tracks in its place.
     */
    public static class PlaylistBuilder implements PlaylistTask.Cancellation {
        public String key;
        public String title;
        public String ownerName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String infoUrl;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are set or read across threads, hence volatile. cancelled is never reset, so
         * a cancelled builder stays cancelled.
         */
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;

        public PlaylistBuilder(final Context context) {
            // The context is passed to fromResources when the arrays are read.
        }

        public PlaylistBuilder(final String id, final String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds one item per entry of the four arrays, without fetching anything. */
        public PlaylistBuilder fromResources(final Context context, final int filesResId, final int titlesResId,
                                             final int descriptionsResId, final int typesResId) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                // Adds one item per file. Shorter titles, descriptions or types arrays give null
                // for their missing entries instead of failing.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromWord(at(types, i), files[i])));
            }
            return this;
        }

        private static String at(final String[] array, final int index) {
            // A null array and an index past the end both give null, which is what lets the other
            // arrays be shorter than files.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Adds the entries of the arrays. With ExpandMode.AUTOMATIC a "playlist" entry is fetched
         * and parsed (M3U/EXTM3U or PLS) and its tracks are added in its place; an entry whose
         * fetch fails is left out, so the rest of the list still builds. Blocks on the network:
         * call it off the main thread. cancel() stops it between entries.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] types) {
            addingTracks = true;
            try {
                // A null files array adds nothing. cancelled is checked before each entry, and the
                // entries added so far are kept.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(types, i), files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        try {
                            // The fetched tracks take the playlist entry's place in the order and
                            // get their default title and their description from that entry.
                            items.addAll(fetchList(files[i], at(titles, i), at(descriptions, i)));
                        } catch (IOException e) {
                            // Left out: the list is built from the entries that could be had.
                            android.util.Log.w("Playlist", "Playlist entry left out: " + e);
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // Resetting in finally makes isAddingTracks() fall back to false even if an entry
                // throws an unchecked exception.
                addingTracks = false;
            }
            return this;
        }

        private List<AudioItem> fetchList(final String listUrl, final String defaultTitle,
                                          final String description) throws IOException {
            final URL url = new URL(listUrl);
            // The builder itself is passed as the Cancellation, which is how cancel() reaches a
            // running fetch.
            final byte[] list = PlaylistTask.fetch((HttpURLConnection) url.openConnection(), new String[0],
                    Integer.MAX_VALUE, null, this);
            // The list body is decoded as UTF-8, whatever charset the server names.
            return parseList(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(list), "UTF-8")),
                    url, defaultTitle, description);
        }

        /**
         * Reads an M3U list (URLs, titles from #EXTINF lines) or a PLS list (FileN / TitleN).
         * Relative entries are resolved against the list's own URL. An entry whose path has no
         * file extension (e.g. http://host/stream/live) is taken as a live STREAM, any other one
         * as a REMOTE file.
         */
        private List<AudioItem> parseList(final BufferedReader reader, final URL base, final String defaultTitle,
                                          final String description) throws IOException {
            final List<String> urls = new ArrayList<String>();
            final List<String> titles = new ArrayList<String>();
            final java.util.Map<String, String> plsTitles = new java.util.HashMap<String, String>();
            final java.util.Map<String, String> plsFiles = new java.util.TreeMap<String, String>();
            String pendingTitle = null;
            String line;
            // Cancellation is checked before each line; a cancelled parse still turns the entries
            // read so far into tracks.
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                // Skips blank lines and section headers such as the "[playlist]" line of a PLS
                // file.
                if (line.length() == 0 || line.startsWith("[")) {
                    continue;
                }
                if (line.toUpperCase(java.util.Locale.US).startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The title is everything after the first comma, so "#EXTINF:123,Artist -
                    // Song" gives "Artist - Song". It applies only to the next url line.
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.startsWith("#")) {
                    continue;
                } else if (line.matches("(?i)(File|Title)\\d+=.*")) {
                    // Handles PLS FileN and TitleN keys, matched case-insensitively and stored by
                    // their number.
                    final int eq = line.indexOf('=');
                    final String name = line.substring(0, eq).toLowerCase(java.util.Locale.US);
                    // The number is zero-padded to nine digits so the TreeMap sorts entries
                    // numerically: File2 ("000000002") comes before File10 ("000000010").
                    final String number = String.format(java.util.Locale.US, "%09d",
                            Integer.parseInt(name.replaceAll("\\D", "")));
                    (name.startsWith("file") ? plsFiles : plsTitles).put(number, line.substring(eq + 1).trim());
                } else if (!line.matches("\\w+=.*")) {
                    // Any other key=value line, such as a PLS NumberOfEntries or Version line, was
                    // skipped above; what is left is an M3U url line, paired with the title of the
                    // #EXTINF line before it, if any.
                    urls.add(line);
                    titles.add(pendingTitle);
                    pendingTitle = null;
                }
            }
            // PLS entries come after any M3U urls, in file-number order, each paired with the
            // title of the same number or with null.
            for (final java.util.Map.Entry<String, String> entry : plsFiles.entrySet()) {
                urls.add(entry.getValue());
                titles.add(plsTitles.get(entry.getKey()));
            }
            final List<AudioItem> result = new ArrayList<AudioItem>();
            for (int i = 0; i < urls.size(); i++) {
                final String trackUrl = new URL(base, urls.get(i)).toString();
                final String path = new URL(trackUrl).getPath();
                // The last dot must come after the last slash: "/a.b/live" has no extension, while
                // "/live.mp3" has one.
                final boolean hasExtension = path.lastIndexOf('.') > path.lastIndexOf('/');
                // An untitled entry takes the default title as it is when it is the only entry;
                // otherwise it is numbered from 1, as in "Radio 1" and "Radio 2".
                final String trackTitle = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i)
                        : (urls.size() == 1 ? defaultTitle : defaultTitle + " " + (i + 1));
                result.add(new AudioItem(trackUrl, trackTitle, description,
                        hasExtension ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.STREAM));
            }
            return result;
        }

        public Playlist build() {
            // building is true only while build() runs, and the finally resets it even if build
            // throws.
            building = true;
            try {
                final Playlist playlist = new Playlist(key, items);
                playlist.folder = folderOf(ownerName, key);
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.infoUrl = infoUrl;
                // Null modes from a caller fall back to OFF and SEQUENTIAL, so the Playlist never
                // holds a null mode.
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                // setCurrentIndex turns an index beyond the built items into -1. It must come
                // before shuffle(), which puts the current track first.
                playlist.setCurrentIndex(currentIndex);
                playlist.currentPosition = currentPosition;
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                building = false;
            }
        }

        /** Stops addTracks() after the entry it is on, and a running fetch at its next read. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * Reads and writes a Playlist as a JSON file in the app's private files, with the time it was
     * written (timestamp), which the managers compare with their maximum age.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            READING,
            READ,
            WRITING,
            WRITTEN,
            FAILED,
            /** Set by a manager from another thread; load and save stop when they see it. */
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written (ms since the epoch). */
        public long timestamp;

        /**
         * Either the playlist given for saving or the one createPlaylist() made last; save()
         * writes this one.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Moves to the next state unless the state is CANCELLED, so a cancel wins over every later
         * step. The check and the write happen together under the loader's lock.
         */
        private boolean enter(final LoaderState next) {
            synchronized (this) {
                if (state == LoaderState.CANCELLED) {
                    return false;
                }
                state = next;
                return true;
            }
        }

        /**
         * Reads fileName into memory. A missing file throws FileNotFoundException, an unreadable
         * or malformed one IOException; either leaves the state FAILED. Returns early, with nothing read, once the
         * state is CANCELLED.
         */
        public void load(final Context context, final String fileName) throws IOException {
            if (!enter(LoaderState.READING)) {
                return;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                final FileInputStream in = context.openFileInput(fileName);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Cancellation is polled between reads of up to 8192 bytes. Returning here
                        // leaves json unset, so createPlaylist() then gives null; the finally
                        // still closes the stream.
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                final JSONObject object = new JSONObject(out.toString("UTF-8"));
                // A file without a numeric timestamp fails as a JSONException and so ends as a
                // FAILED IOException.
                timestamp = object.getLong("timestamp");
                json = object;
                // If a cancel came during parsing, enter() keeps the state CANCELLED even though
                // json is already set.
                enter(LoaderState.READ);
            } catch (JSONException e) {
                // enter() does not turn CANCELLED into FAILED; the exception is thrown either way.
                enter(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(), or null when nothing was read. */
        public Playlist createPlaylist(final Context context) {
            if (json == null) {
                return null;
            }
            try {
                final JSONArray itemsJson = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < itemsJson.length(); i++) {
                    final JSONObject itemJson = itemsJson.getJSONObject(i);
                    // A missing type is a JSONException and an unknown type name an
                    // IllegalArgumentException; both are caught below and reject the whole file.
                    final AudioItem item = new AudioItem(str(itemJson, "url"), str(itemJson, "title"), str(itemJson, "description"),
                            AudioItem.TrackType.valueOf(itemJson.getString("type")));
                    item.artist = str(itemJson, "artist");
                    item.album = str(itemJson, "album");
                    item.year = str(itemJson, "year");
                    items.add(item);
                }
                final Playlist result = new Playlist(str(json, "id"), items);
                result.folder = str(json, "folder");
                result.title = str(json, "title");
                result.description = str(json, "description");
                result.author = str(json, "author");
                result.imageUrl = str(json, "imageUrl");
                result.link = str(json, "link");
                result.infoUrl = str(json, "infoUrl");
                // Absent modes default to OFF and SEQUENTIAL, while an unknown mode name throws
                // and rejects the file.
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                result.currentPosition = json.optInt("currentPosition", 0);
                final JSONArray order = json.optJSONArray("order");
                // A stored order is used only when it has one entry per item; otherwise the
                // identity order from the constructor stays.
                if (order != null && order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                // Keeping the result lets the same loader save() it later.
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // On failure the state becomes FAILED, the result is null and the playlist field
                // keeps its earlier value.
                state = LoaderState.FAILED;
                return null;
            }
        }

        private static String str(final JSONObject o, final String name) {
            // JSON null is tested first, since optString would give it back as the text "null"; a
            // missing key also gives null.
            return o.isNull(name) ? null : o.optString(name, null);
        }

        /**
         * Writes the playlist as JSON, stamped with the current time. Throws IOException when there
         * is no playlist, on a write error, or when cancelled before the file was written.
         */
        public void save(final Context context, final String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // A cancel that came before saving started is reported as InterruptedIOException, a
            // subclass of IOException, so callers can tell it from a write failure.
            if (!enter(LoaderState.WRITING)) {
                throw new InterruptedIOException("Saving cancelled");
            }
            final byte[] data;
            try {
                final long now = System.currentTimeMillis();
                data = toJson(playlist, now).toString().getBytes("UTF-8");
                // timestamp is set only once the JSON has been built, and to the same time that is
                // written into the file.
                timestamp = now;
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            // This is the last cancel check before the file is opened; once writing starts, it
            // runs to the end.
            if (state == LoaderState.CANCELLED) {
                throw new InterruptedIOException("Saving cancelled");
            }
            try {
                // Opening with MODE_PRIVATE replaces any existing file of that name.
                final FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                enter(LoaderState.WRITTEN);
            } catch (IOException e) {
                enter(LoaderState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(final Playlist p, final long time) throws JSONException {
            final JSONObject o = new JSONObject();
            // These key names are the ones load() and createPlaylist() read back; renaming a key
            // on one side breaks reading files written with the other name.
            o.put("timestamp", time);
            o.put("id", p.id);
            o.put("folder", p.folder);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("imageUrl", p.imageUrl);
            o.put("link", p.link);
            o.put("infoUrl", p.infoUrl);
            o.put("repeatMode", p.repeatMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("currentIndex", p.currentIndex);
            o.put("currentPosition", p.currentPosition);
            final JSONArray order = new JSONArray();
            // The stored order is written whatever the shuffleMode, so a SEQUENTIAL list keeps the
            // permutation it last had.
            for (final int row : p.order) {
                order.put(row);
            }
            o.put("order", order);
            final JSONArray items = new JSONArray();
            for (final AudioItem item : p.items) {
                final JSONObject itemJson = new JSONObject();
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            o.put("items", items);
            return o;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
