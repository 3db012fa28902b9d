package com.pelvitix.mariliamendoncaffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist the screens hand it, as a started and bound service.
 * Commands arrive as intents (START, PLAY, PAUSE, STOP, PREV, NEXT); every change goes out as a
 * local broadcast. While playing it runs in the foreground with a notification that opens the
 * screen of the playing list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String TAG = "AudioService";
    static final String PREFIX = "com.pelvitix.mariliamendoncaffline.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = PREFIX + "audio";
    /**
     * startForeground and notify both use this id, so the paused notification replaces the playing
     * one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 469221;

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static AudioService instance;

    /** Tracks that failed in a row; playback stops once every track of the list has failed. */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean startPaused;
    private boolean playingCachedFile;
    private String nowPlayingText = "";
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;

    // A PLAY request for a playlist the service does not hold waits here until its manager has
    // loaded it.
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private BroadcastReceiver loadFailedReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playerType = PodcastPreferences.getPlayerType(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared only if it still points here, so a newer service is not unset by an older one's
        // late onDestroy.
        if (instance == this)
            instance = null;
        // Unregisters the wait receiver, so the broadcast manager keeps no reference to a
        // destroyed service.
        dropPendingPlay();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or one with no action does nothing. START_NOT_STICKY means the system does
        // not restart the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;

        // Player type is sent as an ordinal. An out-of-range value is ignored and the current type
        // kept.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            if (type >= 0 && type < PlayerType.values().length)
                playerType = PlayerType.values()[type];
        }

        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Past the last track (repeat off) Next does nothing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.getCurrentIndex());
        }
        // ACTION_START (the screens' bind intent) only brings the service up.

        return START_NOT_STICKY;
    }

    private void play(Intent intent)
    {
        // -1 when absent. An invalid index falls back to the list's current one, else 0. With 5
        // tracks, index 7 plays the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A request for another list (from a finished download) waits until that list is loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }

        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index))
                index = 0;
        }

        // The track already in the player resumes when paused and goes on when playing.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            // Paused before preparing finished: clearing startPaused lets onPrepared start the
            // track. While playing or preparing, the request changes nothing.
            if (state == State.Paused) {
                if (prepared)
                    resume();
                else {
                    startPaused = false;
                    setState(State.Preparing);
                }
            }
            return;
        }

        startTrack(index);
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index)
    {
        // Only one request waits at a time. A newer one replaces the earlier one and its receiver.
        dropPendingPlay();
        pendingPlaylistId = playlistId;
        pendingIndex = index;

        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);

        // The manager's failure broadcasts end the wait.
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            // With prefix "p.", the actions are "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    dropPendingPlay();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
                // The wait stays open until takePlaylist receives the list or a failure broadcast
                // arrives.
                return;
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "playlist load intent cancelled", e);
            }
        }
        // With no load intent, or a cancelled one, nothing would end the wait, so it fails at
        // once.
        dropPendingPlay();
        broadcastError(getString(R.string.error_no_playlist));
    }

    private void dropPendingPlay()
    {
        pendingPlaylistId = null;
        pendingIndex = -1;
        // Nulled after unregistering, so calling this repeatedly is harmless.
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /**
     * Makes track {@code index} of the playlist current and prepares it; it starts once prepared
     * unless start-paused is set.
     */
    private void startTrack(int index)
    {
        // The old player is released first. Its late callbacks then fail the mp != player checks.
        releasePlayer();

        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        // TRACK_CHANGED goes out before the now-playing text and the Preparing state.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        setNowPlayingText(textOf(currentItem));
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Folder "songs" and uri "a.mp3" give "songs/a.mp3". A null or empty folder uses
                // the uri alone.
                String path = (folder == null || folder.length() == 0) ? currentItem.uri : folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // setDataSource has taken what it needs once it returns, so the descriptor is
                    // closed at once.
                    afd.close();
                }
            } else {
                // A download in the cache file the screens select plays from its file.
                AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
                String path = cache != null && cache.isCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "";
                // The cached path is used only if the file still exists; otherwise the uri
                // streams. This flag decides isStreaming().
                playingCachedFile = path.length() > 0 && new File(path).exists();
                player.setDataSource(playingCachedFile ? path : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + currentItem.uri, e);
            onTrackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Ignores a callback from a player already released.
        if (mp != player)
            return;

        prepared = true;
        // A successful prepare ends the run of failures.
        errorCount = 0;
        if (startPaused) {
            startPaused = false;
            setState(State.Paused);
        } else {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player)
            return;

        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
            onTrackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /** A track that cannot be played is skipped, until every track of the list has failed. */
    private void onTrackFailed()
    {
        // With 3 tracks, the first and second failures in a row skip ahead and the third stops.
        errorCount++;
        // Sent before advancing, while nowPlayingText still names the failed track.
        broadcastError(getString(R.string.error_unable_to_play, nowPlayingText));
        releasePlayer();

        // A failed track is skipped as by Next, also under repeat-one.
        if (playlist == null || errorCount >= playlist.size())
            stop();
        else
            advance(Playlist.AdvanceReason.MANUAL);
    }

    /** Moves on by the playlist's repeat and shuffle modes; past the end of the list it stops. */
    private void advance(Playlist.AdvanceReason reason)
    {
        // next returns false past the end of the list.
        if (playlist != null && playlist.next(reason))
            startTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    private void pause()
    {
        // In the Stopped or Paused state this does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // The track stays paused once prepared.
            startPaused = true;
            setState(State.Paused);
        }
    }

    private void resume()
    {
        player.start();
        setState(State.Playing);
    }

    private void stop()
    {
        dropPendingPlay();
        releasePlayer();
        // Nulled so getCurrentItem reports no track while stopped.
        currentItem = null;
        startPaused = false;
        setState(State.Stopped);
        // Ends the started service. A bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so position and duration read -1. prepared is true only
        // while player is non-null.
        prepared = false;
    }

    private void setState(State newState)
    {
        state = newState;
        // The list carries the state, so a copy handed over later keeps it.
        if (playlist != null)
            playlist.state = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);

        updateNotification();
    }

    private void setNowPlayingText(String text)
    {
        // Null becomes "", so broadcasts and the notification title never carry null.
        nowPlayingText = text != null ? text : "";

        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static String textOf(AudioItem item)
    {
        if (item == null)
            return "";
        if (item.title != null && item.title.length() > 0)
            return item.title;
        return item.uri != null ? item.uri : "";
    }

    /** Foreground with a notification while a track plays or prepares; a paused one keeps it. */
    private void updateNotification()
    {
        if (state == State.Stopped) {
            // Removes the notification as well as leaving the foreground.
            stopForeground(true);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOngoing(state != State.Paused);

        // The playlist id is the class name of the screen that shows it.
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent();
            open.setClassName(this, playlist.id);
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, refreshed to the
            // current list's screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification notification = builder.build();
        if (state == State.Paused) {
            // Paused leaves the foreground but keeps the notification, then re-posts it with the
            // pause icon under the same id.
            stopForeground(false);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** The item in the player (not necessarily the playlist's current one); null when stopped. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public State getState()
    {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    /** Playing from the network (a remote file or a live stream) rather than from the assets or the cache. */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public void seekTo(int position)
    {
        // A seek before preparing ends is ignored and broadcasts nothing.
        if (prepared) {
            player.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** When set, the next track that gets prepared waits paused instead of starting. */
    public void setStartPaused(boolean startPaused)
    {
        this.startPaused = startPaused;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /** A manager has loaded a playlist from its file. */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        handOver(playlist);
    }

    /** A manager has expanded a playlist. */
    public static void onPlaylistExpanded(final Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * The managers call from their worker threads; the running service takes the new copy on the
     * main thread: a pending PLAY for that list starts, and the copy of the list being played
     * replaces the old one, keeping the track in the player current.
     */
    private static void handOver(final Playlist playlist)
    {
        if (playlist == null)
            return;

        // Runs takePlaylist on the main thread, like the commands and player callbacks. instance
        // is read when the runnable runs, so a service destroyed meanwhile is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null)
                    service.takePlaylist(playlist);
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist)
    {
        // A pending PLAY for this list takes priority over updating the list being played.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            int index = pendingIndex;
            dropPendingPlay();

            playlist = newPlaylist;
            errorCount = 0;
            // Same fallback as play(): an invalid index uses the list's current one, else 0.
            if (!playlist.isValidIndex(index))
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            startTrack(index);
            return;
        }

        // An empty copy (the shell a manager expands into) is no copy of the list being played.
        if (playlist == null || newPlaylist == playlist || !playlist.isSamePlaylist(newPlaylist)
            || newPlaylist.size() == 0)
            return;

        if (currentItem != null) {
            // When no item matches, the uri alone is tried.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            // A copy without the track in the player is not the list being played.
            if (index == -1)
                return;
            newPlaylist.setCurrentIndex(index);
        }

        // The new copy takes over the player's state, as setState would have set it.
        newPlaylist.state = state;
        playlist = newPlaylist;
    }
}
