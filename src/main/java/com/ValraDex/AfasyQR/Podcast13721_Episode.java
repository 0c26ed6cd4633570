/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, a status line
 * and download entries, and drives playback through a bound AudioService and caching through a
 * bound AudioCacheService. onStart loads the playlist and shown track, binds both services and
 * registers three local broadcast receivers; onStop requests a cache save, unbinds and unregisters
 * them. The two connection callbacks reconcile this screen's playlist with the service's and
 * restore the saved position. Taps and menu entries go through playTrack or send action intents,
 * and the resulting broadcasts update status, seek bar and menus, filtered to the episode at
 * trackIndex.
 */
package com.ValraDex.AfasyQR;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_CANCEL_DOWNLOAD;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_DELETE;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_DOWNLOAD;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_DOWNLOAD_AND_PLAY;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_PAUSE;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_PLAY;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_REWIND;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_STOP;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_STREAM;

public class Podcast13721_Episode extends AndromoActivity {
    /**
     * Read only as a gate: false hides the download and download-and-play context entries and, in
     * onPrepareOptionsMenu, the download, cancel and delete options.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the string
     * "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Posts the delayed status refresh that follows a DELETED broadcast for the shown file.
     */
    private final Handler handler = new Handler();
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the plain Play context entry; onStart replaces it with the
     * default from PodcastPreferences, and the Stream entry ignores it.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Visibility the next blink tick applies to the current-time text; it is flipped after each
     * tick, so the text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Playlist the episode belongs to, taken from Podcast28952_PlaylistManager or from the audio
     * service; it stays null until onStart or a service connection supplies one, and methods here
     * check it for null before use.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 when none; saved under "Track" in
     * onSaveInstanceState and read back in onCreate. It is compared against the service's
     * currentTrackIndex to decide whether playback events belong to this screen.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The bound flags are set in the connection callbacks and the pending flags just before
     * bindService; onStart binds only when both are false, and onStop unbinds when either is true
     * and then clears both, so a bind that has not connected yet is still released.
     */
    private boolean audioBound;
    private boolean audioBindPending;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    /**
     * Option menu items captured in onCreateOptionsMenu; they are null before the menu exists,
     * which updateGotoItem and updateCacheMenuItems check before touching them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private int toolbarColor;

    /**
     * Tint for the play and pause icons and colour for the text views; applyThemeColor replaces it
     * from the toolbar theme or the swatch text colour.
     */
    private int iconColor = 0xdfffffff;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Looked up from ActivityIds in onCreate while it is still -1.
     */
    int podcastId = -1;
    /**
     * Reconciles playlists when the audio service connects: the service gets this screen's
     * playlist if it has none, or holds a different one that is not preparing, playing or paused.
     * If it holds the same playlist, its instance replaces ours so the current index and state
     * come from the service; a different active playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service behind a get(); if that yields null the connection is
            // ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            if (audioService == null) return;
            audioBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity puts in every PLAY and START intent
                    // and the only type its STATE_CHANGED handler reacts to.
                    audioService.playerType = 2;
                } else if (!playlist.matches(p)) {
                    // Checks the state recorded on the service's playlist, not
                    // audioService.state, so an idle other playlist is replaced even while
                    // the service itself is between states.
                    if (p.state != AudioService.PlaybackState.Preparing && p.state != AudioService.PlaybackState.Playing && p.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Sharing the service's instance means later getCurrentIndex calls here see
                    // the track the service has moved to.
                    playlist = p;
                }
                // Invalidating makes onPrepareOptionsMenu run again now that audioService is set,
                // so the go-to-current-track item can appear.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Starts the blinking time only when the service is paused on exactly the track
                    // shown here, compared both by index and by item identity.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's playlist only
                // when the service runs as type 2 and the playlist records this class name, or a
                // package string contained in the class name, and then shows the service's current
                // track.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String episodeClassName = Podcast13721_Episode.this.getClass().getName();
                        if (episodeClassName.equals(p.activityClassName) || episodeClassName.contains(p.activityPackage)) {
                            playlist = p;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheServiceBound is set even when get() returns null, so onStart will not bind
            // again and onStop will still unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // switchFile comes before loadFile; onStart repeats the same pair when the service
                // is already bound. A LOADED broadcast for either file name refreshes the download
                // menu items.
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadFile("Podcast13721_cache.dat");
                if (playlist != null) {
                    // The saved position is restored only when the audio service is absent or on
                    // another playlist or track; when it is on this track, updateSeekBar shows the
                    // live position instead.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusFor(currentItem.uri);
                        if (audioService == null || !(playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Each tick of the Blinker runs this toggle; startBlink and stopBlink drive it while playback
     * is paused on this track.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * While the service plays, this reschedules itself every second on the seek bar; once the
     * service is paused it updates one last time and stops. Only the shown track moves the bar,
     * but the loop keeps going while another track of the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isPlaying) {
                    int position = audioService.getPosition();
                    // A position of zero or less shows 0:00, so the bar is never handed a negative
                    // value here.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Finds the seek bar lazily; onStop clears the field so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * A cache state other than NONE wins over the given default: if the cache reports DOWNLOADED
     * for a file that starts playing, the status shows DOWNLOADED, while an uncached file shows
     * the default PLAYING. With no cache service the default is used.
     */
    private CacheItem.CacheState resolveCacheStatus(String audioUri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState cacheStatus = cacheService != null ? cacheService.getItemState(audioUri) : CacheItem.CacheState.NONE;
        if (cacheStatus != CacheItem.CacheState.NONE) return cacheStatus;
        return defaultStatus;
    }

    /**
     * A colour of -1 means none was given: the toolbar theme attribute is resolved to a colour,
     * and if that attribute is missing iconColor keeps its previous value. Any other colour is
     * used as is. The result tints the play and pause icons with SRC_IN, which keeps their shapes
     * but replaces their colour, and colours the five text views.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = ThemeHelper.getThemeAttrValue(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeHelper.getColorFromTheme(ThemeHelper.getThemeResourceId(this, attr));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(iconColor);
        final TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(iconColor);
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(iconColor);
        final TextView trackText = (TextView)this.findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(iconColor);
        final TextView dateText = (TextView)this.findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(iconColor);
    }

    /**
     * startService keeps the service running beyond this binding, which onStop releases. If not
     * yet bound, the bind is marked pending and onServiceConnected later refreshes the seek bar;
     * if already bound the seek bar is refreshed now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }
    /**
     * Adds an entry only when no item with that id exists yet, so the overlapping conditions in
     * onCreateContextMenu cannot add it twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }
    /**
     * STOPPED and READY clear the status line; every other state shows its label. The view is
     * looked up lazily and onStop clears the field.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }
    /**
     * Shows free text such as buffering, an error message or download progress, bypassing the
     * state labels.
     */
    private void showStatus(String text) {
        if (statusText == null) statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }
    // Local or bundled items play directly; downloadable items play from the cache, stream, or get downloaded first.
    private void playTrack(PlayerMode mode) {
        // selectTrack must accept trackIndex; when it refuses, or there is no playlist, nothing is
        // played.
        if (playlist != null && playlist.selectTrack(trackIndex)) {
            // The PLAY intents below carry the track index and player type whether or not the
            // service is bound here.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAppResource()) {
                    // Only remote items that are not live streams take the cache path below.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            // A file already in the cache plays from it whatever the mode.
                            if (cacheService.isDownloaded(item.uri)) {
                                Intent playIntent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
                                // The seek bar position in milliseconds becomes the start point
                                // and is also recorded with the cache service as the item's
                                // saved position.
                                int position = getSeekPosition();
                                playIntent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", position);
                                cacheService.setPosition(item.uri, position);
                                // The status reads STREAMING only if the service's current item is
                                // this file and it is streaming; otherwise PLAYING.
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(playIntent);
                                return;
                            }
                            // Stream mode plays straight away and still records the seek position
                            // for the item.
                            if (mode == PlayerMode.STREAM) {
                                Intent playIntent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                playIntent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", position);
                                cacheService.setPosition(item.uri, position);
                                // Here the status reads PLAYING only when the service is already
                                // playing this file from the cache; otherwise STREAMING.
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(playIntent);
                                return;
                            }
                            // Any other mode downloads first, but only when the cache state allows
                            // a new download; otherwise, for example while the file is QUEUED, the
                            // method returns without playing.
                            if (canDownload(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageChecker.isAvailable()) {
                                        cacheService.setPosition(item.uri, getSeekPosition());
                                        // downloadFile is called with true where the plain
                                        // download entries pass false, after the seek position is
                                        // stored; a false return means the download did not start.
                                        if (!cacheService.downloadFile(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // Reached only when StorageChecker reports no storage; an
                                    // empty uri returns without a message.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without a bound cache service no remote item can play from this
                            // method.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and app resources need no cache: they always get a PLAY intent,
                    // and the position is stored only if the cache service is bound.
                    Intent playIntent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setPosition(item.uri, position);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }
    /**
     * The buttons container gets the listener matching the visible button, so tapping anywhere in
     * it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = this.findViewById(R.id.buttons);

        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ?pauseClickListener :playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    /**
     * Allows a new download unless the file is queued, downloading, downloaded or playing from the
     * cache; NONE, PAUSED or CANCELLED, for example, allow it. False whenever the cache service is
     * not bound.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getItemState(uri);
        return status != CacheItem.CacheState.QUEUED &&
               status != CacheItem.CacheState.DOWNLOADING &&
               status != CacheItem.CacheState.DOWNLOADED &&
               status != CacheItem.CacheState.PLAYING;
    }
    /**
     * True when the service holds this playlist, whichever track it is on; isPlayingCurrentTrack
     * adds the track check.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;
        return cacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADING;
    }
    /**
     * Shows the episode at index and makes it the target of every later action; an index without
     * an item leaves trackIndex and the screen unchanged. Title, track count, date and description
     * are filled in, then status, saved position, duration and menus are refreshed.
     */
    private void showTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";
        // A parseable date shows relative to now, abbreviated, at minute resolution; an
        // unparseable one is shown as written, and an empty one hides the date view.
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date d = DateParser.parse(item.pubDate);
            Date now = new Date();
            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.pubDate;
            }
        }

        TextView titleText = (TextView)this.findViewById(R.id.title_text);
        if (titleText != null) titleText.setText(title);
        TextView playlistText = (TextView)this.findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The count is one-based: trackIndex 0 in a 12-item playlist gives the arguments 1 and
            // 12.
            String trackOf = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (playlistText != null) {
                playlistText.setText(trackOf);
                playlistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (playlistText != null) playlistText.setVisibility(View.GONE);
        }
        TextView dateText = (TextView)this.findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) dateText.setVisibility(View.GONE);
        }
        TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
        if (descriptionText != null) descriptionText.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.findViewById(R.id.artist_text);

        String artists = "";
        if (artists.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artists);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }

        updateStatusFor(item.uri);
        // The download bar stays only while the cache reports DOWNLOADING for this item.
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
        // The stored position is applied before the duration sets the maximum.
        restoreProgress(item.uri);

        // The duration is multiplied by 1000 for the bar, which works in the milliseconds the
        // service reports: 1800 gives a maximum of 1,800,000. With no duration the maximum and
        // total text keep their previous values.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoItem();
        updateCacheMenuItems();
        // Run last so buttons and blinking match the service once the new index is in place.
        syncPlaybackState();

        getActivityTitleForAnalytics();
    }
    /**
     * Compares with the playlist's own current index, which need not be the service's track when
     * the service holds another playlist.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getItemState(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }
    /**
     * Null or empty names never match.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    private CacheItem.CacheState getCacheStatus(String uri) {
        return cacheService != null ? cacheService.getItemState(uri) : CacheItem.CacheState.NONE;
    }
    /**
     * Acts only when the service is on this playlist and track; the cache state is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setItemState(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.ValraDex.AfasyQR.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the seek bar is not in the layout, so SEEK_TO is then 0.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers pass the
     * result straight to the cache service or compare broadcast uris with it.
     */
    private String getCurrentFile() {
        if (playlist == null) return "";
        AudioItem item = playlist.getItem(trackIndex);
        return item != null ? item.uri : "";
    }
    /**
     * Leaves the status line unchanged when the cache service is not bound.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getItemState(uri);
            updateStatusText(status);
        }
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The maximum is raised to at least the stored position so setProgress is not clamped: with
     * the default maximum of 100, a stored 65000 sets the maximum to 65000 first. A stored zero
     * leaves the bar as it is.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int position = cacheService.getPosition(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), position));
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }
    /**
     * Shows the item when the service is on this playlist and the playlist's current track is
     * another one, and invalidates the menu only when the visibility really changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem == null) return;
        boolean showGoto = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        if (gotoTrackItem.isVisible() != showGoto) {
            gotoTrackItem.setVisible(showGoto);
            supportInvalidateOptionsMenu();
        }
    }
    private void setTotalTime(String time) {
        if (totalTimeText == null) totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }
    /**
     * Unlike onPrepareOptionsMenu, this ignores downloadsEnabled and shows cancel only while
     * DOWNLOADING rather than also while QUEUED; when anything changed, the menu is invalidated so
     * onPrepareOptionsMenu runs again with its own rules.
     */
    private void updateCacheMenuItems() {
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
            boolean changed = false;

            if (downloadItem != null) {
                boolean shouldShow = canDownload && canDownload(uri);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean shouldShow = canDownload && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean shouldShow = item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile());
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (changed) supportInvalidateOptionsMenu();
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) supportInvalidateOptionsMenu();
        }
    }
    private void setCurrentTime(String time) {
        if (currentTimeText == null) currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
    }
    /**
     * Keeps the buttons, blinking and status in line with the service's current state while it is
     * on the shown track; another episode keeps its cache state. Preparing shows buffering only for
     * a downloadable item that is not yet in the cache.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;

        // The buttons are updated before the track check, so another track playing leaves this
        // screen showing play.
        updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack());
        if (!isPlayingCurrentTrack()) return;

        // Same state handling as the STATE_CHANGED broadcast, applied here each time showTrack
        // runs.
        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
            updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                        showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    /**
     * Used when playback stops, so a later playTrack sends SEEK_TO 0.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    /**
     * Always looks the seek bar up again rather than using the field, and returns early, leaving
     * the listener and buttons unchanged, until the audio service is connected.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null) return;

        boolean isPlayingEpisode = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        if (audioService.hasDuration() && isPlayingEpisode) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            // Duration and position from the service are both milliseconds and go through
            // formatTime; zero or less shows "0:00".
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Otherwise the position saved in the cache is shown; a saved zero shows 0:00.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                int position = cacheService.getPosition(item.uri);
                if (position > 0) {
                    // Without a known duration the maximum may be below the stored position.
                    seekBar.setMax(Math.max(seekBar.getMax(), position));
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or item only the bar is reset; the time text is left as
                // it was.
                seekBar.setProgress(0);
            }
        }
        // The listener is attached again on each call. A user drag seeks the player only when this
        // track is the one playing; otherwise it only moves the displayed time and the stored
        // position, which playTrack later sends as SEEK_TO.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean userInitiated) {
                if (userInitiated && audioService != null) {
                    boolean isPlayingEpisode = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (isPlayingEpisode) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) cacheService.setPosition(getCurrentFile(), progress);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Pause shows only when the service is playing this very track.
        boolean isPlaying = audioService.isPlaying() && isPlayingEpisode;
        updatePlayPauseButtons(isPlaying);
    }
    /**
     * The time is shown again when blinking stops, so it is never left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Starting does not reset blinkVisible, so the first tick shows or hides the time depending on
     * the last toggle.
     */
    private void startBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }
    /**
     * Hooks for the base activity: analytics title and type, a detail screen with a toolbar, no
     * custom window colour handling, and parents listed in a string-array resource.
     */
    @Override protected String getActivityTitleForAnalytics() {return getString(R.string.Podcast13721_activity_title);}
    @Override protected String getActivityTypeForAnalytics() {return "Podcast Episode";}
    @Override protected boolean getHandleCustomWindowColor() {return false;}
    @Override public String[] getParentClassNamesArray() {return this.getResources().getStringArray(R.array.activity_000_classes);}
    @Override protected boolean isDetailActivity() {return true;}
    @Override protected boolean isParentReachable() {return parentReachability.isReachable(this, "material");}
    @Override protected boolean isToolbarEnabled() {return true;}
    /**
     * finish() is called before the base handling, so back always closes this screen.
     */
    @Override public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    /**
     * Context menu entries act on the shown episode through getCurrentFile; handled ids return
     * true and unknown ids go to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_ITEM_CANCEL_DOWNLOAD: {
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                return true;
            }
            case CONTEXT_ITEM_STREAM:
            case CONTEXT_ITEM_PLAY: {
                // Stream always streams; play uses the play mode from the preferences.
                playTrack(item.getItemId() == CONTEXT_ITEM_STREAM ? PlayerMode.STREAM : playMode);
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_ITEM_PAUSE: {
                if (isPlayingCurrentTrack()) pausePlayback();
                return true;
            }
            // Stop is sent whenever the service holds this playlist, even while it plays another
            // track.
            case CONTEXT_ITEM_STOP: {
                if (isPlaylistActive()) startService(new Intent("com.ValraDex.AfasyQR.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            }
            // Rewinding seeks the service to 0 and resets the saved position of the playlist's
            // current item. The seek bar is reset only when the viewed track is the one playing.
            case CONTEXT_ITEM_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setPosition(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Without a bound cache service the request goes to AudioCacheService as a DELETE
            // intent carrying the file uri; the DELETED broadcast then updates this screen.
            case CONTEXT_ITEM_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            // The play intent handed to the cache is a PendingIntent built for this playlist and
            // track with a fresh id from IdGenerator; the cache service gets it by direct call or
            // as the AUTOPLAY_INTENT extra with AUTOPLAY true.
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist == null) return true;
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) return true;
                int requestId = IdGenerator.next();
                PendingIntent playIntent = Podcast28952.createDownloadIntent(this, playlist, trackIndex, currentItem.title, requestId);
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                } else {
                    Intent downloadIntent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY_INTENT", playIntent);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            }
            // A plain download passes false to downloadFile, and AUTOPLAY false in the intent
            // form.
            case CONTEXT_ITEM_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            default: return super.onContextItemSelected(item);
        }
    }
    /**
     * Sets up views and listeners; services, receivers and the playlist are handled in onStart,
     * which runs after this.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast13721_activity_title);
        // The episode controls layout is inflated into the music_controls stub; NO_ID lets the
        // inflated root keep the id from its own layout, and the stub is hidden if inflation
        // yields nothing.
        ViewStub audioStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.episode_controls);
            audioStub.setInflatedId(View.NO_ID);
            View inflated = audioStub.inflate();
            if (inflated == null) audioStub.setVisibility(View.GONE);
        }
        // Registering the buttons for the context menu makes a long press open the menu built in
        // onCreateContextMenu, while a tap plays or pauses.
        if (playButton == null) playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = this.findViewById(R.id.buttons);
        if (buttonsView != null) this.registerForContextMenu(buttonsView);
        if (podcastId == -1) {
            podcastId = ActivityIds.getId(this, "com.ValraDex.AfasyQR.Podcast13721");
        }
        if (state != null) {
            // The restored index is displayed by onStart, which shows trackIndex whenever it is
            // not -1 and a playlist is loaded.
            trackIndex = state.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28952_PlaylistManager.getLoadedPlaylist();
                showTrack(track);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor for the theme's colour; onToolbarSwatchReady may later apply a
        // swatch text colour.
        applyThemeColor(-1);
    }
    /**
     * Entries depend on the item and its cache state, and appear only once the cache service is
     * bound and a playlist is loaded.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Items that are not remote, or are already downloaded, get playback entries.
            if (item == null || !item.isRemote() || cacheService.isDownloaded(getCurrentFile())) {
                if (audioService == null) {
                    // With no service, isPlayingCurrentTrack is false and the condition
                    // short-circuits, so Play is always offered and audioService is never
                    // dereferenced.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // A remote item not yet cached gets download, cancel and stream entries where the
                // cache state allows them.
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFile();
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getItemState(uri);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; NONE, QUEUED or CANCELLED, for example, allow
                    // it.
                    canStream = status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING &&
                                status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is true only with a bound service, so audioService is
                // non-null when isPlaying is reached.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the seek bar is past zero, and Delete for any downloaded file.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }
    /**
     * The four items are kept in fields so later visibility changes need not look them up; share
     * is removed from the menu unless shareEnabled is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    @Override public void onDestroy() {
        super.onDestroy();
    }
    /**
     * setIntent stores the new intent so a later onStart reads its TRACK_INDEX; the loaded
     * playlist replaces the current one only when the manager has one, and an intent without an
     * index leaves the shown track.
     */
    @Override public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist p = Podcast28952_PlaylistManager.getLoadedPlaylist();
            if (p != null) {
                playlist = p;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }
    /**
     * Option items mirror the matching context menu entries; delete, download and cancel act on
     * the shown file.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    startService(new Intent("com.ValraDex.AfasyQR.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) cacheService.setPosition(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Jumps to the playlist's current track; a current index of -1, or no playlist at all,
            // gives a toast instead.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Builds the shared line from the episode title, an optional parenthesised author,
            // artist and date, and the item uri: title "Ep 5" with author "A", no artist and a
            // parseable date gives "Ep 5 (A, date) uri". A date that fails to parse is left out,
            // and without an item the activity title is shared.
            case R.id.share: {
                String shareText = "";
                String title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String episodeTitle = item.title;
                        String author = item.author;
                        String artist = item.artist;
                        String date = item.pubDate;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasArtist || hasDate) {
                            episodeTitle = episodeTitle + " (";
                            if (hasAuthor) {
                                episodeTitle = episodeTitle + author;
                                if (hasArtist) episodeTitle = episodeTitle + ", " + artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasArtist) {
                                episodeTitle = episodeTitle + artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) episodeTitle = episodeTitle + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            episodeTitle = episodeTitle + ")";
                        }
                        shareText = episodeTitle + " " + item.uri;
                        title = shareText;
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is the argument of the listening_to string and is offered to
                // any app that accepts text/plain.
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                this.startActivity(shareIntent);
                return true;
            }
            // onStart reads the play mode again when this screen becomes visible, so a changed
            // default applies on return.
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(preferencesIntent);
                return true;
            }
            default: return super.onOptionsItemSelected(menuItem);
        }
    }
    @Override public void onPause() {
        super.onPause();
    }
    /**
     * Go-to-track shows when the service is on this playlist and the playlist's current index is
     * set and differs from the shown one. Download, cancel and delete show only with downloads
     * enabled, a bound cache and a playlist; cancel here also covers QUEUED.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    @Override public void onResume() {
        super.onResume();
    }
    /**
     * Only the track index survives recreation; the playlist is fetched again in onStart.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);
    }
    /**
     * The playlist and track are shown first, then the play mode is read, the services bound and
     * the receivers registered, and the seek bar is refreshed last.
     */
    @Override public void onStart() {
        super.onStart();
        // An existing playlist, such as one adopted from the service before the screen was
        // stopped, is kept; only a missing one is fetched.
        if (playlist == null) {
            playlist = Podcast28952_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int track = -1;
            // A remembered trackIndex wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) showTrack(track);
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; playTrack starts it through
        // startAudioService when playback begins.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent startIntent = new Intent("com.ValraDex.AfasyQR.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT; when already bound, the two
        // cache files are switched and loaded again as in cacheConnection.
        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent startIntent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Podcast13721_cache.dat");
        }
        // Receivers are registered with the local broadcast manager and kept in fields so onStop
        // can unregister exactly those; a non-null field skips registration.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ValraDex.AfasyQR.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ValraDex.AfasyQR.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ValraDex.AfasyQR.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ValraDex.AfasyQR.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ValraDex.AfasyQR.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ValraDex.AfasyQR.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Returns early while the audio service has not connected; onServiceConnected calls
        // updateSeekBar again.
        updateSeekBar();
    }
    @Override public void onStop() {
        super.onStop();
        // Saving is requested while cacheService still holds the bound service, before it is
        // cleared below.
        AudioCacheService.startSaveCache(this, cacheService);
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the lazy lookups find these views again after the next start.
        statusText = null;
        seekBar = null;
    }
    /**
     * A swatch of -1 leaves the backgrounds alone; the text colour goes through applyThemeColor
     * either way, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }
    @Override protected void setContentView() {this.setContentView(R.layout.audio_episode_main);}
    /**
     * Each action except LOADED is applied only when its uri matches the shown file, so cache
     * events for other episodes leave this screen alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED refreshes menus only for the two cache files this activity loads.
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13721_cache.dat"))) {
                    updateCacheMenuItems();
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.AfasyQR.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        // The audio service's current position is stored with the DOWNLOADED
                        // state. Without an audio service on this track, only the state is set.
                        if (from != null && cacheService != null && playlist != null) {
                            int currentPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (currentPosition != -1) {
                                cacheService.setPositionState(from, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setItemState(from, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.DELETED".equals(action)) {
                String deleted = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (deleted != null && deleted.length() > 0) {
                    if (deleted.equals(getCurrentFile())) {
                        showStatus(context.getString(R.string.status_deleted));
                        // The deleted status stays for 4500 milliseconds, then is replaced by the
                        // service's playing or paused state or by the cache state, and the menus
                        // are refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            updateStatusText(cacheService.getItemState(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getItemState(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast13721_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.ValraDex.AfasyQR.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            showStatus(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("com.ValraDex.AfasyQR.extra.STATUS");
                        if (statusStr != null) {
                            // The STATUS extra must name a CacheState constant; valueOf throws
                            // IllegalArgumentException for any other string.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                            updateStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Reacts to playback broadcasts; state changes and position updates apply only to the shown
     * track, while track changes follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.AfasyQR.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ValraDex.AfasyQR.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ValraDex.AfasyQR.extra.CURRENT_ITEM");
                // A state change counts only when it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item is the playlist's
                // current item; any other state change resets this screen to zero progress, no
                // blinking and the play button.
                if (playerType == 2 && playlist != null &&
                        currentItem != null && playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant; a null or unknown value
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only Playing refreshes the go-to-track item.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
                return;
            }
            // Position updates are applied only for the viewed file, and the position is also
            // stored as that file's saved position.
            if ("com.ValraDex.AfasyQR.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.ValraDex.AfasyQR.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) cacheService.setPosition(file, position);
                }
                return;
            }
            // Accepted by the filter but not used here.
            if ("com.ValraDex.AfasyQR.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.ValraDex.AfasyQR.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change from the service playing this playlist is followed unless it is
                // the same track; showTrack ignores an index of -1 that has no item.
                int newTrack = intent.getIntExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", -1);
                if (newTrack != trackIndex && isPlaylistActive()) showTrack(newTrack);
                return;
            }
            // Any player error marks the status ERROR while the service is bound, whichever track
            // it concerns.
            if ("com.ValraDex.AfasyQR.broadcast.ERROR".equals(action)) {
                if (audioService != null) updateStatusText(CacheItem.CacheState.ERROR);
                return;
            }
        }
    }
    /**
     * Follows download progress, cancellation and errors for the shown file, updating the status
     * line, the download bar and the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.ValraDex.AfasyQR.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.ValraDex.AfasyQR.extra.TOTAL_BYTES", 0L);
                        // With a known total, both sizes go through toProgressValue before being set
                        // on the bar, and the bar hides once progress reaches the total. A total
                        // of 0 shows only the byte count.
                        if (total > 0) {
                            showStatus(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressValue = TimeFormatter.toProgressValue(progress);
                            int totalValue = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalValue);
                                downloadProgress.setProgress(progressValue);
                                downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatus(TimeFormatter.formatDownloadProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Menus are refreshed on every progress update so cancel shows while the
                        // download runs.
                        updateCacheMenuItems();
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
                return;
            }
            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.ValraDex.AfasyQR.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            showStatus(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        // Errors, like cancellations, hide the download bar as well as updating
                        // the status.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Plays with the mode from the preferences, the same path as the Play context entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Pausing does nothing unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }
}
