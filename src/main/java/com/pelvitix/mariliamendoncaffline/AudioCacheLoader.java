package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map on a worker thread. On the main thread the map is
 * registered under the file name with AudioCacheService.registerMap and LOADED is delivered at
 * once, so the registration and its handling are not split by other work. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR; every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Registration and broadcast delivery both happen on the main thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", false);
        // Stays FILE_NOT_FOUND when the file does not exist.
        String action = "com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        AudioCacheMap cacheMap = null;
        File file = getFileStreamPath(fileName);
        if (file.exists()) {
            try {
                cacheMap = AudioCacheMap.readFrom(file);
                action = "com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException e) {
                action = "com.pelvitix.mariliamendoncaffline.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final AudioCacheMap loaded = cacheMap;
        final Intent result = new Intent(action);
        // A receiver matches this intent only if its filter lists CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
        result.putExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded != null)
                    AudioCacheService.registerMap(fileName, loaded);
                // Sync delivery runs the receivers before this returns, so they see the map just
                // registered.
                broadcastManager.sendBroadcastSync(result);
            }
        });
    }
}
