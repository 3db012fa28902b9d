/*
 * Shows a list of audio tracks with player controls. Play, pause, stop and skip requests go to a
 * bound AudioService, and each track's download status is kept in step with a bound
 * AudioCacheService. The playlist is either built in place from resource arrays or, when those
 * arrays make it expandable, loaded from or expanded into a JSON file by a playlist manager
 * service that answers with local broadcasts. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so service fields are checked before use.
 * Shuffle and repeat choices are kept in shared preferences.
 */
package com.pelvitix.mariliamendoncaffline;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and as the item click and context menu
 * listener that refreshPlaylistView hands to PlaylistAdapter.
 */
public class Audio469221 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Each receiver is created and registered with localBroadcastManager in onStart, then
     * unregistered and reset to null in onStop, so a non-null field means the receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate. Every receiver registration and removal goes through it, so these
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created and executed each time the cache service connects, and cancelled in onStop so that
     * its per-item loop stops early.
     */
    private CacheSyncTask cacheTask;
    private CacheStatusTask cacheStatusTask;

    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its text views, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Kept so that updateTrackInfoViews can refill the already built track info dialog through
     * onPrepareDialog.
     */
    private Dialog trackInfoDialog;
    /**
     * Vertical scroll offset of the track info description. It is saved with the instance state
     * and reapplied after the dialog is laid out; showTrackInfo and clearTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2. A null or empty value hides the matching heading, line
     * and text view. All six are saved in onSaveInstanceState and restored in onCreate.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), and onPrepareDialog uses
     * it to pick a loader. It is cleared when loading finishes, fails or is cancelled. A non-null
     * value is saved with the instance state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Loader currently fetching track info, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl: a live stream whose URL equals this value skips the download and shows
     * empty stream info. It is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resource arrays describe a playlist that the manager service must load
     * or expand, rather than one built in place. It decides loading in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that was not opened from a notification. Whichever
     * of refreshPlaylistView and the player connection first finds both a playlist and the service
     * may play track 0, and clears this flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Set in onCreate. The methods that redraw the list call getAdapter on it directly, so it must
     * be set before they run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu item whose action view is expanded to show progress while the playlist expands.
     * It is null before the menu is built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed. onCreateOptionsMenu replays
     * that call once refreshMenuItem is found. The flag is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable and is saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. showTrackInfo sets it, and the
     * dialog's OK button and cancel clear it. It is saved so that onCreate can request the
     * playlist with a maximum age of 0 on recreation.
     */
    boolean showingTrackInfo;

    /**
     * Looked up lazily through findViewById and reset to null in onStop, so the next use finds the
     * view again in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to decide whether to refresh or blank the title, and is saved with the
     * instance state.
     */
    private String statusText;

    /**
     * -1 means not yet chosen. onCreate replaces it with AppResources.getDefaultIndex, and the
     * share fallbacks pass it to AppResources.getName.
     */
    int activityIndex = -1;

    private static boolean loggingEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the argument
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Sound type and playlist position of a set-as-sound request. They are kept across the
     * rationale dialog, the write settings screen and the permission callback. -1 in both means
     * nothing is pending, and the paths that finish or abandon a request reset both to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so each new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * accentColor colours the play, pause and skip buttons, the title and the time texts.
     * tintColor is the off colour of the shuffle and repeat indicators. applyToolbarTheme
     * recomputes both, and toolbarSwatchColor is the controls' background set in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor, accentColor = 0xDFFFFFFF, tintColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
     * set when bindService is called and cleared in onStop. onStart checks both so that it does
     * not bind the player connection again while a bind is pending or active.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Feature switches. The first four decide which context menu entries are added and acted on;
     * shareMenuEnabled decides whether the share options item stays in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The list shown in the RecyclerView. It is replaced by a loaded or expanded playlist, or by
     * the service's copy of the same playlist when the player connects, so the activity and the
     * service can share one object.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection is made. While it is null, the context menu cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Current phase of the paused-time blink. Each blinker run shows the time if this is true and
     * hides it if false, then flips the value.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables it posts, such as
     * the track info steps, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio469221_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). cancelListener runs only when the dialog is cancelled without pressing
     * a button.
     */
    private void showConfirmDialog(String msg,
        final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The stored preference wins. readSavedRepeatMode returns OFF when nothing is stored and
     * returns null only when no preferences object is available, so the playlist and service
     * fallbacks apply only in that case. For example, a fresh install yields OFF even if the
     * playlist was built with ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored preference first (SEQUENTIAL when unset), then the
     * playlist, then the service, and SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and colours it with accentColor. SEQUENTIAL
     * and any other value restore the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        int color;

        if (button != null) {

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is reshuffled first, so the service's playlist can copy its order
     * through syncShuffleOrder. The service playlist shuffles on its own only when there is no
     * activity playlist or the copy fails; that case can leave the list and the player in
     * different orders.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.syncShuffleOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Next come the indicator, the stored preference under PLAYLIST_MODE and an optional
        // toast. commit writes the preference to disk before returning.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        int color;

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the playlist, the repeat indicator and the
     * REPEAT_MODE preference. An optional toast reports the change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * type 1, 2 and 3 are the ringtone, notification and alarm requests; index is the playlist
     * position. Both are kept in fields because the permission result arrives in a later callback.
     */
    private void requestPermissionForSound(final int type, final int index)
    {
        // Stored before anything else, because the rationale dialog's listener and
        // onRequestPermissionsResult read these fields, not the method arguments.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        int perm = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, there are two paths. If the system advises a rationale, a
        // confirm dialog explains it and its OK button requests the permission with
        // pendingRequestCode as the request code. Otherwise the permission is requested at once
        // with type as the request code. Either way, onRequestPermissionsResult switches on that
        // code.
        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio469221.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request, so no stale type or index
                                // remains.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

        } else {
            // The permission is already held, so the sound is set right away and the pending
            // fields are cleared, since no callback will follow.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows an explanation first. OK opens the system screen for granting the write
     * settings right with request code 50, and onActivityResult resumes the request from the
     * stored fields when the user returns.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.pelvitix.mariliamendoncaffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, okListener, cancelListener);
    }

    /**
     * Returns true if the app can write to settings, or if Build.VERSION is less than Marshmallow.
     *
     * @return true if the app can write settings, or if Build.VERSION is less than Marshmallow
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as having telephony. A device whose phone type is
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false; this hides the ringtone entry
     * and refuses a ringtone request.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist is present, the position is valid,
     * the item is not a live stream, and telephony exists when the type is a ringtone. Each
     * failure shows its own toast. When all pass, the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(final int position, int sound)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = getRingtoneTypeName(sound);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == sound)  {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvitix.mariliamendoncaffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvitix.mariliamendoncaffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_TYPE", sound);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getRingtoneTypeName(sound);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts. setAsSound only passes
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list scroll position
     * uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pelvitix.mariliamendoncaffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when the key is absent, and null only when no preferences object exists. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Works like readSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row so restoreScrollPosition can return to it; when no row is
     * fully visible (NO_POSITION), it stores 0. The playlist's state name and current index are
     * written to the same file.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as this
     * one by isSamePlaylist. The seek bar, the play and pause buttons, the skip buttons and
     * AudioServiceReceiver act on the player only in that case.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use, with this activity as the click and context menu listener,
     * and afterwards only swaps its playlist. Then it restores the scroll position and consumes
     * any pending auto-play.
     */
    void refreshPlaylistView()
    {
        if (playlistView == null)
            return;

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469221);
            if (adapter != null)
                playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Auto-play waits until both the playlist and the service exist. Here a track starts only
        // if the service is stopped, or paused on another playlist, so playback in progress is not
        // interrupted. Example: autoPlayTrack 4 with the service paused on this playlist plays
        // nothing, yet autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;

            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the request
     * in progressWhenReady so that onCreateOptionsMenu can repeat it. The local variable shadows
     * the field until the last line.
     */
    private void showRefreshItem()
    {
        boolean progressWhenReady = true;
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Collapses the progress view and drops any deferred request to show it.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. onCreate passes 0 when track info is showing or pending, and one day
     * otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.action.LOAD", null,
            this, Audio469221_PlaylistManager.class);

        intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME",
            "Audio469221_playlist.json");
        intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist before the service
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.action.SAVE", null,
            this, Audio469221_PlaylistManager.class);

        intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME",
            "Audio469221_playlist.json");
        Audio469221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has only a name, an id, an update policy and the
     * current modes, and passes the ids of the four track resource arrays to expand.
     * SAVE_AFTER_EXPANDING also asks it to write the JSON file. The refresh progress stays visible
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls hideRefreshItem.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio469221_PlaylistManager.class);
        if (intent != null) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio469221/playlist_1";
            builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            Audio469221_PlaylistManager.setCurrentPlaylist(builder.build());

            intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio469221_track_files);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio469221_track_titles);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio469221_track_descriptions);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio469221_track_types);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME",
                "Audio469221_playlist.json");
            intent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

            startService(intent);

            showRefreshItem();
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();

                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service playlist with the new one. Equal contents skip the repositioning.
                // When the contents differ, only the same playlist by isSamePlaylist is carried
                // over; a different one leaves the service untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Starts from the service's index. If that index is -1 or no longer holds the
                    // service's current item, the new list is searched with indexOf and then by
                    // URI. Example: the service plays item X at index 3 and the new list holds X
                    // at index 5, so the new list's current index becomes 5.
                    int newPos = servicePlaylist.getCurrentIndex();

                    // Make sure both playlists point to the same item
                    if (newPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPos = newPlaylist.indexOf(currentItem);
                            if (newPos == -1)
                                newPos = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            newPos = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(newPos))
                        newPlaylist.setCurrentIndex(newPos);
                }

                // Restore the state from the player
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service had no playlist, so the new list is handed over in
            // that case too, with errorCount reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Looks the seek bar up again on each call. If the service plays this playlist, it enables the
     * bar, sets the maximum to the duration, shows the position and total time, and, while
     * playing, posts progressUpdater one second ahead. Otherwise it disables the bar, zeroes both
     * times, shows no_track and stops the blink.
     */
    private void updateSeekBarState()
    {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    progressBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when titleView is null (as after
                    // playTrack or onStop) or when only the no_track placeholder is shown. A
                    // message already on screen is otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current time and seek bar
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 with an empty bar.
                    if (position != -1) {
                        progressBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Post a delayed runnable to periodically update the progress bar
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while this playlist is the one playing. Whenever the service exists, the time
                // text follows the drag.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // The list is redrawn so that its rows are rebound against the stopped state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Re-posts itself one second later while the service reports playing, so the bar advances once
     * a second. The chain ends when playback stops, when the service is gone, or when onStop sets
     * progressBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {

                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }


                    if (audioService.isPlaying()) {
                        // Repeat the runnable in a second
                        progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * The buttons show playing only when the service plays this playlist, so a track playing from
     * another playlist leaves the play button visible. When both views exist, exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingCurrentPlaylist())
            playing = true;
        else
            playing = false;

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Stops the blinking and leaves the current time visible
    private void stopTimeBlink()
    {
        if (blinkHandler != null) {
            if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Toggles the current time's visibility while playback is paused
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            // Does nothing until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Returns false for the URL recorded in lastFailedUrl and true for any other non-null URL.
     * Example: with lastFailedUrl null, every non-null URL counts as new, so dialog 3 downloads
     * stream info for it.
     */
    private boolean isNewUrl(String url)
    {
        boolean newUrl = false;
        // A null url never counts as new.
        if (url != null && !url.equals(lastFailedUrl))
            newUrl = true;
        return newUrl;
    }

    /**
     * Returns false without a bound cache service or with a null or empty name. Otherwise the name
     * is resolved by cacheService.getFilePath and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each of these setters finds its view on first use and skips the text when the layout lacks
     * the view.
     */
    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Color.WHITE means no colour was supplied: the primary colour of the toolbar theme becomes
     * the accent, and if that theme attribute is missing, accentColor keeps its previous value.
     * Any other value becomes the accent directly. tintColor is a muted form of the accent taken
     * from the same theme, falling back to the accent itself.
     */
    private void applyToolbarTheme(int lightAccentColor)
    {
        // If no color was supplied, take it from the toolbar theme
        if (lightAccentColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                lightAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrap(this,
                    themeResId));
                accentColor = lightAccentColor;
            }
        } else {
            accentColor = lightAccentColor;
        }

        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getMutedColor(ThemeUtils.wrap(this,
                themeResId), accentColor);
        }

        // The accent goes on the play, pause and skip buttons, the title and both time texts. The
        // shuffle and repeat indicators get the tint until updateShuffleIndicator or
        // updateRepeatIndicator recolours them.
        ImageView img = findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView txt = findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(accentColor);

        txt = findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(accentColor);

        img = findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        txt = findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(accentColor);

    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache record with the files on
     * disk and, when the service is available, with its playback state. The activity field must be
     * set before execute, as cacheConnection does. It returns whether any record changed, so
     * onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio469221 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updatesMade = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Synchronize the cache status of each playlist item with the
                // downloaded files and the audio service
                boolean wifiAvailable = NetworkChecker.isWifiAvailable();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // Whether the service plays this playlist decides which item counts as
                    // current: the service's current item, or the placeholder from
                    // AudioItem.empty() when another playlist is playing.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem lastItem;
                    if (currentPlaylist)
                        lastItem = activity.audioService.getCurrentItem();
                    else
                        lastItem = AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Checked for each item, so cancel(true) from onStop ends the pass early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean currentItem = item.isSameAs(lastItem);

                            // Verify against the cache if the item is in the cache file
                            if (activity.cacheService.isAvailable(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                // Two markers can disagree: the downloaded flag and a DOWNLOADED
                                // status. validFile needs both wifiAvailable and the file on disk.
                                // A set flag without a valid file is cleared. A DOWNLOADED status
                                // without the flag sets the flag when the file is valid, and
                                // resets the status to NONE otherwise. Each correction counts as
                                // an update.
                                if (cacheItem.downloaded)
                                {
                                    boolean validFile = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);

                                    if (!validFile)
                                    {
                                        activity.cacheService.setItemFlag(path, false);
                                        updatesMade = true;
                                    }
                                }
                                else
                                {
                                    // Verify that the file exists if it's marked as downloaded.
                                    // If it's not, change the status to NONE.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean validFile = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);

                                        if (validFile)
                                            activity.cacheService.setItemFlag(path, true);
                                        else
                                            activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                                        updatesMade = true;
                                    }
                                }

                                // Queue the download of a queued item when the network is available
                                CacheItem.Status status = cacheItem.status;

                                // A QUEUED record starts its download when any network is
                                // available and the item is cacheable and not a live stream.
                                // Otherwise, a PLAYING or STREAMING record on an item that is not
                                // the service's current one becomes STOPPED; for example, after a
                                // track change the old row no longer shows as playing.
                                if (networkAvailable && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                // otherwise mark a playing or streaming item as STOPPED
                                // when it is not the current item
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                    (!currentPlaylist || !currentItem))
                                {
                                    activity.cacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                    updatesMade = true;
                                }
                            }

                            // For the current item, reflect the state of the audio service
                            if (currentPlaylist && currentItem)
                            {
                                // The current item mirrors the player: STREAMING or PLAYING while
                                // playing, depending on isStreaming, and PAUSED while paused. A
                                // stopped player leaves the status as set above.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(path, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(path, CacheItem.Status.PLAYING);
                                    updatesMade = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(path, CacheItem.Status.PAUSED);
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run and playback statuses are left
                    // unchanged.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;

                            // Verify against the cache if the item is in the cache file
                            if (activity.cacheService.isAvailable(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                if (cacheItem.downloaded)
                                {
                                    boolean validFile = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!validFile)
                                    {
                                        activity.cacheService.setItemFlag(path, false);
                                        updatesMade = true;
                                    }
                                }
                                else
                                {
                                    // Verify that the file exists if it's marked as downloaded.
                                    // If it's not, change the status to NONE.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean validFile = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);
                                        if (validFile)
                                            activity.cacheService.setItemFlag(path, true);
                                        else
                                            activity.cacheService.setItemStatus(path, CacheItem.Status.NONE);
                                        updatesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return Boolean.valueOf(updatesMade);
        }

        /**
         * Redraws the list only when the pass finished uncancelled and changed at least one
         * record.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated.booleanValue() && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the service's local broadcasts. Each one is ignored unless the service plays this
     * activity's playlist, so a player busy with another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.pelvitix.mariliamendoncaffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);

                // The state string must be the name of a State constant; valueOf throws otherwise.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    default:
                        break;
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops any
                        // blink, and rewinds the bar and time to 0:00 before the new track reports
                        // a position.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing rebuilds the seek bar from the service, which also restarts the
                    // once-a-second progressUpdater.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks until play, stop or preparing
                        // calls stopTimeBlink.
                        if (blinkHandler != null)
                            blinkHandler.start();

                        break;

                    case Stopped:
                        // Stopped rewinds the display and blanks the title, keeping the no_track
                        // placeholder if that is what is shown. The seek bar is looked up here
                        // because onStop may have cleared it.
                        if (progressBar == null)
                            progressBar = findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                }

                // Every state change rebinds the rows so that they reflect the new player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position arrives in the SEEK_POSITION extra (0 when missing) and moves
                    // both the bar and the time text. It needs a seek bar that was already looked
                    // up.
                    int position = intent.getIntExtra("com.pelvitix.mariliamendoncaffline.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }

                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the player is stopped
                // and the title is not the placeholder, which matches the blank title left by the
                // Stopped state.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String msg = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }

            if ("com.pelvitix.mariliamendoncaffline.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests started by
     * loadPlaylist, expandPlaylist and savePlaylist, plus its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. The service should follow the
                // new playlist only if it has none, or if it holds the playlist being replaced.
                boolean playerSynced = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playerSynced = true;
                }

                // The stored modes are applied to the loaded list, so any modes saved in the file
                // give way to the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFromFile = Audio469221_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After adopting the list, the service is synced, the rows and indicators are
                    // refreshed, the list is saved back, and the seek bar and pause blink are
                    // restored to the player's state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Re-save the playlist
                    savePlaylist();

                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBarState();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {

                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                }
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as a load but without re-saving, since the manager was
                // asked to save after expanding. The refresh progress is hidden even when no
                // playlist came back.
                boolean playerSynced = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playerSynced = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio469221_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is built afresh from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status needs handling here, to end the refresh progress.
                // A missing status is ignored, and valueOf throws on an unknown name.
                String statusString = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist position and the group id selects the action; an id of
     * -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as a system sound. Where writing system settings is not
            // yet allowed, the write settings step comes first, and onActivityResult continues to
            // the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestPermissionForSound(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestPermissionForSound(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestPermissionForSound(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                // Shares the long-pressed track's now playing text as plain text through
                // ACTION_SEND. A missing playlist or item shows a toast and sends nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem content = this.playlist.getItem(position);
                        if (content != null) {
                            String message = buildNowPlayingText(content);
                            // The app-name fallback only applies when the built message is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                    AppResources.getName(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // Track info: the item is remembered and progress dialog 3 is shown, then
                // onPrepareDialog starts the loader for it.
                if (this.playlist != null) {
                    AudioItem content = this.playlist.getItem(position);
                    if (content != null) {
                        pendingTrackInfoItem = content;
                        showDialog(3);
                    }
                }

                break;
            // Downloads a cacheable, non-live track and plays it when done. The play request is
            // wrapped in a PendingIntent for AudioService that carries the track index, playlist
            // id, manager prefix and title. It also carries a second PendingIntent that reloads
            // the saved playlist JSON file.
            case 11:
                if (this.playlist != null) {
                    AudioItem content = this.playlist.getItem(position);
                    boolean started = false;
                    if (content != null && content.isCacheable()) {
                        if (!content.type.isLiveStream()) {
                            // Create a PendingIntent that plays the item once it's downloaded
                            final int requestCode = UniqueIds.next();
                            Playlist playlist = this.playlist;
                            String title = content.title;

                            Intent playIntent = new Intent("com.pelvitix.mariliamendoncaffline.audio.action.PLAY", null,
                                this, AudioService.class);

                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469221_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TITLE", title);

                            // Add the PendingIntent that re-loads the playlist
                            final String filename = "Audio469221_playlist.json";
                            Intent loadIntent = Audio469221_PlaylistManager.createLoadIntent(this, filename);
                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(),
                                    loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                            if (pendingIntent != null) {
                                started = true;

                                // Without a bound cache service, the request goes to
                                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                                // Otherwise the bound service is called directly with the same
                                // PendingIntent.
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", content.uri);
                                    intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(intent);
                                } else {
                                    cacheService.download(content.uri, false,
                                        true, pendingIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    if (started) {
                        getAnalyticsEventName();

                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Downloads a cacheable, non-live track without playing it, through an intent or
            // through the bound service as above.
            case 12:
                if (this.playlist != null) {
                    AudioItem content = this.playlist.getItem(position);

                    if (content != null && content.isCacheable()) {
                        if (!content.type.isLiveStream()) {
                            final String fromUri = content.uri;

                            if (cacheService == null) {
                                Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", fromUri);
                                intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(fromUri);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem content = this.playlist.getItem(position);
                    if (content != null) {
                        cacheService.cancelDownload(content.uri);
                    }
                }
                break;
            // Both groups start the long-pressed track.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently on from this playlist.
            // They are sent as service intents, with errorCount reset and start-paused turned off.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {

                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {

                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The current track seeks to 0 and its cache value, stored under the playlist's cache
            // key, is set to 0. Any other track only gets its cache value reset, which needs the
            // cache service. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position));

                    boolean updated = false;
                    if (isCurrentTrack) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);

                        audioService.seekTo(0);
                        updated = true;

                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getCacheKey(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getCacheKey(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through a DELETE intent when the cache service is not
            // bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem content = this.playlist.getItem(position);
                    if (content != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", content.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(content.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Entries are added only for a valid position, with the position as the item id and the action
     * as the group id, so onContextItemSelected can decode both. The ringtone entry also requires
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Joins the title with the artist, album and info in parentheses, skipping empty parts, and
     * appends the URI for web links. Example: title "Song", artist "A", no album and info "B" give
     * "Song (A, B)". Without a title, the URI alone or an empty text is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {

            String title = item.title,
                artist = item.artist, album = item.album, shoutcast = item.info;
            final boolean haveArtist = (artist != null && artist.length() > 0),
                haveAlbum = (album != null && album.length() > 0),
                haveShoutcast = (shoutcast != null && shoutcast.length() > 0);

            if (haveArtist || haveAlbum || haveShoutcast) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum)
                        title += ", " + album;
                    if (haveShoutcast)
                        title += ", " + shoutcast;
                } else if (haveAlbum) {
                    title += album;

                    if (haveShoutcast)
                        title += ", " + shoutcast;
                } else if (haveShoutcast) {
                    title += shoutcast;
                }
                title += ")";
            }

            if (item.isWebLink()) {
                if (title.length() > 0)
                    title += " ";

                title += item.uri;
            }

            text = title;

        } else {
            if (item != null && item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the playlist, then reads the item from the adapter. Nothing is
     * sent unless the adapter has an item there and the service is known. The service gets this
     * playlist, a cleared error count and start-paused turned off before the play intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            item = (AudioItem)listAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStartPaused(false);

            // The service needs to be started separately because binding won't cause it to run
            // indefinitely.
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            startIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the cached title view makes the next setTrackTitle look the view up again, so
            // the title is written to the current layout.
            titleView = null;

            // When the player is not yet bound, it is bound with the play intent so that
            // onServiceConnected updates the controls. When it is bound, the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBarState();
        }
    }

    /**
     * The binder is a LocalBinder whose reference yields the service object inside this process.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((LocalBinder)binder).reference.get();
            serviceBound = true;

            updateSeekBarState();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            }

            // Reconciles the playlists. A service without tracks takes this playlist. A service
            // holding the same playlist keeps its copy, which the activity and the adapter then
            // adopt so that index and state are shared. A different playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Unlike in refreshPlaylistView, auto-play here starts whatever the service is
                // doing: the track from the intent first, otherwise track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, it selects the shared cache file, calls mergeAndDelete with the activity's own
     * cache file name, and starts a CacheSyncTask pass to reconcile the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((LocalBinder)service).reference.get();
            cacheBound = true;

            // Select the audio cache file used by this application.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio469221_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio469221.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };

    /**
     * Builds the controls and the list, restores the saved dialog and title state, decides
     * auto-play, and starts or waits for the playlist before applying colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469221_activity_title);

        // The controls layout is inflated into the stub. View.NO_ID makes the inflated root keep
        // its own id instead of receiving one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play, pause, skip, shuffle and repeat buttons all report to onClick; missing views
        // are skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Initialize the list view
        playlistView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
            activityIndex = AppResources.getDefaultIndex(this);

        // trackInfoPending is true when the dialog was showing or a fetch was under way at save
        // time. It makes the playlist load below use a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again at once; broadcasts or the service connection may
            // replace it later.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true, while a recreation (saved state present) or a
        // notification tap gives false, so the player is not restarted.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading or expanding, no new request is made. The pending
        // result then arrives through the receiver registered in onStart.
        boolean loadingPlaylist = Audio469221_PlaylistManager.isLoadingOrExpanding(this);

        // Load the playlist if it isn't already being loaded
        if (!loadingPlaylist) {
            // isExpandable inspects the track types and files arrays; its result decides between
            // the manager service and building the list in place.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio469221_track_types, R.array.Audio469221_track_files);
            if (playlistExpandable) {
                long maxAge;
                // Example: recreated with the dialog open gives a maximum age of 0; a normal start
                // gives one day.
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                else
                    maxAge = DateUtils.DAY_IN_MILLIS;

                needRefreshAction = true;
                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the stored modes and this class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio469221/playlist_1";
                Playlist.PlaylistBuilder builder2 = builder.fromResources(this,
                    R.array.Audio469221_track_files, R.array.Audio469221_track_titles,
                    R.array.Audio469221_track_descriptions, R.array.Audio469221_track_types);
                builder2.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.id = getClass().getName();
                playlist = builder2.build();

                refreshPlaylistView();
            }
        } else {
            // While a request is running, a fresh start recomputes the flags that would otherwise
            // come from saved state, and the progress view is shown if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio469221_track_types, R.array.Audio469221_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio469221_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the volume keys control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Color.WHITE makes applyToolbarTheme take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * When enabled, share is forced into the action bar with its icon; otherwise it is removed.
     * The refresh item stays only when needRefreshAction is set, and a deferred progress request
     * is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * A light colour of -1 means none; any other value paints the controls' background. The dark
     * colour becomes the accent, with Color.WHITE meaning fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightAccentColor, int darkAccentColor)
    {
        if (lightAccentColor != -1 ) {
            toolbarSwatchColor = lightAccentColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarTheme(darkAccentColor);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. Any
     * shuffle mode other than SEQUENTIAL checks the on entry, and any repeat mode other than
     * single or all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode in the submenu
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_on;

                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;

                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int subMenuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(subMenuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            // With a prepared player, the message is its now playing text unless that text is the
            // no_track placeholder, followed by the current item's URI for web links. Otherwise
            // the playlist's current item is described. An empty message falls back to the app
            // name.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    // Use the now playing text if there is one
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // Add the current item's URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        AppResources.getName(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            }
            break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            // The list position is saved before expanding, so refreshPlaylistView can return to it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist(); // calls showRefreshItem() at the end
                handled = true;

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
            }
            break;
            // The shuffle choices change the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat choices need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the list position on every pause so that a later restoreScrollPosition returns to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date. It is
     * re-expanded when the manager reports EXPANDED, and reloaded with a one-day maximum age when
     * the manager reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio469221_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reads the player type and binds the player with a START intent unless it is already bound or
     * binding. It then binds the cache service, registers the three receivers once, and refreshes
     * the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelvitix.mariliamendoncaffline.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each filter lists only the actions its receiver handles, with CATEGORY_DEFAULT added.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mariliamendoncaffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.mariliamendoncaffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, stops the blink and unregisters
     * the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio469221_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is undone too, so the next start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // The connection starts the blinking again on the next start when still paused.
        if (blinkHandler != null)
            blinkHandler.stop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views ends the progressUpdater chain at its next run, and makes the
        // next use look the views up again.
        titleView = null;
        progressBar = null;

        hideRefreshItem();
    }

    /**
     * Cancels a running track info fetch and drops the service reference before the base class
     * finishes destruction.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 come from requestPermissionForSound, and a grant sets the stored track
     * as the matching sound. A denial, or an empty result array from an interrupted request, does
     * nothing. The pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 comes from the write settings screen opened by
     * requestWriteSettingsPermission. On Marshmallow and later the right is checked again. If it
     * is now granted and a request is stored, the request continues with the storage permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {
        switch (requestCode) {
            case 50:
                boolean finishRequest = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (!canWriteSettings())
                        finishRequest = false;
                }

                if (finishRequest) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestPermissionForSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, or at 0 when there is no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {

            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio469221.this, audioService.getClass());

                    // Pick up the item from the playlist
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio469221.this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio469221.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist.
                // Otherwise they just move this playlist's current index and redraw, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio469221.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio469221.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio469221.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio469221.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dialog 2 is the track info view, built once and refilled by onPrepareDialog. Dialog 3 is the
     * indeterminate progress shown while the info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                trackInfoDialog = dialog;
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the loader and removes dialog 3, so the next
                // showDialog(3) builds a fresh one. Without a running loader, cancelling does
                // nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Runs before each display. For dialog 2 it fills the views from the track info fields; for
     * dialog 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while showingTrackInfo is set. The title falls back to
            // track_has_no_title. Every other section shows its heading, line and text when its
            // value is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;

                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading),
                    line = trackInfoView.findViewById(R.id.artist_line);

                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // description text has been laid out.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                AudioItem item = pendingTrackInfoItem;
                // Live streams fetch stream metadata with a Downloader, unless the URL matches
                // lastFailedUrl; in that case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio469221TrackLoadCallback callback =
                            new Audio469221TrackLoadCallback(this, item);

                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                } else {
                    // Other tracks are read from their file: assets through an AsyncFileLoader on
                    // an AssetFileDescriptor, anything else through an AsyncLoader on the URI.
                    pendingTrackInfoItem = item;
                    Audio469221TrackInfoCallback callback = new Audio469221TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AsyncFileLoader loader = new AsyncFileLoader(callback);
                        trackInfoTask = loader;

                        try {
                            AssetManager assets = getAssets();

                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist.folder;
                            String filePath = item.uri;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor afd = assets.openFd(filePath);
                            loader.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loader = null;
                            trackInfoTask = loader;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio469221TrackReadyRunnable(
                                    this, item));
                            }
                        }
                    } else {
                        AsyncLoader loader = new AsyncLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, Audio469221TrackErrorRunnable is posted.
                if (handler != null) {
                    handler.post(new Audio469221TrackErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Writes the dialog, track info, refresh and title state that onCreate reads back under the
     * same keys. The scroll offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Clears the loader fields at once. Then, on the main thread, it removes the progress dialog,
     * fills the track info fields and shows dialog 2. A non-empty result adds its stream title
     * below the item title and builds the status text from the server fields, one per line.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    if (result != null && result != DownloadResult.empty()) {
                        String br = System.getProperty("line.separator");

                        // Example: item title "Radio" and stream title "Song" give "Radio", two
                        // line separators, then "Song".
                        if (result.getStreamTitle().length() > 0) {
                            trackTitle = item.title + br + br + result.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A serverStatus other than 0 selects the online text, and 0 selects the
                        // offline text.
                        shoutcastInfo = getString((result.serverStatus != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        shoutcastInfo += br + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);

                        shoutcastInfo += br + getString(R.string.metadata_peak_listeners,
                            result.peakListeners);

                        shoutcastInfo += br + getString(R.string.metadata_max_listeners,
                            result.maxListeners);

                        shoutcastInfo += br + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    // Artist, album and year are cleared, the description comes from the item, and
                    // the dialog opens scrolled to the top.
                    trackShoutcast = shoutcastInfo;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields, so nothing of the previous track is shown with the next one,
     * and sends the info dialog back to its top.
     */
    void clearTrackInfo()
    {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info fields in the views of dialog 2, once it has been built.
     */
    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the views only while showingTrackInfo is true, so otherwise this
        // call has no visible effect.
        if (trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }
}
