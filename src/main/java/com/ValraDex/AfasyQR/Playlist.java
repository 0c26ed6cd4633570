package com.ValraDex.AfasyQR;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes, with the one selected for playback. The playing service records its
 * playback state here, and activityClassName / activityPackage name the screen that shows it.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String artworkUrl;
    public String author;
    public String link;
    public String activityClassName;
    public String activityPackage;
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * Null for an index out of range, -1 included.
     */
    public AudioItem getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 until a track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index with no item leaves the selection as it was and returns false.
     */
    public boolean selectTrack(int index) {
        if (getItem(index) == null) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public int size() {
        return items.size();
    }

    /**
     * Two playlists match when they have the same id, whichever instance holds it.
     */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a playlist from parallel arrays, one entry a track. cancel() may come from another
     * thread while tracks are added.
     */
    public static class Builder {
        private final String id;
        private final String name;
        public String description;
        public String artworkUrl;
        public String author;
        public String link;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Serializer.State state = Serializer.State.PENDING;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Titles, descriptions and track types shorter than files leave the rest null; an empty
         * description counts as none.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == Serializer.State.PENDING) {
                state = Serializer.State.RUNNING;
            }
            for (int i = 0; i < files.length && state != Serializer.State.CANCELLED; i++) {
                String description = entry(descriptions, i);
                AudioItem item = new AudioItem(files[i], entry(titles, i), description != null && description.length() > 0 ? description : null, entry(trackTypes, i));
                item.author = author;
                items.add(item);
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.link = link;
            if (state != Serializer.State.CANCELLED) {
                state = Serializer.State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = Serializer.State.CANCELLED;
        }

        public boolean isPending() {
            return state == Serializer.State.PENDING;
        }

        public boolean isRunning() {
            return state == Serializer.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == Serializer.State.CANCELLED;
        }
    }

    /**
     * Saves a playlist to an app file and loads it back. state may be set to CANCELLED from
     * another thread, which stops a load between two tracks.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist, and an IOException when it
         * cannot be read whole.
         */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                timestamp = in.readLong();
                String id = readString(in);
                String name = readString(in);
                Builder builder = new Builder(id, name);
                builder.description = readString(in);
                builder.artworkUrl = readString(in);
                builder.author = readString(in);
                builder.link = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readString(in));
                    item.author = readString(in);
                    item.artist = readString(in);
                    item.pubDate = readString(in);
                    item.duration = in.readInt();
                    builder.items.add(item);
                }
                playlist = builder.build();
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                out.writeLong(System.currentTimeMillis());
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.description);
                writeString(out, playlist.artworkUrl);
                writeString(out, playlist.author);
                writeString(out, playlist.link);
                out.writeInt(playlist.size());
                for (AudioItem item : playlist.items) {
                    writeString(out, item.uri);
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                    writeString(out, item.author);
                    writeString(out, item.artist);
                    writeString(out, item.pubDate);
                    out.writeInt(item.duration);
                }
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        /**
         * The playlist that load read, or null when it did not finish.
         */
        public Playlist buildPlaylist(Context context) {
            return state == State.DONE ? playlist : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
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
    }
}
