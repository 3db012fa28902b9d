/*
 * Robolectric tests of the "track info" entry in a row's context menu on the Audio469222 and
 * Audio469221 screens. ManagedDialogs routes showDialog and removeDialog to the framework's
 * managed dialogs, so an open dialog is saved and comes back when the activity is recreated. setUp
 * gives the screens the real player and cache binders. trackInfo picks the entry, then idles until
 * the progress dialog gives way to the info AlertDialog. Tags are supplied through
 * ShadowMediaMetadataRetriever, keyed by each track's data source. A live stream's status comes
 * from StreamServer or from a plain HttpServer on the same port, 8469.
 */
package com.pelvitix.mariliamendoncaffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvitix.mariliamendoncaffline.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The context menu's track info, through both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoJobsTest.ManagedDialogs.class)
public class TrackInfoJobsTest {
    /**
     * Robolectric's own showDialog/removeDialog keep a map of their own, so that removeDialog
     * leaves the dialog up and a recreated activity gets no saved dialogs: use the framework's.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // With @Direct, the reflector calls Activity's own method and bypasses this shadow, so
            // there is no recursion back into it.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Declares the Activity methods to call through the reflector; it needs one entry per method
     * that ManagedDialogs forwards.
     */
    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    // Rows of Audio469222's list: two assets, a remote file, the live stream.
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * The screen of the current test; tearDown closes it when it is set.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        MediaFixtures.register();
        // The screens bind the player and the cache: give them the real services' binders.
        Application app = RuntimeEnvironment.getApplication();
        // The player's binder is registered for this exact intent, action included.
        bindable(AudioService.class, new Intent("com.pelvitix.mariliamendoncaffline.audio.action.START",
            null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        // The same intent is given to onBind that is used as the binding key.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.add(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), service.get().onBind(intent));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.close();
        for (ServiceController<?> service : services)
            service.destroy();
        // This frees port 8469 for the next test, including the HttpServer in the status-page
        // test.
        StreamServer.stop();
    }

    @Test
    public void assetTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception {
        Audio469222 screen = open469222();
        // The retriever is handed the asset's descriptor, offset and length: key the stand-in's
        // metadata by the asset's offset in the package.
        AssetFileDescriptor afd = screen.getAssets().openFd("audio/track06.wav");
        // The key is read from the asset's start offset, and the descriptor is closed once that
        // offset is known.
        String key = "asset@" + afd.getStartOffset();
        afd.close();
        // Every descriptor data source now maps to "asset@" plus its offset, so the retriever
        // finds the metadata added under key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = trackInfo(screen, ASSET);
        // Title and description come from the playlist item; artist, album and year come from the
        // retriever.
        assertEquals("First Light", text(dialog, R.id.title_text));
        assertEquals("Ana", text(dialog, R.id.artist_text));
        assertEquals("Dawn", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A short tone in D", text(dialog, R.id.description_text));

        // The managed dialog is saved and rebuilt. It is a new instance, still showing and with
        // the same tags.
        controller.recreate();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("Ana", text(restored, R.id.artist_text));
        assertEquals("2020", text(restored, R.id.year_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The remote file is keyed by its URL. Only the artist is set, so the album field is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8469/files/track.wav",
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bea");
        Dialog dialog = trackInfo(open469222(), REMOTE);
        assertEquals("Downloaded Tune", text(dialog, R.id.title_text));
        assertEquals("Bea", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        StreamServer.start();
        InputStream listener = new URL("http://localhost:8469/stream").openStream();
        try {
            // Reading one byte keeps the connection open, so the server counts one listener when
            // the dialog asks for its status.
            listener.read();
            Dialog dialog = trackInfo(open469222(), STREAM);
            // The title is the station's name, a blank line, then the song title reported by the
            // server.
            assertEquals("Live Radio\n\n" + StreamServer.SONG_TITLE, text(dialog, R.id.title_text));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
            assertTrue(status, status.contains("Bitrate: 128 kbps"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void failedStatusPageShowsTitleAloneAndOnlyABadPageIsNotAskedAgain() throws Exception {
        Audio469222 screen = open469222();
        // The server is down: title and description alone; asked again next time.
        Dialog dialog = trackInfo(screen, STREAM);
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
        dialog.dismiss();
        StreamServer.start();
        // After a failed request, the status is fetched again, and now shows the bitrate.
        assertTrue(text(trackInfo(screen, STREAM), R.id.shoutcast_text).contains("Bitrate"));
        StreamServer.stop();

        // A server without a status page is asked once.
        AtomicInteger asked = new AtomicInteger();
        // A server on the same port that answers with a page lacking the status. It counts every
        // request.
        HttpServer plain = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("localhost"), 8469), 0);
        plain.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        plain.start();
        try {
            for (int i = 0; i < 2; i++) {
                dialog = trackInfo(screen, STREAM);
                assertEquals("Live Radio", text(dialog, R.id.title_text));
                dialog.dismiss();
            }
        } finally {
            plain.stop(0);
        }
        // Two dialogs but one request: a page that came back without a usable status is not
        // fetched again, unlike an unreachable server.
        assertEquals(1, asked.get());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescriptionAlone() throws Exception {
        Audio469222 screen = open469222();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(ASSET)).uri = "audio/missing.wav";
        Dialog dialog = trackInfo(screen, ASSET);
        assertEquals("First Light", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone in D", text(dialog, R.id.description_text));
    }

    @Test
    public void progressWithoutAPendingItemTellsTheUser() {
        controller = Robolectric.buildActivity(Audio469221.class).setup();
        Audio469221 screen = (Audio469221) controller.get();
        // Dialog 3 is shown with no track picked through the menu first. It closes itself and a
        // toast says the info could not be fetched.
        screen.showDialog(3);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
            ShadowToast.getTextOfLatestToast());
    }

    private Audio469222 open469222() {
        controller = Robolectric.buildActivity(Audio469222.class).setup();
        idle();
        View decor = controller.get().getWindow().getDecorView();
        // Laying out the window at 480x1600 creates views for all four rows, which
        // findViewHolderForAdapterPosition needs.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return (Audio469222) controller.get();
    }

    /** Picks "track info" in the row's context menu and waits for dialog 2. */
    private static Dialog trackInfo(Activity screen, int row) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Track info is the menu's first item; the assertion fails if the menu order changes.
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle());
        screen.onContextItemSelected(info);
        // The dialog shown right after the pick is taken as the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // This polls up to 1000 times with 10 ms sleeps, about 10 s. Each pass idles the main
        // looper so work posted back from other threads can replace the progress dialog.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == progress; i++) {
            idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertFalse(progress.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field fails here instead of returning whatever text it still holds.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
