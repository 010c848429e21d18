/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding helpers
 * can read progress from any context. LOAD reads a file into the static currentPlaylist. EXPAND
 * builds a new playlist from currentPlaylist plus four string-array resources and may then save
 * it, and SAVE writes currentPlaylist to a file. A CANCEL intent is handled on the main thread in
 * onStartCommand, where it flags and stops the loader or expander the worker may be running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Queued intents are handled one at a time in arrival order, so the loader and expander fields
 * hold the helpers of the most recent load, save or expansion.
 */
public class Audio472457_PlaylistManager extends IntentService {
	
	/**
	 * Both helper fields are volatile because onHandleIntent assigns them on the worker thread,
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this, and nothing in this class clears it, so for the rest of this
	 * instance's life later LOAD and EXPAND requests report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * This is static, so it outlives each service instance. LOAD and EXPAND replace it, EXPAND and
	 * SAVE read it, and other classes can replace it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of zero turns off the staleness test in loadPlaylist, so this intent accepts a
	 * file of any age; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.action.LOAD", 
										null, context, Audio472457_PlaylistManager.class);
		intent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale or missing, or
	 * on an I/O error; the status is set first in every case except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}
		try {
			long currentTime = System.currentTimeMillis();
			this.loader.open(this, filename);
			// On cancel no status is set here; onHandleIntent checks the flag and the loader after
			// this returns and reports CANCELLED_LOADING.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// With the default of 86,400,000 ms, a file stamped 3,600,000 ms before the request is
			// read, one stamped 90,000,000 ms before is STALE, and a timestamp in the future gives
			// a negative age and is also STALE.
			long age = currentTime - this.loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf needs the stored text to be an
	 * enum constant name, which setStatus provides by storing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
			return status;
		}
		String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(statusName);
	}
	
	/**
	 * This prefix is shared by the action and broadcast names; the extra keys use a different
	 * prefix that lacks the Audio472457 segment.
	 */
	public static String getActionPrefix() {
		return "com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * saving loader is stored in the shared field, and success sends PLAYLIST_SAVED carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", filename);
			this.broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first and commit writes synchronously, so getStatus called right after sees
	 * the new value. If the preferences or the editor are null, only the field changes.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the failure status before
	 * calling this. The filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * isLoading and isSaving both count EXPANDING as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Every broadcast in onHandleIntent and savePlaylist uses the broadcaster created here, and
	 * onCreate runs before any intent is delivered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any in-progress playlist operations.
		if (this.status != PlaylistStatus.SAVING) {
			// Only a loader is spared while the status is SAVING. An expander is cancelled
			// whatever the status.
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Actions are matched by string. An unknown action, including a CANCEL passed on by
	 * onStartCommand, matches no branch and does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Both the CANCEL flag and the helpers' own cancelled state produce CANCELLED_LOADING,
			// and both are checked before the null test, so a cancelled load is not reported as
			// PLAYLIST_NOT_LOADED.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
			// or ERROR_LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist == null) {
				return;
			}
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcaster.sendBroadcast(broadcastIntent);
			return;
		}
		if ("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// currentPlaylist is read once, so a later setCurrentPlaylist call does not change the
			// playlist being expanded.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			// Each of these ids defaults to 0 when its extra is missing, and each must name a
			// string-array resource, or getStringArray throws Resources.NotFoundException.
			int filesArrayId = intent.getIntExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayId = intent.getIntExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayId = intent.getIntExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null filename also passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				// No return here: the checks below still report the outcome.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is stored in the field before expand runs, so a CANCEL handled
					// on the main thread can reach it mid-run.
					this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (this.expander != null) {
						String[] filesArray = resources.getStringArray(filesArrayId);
						String[] titlesArray = resources.getStringArray(titlesArrayId);
						String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
						String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
						this.expander.description = playlistToExpand.description;
						this.expander.genre = playlistToExpand.genre;
						this.expander.author = playlistToExpand.author;
						this.expander.coverImage = playlistToExpand.coverImage;
						expandedPlaylist = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			// A cancellation seen here takes precedence over any playlist the expander built.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist == null) {
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
						return;
					}
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist becomes current before the broadcast, so a later SAVE
				// writes the expanded version.
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				this.broadcaster.sendBroadcast(broadcastIntent);
				// Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
					return;
				}
				return;
			} else if (!this.cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		// The current playlist and the filename extra are both checked inside savePlaylist.
		if ("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
	 * request is in progress. The intent is still passed to super and so is also queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.draderen.luisfonsiofflinealbums.Audio472457.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The name passed here names the worker thread that runs onHandleIntent.
	 */
	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}
}
