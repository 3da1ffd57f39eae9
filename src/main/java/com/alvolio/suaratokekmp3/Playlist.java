/*
 * Keeps the tracks of one playlist by index, a current index, and, under SHUFFLE, a permutation
 * that maps play positions to track indices; previous and advance walk positions and store the
 * track index they land on. PlaylistExpander builds a Playlist on a worker thread from resource
 * arrays, fetching RSS feeds for expandable entries, and another thread may cancel it.
 * PlaylistFile saves and restores a Playlist as JSON in private app files. Its state and the
 * expander's state share one State enum. A shuffle order is valid only for the item count it was
 * drawn for, so it must be redrawn after items change; otherwise navigation falls back to
 * sequential order.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, with the current track, the shuffle order and the play modes.
 */
public class Playlist {

    /**
     * SHUFFLE takes effect only once shuffle has drawn an order whose length matches the item
     * count.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end; ALL_TRACKS and ONE_TRACK both wrap around on a step, and ONE_TRACK
     * also replays the current track when it completes.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only constant, saved and restored by name.
     */
    public enum ExpandPolicy { AUTOMATIC }

    /** MANUAL is a press of next; COMPLETED is the end of a track, which repeats under ONE_TRACK. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Created lazily by ensureLoaded and shared by every playlist in the process.
     */
    private static Random random;

    public String id;
    public String name;
    /** Asset folder of the tracks: the playlist id, e.g. "Audio178818/playlist_653313_245788_178818". */
    public String folder;
    /**
     * Not saved by PlaylistFile, so a restored playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public String ownerClassName;
    public String description;
    public String author;
    public String genre;
    public String category;
    public String language;
    public String imageUrl;
    /**
     * Zero or less means no cap on the episodes taken from each feed.
     */
    public int maxItems;
    /**
     * These flags are only copied, saved and restored; navigation reads shuffleMode and repeatMode
     * instead.
     */
    public boolean shuffleFlag;
    public int sortOrder;
    public boolean repeatFlag;

    /**
     * The position of an item in this list is its track index, the number that currentIndex and
     * order hold.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * order[position] is a track index; it is empty until shuffle runs and is ignored when its
     * length differs from items.size().
     */
    private int[] order = new int[0];
    /**
     * -1 means no current track; every setter keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Synchronized so two threads racing here cannot each create a Random.
     */
    public static synchronized void ensureLoaded() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Pairs the two arrays by index up to the shorter length; an expandable type with an empty
     * file entry does not count.
     */
    public static boolean isExpandable(Context c, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = c.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index clears the selection, e.g. 5 on a three-track list stores -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first track that isSameTrack matches, or -1; duplicates after it are never
     * found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches, so it yields -1 even when a track has a null uri.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** True when index is the current track, the one the service plays from this playlist. */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Two distinct playlists that both have a null id are never the same.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Identity only, unlike isSameAs, which also accepts an equal id.
     */
    public boolean matches(Playlist other) {
        return other == this;
    }

    /** True when both play the same tracks in the same sequence. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares in play order through trackAt, so the same tracks in a different shuffle order
        // do not match.
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.areSameTrack(items.get(trackAt(position)), other.items.get(other.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE, starting with the current track. */
    public void shuffle() {
        ensureLoaded();
        int n = items.size();
        // Starts from the identity order, then applies a Fisher-Yates pass that draws each
        // position from the positions not yet fixed.
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        // Moves the current track to position 0 so the new order plays it first. Because order is
        // a permutation, only one swap fires: order [2,0,1] with current 1 becomes [1,0,2].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < n; i++) {
                if (order[i] == currentIndex) {
                    swap(0, i);
                }
            }
        }
    }

    /** Moves to the previous track in play order; false when there is none (start, repeat off). */
    public boolean previous() {
        return moveTo(step(-1));
    }

    /** Moves to the next track in play order, following the repeat mode; false at the end. */
    public boolean advance(AdvanceReason reason) {
        // On COMPLETED under ONE_TRACK the index stays put and true tells the caller to play the
        // same track again; with no current track it steps as usual.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return moveTo(step(1));
    }

    /**
     * Leaves currentIndex unchanged when step found nothing.
     */
    private boolean moveTo(int index) {
        if (index == -1) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Returns a track index, or -1 for an empty list or, under OFF, for a step past either end.
     * With no current track, a forward step starts at position 0 and a backward step at n-1. Wrap
     * example with n=4: position 3+1=4 becomes (4+4)%4=0, and 0-1=-1 becomes 3.
     */
    private int step(int delta) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + delta : (delta > 0 ? 0 : n - 1);
        if (position < 0 || position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = (position + n) % n;
        }
        return trackAt(position);
    }

    /**
     * Linear search of order under shuffle; otherwise position and track index are the same
     * number.
     */
    private int positionOf(int index) {
        if (usesOrder()) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    private int trackAt(int position) {
        return usesOrder() ? order[position] : position;
    }

    /**
     * The length check stops a stale order from pointing at tracks that no longer exist or from
     * skipping new ones.
     */
    private boolean usesOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size();
    }

    private void swap(int i, int j) {
        int t = order[i];
        order[i] = order[j];
        order[j] = t;
    }

    /**
     * Builds a playlist from the resource arrays, or from them with each expandable entry (a
     * podcast feed) fetched and replaced by the feed's episodes. expand runs on the caller's
     * worker thread; cancel may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * build copies these fields into the Playlist. parseFeed overwrites description, author,
         * genre, category, language and imageUrl from the channel data of each feed, so the last
         * feed read wins.
         */
        public String playlistId;
        public String name;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String genre;
        public String category;
        public String language;
        public String imageUrl;
        public int maxItems;
        public boolean shuffleFlag;
        public int sortOrder;
        public boolean repeatFlag;

        /**
         * Filled in array order; the episodes of a feed take the place of that feed's entry.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile because isPending and isRunning may be polled from threads other than the one
         * running expand.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection now open, published so cancel on another thread can close it.
         */
        private volatile HttpURLConnection connection;

        /**
         * Ignores the context and leaves playlistId and name null.
         */
        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        /**
         * Adds every entry without fetching feeds and leaves state at PENDING, so build still
         * accepts the result. The other three arrays must be at least as long as files, or an
         * ArrayIndexOutOfBoundsException is thrown.
         */
        public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromCode(types[i])));
            }
            return this;
        }

        /**
         * Same length rule as addTracks. Cancellation is checked before each entry. On a network
         * or parse error the loop stops at the failing entry, and the tracks gathered so far
         * remain but build returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistFile.State.RUNNING;
            boolean failed = false;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
                    if (type.isExpandable()) {
                        readFeed(files[i]);
                    }
                    else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            }
            catch (IOException e) {
                failed = true;
            }
            catch (XmlPullParserException e) {
                failed = true;
            }
            state = cancelled ? PlaylistFile.State.CANCELLED
                    : failed ? PlaylistFile.State.FAILED : PlaylistFile.State.FINISHED;
            return this;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and FINISHED all yield a playlist; the new list holds the same
            // AudioItem objects as tracks.
            if (cancelled || state == PlaylistFile.State.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = playlistId;
            p.name = name;
            p.folder = playlistId;
            p.expandPolicy = expandPolicy;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.description = description;
            p.author = author;
            p.genre = genre;
            p.category = category;
            p.language = language;
            p.imageUrl = imageUrl;
            p.maxItems = maxItems;
            p.shuffleFlag = shuffleFlag;
            p.sortOrder = sortOrder;
            p.repeatFlag = repeatFlag;
            p.items.addAll(tracks);
            // currentIndex is still -1 here, so shuffle pins no track to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops expand: a fetch in progress is cut off by closing its connection. */
        public void cancel() {
            // The flag is set first and the field is read once into a local, because readFeed may
            // clear it at the same time; either readFeed sees the flag or this call closes the
            // connection.
            cancelled = true;
            HttpURLConnection con = connection;
            if (con != null) {
                con.disconnect();
            }
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout of 15 s and read timeout of 30 s, so a stalled feed throws
            // SocketTimeoutException instead of blocking expand forever.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            // Published before the cancelled check, so a cancel arriving at any moment either
            // finds this connection or is seen by that check.
            connection = con;
            try {
                if (cancelled) {
                    return;
                }
                // If cancel closes the connection during this call or during parsing, the
                // IOException that results ends expand, and the state becomes CANCELLED rather
                // than FAILED, because cancelled is checked first.
                InputStream in = con.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as itunes:image arrive as literal tag
                // names, which the string matches in parseFeed depend on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                parseFeed(parser);
            }
            finally {
                // Cleared before the disconnect so a later cancel cannot act on this finished
                // connection; this runs on error paths too.
                connection = null;
                con.disconnect();
            }
        }

        /** RSS: channel fields go to the playlist, each item with an enclosure becomes a track. */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The channel title seen so far; an item gets the value current when its end tag
            // arrives, so a channel title that comes after the items does not reach them.
            String album = null;
            AudioItem item = null;
            boolean inImage = false;
            int count = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("image".equals(tag)) {
                        inImage = false;
                    }
                    else if ("item".equals(tag)) {
                        // Keeps an item only if an enclosure gave it a uri and the per-feed cap
                        // allows it: with maxItems 2, the third kept episode and all after it are
                        // dropped.
                        if (item.uri != null && (maxItems <= 0 || count < maxItems)) {
                            item.album = album;
                            if (item.artist == null) {
                                // Falls back to the channel itunes:author read so far.
                                item.artist = author;
                            }
                            tracks.add(item);
                            count++;
                        }
                        item = null;
                    }
                }
                else if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                else if ("item".equals(tag)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                }
                else if ("enclosure".equals(tag)) {
                    if (item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                }
                else if ("itunes:image".equals(tag)) {
                    if (item == null) {
                        // Overwrites any earlier value, while a channel image url fills imageUrl
                        // only when it is still null, so itunes:image wins in either order.
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                }
                else if ("itunes:category".equals(tag)) {
                    // Depth 3 is rss, then channel, then this tag, so nested subcategories at
                    // depth 4 and any inside an item are ignored.
                    if (item == null && parser.getDepth() == 3) {
                        genre = parser.getAttributeValue(null, "text");
                    }
                }
                else if ("image".equals(tag)) {
                    inImage = true;
                }
                else if (inImage) {
                    if ("url".equals(tag) && imageUrl == null) {
                        imageUrl = parser.nextText();
                    }
                }
                else if (item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText();
                    }
                    else if ("description".equals(tag)) {
                        item.description = parser.nextText();
                    }
                    else if ("itunes:author".equals(tag)) {
                        item.artist = parser.nextText();
                    }
                    else if ("pubDate".equals(tag)) {
                        // Takes the first run of exactly four digits bounded by word breaks, which
                        // the two-digit day and time fields never match; without one, year stays
                        // unset.
                        Matcher m = Pattern.compile("\\b(\\d{4})\\b").matcher(parser.nextText());
                        if (m.find()) {
                            item.year = m.group(1);
                        }
                    }
                }
                else if ("title".equals(tag)) {
                    // Outside any item and outside image, so this is the channel title, used as
                    // the album of later tracks.
                    album = parser.nextText();
                }
                else if ("description".equals(tag)) {
                    description = parser.nextText();
                }
                else if ("itunes:author".equals(tag)) {
                    author = parser.nextText();
                }
                else if ("category".equals(tag)) {
                    category = parser.nextText();
                }
                else if ("language".equals(tag)) {
                    language = parser.nextText();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. state may be set to
     * CANCELLED from another thread to drop a read.
     */
    public static class PlaylistFile {
        /**
         * Also used as the state of PlaylistExpander.
         */
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Another thread may set CANCELLED; start and finish never move the state away from
         * CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist p) {
            playlist = p;
        }

        /** Throws FileNotFoundException when the file is absent. */
        public void read(Context c, String filename) throws IOException {
            // If the state is already CANCELLED the file is still opened, so an absent file still
            // throws, but no text is parsed and the state stays CANCELLED.
            start();
            try {
                Reader reader = new InputStreamReader(c.openFileInput(filename), "UTF-8");
                StringBuilder text = new StringBuilder();
                try {
                    char[] buffer = new char[4096];
                    // Cancellation is checked between 4096-char chunks; a cancelled read returns
                    // with playlist and timestamp unchanged.
                    for (int n = reader.read(buffer); n != -1 && state != State.CANCELLED; n = reader.read(buffer)) {
                        text.append(buffer, 0, n);
                    }
                }
                finally {
                    reader.close();
                }
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp or any other required key raises JSONException, which
                // surfaces as IOException with state FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {
                // Any exit that did not reach finish or a cancel leaves FAILED instead of RUNNING.
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * Needs a PlaylistFile built with a playlist. MODE_PRIVATE replaces an existing file. A
         * cancel does not stop the write; the file is still written and the state stays CANCELLED.
         */
        public void write(Context c, String filename) throws IOException {
            start();
            try {
                JSONObject json = toJson(playlist);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                finish();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * The context is unused; null before a successful read on an instance made with the empty
         * constructor.
         */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private void start() {
            if (state != State.CANCELLED) {
                state = State.RUNNING;
            }
        }

        private void finish() {
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * JSONObject.put with a null value leaves the key out, and fromJson's optString with a
         * null fallback turns the missing key back into null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("genre", p.genre);
            json.put("category", p.category);
            json.put("language", p.language);
            json.put("imageUrl", p.imageUrl);
            json.put("expandPolicy", p.expandPolicy.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("maxItems", p.maxItems);
            json.put("shuffleFlag", p.shuffleFlag);
            json.put("sortOrder", p.sortOrder);
            json.put("repeatFlag", p.repeatFlag);
            // The shuffle order is not saved, so a restored shuffled playlist gets a freshly drawn
            // order.
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.code());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * Enum fields, maxItems, the flags, sortOrder, tracks, each track's type and currentIndex
         * are required; when any is missing JSONException is thrown.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.genre = json.optString("genre", null);
            p.category = json.optString("category", null);
            p.language = json.optString("language", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.maxItems = json.getInt("maxItems");
            p.shuffleFlag = json.getBoolean("shuffleFlag");
            p.sortOrder = json.getInt("sortOrder");
            p.repeatFlag = json.getBoolean("repeatFlag");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.fromCode(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            // Set before shuffle so the restored current track lands at position 0 of the new
            // order; an index past the restored track count becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }
}
