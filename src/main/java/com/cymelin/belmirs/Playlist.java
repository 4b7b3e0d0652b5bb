/*
 * Playlist is a serializable holder of tracks and descriptive strings. PlaylistFile stores one in
 * an app-private file as a long save time followed by the serialized object, so load must read
 * them in that order. PlaylistExpander fills its inherited track list from parallel arrays, then
 * copies itself into a plain Playlist with build. The caller sets its descriptive fields, calls
 * expand, then calls build. Both nested classes keep a volatile state that another thread may set
 * to CANCELLED, and their methods check it between steps.
 */
package com.cymelin.belmirs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of tracks with the descriptive fields the playlist managers carry over when they
 * expand it.
 */
public class Playlist implements Serializable {
    /**
     * Saved files are read back by Java serialization; changing this value makes existing files
     * fail in load with an IOException.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public List<AudioItem> tracks = new ArrayList<>();

    public String description;
    public String author;
    public String artwork;
    public String genre;
    public String category;
    public String source;
    public String link;
    public String imageUrl;
    public String baseUrl;
    public String artist;
    public String folder;
    public String url;
    public String owner;
    public String info;
    public String metadata;
    public String attributes;
    public String options;
    public String extras;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist in an app-private file: the time it was saved, then the playlist. Another thread
     * may set state to CANCELLED to stop a read or write.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the checks in load and
         * save.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * Set only by a load that completes, to the time that save wrote.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A file that holds no playlist leaves the state FAILED and throws,
         * as an unreadable one does.
         */
        public void load(Context context, String name) throws IOException {
            // A cancelled file reads nothing and keeps its playlist and timestamp.
            if (isCancelled()) {
                return;
            }
            state = FileState.READING;
            // A missing file throws FileNotFoundException while opening, and the IOException
            // clause below turns that into FAILED.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
                long savedAt = in.readLong();
                Object read = in.readObject();
                // A cancel that comes during the read discards what was read.
                if (isCancelled()) {
                    return;
                }
                timestamp = savedAt;
                playlist = (Playlist) read;
                state = FileState.DONE;
            } catch (ClassNotFoundException | ClassCastException e) {
                state = FileState.FAILED;
                throw new IOException(name + " holds no playlist", e);
            } catch (IOException e) {
                // An error that follows a cancel leaves CANCELLED in place but is still thrown.
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
                throw e;
            }
        }

        /**
         * Null until a load completes, unless the constructor was given a playlist; the context is
         * not used.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the current time to the named file; a cancelled write leaves the
         * file as it was and throws.
         */
        public void save(Context context, String name) throws IOException {
            state = FileState.WRITING;
            // Serializing into memory first means the file is not opened until the whole playlist
            // and the time are encoded.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            }
            // This is the last point to stop: openFileOutput in MODE_PRIVATE discards the file's
            // old contents when it opens the file.
            if (isCancelled()) {
                throw new InterruptedIOException("saving " + name + " was cancelled");
            }
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(bytes.toByteArray());
                state = FileState.DONE;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types,
     * keeping the descriptive fields set on it.
     */
    public static class PlaylistExpander extends Playlist {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Track i is built from index i of each array, so the other arrays must be at least as
         * long as files. Each call appends, so expanding twice adds the tracks twice.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // A cancel stops the loop after the current track; the tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            // A new list, so later expand calls on this expander do not change the built playlist;
            // the AudioItem objects are shared.
            playlist.tracks = new ArrayList<>(tracks);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.category = category;
            playlist.source = source;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.baseUrl = baseUrl;
            playlist.artist = artist;
            playlist.folder = folder;
            playlist.url = url;
            playlist.owner = owner;
            playlist.info = info;
            playlist.metadata = metadata;
            playlist.attributes = attributes;
            playlist.options = options;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
