/*
 * Runs playlist loading, expansion and saving as a background service that handles one queued
 * intent at a time. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents and follow progress
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static status queries can be answered without a service instance. The
 * last loaded or expanded playlist is kept in a static field; EXPAND and SAVE act on it, so it has
 * to be set by a prior LOAD or setCurrentPlaylist. A CANCEL intent is acted on at once on the
 * calling thread, and the worker checks the cancel flag between steps.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469224_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static so that it outlives each service instance, which stops once its queue is empty; later
	 * EXPAND and SAVE intents read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio469224_PlaylistManager() {
		super("Audio469224_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * a saved playlist is never reported as stale.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
			"com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.LOAD", null, context, Audio469224_PlaylistManager.class
		);
		intent.putExtra(
			"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", filename
		);
		intent.putExtra(
			"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
		);
		return intent;
	}
	
	/**
	 * The stored value is the enum name that writeStatus writes, and valueOf turns it back into
	 * the constant; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		android.content.SharedPreferences preferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		preferences = contextWrapper.getSharedPreferences(
			PREFS_NAME, android.content.Context.MODE_PRIVATE
		);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
				preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}
	
	/**
	 * Returns the preferences file name with a trailing dot appended.
	 */
	public static String getPreferencesName() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component while the service is idle or not running.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so destroying the service does not
		// cut a save short; only a running or paused load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPaused()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isDone()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ("com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		String action, filename;
		if ("com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.LOAD".equals(
			action = intent.getAction()
		)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			filename = intent.getStringExtra(
				"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME"
			);
			// An empty or missing filename ends at once with ERROR_LOADING, and no loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Defaults to one day when no maximum age is given
			playlist = loadPlaylist(
				filename, intent.getLongExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS
				)
			);
			// The cancel flag is checked before the loader and expander states, because a CANCEL
			// can arrive after loadPlaylist has already returned a playlist.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if ((loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.broadcast.PLAYLIST_LOADED"
					);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
						"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", filename
					);
					broadcastIntent.putExtra(
						"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id
					);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.STATUS", status.name()
				);
				broadcastIntent.putExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", filename
				);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.EXPAND"
			.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			if ((playlist = currentPlaylist) != null) {
				final String playlistId;
				playlistId = playlist.id;
				final Resources resources;
				String[] files, titles, descriptions, trackTypes;
				// All four ids default to 0, so the caller must supply each one as a string-array
				// resource for getStringArray to succeed.
				final int filesResId = intent.getIntExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILES_RES_ID", 0
				);
				final int titlesResId = intent.getIntExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TITLES_RES_ID", 0
				);
				final int descriptionsResId = intent.getIntExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
				);
				final int trackTypesResId = intent.getIntExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
				);
				filename = intent.getStringExtra(
					"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME"
				);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					"".equals(filename)
						? false
						: intent.getBooleanExtra(
							"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
						);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				} else if (playlist != null && (resources = getResources()) != null) {
					// The builder copies the base URL, folder, cover URL and version from the
					// current playlist, so the expanded result keeps the same id and source
					// location and only gains the items read from the resource arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.baseUrl = playlist.baseUrl;
						expander.folder = playlist.folder;
						expander.coverUrl = playlist.coverUrl;
						expander.version = playlist.version;
						playlist = expander
							.withItems(files, titles, descriptions, trackTypes)
							.build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A CANCEL that arrives while build() runs is seen through the builder, and
				// CANCELLED_EXPANDING is reported with the id taken before expansion.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist; receivers of the broadcast get its id.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id
						);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) { // a cancel was reported above
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Expanding needs a playlist that was loaded or set earlier; without one the error
				// broadcast carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.SAVE"
			.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(
				"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME"
			);
			// Saves whatever playlist is current; when none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The timestamp is taken before open(), so the age measures from the start of this
				// call. Example: with a one-day limit (86,400,000 ms) and savedAt 25 hours
				// earlier, the age is 90,000,000 ms, which gives STALE and a null playlist. A
				// negative age, meaning savedAt lies in the future, is also treated as stale.
				final long timestamp = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled without an error, the status stays LOADING and null
				// is returned; onHandleIntent then sees the cancelled loader and reports
				// CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = timestamp - loader.savedAt;
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field, so onDestroy and CANCEL act
			// on this writer; onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Must be called before any broadcast, because broadcastError and the not-loaded broadcast
	 * read the status field for their STATUS extra.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}
	
	/**
	 * The filename and id extras are added only when they are non-null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.broadcast.ERROR"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.STATUS", status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
				"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", filename
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.PLAYLIST_ID", playlistId
			);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.pelvitix.mariliamendoncaffline.Audio469224.PlaylistManager.broadcast.PLAYLIST_SAVED"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME", filename
		);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously. That is acceptable here because writeStatus is only called
	 * from the worker thread, and it means readStatus sees the new value as soon as setStatus
	 * returns.
	 */
	private void writeStatus(final String key, final PlaylistStatus status) {
		android.content.SharedPreferences sharedPreferences;
		sharedPreferences = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			android.content.SharedPreferences.Editor editor;
			if ((editor = sharedPreferences.edit()) != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
