/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static status helpers can answer from any Context. The
 * playlist last loaded or expanded sits in a static field; expand and save both read it, and both
 * load and expand replace it. Cancel requests are caught in onStartCommand on the main thread,
 * where they mark the current loader or expander cancelled. The handler then notices the cancelled
 * flags and broadcasts an error carrying a CANCELLED status.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
	/**
	 * Every action this service accepts or broadcasts is this prefix followed by one of the action
	 * suffixes below, so receivers must match the full concatenated string.
	 */
	public static String getActionPrefix()
	{
		return "com.draderen.luisfonsiofflinealbums.Audio471013.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD_PLAYLIST = "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = "action.SAVE";
	private final static String ACTION_CANCEL_PLAYLIST = "action.CANCEL";
	public static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_EXTRA_FILENAME = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_EXTRA_STATUS = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.STATUS";
	
	private final static String EXTRA_MAX_AGE = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Requests and broadcasts share one file-name key, so a receiver reads it the same way it is
	 * sent.
	 */
	private final static String EXTRA_FILENAME = BROADCAST_EXTRA_FILENAME;
	private final static String EXTRA_FILES_ARRAYID = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_ARRAYID = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_ARRAYID = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_ARRAYID = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String PREFS_NAME = "com.draderen.luisfonsiofflinealbums.Audio471013.PlaylistManager";
	private final static String PREFS_PLAYLIST_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty,
	 * and so the static accessors can reach it.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS))
		{
			// The stored value is the enum constant's name as written by setStatus.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD_PLAYLIST,
				null,
				context,
				Audio471013_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

		return loadIntent;
	}
	
	public Audio471013_PlaylistManager()
	{
		super("Audio471013_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a pending or running load is marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			// Cancel is handled here because onHandleIntent runs queued intents in order, so a
			// cancel waiting in the queue would only run after the work it is meant to stop.
			if((getActionPrefix() + ACTION_CANCEL_PLAYLIST).equals(action))
			{
				cancelled = true;
				
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The intent is still passed on, so a cancel also reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if((getActionPrefix() + ACTION_LOAD_PLAYLIST).equals(action))
            {
            	// Status must be set before each broadcast, since the error and not-loaded
            	// broadcasts copy the current status into their extras.
            	setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// one day
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            	
        		Playlist playlist = null;
            	if(fileName != null && !"".equals(fileName))
            	{
            		playlist = loadPlaylist(fileName, maxAge);
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}

            	// Cancellation is checked first so a cancelled load reports CANCELLED_LOADING even
            	// if a playlist was read.
            	if(cancelled ||
            		(playlistFile != null && playlistFile.isCancelled()) ||
            		(playlistBuilder != null && playlistBuilder.isCancelled()))
        		{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
        		}
            	else if(playlist != null)
            	{
            		broadcastPlaylistLoaded(fileName, playlist);
            	}
            	else
            	{
            		// Reached for NOT_FOUND, STALE or ERROR_LOADING; the broadcast carries
            		// whichever status loadPlaylist set.
            		broadcastPlaylistNotLoaded(fileName);
            	}
            }
            else if((getActionPrefix() + ACTION_EXPAND_PLAYLIST).equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String playlistId = null;
            	Playlist playlist = null;
            	Playlist loadedPlaylist = getLoadedPlaylist();
            	if(loadedPlaylist != null)
            	{
            		playlistId = loadedPlaylist.id;

	            	int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAYID, 0);
	            	int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAYID, 0);
	            	int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAYID, 0);
	            	int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAYID, 0);
	            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving after expansion needs both a non-empty file name and the
	            	// SAVE_AFTER_EXPANDING flag.
	            	boolean saveOnceExpanded = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	            	if(cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, loadedPlaylist.id);
	            	}
	            	else if(loadedPlaylist != null)
	            	{
	            		Resources res = getResources();
	            		if(res != null)
	            		{
	            			playlistBuilder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
	            			if(playlistBuilder != null)
	            			{
	            				// Each of the four ids must name a string-array resource;
	            				// getStringArray throws Resources.NotFoundException otherwise,
	            				// including for the default 0.
	            				String[] files = res.getStringArray(filesArrayId);
	            				String[] titles = res.getStringArray(titlesArrayId);
	            				String[] descriptions = res.getStringArray(descriptionsArrayId);
	            				String[] trackTypes = res.getStringArray(trackTypesArrayId);
	            				
	            				// The expander's constructor takes only id and name, so the
	            				// remaining metadata is copied from the loaded playlist.
	            				playlistBuilder.description = loadedPlaylist.description;
	            				playlistBuilder.genre = loadedPlaylist.genre;
	            				playlistBuilder.author = loadedPlaylist.author;
	            				playlistBuilder.coverImage = loadedPlaylist.coverImage;
	
	            				playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
	
	            	if(playlistBuilder != null && playlistBuilder.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if(playlist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told before the broadcast, and broadcastPlaylistExpanded
	            		// replaces the static loaded playlist with the expanded one.
	            		AudioService.onPlaylistExpanded(playlist);
	            		broadcastPlaylistExpanded(playlist);
	            		
	            		if(saveOnceExpanded)
	            		{
	            			savePlaylist(playlist, fileName);
	            		}
	            	}
	            	else if(!cancelled)
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if((getActionPrefix() + ACTION_SAVE_PLAYLIST).equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist was last loaded or expanded; savePlaylist reports
            	// ERROR_SAVING when there is none.
            	Playlist playlist = getLoadedPlaylist();
            	savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if((getActionPrefix() + ACTION_CANCEL_PLAYLIST).equals(action))
            {
            	// Don't need to do anything here as cancelling only happens inside onStartCommand()
            }
        }
    }

	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		if(playlist == null || playlistFileName == null || "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
		}
		else
		{
	    	setStatus(PlaylistStatus.SAVING);

	    	// Kept in the field so onDestroy and a cancel request can see the running loader;
	    	// onDestroy leaves it alone while the status is SAVING.
	    	playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null)
			{
				boolean saved = true;
				try
				{
					playlistFile.save(this, playlistFileName);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					saved = false;
				}

				if(saved)
				{
					setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(playlistFileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(playlistFileName, null);
				}
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		
    	playlistFile = new Playlist.PlaylistLoader();
    	if(playlistFile != null)
    	{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.open(this, fileName);

		    	if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
		    	{
		    		long age = now - playlistFile.timestamp;
		    		// The file is accepted when maxAge is 0 or less, or when 0 <= age <= maxAge;
		    		// e.g. with one day allowed, a file written two hours ago is FRESH, while one
		    		// with a future timestamp has negative age and is STALE.
		    		if(maxAge <= 0 || !(age < 0 || age > maxAge))
		        	{
		        		// Only a FRESH read returns a playlist; stale, failed and cancelled opens
		        		// leave it null.
		        		playlist = playlistFile.readPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
		        	}
		    		else
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	}
		    	else if(playlistFile.hasFailed())
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			}
			catch(java.io.FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREFS_PLAYLIST_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// reads the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		
		if(fileName != null)
		{
			intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
	{
		if(playlist != null)
		{
	        Intent intent = new Intent();
			intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The static field is set before sending, so receivers calling getLoadedPlaylist see
			// this playlist.
			Audio471013_PlaylistManager.loadedPlaylist = playlist;
	
			intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
			intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String theFileName)
	{
        Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		intent.putExtra(BROADCAST_EXTRA_FILENAME, theFileName);
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
        Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(intent);
	}

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
    	if(playlist != null)
    	{
            Intent intent = new Intent();
    		intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		Audio471013_PlaylistManager.loadedPlaylist = playlist;
    		
    		intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
    		
    		broadcaster.sendBroadcast(intent);
    	}
    }
}
