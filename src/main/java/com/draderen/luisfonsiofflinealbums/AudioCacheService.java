/*
 * Keeps a per-list map of audio items with their cache state, starts downloads and the loading and
 * saving of that map through separately started services, and follows their results through local
 * broadcasts. Public calls such as download, cancelDownload, deleteCached and switchFile act on
 * the current map. Four receivers registered in onCreate turn the downloader, loader, saver and
 * updater broadcasts into status changes, outgoing AudioCache broadcasts and counter updates. The
 * service enters the foreground when a download starts and leaves it when the activeDownloads
 * counter falls back to zero, which also triggers a save if the map changed since the last
 * confirmed save. Maps are shared by name through a static registry that startSaving fills before
 * each save is started.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Time in milliseconds of the last status change, load or merge; isChanged compares it with
     * lastSavedTime, so a save is due only when a change came after the last confirmed save.
     */
    private long lastChangeTime;
    /**
     * Moved forward only when the saver reports SAVED for the name in savingFile; a cancelled or
     * failed save leaves it as it was, so the map still counts as changed.
     */
    private long lastSavedTime;

    /**
     * Keys of downloads started by this service or reported as DOWNLOADING for the current map.
     * Created lazily and set back to null whenever it empties, so null and empty both mean no
     * pending download, which is how isDownloading treats them.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate; every outgoing broadcast and every receiver registration goes through it,
     * so the listeners and broadcast methods must not run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so PROGRESS updates only change the text
     * and the progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads started and not yet finished. Raised once per download started in download and
     * lowered on a finish, cancel or error for that key, clamped at zero; reaching zero saves
     * changes and leaves the foreground state.
     */
    private int activeDownloads;

    /**
     * Name of the list whose map is in cacheMap; empty until switchFile sets it. It is sent with
     * each download and cancel request so the downloader's broadcasts can be matched back to the
     * list.
     */
    private String currentFile = "";
    /**
     * Name of the map being saved; startSaving refuses a second save of the same name until a
     * saver result clears it to empty. onCreate and onDestroy also reset it.
     */
    private String savingFile;
    /**
     * Name of the map being loaded; loadFile refuses a second load of the same name until a loader
     * result for it clears it to empty.
     */
    private String loadingFile;
    /**
     * When not empty, the saver receiver passes it to loadFile after a save ends in any outcome
     * and then clears it; loadFile and the LOADED handler clear it too once that name is loading
     * or loaded.
     */
    private String queuedFile = "";

    /**
     * The four receivers are null until onCreate creates and registers them, and are set back to
     * null in onDestroy, so the null checks keep each registration single.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps by file name, static and therefore shared by every instance of the service.
     * It is created on the first registration with a non-empty name; a ConcurrentHashMap allows
     * access from several threads but rejects null keys and values, which the checks in
     * registerCacheMap keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a deletion result reported by a map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path; it is attached to every map that becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of currentFile, on which all item calls act. It is replaced on switching lists, on
     * loads and on merges, and set to null in onDestroy, which is why most methods check it for
     * null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes isChanged
     * true, then sends a STATUS_CHANGE broadcast carrying the status name and the key, then
     * forwards to the listener field when one is set.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.STATUS", status.name());
            intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(listener!=null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    private StatusListener listener;

    /**
     * Adds or replaces the map under a file name, or removes the entry when the map is null; a
     * null or empty name does nothing. Example: registerCacheMap("a", null) removes the entry for
     * "a" if there is one.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {

        if(filename!=null && filename.length()>0) {

            if(cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps!=null) {

                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name is
     * not registered; setCurrentFile treats that null as a list that still has to be loaded.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if(filename!=null && filename.length()>0) {
            if(cacheMaps!=null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Records in the service's private preferences, under notfound_ followed by the name, that a
     * stored map was not found or has already been merged; mergeAndDelete reads the same key and
     * skips names so marked. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {

        if(filename!=null && filename.length()>0) {

            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if(sp!=null) {

                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when a change came after the last confirmed
     * save; it runs when the download counter reaches zero and in onDestroy.
     */
    private void saveIfChanged() {

        if(isChanged()) {

            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the name before starting the saver, so the map can be found by that
     * name. A save already running for the same name is not started again; a different name
     * replaces savingFile, and from then on only results for the newer name are matched.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {

        if(filename!=null && filename.length()>0 && cacheMap!=null) {

            if(!filename.equals(savingFile)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME", filename);
                savingFile = filename;
                // ContextCompat.startForegroundService calls startForegroundService on Android 8.0
                // and later, where the platform expects the started service to call
                // startForeground promptly; on older versions it is a plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered under filename current and attaches both listeners to it. With
     * merge set, items of the previous current map are merged into it when the two differ.
     * currentFile is set to the new name on every path.
     */
    private void setCurrentFile(String filename, boolean merge) {

        AudioCacheMap cacheMap = getCacheMap(filename);

        // When no map is registered under this name, the current map (with merge set) or a fresh
        // empty map is registered at once so later lookups find it, and the stored contents are
        // loaded asynchronously. When loading finishes, the LOADED handler calls this method again
        // with merge set.
        if(cacheMap==null) {
            if(!merge) {
                // Without merge the outgoing map is left as it is and a fresh empty map is used,
                // so items of the previous list do not carry over into the new one.
                this.cacheMap = new AudioCacheMap(mapListener);
            }
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(filename, this.cacheMap);
            loadFile(filename);
        }
        else {
            // Both listeners are set again because the registered map may not be the instance they
            // were attached to before.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            // Skipped when the registered map already is the current one, which would otherwise
            // merge a map into itself.
            if(merge && this.cacheMap!=null && cacheMap!=this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }

        currentFile = filename;
    }

    /**
     * Both times start at zero, so a new service counts as unchanged until the first status
     * change, load or merge stamps lastChangeTime.
     */
    private boolean isChanged() {
        return lastChangeTime>lastSavedTime;
    }

    /**
     * Builds the download notification once on the audio_cache channel created in onCreate:
     * ongoing so it cannot be swiped away, alerting only once so repeated progress updates stay
     * silent, and showing no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if(notificationBuilder==null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, whatever list that name belongs to; switchFile
     * calls it while cacheMap still holds the outgoing list.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    // Starts to load a cache map.
    final void loadFile(String filename) {

        // A null or empty name, or the name already being loaded, starts nothing. Otherwise
        // loadingFile is set before the loader starts, so a repeated call in the meantime is
        // ignored until a loader result clears it.
        if(filename!=null && filename.length()>0) {

            if(!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // A queued load of this name is now running, so the queue entry is cleared to keep
                // the saver receiver from starting it a second time.
                if(filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Creates the set on first use; ArraySet keeps one copy of a key, so a DOWNLOADING broadcast
     * for a key that download already added does not duplicate it.
     */
    private void addPendingDownload(String key) {

        if(pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Handles the downloader's broadcasts. Each action applies only when the download belongs to
     * the current list, that is AUDIO_CACHE_FILENAME equals currentFile, or when the current map
     * contains the key; it then updates statuses, pendingDownloads, the counter and the
     * notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean hadPendingDownload;

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.AUDIO_CACHE_FILENAME");

            // True when the download was requested for the list now current; a download started
            // under an earlier list reports that older name and is matched only through its key.
            boolean currentList = audioCacheFilename!=null && audioCacheFilename.equals(currentFile);

            if("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");

                if(key!=null && key.length()>0) {

                    // Marks the item DOWNLOADING and records it as pending, so the later finish,
                    // cancel or error broadcast also lowers the counter for it.
                    if(currentList || cacheMap.contains(key)) {

                        String path = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            if("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentList || cacheMap.contains(key)) {

                        String path = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH");

                        // The in-cache flag is set before the status changes, so the listener that
                        // setStatus calls already sees the item in the cache.
                        cacheMap.setInCache(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // When autoplay was requested, the PendingIntent that came with the
                        // request is fired; a cancelled PendingIntent is ignored and the rest of
                        // the handling continues.
                        if (intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY", false)) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }

                        // Must be read before the key is removed from pendingDownloads below,
                        // since isDownloading reads that set; for the current list the counter is
                        // lowered even when the key was not pending.
                        hadPendingDownload = currentList || isDownloading(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: with two downloads running the counter goes from 2 to 1 and the
                        // notification stays; the next finish brings it to 0, which saves a
                        // changed map and leaves the foreground state, removing the notification.
                        if (hadPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belonged to another list is also recorded in that list by
                    // starting the updater with the broadcast's extras plus the list name, key and
                    // path; its answer comes back to AudioCacheUpdaterReceiver.
                    if (!currentList) {

                        String path = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH");

                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {

                            if (key != null && key.length() > 0) {

                                if (path != null && path.length() > 0) {

                                    // Marks the item as downloaded in the list the download belongs to.
                                    Intent updateIntent = new Intent("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // Copies every extra of the downloader broadcast, such as
                                        // AUTOPLAY and AUTOPLAY_INTENT; the three puts that follow
                                        // then add or overwrite the list name, key and path.
                                        updateIntent.putExtras(intent.getExtras());
                                    }

                                    updateIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updateIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.KEY", key);
                                    updateIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            }

            // Progress changes only the notification; the map, pendingDownloads and the counter
            // are left as they are.
            if("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentList || cacheMap.contains(key)) {

                        long progress = intent.getLongExtra("com.sampledev.luisfonsiofflinealbums.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.sampledev.luisfonsiofflinealbums.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH");
                        if(path==null) {
                            path = "";
                        }
                        else {
                            // Keeps only the file name for the notification text, cutting after
                            // the last slash, or after the last backslash when there is no slash.
                            // Example: music/song.mp3 becomes song.mp3, while a name without
                            // either separator is shown whole.
                            int p = path.lastIndexOf('/');
                            if(p<0) {
                                p = path.lastIndexOf('\\');
                            }
                            if(p>=0) {
                                path = path.substring(p + 1);
                            }
                        }

                        // setProgress takes the maximum first and the current value second, both
                        // as ints, and false makes the bar determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id that download passed to startForeground, so this
                        // updates the foreground notification instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Sets the item CANCELLED and, for the current list or a pending key, releases its
            // place in the counter in the same way as a finished download; unlike DOWNLOADED, no
            // local broadcast other than the status change is sent.
            if ("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentList || cacheMap.contains(key)) {

                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if(currentList || isDownloading(key)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Reports the error locally, with the downloader's message when there is one and as a
            // general ERROR broadcast otherwise, then releases the download in the same way as a
            // cancel.
            if("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (currentList || cacheMap.contains(key)) {

                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.ERROR_MESSAGE");

                        if(errorMessage!=null && errorMessage.length()>0) {

                            // LocalBroadcastManager broadcast
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        if(currentList || isDownloading(key)) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the general ERROR broadcast without a message; the FILE extra is empty because no
     * single key or file is named.
     */
    final void broadcastError() {

        // LocalBroadcastManager broadcast
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Handles the updater's answers for downloads recorded in another list. The counter is lowered
     * only when the key is still in pendingDownloads; otherwise SAVED still sends DOWNLOADED,
     * while CANCELLED and ERROR change nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.KEY");

                if(key!=null && key.length()>0) {

                    String path = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.PATH");

                    // Same autoplay handling as for a finished download: the PendingIntent from
                    // the answer is fired and a cancelled one is ignored.
                    if (intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY", false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }

                    // Read before the key is removed from pendingDownloads; both branches send
                    // DOWNLOADED, but only the pending one lowers the counter.
                    boolean hadPendingDownload = isDownloading(key);

                    if (hadPendingDownload) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.KEY");

                if (key != null && key.length() > 0) {

                    // A key no longer pending has already been released elsewhere, so nothing is
                    // counted down a second time.
                    boolean hadPendingDownload = isDownloading(key);

                    if (hadPendingDownload) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.KEY");

                if (key != null && key.length() > 0) {

                    boolean hadPendingDownload = isDownloading(key);

                    if (hadPendingDownload) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Initiates a file download.
     *
     * @param key
     */
    public final boolean downloadFile(String key) {
        // Plain download: an existing cached copy is kept, no autoplay, no PendingIntent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file still exists
     * (broadcasting ALREADY_IN_CACHE), or when a new download was started. Returns false with no
     * current map, a null or empty key, or no connection. With overwrite set, a cached copy is
     * ignored and fetched again to a path made by createPath.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A pending key returns true at once, so repeated requests neither start a second download
        // nor raise the counter twice.
        if(isDownloading(key)) {
            return true;
        }

        if(cacheMap!=null) {

            if (key != null && key.length() > 0) {

                if (!overwrite && cacheMap.isInCache(key)) {

                    String path = cacheMap.getPath(key);

                    // An item marked as cached whose file has gone falls through to a new
                    // download.
                    File file = new File(path);

                    if (file.exists()) {

                        // READY marks the item as usable without a download; listeners get the
                        // status change and then ALREADY_IN_CACHE with the key and path.
                        cacheMap.setStatus(key, CacheItem.Status.READY);

                        // LocalBroadcastManager broadcast
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI", key);
                        localIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(localIntent);
                        return true;
                    }
                }

                // Without a connection nothing is started, the status stays as it was and the
                // method returns false.
                if (ConnectivityChecker.isConnected()) {

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The counter is raised only for a download that is started. Only broadcasts
                    // for keys in pendingDownloads lower it again.
                    activeDownloads++;

                    // The service enters the foreground before the downloader is started; PROGRESS
                    // later updates this same notification by its id.
                    startForeground(R.id.audio_download_notification, notification);

                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                    // The cache directory is created if it is missing; mkdirs leaves an existing
                    // directory as it is.
                    File dir = new File(cacheMap.getDirectory());

                    dir.mkdirs();

                    // The new path is stored on the item first, and the request then reads it back
                    // from the map.
                    String path = cacheMap.createPath(key);

                    cacheMap.setPath(key, path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI", key);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY", autoplay);
                    // The current list name travels with the request and comes back in the
                    // downloader's broadcasts, where it decides currentList.
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.OVERWRITE", false);

                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");

                    intent.putStringArrayListExtra("com.sampledev.luisfonsiofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", list);

                    startService(intent);

                    // The key is marked pending only after the downloader is started, and
                    // isDownloading already returns true for it when this method returns.
                    addPendingDownload(key);

                    return true;
                }
            }
        }

        return false;
    }

    final void broadcastDownloading(String key, String path) {

        // LocalBroadcastManager broadcast
        Intent intent = new Intent();
        intent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by FileDownloaderReceiver for the current map and by AudioCacheUpdaterReceiver when a
     * download was recorded in another list.
     */
    final void broadcastDownloaded(String key, String path) {

        // LocalBroadcastManager broadcast
        Intent intent = new Intent();
        intent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a load or save that was cancelled, naming the file rather than an item key.
     */
    final void broadcastCancelled(String filename) {

        // LocalBroadcastManager broadcast
        Intent intent = new Intent();
        intent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a load for the current list or a merge-and-delete has been applied to cacheMap.
     */
    final void broadcastLoaded(String filename) {

        // LocalBroadcastManager broadcast
        Intent intent = new Intent();
        intent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by mapListener and by deleteCached once a file has been removed.
     */
    final void broadcastDeleted(String key, String path) {

        // LocalBroadcastManager broadcast
        Intent intent = new Intent();
        intent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI", key);
        intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every caller shown passes an item key here, which goes into the FILE extra next to the
     * message.
     */
    final void broadcastErrorMessage(String filename, String message) {

        // LocalBroadcastManager broadcast
        Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILE", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * filename must not be null; an empty name does nothing and the current name returns at once.
     * With no list current yet, the present map is merged into the new list's map; otherwise the
     * outgoing map is registered and saved under its own name first, and the new list becomes
     * current without merge.
     */
    public final void switchFile(String filename) {

        if(filename.length()>0) {

            if(cacheMap!=null) {

                if(filename.equals(currentFile)) {
                    // Do nothing
                    return;
                }

                // With no list current yet, items already in the unnamed map are kept by merging
                // them into the map of the new list.
                if(this.currentFile==null || this.currentFile.length()<=0) {
                    setCurrentFile(filename, true);
                    return;
                }

                // Keeps the outgoing map in the registry under its name, so switching back later
                // finds it without a load, then starts its save.
                registerCacheMap(this.currentFile, cacheMap);
                saveCache(this.currentFile);
            }

            setCurrentFile(filename, false);
        }
    }

    /**
     * Delegates to the current map and does nothing when there is none, for example after
     * onDestroy; setStatus and setInCache below do the same.
     */
    public final void setProgress(String key, int progress) {

        if(cacheMap!=null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {

        if(cacheMap!=null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setInCache(String key, boolean inCache) {

        if(cacheMap!=null) {
            cacheMap.setInCache(key, inCache);
        }
    }

    /**
     * True only for keys in pendingDownloads; false for a null key and whenever no download is
     * pending.
     */
    final boolean isDownloading(String key) {
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

    /**
     * Sends a cancel request only for items QUEUED or DOWNLOADING in the current map; the status
     * and the counter change later in the CANCELLED handler, not here.
     */
    public final void cancelDownload(String key) {

        if(cacheMap!=null) {

            if (key != null && key.length() > 0) {

                CacheItem.Status status = cacheMap.getStatus(key);

                if(status ==CacheItem.Status.QUEUED || status== CacheItem.Status.DOWNLOADING) {

                    Intent intent = new Intent("com.sampledev.luisfonsiofflinealbums.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI", key);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when the item was in the cache, whether the file is being removed in the
     * background, was already gone, or the stored path is empty. Returns false with no current
     * map, an empty key, no connection, or an item not in the cache.
     */
    public final boolean deleteCached(String key) {

        if(cacheMap!=null && key!=null && key.length()>0 && ConnectivityChecker.isConnected()) {

            if(cacheMap.isInCache(key)) {

                final String path = cacheMap.getPath(key);

                if(path!=null && path.length()>0) {

                    // Deletes the file.
                    File file = new File(path);

                    if (file.exists()) {

                        // The callback updates the item and broadcasts only once FileDeleteTask
                        // reports, so a true result here means the deletion was started, not
                        // finished.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                            @Override
                            public void onDeleted(boolean success) {

                                if (success) {

                                    cacheMap.setInCache(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);

                                    // LocalBroadcastManager broadcast
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    // LocalBroadcastManager broadcast
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        }).execute(path);

                        return true;
                    } else {
                        // Nothing to delete on disk, so the item is reset at once to not cached
                        // and READY, with no broadcast beyond the status change.
                        cacheMap.setInCache(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String key) {

        if(cacheMap!=null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Reports whether the current map has an entry for the key at all, not whether its file is
     * cached; isInCache answers that.
     */
    public final boolean isDownloaded(String key) {

        if(cacheMap!=null) {
            return cacheMap.contains(key);
        }

        return false;
    }

    public final boolean isInCache(String key) {
        if(cacheMap!=null) {
            return cacheMap.isInCache(key);
        }

        return false;
    }

    /**
     * Returns an empty string when no map is current.
     */
    public final String getCachePath(String key) {
        if(cacheMap!=null) {
            return cacheMap.getPath(key);
        }

        return "";
    }

    /**
     * Merges items from an AudioCacheMap into the current AudioCacheMap and deletes it.
     * @param filename
     */
    public final void mergeAndDelete(String filename) {

        // filename must not be null. Names marked notfound_ in preferences are skipped, and so is
        // the current list; otherwise the loader is started with MERGE_AND_DELETE and the merge
        // happens in AudioCacheLoaderReceiver when LOADED arrives.
        if(filename.length()>0) {

            boolean notFound = false;

            if(filename.length()>0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if(sp!=null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if(!notFound) {

                // Check for current file.
                if (!filename.equals(currentFile)) {

                    // This load does not set loadingFile, so it neither blocks nor is blocked by a
                    // normal load.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME", filename);
                    intent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED answer either completes a merge-and-delete for a list other
     * than the current one or, for the current list, makes the loaded map current with merge; a
     * LOADED answer for any other name without MERGE_AND_DELETE is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if (filename != null && filename.length()>0) {

                    if (intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.MERGE_AND_DELETE", false)) {

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {

                            // Nothing happens unless a map is registered under filename at this
                            // point.
                            AudioCacheMap cacheMap = getCacheMap(filename);

                            if (cacheMap != null) {

                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = statusListener;
                                // The loaded map absorbs the current map's items, takes its place
                                // and is registered under currentFile, so the current list keeps
                                // its name but now holds the items of both lists.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);

                                // Deletes the file.
                                File file = getFileStreamPath(filename);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is not reported.
                                        }
                                    });

                                    task.execute(path);
                                }

                                // The mark stops later mergeAndDelete calls from loading this name
                                // again, and removing the registry entry drops the merged list
                                // under its old name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamping the change time makes isChanged true, so the merged map
                                // is written at the next save.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFile)) {

                        // If the loader registered a new map under this name, it replaces the
                        // placeholder that setCurrentFile created when the load began, and items
                        // added to the placeholder meanwhile are merged into it; if the
                        // placeholder is still registered, it simply stays current.
                        setCurrentFile(filename, true);

                        if(filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so another load of the same name is refused until this
                        // answer has been handled.
                        loadingFile = "";
                    }
                }
            }

            // A cancel counts only for the name in loadingFile; clearing it lets a later load of
            // that name start.
            if("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if(filename!=null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }

            // For a merge-and-delete source that does not exist, the name is marked so
            // mergeAndDelete will not try it again; for a normal load it is reported as a general
            // error.
            if("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if(intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);
                }
                else {

                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }
            }

            // Errors of a merge-and-delete load are dropped without marking the name, so a later
            // mergeAndDelete tries again.
            if("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if(!intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, each only for the name in savingFile. Only SAVED moves lastSavedTime
     * forward, so after a cancel or error isChanged stays true and the next save tries again;
     * every outcome clears savingFile and starts any load waiting in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if(filename!=null && filename.equals(savingFile)) {

                    // Example: a change stamped at 1000 and a save confirmed at 1500 make
                    // isChanged false until a later status change stamps a time after 1500.
                    lastSavedTime = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);

                    savingFile = "";

                    // If Load was requested.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if("com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if(filename!=null && filename.equals(savingFile)) {

                    broadcastCancelled(filename);

                    savingFile = "";

                    // If Load was requested.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if("com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

                if(filename!=null && filename.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";

                    // If Load was requested.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * A client that binds gets a ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up everything the other methods rely on: the broadcast manager, the cache directory in
     * the Music folder under the app's files directory, the notification channel, a map carrying
     * the status listener, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        AudioCacheMap.setDirectory(new File(getFilesDir(), Environment.DIRECTORY_MUSIC));

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0, the first version above N_MR1. This one
        // has low importance, is hidden on the lock screen and shows no badge, lights or
        // vibration.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1) {

            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is replaced as well, so the service starts with a map of its
        // own.
        if(cacheMap==null || cacheMap== AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered once, with a filter listing exactly the actions
        // its onReceive handles.
        if(downloaderReceiver== null) {

            IntentFilter intentFilter = new IntentFilter("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The broadcast receiver that receives progress updates from the FileDownloader.
            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver==null) {

            IntentFilter intentFilter = new IntentFilter("com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // The broadcast receiver that receives results from the AudioCacheSaver.
            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save counts as running when the service starts; loadingFile below is reset in
                // the same way.
                savingFile = "";
            }
        }

        if(loaderReceiver==null) {

            IntentFilter intentFilter = new IntentFilter("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if(updaterReceiver==null) {

            IntentFilter intentFilter = new IntentFilter("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.luisfonsiofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must not be null. START and SET_ITEM do nothing beyond
        // starting the service, and unknown actions are ignored; START_NOT_STICKY keeps the system
        // from restarting the service with a null intent after killing it.
        String action = intent.getAction();

        if(action.equals("com.sampledev.luisfonsiofflinealbums.AudioCache.action.START")) {
        }
        else if(action.equals("com.sampledev.luisfonsiofflinealbums.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

            // An empty or missing FILENAME falls back to the current list; if both are empty,
            // startSaving ignores the request.
            if((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }

            // Skips saving when only changes are to be saved and nothing changed.
            if(intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.ONLY_IF_CHANGED", false) && !isChanged()) {
            }
            else {

                saveCache(filename);
            }
        }
        else if(action.equals("com.sampledev.luisfonsiofflinealbums.AudioCache.action.LOAD_CACHE")) {

            // Starts to load a cache map.
            String filename = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FILENAME");

            // Same fallback as for saving; loadFile ignores the request when both names are empty.
            if((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }

            loadFile(filename);
        }
        else if(action.equals("com.sampledev.luisfonsiofflinealbums.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.sampledev.luisfonsiofflinealbums.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.luisfonsiofflinealbums.extra.AUTOPLAY_INTENT");

            // The result of download is not used here.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.sampledev.luisfonsiofflinealbums.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.sampledev.luisfonsiofflinealbums.extra.FROM_URI");

            deleteCached(key);
        }



        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result is delivered to the service while it is
        // being torn down.
        if(downloaderReceiver!=null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if(saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if(loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if(updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was cleared just above, so this final save is not blocked by one still
        // recorded as running. The save registers the map under currentFile, so the map stays in
        // the static registry after its listeners are detached below.
        saveIfChanged();

        if(cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }
}
