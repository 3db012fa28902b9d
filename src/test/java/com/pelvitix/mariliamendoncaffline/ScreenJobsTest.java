/*
 * Robolectric tests that drive the two list screens as a user would: sharing, setting a track as
 * ringtone, notification or alarm sound, jumping to the current track beside the ad area, and how
 * AspectRatioImageView measures itself. setUp registers the media fixtures, starts StreamServer,
 * and hands the screens real AudioService and AudioCacheService binders. It also collects
 * SetRingtoneService's local broadcasts into results. Each test opens screens with open and picks
 * context-menu entries with contextItem. Ringtone requests are caught with nextRingtoneIntent and
 * replayed through the service by checkSoundSet. tearDown closes the screens, destroys every
 * service built here and stops the server.
 */
package com.pelvitix.mariliamendoncaffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pelvitix.mariliamendoncaffline.stubs.StreamServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Share, ringtone, go to current track with the ad area, and AspectRatioImageView, each through a
 * screen as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ScreenJobsTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every RINGTONE_SET or ERROR broadcast, in the order received; checkSoundSet reads only the
     * last one.
     */
    private final List<Intent> results = new ArrayList<>();
    /**
     * Services built by binder and checkSoundSet; tearDown destroys each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Screens built by open; tearDown closes each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // This runs before any screen opens, because the screens bind the services as they start.
        MediaFixtures.register();
        StreamServer.start();
        // The screens bind the player and the cache; each gets the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            binder(AudioService.class));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache binder is registered for this intent as well as its component, unlike the
        // player's, which is matched by component alone.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            binder(AudioCacheService.class));
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // The receiver sits on the local manager, so it only sees broadcasts sent through
        // LocalBroadcastManager. They are delivered on the main looper, which is why checkSoundSet
        // idles it before reading results.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        // Screens are closed before the services they are bound to are destroyed.
        for (ActivityController<?> screen : screens)
            screen.close();
        for (ServiceController<?> service : services)
            service.destroy();
        StreamServer.stop();
    }

    @Test
    public void sharesFromOptionsMenuAndTrackContextMenu()
    {
        // Nothing is playing nor chosen yet: the text names the screen.
        Activity songs = open(Audio469221.class);
        // clickMenuItem returns true only when the item exists and is handled.
        assertTrue(shadowOf(songs).clickMenuItem(R.id.share));
        assertEquals(songs.getString(R.string.listening_to, songs.getString(R.string.Audio469221_activity_title)),
            sharedText(songs));

        Activity radio = open(Audio469222.class);
        // Row 2 is the remote file and group 4 its share entry. The shared text is its title
        // followed by its URL.
        radio.onContextItemSelected(contextItem(radio, 2, 4));
        assertEquals(radio.getString(R.string.listening_to, "Downloaded Tune http://localhost:8469/files/track.wav"),
            sharedText(radio));
    }

    @Test
    public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public folders lie in the shared storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Activity radio = open(Audio469222.class);
        ShadowActivity shadowRadio = shadowOf(radio);
        // With write-settings access already allowed, the ringtone flow asks only for the storage
        // permission.
        allowWriteSettings(true);

        // Ringtone: the storage permission is asked for; refused, nothing is set.
        radio.onContextItemSelected(contextItem(radio, 0, 1));
        ShadowActivity.PermissionsRequest request = shadowRadio.getLastRequestedPermission();
        // The ringtone request uses request code 1.
        assertEquals(1, request.requestCode);
        answerPermission(radio, request, PackageManager.PERMISSION_DENIED);
        assertNull(nextRingtoneIntent());

        // Granted, the track is copied, registered and made the default ringtone.
        radio.onContextItemSelected(contextItem(radio, 0, 1));
        // The permission is granted on the application as well as in the answer, so a later check
        // of the permission agrees with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(radio, shadowRadio.getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        // Row 0 is the asset track06.wav, so the copy's name starts with track06 and the media row
        // has is_ringtone set.
        checkSoundSet(nextRingtoneIntent(), RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
            "track06", "is_ringtone");

        // Notification sound: write-settings access is asked for first, then the flow goes on.
        allowWriteSettings(false);
        // Row 1, group 2: the notification entry of the second asset. With access refused, a
        // dialog appears before anything else happens.
        radio.onContextItemSelected(contextItem(radio, 1, 2));
        AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler start the settings screen.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowRadio.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // Access is allowed before the result comes back, so the flow finds it granted on its
        // return.
        shadowRadio.receiveResult(settings.intent, Activity.RESULT_OK, null);
        checkSoundSet(nextRingtoneIntent(), RingtoneManager.TYPE_NOTIFICATION,
            Environment.DIRECTORY_NOTIFICATIONS, "track07", "is_notification");

        // Alarm from the remote file: it is downloaded from the server.
        radio.onContextItemSelected(contextItem(radio, 2, 3));
        checkSoundSet(nextRingtoneIntent(), RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
            "track", "is_alarm");

        // A live stream is refused.
        radio.onContextItemSelected(contextItem(radio, 3, 1));
        assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());
    }

    @Test
    public void goesToCurrentTrackAndShowsAdArea()
    {
        Activity radio = open(Audio469222.class);
        assertTrue(shadowOf(radio).clickMenuItem(R.id.goto_current_track));
        // Nothing has been played yet, so there is no current track to jump to.
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        ViewGroup ad = radio.findViewById(R.id.contentAdLayout);
        // The ad area holds exactly one TextView reading "Ad".
        assertEquals(1, ad.getChildCount());
        assertEquals("Ad", ((TextView)ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void aspectRatioImageViewFollowsAttributesAndReference()
    {
        Activity songs = open(Audio469221.class);
        FrameLayout reference = new FrameLayout(songs);
        // The id matches the referenceId attribute each image gets. middle sits inside the
        // reference, so every image added to it has the reference as an ancestor.
        reference.setId(R.id.scrollview);
        // The reference is never measured. Only these 400x300 layout params give it a size.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        LinearLayout middle = new LinearLayout(songs);
        reference.addView(middle);

        // Both sides follow the 200x100 drawable, bounded by half the reference's width.
        AspectRatioImageView both = image(songs, middle, "adjustWidth|adjustHeight", "0.5", "1");
        // Width 0.5 x 400 = 200. The drawable's 2:1 shape then gives a height of 200 / 2 = 100.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // Only the width follows the height, which is a third of the reference's.
        AspectRatioImageView width = image(songs, middle, "adjustHeight", "1", "0.3333334");
        // Height 0.3333334 x 300 ≈ 100. The 2:1 shape then gives a width of 100 x 2 = 200.
        assertEquals(200, width.getMeasuredWidth());

        // With both ratios at 1 the reference's own size bounds the view.
        AspectRatioImageView bounded = image(songs, middle, "adjustWidth|adjustHeight", "1", "1");
        // Width 1 x 400 = 400, so height is 400 / 2 = 200, which is within the reference's 300.
        assertEquals(400, bounded.getMeasuredWidth());
        assertEquals(200, bounded.getMeasuredHeight());
    }

    private AspectRatioImageView image(Activity activity, LinearLayout parent, String flags, String widthRatio,
        String heightRatio)
    {
        // The attributes are parsed through the view's two-argument constructor, as if inflated
        // from XML.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.flags, flags)
            .addAttribute(R.attr.widthRatio, widthRatio)
            .addAttribute(R.attr.heightRatio, heightRatio)
            .addAttribute(R.attr.referenceId, "@id/scrollview")
            .build());
        // The 200x100 intrinsic size gives the 2:1 shape the expected sizes above rely on.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Each call leaves only its own view in parent. Earlier views keep the sizes already
        // measured for them.
        parent.removeAllViews();
        parent.addView(view);
        // AT_MOST 1000 on both sides leaves more room than any expected size, so the result comes
        // from the ratios and the reference, not the spec.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view;
    }

    /** Runs the screen's request to the ringtone service and checks the sound that it set. */
    private void checkSoundSet(Intent intent, int type, String folder, String name, String column)
    {
        ServiceController<SetRingtoneService> service =
            Robolectric.buildService(SetRingtoneService.class, intent).create();
        services.add(service);
        // onHandleIntent is called directly, so the work runs synchronously on the test thread.
        // The idle then delivers the local broadcast it sent.
        service.get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        Intent result = results.get(results.size() - 1);
        // If the action is not RINGTONE_SET, the failure message is the service's ERROR_MESSAGE
        // extra.
        assertEquals(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET,
            result.getAction());

        // The default sound of the given type must point to a media row. Column 0 is the file
        // path, and column 1 is the flag for that type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, new String[] {"_data", column}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            // The copy must sit in the type's public folder, start with the source's name and be
            // longer than 44 bytes.
            assertTrue(file + " copied", file.getName().startsWith(name) && file.length() > 44);
            assertEquals(1, row.getInt(1));
        }
    }

    private <T extends Activity> T open(Class<T> type)
    {
        // setup takes the activity through create, start, resume and visible. The idle then runs
        // anything the screen posted, such as work done once its services are bound.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** The context-menu entry of a row in the given group, as a long press on the row builds it. */
    private static MenuItem contextItem(Activity activity, int position, int group)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is never laid out by itself. Measuring and laying it out at 360x600 creates the
        // row views that findViewHolderForAdapterPosition returns.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 600);
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The row's own context-menu handling fills the menu, as a long press would. Groups used
        // here: 1 ringtone, 2 notification, 3 alarm, 4 share.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // The first item in the group wins. A row without that group fails the test instead of
        // returning null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        throw new AssertionError("no entry " + group + " for row " + position);
    }

    private static String sharedText(Activity activity)
    {
        // This consumes the next started activity. When the screen wrapped its send intent in a
        // chooser, the inner intent is checked instead.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Intent nextRingtoneIntent()
    {
        Intent intent;
        // Each call drains started services up to the first SetRingtoneService intent, dropping
        // any others before it. It returns null once none are left, so a later call sees only
        // services started afterwards.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    /** The user's answer to the screen's permission request, delivered as the system does. */
    private static void answerPermission(Activity activity, ShadowActivity.PermissionsRequest request, int result)
    {
        // The results array holds a single entry, matching one requested permission.
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // The framework tags permission results with this marker and routes them to
        // onRequestPermissionsResult rather than onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, data);
    }

    private void allowWriteSettings(boolean allowed)
    {
        // Sets the WRITE_SETTINGS app-op for this process's uid and package. When not allowed, the
        // mode is MODE_ERRORED rather than MODE_IGNORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private IBinder binder(Class<? extends Service> type)
    {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.add(service);
        // The binder comes from onBind with a bare intent, whatever intent the screen later binds
        // with.
        return service.get().onBind(new Intent());
    }
}
