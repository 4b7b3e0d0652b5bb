package com.cymelin.belmirs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads one track's tags off the UI thread. Problems go to the listener's onError, on the
 * background thread, and every lookup ends with onResult on the UI thread.
 */
public class LookupTask extends AsyncTask<Void, Void, LookupResult> {
    /** The track's source could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The track has no location to read. */
    static final int ERROR_NO_LOCATION = -2;
    /** The source was read but holds no tags. */
    static final int ERROR_NO_TAGS = -3;

    public interface LoadListener {
        void onResult(LookupResult result);

        void onError(String message, int code);
    }

    private final AudioItem item;
    private final LoadListener listener;

    public LookupTask(AudioItem item, LoadListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(Void... params) {
        if (item.location == null || item.location.isEmpty()) {
            listener.onError("No location for " + item.title, ERROR_NO_LOCATION);
            return new LookupResult(true, null);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(item.location);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.title == null && info.artist == null && info.album == null && info.genre == null && info.year == null) {
                listener.onError("No tags in " + item.location, ERROR_NO_TAGS);
                return new LookupResult(false, null);
            }
            return new LookupResult(false, info);
        } catch (RuntimeException e) {
            listener.onError("Unable to read " + item.location, ERROR_UNREADABLE);
            return new LookupResult(true, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        listener.onResult(result);
    }
}
