package com.pelvitix.mariliamendoncaffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file FILENAME into a new map on a worker thread. On the main thread the map is
 * registered under the file name with AudioCacheService.registerMap and LOADED is delivered at
 * once, so the registration and its handling are not split by other work. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR; every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

    private ExecutorService worker;

    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", false);
        worker.execute(new Runnable() {
            @Override
            public void run() {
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
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
                result.putExtra("com.pelvitix.mariliamendoncaffline.extra.MERGE_AND_DELETE", mergeAndDelete);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null)
                            AudioCacheService.registerMap(fileName, loaded);
                        LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcastSync(result);
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }
}
