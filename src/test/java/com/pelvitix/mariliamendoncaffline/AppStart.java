/*
 * A Robolectric test that starts every launcher activity of the package against real service
 * instances. bindable creates the player and cache services up front and makes bindService return
 * their binders. runServices then delivers the intents the screens start to those same instances,
 * which are kept in the services map that tearDown destroys. For each screen the test lays out and
 * draws the whole window at the configured size. It then checks the title, the track list's first
 * title and the music controls, and writes the picture as a PNG.
 */
package com.pelvitix.mariliamendoncaffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitix.mariliamendoncaffline.stubs.StreamServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start ({@code mvn -q test -Dtest=AppStart}): opens each launcher screen as a user would,
 * checks what it shows and saves its picture under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
    /**
     * Keyed by service class name and shared by bindable and runServices, so a start intent
     * reaches the instance whose binder the screen holds.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /** Robolectric lists bindService intents among the started ones: these are not started. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Compared by identity: the same Intent object is delivered at most once, while equal but
     * distinct intents are each delivered.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Raised before each delivery, so start ids run 1, 2, 3 and on across all services.
     */
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        StreamServer.start();
        MediaFixtures.register();
    }

    @After
    public void tearDown() throws Exception
    {
        // Destroys every service created here, bound or started, so none outlives the test.
        for (ServiceController<?> controller : services.values())
            controller.destroy();
        StreamServer.stop();
    }

    @Test
    public void opensEachLauncherScreen() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
        // Exactly two launcher entries are expected, so adding or removing one fails here first.
        assertEquals(2, launchers.size());

        // The screens bind the player and the cache: they get the real services' binders.
        bindable(app, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(app, new Intent(app, AudioCacheService.class));

        for (ResolveInfo info : launchers) {
            Class<? extends Activity> type =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create and resume, and makes
            // it visible.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            Activity activity = screen.get();
            // Lets the services started during setup handle their intents and post results back
            // before anything is checked.
            runServices();

            String name = type.getSimpleName();
            View decor = activity.getWindow().getDecorView();
            // Drawing first also measures and lays out the window at full screen size, which the
            // height check on the controls depends on.
            Bitmap bitmap = draw(decor);
            // The title is the activity's manifest label, looked for in any shown TextView.
            assertTrue(name + " title", hasText(decor, info.activityInfo.loadLabel(pm).toString()));

            RecyclerView list = activity.findViewById(R.id.recycler);
            // The array's name is the class's simple name plus "_track_titles", e.g.
            // "Audio469222_track_titles"; a missing array gives id 0, and getStringArray then
            // throws.
            int titlesId = activity.getResources().getIdentifier(name + "_track_titles", "array",
                app.getPackageName());
            String firstTitle = activity.getResources().getStringArray(titlesId)[0];
            assertTrue(name + " rows", list.getAdapter().getItemCount() > 1);
            assertTrue(name + " first row", hasText(list, firstTitle));

            View controls = activity.findViewById(R.id.music_controls);
            assertTrue(name + " controls", controls.isShown() && controls.getHeight() > 0);
            // Either play or pause is shown, depending on the player's state.
            assertTrue(activity.findViewById(R.id.play).isShown()
                || activity.findViewById(R.id.pause).isShown());
            assertTrue(activity.findViewById(R.id.seekbar).isShown());

            // mkdirs does nothing when the folder already exists.
            new File("target/screens").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            activity.finish();
            // Closing destroys the activity; runServices then drains whatever its teardown
            // started, so the next screen begins with an empty queue.
            screen.close();
            runServices();
        }
    }

    /** Gives bindService with this intent the binder of the running service it names. */
    private void bindable(Application app, Intent intent) throws Exception
    {
        // The intent must be explicit, since its component names the service class to build.
        ComponentName name = intent.getComponent();
        // The service is created but not started; a later start intent for it reaches this same
        // controller.
        ServiceController<?> controller = Robolectric.buildService(
            Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
        services.put(name.getClassName(), controller);
        IBinder binder = controller.get().onBind(intent);
        // From here on, Robolectric answers bindService with this intent by connecting to that
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        // FilterComparison matches on action, data, type, component and categories but ignores
        // extras, so a start intent equal to a bind intent is skipped.
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    /** Delivers the started services' intents, as the system would, until all is quiet. */
    private void runServices() throws Exception
    {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Up to 40 rounds with a 25 ms pause each, about one second in all, give worker threads
        // time to post work that starts further services.
        for (int round = 0; round < 40; round++) {
            idleLoopers();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // (a screen may bind with the very intent it has just started)
                if (bindIntents.contains(new Intent.FilterComparison(intent)) || !delivered.add(intent))
                    continue;
                // Started intents are explicit here, so the component gives the service class.
                String type = intent.getComponent().getClassName();
                ServiceController<?> controller = services.get(type);
                // Services not set up by bindable are created on their first start.
                if (controller == null) {
                    controller = Robolectric.buildService(
                        Class.forName(type).asSubclass(Service.class), intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
                // Runs what onStartCommand posted before the next intent is taken.
                idleLoopers();
            }
            Thread.sleep(25);
        }
    }

    private static void idleLoopers()
    {
        // The main looper runs first, then every other looper, then the main looper again for what
        // the workers posted back.
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            try {
                // The main looper is idled before and after this loop, not inside it.
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            } catch (IllegalStateException quit) {
                // a worker's looper that has quit has nothing left to run
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static Bitmap draw(View decor)
    {
        // With the qualifiers w360dp-h640dp-xhdpi the density is 2, so the window is 720 by 1280
        // pixels.
        DisplayMetrics size = decor.getResources().getDisplayMetrics();
        int width = size.widthPixels, height = size.heightPixels;
        // EXACTLY specs make the decor fill the screen whatever its own layout params say.
        decor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean hasText(View view, String text)
    {
        // Searches depth-first and counts only TextViews that are shown; contentEquals compares
        // against any CharSequence, styled text included.
        if (view instanceof TextView && view.isShown()
            && text.contentEquals(((TextView)view).getText()))
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
