/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread. A single failed delete makes that result false.
 */
package com.ValraDex.AfasyQR;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public interface Callback {
        void onFinished(boolean result);
    }

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting the remaining paths after a failure. With no
            // paths at all the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
