/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio items keyed by URI and
 * drives helper services that download audio files (FileDownloader) and load, save and update
 * cache files (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater). Requests arrive as public
 * method calls from bound clients or as actions in onStartCommand. Work goes to the helpers by
 * intent, and their replies come back as local broadcasts to four inner receivers, which update
 * item states, the pending set and the download counter, then re-broadcast AudioCache events. Maps
 * are passed to and from the helpers by file name through the static cacheMaps registry. Each item
 * state change stamps lastChangeTime, and a save starts when that is newer than lastSaveTime, for
 * example when the last active download ends or the service is destroyed.
 */
package com.ValraDex.AfasyQR;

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

/**
 * Every AudioCacheProvider read goes to the current cacheMap, so after switchFile or a
 * merge-and-delete load the same key can give a different answer; when cacheMap is null, as after
 * onDestroy, the accessors fall back to -1, NONE, an empty string, false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Capacity handed to every AudioCacheMap this service creates itself; getDefaultCapacity
     * exposes it to other classes of the package.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Attached as stateListener to whichever map becomes current, in onCreate, selectFile and a
     * merge-and-delete load. Each state change stamps lastChangeTime, which makes
     * isChangedSinceSave true, re-broadcasts the change as STATUS_CHANGE with the state's enum
     * name and the item key, and finally forwards it to listener.
     */
    private AudioCacheProvider.StateListener itemListener = new AudioCacheProvider.StateListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.ValraDex.AfasyQR.extra.STATUS", state.name());
            localIntent.putExtra("com.ValraDex.AfasyQR.extra.FILE", key);

            // onCreate assigns localBroadcastManager before it attaches this listener to the map.
            AudioCacheService.this.localBroadcastManager.sendBroadcast(localIntent);

            // An optional outside listener: it sees the change after the broadcast has been sent
            // and is skipped when null.
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(key, state);
            }
        }
    };
    private AudioCacheProvider.StateListener listener;
    /**
     * Name of the cache file whose map is cacheMap. Empty means no file has been chosen yet:
     * switchFile then merges the items gathered so far into the first selected map, and saves do
     * not start because startSaving ignores an empty name.
     */
    private String currentFileName = "";
    /**
     * deleted true broadcasts DELETED. Otherwise an ERROR carrying the unable_to_delete_file
     * message is sent.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Assigned in onCreate and used for every broadcast this service sends and for all four
     * receiver registrations, so these events stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Registry shared by all instances, keyed by cache file name and created on first
     * registration. The saver is given only a file name after a map has been registered under it,
     * and loader replies are resolved by looking the loaded file's name up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs handed to FileDownloader whose final reply has not been handled. Held as null rather
     * than empty: every removal path sets it back to null when the last entry goes, and every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File name of the save in flight, empty when none. startSaving refuses a second save of the
     * same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the plain load in flight, empty when none. startLoading refuses a repeat of it,
     * and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR replies against it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheMap cacheMap;
    /**
     * Wall-clock millis. lastSaveTime is set to savingStartTime, not to the time of the reply.
     * Example: a change at 1000, a save starting at 1500, another change at 1700; SAVED sets
     * lastSaveTime to 1500, and 1700 > 1500, so the map still counts as changed and the next
     * saveIfChanged saves again.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;
    /**
     * File name of a load held back until the running save ends; the saver receiver starts it and
     * empties it, and startLoading and the loader receiver empty it when that file gets loaded.
     */
    private String pendingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground notifications raised for queued downloads, one per newly queued URI.
     * Lowered when a tracked download ends and clamped at zero; at zero the cache is saved if
     * changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * The map built here has mapListener but no stateListener, so changes made before onCreate are
     * neither broadcast nor timestamped. onCreate keeps this map, since it is neither null nor
     * EMPTY, and attaches itemListener to it.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        this.pendingFileName = "";
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Every call uses the same notification id, so several downloads update one foreground
     * notification while the counter records how many are outstanding.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        int id = R.id.audio_download_notification;
        startForeground(id, notification);
    }

    /**
     * With a live instance, such as one reached through binding, saves directly if changed;
     * otherwise starts the service with SAVE_CACHE and ONLY_IF_CHANGED. No FILENAME extra is sent,
     * so onStartCommand falls back to currentFileName.
     */
    static void startSaveCache(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        } else {
            Intent intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ValraDex.AfasyQR.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty keys are ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Stores notfound_<key> = true in private preferences named after this class's simple name;
     * loadFile reads the same flag and never requests that file again.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null) {
            if (key.length() > 0) {
                SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + key, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for fileName unless that name is already being saved or an argument
     * is null or empty. The map is registered under fileName first because only the name travels
     * in the intent, and savingStartTime is what a SAVED reply later copies into lastSaveTime.
     * startForegroundService is used, so on Android O and later the saver has to call
     * startForeground itself.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.ValraDex.AfasyQR.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName the current cache file. If no map is registered under that name, a fresh
     * empty map is created, registered and loaded, and the current items are not carried over. If
     * a map is registered, it gets this service's listeners, and with merge set it absorbs the
     * current map's items. currentFileName is updated on both paths.
     */
    private void selectFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
            this.cacheMap.stateListener = itemListener;

            registerCacheMap(fileName, this.cacheMap);

            // The new map stays empty until the loader answers; a LOADED reply for this name, if
            // it is still current, calls selectFile again with merge true, which adopts the map
            // then registered under the name and merges the current items into it when it is a
            // different object.
            startLoading(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.stateListener = itemListener;

            // The identity check keeps a map from merging into itself when the registered map is
            // already the current one.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        this.currentFileName = fileName;
    }

    /**
     * Returns null for a null or empty key and before the first registration.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return (key != null && key.length() > 0 && cacheMaps != null) ? cacheMaps.get(key) : null;
    }

    /**
     * Saves under currentFileName only when a state change is newer than the start of the last
     * completed save; with no current file startSaving does nothing.
     */
    private void saveIfChanged() {
        if (this.isChangedSinceSave()) {
            this.startSaving(this.currentFileName, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", key);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.TO_PATH", filePath);

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Strictly newer: both times start at 0, so nothing counts as changed until the first state
     * change after onCreate.
     */
    private boolean isChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set by the PROGRESS handler carry over into
     * later build calls; startDownload resets the text to an empty string. The channel id matches
     * the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, saves without looking at the change times.
     */
    private void saveFile(String fileName) {
        this.startSaving(fileName, this.cacheMap);
    }

    /**
     * An ArraySet keeps one entry per URI, so the DOWNLOADING handler's repeat add leaves the set
     * unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    @Override
    public final int getPosition(String key) {
        return this.cacheMap != null ? this.cacheMap.getPosition(key) : -1;
    }

    /**
     * Writes go to the current map only; with no map they are dropped without notice.
     */
    public final void setPosition(String key, int position) {
        if (this.cacheMap != null) {
            this.cacheMap.setPosition(key, position);
        }

    }

    public final void setPositionState(String key, int position, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setPositionState(key, position, state);
        }

    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, state);
        }

    }

    /**
     * Reports a finished download with the source URI and the local path; sent by the downloader
     * receiver and by the updater receiver.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", key);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.TO_PATH", filePath);

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Plain request: reuses a cached file when one exists and passes no PendingIntent for
     * autoplay.
     */
    public final boolean downloadFile(String fromUri, boolean autoplay) {
        return this.startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already in cache, or newly queued. Returns
     * false when there is no map, the URI is null or empty, or storage is unavailable. Only a
     * newly queued download counts and shows the foreground notification.
     */
    public final boolean startDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, so a repeat request neither starts a second
        // download nor raises activeDownloads.
        if (this.isPendingDownload(fromUri)) {
            return true;
        }

        if (this.cacheMap != null && fromUri != null) {
            if (fromUri.length() > 0) {
                // With force false, a downloaded item whose file still exists is reused: its state
                // becomes READY and ALREADY_IN_CACHE is broadcast. When the file is gone it falls
                // through and downloads again; with force true the check is skipped.
                if (!force && this.cacheMap.isDownloaded(fromUri)) {
                    String filePath = this.cacheMap.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        this.broadcastAlreadyInCache(fromUri, filePath);
                        return true;
                    }
                }

                // Without available storage nothing changes and false is returned.
                if (StorageChecker.isAvailable()) {
                    this.cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                    File cache = new File(this.cacheMap.getDirectory());
                    // Makes sure the cache directory exists before the downloader writes into it.
                    cache.mkdirs();

                    // The generated name is stored in the item before TO_PATH is read back from
                    // the map below.
                    String key = this.cacheMap.generateFileName(fromUri);
                    this.cacheMap.setFileName(fromUri, key);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ValraDex.AfasyQR.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.ValraDex.AfasyQR.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now. The downloader receiver
                    // compares this tag with currentFileName to tell whether a reply belongs to
                    // the current file or must be forwarded to AudioCacheUpdater.
                    intent.putExtra("com.ValraDex.AfasyQR.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.ValraDex.AfasyQR.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.ValraDex.AfasyQR.extra.OVERWRITE", false);

                    ArrayList<String> items = new ArrayList<>();
                    items.add("text/html");
                    intent.putStringArrayListExtra("com.ValraDex.AfasyQR.extra.UNACCEPTABLE_MIME_TYPES", items);
                    Notification notification = this.getNotificationBuilder().setContentText("")
                            .build();
                    // The counter and foreground notification are raised only on this path; a
                    // DOWNLOADED, CANCELLED or ERROR reply from the downloader, or a matching
                    // updater reply, lowers it once for a tracked URI.
                    this.showForegroundNotification(notification);
                    startService(intent);

                    // The URI stays pending until a final reply for it is handled by one of the
                    // receivers.
                    this.addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final CacheItem.CacheState getItemState(String key) {
        return this.cacheMap != null ? this.cacheMap.getState(key) : CacheItem.CacheState.NONE;
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    /**
     * Sent by mapListener when the map deletes a file itself, and by deleteFile's callback after a
     * successful delete.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", key);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.TO_PATH", filePath);

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Pinning is stored as the item's downloaded flag, the same flag that isDownloaded, deleteFile
     * and startDownload's cache check read.
     */
    public final void setPinned(String key, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, pinned);
        }

    }

    /**
     * Generic error with an empty FROM_URI extra.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", "");

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Starts a plain load of fileName unless that name is already loading. Clearing
     * pendingFileName when it names this file stops the saver receiver from starting the same load
     * a second time. This intent carries no MERGE_AND_DELETE flag, unlike the one from loadFile.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ValraDex.AfasyQR.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Error carrying the item key and a message; used by mapListener, deleteFile and the
     * downloader receiver.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", key);

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Folds another cache file into the current one; fileName must not be null. Files flagged by
     * markNotFound and the current file are skipped. The loader is asked with MERGE_AND_DELETE,
     * and its LOADED reply merges the current items into the loaded map, adopts it under
     * currentFileName, deletes the other file and flags it not found. loadingFileName is not
     * touched, so this does not block a plain load.
     */
    public final void loadFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ValraDex.AfasyQR.extra.FILENAME", fileName);
                intent.putExtra("com.ValraDex.AfasyQR.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * fileName must not be null. If a cache file is already current, its map is re-registered and
     * saved under the old name before the switch, and no merge happens. If no file was current
     * yet, merge is true, so items gathered before any file was chosen are merged into the selected
     * map.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    registerCacheMap(this.currentFileName, this.cacheMap);
                    // The outgoing map is saved under its own name before selectFile replaces
                    // cacheMap, so its items are written out even though it stops being current.
                    this.saveFile(this.currentFileName);
                } else {
                    this.selectFile(fileName, true);
                    return;
                }
            }

            // Also reached when cacheMap is null; then no merge is attempted.
            this.selectFile(fileName, false);
        }
    }

    /**
     * A null set or a null key counts as not pending.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled. The state is not changed here; the
     * downloader's CANCELLED reply sets CANCELLED and lowers activeDownloads.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ValraDex.AfasyQR.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", key);
                intent.putExtra("com.ValraDex.AfasyQR.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ValraDex.AfasyQR.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the current item is downloaded and storage is available, even when the
     * path is empty or the delete later fails; the outcome is reported by broadcast. A file
     * already missing just clears the flag and sets READY, with no DELETED broadcast. Otherwise
     * returns false and changes nothing.
     */
    public final boolean deleteFile(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0 && StorageChecker.isAvailable() && this.cacheMap.isDownloaded(key)) {
            final String filePath = this.cacheMap.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onFinished(boolean result) {
                            // Runs when FileDeleteTask finishes. On success the item stays in the
                            // map, no longer downloaded and READY, then DELETED is sent; on
                            // failure only an ERROR naming the path is sent.
                            if (result) {
                                AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, filePath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }

                        }
                    });
                    fileDeleter.execute(filePath);
                } else {
                    this.cacheMap.setDownloaded(key, false);
                    this.cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isItemPresent(String key) {
        return this.cacheMap != null && this.cacheMap.contains(key);
    }

    public final boolean isDownloaded(String key) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(key);
    }

    public final String getFilePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }

    public final String getFileKey(String key) {
        return this.cacheMap != null ? this.cacheMap.getFileKey(key) : "";
    }

    /**
     * Sent with the loaded file's name after a plain load is adopted or a merge-and-delete load
     * has been merged.
     */
    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FILENAME", fileName);

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: itemListener, every broadcast helper and every receiver registration
        // below use localBroadcastManager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions the builder's
        // channel id has no channel behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);

            // Low importance, hidden on the lock screen, with no badge, light or vibration, so the
            // download notification stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the map only when there is none or it is the EMPTY sentinel; otherwise the
        // constructor's map is kept.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, mapListener);
        }

        // From here on every state change of this map is timestamped and broadcast.
        this.cacheMap.stateListener = itemListener;

        // Each receiver is registered at most once per instance and unregistered in onDestroy;
        // this one listens for the downloader's five replies.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply arriving later reaches a map that is being
        // released.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFileName lets the saveIfChanged below start even if a save of the
            // same name was still running.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Saves a changed map before it is released; startSaving registers it under
        // currentFileName, so it stays in the registry after cacheMap is cleared.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // Detaching the listeners keeps a map still held in the registry from calling back
            // into this destroyed service.
            this.cacheMap.stateListener = null;
            this.cacheMap.deleteListener = null;
        }

        // From here the accessors return their fallback values.
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START and SET_ITEM do nothing beyond
        // starting the service, and unknown actions are ignored too.
        String action = intent.getAction();

        if (!action.equals("com.ValraDex.AfasyQR.AudioCache.action.START")) {
            if (action.equals("com.ValraDex.AfasyQR.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFileName; when both are empty
                // startSaving drops the request.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }

                boolean onlyIfChanged = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED, as sent by startSaveCache, skips the save when nothing changed
                // since the start of the last completed save.
                if (!onlyIfChanged || this.isChangedSinceSave()) {
                    this.saveFile(fileName);
                }
            } else if (action.equals("com.ValraDex.AfasyQR.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                // Same fallback as for saving; with both names empty startLoading does nothing.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }

                this.startLoading(fileName);
            } else if (!action.equals("com.ValraDex.AfasyQR.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                    // OVERWRITE becomes force, so true downloads again even when the file is
                    // cached.
                    boolean overwrite = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY_INTENT");
                    this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.ValraDex.AfasyQR.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                    // The boolean result is discarded; the outcome goes out by broadcast.
                    this.deleteFile(fromUri);
                }
            }
        }

        // START_NOT_STICKY: if the process is killed the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Used by the loader and saver receivers for cancelled loads and saves, with the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FILENAME", fileName);

        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Handles replies from FileDownloader. Each reply carries the cache file name it was started
     * for, and isCurrent is true when that is still currentFileName. A reply for another file is
     * still applied to the current map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String eventFileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = eventFileName != null && eventFileName.equals(currentFileName);

            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ValraDex.AfasyQR.extra.TO_PATH");

                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending again; the set keeps one entry, and
                        // activeDownloads is not raised here.
                        addPendingDownload(fromUri);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.ValraDex.AfasyQR.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ValraDex.AfasyQR.extra.TO_PATH");

                        // Setting DOWNLOADED goes through itemListener and stamps lastChangeTime,
                        // so the saveIfChanged below, run when the last download ends, writes the
                        // new item.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; only the autoplay is
                                    // lost.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }

                            }
                        }

                        // Read before the URI is removed, since after removal isPendingDownload
                        // would be false. Example: a pending URI started for another file that the
                        // current map also holds gives true here and lowers the counter once.
                        boolean updateDownloads = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (updateDownloads) {
                            --activeDownloads;
                            // Clamped so that a reply without a matching raise, taking the counter
                            // from 0 to -1, resets it to 0. At zero the cache is saved if changed,
                            // and stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A reply for another file is forwarded whether or not the current map held
                    // the URI. The updater intent copies every extra of the reply, including
                    // AUTOPLAY and AUTOPLAY_INTENT, and adds KEY and PATH.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.ValraDex.AfasyQR.extra.TO_PATH");
                        if (eventFileName != null && eventFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.ValraDex.AfasyQR.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.ValraDex.AfasyQR.extra.AUDIO_CACHE_FILENAME", eventFileName);
                            updaterIntent.putExtra("com.ValraDex.AfasyQR.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ValraDex.AfasyQR.extra.PATH", path);
                            // Started as a foreground service, so on Android O and later the
                            // updater has to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressFromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (progressFromUri != null) {
                    if (progressFromUri.length() > 0) {
                        if (isCurrent || cacheMap.contains(progressFromUri)) {
                            long progressBytes = intent.getLongExtra("com.ValraDex.AfasyQR.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.ValraDex.AfasyQR.extra.TOTAL_BYTES", 0L);
                            String progressToPath = intent.getStringExtra("com.ValraDex.AfasyQR.extra.TO_PATH");
                            String fileName = "";
                            if (progressToPath != null) {
                                // Takes the part after the last '/', or after the last backslash
                                // when there is no '/'. Example: "a/b.mp3" gives "b.mp3"; a path
                                // with neither separator is shown whole, and a missing TO_PATH
                                // leaves the text empty.
                                int slash = progressToPath.lastIndexOf('/');
                                if (slash < 0) {
                                    slash = progressToPath.lastIndexOf('\\');
                                }

                                if (slash >= 0) {
                                    fileName = progressToPath.substring(slash + 1);
                                } else {
                                    fileName = progressToPath;
                                }
                            }

                            // Posted under the same id as startForeground, so this updates the
                            // foreground notification in place. The byte counts are narrowed to
                            // int for setProgress, and missing extras default to 0.
                            Notification notification = getNotificationBuilder().setContentText(fileName)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }

            // CANCELLED sets the state, which itemListener broadcasts as STATUS_CHANGE, and does
            // the same pending and counter bookkeeping as DOWNLOADED, with no broadcast of its
            // own.
            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isCurrent || cacheMap.contains(fromUri)) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                            if (isCurrent || isPendingDownload(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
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

            // Sends ERROR with the downloader's message when there is one, otherwise the generic
            // ERROR with an empty FROM_URI, then does the same bookkeeping as CANCELLED.
            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isCurrent || cacheMap.contains(fromUri)) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                            String errorMessage = intent.getStringExtra("com.ValraDex.AfasyQR.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                broadcastErrorMessage(fromUri, errorMessage);
                            } else {
                                broadcastError();
                            }

                            if (isCurrent || isPendingDownload(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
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
    }

    /**
     * Handles two kinds of loader replies: plain loads started by startLoading, which replace the
     * current map, and merge-and-delete loads started by loadFile, with MERGE_AND_DELETE true,
     * which fold another file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean broadcast = false;
                        // A merge of the current file into itself is ignored, as is a file with no
                        // registered map; neither case broadcasts.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap secondaryCacheMap = getCacheMap(fileName);
                            if (secondaryCacheMap != null) {
                                secondaryCacheMap.deleteListener = mapListener;
                                secondaryCacheMap.stateListener = itemListener;
                                // Current items go into the loaded map, which then becomes
                                // cacheMap and is registered under currentFileName, not under the
                                // loaded file's name. Example: current A, loadFile(B): B's map
                                // takes A's items and is registered as A, B's file is deleted, B
                                // is flagged not found and its registry entry removed.
                                if (secondaryCacheMap != cacheMap && cacheMap != null) {
                                    secondaryCacheMap.merge(cacheMap);
                                }

                                cacheMap = secondaryCacheMap;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete's result is not used.
                                File file = getFileStreamPath(fileName);
                                final String secondaryPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onFinished(boolean result) {

                                        }
                                    });
                                    fileDeleter.execute(secondaryPath);
                                }

                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                broadcast = true;
                            }
                        }

                        if (broadcast) {
                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current. selectFile is
                        // called with merge true, so items added while the load ran are merged into
                        // the loaded map.
                        if (fileName.equals(currentFileName)) {
                            selectFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Counts as a change, so items merged in by selectFile reach disk on
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                // Only the load being tracked is reported; other cancellations are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load a missing file is only flagged, so loadFile never
                // asks for it again; a tracked plain load reports a generic ERROR and stops being
                // tracked.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ValraDex.AfasyQR.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are not reported; only the tracked plain load
                // produces an ERROR broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Reacts only to replies for the file currently being saved. SAVED records as lastSaveTime the
     * time that save started, so a change made while it ran is saved next time. All three outcomes
     * clear savingFileName and then start any load deferred in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.ValraDex.AfasyQR.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.ValraDex.AfasyQR.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFileName = "";
                    if (pendingFileName != null) {
                        if (pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null) {
                        if (pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.ValraDex.AfasyQR.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null) {
                        if (pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache file that was not
     * current. SAVED runs autoplay when the reply asks for it and always broadcasts DOWNLOADED;
     * CANCELLED and ERROR only do bookkeeping. Bookkeeping happens only while the key is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.AfasyQR.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ValraDex.AfasyQR.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }

                        }
                    }

                    // When the current map also held the URI, the downloader receiver already
                    // removed it from the pending set and lowered the counter, so this reply finds
                    // it not pending and only broadcasts.
                    boolean updateDownloads = isPendingDownload(key);
                    if (updateDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.AfasyQR.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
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
            } else if ("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ValraDex.AfasyQR.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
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
