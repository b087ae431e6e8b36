/*
 * Runs the deletions on an AsyncTask worker thread and hands one all-deleted flag back to the
 * optional callback on the main thread.
 */
package com.mivorio.dev594165.app804798;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread, then tells the callback whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A path counts as failed only if it still exists after delete(), so a file that was
            // already gone still counts as success.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
