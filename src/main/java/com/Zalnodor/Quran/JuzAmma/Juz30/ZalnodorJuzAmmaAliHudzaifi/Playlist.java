package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with the player's current index, shuffle order and modes.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    /**
     * MANUAL is a user's skip; AUTOMATIC is the move when a track ends, which repeat modes govern.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String info;
    public String path;
    /**
     * The assets folder that ASSET item paths are relative to.
     */
    public String folder;
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String ownerClassName;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(Loader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        description = read.description;
        author = read.author;
        info = read.info;
        path = read.path;
        folder = read.folder;
        timestamp = loader.timestamp;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        ownerClassName = read.ownerClassName;
        currentIndex = read.currentIndex;
    }

    /**
     * A playlist is expandable when any of its tracks is on the web: those are rebuilt from the
     * resource arrays, saved and refreshed, while a list of local tracks is built directly.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio579665_track_types)) {
            AudioItem.Source source = AudioItem.Source.valueOf(type);
            if (source == AudioItem.Source.URL || source.isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called before a playlist is compared with the service's copy; a playlist holds no
     * shared state that could be out of step, so there is nothing to check.
     */
    public static void validate() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same list when they have the same id and path, whatever their
     * current index or modes.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtil.equal(id, other.id) && ObjectUtil.equal(path, other.path);
    }

    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ends repeats
     * under ONE_TRACK; the end of the list wraps under ALL_TRACKS or on a manual skip, and
     * otherwise returns -1 and leaves the current index alone.
     */
    public int next(AdvanceType type) {
        if (size() == 0) {
            return -1;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = playPosition() + 1;
        if (position >= size()) {
            if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int playPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    public static class Builder {

        public enum Source {RESOURCE_ARRAYS}

        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String info;
        public String path;
        public Source source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            if (context != null) {
                ownerClassName = context.getClass().getName();
            }
        }

        /**
         * Adds one track for each file, with the title, description and source type at the same
         * index of the other arrays.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, types, i);
            }
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Source.valueOf(types[i])));
        }

        /**
         * The playlist's id and folder default to its path.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.info = info;
            playlist.path = path != null ? path : id;
            playlist.folder = playlist.path;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class Loader {

        public enum State {STARTED, RUNNING, CANCELLED, FAILED}

        public volatile State state = State.STARTED;
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, and a file that is not a
         * playlist leaves the state FAILED and throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.info = json.optString("info", null);
                read.path = json.optString("path", null);
                read.folder = json.optString("folder", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    read.items.add(AudioItem.fromJson(items.getJSONObject(i)));
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    read.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        read.shuffleOrder.add(order.getInt(i));
                    }
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(item.toJson());
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("info", playlist.info).put("path", playlist.path)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items)
                        .put("timestamp", timestamp);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(json.toString());
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from resource arrays on the manager's worker thread; cancel() stops it
     * between tracks.
     */
    public static class Expander {

        public enum State {STARTED, RUNNING, CANCELLED, FAILED}

        public volatile State state = State.STARTED;
        public String title;
        public String description;
        public String author;
        public String info;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.title = title;
            builder.description = description;
            builder.author = author;
            builder.info = info;
            builder.source = Builder.Source.RESOURCE_ARRAYS;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                builder.addTrack(files, titles, descriptions, types, i);
            }
            return builder;
        }
    }
}
