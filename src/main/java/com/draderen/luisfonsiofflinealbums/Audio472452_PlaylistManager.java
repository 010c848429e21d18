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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so load, expand
 * and save requests are processed strictly in arrival order.
 */
public class Audio472452_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix while extras use EXTRA_PREFIX; a receiver must match
     * each string exactly, so the two must not be merged.
     */
    private static String PACKAGE_PREFIX = "com.devsample.luisfonsiofflinealbums.Audio472452.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.devsample.luisfonsiofflinealbums.PlaylistManager.";

    // Shared preferences file holding the status of background processing
    private static final String PREFERENCES_NAME = "com.devsample.luisfonsiofflinealbums.Audio472452.PlaylistManager";

    // To load a playlist in a background thread
    // with intent: action = ACTION_LOAD,
    //              extra = EXTRA_FILENAME = playlist filename
    //              extra = EXTRA_MAX_AGE = maximum age of the saved playlist
    // on completion it broadcasts one of:
    // * local: PLAYLIST_LOADED,
    //          extra = EXTRA_FILENAME = playlist filename
    //          extra = EXTRA_PLAYLIST_ID = playlist Id
    // * local: PLAYLIST_NOT_LOADED,
    //          extra = EXTRA_STATUS     = the error condition
    //          extra = EXTRA_FILENAME   = playlist filename
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    // to Save the current Playlist to a file
    // with intent: action = ACTION_SAVE,
    //              extra   = EXTRA_FILENAME = playlist filename
    // on completion local broadcast PLAYLIST_SAVED,
    //               extra   = EXTRA_FILENAME = playlist filename
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    // To optionally Expand the stored current Playlist in a background thread
    // with intent   action = ACTION_EXPAND
    //               extra = EXTRA_FILES_RES_ID         = StringArray of filenames
    //               extra = EXTRA_TITLES_RES_ID        = StringArray of titles
    //               extra = EXTRA_DESCRIPTIONS_RES_ID  = StringArray of descriptions
    //               extra = EXTRA_TRACK_TYPES_RES_ID   = StringArray of track type strings
    //               extra = EXTRA_FILENAME              = filename where resulting Playlist should be saved
    //               extra = EXTRA_SAVE_AFTER_EXPANSION = signals that Playlist should be saved after expansion
    // on completion
    // either broadcast PLAYLIST_EXPANDED - local
    //        optionally broadcast PLAYLIST_SAVED - local
    //                        extra    = EXTRA_FILENAME = playlist filename

    // or     ERROR - local
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    // To cancel loading or expanding
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once set it is never cleared, so later intents handled by the same instance still see it as
     * true.
     */
    private volatile boolean cancelled;

    // Parameters
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcast messages
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    // Attributes
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so activities can read it through the static accessors without binding to the
     * service; it outlives any one service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; setStatus also persists it so other components can read it
     * through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // For local broadcasts of results
    private LocalBroadcastManager broadcastManager;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    // Intent to load a playlist whatever its age
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 disables the age check in loadPlaylist, so any saved playlist is accepted
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    // Set the currentPlaylist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Return the currentPlaylist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Return whether currentPlaylist is being loaded or expanded.
    static boolean isLoading(ContextWrapper context) {
        // This reflects the last persisted status, which can still read LOADING or EXPANDING after
        // the process has died mid-work.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    // Return whether currentPlaylist is being expanded.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    // Return whether currentPlaylist is being saved or expanded.
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // Return the stored status of background processing.
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference value must be a PlaylistStatus name, as setStatus writes it; any other
        // string makes valueOf throw IllegalArgumentException.
        settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Methods for activities to communicate with PlaylistManager through setting variables and
    // sending intents.

    // Loads a Playlist from a file; null when it is too old or can't be loaded.
    private Playlist loadPlaylist(String filename, long maxAge) {
        long timeDiff, now;
        Playlist tempPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                // The time is taken before opening the file, so a slow open does not count towards
                // the playlist's age.
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // No playlist when cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    timeDiff = now - loader.timestamp;
                    // With a positive maxAge, a save time in the future (negative diff) counts as
                    // stale too. For example, with a maxAge of 86400000 a file saved 90000000 ms
                    // ago is rejected.
                    if (maxAge > 0L && (timeDiff < 0L || timeDiff > maxAge)) {
                        tempPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        tempPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService; a stale or failed load
                        // leaves its playlist unchanged.
                        AudioService.onPlaylistLoaded(tempPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfE) {
                tempPlaylist = null;
                // On a missing file, the NOT_FOUND status is what onHandleIntent reports in the
                // PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                tempPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tempPlaylist;
    }

    // Expands a Playlist with the tracks listed in the given string array resources.
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        if (playlist != null) {
            resources = this.getResources();
            if (resources != null) {
                // The expander is stored in a field so onStartCommand and onDestroy can cancel it
                // while expansion runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    // Each resource id must name a string array; the 0 default from onHandleIntent
                    // makes getStringArray throw Resources.NotFoundException.
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);

                    // Playlist metadata is copied so the expanded playlist keeps the original
                    // author, cover image, description and genre.
                    expander.author = playlist.author;
                    expander.coverImage = playlist.coverImage;
                    expander.description = playlist.description;
                    expander.genre = playlist.genre;

                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return expandedPlaylist;
    }

    // Saves a Playlist to a file.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename skips saving and reports ERROR_SAVING through a
        // BROADCAST_ERROR.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left by a previous load, so a later cancel acts on this save
            // instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Notify app that new playlist has been saved
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException ioE) {
                ioE.printStackTrace();
                // Fall through to report playlist not saved
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Stores the status of any processing being carried out in background.
    private void setStatus(PlaylistStatus status) {
        SharedPreferences settings;
        SharedPreferences.Editor preferencesEditor;

        // The in-memory field is set before persisting, so broadcastError reports the new status
        // even if preferences are unavailable.
        this.status = status;
        settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so readStatus in other
                // components sees the new value as soon as this returns.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status last set through setStatus, so callers must set the error status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path relies on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename, playlistId;
        long maxAge;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        boolean saveAfterExpansion;

        Intent broadcastIntent;
        Playlist  tempPlaylist;
        Playlist playlist;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !("".equals(filename))) {
                    tempPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel may reach the loader directly, through onStartCommand, without
                    // loadPlaylist ever returning null, so every cancel source is checked here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (tempPlaylist != null) {
                        if (tempPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load, before
                            // listeners are told.
                            currentPlaylist = tempPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current static playlist; with none loaded it ends
                // as ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    tempPlaylist = null;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this check and then fails inside savePlaylist.
                    saveAfterExpansion = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
                    if (cancelled) {  // Don't bother to expand
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {  // Expand current playlist
                        tempPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId);
                    }
                    // Notify all listeners
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (tempPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(tempPlaylist);
                            if (tempPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = tempPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Optionally save playlist
                            if (saveAfterExpansion) {
                                savePlaylist(tempPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Takes effect before the filename is checked, so a bad request still goes SAVING
                // and then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Try to write the playlist to a file
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent would only see it
            // after the current work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queue drains; the running work halts only by
                // polling the cancel state.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut off partway through writing.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
