package com.draderen.luisfonsiofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading, expanding and saving in a
 * background thread with the {@link Playlist} class. Callers are notified of processing results
 * via intents broadcast using an instance of
 * {@link android.support.v4.content.LocalBroadcastManager}.
 */
public class Audio472455_PlaylistManager
        extends IntentService
{
    public Audio472455_PlaylistManager()
    {
        // The name given to the superclass names its single worker thread. Intents are handled one
        // at a time, in arrival order, on that thread.
        super( "Audio472455_PlaylistManager" );
    }

    // Intent inbound action strings.
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Get the intent string prefix.
     * @return the String value of the first portion of the Intent action and broadcast strings
     * used by PlaylistManager.
     */
    public static String getActionPrefix() {
        return "com.draderen.luisfonsiofflinealbums.Audio472455.PlaylistManager."; }

    // Intent inbound extra parameter identifiers.
    private static final String EXTRA_FILENAME =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent outbound extra parameter identifiers.
    public static final String EXTRA_PLAYLIST_ID =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.STATUS";

    /**
     * The shared Playlist which is set after loading or expanding, and which is saved on a save
     * request.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Get Audio472455_PlaylistManager's shared Playlist object.
     * @return Audio472455_PlaylistManager's shared Playlist object, or null if none has been set.
     */
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    /** Set the shared Playlist object that holds the List of audio items that should be
     *  presented/played. */
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist; }

    /** Playlist Loader that reads and writes playlist files. A volatile field because it's
     *  accessed by multiple threads. */
    private volatile Playlist.PlaylistLoader loader = null;

    /** Overall status of loading, expanding and saving, also stored in the shared preferences.
     *  Volatile field because it's accessed by multiple threads. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It fits in int arithmetic, so the product does
     * not overflow before being widened to long.
     */
    private static final long CACHED_PLAYLIST_DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * Broadcast Manager used to send registered BroadcastReceivers broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Playlist expander that expands the loaded Playlist with audio files and their data
     *  specified by resource arrays. A volatile field because it's accessed by multiple threads. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to true when cancellation has been requested.
     *  Volatile field because it's accessed by multiple threads. */
    private volatile boolean cancelled = false;

    /**
     * Obtain the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    /**
     * Cancel any ongoing loading or expanding before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Interrupt any ongoing PlaylistLoader unless it is saving.
        if (PlaylistStatus.SAVING != status) {
            // Skipped while saving, so a write in progress is left to finish rather than being
            // marked cancelled partway through.
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // If PlaylistExpander is running, request stop.
        if (null != expander) {
            // The expander is only asked to stop if it has started or is running; an idle expander
            // is left as is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles intents: loading playlists, expanding the shared playlist and saving the shared
     * playlist. Cancellation is handled in onStartCommand.
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();
        // Load the playlist from the specified file into an in-memory Playlist object.
        if (ACTION_LOAD.equals(action)) {
            updateStatus( PlaylistStatus.LOADING );

            // Get intent message parameters.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of one day applies only when the extra is absent. createLoadIntent
            // always puts 0, and any value that is not positive turns the age check off.
            final long maxAgeMillisecs =
                    intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                         CACHED_PLAYLIST_DEFAULT_MAX_AGE );
            Playlist newPlaylist = null;
            boolean failed = false;
            // A null or empty filename is treated as a failure without creating a loader.
            if (null != filename && !"".equals( filename )) {
                newPlaylist = loadPlaylist( filename, maxAgeMillisecs );
            } else {
                failed = true;
            }

            // Handle cancellation and failures, posting intents to indicate results.
            if (!failed && (cancelled || (null != loader && loader.isCancelled()) ||
                                        (null != expander && expander.isCancelled()))) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                // Broadcast to relevant receivers.
                broadcastError( filename, null );
            } else if (failed) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                // Broadcast to relevant receivers.
                broadcastError( filename, null );
            } else { // No obvious indication it failed, so check results.
                // loadPlaylist has already stored the reason (STALE, NOT_FOUND or ERROR_LOADING),
                // so the broadcast carries that status.
                if (null == newPlaylist) {
                    // No playlist was loaded, so report that together with the status.
                    Intent msgIntent = new Intent();
                    msgIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                    msgIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    msgIntent.putExtra( EXTRA_STATUS, status.name() );
                    msgIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast(msgIntent);
                } else {
                    if (null != newPlaylist) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                        msgIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The shared playlist is replaced only after a successful load; every
                        // other outcome leaves the previous one in place.
                        sharedPlaylist = newPlaylist;
                        msgIntent.putExtra( EXTRA_FILENAME, filename );
                        msgIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }

            return;

        } else if (ACTION_EXPAND.equals( action )) {
            // Expand the shared in-memory Playlist.

            updateStatus(PlaylistStatus.EXPANDING);

            // Use the current in-memory Playlist.
            final Playlist oldPlaylist = sharedPlaylist;
            Playlist newPlaylist = null;
            if (null != oldPlaylist) {
                // Get intent message parameters.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final String playlistId = oldPlaylist.id;
                // An empty filename disables saving here. A null filename passes this check, but
                // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding =
                        !"".equals( filename ) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                // A cancel that arrived before this point skips the expansion entirely.
                if ( cancelled ) {
                    updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    // Broadcast to relevant receivers.
                    broadcastError( null, oldPlaylist.id );
                } else {
                    final Resources resources =
                            oldPlaylist != null ? getResources() : null;

                    // Get the arrays of audio item data.
                    if (null != resources) {
                        // The expander is kept in a field so that onStartCommand and onDestroy can
                        // cancel it from another thread.
                        expander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.name );
                        if( null != expander ) {
                            final String[] files = resources.getStringArray( filesResId );
                            final String[] titles = resources.getStringArray( titlesResId );
                            final String[] descriptions =
                                    resources.getStringArray( descriptionsResId );
                            final String[] trackTypes =
                                    resources.getStringArray( trackTypesResId );
                            // Copy the playlist's base data to the expander.
                            expander.description = oldPlaylist.description;
                            expander.genre = oldPlaylist.genre;
                            expander.author = oldPlaylist.author;
                            expander.coverImage = oldPlaylist.coverImage;
                            newPlaylist = expander.expand( files, titles, descriptions, trackTypes )
                                                  .build();
                        }
                    }
                }

                // If expansion was cancelled, don't publish newPlaylist, which may not have been
                // completely assembled.
                if (expander != null && expander.isCancelled() ) {
                    updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                } else if (null != newPlaylist) {
                    // Expansion was successful, so the result becomes the shared Playlist.
                    updateStatus( PlaylistStatus.EXPANDED );
                    // AudioService is told before the shared reference is replaced below.
                    AudioService.onPlaylistExpanded( newPlaylist );

                    if (null != newPlaylist) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                        msgIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        sharedPlaylist = newPlaylist;
                        msgIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                        broadcastManager.sendBroadcast(msgIntent);
                    }

                    // The save runs only after the EXPANDED broadcast, so receivers see the
                    // expansion even if the save then fails.
                    if (saveAfterExpanding) {
                        savePlaylist( newPlaylist, filename );
                    }
                } else if (!cancelled) {
                    updateStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
                return;
            } else {
                // With no shared playlist there is nothing to expand, so the error carries neither
                // a filename nor an id.
                updateStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }
            return;

        } else if (ACTION_SAVE.equals( action )) {
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist( sharedPlaylist,
                          intent.getStringExtra( EXTRA_FILENAME ));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation of loading/expanding Playlists is handled by onStartCommand.
            return;
        }
    }

    /**
     * Handle intents sent to the service. Cancellation requests are processed here immediately,
     * stopping the loader and expander and then the service.
     *
     * @param intent The Intent supplied to {@link android.content.Context#startService}.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     *
     * @return The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // Process cancellation of loading/expanding Playlists here quickly.
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread. Setting these flags here is what lets a running load or expand notice
                // the cancellation before the queued CANCEL intent is reached. The flag is never
                // reset, so it stays set for the rest of this service instance.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to the superclass below and queued;
                // onHandleIntent then just returns for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create a load Intent request for the PlaylistManager with no maximum file age.
     * @param context The Context to create the Intent with.
     * @param filename The name of the playlist file from which to load the playlist.
     **/
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent( ACTION_LOAD,
                                    null,
                                    context,
                                    Audio472455_PlaylistManager.class );
        // 0L disables the age check in loadPlaylist, so any stored file is accepted whatever its
        // age.
        intent.putExtra( Audio472455_PlaylistManager.EXTRA_FILENAME, filename )
                .putExtra( Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l );
        return intent;
    }

    /**
     * Load the specified Playlist object from its stored file.
     * @param filename The name of the playlist file from which to load the playlist.
     * @param maxAgeMillisecs The maximum age of the file, so that old files can be considered out
     *                        of date. Not checked if not positive.
     * @return the loaded Playlist, or null if it wasn't loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // The loader is stored in a field so that a cancel from the main thread can set its state
        // while open() is still running.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return loadedPlaylist;
        }

        try {
            // Approximate age of file.
            long age = System.currentTimeMillis();
            // Load the playlist from file.
            loader.open( this, filename );
            if (!loader.isCancelled() && !loader.hasFailed() ) {
                age = age - loader.timestamp;
                // If maxAgeMillisecs param value is positive, perform playlist validity testing.
                if (maxAgeMillisecs > 0) {
                    // Reject the file if its age is invalid or too old.
                    if (age < 0 || age > maxAgeMillisecs) {
                        // A stale file returns null, and the STALE status is left for the caller's
                        // broadcast.
                        updateStatus( PlaylistStatus.STALE );
                        return loadedPlaylist;
                    }
                }

                // Assemble the Playlist as the local return value.
                loadedPlaylist = loader.readPlaylist( this );

                updateStatus( PlaylistStatus.FRESH );

                // AudioService is told about the load before onHandleIntent publishes the playlist
                // as shared.
                AudioService.onPlaylistLoaded( loadedPlaylist );
            } else if (loader.hasFailed()) {
                updateStatus( PlaylistStatus.ERROR_LOADING );
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, since FileNotFoundException is a
            // subclass of IOException.
            updateStatus( PlaylistStatus.NOT_FOUND );
        } catch (IOException e) { // This catches reading exceptions
            e.printStackTrace();
            updateStatus( PlaylistStatus.ERROR_LOADING );
        }
        return loadedPlaylist;
    }

    /**
     * Read the status last stored in the private shared preferences.
     * @param contextWrapper The Context from which to read PlaylistStatus state.
     * @return the stored PlaylistStatus, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        getActionPrefix().substring( 0,
                                getActionPrefix().length() - 1 ),//Remove final period.
                        Context.MODE_PRIVATE);
        // Without a stored value the status is UNKNOWN.
        if (null == preferences || ! preferences.contains( "STATUS" )) {
            return readStatus;
        }
        final String statusVal =
                preferences.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()
                );

        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        readStatus = PlaylistStatus.valueOf( statusVal );

        return readStatus;
    }

    /**
     * Set the status and store it in the private shared preferences.
     * @param newStatus The PlaylistStatus enum value to assign to the status field.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcasts made on this thread report the new status even if
        // storing it fails.
        status = newStatus;
        SharedPreferences preferences =
                getSharedPreferences(
                        getActionPrefix().substring( 0,
                                                     getActionPrefix().length() - 1 ), //removes final period
                        Context.MODE_PRIVATE);
        if (null == preferences) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (null == editor) {
            return;
        }

        editor.putString( "STATUS", newStatus.name() );
        // commit() writes synchronously, so a later readStatus from another component sees this
        // value.
        editor.commit();
    }

    /**
     * Save the given Playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Validate parameters.
        if (null == playlist || null == filename || "".equals( filename )) {
            // The error broadcast may carry no filename when the filename is null.
            updateStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // This replaces the loader field. Together with the SAVING status, it keeps onDestroy from
        // cancelling the write.
        loader = new Playlist.PlaylistLoader( playlist );
        if (null != loader) {
            try {
                // Write the playlist to a file.
                loader.save( this, filename );
                // SAVED is stored before the broadcast, so receivers reading the stored status see
                // the final state.
                updateStatus( PlaylistStatus.SAVED );

                // Broadcast to relevant receivers.
                Intent msgIntent = new Intent();
                msgIntent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
                msgIntent.addCategory( Intent.CATEGORY_DEFAULT );
                msgIntent.putExtra( EXTRA_FILENAME, filename );
                broadcastManager.sendBroadcast(msgIntent);
            } catch (IOException e) { // This catches writing exceptions
                e.printStackTrace();
                updateStatus( PlaylistStatus.ERROR_SAVING );

                // Broadcast to relevant receivers.
                broadcastError( filename, null );
            }
        }
    }

    /**
     * Broadcast the status of PlaylistManager to any registered BroadcastReceivers as an error.
     * @param filename The name of the file associated with the status.
     * @param playlistId The String Id of the associated Playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(
                getActionPrefix() + "broadcast.ERROR" );
        msgIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Receivers tell the error kinds apart by this status. The filename and id extras are
        // added only when they are non-null.
        msgIntent.putExtra( EXTRA_STATUS, status.name() );
        if (null != filename) {
            msgIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if (null != playlistId) {
            msgIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Convenience method to indicate whether the playlist is being expanded.
     * @param contextWrapper The Context from which to read PlaylistStatus state.
     * @return Whether the stored status is PlaylistStatus.EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus( contextWrapper );
    }

    /**
     * Convenience method to indicate whether the playlist is either being loaded or expanded.
     * @param contextWrapper The Context from which to read PlaylistStatus state.
     * @return Whether the stored status is PlaylistStatus.LOADING or
     *         PlaylistStatus.EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus( contextWrapper );
        return PlaylistStatus.LOADING == currentStatus ||
               PlaylistStatus.EXPANDING == currentStatus;
    }

    /**
     * Convenience method to indicate whether the playlist is either being saved or expanded.
     * @param contextWrapper The Context from which to read PlaylistStatus state.
     * @return Whether the stored status is PlaylistStatus.SAVING or
     *         PlaylistStatus.EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus( contextWrapper );
        return PlaylistStatus.SAVING == currentStatus ||
               PlaylistStatus.EXPANDING == currentStatus;
    }
}
