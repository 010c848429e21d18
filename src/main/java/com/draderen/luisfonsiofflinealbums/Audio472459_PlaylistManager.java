/*
 * Runs playlist loading, expanding and saving as queued background work: each LOAD, EXPAND or SAVE
 * intent goes to onHandleIntent one at a time on the worker thread, while CANCEL is caught in
 * onStartCommand so it takes effect at once instead of waiting in the queue. Every step records a
 * PlaylistStatus through setStatus, which also persists it so other components can query it with
 * the static readStatus helpers. Results go out as local broadcasts that carry the file name,
 * playlist id or status name. The static currentPlaylist links the steps: LOAD and EXPAND replace
 * it, EXPAND and SAVE read it.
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

import com.draderen.luisfonsiofflinealbums.Playlist.PlaylistExpander;
import com.draderen.luisfonsiofflinealbums.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each EXPAND and cancelled from onStartCommand or onDestroy, so both threads
     * touch it.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private volatile PlaylistStatus status;
    /**
     * Static so the loaded or expanded playlist outlives a single service instance and can be read
     * or replaced by other classes through the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio472459_PlaylistManager()
    {
        // The name is used for the IntentService worker thread; the UNKNOWN status here stays in
        // memory only until setStatus persists a value.
        super("Audio472459_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; a LOAD intent without that extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale, and the
     * status records which. A cancelled load leaves the status at LOADING, because no
     * status is set on that path.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // Captured before open so the age is measured from when the load began; with a
                // one-day limit of 86,400,000 ms and a stored timestamp two days old, the age of
                // 172,800,000 ms exceeds it and the result is STALE.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A positive maxAge rejects stored playlists that are too old or dated in the future
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the exceptions, after which the still-null playlist is returned.
            setStatus(playliststatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing has been
     * stored; a stored string that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * The action strings tested in onHandleIntent and onStartCommand all begin with this prefix.
     */
    public static String getActionPrefix()
    {
        return "com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty file name, or an IOException from the save, ends in ERROR_SAVING plus an
     * error broadcast; only a completed save reaches SAVED and the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the in-memory field and the shared preference in step; commit writes synchronously, so
     * a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this to report the
     * right state.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING, as read from the persisted status rather than from a
     * running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        boolean result = true;
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if(playliststatus != PlaylistStatus.LOADING)
        {
            if(playliststatus != PlaylistStatus.EXPANDING)
                result = false;
        }
        return result;
    }

    /**
     * True only for SAVING or EXPANDING, with the same persisted source as the check above.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        boolean result = true;
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        if(playliststatus != PlaylistStatus.SAVING)
        {
            if(playliststatus != PlaylistStatus.EXPANDING)
                result = false;
        }
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every branch of onHandleIntent can
        // send a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any loader is created, so the error
                // broadcast carries a null or empty file name.
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the null result, because a cancelled load returns
                // null with the status still at LOADING and would otherwise be reported as not
                // loaded.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else
                if(playlist == null)
                {
                    // Reached when loadPlaylist returned null without cancellation; the status
                    // name tells receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the source for later EXPAND and SAVE
                        // requests.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else
            if("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist LOAD or setCurrentPlaylist last stored; with
                // none it falls to ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if(sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    // The four resource ids default to 0 when their extras are missing and are
                    // passed straight to getStringArray.
                    int filesResId = intent.getIntExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off here; a null name still enables it,
                    // and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else
                    if(sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source so the expanded playlist
                                // keeps the same author, cover, description and genre.
                                expander.author = sourcePlaylist.author;
                                expander.coverImage = sourcePlaylist.coverImage;
                                expander.description = sourcePlaylist.description;
                                expander.genre = sourcePlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFileName);
                    } else if(!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves the shared currentPlaylist; savePlaylist sets SAVING again and handles a
                // null playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.PlaylistManager.extra.FILENAME"));
            } else
            if("com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a long load or expansion already
        // running can be interrupted; the intent is still passed on to the queue afterwards.
        if(intent != null && "com.sampledev.luisfonsiofflinealbums.Audio472459.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Stops the service once the queue is drained, which also triggers the cancellation
            // checks in onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
