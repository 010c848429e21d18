/*
 * Handles playlist load, expand, save and cancel requests as an IntentService, doing the work on
 * its worker thread and reporting each outcome through local broadcasts. Each status change goes
 * into a volatile field and is also committed to SharedPreferences, so the static helpers at the
 * end can read it without a service instance. A playlist that has been loaded or expanded is kept
 * in the static currentPlaylist, and later expand and save requests work on it, so they need a
 * prior load or a call to setCurrentPlaylist. Cancel is acted on in onStartCommand, which sets
 * flags on the running loader and expander while a queued request is still in progress.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast names, exposed by getActionPrefix; the extra keys
     * are built from a different literal and do not use it.
     */
    private static final String PLAYLIST_MANAGER = "com.samplemaker.luisfonsiofflinealbums.Audio472461.PlaylistManager.";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loading and saving, since savePlaylist replaces it; onDestroy uses
     * status to tell the two uses apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared within this instance, so it also affects any
     * later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a service instance; written by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} to load a {@link Playlist} from the app's
     * local storage, regardless of its age.
     * @param context bearing context
     * @param fileName name of a file in the app's storage
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so the file is read however old
        // it is; if this extra were missing, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_LOAD =
            PLAYLIST_MANAGER + "action.LOAD";
    private static final String EXTRA_FILENAME =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Expand requests carry four string-array resource ids; each defaults to 0 when missing, and 0
     * names no resource, so the sender must supply all four.
     */
    private static final String ACTION_EXPAND =
            PLAYLIST_MANAGER + "action.EXPAND";
    private static final String EXTRA_PLAYLIST_ID =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE =
            PLAYLIST_MANAGER + "action.SAVE";

    private static final String ACTION_CANCEL =
            PLAYLIST_MANAGER + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER + "broadcast.ERROR";

    /**
     * Extra holding the name of the current status.
     * Type: String
     */
    private static final String EXTRA_STATUS =
            "com.samplemaker.luisfonsiofflinealbums.PlaylistManager.extra.STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is cancelled by setting its state directly, but not
        // while status is SAVING, when the loader is the one writing a file.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() || loader.isPending())
        ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
            (expander.isRunning() || expander.isPending())
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist result;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) applies only when
                // the sender omits the extra.
                final long millisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty name ends the request with ERROR_LOADING; for a null name,
                // broadcastError adds no file-name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                result = loadPlaylist(fileName, millisecs);
                // Cancellation is only checked after loadPlaylist returns, and a cancel flag on
                // any of the three counts, so a cancelled load always ends in CANCELLED_LOADING
                // even if a playlist was read.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (result != null) {
                    broadcastPlaylistLoaded(result, fileName);
                } else {
                    // The status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // goes along with this broadcast so receivers can tell why nothing was loaded.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so without a prior load or
                // setCurrentPlaylist it takes the ERROR_EXPANDING branch below.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so saveIt can be true with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveIt = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // With cancelled set, expansion is skipped and result stays null; the
                    // !cancelled test further down then keeps a second, ERROR_EXPANDING broadcast
                    // from going out.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        result = null;
                    } else {
                        result = expandPlaylist(playlist,
                            filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and the save, if
                        // requested, happens only after both.
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(result);
                        if (saveIt) {
                            savePlaylist(result, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // reaches the loader and expander while onHandleIntent is still busy with an earlier
        // request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; when it reaches onHandleIntent it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Opens the file, compares its stored timestamp with the time taken just before opening, and
     * reads tracks only when the file is fresh enough; otherwise it returns null after setting the
     * status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timestamp - loader.timestamp;
                    // With a max age of 86,400,000 ms, a file saved 90,000,000 ms ago gives age >
                    // max and becomes STALE without being read; a negative age (a timestamp in the
                    // future) is also STALE, and a max age of 0 always reads.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // currentPlaylist is not set here; that happens in
                        // broadcastPlaylistLoaded, and only when the request was not cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(
            final Playlist playlist,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId
    ) {
        Playlist result = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The expander is published in the field before expanding, so a cancel from
                // onStartCommand or onDestroy can reach it mid-run.
                expander = new Playlist.PlaylistExpander(
                    playlist.id,
                    playlist.name
                );
                if (expander != null) {
                    // The four arrays are read in this fixed order and passed to expand
                    // together, so each array should hold one entry per track.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The expander is constructed with only the id and name, so the remaining
                    // metadata is copied over by hand. Otherwise the expanded playlist would lose
                    // it.
                    expander.description = playlist.description;
                    expander.coverImage = playlist.coverImage;
                    expander.author = playlist.author;
                    expander.genre = playlist.genre;
                    result = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader and writes it under fileName.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null ||
            fileName == null ||
            "".equals(fileName)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a later cancel or onDestroy reaches this loader; onDestroy
            // leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlist, fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit() writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences("com.samplemaker.luisfonsiofflinealbums.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * currentPlaylist is set before the broadcast so receivers that call getCurrentPlaylist see
     * the new playlist.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        loaded.putExtra(EXTRA_FILENAME, fileName);
        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loaded);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent expanded = new Intent();
        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expanded);
    }

    private void broadcastPlaylistSaved(final Playlist playlist, final String fileName) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Receivers only get the status and whichever of the two ids is non-null, so callers must call
     * setStatus first to explain the error.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Returns UNKNOWN if no status was ever stored; an unrecognised stored name would make valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.samplemaker.luisfonsiofflinealbums.Audio472461.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any component, even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        result = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        result = status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * SAVING or EXPANDING counts as busy here; LOADING does not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        result = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
        return result;
    }
    /**
     * Receivers can build the action names from this prefix, since the broadcast names are
     * private.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER;
    }
}
