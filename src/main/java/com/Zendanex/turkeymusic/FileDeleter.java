package com.Zendanex.turkeymusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports once, on the main thread. A file that is already
 * gone counts as deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteListener listener;

    FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null)
            listener.onDeleteResult(deleted);
    }
}
