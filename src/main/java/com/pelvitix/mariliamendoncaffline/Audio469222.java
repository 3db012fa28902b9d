package com.pelvitix.mariliamendoncaffline;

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
import android.support.v4.content.LocalBroadcastManager;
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

import com.pelvitix.mariliamendoncaffline.Playlist.RepeatMode;
import com.pelvitix.mariliamendoncaffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself implements the click listener for the control buttons and the row click and
 * row context-menu listeners that PlaylistAdapter calls, so all three kinds of input come back to
 * methods of this class.
 */
public class Audio469222 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {
    private static boolean loadDeferred = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared against the no_track string to decide whether a real
     * title is on screen.
     */
    private String statusText;
    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position, so both need it set first.
     */
    private View trackInfoView;
    /**
     * The built info dialog, held so updateTrackInfoViews can refill it without going through
     * showDialog again.
     */
    private Dialog trackInfoDialog;
    /**
     * Refresh menu item, kept only while needRefresh holds; null when the item was removed or the
     * menu is not built yet, in which case the refresh spinner cannot be shown directly.
     */
    private MenuItem refreshItem;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than read
     * directly; it decides how onCreate, onRestart and onStop treat the list.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner then, and starting or stopping it clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action belongs in the menu; set together with playlistExpandable and
     * restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * -1 means not yet resolved; onCreate then fills in the default index from AppResources, which
     * the share fallback uses to name this screen.
     */
    int activityIndex = -1;

    /**
     * Fields of the track info dialog, filled by showTrackInfoFields or clearTrackInfo, written to
     * and read back from the instance state so an open dialog survives recreation, and rendered by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so a recreated activity
     * knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running loader for the info dialog; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel set it false so it is
     * not shown again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Url compared by isNewUrl before a live item's page is downloaded. Declared volatile so a
     * write from another thread is seen by the main thread; it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation started each time the cache service connects; cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last status-bar color from onToolbarSwatchReady, applied as the background of the controls
     * bar.
     */
    private int swatchColor;

    /**
     * Set when onStart or playTrackAt calls bindService, and reset only in onStop. onStart skips
     * binding while either flag is set, which keeps to one binding at a time.
     */
    private boolean bindingInProgress = false;
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrackAt reads it to
     * decide whether it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Whether the cache service binding is active; onStart binds only when it is false and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private boolean retainingInstance;

    private Playlist playlist;
    private CacheStatusTask pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkState = false;
    /**
     * Request to play the first track once both the playlist and the service exist. onCreate sets
     * it only for a fresh launch that did not come from a notification, and it is cleared after
     * the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; used to move
     * dialog changes out of the callback that is running.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Starting color for the control icons until applyToolbarColors replaces it from the theme or
     * the toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queuing another.
     */
    private Toast toast = null;
    /**
     * These three flags, with shareEnabled, gate the ringtone, notification, alarm and share
     * entries of the row context menu and the handling of those choices; they start true and this
     * class never changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Puts Share in the toolbar as an icon; when false the share menu item is removed.
     */
    private boolean shareAsAction = true;
    /**
     * Muted color for the shuffle and repeat indicators when they are off; same starting value as
     * activeColor until applyToolbarColors derives it.
     */
    private int inactiveColor = -536870913;
    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles
     * as the permission request code, and pendingTrackIndex holds the row; both return to -1 once
     * the request is granted, refused or dismissed.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It takes precedence over
     * autoPlayPending and is consumed on first use.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    // Toggles the elapsed-time label on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag flips after each run, so runs alternate: with blinkState false the
                // label is hidden and the flag becomes true, so the next run shows it again.
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469222_activity_title); //$NON-NLS-1$
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives the player's local broadcasts and mirrors them in the controls. It acts only while
     * the service holds this screen's list, so a service playing another list leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.pelvitix.mariliamendoncaffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. The sender must always
                // supply one of the AudioService.State names.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button, and resets the bar and
                    // elapsed time to the start, since the new track has no position yet.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                        break;
                    // Stopped zeroes the progress and shows play. The title is blanked unless it
                    // is the no_track text, which stays as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(""); //$NON-NLS-1$
                        break;
                    // Playing lets updateSeekBar set the duration and start the one-second
                    // progressUpdater again.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and makes the elapsed time blink; the bar keeps the
                    // position where playback stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change redraws the list. recyclerView
                // is found in onCreate and used here without a null check.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pelvitix.mariliamendoncaffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position drives both the bar and, formatted by TimeFormatter, the
                // elapsed-time label.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.pelvitix.mariliamendoncaffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelvitix.mariliamendoncaffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing title falls back to no_track. When the service is stopped
                // and a real title is showing, the new text is blanked instead, matching the
                // Stopped case above.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = ""; //$NON-NLS-1$
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.pelvitix.mariliamendoncaffline.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the message; a broadcast without a message
                // changes nothing.
                final String errorMessage = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone error broadcasts; its handler is
     * empty, so those broadcasts change nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's replies to the load, expand and save requests this activity
     * sends, swapping in the list the manager prepared and keeping the service in step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is captured before playlist is replaced below, because isSamePlaylist must
                // compare against the list that was on screen. A service with no list counts as
                // playing this one, so it adopts the loaded list.
                final boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and copied onto the new list, so a loaded file
                // does not override the user's current shuffle and repeat settings.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static getter, not in the intent; a
                // null result leaves the current list in place.
                final Playlist loadedPlaylist = Audio469222_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the new list's current track and state with the service before the
                    // adapter redraws it.
                    syncPlaylistWithService(playlist);
                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list goes straight back through savePlaylist, which also stores
                    // it as the manager's current list.
                    savePlaylist();
                    // Only a service that had no list or had this same list is given the new one,
                    // so playback of another screen's list is not replaced.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list shows the blinking time, as it does after
                    // binding.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.State.Paused)
                        startTimeBlink();
                }
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without a save, since expandPlaylist already
                // asked the manager to save after expanding.
                final boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio469222_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded list arrived.
                stopRefreshAnimation();
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; valueOf throws for a name PlaylistStatus lacks, and
                // only ERROR_EXPANDING needs handling here, to stop the spinner.
                final String statusString = intent.getStringExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. On connect it shares this screen's list with the service or
     * adopts the service's copy, refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is a LocalBinder whose reference yields the service; the code allows that
            // to be null and checks audioService before using it, though serviceBound is set
            // either way.
            audioService = (AudioService)((LocalBinder)service).reference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Blink the elapsed time while playback is paused.
                if (audioService.getState() == AudioService.State.Paused)
                    startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one takes this list, starting unpaused with
                // its error count reset.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setStartPaused(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                // An explicit track from the intent wins over the generic request; e.g.
                // AutoPlayTrack 4 plays row 4 and clears both requests, while autoPlayPending
                // alone plays row 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn last, after the list and service are settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each connect also starts a fresh CacheSyncTask, which needs
     * the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).reference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own file name is passed
            // to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat"); //$NON-NLS-1$
            audioCacheService.mergeAndDelete("Audio469222_cache.dat"); //$NON-NLS-1$
            // The task gets the activity through its field before execute, since doInBackground
            // reads the list and both services from it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio469222.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The cache binding is gone, so the next onStart binds it again.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Builds the share line for one item: the title, then any of album, artist and year in
     * brackets, then the url for web links, all wrapped in the listening_to format. E.g. title T,
     * no album, artist A and year Y give "T (A, Y)" before formatting.
     */
    private String buildShareText(final AudioItem item) {
        String shareText = ""; //$NON-NLS-1$
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.info;
                // Each detail counts only when non-null and non-empty; the year comes from the
                // item's info field.
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                shareText = title;

                // The bracket opens only when at least one detail exists, and commas sit between
                // the details present, never before the first.
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " ("; //$NON-NLS-1$

                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist)
                            shareText += ", " + artist; //$NON-NLS-1$
                        if (hasYear)
                            shareText += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasArtist) {
                        shareText += artist;
                        if (hasYear)
                            shareText += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasYear)
                        shareText += year;

                    shareText += ")"; //$NON-NLS-1$
                }

                // Web-link items carry their url, placed after the text with a space between.
                if (item.isWebLink()) {
                    if (shareText.length() > 0)
                        shareText += " " + item.uri; //$NON-NLS-1$
                    else
                        shareText = item.uri;
                }
            }
            else {
                // Without a title the url alone is used; an item with neither leaves the text
                // empty before formatting.
                final String url = item.uri;
                if (url != null && url.length() > 0)
                    shareText = item.uri;
            }
        }
        // Even an empty text goes through listening_to, so the result always holds that format's
        // fixed part.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Sets a track as a system sound after checking storage write permission. The sound type, 1
     * ringtone, 2 notification or 3 alarm, is stored with the row and also used as the permission
     * request code, so onRequestPermissionsResult can route the answer.
     */
    private void setSoundWithPermission(final int soundType, final int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees a rationale; OK then asks for the
            // permission, and any other choice drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Requested with pendingSoundType as the code, which holds the
                                    // soundType stored on entry.
                                    ActivityCompat.requestPermissions(Audio469222.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                    break;
                                // showConfirmDialog passes this one listener to both buttons, so
                                // which tells them apart.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                    }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The first request needs no rationale. The method returns here and the work resumes
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            return;
        }
        // With permission present the sound is set at once; types other than 1, 2 and 3 do
        // nothing.
        switch (soundType) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been fully handled, so it is cleared.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Polls the service once a second while it plays. Each run posts at most one further run, and
     * stops posting once the service is no longer playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // -1 is the service's no-position value; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON file, with maxAge in milliseconds
     * as the oldest copy to accept; e.g. onCreate passes DateUtils.DAY_IN_MILLIS, 86,400,000. The
     * receiver registered in onStart listens for the manager's loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.action.LOAD", null, this, Audio469222_PlaylistManager.class);
        loadIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", "Audio469222_playlist.json");
        loadIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Handles the control buttons. Play, pause and stop go through intents to the service;
     * previous and next only move the local selection when the service is not holding this list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this list to the service and starts it at the list's current index;
                // without a bound service the tap does nothing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        // With no list the index falls back to 0.
                        final int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list it changes the track; otherwise only the
                    // highlighted row moves, and without a list a toast reports it.
                    if (isCurrentPlaylistPlaying()) {
                        final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        // MANUAL tells the list the move came from the user rather than from the
                        // end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // Shuffle toggles between the two modes and shows a toast naming the new one.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, one step per tap.
                    final RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the screen, restores track info and title state, reads the autoplay request, then
     * either starts a load of the saved playlist or builds the list straight from the resource
     * arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469222_activity_title);

        // The controls come from a ViewStub; with NO_ID as inflated id the inflated view keeps the
        // id from its own layout. A null inflate result hides the stub.
        final ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Play and pause views are cached in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView must exist in audio_main; later code calls getAdapter on it without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
            activityIndex = AppResources.getDefaultIndex(this);

        // gettingTrackInfo marks that the info dialog was open or an info fetch was running before
        // recreation; it changes the maxAge of the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
            statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Autoplay runs only on a fresh launch: a saved state means a recreation, which must
            // not restart playback, and a launch from the notification must not either.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
            if (intent.getBooleanExtra("fromNotification", false)) //$NON-NLS-1$
                autoPlayPending = false;
            else
                autoPlayPending = savedInstanceState == null;
        }
        else
            autoPlayPending = savedInstanceState == null;

        // When the manager is not already loading, the expandable check decides between loading
        // the saved file and building the list in place.
        if (!Audio469222_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469222_track_types, R.array.Audio469222_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved version of the playlist.
                final long maxAge = (!showingTrackInfo && !gettingTrackInfo) ?
                                    DateUtils.DAY_IN_MILLIS : 0L;
                // maxAge is one day normally and 0 while track info is involved, e.g. after a
                // recreation with dialog 2 open.
                loadPlaylist(maxAge);
            }
            else {
                // Not expandable: the list is built from the four resource arrays with the current
                // modes, and its id is this class name.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio469222/playlist_2"; //$NON-NLS-1$
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                                 R.array.Audio469222_track_files,
                                                 R.array.Audio469222_track_titles,
                                                 R.array.Audio469222_track_descriptions,
                                                 R.array.Audio469222_track_types);
                resourceBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        }
        else {
            // The manager is already loading: the flags are recomputed only on a fresh start,
            // since a recreation restored them, and the spinner resumes if an expand is running.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio469222_track_types, R.array.Audio469222_track_files);
            if (Audio469222_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Get display orientation.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColors to take the primary color of the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is the cancelable "getting track info" spinner, 2 the
     * track info view. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 3: {
                final ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the spinner cancels the running loader and removes dialog 3, so the
                // next request builds a fresh one.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2: {
                // The inflated view is kept in trackInfoView; onPrepareDialog fills it each time
                // dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Closing the dialog either way clears showingTrackInfo, so it is not
                            // shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                trackInfoDialog = dialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share becomes a toolbar icon when shareAsAction holds, and Refresh
     * stays only when needRefresh holds, starting its spinner if one was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            final MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is set or cleared here, so the spinner calls always refer to the menu that
        // currently exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate when the base class reports
     * a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle choices leave processed false, so the base class also
     * receives them; repeat choices count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The scroll position is saved first, because the expanded list replaces the adapter's
            // data and updateList then restores the saved row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share: {
                String shareText = ""; //$NON-NLS-1$
                // The playing track is preferred. Otherwise the selected playlist row is used.
                // When both give nothing, the text names this screen (its activity label) through
                // the listening_to format.
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0)
                            shareText += " "; //$NON-NLS-1$
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildShareText(currentItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppResources.getName(this, activityIndex));

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain"); //$NON-NLS-1$
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
            } break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before they show. For 2 it writes each track info field into its
     * view; for 3 it starts the loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Views are filled only while the dialog is meant to show and its layout exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows track_has_no_title instead.
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                         trackInfoTitle : getString(R.string.track_has_no_title));

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each detail section, artist, album, year, stream info and description,
                    // follows one rule: heading, divider and text are visible when the text is
                    // non-empty, and all three are gone otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description set above
                                // has been laid out, returning the dialog to the saved
                                // trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the info task that matches the item type. Live items download
                // the page only when its url differs from lastFailedUrl. Asset items open from the
                // playlist folder. Other items load from their url.
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewUrl(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            // Live items go through Downloader with the load callback, which
                            // receives the downloaded stream page.
                            final Audio469222TrackLoadCallback callback = new Audio469222TrackLoadCallback(this, item);
                            final Downloader downloader = new Downloader(callback);
                            infoTask = downloader;
                            downloader.execute(new String[]{ item.uri });
                        }
                        else {
                            // The page is unchanged, so show the track info without downloading it again.
                            showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // Asset items open from the app's assets, other items load from their url;
                        // both use the info callback.
                        final Audio469222TrackInfoCallback callback = new Audio469222TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            final AsyncFileLoader loader = new AsyncFileLoader(callback);
                            infoTask = loader;
                            try {
                                String pathToOpen = item.uri;
                                // The playlist folder prefixes the asset path; e.g. folder
                                // "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or
                                // empty folder leaves "a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder)) //$NON-NLS-1$
                                    pathToOpen = playlist.folder + "/" + pathToOpen; //$NON-NLS-1$
                                loader.execute(new AssetFileDescriptor[]{ getAssets().openFd(pathToOpen) });
                            }
                            catch (final IOException e) {
                                // When the asset cannot be opened, the fetch is dropped and the
                                // dialog shows the item with no extra data.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                            }
                        }
                        else {
                            final AsyncLoader loader = new AsyncLoader(callback);
                            infoTask = loader;
                            loader.execute(new String[]{ item.uri });
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a pending item there is nothing to load, so the spinner is
                            // removed; posted because the dialog is still being prepared.
                            removeDialog(3);
                        }
                    });
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; an unexpected
     * repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case OFF:         id = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:   id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  id = R.id.repeat_mode_all;    break;
                    default:          id = R.id.repeat_mode_off;    break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setSoundWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A grant sets the stored row as that sound; a refusal or empty result
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here in every case, granted or not, including codes passed on
        // to the base class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After coming back from stopped, an expandable list follows the manager's status: an expanded
     * list is expanded again, a saved one reloaded if no older than a day; any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio469222_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, pending fetch, title and refresh flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
        outState.putString("LastBad7Html", lastFailedUrl); //$NON-NLS-1$
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
        // The dialog's scroll position is read live only while it shows; otherwise no scroll value
        // is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady); //$NON-NLS-1$
        outState.putBoolean("NeedRefreshAction", needRefresh); //$NON-NLS-1$
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
        outState.putString("StatusText", statusText); //$NON-NLS-1$
    }

    /**
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible; onStop undoes each step, and the null and flag checks keep repeated calls from
     * doubling anything.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The player is bound with its START action intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent startIntent = new Intent("com.pelvitix.mariliamendoncaffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The player receiver listens for state, title, position, track and error broadcasts,
            // delivered within this app through LocalBroadcastManager.
            final IntentFilter filter = new IntentFilter("com.pelvitix.mariliamendoncaffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.mariliamendoncaffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Controls are synced at once, without waiting for the service to connect.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache task, unbinds both services,
     * stops the blink and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving.
        if (playlistExpandable && !Audio469222_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is undone too, so the next start binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // The connection starts the blinking again on the next start when still paused.
        if (blinker != null)
            blinker.stop();

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are set to null after unregistering, because onStart registers again only when
        // they are null.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With the view references cleared, the next updateSeekBar looks them up again, and a null
        // trackTitleView makes it rewrite the title from the service.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Row taps play the row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, so onContextItemSelected needs nothing else to act.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // A missing item drops the Track info entry and uses the generic title, but the sound
            // and share entries are still offered.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices that report a phone type.
            if (ringtoneEnabled && hasPhone())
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
     * Runs the action named by the group id on the row whose position is the item id. Groups 1 to
     * 6 come from onCreateItemContextMenu; groups 11 to 19 are cache and playback actions on a
     * row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int group = item.getGroupId();
            switch (group) {
                // Track info: storing the item and calling showDialog(3) leads to onPrepareDialog,
                // which starts the loader.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Sound actions first need the write-settings permission, then storage
                        // permission through setSoundWithPermission.
                        if (canWriteSettings())
                            setSoundWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppResources.getName(this, activityIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain"); //$NON-NLS-1$
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Download and then play: the service play intent is wrapped in a PendingIntent
                // that goes to the cache service with the download; only cacheable, non-live items
                // qualify.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from UniqueIds, so a
                            // later request does not match and reuse an earlier PendingIntent with
                            // the same action.
                            final int playIntentId = UniqueIds.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.pelvitix.mariliamendoncaffline.audio.action.PLAY",
                                                                 null, this, AudioService.class);
                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio469222_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TITLE", title);

                            // A PendingIntent for loading this screen's playlist file travels
                            // inside the play intent.
                            final Intent loadIntent = Audio469222_PlaylistManager.buildLoadIntent(this, "Audio469222_playlist.json");
                            playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                            final PendingIntent autoplayIntent = PendingIntent.getService(this,
                                                                                          playIntentId,
                                                                                          playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same url and autoplay request.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    final Intent downloadIntent = new Intent("com.pelvitix.mariliamendoncaffline.AudioCache.action.DOWNLOAD",
                                                                             null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only, with no autoplay, directly or through a DOWNLOAD intent when
                // unbound.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent(
                                                                         "com.pelvitix.mariliamendoncaffline.AudioCache.action.DOWNLOAD",
                                                                         null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                                audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;
                case 13: {
                    // Stop the download.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the row is the current track of the service's list.
                case 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                              null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setStartPaused(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                                             null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Restart from the beginning: the current track of this list seeks to 0 and the
                // row's stored cache value is set to 0; for another row only the stored value
                // changes.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean dataSetChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemValue(playlist.getCacheKey(index), 0);
                            dataSetChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getCacheKey(index), 0);
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent when unbound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent cacheIntent = new Intent(
                                                                      "com.pelvitix.mariliamendoncaffline.AudioCache.action.DELETE",
                                                                      null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                                audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the item as consumed; an item id of -1 goes to the base
            // class.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A status color of -1 means none; otherwise it colors the controls bar. The toolbar color, or
     * -1 for the theme color, becomes the control icon color.
     */
    @Override
    protected void onToolbarSwatchReady(final int statusColor, final int toolbarColor) {
        if (statusColor != -1) {
            swatchColor = statusColor;
            final LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True for a url other than the last failed one. A null url is never counted as new.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the service builds
     * it, exists.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the info fields from the item and any stream result. A null result or the
     * DownloadResult.empty() value keeps the plain title and no stream block; a real result adds
     * the stream title under the track title and lists status, listeners, peak, maximum and
     * bitrate.
     */
    private void showTrackInfoFields(final AudioItem item, final DownloadResult resultInfo) {
        String shoutcastInfo;
        String trackTitle;
        if (resultInfo != null && resultInfo != DownloadResult.empty()) {
            final String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
            final String metadata = resultInfo.getStreamTitle();
            if (metadata.length() > 0)
                trackTitle = item.title + newLine + newLine + metadata;
            else
                trackTitle = item.title;
            // serverStatus 0 reads as offline, any other value as online.
            shoutcastInfo = getString(resultInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                      resultInfo.currentListeners, resultInfo.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, resultInfo.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, resultInfo.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, resultInfo.bitrate);
        }
        else {
            trackTitle = item.title;
            shoutcastInfo = ""; //$NON-NLS-1$
        }
        trackInfoTitle = trackTitle;
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blank on this path, so their sections stay hidden.
        trackInfoArtist = ""; //$NON-NLS-1$
        trackInfoAlbum = ""; //$NON-NLS-1$
        trackInfoYear = ""; //$NON-NLS-1$
        trackInfoDescription = item.description;
    }

    /**
     * Finishes an info fetch: the task and pending item are cleared at once, and the dialog swap
     * runs in a runnable posted to handler, which removes the spinner, fills the fields, scrolls
     * to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult resultInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfoFields(item, resultInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
    }

    /**
     * Empties the track info fields, so nothing of the previous track is shown with the next one,
     * and sends the info dialog back to its top.
     */
    void clearTrackInfo() {
        trackInfoTitle = ""; //$NON-NLS-1$
        trackInfoArtist = ""; //$NON-NLS-1$
        trackInfoAlbum = ""; //$NON-NLS-1$
        trackInfoYear = ""; //$NON-NLS-1$
        trackInfoShoutcast = ""; //$NON-NLS-1$
        trackInfoDescription = ""; //$NON-NLS-1$
        trackInfoScrollY = 0;
    }

    /**
     * Shows the track info fields in the views of dialog 2, once it has been built.
     */
    void updateTrackInfoViews() {
        if (trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, redraws the indicator,
     * stores the mode and optionally shows a toast. Turning shuffle on reshuffles; turning it off
     * only changes the mode field.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastOnMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist as well unless it holds
                // the same tracks as the activity's playlist.
                final boolean shuffleService = playlist == null ||
                                               !serviceList.syncShuffleOrder(playlist);
                if (shuffleService)
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place before the toast
                // shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
        if (toastOnMessage != null && toastOnMessage.length() > 0)
            showToast(toastOnMessage);
    }

    /**
     * The stored preference wins. Because loadShuffleMode falls back to SEQUENTIAL when the key is
     * absent, the list and service are consulted only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order for repeat: preference, else list, else service, else OFF; the stored default is
     * OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The service is told through its setter and the list through its field, then the indicator
     * and preference follow.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastOnMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
        if (toastOnMessage != null && toastOnMessage.length() > 0)
            showToast(toastOnMessage);
    }

    /**
     * A fixed file name, unlike getPreferences in saveListState, which is keyed by the activity
     * class; the shuffle and repeat mode names are stored here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pelvitix.mariliamendoncaffline.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
    }

    /**
     * valueOf throws when the stored text is not a ShuffleMode name.
     */
    private ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()); //$NON-NLS-1$
            return ShuffleMode.valueOf(name);
        }
        return null;
    }

    private RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()); //$NON-NLS-1$
            return RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * Shows an OK/Cancel dialog. The same listener gets both buttons and tells them apart by
     * which; a back press or outside tap reaches cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener yesListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
          .setPositiveButton(android.R.string.ok, yesListener)
          .setNegativeButton(android.R.string.cancel, yesListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * Before VERSION_CODES.M the write-settings permission is assumed present, so true is
     * returned; from M on Settings.System.canWrite answers.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; its
     * result comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int soundType, final int index) {
        pendingSoundType = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent promptIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            promptIntent.setData(Uri.parse("package:com.pelvitix.mariliamendoncaffline")); //$NON-NLS-1$
                            startActivityForResult(promptIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Code 50 is the write-settings screen. The permission is read again rather than taken from
     * resultCode; when granted and a request is pending it continues with the storage check,
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the row index saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * True when the device reports a phone type; a missing telephony manager also counts as a
     * phone, so only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhone() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setTrackAsSound refuses to run unless this returns true.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's state name
     * and current index, in this activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index); //$NON-NLS-1$

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name()); //$NON-NLS-1$
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's list, whether it is playing, paused or stopped; it
     * says nothing about sound being played.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without a menu yet the request is remembered in progressWhenReady, which onCreateOptionsMenu
     * picks up.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.collapseActionView();
        progressWhenReady = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Starts an expansion: a new list with this screen's name, id, update policy and modes is
     * stored as the manager's current list, then the manager gets the four resource arrays and the
     * file name with a request to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * expand error arrives.
     */
    private void expandPlaylist() {
        final Intent expandServiceIntent = new Intent("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.action.EXPAND",
                                                      null, getApplicationContext(), Audio469222_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio469222/playlist_2"; //$NON-NLS-1$
        builder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio469222_PlaylistManager.setCurrentPlaylist(builder.build());
        expandServiceIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469222_track_files);
        expandServiceIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469222_track_titles);
        expandServiceIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469222_track_descriptions);
        expandServiceIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469222_track_types);
        expandServiceIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", "Audio469222_playlist.json");
        expandServiceIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandServiceIntent);
        startRefreshAnimation();
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the latest
     * title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void startTimeBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Acts only once the time view is known; after stopping it forces the label visible, since the
     * blink may have left it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike updateSeekBar this keeps any held seek bar, looking it up only when none is held.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00"); //$NON-NLS-1$
    }

    /**
     * Hands a row to SetRingtoneService as the given RingtoneManager type, with the playlist
     * folder. Missing storage, list or item, a live stream, or a ringtone on a device without a
     * phone each end in a toast instead.
     */
    private void setTrackAsSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                                            playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.pelvitix.mariliamendoncaffline.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.pelvitix.mariliamendoncaffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startIntent.putExtra("com.pelvitix.mariliamendoncaffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(startIntent);
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types handled here are valid; e.g. TYPE_ALARM gives
     * alarm_sound, any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        final int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameResId);
    }

    /**
     * Asks the manager to save the current list to the JSON file. The list itself goes through
     * setCurrentPlaylist, as the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.pelvitix.mariliamendoncaffline.Audio469222.PlaylistManager.action.SAVE",
                                             null, this, Audio469222_PlaylistManager.class);
        saveIntent.putExtra("com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", "Audio469222_playlist.json");
        Audio469222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Syncs bar, time labels, title and buttons with the service. When the service holds this list
     * the bar is enabled and set from its duration and position; otherwise everything resets to
     * 0:00 and no_track.
     */
    private void updateSeekBar() {
        // The bar is looked up on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is known or it still reads no_track, so
                    // a status or error text already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                                                  statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int pos = audioService.getPosition();
                    String posString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posString = "0:00"; //$NON-NLS-1$
                    }
                    setCurrentTimeText(posString);

                    // -1 means an unknown duration and shows 0:00.
                    final int duration = audioService.getDuration();
                    String durationString;
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    else {
                        durationString = "0:00"; //$NON-NLS-1$
                    }
                    setTotalTimeText(durationString);

                    // While playing, the one-second progress polling starts here.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is set on each call; a drag seeks the service only while it holds
                // this list, and the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00"); //$NON-NLS-1$
                setTotalTimeText("0:00"); //$NON-NLS-1$
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn so none keeps a playing mark.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this list.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the muted color; SHUFFLE keeps the
     * current icon and gets the active color.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon muted, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Text views are looked up once and then kept until onStop clears the title view.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Plays one row: the list's current index moves first, then the service gets the list and a
     * play intent for the row. Nothing is played when the adapter has no item there or no service
     * is bound.
     */
    private void playTrackAt(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setStartPaused(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.pelvitix.mariliamendoncaffline.extra.TRACK_INDEX", index);
                startService(playIntent);
                // The title view is cleared so the next updateSeekBar rewrites the title from the
                // service.
                trackTitleView = null;
                // Without a binding it binds with the play intent and syncs in onServiceConnected;
                // when bound the controls sync right away.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's primary color when it is -1,
     * and derives inactiveColor as its muted version. Play, pause, previous, next and the labels
     * take the active color; shuffle and repeat start muted until their indicators are redrawn.
     */
    void applyToolbarColors(final int activeElementColor) {
        if (activeElementColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context themedContext = ThemeUtils.wrap(this, toolbarTheme);
                activeColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else
            activeColor = activeElementColor;
        // Without a toolbar theme the muted color stays equal to the active one.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context themedContext = ThemeUtils.wrap(this, toolbarTheme);
            inactiveColor = ThemeUtils.getMutedColor(themedContext, activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Aligns a freshly loaded list with the service's, then hands it over. When the contents
     * differ but it is the same list, the current index follows the service's current item.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if (audioService == null || playlist == null)
            return;

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.trace();
            // Equal contents need no index work; a different list leaves everything untouched and
            // the service keeps its own list.
            if (!servicePlaylist.contentEquals(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;
                // Sync the current track.
                int index = servicePlaylist.getCurrentIndex();
                // If the service's current track can't be matched by position,
                // look it up in the activity's playlist...
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    // ...first by item, then by its URL.
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1)
                            index = playlist.indexOfUri(currentItem.uri);
                    }
                }
                // E.g. service index 3 holds X while the service plays Y; Y is found at row 5, by
                // item or by url, and row 5 becomes current. An index still at -1 is checked with
                // isValidIndex before use.
                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }
            // Keep the player state.
            playlist.state = audioService.getState();
        }

        // Reached with a null service playlist as well, so a service that holds nothing adopts
        // this list. errorCount is reset to 0 whenever a list is handed over.
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
    }

    /**
     * Puts the list into the adapter, creating it on first use, restores the scroll, then runs a
     * pending autoplay once a service is bound. Without a service the requests stay for
     * onServiceConnected.
     */
    void updateList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio469222));
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or when it is paused
                // on another list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrackAt(autoPlayTrack);
                // An explicit track is consumed after one check even when playback was not
                // started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrentPlaylist))
                    playTrackAt(0);
            }
            else
                return;
            // Reached after either autoplay check, so the generic request also ends after one try.
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles the cache service's record for each row with the files on disk, the network and
     * the player, on a background thread. It returns a Boolean telling onPostExecute whether rows
     * must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469222 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist playlist = activity.playlist;
            boolean dataSetChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count only with Wi-Fi, and queued downloads restart only with some
                // network.
                final boolean allowCached = NetworkChecker.isWifiAvailable();
                final boolean allowQueued = NetworkChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    final boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, the comparison item is
                    // AudioItem.empty(), so sameTrack only matters for this list.
                    final AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String url = item.uri;
                        final boolean sameTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isAvailable(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A record flagged downloaded loses the flag when its file is missing
                            // or Wi-Fi is off; a DOWNLOADED status without the flag gains it when
                            // the file is there, or resets to NONE.
                            if (cacheItem.downloaded) {
                                if (!(allowCached && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    dataSetChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (allowCached && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                dataSetChanged = true;
                            }

                            final CacheItem.Status state = cacheItem.status;
                            if (allowQueued && state == CacheItem.Status.QUEUED) {
                                // Restart the download of a queued item.
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) &&
                                     (!currentPlaylist || !sameTrack)) {
                                // Reset an item marked as playing or streaming if it isn't the current track.
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                dataSetChanged = true;
                            }
                        }

                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves the record
                        // as it was.
                        if (currentPlaylist && sameTrack) {
                            final CacheItem.Status state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.Status.STREAMING;
                                else
                                    state = CacheItem.Status.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                state = CacheItem.Status.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(url, state);
                            dataSetChanged = true;
                        }
                    }
                }
                else {
                    // Without a player only the downloaded flag and DOWNLOADED status are checked,
                    // with the same rules as in the branch above.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String url = item.uri;
                        if (!activity.audioCacheService.isAvailable(url))
                            continue;

                        final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            if (allowCached && activity.cachedFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemFlag(url, false);
                        }
                        else {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                continue;
                            if (allowCached && activity.cachedFileExists(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(url, true);
                            else
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                        }
                        dataSetChanged = true;
                    }
                }
            }

            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean dataSetChanged = (Boolean)result;
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
