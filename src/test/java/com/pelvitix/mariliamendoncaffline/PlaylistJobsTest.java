/*
 * Checks the playlists end to end and as plain objects. Audio469222 builds its list without any
 * manager. Audio469221's manager loads, expands and saves a JSON file that the next start loads,
 * and Refresh expands it again. Audio469224's manager answers intents without a screen. Playlist's
 * next, previous, shuffle sharing, m3u expansion, parceling and loader round trip are checked
 * directly. setUp clears both managers' current lists, records each manager broadcast as "<last
 * action word> <STATUS extra>" in broadcasts, and registers the player and cache binders.
 * runServices delivers started intents to the controllers in services, logs their actions in
 * started, and waits for the managers' worker loopers for at most 20 seconds.
 */
package com.pelvitix.mariliamendoncaffline;

import static com.pelvitix.mariliamendoncaffline.Playlist.AdvanceReason.*;
import static org.junit.Assert.*;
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
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The playlists: opening the screens, Refresh, the playlist managers, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Prefix of the manager's extras, such as STATUS, FILENAME and the resource ids used for an
     * expand.
     */
    private static final String EXTRA_PREFIX = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.";
    /**
     * Audio469221's titles after expansion, in row order; assertTitles compares every row against
     * them.
     */
    private static final String[] EXPANDED_TITLES =
        {"Morning Tune", "Afternoon Tune", "Evening Tune", "Night Tune", "Late Night Tune"};

    /**
     * Controllers keyed by class name: setUp puts the player and cache service here, and
     * runServices adds each service it builds.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Actions of the intents runServices delivered, in order, without the bind-only ones.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Entries such as "PLAYLIST_NOT_LOADED NOT_FOUND", or "PLAYLIST_SAVED null" when a broadcast
     * carries no STATUS extra.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private int startId;

    @Before
    public void setUp() {
        MediaFixtures.register();
        app = RuntimeEnvironment.getApplication();
        // Both managers' current lists are set through static calls, so each test starts with
        // neither manager holding a list.
        Audio469221_PlaylistManager.setCurrentPlaylist(null);
        Audio469224_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Five broadcast names for each of the two managers, ten actions on one filter.
        for (String screen : new String[] {"Audio469221", "Audio469224"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"})
                filter.addAction("com.pelvitix.mariliamendoncaffline." + screen + ".PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, for example "...broadcast.PLAYLIST_SAVED"
                // becomes "PLAYLIST_SAVED"; a missing STATUS extra reads as null.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra(EXTRA_PREFIX + "STATUS"));
            }
        }, filter);
        // The screens bind the real player (any intent) and cache service (its plain intent).
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), binder(AudioService.class));
        // The cache binder answers only the plain component intent, while the player's binder
        // answers any intent for its component.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            binder(AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Screens close first, while the services they use still exist; the controllers are
        // destroyed afterwards.
        for (ActivityController<?> screen : screens)
            screen.close();
        for (ServiceController<?> controller : services.values())
            controller.destroy();
    }

    @Test
    public void audio469222ShowsItsTracksBuiltAtOnceAndMarksThePlayingRow() throws Exception {
        Activity screen = open(Audio469222.class);
        // Opening Audio469222 starts no playlist manager at all.
        assertFalse(started.toString(), started.toString().contains("PlaylistManager"));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Four rows, the last being the live radio entry.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("First Light", text(list, 0, R.id.row_title));
        assertEquals("A short tone in D", text(list, 0, R.id.row_description));
        assertEquals("Live Radio", text(list, 3, R.id.row_title));
        // After the tap, the list is laid out again so the rows are rebound with the new playing
        // state.
        row(list, 1).performClick();
        runServices();
        layout(screen);
        View mark = row(list, 1).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The mark's content description is the name of the player's current state.
        assertEquals(player().getState().name(), mark.getContentDescription());
        // Rows that are not playing hide their mark as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void audio469221ExpandsAndSavesThenLoadsTheSavedFileOnTheNextStart() throws Exception {
        Activity first = open(Audio469221.class);
        // With no saved file, the manager's LOAD is started first and EXPAND second; the load
        // reports NOT_FOUND and the expand ends in a save.
        assertTrue(started.toString(), started.get(0).endsWith("LOAD") && started.get(1).endsWith("EXPAND"));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_SAVED null"));
        assertTitles(first);
        assertTrue(app.getFileStreamPath("Audio469221_playlist.json").exists());
        // The first screen finishes and its pending work is delivered before the second screen
        // opens.
        first.finish();
        runServices();

        started.clear();
        broadcasts.clear();
        Activity second = open(Audio469221.class);
        // The second start loads the file saved by the first, and no EXPAND is started.
        assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED null"));
        for (String action : started)
            assertFalse(started.toString(), action.endsWith("EXPAND"));
        assertTitles(second);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Activity screen = open(Audio469221.class);
        broadcasts.clear();
        started.clear();
        // Refresh starts a new expand even though the list is already loaded.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertTrue(started.toString(), started.get(0).endsWith("EXPAND"));
        // The exact sequence: one expand, then one save, with no STATUS extra on either.
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
        assertTitles(screen);
    }

    /** Audio469224's manager has no screen: it works by intent alone. */
    @Test
    public void managerWithoutScreenLoadsExpandsSavesAndCancelsByIntent() throws Exception {
        String prefix = "com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.";
        // A SAVE while the manager holds no list reports ERROR_SAVING.
        send(new Intent(prefix + "SAVE", null, app, Audio469224_PlaylistManager.class)
            .putExtra(EXTRA_PREFIX + "FILENAME", "list24.json"));
        assertEquals("[ERROR ERROR_SAVING]", broadcasts.toString());

        // A shell list with only an id and a name and no items.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = "list24";
        shell.name = "List 24";
        Audio469224_PlaylistManager.setCurrentPlaylist(shell.build());
        broadcasts.clear();
        // The player waits for the list to play its third track; the expand hands it over.
        Intent expand = new Intent(prefix + "EXPAND", null, app, Audio469224_PlaylistManager.class)
            .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio469221_track_files)
            .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio469221_track_titles)
            .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio469221_track_descriptions)
            .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio469221_track_types)
            .putExtra(EXTRA_PREFIX + "FILENAME", "list24.json")
            .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        // The player starts with the list id "list24", which the manager holds only as the empty
        // shell; firing the wrapped EXPAND fills it with the five Audio469221 tracks and saves
        // them, and the player then plays track 2, Evening Tune.
        send(new Intent(player().getPlayAction(), null, app, AudioService.class)
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", 2)
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_ID", "list24")
            .putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 24, expand, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", broadcasts.toString());
        assertEquals(5, player().getPlaylist().size());
        assertTrue(player().isPlaying());
        assertEquals("Evening Tune", player().getCurrentItem().title);
        // readStatus returns the status the manager stored for this save.
        assertEquals(PlaylistStatus.SAVED, Audio469224_PlaylistManager.readStatus(app));
        Playlist expanded = Audio469224_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());

        broadcasts.clear();
        // Clearing the current list forces the load to read the file back.
        Audio469224_PlaylistManager.setCurrentPlaylist(null);
        send(Audio469224_PlaylistManager.createLoadIntent(app, "list24.json"));
        // A file that does not exist reports NOT_FOUND.
        send(Audio469224_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_NOT_LOADED NOT_FOUND]", broadcasts.toString());
        Playlist loaded = Audio469224_PlaylistManager.getCurrentPlaylist();
        // The loaded list has the expanded list's identity and items, and its title is the shell's
        // name "List 24".
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.contentEquals(expanded));
        assertEquals("List 24", loaded.title);

        broadcasts.clear();
        // After a CANCEL, the next load reports CANCELLED_LOADING and readStatus returns that
        // status.
        send(new Intent(prefix + "CANCEL", null, app, Audio469224_PlaylistManager.class));
        send(Audio469224_PlaylistManager.createLoadIntent(app, "list24.json"));
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio469224_PlaylistManager.readStatus(app));
    }

    @Test
    public void nextStepsByRepeatAndShuffleThroughThePlayer() throws Exception {
        Activity screen = open(Audio469221.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 3 is Night Tune, index 3 of five.
        row(list, 3).performClick();
        runServices();
        Playlist playing = player().getPlaylist();
        assertEquals(3, playing.getCurrentIndex());

        // With repeat-all, Next from index 3 goes to 4 and then wraps round to 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(screen, R.id.next);
        tap(screen, R.id.next);
        assertEquals("all: starts over", 0, playing.getCurrentIndex());
        assertEquals("Morning Tune", player().getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, Previous at index 0 stays there.
        tap(screen, R.id.prev);
        assertEquals("off: stays at the first", 0, playing.getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Four Nexts under shuffle visit all five indices once; a fifth Next with repeat off
        // leaves the index where it was.
        Set<Integer> seen = new HashSet<>();
        seen.add(playing.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            tap(screen, R.id.next);
            seen.add(playing.getCurrentIndex());
        }
        assertEquals("shuffle plays each track once", 5, seen.size());
        int last = playing.getCurrentIndex();
        tap(screen, R.id.next);
        assertEquals("off: shuffle ends at its last", last, playing.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        // Three tracks with index 2 current, so each call below starts at the end of the list.
        Playlist p = build("asset", "asset", "asset");
        p.setCurrentIndex(2);
        // With repeat off, a manual Next at the last track returns false and keeps the index.
        assertFalse(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays only on COMPLETED; a MANUAL Next is treated as with repeat off.
        assertTrue(p.next(COMPLETED));
        assertEquals("one: a completed track plays again", 2, p.getCurrentIndex());
        assertFalse("one: Next moves on as with off", p.next(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous() from 0 wraps back to 2.
        assertTrue(p.next(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // With no current track (-1), Next picks index 0; an empty list cannot advance.
        p.setCurrentIndex(-1);
        assertTrue(p.next(MANUAL));
        assertEquals("no current track: the first", 0, p.getCurrentIndex());
        assertFalse(build().next(MANUAL));
    }

    @Test
    public void shuffleOrderIsSharedOnlyBetweenEqualContents() {
        // Two lists built from the same types have equal contents, so b can take a's shuffled
        // order and then steps through the same indices as a.
        Playlist a = build("asset", "asset", "asset", "asset");
        Playlist b = build("asset", "asset", "asset", "asset");
        a.shuffleMode = b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        a.shuffle();
        assertTrue(b.syncShuffleOrder(a));
        for (int i = 0; i < 4; i++) {
            a.next(MANUAL);
            b.next(MANUAL);
            assertEquals(a.getCurrentIndex(), b.getCurrentIndex());
        }
        // Same id "list" but three items with a different last type: isSamePlaylist holds,
        // contentEquals does not, and syncShuffleOrder refuses with false.
        Playlist other = build("asset", "asset", "file");
        assertTrue(other.isSamePlaylist(a) && !other.contentEquals(a));
        assertFalse(other.syncShuffleOrder(a));
    }

    @Test
    public void m3uEntriesExpandIntoTheirTracksUnlessCancelled() {
        // The m3u entry expands in place: three entries become four items, track04 (Night Tune)
        // and track05 from the m3u sitting between One and Radio.
        String[] files = {"audio/track01.wav", "audio/more.m3u", "http://localhost:8469/stream"};
        String[] types = {"asset", "m3u", "stream"};
        String[] texts = {"One", "More", "Radio"};
        Playlist p = new Playlist.PlaylistBuilder(app).withItems(files, texts, texts, types).build();
        assertEquals(4, p.size());
        AudioItem item = p.getItem(1);
        assertEquals("audio/track04.wav", item.uri);
        assertEquals("Night Tune", item.title);
        // An asset that comes from the m3u is still not cacheable.
        assertTrue(item.isAsset() && !item.isCacheable());
        assertEquals("audio/track05.wav", p.getItem(2).uri);
        assertTrue(p.getItem(3).type.isLiveStream() && p.getItem(3).isWebLink());

        // Writes the item, rewinds the parcel and reads it back through CREATOR; the copy must
        // match the original.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(item.isSameAs(AudioItem.CREATOR.createFromParcel(parcel)));

        // A builder cancelled before withItems builds an empty list and reports cancelled, not
        // done and not running.
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "t");
        cancelled.cancel();
        assertEquals(0, cancelled.withItems(files, texts, texts, types).build().size());
        assertTrue(cancelled.isCancelled() && !cancelled.isDone() && !cancelled.isRunning());
    }

    @Test
    public void loaderRoundTripKeepsTracksAndSaveTime() throws Exception {
        // One asset, one file and one stream, with repeat mode, current index and an info string
        // that must all survive a write and read.
        Playlist p = build("asset", "file", "stream");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.getItem(2).info = "live";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).write(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "round.json");
        // open() reads only as far as the save time and leaves the loader paused; read() then
        // builds the list.
        assertTrue(loader.savedAt >= before && loader.savedAt <= System.currentTimeMillis());
        assertTrue(loader.isPaused());
        Playlist q = loader.read(app);
        assertTrue(q.isSamePlaylist(p) && q.contentEquals(p));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(1, q.getCurrentIndex());
        assertEquals("live", q.getItem(2).info);

        // A missing file throws FileNotFoundException, while a file holding only a format field
        // throws IOException and leaves the loader in error.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().open(app, "none.json"));
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"format\":1}".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        assertThrows(IOException.class, () -> bad.open(app, "bad.json"));
        assertTrue(bad.hasError());
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With its state already set to CANCELLED, the loader still opens the file but read()
        // returns null.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.open(app, "round.json");
        assertNull(cancelled.read(app));
    }

    private Playlist build(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++)
            files[i] = types[i].equals("asset") ? "audio/track0" + (i + 1) + ".wav" : "http://localhost/" + i;
        return new Playlist.PlaylistBuilder("list", "List").withItems(files, files, files, types).build();
    }

    private void assertTitles(Activity screen) {
        layout(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(EXPANDED_TITLES.length, list.getAdapter().getItemCount());
        for (int i = 0; i < EXPANDED_TITLES.length; i++)
            assertEquals(EXPANDED_TITLES[i], text(list, i, R.id.row_title));
    }

    /**
     * Sets the screen up, delivers what it started, then lays it out so its rows have view
     * holders.
     */
    private Activity open(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        runServices();
        layout(screen.get());
        return screen.get();
    }

    private void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /**
     * Creates the service, keeps its controller for player() and teardown, and returns the binder
     * from onBind with an empty intent.
     */
    private android.os.IBinder binder(Class<? extends Service> type) {
        ServiceController<?> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        return controller.get().onBind(new Intent());
    }

    /**
     * The player instance created in setUp; the screens bind to that same instance.
     */
    private AudioService player() {
        return (AudioService)services.get(AudioService.class.getName()).get();
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView)row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * An exact 720 by 4000 layout, tall enough for every row to get a view holder.
     */
    private static void layout(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 4000);
    }

    /**
     * startService only queues the intent under Robolectric; runServices delivers it and waits for
     * the results.
     */
    private void send(Intent intent) throws Exception {
        app.startService(intent);
        runServices();
    }

    /** Delivers started intents, waiting (bounded) for the managers' workers and broadcasts. */
    private void runServices() throws Exception {
        // A 20-second deadline ends the loop even if the intents never stop coming.
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(10);
                continue;
            }
            quiet = 0;
            // bindService records its intent as started too: the bind-only intents are skipped.
            if (intent.getAction() == null || intent.getAction().endsWith("audio.action.START"))
                continue;
            started.add(intent.getAction());
            String type = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // A final idle also covers an exit by deadline, so work from the last delivery is still
        // run.
        idle();
    }

    /**
     * Main looper, then each live worker looper, then main again, so broadcasts the workers post
     * are delivered within the same call.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }
}
