package com.ValraDex.AfasyQR;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's own player. It plays the selected track of its playlist through a MediaPlayer, from
 * the audio cache when the item is downloaded there, and reports every change as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The running instance, set in onCreate and cleared in onDestroy, kept in step with the
     * playlist manager through onPlaylistLoaded and onPlaylistExpanded.
     */
    private static AudioService runningService;

    public int playerType;
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private boolean prepared;
    /** True while the player's source is the cache file of a remote item. */
    private boolean fromCache;
    /** Where onPrepared starts playback, in ms. */
    private int startPosition;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on the playlist manager's worker thread with a freshly loaded playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /**
     * Called on the playlist manager's worker thread with an expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        adoptPlaylist(playlist);
    }

    /**
     * On the main thread, gives the running service the new instance of its own playlist, with
     * the same track selected and the same playback state.
     */
    private static void adoptPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.playlist != null && service.playlist != playlist && service.playlist.matches(playlist)) {
                    playlist.selectTrack(service.currentTrackIndex);
                    playlist.state = service.playlist.state;
                    service.playlist = playlist;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if ("com.ValraDex.AfasyQR.audio.action.PLAY".equals(action)) {
            int index = intent.getIntExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", 0);
            playerType = intent.getIntExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 0);
            if (playlist == null) {
                broadcastError(null);
            } else if (state == PlaybackState.Paused && index == currentTrackIndex) {
                player.seekTo(seekTo);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index, seekTo);
            }
        } else if ("com.ValraDex.AfasyQR.audio.action.PAUSE".equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(getPosition());
            }
        } else if ("com.ValraDex.AfasyQR.audio.action.STOP".equals(action)) {
            if (prepared) {
                player.stop();
            }
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        // START needs nothing more: the service just runs.
        return START_NOT_STICKY;
    }

    /**
     * Selects the track and prepares a new player for it; onPrepared starts it at seekTo ms.
     */
    private void play(int index, int seekTo) {
        updateCacheState(getCurrentItem(), PlaybackState.Stopped);
        playlist.selectTrack(index);
        currentTrackIndex = index;
        releasePlayer();

        AudioItem item = playlist.getCurrentItem();
        String source = item.uri;
        fromCache = false;
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                source = cache.getFilePath(item.uri);
                fromCache = true;
            }
        }

        startPosition = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(getApplicationContext(), Uri.parse(source));
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    private void playbackFailed() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        AudioItem item = getCurrentItem();
        broadcastError(item != null ? item.uri : null);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition(getPosition());
    }

    /**
     * With auto-play on, moves to the next track of the playlist, if there is one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = currentTrackIndex + 1;
        if (autoPlay && playlist != null && playlist.getItem(next) != null) {
            play(next, 0);
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", next);
            broadcastManager.sendBroadcast(intent);
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Records the state in the service and its playlist and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        updateCacheState(getCurrentItem(), newState);
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.ValraDex.AfasyQR.extra.STATE", newState.name());
        intent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.ValraDex.AfasyQR.extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the cache's state of a remote item in step with playback, since the screens show that
     * state when it has one: Streaming, or Playing from the cache file, while it plays; Downloaded
     * or Stopped once it stops or another track takes its place.
     */
    private void updateCacheState(AudioItem item, PlaybackState newState) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null || item == null || !item.isRemote()) {
            return;
        }
        CacheItem.CacheState current = cache.getState(item.uri);
        if (newState == PlaybackState.Playing) {
            cache.setState(item.uri, fromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        } else if (newState == PlaybackState.Stopped && (current == CacheItem.CacheState.STREAMING || current == CacheItem.CacheState.PLAYING || current == CacheItem.CacheState.PAUSED)) {
            cache.setState(item.uri, cache.isDownloaded(item.uri) ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED);
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.ValraDex.AfasyQR.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position) {
        AudioItem item = getCurrentItem();
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra("com.ValraDex.AfasyQR.extra.FILE", item != null ? item.uri : null);
        intent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.ValraDex.AfasyQR.extra.TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra("com.ValraDex.AfasyQR.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a finished track is followed by the next one of the playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while a remote item is preparing, playing or paused from the network, not the cache.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isRemote() && !fromCache && state != PlaybackState.Stopped;
    }

    /**
     * True while the item is preparing, playing or paused from its cache file.
     */
    public boolean isPlayingFromCache() {
        return fromCache && state != PlaybackState.Stopped;
    }

    /**
     * The playlist's current item, or null.
     */
    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Does nothing until the player is prepared.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    /**
     * In ms; -1 when no player is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; 0 when unknown.
     */
    public int getDuration() {
        return prepared ? Math.max(player.getDuration(), 0) : 0;
    }

    public boolean hasDuration() {
        return prepared && player.getDuration() > 0;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }
}
