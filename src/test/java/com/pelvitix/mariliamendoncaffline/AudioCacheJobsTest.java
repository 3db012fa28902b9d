/*
 * Robolectric tests of the audio cache through three routes: the AudioCacheManager reached via the
 * service's LocalBinder, action intents delivered by send, and the Audio469222 screen's context
 * menu and row taps. A local receiver records every cache broadcast, and a MediaPlayer info
 * provider records each source given to the player. runServices hands started intents to real
 * service instances kept in services. Each test runs against a stub stream server, and waitFor
 * pumps loopers and services until the awaited state appears or time runs out. startCache destroys
 * and rebuilds the cache service to act as a new process over the same files.
 */
package com.pelvitix.mariliamendoncaffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.mariliamendoncaffline.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The audio cache, reached through its bound API, its intents and a screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    /**
     * Actions, extras and broadcast names all share this prefix, e.g. PREFIX +
     * "AudioCache.broadcast.LOADED".
     */
    private static final String PREFIX = "com.pelvitix.mariliamendoncaffline.";
    /**
     * Every cache file name the tests select; startCache unregisters the map of each.
     */
    private static final String[] FILES = {"test_cache.dat", "other.dat", "audio_cache.dat", "Audio469222_cache.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Kept in arrival order; received reads the last match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every intent taken from the start queue, skipped ones included, so tests can look for a PLAY
     * intent or check that nothing was started.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Each data source the shadow player was given, newest last.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Both service and cache are replaced by every startCache.
     */
    private AudioCacheService service;
    private AudioCacheManager cache;
    private String track;
    /**
     * Raised before each startCommand, whether it comes from runServices or send.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // A free port is handed to the server through the stream.server.port property, and the url
        // uses the port that start returns.
        track = "http://localhost:" + startServer(Integer.toString(freePort())) + "/files/track.wav";
        IntentFilter filter = new IntentFilter();
        // With DEFAULT in the filter, broadcasts carrying that category still match; those with no
        // category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"LOADED", "SAVED", "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each prepared source is recorded and given a fixed duration, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(MediaFixtures.DURATION_MS, 0);
        });
        startCache();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : services.values())
            controller.destroy();
        StreamServer.stop();
        // Cleared so the next test's server uses its default port unless that test sets one.
        System.clearProperty("stream.server.port");
    }

    /** A fresh cache service, as in a new process: no cache file's map is registered. */
    private void startCache() {
        // The previous instance is destroyed first, so only one cache service exists at a time.
        if (service != null)
            services.remove(AudioCacheService.class.getName()).destroy();
        for (String name : FILES)
            AudioCacheService.registerMap(name, null);
        // Cleared so received sees only what the new instance broadcasts.
        broadcasts.clear();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        service = controller.get();
        // The binder is a LocalBinder whose reference holds the AudioCacheManager.
        cache = (AudioCacheManager) ((LocalBinder<?>) service.onBind(new Intent())).reference.get();
    }

    /** The stand-in server on the port given, or on its default port for null. */
    private static int startServer(String port) throws Exception {
        StreamServer.stop();
        if (port != null)
            System.setProperty("stream.server.port", port);
        else
            System.clearProperty("stream.server.port");
        // Returns the port the server actually listens on.
        return StreamServer.start();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return, so nothing listens
        // there until a server takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Delivers the started cache services' intents, as the system would; keeps the others. The
     * host lists a screen's bind (no action) among them: a bind is no start.
     */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            String type = intent.getComponent().getClassName();
            // && binds tighter than ||. This skips services of other classes, and
            // AudioCacheService intents with no action, which are binds. For example,
            // FileDownloader and AudioService starts are run, while a start for an unrelated
            // service is only recorded.
            if (!type.startsWith(PREFIX + "AudioCache") && !type.equals(FileDownloader.class.getName())
                    && !type.equals(AudioService.class.getName())
                    || intent.getAction() == null && type.equals(AudioCacheService.class.getName()))
                continue;
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of 10 ms, about ten seconds plus the work done, before the test
        // fails.
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper before and after runServices delivers the broadcasts and
            // callbacks that the new starts post before the condition is checked.
            ShadowLooper.idleMainLooper();
            runServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The last broadcast of the action since the cache service started. */
    private Intent received(String action) {
        Intent last = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action))
                last = intent;
        return last;
    }

    private void send(String action, String extra, String value) {
        // An explicit intent whose action is PREFIX + "AudioCache.action." + action, e.g.
        // "DOWNLOAD".
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null)
            intent.putExtra(PREFIX + "extra." + extra, value);
        // Delivered straight to the current cache controller, bypassing the start queue.
        services.get(AudioCacheService.class.getName()).withIntent(intent).startCommand(0, ++startId);
    }

    private File downloadTrack() throws Exception {
        cache.selectFile("test_cache.dat");
        assertTrue(cache.downloadFile(track));
        // Returns once the cache itself reports the track as cached, not merely once it has
        // broadcast.
        waitFor(() -> cache.isCached(track));
        return new File(cache.getFilePath(track));
    }

    @Test
    public void downloadStoresTrackAndReleasesForeground() throws Exception {
        cache.selectFile("test_cache.dat");
        assertTrue(cache.downloadFile(track));
        // The status is QUEUED right after the call, before any looper or service has run.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(track).status);
        waitFor(() -> received("DOWNLOADED") != null);

        File file = new File(cache.getFilePath(track));
        assertEquals(44 + 16000, file.length());
        assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(cache.isCached(track));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(track).status);
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A track already in the cache is not fetched again and raises no notification.
        assertTrue(cache.downloadFile(track));
        ShadowLooper.idleMainLooper();
        assertNotNull(received("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIntentBeforeBindingIsKeptBySelectedFile() throws Exception {
        // The intent arrives before any file is selected, yet the download still lands in
        // test_cache.dat's entries once that file is selected.
        send("DOWNLOAD", "FROM_URI", track);
        cache.selectFile("test_cache.dat");
        waitFor(() -> received("DOWNLOADED") != null);
        assertTrue(cache.isCached(track));
        assertTrue(new File(cache.getFilePath(track)).exists());
    }

    @Test
    public void cancelEndsRunningDownload() throws Exception {
        // Same server, with the "/stream" path in place of the file path.
        String stream = track.replace("/files/track.wav", "/stream");
        cache.selectFile("test_cache.dat");
        cache.downloadFile(stream);
        // Waiting for DOWNLOADING makes the cancel hit a transfer in progress rather than a queued
        // one.
        waitFor(() -> cache.getItem(stream).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(stream);
        waitFor(() -> cache.getItem(stream).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(stream));
        // No partial file is left in the cache directory.
        assertEquals(0, new File(cache.getDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        File file = downloadTrack();
        send("DELETE", "FROM_URI", track);
        waitFor(() -> received("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(track));
        // The entry itself stays, back at READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(track).status);
    }

    @Test
    public void unreachableUrlReportsError() throws Exception {
        // Nothing listens on a freshly freed port, so the connection fails.
        String missing = "http://localhost:" + freePort() + "/files/track.wav";
        assertTrue(cache.downloadFile(missing));
        waitFor(() -> received("ERROR") != null);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(missing).status);
        // The error names the failed url in the FILE extra.
        assertEquals(missing, received("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertNotNull(received("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(cache.isCached(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveCacheThenLoadRestoresEntries() throws Exception {
        cache.selectFile("test_cache.dat");
        // The value and status exist only in memory until SAVE_CACHE writes them.
        cache.setItemValueStatus(track, 1234, CacheItem.Status.PAUSED);
        send("SAVE_CACHE", null, null);
        waitFor(() -> received("SAVED") != null);

        // After the restart, the entry can come only from the saved file.
        startCache();
        cache.selectFile("test_cache.dat");
        waitFor(() -> received("LOADED") != null);
        assertEquals(1234, cache.getItem(track).value);
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(track).status);
    }

    @Test
    public void mergeAndDeleteTakesOldCacheFileOnce() throws Exception {
        cache.selectFile("Audio469222_cache.dat");
        cache.setItemValueStatus(track, 1234, CacheItem.Status.STOPPED);
        send("SAVE_CACHE", null, null);
        waitFor(() -> received("SAVED") != null);
        // The map for Audio469222_cache.dat is a file in the app's private files folder.
        File old = app.getFileStreamPath("Audio469222_cache.dat");
        assertTrue(old.exists());

        startCache();
        cache.selectFile("audio_cache.dat");
        // The old entries should end up in audio_cache.dat and the old file should be deleted.
        cache.mergeAndDelete("Audio469222_cache.dat");
        waitFor(() -> !old.exists() && cache.isAvailable(track));
        assertEquals(1234, cache.getItem(track).value);

        // With the old file gone, a second merge starts no service at all.
        started.clear();
        cache.mergeAndDelete("Audio469222_cache.dat");
        runServices();
        assertTrue(started.isEmpty());
    }

    @Test
    public void downloadForPreviousFileIsSavedThroughUpdater() throws Exception {
        // The download is queued while other.dat is selected and finishes after test_cache.dat has
        // replaced it.
        cache.selectFile("other.dat");
        cache.downloadFile(track);
        cache.selectFile("test_cache.dat");
        waitFor(() -> received("DOWNLOADED") != null && shadowOf(service).isForegroundStopped());
        // The finished download is not among test_cache.dat's entries.
        assertFalse(cache.isAvailable(track));

        startCache();
        // Reloaded from disk, other.dat holds the cached track, so the download was saved to the
        // file it was queued under.
        cache.selectFile("other.dat");
        waitFor(() -> received("LOADED") != null);
        assertTrue(cache.isCached(track));
        assertTrue(new File(cache.getFilePath(track)).exists());
    }

    /** Audio469222 bound to this cache service and a player; the activity's controller. */
    private ActivityController<Audio469222> openScreen() throws Exception {
        // A real player service, kept in services so that runServices and assertPlaysCachedFile
        // reach the same instance.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), player);
        // The player's bind intent carries the START action; the cache's bind has no action, which
        // runServices skips.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PREFIX + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(new Intent()));
        ActivityController<Audio469222> screen = Robolectric.buildActivity(Audio469222.class).setup();
        // A condition that always holds runs one round of loopers and services.
        waitFor(() -> true);
        return screen;
    }

    private void contextItem(ActivityController<Audio469222> screen, int group, int row) {
        // The item id is the row and the group id picks the action; onContextItemSelected must
        // report the item as handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.get().onContextItemSelected(item));
    }

    @Test
    public void downloadAndPlayFromScreenContextMenu() throws Exception {
        // The screen's track list names the stand-in server at its default port.
        String url = "http://localhost:" + startServer(null) + "/files/track.wav";
        ActivityController<Audio469222> screen = openScreen();
        contextItem(screen, 11, 2);
        waitFor(() -> received("DOWNLOADED") != null);
        assertTrue(cache.isCached(url));
        Intent play = null;
        // Keeps the last PLAY intent that was started.
        for (Intent intent : started)
            if ((PREFIX + "audio.action.PLAY").equals(intent.getAction()))
                play = intent;
        assertNotNull(play);
        // The played index matches the row chosen in the menu.
        assertEquals(2, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertPlaysCachedFile(url);
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadedRowPlaysItsCachedFileAndIsMarkedPlaying() throws Exception {
        String url = "http://localhost:" + startServer(null) + "/files/track.wav";
        ActivityController<Audio469222> screen = openScreen();
        contextItem(screen, 12, 2);
        waitFor(() -> cache.isCached(url));
        // Tapping row 2 should play its track from the cached file.
        screen.get().onItemClick(2);
        waitFor(() -> true);
        assertPlaysCachedFile(url);

        // Back on the screen, its cache sync marks the playing entry by the player's source.
        screen.pause().stop().start().resume();
        waitFor(() -> cache.getItem(url).status == CacheItem.Status.PLAYING);
        screen.pause().stop().destroy();
    }

    private void assertPlaysCachedFile(String url) {
        AudioService player = (AudioService) services.get(AudioService.class.getName()).get();
        assertTrue(player.isPlaying());
        // The player plays a local file rather than streaming, and the last source it was given is
        // the cached path.
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), played.get(played.size() - 1));
    }

    @Test
    public void statusSetBeforeTheLoadKeepsTheLoadedDownload() throws Exception {
        File file = downloadTrack();
        // The finished download saves the map, so the restart below can load it.
        waitFor(() -> received("SAVED") != null);

        // After a restart the screen's cache sync marks the playing track before the loader answers.
        startCache();
        cache.selectFile("test_cache.dat");
        // The status is set before the loader has answered.
        cache.setItemStatus(track, CacheItem.Status.STREAMING);
        waitFor(() -> received("LOADED") != null);
        assertTrue(cache.isCached(track));
        assertEquals(file.getPath(), cache.getFilePath(track));
        // Both the loaded file path and the newer status survive the load.
        assertEquals(CacheItem.Status.STREAMING, cache.getItem(track).status);
    }

    @Test
    public void resetPositionFromScreenContextMenu() throws Exception {
        ActivityController<Audio469222> screen = openScreen();
        // The url this test expects for row 2 of the screen's list.
        String url = "http://localhost:8469/files/track.wav";
        cache.setItemValueStatus(url, 5000, CacheItem.Status.PAUSED);
        // The action zeroes the saved position and leaves the status at PAUSED.
        contextItem(screen, 18, 2);
        assertEquals(0, cache.getItem(url).value);
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(url).status);
        screen.pause().stop().destroy();
    }
}
