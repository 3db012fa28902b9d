package com.pelvitix.mariliamendoncaffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track (its URL) off the main thread and hands them to the callback
 * on the main thread.
 */
class AsyncLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final InfoCallback callback;

    AsyncLoader(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote source needs the headers variant; the plain one takes local paths only.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // Same tag rules as the asset loader: null when artist, album and year are all absent.
            return AsyncFileLoader.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Released on every path, including after the return above.
            AsyncFileLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onInfo(trackInfo);
    }
}
