/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports outcomes through local broadcasts. A LOAD reads a saved file and,
 * unless it is older than the allowed age, makes it the shared static current playlist. An EXPAND
 * rebuilds the current playlist from string-array resources and may then save it, and a SAVE
 * writes the current playlist to a file. Status changes are kept both in a volatile field and in
 * private SharedPreferences, so static helpers can query progress without a service instance, and
 * error broadcasts carry that status. A CANCEL is intercepted in onStartCommand on the main
 * thread, where it flags the running loader or builder and stops the service.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one after another on a single background thread,
 * while onStartCommand and onDestroy run on the main thread; that split is why the fields both
 * sides touch are volatile.
 */
public class Audio469226_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast action name is built on this prefix, so receivers must register
	 * filters for the BROADCAST_ACTION_* names built from it.
	 */
	public static final String PACKAGE_PREFIX = "com.pelvitix.mariliamendoncaffline.Audio469226.PlaylistManager.";

	// extras use a prefix without the "Audio469226" part
	static final String EXTRA_PREFIX = "com.pelvitix.mariliamendoncaffline.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY.
	 */
	static final String PREFS_NAME = "com.pelvitix.mariliamendoncaffline.Audio469226.PlaylistManager";
	
	public static final String BROADCAST_ACTION_ERROR = PACKAGE_PREFIX+"broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	
	public static final String ACTION_LOAD = PACKAGE_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX+"action.EXPAND";
   	public static final String ACTION_SAVE = PACKAGE_PREFIX+"action.SAVE";
   	public static final String ACTION_CANCEL = PACKAGE_PREFIX+"action.CANCEL";

	/**
	 * One day: 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic before widening to
	 * long. It applies when a LOAD intent carries no age extra.
	 */
	static final long DEFAULT_MAX_PLAYLIST_AGE=24*60*60*1000;
	
	static final String STATUS_KEY =  "STATUS";

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Set only in onStartCommand on CANCEL and never cleared, so once set, a later LOAD handled by
	 * this instance reports cancellation, and so does a later EXPAND that has a current playlist.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Starts as UNKNOWN in each new instance. broadcastError and broadcastPlaylistNotLoaded send
	 * its name, so it must be set before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance and can be read through getCurrentPlaylist. EXPAND
	 * and SAVE take it as their input, and it is replaced by the loaded or expanded playlist just
	 * before the matching broadcast.
	 */
	private static Playlist currentPlaylist;
   	
	/**
	 * Convenience method for creating an {@link android.content.Intent Intent} representing
	 * a request for this service to load the {@link Playlist} file previously saved with
	 * the given filename.  The file is loaded asynchronously and a notification is
	 * broadcast upon completion.  In using this intent, the calling application should
	 * register intent receivers for the notifications (see {@link #getPackagePrefix()}).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio469226_PlaylistManager.class );
		intent.putExtra(EXTRA_FILENAME, filename);
		// force the playlist to be loaded
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// Because the max age is 0, loadPlaylist skips its staleness test; the test runs only when
		// maxAgeMillis is positive.
		return intent;
	}
   	
   	public Audio469226_PlaylistManager() {
		super("Audio469226_PlaylistManager");
	}
   	
   	/**
   	 * Load a playlist from the given file into a {@link Playlist} object.  This method
   	 * is synchronous, so it should never be called from the UI thread.
   	 * The <code>maxAgeMillis</code> parameter is used to determine whether the playlist
   	 * is suffiently fresh to be used, based on the given maximum age in milliseconds.
   	 */
   	private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
   		// load an existing playlist if it exists
   		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load from the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if(null != playlistLoader) {
   			try {
				long currentTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// An aborted or failed load leaves the playlist null; a failed one is ERROR_LOADING.
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasError())) {
					// The clock is read before open() so time spent reading the file does not
					// count toward the age. Example: maxAgeMillis 86400000 and a file stamped 25
					// hours earlier gives an age of 90000000, which is STALE.
					long age = currentTime-playlistLoader.savedAt;
					// A non-positive maxAgeMillis disables the check. A negative age, meaning a
					// save time later than now, counts as stale. A stale file is not read, so null
					// is returned and the caller broadcasts NOT_LOADED with status STALE.
					if ((0 < maxAgeMillis)   &&
						((0 > age) ||  (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is NOT_FOUND, kept apart from ERROR_LOADING; either one reaches
				// receivers as the status extra of the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
   		}
		return playlist;
	}
   	
   	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
   		SharedPreferences statusPrefs = context.getSharedPreferences(
   				PREFS_NAME,Context.MODE_PRIVATE);
   		if ((null != statusPrefs) && statusPrefs.contains(STATUS_KEY)) {
   			// The stored string must be a PlaylistStatus name, since valueOf throws
   			// IllegalArgumentException for any other value. Being static, this lets callers
   			// outside the service see the status a running instance last committed.
   			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
   		}
   		return status;
   	}
   	
	/**
     * Return the prefix to use on action and broadcast constants associated with {@link Intent intents}
     * that trigger operations of this {@link IntentService}. 
     */
    public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }
   	
   	/**
   	 * Save the given {@link Playlist playlist} with the given filename.  If the playlist
   	 * or the filename is missing, or saving fails, an error is broadcast instead.
   	 */
   	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist (for SAVE, no current playlist yet) or a null or empty filename fails
		// with ERROR_SAVING before any file access.
		if ((null == playlist)|| (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field, but onDestroy skips cancelling it while status is SAVING, so the
			// write runs to completion.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a readStatus call elsewhere in the process sees the
		// new value once this returns.
		putStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
   		SharedPreferences statusPrefs = getSharedPreferences(
   				PREFS_NAME,Context.MODE_PRIVATE);
   		if (null != statusPrefs) {
   			SharedPreferences.Editor editor = statusPrefs.edit();
   			if (null != editor) {
   				editor.putString(key, value.name());
   				editor.commit();
   			}
   		}
   	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out rather than sent, so receivers must allow either extra to be
		// absent.
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
		// save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because onCreate runs before any onStartCommand or onHandleIntent, and
		// every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// a save in progress is not aborted, so the saved playlist is not lost;
			// it is left to complete instead
			if ((null != playlistLoader) &&
				(playlistLoader.isRunning() || playlistLoader.isPaused())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The builder is cancelled whether it is still running or already done.
		if ((null != playlistExpander) &&
			(playlistExpander.isRunning() || playlistExpander.isDone())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
        		// The status stays LOADING for the whole load. A cancelled loader leaves it that
        		// way until the cancel branch below sets CANCELLED_LOADING.
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, the one-day default applies; createLoadIntent sends 0 to skip
        		// the age check.
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_PLAYLIST_AGE);
        		if ((null == filename) || ("".equals(filename))) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			playlist = loadPlaylist(filename, maxAgeMillis);
        			// Cancellation takes precedence over a result. The service-wide flag, the
        			// loader's own state or a builder cancelled earlier each report
        			// CANCELLED_LOADING, even when a playlist was read.
        			if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) ||
        				((null != playlistExpander) && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (null != playlist){
        				broadcastPlaylistLoaded(filename, playlist);
        			} else {
        				broadcastPlaylistNotLoaded(filename);
        			}
        		}
			}  else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist. With
        		// none, it goes to the outer else branch and broadcasts ERROR_EXPANDING with no
        		// id.
        		Playlist oldPlaylist = currentPlaylist;
         		String unexpandedId=null, expandedId=null;
        		if (null != oldPlaylist) {
        			unexpandedId = expandedId = oldPlaylist.id;
            		// Missing resource id extras default to 0, which names no resource, so
            		// getStringArray below would throw Resources.NotFoundException.
            		int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                 	String filename=intent.getStringExtra(EXTRA_FILENAME);
                	boolean saveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// Example: a null filename makes "".equals return false, so save is true
                	// whenever the flag is set, and savePlaylist then reports ERROR_SAVING. Only
                	// an empty string suppresses saving.
                	boolean save = ((!"".equals(filename)) &&
                					saveAfterExpanding);
                  	if (cancelled) {
                	     	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	  		broadcastError(null, oldPlaylist.id);
                	} else if (null == oldPlaylist){
                		playlist = null;
                	} else {
                		Resources res = this.getResources();
                		if (null == res) {
                			playlist = null;
                		} else {
                	        // Stored in the field so onStartCommand and onDestroy can reach it and
                	        // call cancel().
                	        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,oldPlaylist.title);
                	    	if (null != playlistExpander) {
                	    		String[] files = res.getStringArray(filesResId);
                	    		String[] titles = res.getStringArray(titlesResId);
                	    		String[] descriptions = res.getStringArray(descriptionsResId);
                	    		String[] trackTypes = res.getStringArray(trackTypesResId);
                		    	// Copy property values from the unexpanded playlist
                	    		playlistExpander.baseUrl = oldPlaylist.baseUrl;
                	    		playlistExpander.folder = oldPlaylist.folder;
                	    		playlistExpander.coverUrl = oldPlaylist.coverUrl;
                	    		playlistExpander.version = oldPlaylist.version;
                	    		// Add the files as tracks
                	    		playlist = playlistExpander.withItems(files, titles, descriptions, trackTypes).build();
                	    	}
                		}
                	}
	                // The builder's own cancelled state is checked first, so a build cancelled
	                // partway through reports CANCELLED_EXPANDING even if it returned a playlist.
	                if ((null != playlistExpander) && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, expandedId);
                	} else if (null != playlist) {
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlist);
                		// broadcastPlaylistExpanded also makes the result the current playlist, so
                		// later SAVE intents write the expanded list.
                		broadcastPlaylistExpanded(playlist);
                		if (save) {
	                		savePlaylist(playlist, filename);
                		}
                	} else if (!cancelled) { // a cancel was reported above
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, unexpandedId);
                	}
               } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
               }
			}  else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again; a null currentPlaylist makes it report
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		playlist = currentPlaylist;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
          	} else if (ACTION_CANCEL.equals(action)) {
        		// cancellation is handled in onStartCommand
        	}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the current playlist is swapped in before receivers are notified.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND as set
		// by loadPlaylist.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while an earlier intent is still inside onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				

				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Requests the stop, after which onDestroy cancels any loader or builder still
				// active.
				stopSelf();
			}
		}
    	// The superclass still queues the CANCEL intent; onHandleIntent receives it later and does
    	// nothing with it.
    	return super.onStartCommand(intent, flags, startId);
	}

}
