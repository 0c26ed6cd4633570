/*
 * Shows one podcast episode from a loaded playlist (title, track number, date, description, seek
 * bar, play/pause and download status) and lets the user play, stream, download, rewind, delete or
 * share it. onStart binds an AudioService for playback and an AudioCacheService for downloads and
 * saved positions, and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. Button and menu actions call the bound services
 * directly, or send service intents when the cache service is not bound. Service broadcasts flow
 * back into the status text, seek bar, progress bar and menu visibility. The shown track is kept
 * in trackIndex, which showTrack sets and the bundle key "Track" saves across recreation.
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

import com.ValraDex.AfasyQR.AudioService.PlaybackState;
import com.ValraDex.AfasyQR.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode, built on AndromoActivity hooks: the layout comes from
 * setContentView(), and the toolbar, parent lookup and swatch colours come through the overridden
 * callbacks further down.
 */
public class Podcast28952_Episode extends AndromoActivity
{
	/**
	 * Context menu item ids 11 to 19. onContextItemSelected switches on them, and any other id
	 * goes to the superclass.
	 */
	static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
	static final int CONTEXT_ITEM_DOWNLOAD = 12;
	static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_ITEM_STREAM = 14;
	static final int CONTEXT_ITEM_PLAY = 15;
	static final int CONTEXT_ITEM_PAUSE = 16;
	static final int CONTEXT_ITEM_STOP = 17;
	static final int CONTEXT_ITEM_REWIND = 18;
	static final int CONTEXT_ITEM_DELETE = 19;

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it in once through ActivityIds.
	 */
	int screenId = -1;
	/**
	 * Visibility that the blinker runnable gives the current-time label on its next tick; each
	 * tick flips it, so a paused track's time blinks.
	 */
	private boolean blinkVisible;
	/**
	 * Index of the episode shown, or -1 when none. showTrack sets it only after the playlist
	 * returns an item for the index.
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	private boolean shareEnabled = false;
	/**
	 * Static, so all instances share it. It gates the download entries of the context menu and the
	 * download, cancel and delete entries in onPrepareOptionsMenu.
	 */
	private static boolean offlineEnabled = false;
	private Playlist playlist;
	/**
	 * Mode used by the play button and the PLAY context item. It starts as STREAM, and onStart
	 * replaces it with the user's default play mode preference.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private TextView statusView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	
	/**
	 * Created with the activity, so its posts run on the activity's thread. It delays the status
	 * reset after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int accentColor = -536870913;

	/**
	 * Static and shared, so the parent reachability check keeps one helper for all instances of
	 * this screen.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * connected is true once onServiceConnected has a service. binding is set before bindService,
	 * so onStart does not bind twice while a connection is pending. onStop clears both.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * References kept from onCreateOptionsMenu, so their visibility can be toggled later without
	 * the Menu object.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private View buttonsView;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Looked up lazily by showDownloadProgress and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass is expected to set the content view, so the stub and button lookups below
		// can find views.
		super.onCreate(savedInstanceState);
		
		// local broadcast manager for receiving messages from the audio and cache services
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast28952_activity_title);

		// Replaces the music_controls stub with the episode_controls layout. NO_ID lets the
		// inflated root keep the id its own layout gives it. The stub is hidden when inflation
		// yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		
		// Lookups run after inflation, so views that the inflated controls layout adds are found.
		// Each button is also registered for the long-press context menu built in
		// onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolves this screen's id by its qualified name. It is done only while the field is
		// still -1.
		if (screenId == -1)
			screenId = ActivityIds.getId(this, "com.ValraDex.AfasyQR.Podcast28952");
		
		// After recreation, the track saved under "Track" is restored. It is shown at once only if
		// a playlist is already present; otherwise onStart shows it.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
		
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}
		
		// With a playlist present and nothing restored, the TRACK_INDEX extra picks the track, and
		// the playlist is refreshed from the playlist manager first. showTrack returns without
		// changes when the index yields no item.
		if (playlist != null)
		{
			// no track in the saved state, so take it from the intent and the loaded playlist
			if (trackIndex == -1)
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
		
					playlist = Podcast28952_PlaylistManager.getLoadedPlaylist();
					showTrack(track_index);
				}
			}
		
		}
		
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyAccentColor read the accent from the toolbar theme instead of using a
		// given colour.
		applyAccentColor(-1);
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		// Items are added below according to the item's kind, its cache state and the playback
		// state.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, the menu shows only its header.
		if (audioCacheService == null)
			return;
		
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		
		// Items that are not remote, or remote ones already downloaded, get plain play, pause and
		// stop entries. Remote items that are not downloaded get download, cancel and stream
		// entries in the else branch.
		if (item == null || !item.isRemote() || audioCacheService.isDownloaded(getCurrentUri()))
		{
			// When the service is on this track and playing, pause is offered; when playing or
			// paused, stop is offered; otherwise play is offered.
			if (audioService != null)
			{
				if (!isPlayingThisTrack() || !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
				
				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
				
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no audio service, isPlayingThisTrack() is false, so the condition
				// short-circuits and play is added without touching audioService.
				if (!isPlayingThisTrack() || !audioService.isPlaying())
					addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
			}
		}
		else
		{
			// Example: a remote episode in state NONE with offline enabled gets both download
			// entries. In state QUEUED it gets cancel and stream instead, because canDownload
			// rejects QUEUED while the stream filter below does not.
			if (offlineEnabled && canDownload(getCurrentUri()))
			{
				addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentUri()))
				addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			
			// show the stream option unless this item is already streaming, downloading, downloaded, playing or paused
			CacheState state = getCacheState(getCurrentUri());
			if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED
					&& state != CacheState.PLAYING && state != CacheState.PAUSED)
				addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);

			// isPlayingThisTrack() is checked first, so audioService is dereferenced only when it
			// is non-null.
			if (isPlayingThisTrack() && audioService.isPlaying())
				addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
			
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
		}
			
		// Rewind is offered for any item whose seek bar is past 0, whether the position came from
		// playback or was restored from the cache.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
		
		// Delete is offered whenever the cache holds a downloaded copy, in either branch above.
		if (audioCacheService.isDownloaded(getCurrentUri()))
			addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
	}

	/**
	 * Adds the entry only if no item with that id is present, so branches that both try to add the
	 * same id (for example PLAY) leave one entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) 
	{
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, resId);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		
		// Cases that break fall through to the analytics call and return true; cases that return
		// true skip it.
		switch (item.getItemId())
		{
			case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
				// Download-and-play needs the shown item, for its title and for the pending intent
				// that Podcast28952 builds for this playlist and track.
				if (playlist == null)
					return true;
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;
				
				int id = IdGenerator.next();
				PendingIntent pendingIntent = Podcast28952.createDownloadIntent(this, playlist, trackIndex, audioItem.title, id);
				// A bound cache service takes the request directly. Otherwise the same request
				// goes as a DOWNLOAD service intent carrying FROM_URI, AUTOPLAY true and the
				// pending intent, which starts the cache service if needed.
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
				}
				else
				{
					intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", true);
					intent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				break;
				
			// Plain download without autoplay, sent the same two ways as above.
			case CONTEXT_ITEM_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case CONTEXT_ITEM_STREAM:
				// The stream entry always streams; the play entry follows the preference-based
				// playerMode.
				startAndBindPlayer(PlayerMode.STREAM);
				break;
				
			case CONTEXT_ITEM_PLAY:
				startAndBindPlayer(playerMode);
				break;
				
			case CONTEXT_ITEM_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
				return true;
				
			case CONTEXT_ITEM_PAUSE:
				if (isPlayingThisTrack())
					pausePlayback();
				return true;
				
			case CONTEXT_ITEM_STOP:
				// Stop is sent only when the audio service holds this playlist, so a different
				// playlist that is playing is not stopped from here.
				if (isPlaylistActive())
				{
					intent = new Intent("com.ValraDex.AfasyQR.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case CONTEXT_ITEM_REWIND:
				// Rewinds the service to 0 and stores position 0 for the playlist's current item.
				// The seek bar is reset only when the shown track is the one playing, since a
				// different shown track keeps its own stored position.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setPosition(currentItem.uri, 0);
					}
					
					if (getSeekBar() != null)
					{
						if (isPlayingThisTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
				
			case CONTEXT_ITEM_DELETE:
				// With a bound service the file is deleted directly; otherwise a DELETE intent
				// with FROM_URI asks the cache service to do it.
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUri());
				else
				{
					intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		
		return true;
	}
	
	/**
	 * True for any cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
	 * STREAMING, PAUSED, CANCELLED and ERROR allow a download. Without a bound cache service it is
	 * false.
	 */
	private boolean canDownload(final String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState state = audioCacheService.getItemState(uri);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}
	
	/**
	 * Used for the cancel entries in the context and options menus. updateMenuItems uses
	 * isDownloading below, which leaves out QUEUED.
	 */
	private boolean isQueuedOrDownloading(final String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState state = audioCacheService.getItemState(uri);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(final String uri)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState state = audioCacheService.getItemState(uri);
		return state == CacheState.DOWNLOADING;
	}

	/**
	 * Lazy lookup. onStop sets seekBar to null, so after a restart it is found again in the
	 * current view tree.
	 */
	private SeekBar getSeekBar() 
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	 * Brings the controls and status text in line with the audio service. It runs at the end of
	 * showTrack, so switching the shown episode refreshes them.
	 */
	private void syncPlaybackState()
	{
		if (audioService == null)
			return;

		// The pause button is shown only when the service is playing and is on this playlist and
		// track.
		showPlaybackControls(audioService.isPlaying() && isPlayingThisTrack());
		// The service's state belongs to its own track; another episode keeps its cache state.
		if (!isPlayingThisTrack())
			return;

		CacheState newState;
		
		// Mapping: Playing shows the item's cache state, or PLAYING when there is none. Paused
		// always shows PAUSED and starts blinking. Stopped resets the bar and shows the cache
		// state or STOPPED, which showCacheState renders blank.
		PlaybackState playback_state = audioService.getState();
		if (playback_state == PlaybackState.Playing)
		{
			updateSeekBar();
			stopBlinking();
			newState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
		}
		else if (playback_state == PlaybackState.Paused)
		{
			startBlinking();
			newState = CacheState.PAUSED;
		}
		else if (playback_state == PlaybackState.Stopped)
		{
			resetProgress();
			stopBlinking();
			newState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
		}
		else if (playback_state == PlaybackState.Preparing)
		{
			stopBlinking();
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			
			return;
		}
		else
		{
			return;
		}
		
		showCacheState(newState);
	}
	
	/**
	 * Example: during playback, a cache state of DOWNLOADED is shown as DOWNLOADED. A NONE state,
	 * or no bound cache service, yields the given default.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState)
	{
		CacheState state = CacheState.NONE;
		if (audioCacheService != null)
			state = audioCacheService.getItemState(uri);
		return state != CacheState.NONE ? state : defaultState; 
	}
	
	/**
	 * Starting the service before binding keeps it running after this activity unbinds in onStop.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		
		// When not yet connected, the seek bar is refreshed later by onServiceConnected. When
		// already connected, no new callback comes, so it is refreshed here.
		if (!audioServiceConnected)
		{
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		
		updateSeekBar();
	}
	
	/**
	 * Starts playback of the shown track in the given mode. Local and app-resource items are
	 * played directly; remote items go through the cache, as a cached copy, a stream or a
	 * download.
	 */
	private void startAndBindPlayer(PlayerMode mode)
	{
		// selectTrack must accept trackIndex, or nothing starts.
		if (playlist == null || !playlist.selectTrack(trackIndex))
			return;
		
		// A connected service gets this playlist, podcast player type 2 and autoplay before any
		// play intent is sent.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		// Items that are neither a local file nor an app resource take the cache path.
		if (!item.isLocalFile() && !item.isAppResource())
		{
			// only remote items that are not live streams go through the cache
			if (item.isLiveStream() || !item.isRemote())
				return;
			
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			// A downloaded copy plays straight away, from the seek bar position, which is also
			// stored in the cache. The status reads STREAMING only if the service already has this
			// item and reports streaming; otherwise it reads PLAYING.
			if (audioCacheService.isDownloaded(item.uri))
			{
				Intent intent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", position);
				audioCacheService.setPosition(item.uri, position);
				showCacheState(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
				startAndBindService(intent);
				return;
			}
			
			// Streaming sends the same PLAY intent. The status reads PLAYING only if the service
			// already plays this item from the cache; otherwise it reads STREAMING.
			if (mode == PlayerMode.STREAM)
			{
				Intent intent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", position);
				audioCacheService.setPosition(item.uri, position);
				showCacheState(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
				startAndBindService(intent);
				return;
			}
			
			// Any other mode downloads first. The seek position is stored so the later playback
			// can resume there. When canDownload is false, for example while already downloading,
			// the call does nothing.
			if (canDownload(item.uri))
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					// External storage is checked before downloading. Without it, a toast reports
					// it and no download starts.
					if (StorageChecker.isAvailable())
					{
						audioCacheService.setPosition(item.uri, getSeekPosition());
						if (!audioCacheService.downloadFile(uri, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						return;
					}
					
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			// Local files and app resources need no cache. The position is still stored when a
			// cache service is bound, so it can be restored later.
			Intent intent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", position);
			if (audioCacheService != null)
				audioCacheService.setPosition(item.uri, position);
			showCacheState(CacheState.PLAYING);
			startAndBindService(intent);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		// The menu comes from podcast_episode_options_menu. The four item references are kept for
		// later visibility changes.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Share is pinned to the action bar with its own icon when sharing is enabled; otherwise
		// it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Example: the service plays index 2 of the same playlist while index 0 is shown, so "go
		// to current track" is visible. It is hidden when the indexes match, the current index is
		// -1, or either object is missing.
		if (goToTrackItem != null)
		{
			// Enable/Disable "Go To Current Track" option, depending upon the current track index;
			// Enable only if there is a valid track index and it is outside the currently displayed track
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				goToTrackItem.setVisible(false);
		}
		
		// Items that are not remote count as downloaded, so download and cancel stay hidden for
		// them. Delete needs a remote item with a cached copy.
		if (offlineEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streaming = item != null && item.isRemote();  
			boolean downloaded = !streaming || audioCacheService.isDownloaded(uri);  
			
			if (downloadItem != null)
				downloadItem.setVisible(!downloaded && canDownload(uri));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(!downloaded && isQueuedOrDownloading(uri));
			
			if (deleteItem != null)
				deleteItem.setVisible(streaming && audioCacheService.isDownloaded(getCurrentUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        Intent intent;
        switch (item.getItemId()) 
        {
	        case R.id.preferences:
	            intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
                return true;

	        // Same rewind steps as the context menu's REWIND item.
	        case R.id.rewind:
				// rewind to beginning
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setPosition(currentItem.uri, 0);
					}
					
					if (getSeekBar() != null)
					{
						if (isPlayingThisTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			
	        case R.id.download:
				if (audioCacheService != null)
					audioCacheService.downloadFile(getCurrentUri(), false);
				else
				{
					intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false);
					startService(intent);
				}
	        	return true;
				
	        case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
	        	return true;
				
	        case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentUri());
				else
				{
					intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.AfasyQR.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
	        	return true;
				
	        // Jumps the view to the playlist's current track. A toast reports it when there is no
	        // current track or no playlist.
	        case R.id.goto_current_track:
	        	if (playlist != null)
	        	{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						showTrack(currentIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	}
	        	else
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	
	        	return true;
	        	
	        case R.id.stop:
	        	if (isPlaylistActive())
	        	{
					intent = new Intent("com.ValraDex.AfasyQR.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
	        	}
	        	return true;
				
			// Builds "title (author, artist, date) uri" from whichever fields are present.
			// Example: title "Ep", author "A", artist "B" and an unparseable date give "Ep (A, B)
			// uri". With no author, artist or date it is just "Ep uri".
			case R.id.share: 
			{
				// default to the activity title
				String title = getTitle().toString();

				// if a playlist is loaded, then use the title of the current track
				String share = "";
                if (playlist != null)
                {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null)
        			{
        				String info;
        				String audioTitle = audioItem.title;
        				String audioAuthor = audioItem.author;
        				String audioArtist = audioItem.artist;
        				String audioTime = audioItem.pubDate;
        				
        				boolean hasAuthor = audioAuthor != null && audioAuthor.length() > 0;
        				boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
        				boolean hasPubDate = audioTime != null && audioTime.length() > 0;

        				if (hasAuthor || hasArtist || hasPubDate)
        				{
        					info = audioTitle + " (";
        					
        					if (hasAuthor)
	        				{
	        					info += audioAuthor;
	        					if (hasArtist)
	        						info += ", " + audioArtist;
	        					if (hasPubDate)
	        					{
	            					Date date = DateParser.parse(audioTime);
	            					if (date != null)
	            						info += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
	        					}
	        				}
	        				else if (hasArtist)
	        				{
	        					info += audioArtist;
	        					if (hasPubDate)
	        					{
	            					Date date = DateParser.parse(audioTime);
	            					if (date != null)
	            						info += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
	        					}
	        				}
        					else if (hasPubDate)
        					{
            					Date date = DateParser.parse(audioTime);
            					if (date != null)
            						info += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
        					}
        					
        					info += ")";
        				}
        				else
        					info = audioTitle;
	        						
        				share = info + " " + audioItem.uri;
        				title = share;
        			}

                }
                
				// The listening_to string wraps the built text, or the activity title when no item
				// is shown, and the result is shared as plain text.
				String text = getString(R.string.listening_to, title);

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(intent);

				return true;
			}
        }
        
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28952_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this,  adLayout);
	}

	@Override
	public void onBackPressed() 
	{
		// finish() runs before the default back handling, so the activity closes even when the
		// superclass would do something else first.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart() 
	{
		super.onStart();

		// Takes the manager's loaded playlist only when none is held, so an instance adopted from
		// the audio service is kept.
		if (playlist == null)
			playlist = Podcast28952_PlaylistManager.getLoadedPlaylist();
		
		if (playlist != null)
		{
			// A known track is redrawn on every start. Otherwise the intent's TRACK_INDEX picks
			// it, and -1 is ignored.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				final Intent intent = getIntent();
				if (intent != null)
				{
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
					if (track_index != -1)
					{
						showTrack(track_index);
					}
				}
					
			}
		}

		// Read on each start, so a change made in PodcastPreferences applies on return to this
		// screen.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound with BIND_AUTO_CREATE but not started here. It is started
		// only when playback begins, in startAndBindService.
		if (!audioServiceConnected && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent intent = new Intent("com.ValraDex.AfasyQR.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started and bound. BIND_ADJUST_WITH_ACTIVITY ties its importance to
		// this activity's visibility.
		if (!cacheServiceConnected && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent("com.ValraDex.AfasyQR.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		else if (cacheServiceConnected && audioCacheService != null)
		{
			// make sure the global and the local cache files are loaded
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadFile("Podcast28952_cache.dat");
		}

		// Each receiver is created and registered once per start and unregistered in onStop, so
		// broadcasts are handled only while the screen is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.AfasyQR.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.AfasyQR.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.AfasyQR.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.AfasyQR.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.AfasyQR.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.ERROR");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// Fills the seek bar right away if the service is already connected; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The cache is saved before the reference is cleared below. It is passed even when no
		// cache service is bound.
		AudioCacheService.startSaveCache(this, audioCacheService);
				
		// Flags and references are reset after unbinding, so the next onStart binds again and no
		// handler uses a service left behind.
		if (audioServiceConnected || audioServiceBinding)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceConnected || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
				
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
				
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Cached view references are dropped and looked up again after the restart.
		statusView = null;
		seekBar = null;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		// Storing the intent makes later getIntent() calls, such as the one in onStart, read the
		// new extras.
		setIntent(intent);
		
		Playlist loadedPlaylist = Podcast28952_PlaylistManager.getLoadedPlaylist();
		if (loadedPlaylist != null)
		{
			playlist = loadedPlaylist;
		}
		
		// The shown track changes only when the new intent carries TRACK_INDEX.
		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (newTrackIndex != -1)
		{
			showTrack(newTrackIndex);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back to restore the shown track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // we warehouse our current and overall state in onSaveInstanceState, so we already have it saved 
    }
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		// Tells the superclass that this is a detail screen.
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
	    return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * -1 means take the accent from the toolbar theme attribute. If that attribute is 0,
	 * accentColor keeps its previous value and is still applied to the views below.
	 */
	private void applyAccentColor(int color)
	{
		if (color == -1)
		{
			int attr = ThemeHelper.getThemeAttrValue(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				int theme = ThemeHelper.getThemeResourceId(this, attr);
				color = ThemeHelper.getColorFromTheme(theme);
				accentColor = color;
			}
		}
		else
			accentColor = color;
		
		// Play and pause icons are tinted with SRC_IN, so only their shapes take the colour. The
		// time, status, track and date texts use it as their text colour.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
			time_current.setTextColor(accentColor);

		TextView status_text = (TextView)findViewById(R.id.status_text);
		if (status_text != null)
			status_text.setTextColor(accentColor);

		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
			time_total.setTextColor(accentColor);

		TextView track_text = (TextView)findViewById(R.id.track_text);
		if (track_text != null)
			track_text.setTextColor(accentColor);

		TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date_text != null)
			date_text.setTextColor(accentColor);
	}
	
	/**
	 * The accentColor parameter shadows the field; applyAccentColor stores it into the field. A
	 * primary of -1 leaves the backgrounds unchanged, and an accent of -1 makes applyAccentColor
	 * fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(toolbarColor);
		}
		
		applyAccentColor(accentColor);
	}

	/**
	 * Click handler for the pause button, and for the buttons container while playing.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Click handler for the play button, and for the buttons container while not playing. It
	 * starts the track in the preferred playerMode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startAndBindPlayer(playerMode);

			getActivityTitleForAnalytics();
		}
	}
	
	
	/**
	 * Seek bar progress in the bar's units (milliseconds, since showTrack sets the maximum to
	 * duration * 1000), or 0 when there is no seek bar.
	 */
	private int getSeekPosition() 
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * True when the audio service holds this playlist, on any track.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Stricter than isPlaylistActive: the service's current track index must also equal the shown
	 * track.
	 */
	private boolean isPlayingThisTrack()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Initialised during construction, before onCreate attaches them to the buttons.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	
	/**
	 * Pauses only when the service is on this playlist and track. The cache entry is marked PAUSED
	 * first, so its stored state matches before the service's own broadcast arrives.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			if (audioCacheService != null)
				audioCacheService.setItemState(getCurrentUri(), CacheState.PAUSED);

			Intent intent = new Intent("com.ValraDex.AfasyQR.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	
	
	/**
	 * The shown item's URI, or an empty string when no playlist or item is available.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		
		return "";
	}
	
	/**
	 * Draws the item at the given index and makes it the shown track. It returns with nothing
	 * changed when there is no playlist or no item at that index.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		this.trackIndex = trackIndex;

		String title = item.title;
		String desc = item.description;
		// A parseable pubDate becomes a relative span such as minutes or days ago, counted from
		// now. An unparseable one is shown as it is, and a missing one hides the date line.
		String timestamp = "";
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			Date date = DateParser.parse(item.pubDate);
			Date now = new Date();
			
			if (date != null)
				timestamp = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				timestamp = item.pubDate;
		}
		
		TextView title_text = (TextView) findViewById(R.id.title_text);
		if (title_text != null)
			title_text.setText(title);

		TextView track_text = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The track line is 1-based. Example: index 0 of a 12-item playlist is formatted with
			// 1 and 12.
			String trackNum = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (track_text != null)
			{
				track_text.setText(trackNum);
				track_text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (track_text != null)
				track_text.setVisibility(View.GONE);
		}
		
		TextView date_text = (TextView) findViewById(R.id.date_text);
		if (timestamp != null && timestamp.length() > 0)
		{
			if (date_text != null)
			{
				date_text.setText(timestamp);
				date_text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (date_text != null)
				date_text.setVisibility(View.GONE);
		}

		TextView description_text = (TextView) findViewById(R.id.description_text);
		if (description_text != null)
		{
			// A null description is replaced by the no_description string; an empty one is shown
			// as it is.
			if (desc == null)
				desc = getString(R.string.no_description);

			description_text.setText(desc);
		}
		
		TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
		View artist_line = findViewById(R.id.artist_line);
		TextView artist_text = (TextView) findViewById(R.id.artist_text);
		
		String artist_name = "";
		if (artist_name != null && artist_name.length() > 0)
		{
			if (artist_heading != null)
				artist_heading.setVisibility(View.VISIBLE);
			if (artist_line != null)
				artist_line.setVisibility(View.VISIBLE);
			if (artist_text != null)
			{
				artist_text.setText(artist_name);
				artist_text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artist_heading != null)
				artist_heading.setVisibility(View.GONE);
			if (artist_line != null)
				artist_line.setVisibility(View.GONE);
			if (artist_text != null)
				artist_text.setVisibility(View.GONE);
		}
		
		// Shows the cache state first, then hides the download bar unless the item is still
		// DOWNLOADING, so a partial download does not leave a stale bar.
		updateCacheState(item.uri);
		
		final CacheState state = getCacheState(item.uri);
		
		// Hide download progress bar if file was partially downloaded and the user is not actively downloading the file. 
		if (state != CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// Restores the saved position, raising the bar's maximum as needed. The duration step
		// below then sets the maximum to duration in seconds times 1000, for example 90 becomes
		// 90000.
		restoreCacheProgress(item.uri);

		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		
		// Menus and playback state are refreshed last, after trackIndex and the views hold the new
		// item.
		updateGotoTrackItem();
		updateMenuItems();
		syncPlaybackState();
		
		getActivityTitleForAnalytics();
	}
	
	private void updateCacheState(final String uri) 
	{
		if (audioCacheService != null)
			showCacheState(audioCacheService.getItemState(uri));
	}

	/**
	 * NONE when no cache service is bound, so callers treat that like an item that was never
	 * cached.
	 */
	private CacheState getCacheState(final String uri)
	{
		return audioCacheService != null ? audioCacheService.getItemState(uri) : CacheState.NONE;
	}

	/**
	 * True only for a non-empty name equal to the shown URI, so broadcasts about other files are
	 * ignored.
	 */
	private boolean isCurrentItem(final String filename)
	{
		String uri = getCurrentUri();
		return filename != null && filename.length() > 0 && filename.equals(uri);
	}
	
	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null)
			statusView.setText(message);
	}
	
	private void showCacheState(CacheState state) 
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null)
		{
			// STOPPED and READY show no text; every other state shows its label.
			String description = state == CacheState.STOPPED || state == CacheState.READY ? "" : state.getLabel(this);
			statusView.setText(description);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. The buttons container's click is set to the
	 * opposite action, so a tap toggles playback.
	 */
	private void showPlaybackControls(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The bar stays visible while progress is below max. Example: 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int max)
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
		{
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
	
	/**
	 * Visibility is restored only when the time view is already known, so the label is not left
	 * hidden after blinking stops.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Puts the bar and the time label back to zero, as used when playback stops or the service
	 * moves away.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again and needs a connected audio service. It fills the bar
	 * from live playback or from the stored position, attaches the touch listener and refreshes
	 * the buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;
		
		boolean isPlaying = false;
		
		if (playlist != null && playlist.matches(audioService.getPlaylist()))
			isPlaying = audioService.currentTrackIndex == trackIndex;

		AudioItem streamingItem = null;
		
		// When the service is on this track and knows the duration, the bar uses the service's
		// duration and position, and a one-second progress update is scheduled while it plays.
		if (audioService.hasDuration() && isPlaying)
		{
			seekBar.setMax(audioService.getDuration());
			int pos = audioService.getPosition();
			if (pos > 0)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalTime = audioService.getDuration();
			setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// Otherwise the bar shows the position stored in the cache for the shown item. With no
			// cache service or item, the bar goes to 0 and the time label is left as it was.
			if (playlist != null)
				streamingItem = playlist.getItem(trackIndex);
			
			if (audioCacheService != null && streamingItem != null)
			{
				// When the service is not on this track, the seek bar shows the position stored
				// with setPosition, in the same milliseconds as the bar.
				int pos = audioCacheService.getPosition(streamingItem.uri);
				if (pos > 0)
				{
					// Without a known duration the maximum may be below the stored position.
					seekBar.setMax(Math.max(seekBar.getMax(), pos));
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}
		
		// A new listener replaces any earlier one on each call.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) 
			{
				// Only user drags act. Programmatic setProgress calls from updates also fire this
				// callback and must not seek.
				if (fromTouch)
				{
					if (audioService != null)
					{
						boolean isPlaying = false;
						
						if (playlist != null && playlist.matches(audioService.getPlaylist()))
							isPlaying = audioService.currentTrackIndex == trackIndex;

						// Don't call seekTo if the current clip is not being played
						// Instead, just request the new seek position so that playback may start at this point at a later time
						if (isPlaying)
							audioService.seekTo(progress);	// Allow seek for paused or playing media.				
						// The label and the stored cache position follow the drag even when the
						// service is not on this track, so later playback can start there.
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						if (audioCacheService != null)
							audioCacheService.setPosition(getCurrentUri(), progress);
					}
				}
			}
		});
		
		// The play and pause buttons are updated from the same on-this-track test used above.
		showPlaybackControls(audioService.isPlaying() && isPlaying);		
	}
	
    /*---------------------------------------------------------------
     * AudioService support
     *---------------------------------------------------------------*/

	private boolean audioServiceConnected;
	private boolean audioServiceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles the audio service binding: stores the service, reconciles playlists and refreshes
	 * the views when it connects, and clears the reference when it disconnects.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder is a ServiceBinder whose service field yields the AudioService. If that
			// is null, the connection is ignored and stays unmarked.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.service.get();

			if (audioService == null)
				return;
			
			audioServiceConnected = true;
			updateSeekBar();
			
			if (playlist != null)
			{
            	// attempt to order of playlists:
            	// 1. any playlist that is currently playing that this activity also supports
            	// 2. any playlist or not that was previously loaded (lastly selected) that this activity supports
            	
            	Playlist activeList = audioService.getPlaylist();
 				// An empty or missing active list is replaced by this playlist. A matching one is
 				// adopted as it is, so the service's instance, with its current index and state,
 				// is used. A different list that is preparing, playing or paused is left alone.
 				// Any other list is replaced.
 				if (activeList == null || activeList.size() == 0)
				{
					audioService.setPlaylist(playlist);

					// we know this is definitely for a Podcast, so set the player type appropriately
					audioService.playerType = 2;
				}
				else if (playlist.matches(activeList))
				{
 					// just change the local playlist to the active list so that it doesn't replace what is in the podcast audio service
					playlist = activeList;
				}
				else if (activeList.state == PlaybackState.Preparing || activeList.state == PlaybackState.Playing || activeList.state == PlaybackState.Paused)
				{
					// some other list is playing, so leave it alone
				}
				else
				{
					audioService.setPlaylist(playlist);

					// we know this is definitely for a Podcast, so set the player type appropriately
					audioService.playerType = 2;
				}

				// playlist updated, so refresh the options menu
				supportInvalidateOptionsMenu();
				// If the service is paused on this playlist's current item and that item is the
				// shown track, the time starts blinking as it would after a pause broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					// get the current item if necessary and ensure that it still matches the playback service
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
							startBlinking();
				}
			}
			else
			{
				// get the playlist from the audio service, see if the current selection is valid (and for a proper content type) and launch that as the playlist
				Playlist activeList = audioService.getPlaylist();
				// Without a local playlist, the service's list is adopted only for podcast player
				// type 2 and only when its recorded activity class or package matches this
				// activity. Its current track is then shown.
				if (activeList != null && activeList.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String activityName = Podcast28952_Episode.this.getClass().getName();
						if (activityName.equals(activeList.activityClassName) || activityName.contains(activeList.activityPackage))
						{
							playlist = activeList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
		
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the connection flag and reference are cleared here; onStop handles the binding
			// flag.
			audioServiceConnected = false;
			audioService = null;
		}
		
	};

    /**
     * Receives the audio service's local broadcasts: state, position, track and error changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() 
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ValraDex.AfasyQR.broadcast.STATE_CHANGED".equals(action)) 
            {
    			String stateName = intent.getStringExtra("com.ValraDex.AfasyQR.extra.STATE");
    			int playerType = intent.getIntExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 0);
    			AudioItem item = intent.getParcelableExtra("com.ValraDex.AfasyQR.extra.CURRENT_ITEM");
    			
    			// Acts only for podcast player type 2, when the playlist's current index is the
    			// shown track and the broadcast item is that current item. Any other state change
    			// resets this screen's progress and shows the play button.
    			if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
    			{
					showPlaybackControls(AudioService.PlaybackState.valueOf(stateName) == PlaybackState.Playing);

					PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					if (state == PlaybackState.Playing)
	    			{
	    				updateSeekBar();
	    				stopBlinking();
	    				showCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
	    			}
	    			else if (state == PlaybackState.Paused)
	    			{
	    				startBlinking();
	    				showCacheState(CacheState.PAUSED);
	    			}
	    			else if (state == PlaybackState.Stopped)
	    			{
	    				resetProgress();
	    				stopBlinking();
	    				showCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
	    			}
	    			else if (state == PlaybackState.Preparing)
	    			{
	    				stopBlinking();
	    				if (playlist != null)
	    				{
	    					AudioItem activeItem = playlist.getItem(trackIndex);
    						if (activeItem != null)
    						{
    							if (activeItem.isRemote())
    								if (audioCacheService == null ||  !audioCacheService.isDownloaded(activeItem.uri))
    									setStatusMessage(getString(R.string.buffering));
    						}
	    				}
	    			}
					
	    			// Entering Playing may have moved the service to another track, so the
	    			// go-to-track entry is re-evaluated.
	    			if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
	    				updateGotoTrackItem();
    			}
    			else
    			{
    				resetProgress();
    				showPlaybackControls(false);
    				stopBlinking();
    			}
            }
            else if ("com.ValraDex.AfasyQR.broadcast.POSITION_CHANGED".equals(action)) 
            {
    			// Position updates for the shown file move the bar and the label, and are stored
    			// in the cache so they survive leaving the screen.
    			String filename = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILE");
				if (isCurrentItem(filename))
    			{
	    			int seekPosition = intent.getIntExtra("com.ValraDex.AfasyQR.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
	    			{
						seekBar.setProgress(seekPosition);
	    				setCurrentTime(TimeFormatter.formatTime(seekPosition));
	    			}
					
					if (audioCacheService != null)
						audioCacheService.setPosition(filename, seekPosition);
    			}
            }
            else if ("com.ValraDex.AfasyQR.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
            {
            }
            else if ("com.ValraDex.AfasyQR.broadcast.TRACK_CHANGED".equals(action)) 
            {
    			// Any index other than the one shown switches the displayed track to the service's
    			// new track, when the service plays this playlist.
    			int newTrackIndex = intent.getIntExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", -1);
    			if (newTrackIndex != trackIndex && isPlaylistActive())
    				showTrack(newTrackIndex);
            }
            else if ("com.ValraDex.AfasyQR.broadcast.ERROR".equals(action)) 
            {
    			// The error state is shown only while an audio service is connected.
    			if (audioService != null)
    			{
    				showCacheState(CacheState.ERROR);
    			}
            }
            
        }
    }
    
    
    /**
     * Refreshes the bar from the service position while this track is playing or paused. It
     * reposts itself every 1000 ms only while playing, so a pause ends the chain until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	public void run()
    	{
	        if (seekBar != null && audioService != null)
	        {
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isPlaying = false;
					
					if (playlist != null && playlist.matches(audioService.getPlaylist()))
						isPlaying = audioService.currentTrackIndex == trackIndex;
			    	
					if (isPlaying)
					{
						int pos = audioService.getPosition();
						if (pos > 0)
						{
							seekBar.setProgress(pos);
				    		setCurrentTime(TimeFormatter.formatTime(pos));
						}
						else
						{
							seekBar.setProgress(0);
				    		setCurrentTime("0:00");
						}
					}
					
		    		if (audioService.isPlaying())
		    			seekBar.postDelayed(progressUpdater, 1000);		// only pulse while we're actively playing
	        	}
	        }
        }
    };
	
	
	/**
	 * Blinker drives this runnable while paused. Each run flips the current-time label between
	 * visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
    /*---------------------------------------------------------------
     * AudioCacheServiceReceiver support
     *---------------------------------------------------------------*/

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() 
        {
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.LOADED".equals(action)) 
            {
    			String filename = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILENAME");
    			if (filename != null)
    			{
	    			// Loading either the global or this podcast's cache file can change which
	    			// download entries apply, so the menu is refreshed.
	    			if (filename.equals("audio_cache.dat") || filename.equals("Podcast28952_cache.dat"))
	    	            updateMenuItems();
    			}
    			
    			return;
            }
            
            if ("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADING".equals(action)) 
            {
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
    	            updateMenuItems();
            	}
            }
            else if ("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.AfasyQR.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
            {
            	// Completed and already-cached downloads hide the progress bar and show
            	// DOWNLOADED.
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		hideDownloadProgress();
            		updateMenuItems();
            		showCacheState(CacheState.DOWNLOADED);

            		// Example: the download finishes while the service plays this track at 30000,
            		// so position 30000 is stored with DOWNLOADED.
            		if (audioCacheService != null && playlist != null)
            		{
            			// Without an audio service on this track the position is -1, and only the
            			// DOWNLOADED state is stored, with no position.
            			int position = isPlayingThisTrack() ? audioService.getPosition() : -1;
            			if (position != -1)
            				audioCacheService.setPositionState(uri, position, CacheState.DOWNLOADED);
            			else
            				audioCacheService.setItemState(uri, CacheState.DOWNLOADED);
            		}
            	}
            }
    		else if ("com.ValraDex.AfasyQR.AudioCache.broadcast.DELETED".equals(action))
    		{
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		setStatusMessage(context.getString(R.string.status_deleted));

            		// "Deleted" stays up for 4500 ms, then the status falls back to the live
            		// playback state or, failing that, the item's cache state, and the menu is
            		// refreshed.
            		if (handler != null)
            		{
            			// show deleted message for a while, then reset
                		handler.postDelayed(new Runnable() 
                    	{ 
                    		public void run() 
                    		{
                    			if (audioService != null)
                    			{
	                    			if (audioService.isPlaying())
	                    				showCacheState(CacheState.PLAYING);
	                    			else if (audioService.isPaused())
	                    				showCacheState(CacheState.PAUSED);
	                    			else if (audioCacheService != null)
	                    				showCacheState(audioCacheService.getItemState(getCurrentUri()));
                    			}
                    			else if (audioCacheService != null)
                    				showCacheState(audioCacheService.getItemState(getCurrentUri()));
                    			
                    			updateMenuItems();
                    		} 
                    	}, 4500); 
            		}
                    
            		Toast.makeText(Podcast28952_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
    		}
            else if ("com.ValraDex.AfasyQR.AudioCache.broadcast.CANCELLED".equals(action)) 
            {
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		showCacheState(CacheState.CANCELLED);
            		updateMenuItems();
            	}
            }
            else if ("com.ValraDex.AfasyQR.AudioCache.broadcast.ERROR".equals(action)) 
            {
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		// A message from the service is shown through the error_message format;
            		// without one the generic ERROR label is shown.
            		String message = intent.getStringExtra("com.ValraDex.AfasyQR.extra.ERROR_MESSAGE");
            		if (message != null && message.length() > 0)
            			setStatusMessage(context.getString(R.string.error_message, message));
            		else
            			showCacheState(CacheState.ERROR);
            		updateMenuItems();
            	}
            }
            else if ("com.ValraDex.AfasyQR.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
            {
            	// Status changes name the file in the FILE extra rather than FROM_URI. The STATUS
            	// string is converted back to a CacheState by name.
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FILE");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
	            	String status = intent.getStringExtra("com.ValraDex.AfasyQR.extra.STATUS");
	            	if (status != null)
	            	{
	            		CacheState state = CacheState.valueOf(status);
	            		showCacheState(state);
	            		updateMenuItems();
	            	}
            	}
            }
        }
        
    }

    /*---------------------------------------------------------------
     * FileDownloaderReceiver support
     *---------------------------------------------------------------*/

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS".equals(action)) 
            {
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		long progressBytes = intent.getLongExtra("com.ValraDex.AfasyQR.extra.PROGRESS_BYTES", 0L);
            		long totalBytes = intent.getLongExtra("com.ValraDex.AfasyQR.extra.TOTAL_BYTES", 0L);
            		// With a known total, the status reads "x of y" and the progress bar is
            		// updated. With an unknown total, only the downloaded size is shown and the
            		// bar is left as it was.
            		if (totalBytes > 0L)
            		{
            			setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            			showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
            		}
            		else
            			setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
            		updateMenuItems();
            	}
            }
            else if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.CANCELLED".equals(action)) 
            {
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		showCacheState(CacheState.CANCELLED);
            		hideDownloadProgress();
            		updateMenuItems();
            	}
            }
            else if ("com.ValraDex.AfasyQR.FileDownloader.broadcast.ERROR".equals(action)) 
            {
            	String uri = intent.getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            	{
            		String message = intent.getStringExtra("com.ValraDex.AfasyQR.extra.ERROR_MESSAGE");
            		if (message != null && message.length() > 0)
            			setStatusMessage(context.getString(R.string.error_message, message));
            		else
            			showCacheState(CacheState.ERROR);
            		// Errors and cancellations hide the bar, so a partial bar does not linger.
            		hideDownloadProgress();
            		updateMenuItems();
            	}
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete entries outside onPrepareOptionsMenu. It
     * invalidates the menu only when some visibility actually changed, so repeated progress
     * broadcasts do not rebuild the menu each time.
     */
    private void updateMenuItems()
    {
		// Without a cache service or a playlist, all three entries are hidden.
		if (audioCacheService == null || playlist == null)
		{
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
			
			if (changed)
				supportInvalidateOptionsMenu();
			
			return;
		}
		
		boolean changed = false;
		String uri = getCurrentUri();
		AudioItem item = playlist.getItem(trackIndex);
		// Items that are not remote count as downloaded, so only remote items can show download or
		// cancel.
		boolean streaming = item != null && item.isRemote();  
		boolean downloaded = !streaming || audioCacheService.isDownloaded(uri);  
		
		if (downloadItem != null)
		{
			boolean visible = !downloaded && canDownload(uri);
			if (downloadItem.isVisible() != visible)
			{
				downloadItem.setVisible(visible);
				changed = true;
			}
		}
		
		if (cancelDownloadItem != null)
		{
			// Cancel is tied to DOWNLOADING here, whereas onPrepareOptionsMenu also shows it for
			// QUEUED; the next menu preparation uses that broader rule.
			boolean visible = !downloaded && isDownloading(uri);
			if (cancelDownloadItem.isVisible() != visible)
			{
				cancelDownloadItem.setVisible(visible);
				changed = true;
			}
		}
		
		if (deleteItem != null)
		{
			boolean visible = streaming && audioCacheService.isDownloaded(getCurrentUri());
			if (deleteItem.isVisible() != visible)
			{
				deleteItem.setVisible(visible);
				changed = true;
			}
		}
		
		if (changed)
			supportInvalidateOptionsMenu();
    }
    
    /**
     * Shows "go to current track" only when the service holds this playlist and its current index
     * differs from the shown track, and invalidates the menu on a change.
     */
    private void updateGotoTrackItem()
    {
		if (goToTrackItem != null)
		{
			boolean visible = goToTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
			
			if (visible != newVisible)
			{
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
    }

    
    private boolean isOnCurrentTrack()
    {
    	return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    
    private void hideDownloadProgress()
    {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
    }

    
    /**
     * A stored position above 0 moves the bar and the label, and the maximum is raised if needed
     * so the position fits. A position of 0 leaves the bar untouched.
     */
    private void restoreCacheProgress(final String uri)
    {
		if (audioCacheService != null)
		{	
			int progress = audioCacheService.getPosition(uri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setMax(Math.max(seekBar.getMax(), progress));
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
    }
    

    /*---------------------------------------------------------------
     * A/V Caching support
     *---------------------------------------------------------------*/

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.service.get();
			
			// Marked connected even if the service reference is null, so onStart does not bind
			// again; the null case then skips all the work below.
			cacheServiceConnected = true;
			if (audioCacheService != null)
			{
				// Switches to the global cache file, then loads this podcast's file, so item
				// states and positions are known before the view is refreshed.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadFile("Podcast28952_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheState(item.uri);

						// if the current audio is not loaded, then get the saved position for the audio 
						boolean isPlaying = (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (!isPlaying)
							restoreCacheProgress(item.uri);
					}
					
		            updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Clears the reference, so every later action falls back to service intents or does
			// nothing until the next bind.
			cacheServiceConnected = false;
			audioCacheService = null;
		}
		
	};

}
