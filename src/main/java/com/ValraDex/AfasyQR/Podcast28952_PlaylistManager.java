/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the current playlist in a static field that outlives each service instance. LOAD reads
 * a file through a Playlist.Serializer and may reject it as stale. EXPAND builds a fuller playlist
 * from the loaded one plus four string-array resources, and can save it afterwards. SAVE writes
 * the loaded playlist out. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can check progress through the static readers, and
 * results go out as local broadcasts. CANCEL is caught in onStartCommand on the main thread, where
 * it flags the running serializer or builder.
 */
package com.ValraDex.AfasyQR;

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

public class Podcast28952_PlaylistManager extends IntentService {
    /**
     * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
     * handled by a later instance in the same process; it is replaced on each successful load or
     * expansion.
     */
    private static Playlist loadedPlaylist;
    /**
     * These hold the builder and serializer in use; they are volatile because onStartCommand and
     * onDestroy read them on the main thread while onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.Serializer loader;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; broadcastError and the not-loaded broadcast send its name, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.action.LOAD", null, context, Podcast28952_PlaylistManager.class);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when the serializer neither failed nor was cancelled and the
     * file passes the age test; otherwise it returns null and status shows why: STALE, NOT_FOUND,
     * ERROR_LOADING, or left unchanged when the serializer failed or was cancelled without
     * throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Serializer();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is read before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is after now, and that also counts
                    // as stale. Example: with a max age of one day (86,400,000 ms) and a file
                    // written two days earlier, age is 172,800,000, which exceeds the limit, so
                    // the result is STALE and null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    } else {
                        Playlist freshPlaylist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(freshPlaylist);
                        playlist = freshPlaylist;
                    }
                }
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so any component can check progress without a service
     * instance; the result is UNKNOWN when nothing is stored, and valueOf throws if the stored
     * string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String storedStatus;
        SharedPreferences preferences = context.getSharedPreferences("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            storedStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        } else {
            storedStatus = null;
        }
        if (storedStatus != null) {
            result = PlaylistStatus.valueOf(storedStatus);
        }
        return result;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast." plus an event name, for example
     * ...PlaylistManager.broadcast.PLAYLIST_SAVED.
     */
    public static String getActionPrefix() {
        return "com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work from.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from the write all end as
     * ERROR_SAVING with an error broadcast; only a completed save reaches SAVED and the
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the stored preference in step; the preference write uses commit, so it
     * finishes before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + 
                "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        preferences = getSharedPreferences("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Either id may be null and is then left out, while the STATUS extra always carries the
     * current status field.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + 
                "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These read the stored status, so they reflect the last step of the most recent request, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcasts sent through this manager stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A serializer is not marked cancelled while status is SAVING, so a write already under
        // way is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order; an action
     * matching none of the three branches, CANCEL included, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if ("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age defaults to a day. createLoadIntent always sends 0
            // instead.
            long maxAgeMillis = intent.getLongExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty file name fails at once with ERROR_LOADING, and broadcastError
            // then gets a null or empty name.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation is checked after loading, so it overrides any result, including a
            // playlist that was already built.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent;
                if (playlist != null) {
                    loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast." + 
                            "PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new one.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else {
                Intent notLoadedIntent;
                notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast." + 
                        "PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why nothing loaded, for example STALE or NOT_FOUND.
                notLoadedIntent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if ("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works only on a playlist already held from LOAD, an earlier EXPAND or
            // setLoadedPlaylist; with none it fails as ERROR_EXPANDING.
            Playlist source = loadedPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String fileName;
            boolean saveAfterExpanding;
            playlistId = source.id;
            // Each resource id defaults to 0 when its extra is absent; the four arrays read from
            // these ids go to addTracks in the order files, titles, descriptions, track types.
            filesResId = intent.getIntExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            fileName = intent.getStringExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME");
            // Saving needs the flag set and a file name that is not empty; a missing name still
            // passes here and then fails inside savePlaylist as ERROR_SAVING.
            if (!"".equals(fileName) && intent.getBooleanExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            else
                saveAfterExpanding = false;
            Playlist expanded;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder is stored in the expander field before it runs, so CANCEL and
                    // onDestroy can reach it.
                    expander = new Playlist.Builder(source.id, source.name);
                    if (expander != null) {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.Builder builder = expander;
                        // Metadata is copied from the source playlist; the tracks come only from
                        // the resource arrays.
                        builder.description = source.description;
                        builder.artworkUrl = source.artworkUrl;
                        builder.author = source.author;
                        builder.link = source.link;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // A builder cancelled mid-build reports CANCELLED_EXPANDING even if build returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // EXPANDED is set and AudioService told before the shared playlist is replaced and
                // the broadcast sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast." + 
                            "PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expanded;
                    expandedIntent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving happens last, so status moves on from EXPANDED to SAVING and then SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expanded, fileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.action.SAVE".equals(action)) {
            // The loaded playlist may be null here, and savePlaylist then reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME"));
        }
        // CANCEL is handled in onStartCommand
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL takes
     * effect while another intent is still being handled; the CANCEL intent is still passed to
     * super and queued, but onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Serializer.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name passed to super labels the worker thread, and status stays UNKNOWN until the first
     * setStatus.
     */
    public Podcast28952_PlaylistManager() {
        super("Podcast28952_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
}
