/*
 * Runs the deletions on an AsyncTask worker thread, then hands one combined result to the callback
 * on the UI thread; an empty list of paths gives true.
 */
package com.cymelin.belmirs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already absent counts as deleted; one failure keeps the result false,
            // yet every later path is still tried.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
