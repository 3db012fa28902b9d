/*
 * Drives the audio player through the list screens in Robolectric and checks play, pause, stop,
 * previous, next, seeking, repeat, shuffle, remote playback, a list whose tracks all fail, and
 * playing a list the player does not yet hold. setUp creates the player and cache services up
 * front and registers their binders, so the screens' binds reach the same instances the test
 * inspects. Each helper clicks a view and then calls run(). run() hands every started-service
 * intent to a ServiceController kept by class name and idles the loopers until three polls in a
 * row find nothing. tearDown closes the screen first and then destroys every controller that setUp
 * or run() created.
 */
package com.pelvitix.mariliamendoncaffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Play, seek, shuffle and repeat through the screens, and the player's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest
{
    /**
     * Controllers keyed by service class name: run() looks each started intent's component up here
     * and builds a controller only when none exists, so every start goes to one instance per
     * service.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Intents registered for binding only, which is every registered action except PLAY; run()
     * drops these when Robolectric reports them as started, so they never reach onStartCommand.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private Application app;
    private AudioService player;
    private Activity screen;
    private ActivityController<? extends Activity> screenController;
    /**
     * Incremented before each startCommand in run() and in the fresh-player test, so start ids are
     * distinct and begin at 1.
     */
    private int startId;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Registered before any screen opens, so every data source the player sets prepares at
        // once with a 5000 ms duration.
        MediaFixtures.register();
        // Robolectric connects a bind only to a binder registered for that intent (or one default).
        player = bindable(AudioService.class, "com.pelvitix.mariliamendoncaffline.audio.action.START",
            "com.pelvitix.mariliamendoncaffline.audio.action.PLAY");
        // The null cast passes a single null action, so the cache service's binder answers an
        // intent that carries only its component; since null is not PLAY, that intent also lands
        // in bindOnly.
        bindable(AudioCacheService.class, (String)null);
    }

    @After
    public void tearDown()
    {
        // The screen is torn down while the services it talks to still exist; the controllers are
        // destroyed only afterwards.
        if (screenController != null)
            screenController.close();
        for (ServiceController<?> controller : services.values())
            controller.destroy();
    }

    @Test
    public void playPauseStopPrevNextFollowTheBroadcasts()
    {
        // open() adds fromNotification=true to the launch intent, as the notification's own
        // content intent does.
        open(Audio469221.class);
        tapRow(1);
        // Row 1 is the second track; "0:05" is DURATION_MS, 5000 ms, shown as minutes:seconds.
        assertPlaying("Afternoon Tune");
        assertEquals("0:05", text(R.id.time_total));
        // In the foreground, its notification opening the playing list's screen.
        Intent open = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio469221.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Two half-second samples of the paused time view must differ, so its visibility toggles
        // within that span.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals("the time blinks while paused", first, time.getVisibility());

        click(R.id.play);
        assertPlaying("Afternoon Tune");
        assertEquals(View.VISIBLE, time.getVisibility());

        // From Afternoon Tune (row 1), Next gives Evening Tune (row 2); Previous twice goes back
        // to Morning Tune (row 0).
        click(R.id.next);
        assertPlaying("Evening Tune");
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Morning Tune");

        // Stop comes through the options menu, and the player leaves the foreground.
        stopFromMenu();
        assertStopped();
        assertEquals("", text(R.id.track_title));
        assertTrue(shadowOf(player).isForegroundStopped());

        // After Stop, Play starts the track that was current when the player stopped.
        click(R.id.play);
        assertPlaying("Morning Tune");

        // Paused, the time stops blinking with the screen and blinks again once it is back.
        click(R.id.pause);
        // stop() takes the activity to its stopped state; restart() runs it back through restart,
        // start and resume, and run() delivers whatever the screen starts on the way.
        screenController.stop();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int stopped = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("no blinking while stopped", stopped, time.getVisibility());
        screenController.restart();
        run();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals("blinking again", stopped, time.getVisibility());
    }

    @Test
    public void seekBarSeeksThePlayer()
    {
        open(Audio469221.class);
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track duration the fixture reports.
        assertEquals(MediaFixtures.DURATION_MS, bar.getMax());

        // Calls the listener directly with fromUser=true, as a drag would; 3000 ms then shows as
        // "0:03" and sets the bar's progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        run();
        assertEquals(3000, player.getPosition());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, bar.getProgress());
    }

    @Test
    public void repeatModesDecideWhatTheEndOfATrackPlays()
    {
        open(Audio469221.class);
        tapRow(0);
        // Index of the last track of the list the player holds, used to jump to the end below.
        int last = player.getPlaylist().size() - 1;

        // Repeat one: the finished track starts again, Next still moves on.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // finishTrack() advances the main looper by the full duration, so the fake player
        // completes the track.
        finishTrack();
        assertPlaying("Morning Tune");
        click(R.id.next);
        assertPlaying("Afternoon Tune");

        // Repeat all: after the last track the first one plays.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        tapRow(last);
        finishTrack();
        assertPlaying("Morning Tune");

        // Repeat off: the end of the last track stops the player; Next there does nothing.
        click(R.id.indicator_repeat);
        tapRow(last);
        // The last title is read from the player rather than written out, so the check holds
        // whatever the list's size.
        String lastTitle = player.getNowPlayingText();
        click(R.id.next);
        assertPlaying(lastTitle);
        finishTrack();
        assertStopped();
    }

    @Test
    public void shuffleStepsThroughEveryTrackInAnotherOrder()
    {
        open(Audio469221.class);
        tapRow(0);
        int size = player.getPlaylist().size();

        // Up to ten attempts, because one random order can match plain list order; the loop stops
        // at the first attempt that shows another order.
        boolean reordered = false;
        for (int attempt = 0; attempt < 10 && !reordered; attempt++) {
            click(R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
            List<Integer> order = new ArrayList<>();
            order.add(player.getPlaylist().getCurrentIndex());
            for (int i = 1; i < size; i++) {
                // Alternates Next (even i) and track completion (odd i), so both ways of advancing
                // follow the shuffled order.
                if (i % 2 == 0)
                    click(R.id.next);
                else
                    finishTrack();
                assertTrue(player.isPlaying());
                order.add(player.getPlaylist().getCurrentIndex());
            }
            // A set of the visited indices as large as the list means no index came twice and none
            // was missed.
            assertEquals("every track once", size, new HashSet<>(order).size());
            for (int i = 1; i < size; i++)
                reordered |= order.get(i) != (order.get(i - 1) + 1) % size;

            // Shuffle off and row 0 again, so the next attempt and the final check start from the
            // first track in list order.
            click(R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
            tapRow(0);
        }
        assertTrue("shuffle plays another order", reordered);

        // In sequential mode, Next from row 0 plays row 1 of the list.
        click(R.id.next);
        assertPlaying("Afternoon Tune");
    }

    @Test
    public void secondScreenPlaysARemoteFileAndPauses()
    {
        // The third row of Audio469222 points to an http URI, and the player reports it as
        // streaming.
        open(Audio469222.class);
        tapRow(2);
        AudioItem item = player.getCurrentItem();
        assertTrue(item.uri.startsWith("http://"));
        assertTrue(player.isStreaming());
        assertPlaying(item.title);

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aListOfBadTracksStopsOnceEveryTrackHasFailed()
    {
        // No track of the list can be opened.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        // The repeat mode is set before any track plays: two clicks of the indicator give
        // ALL_TRACKS, so a failing track keeps moving on and the player must still stop.
        open(Audio469221.class);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        List<String> errors = new ArrayList<>();
        // Registered after the screen opens, so only errors raised by the tap below are collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.pelvitix.mariliamendoncaffline.broadcast.ERROR"));

        tapRow(0);
        assertStopped();
        int size = player.getPlaylist().size();
        // Despite repeat-all, the player counts and broadcasts exactly one error per track before
        // it stops.
        assertEquals(size, player.errorCount);
        assertEquals(size, errors.size());
        assertEquals("Unable to play Morning Tune", errors.get(0));
    }

    @Test
    public void playForAListTheServiceDoesNotHoldLoadsItFirst()
    {
        // The screen saves its expanded list; then the player starts anew, holding no list.
        open(Audio469221.class);
        // The list id and the third title are read from the first player before it is destroyed.
        String id = player.getPlaylist().id;
        String title = player.getPlaylist().getItem(2).title;
        // The old controller is removed and destroyed; the fresh one takes its key, so run()
        // delivers later intents to it.
        services.remove(AudioService.class.getName()).destroy();
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), controller);
        AudioService fresh = controller.get();
        // A freshly created player holds no list.
        assertNull(fresh.getPlaylist());

        // The PLAY intent names track 2 and the list id and carries a PendingIntent that starts
        // the manager's LOAD of the screen's saved file.
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class)
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", 2)
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_ID", id)
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_MANAGER_PREFIX",
                Audio469221_PlaylistManager.getActionPrefix())
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 7, Audio469221_PlaylistManager.createLoadIntent(app,
                    "Audio469221_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Lacking the list, the player fires the load intent instead of playing.
        controller.withIntent(play).startCommand(0, ++startId);
        // peek leaves the intent queued, so run() still delivers it to the manager.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(Audio469221_PlaylistManager.ACTION_LOAD, sent.getAction());

        // Once the manager has loaded the list, the player plays track 2 of it.
        run();
        assertTrue(fresh.isPlaying());
        assertEquals(id, fresh.getPlaylist().id);
        assertEquals(title, fresh.getNowPlayingText());
    }

    // --- helpers ---

    private void open(Class<? extends Activity> type)
    {
        Intent intent = new Intent(app, type).putExtra("fromNotification", true);
        screenController = Robolectric.buildActivity(type, intent).setup();
        screen = screenController.get();
        run();
    }

    /**
     * The decor view is laid out at 720 by 4000 pixels so the RecyclerView binds its rows; without
     * a layout, findViewHolderForAdapterPosition finds no holder for the row.
     */
    private void tapRow(int position)
    {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 4000);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        run();
    }

    private void stopFromMenu()
    {
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
    }

    private void finishTrack()
    {
        // Advances the main looper by a whole track, so the fake player reports completion, and
        // then delivers what follows.
        ShadowLooper.idleMainLooper(MediaFixtures.DURATION_MS, TimeUnit.MILLISECONDS);
        run();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /**
     * The player's state and title must match the screen's title, with Pause shown in place of
     * Play.
     */
    private void assertPlaying(String title)
    {
        assertTrue(player.isPlaying());
        assertEquals(title, player.getNowPlayingText());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    private void assertStopped()
    {
        assertTrue(player.isStopped());
        assertFalse(player.isPrepared());
        // A stopped player reports position -1, while the screen shows "0:00".
        assertEquals(-1, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Builds and creates the service, then registers the binder its onBind returns for one intent
     * per action, each carrying that action and the service's component; returns the created
     * instance.
     */
    private <T extends Service> T bindable(Class<T> type, String... actions)
    {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            if (!"com.pelvitix.mariliamendoncaffline.audio.action.PLAY".equals(action))
                bindOnly.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), controller.get().onBind(intent));
        }
        return controller.get();
    }

    /** Delivers the started services' intents, as the system would, until all is quiet. */
    private void run()
    {
        ShadowApplication shadowApp = shadowOf(app);
        // quiet counts empty polls in a row, with a 20 ms sleep after each; any delivered intent
        // resets it, and three empty polls end the loop.
        for (int quiet = 0; quiet < 3; ) {
            idleLoopers();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                quiet++;
                sleep();
                continue;
            }
            quiet = 0;
            // Robolectric also lists the screens' binds (START, the cache's) as started.
            if (bindOnly.contains(new Intent.FilterComparison(intent)))
                continue;
            String type = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(type);
            try {
                // A service not yet built, such as a playlist manager, is created with its first
                // intent and kept for later starts.
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent)
                        .create();
                    services.put(type, controller);
                }
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Idles the main looper, then every other looper whose thread is still alive, then the main
     * looper again, so results the workers post back are handled in the same pass.
     */
    private static void idleLoopers()
    {
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Workers (the playlist managers') run on their own threads; wait until they idle.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void sleep()
    {
        try {
            // Gives the worker threads time to post their results before the next poll.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
