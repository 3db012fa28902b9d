/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to a
 * volatile field and to shared preferences, so other components can poll it through readStatus,
 * isBusy and the other static checks. Load and expand store their result in the static
 * currentPlaylist, which later expand and save intents read, so one of them or setCurrentPlaylist
 * must run first. A cancel intent is acted on in onStartCommand on the main thread by flagging the
 * loader or builder the worker is using.
 */
package com.pelvitix.mariliamendoncaffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469219_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; the loader field holds a reader during a load and a writer during a
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Set by a cancel intent; load and expand results that follow are then reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Sent in error and not-loaded broadcasts, so setStatus has to come before those calls.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX = "com.pelvitix.mariliamendoncaffline.Audio469219.PlaylistManager.";
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mariliamendoncaffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	public Audio469219_PlaylistManager() 
	{
		super("Audio469219_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{	
		super.onCreate();
		
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{	
		// The loader field also holds the writer during a save, which this check leaves running.
		if(status != PlaylistStatus.SAVING) // skip cancelling while saving the playlist
		{
			if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPaused()))
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isDone()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running load or
	 * expand at once instead of waiting behind it; super still queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				stopSelf(); // stop service right away
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Persisted first so isBusy reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 to skip the
				// age check.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// A cancel from the service flag or from either worker object overrides the
					// result, even a successful read.
					if(!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled()))
					{
						if(playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
						else
							broadcastPlaylistNotLoaded(filename);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The expansion starts from the playlist left by an earlier load, expand or
				// setCurrentPlaylist.
				Playlist playlist = Audio469219_PlaylistManager.currentPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.id;
					
					// Each id must name a string array, since all four are fetched; a missing
					// extra gives 0, which names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					
					// An empty filename turns the save off; a null one keeps it, and savePlaylist
					// then reports ERROR_SAVING.
					if("".equals(filename)) saveAfterExpanding = false;
					
					Playlist expandedPlaylist = null;
					
					if(cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if(playlist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// Stored in the field before building so a cancel from
								// onStartCommand can reach it while build runs.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if(playlistExpander != null)
								{
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									// The base url, folder, cover url and version carry over from
									// the current playlist; only the tracks come from the resource
									// arrays.
									playlistExpander.baseUrl = playlist.baseUrl;
									playlistExpander.folder = playlist.folder;
									playlistExpander.coverUrl = playlist.coverUrl;
									playlistExpander.version = playlist.version;
									
									expandedPlaylist = playlistExpander.withItems(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A builder cancel wins over any result, so a playlist built just before the
					// cancel is dropped.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist first, and currentPlaylist is
							// replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded one.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if(expandedPlaylist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcaster.sendBroadcast(i);
							}
							
							// The save runs on the same worker thread, moving the status from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else if(!cancelled) // a cancel was reported above
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * open makes savedAt available before read, so the age check can reject a file without reading
	 * its items; null comes back with STALE, NOT_FOUND or ERROR_LOADING set when a step rejects
	 * the file, and AudioService hears of a fresh playlist before onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				
				// If the loader was cancelled during open, the status stays LOADING here and
				// onHandleIntent then sets CANCELLED_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					// Example: now 5,000,000 ms and savedAt 3,000,000 give age 2,000,000, fresh
					// under the one-day 86,400,000; a savedAt later than now gives a negative age,
					// which counts as stale.
					long filePlaylistAge = currentTime - playlistLoader.savedAt;
					
					// a max age of 0 or less disables the age check
					if(maxAgeMilliseconds > 0 && (filePlaylistAge < 0 || filePlaylistAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist; // null
					}
					
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException fnfe)
			{
				// A missing file leads onHandleIntent to send PLAYLIST_NOT_LOADED carrying
				// NOT_FOUND, not an error broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Writes through a loader wrapping the playlist; a null playlist, a null or empty filename or
	 * a write IOException ends as ERROR_SAVING with an error broadcast, success as SAVED with a
	 * saved broadcast. The parameter shadows the static currentPlaylist.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename)
	{
		boolean error = false;
		
		if(currentPlaylist == null || filename == null || "".equals(filename)) error = true;
		
		if(!error)
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					error = true;
				}
			}
			else
			{
				return;
			}
		}
	
		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Intent createLoadIntent(Context context, String defaultPlaylistFileName)
	{
		Intent intent = new Intent(Audio469219_PlaylistManager.ACTION_LOAD, null, context, Audio469219_PlaylistManager.class);

		intent.putExtra(Audio469219_PlaylistManager.EXTRA_FILENAME, defaultPlaylistFileName);
		intent.putExtra(Audio469219_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age check
		
		return intent;
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		String prefsName = ACTION_PREFIX;
		// The preferences file is the action prefix without its trailing dot; readStatus derives
		// the same name, so the two must stay in step.
		prefsName = prefsName.substring(0, prefsName.lastIndexOf("."));
		SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; the stored text is the enum constant name
	 * written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		String prefsName = ACTION_PREFIX;
		prefsName = prefsName.substring(0, prefsName.lastIndexOf("."));
		SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if(settings != null)
		{
			String keyName = "STATUS";
			if(settings.contains(keyName))
			{
				playlistStatus = PlaylistStatus.valueOf(settings.getString(keyName, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}
	
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// SAVING does not count here; isSavingOrExpanding covers it.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Carries the current status so receivers can tell cancel, missing input and failure apart;
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) 
			i.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null) 
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcaster.sendBroadcast(i);
	}
	
	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue drains,
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, this.status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		// currentPlaylist is set before sending so receivers reading it get this playlist; a null
		// playlist sends nothing.
		if(playlist != null)
		{
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			localBroadcaster.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcaster.sendBroadcast(i);
	}
}
