package com.pelvitix.mariliamendoncaffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME with AudioCacheService.registerMap to the cache file of
 * that name, on a worker thread, and broadcasts SAVED or ERROR with the FILENAME. It is started
 * as a foreground service and stops when its last request is done.
 */
public class AudioCacheSaver extends Service {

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
    public int onStartCommand(Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        final String fileName = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME");
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String action = "com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.ERROR";
                AudioCacheMap cacheMap = AudioCacheService.findMap(fileName);
                if (cacheMap != null) {
                    try {
                        cacheMap.writeTo(getFileStreamPath(fileName));
                        action = "com.pelvitix.mariliamendoncaffline.AudioCacheSaver.broadcast.SAVED";
                    } catch (IOException ignore) {
                    }
                }
                final Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.pelvitix.mariliamendoncaffline.extra.FILENAME", fileName);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(result);
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }
}
