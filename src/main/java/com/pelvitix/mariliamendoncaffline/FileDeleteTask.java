package com.pelvitix.mariliamendoncaffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A call with no paths reports success.
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, when only the deletion is wanted.
        if (callback != null)
            callback.onDeleteComplete(success);
    }
}
