/*
 * Shows one podcast's episode titles in a list, and opens the episode screen or a track-info
 * dialog for them. onCreate registers for the playlist manager's broadcasts and asks it to load
 * this podcast's file. A loaded or expanded playlist whose id matches fills the list. A not-loaded
 * broadcast for this file starts an expansion from the string arrays, and the EXPANDED broadcast
 * that follows fills the list in turn. Track info is fetched on a thread of its own; the nested
 * callback classes carry its result back to the main thread, where it fills the package-private
 * fields and shows dialog 2.
 */
package com.ValraDex.AfasyQR;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A podcast's list of episodes, and a launcher of the app. The playlist is loaded from its file
 * or, the first time, expanded from the podcast's string arrays and saved. Tapping an episode
 * opens the podcast's episode screen; a long press shows the episode's track info.
 */
public class Podcast28952 extends AndromoActivity {
    /**
     * This is both the playlist id that loaded playlists must match and the base of the file name,
     * for example "Podcast28952.playlist".
     */
    private final String podcastId;
    private final int titleId;
    private final int playlistInfoId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;
    private final Class<?> episodeActivity;

    /**
     * Set only by showPlaylist. Positions in the list line up with its track indices because
     * titles are added in order.
     */
    private Playlist playlist;
    private ArrayAdapter<String> episodes;
    private Dialog loadingDialog;
    private View trackInfoView;

    /**
     * These are written by the nested callback classes and read by updateTitleViews. They are
     * package-private so those static classes can set them.
     */
    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String imageUrl;
    int duration;
    boolean hasTrackInfo;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME");
            // Actions are matched by suffix, so the manager's prefix does not need to be known
            // here.
            if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED")) {
                // The manager holds a single loaded playlist, so the id check skips one that
                // belongs to another podcast screen.
                Playlist loaded = Podcast28952_PlaylistManager.getLoadedPlaylist();
                if (loaded != null && podcastId.equals(loaded.id)) {
                    showPlaylist(loaded);
                }
            } else if (getPlaylistFileName().equals(fileName)) {
                expandPlaylist();
            }
        }
    };

    public Podcast28952() {
        // Android creates activities through a no-argument constructor, so each podcast screen
        // supplies its resource ids and episode screen from there.
        this("Podcast28952", R.string.Podcast28952_activity_title, R.array.Podcast28952_playlist_info, R.array.Podcast28952_files, R.array.Podcast28952_titles, R.array.Podcast28952_descriptions, R.array.Podcast28952_track_types, Podcast28952_Episode.class);
    }

    protected Podcast28952(String podcastId, int titleId, int playlistInfoId, int filesId, int titlesId, int descriptionsId, int trackTypesId, Class<?> episodeActivity) {
        this.podcastId = podcastId;
        this.titleId = titleId;
        this.playlistInfoId = playlistInfoId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
        this.episodeActivity = episodeActivity;
    }

    /**
     * The PendingIntent a download-and-play fires once the file is in: it has AudioService play
     * that track of the playlist, which then comes from the cache.
     */
    static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int requestId) {
        Intent intent = new Intent("com.ValraDex.AfasyQR.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
        intent.putExtra("com.ValraDex.AfasyQR.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.AfasyQR.extra.PLAYER_TYPE", 2);
        intent.putExtra("com.ValraDex.AfasyQR.extra.SEEK_TO", 0);
        // FLAG_UPDATE_CURRENT overwrites the extras of a PendingIntent with an equal request code.
        // A distinct requestId therefore keeps one track's intent from replacing another's.
        return PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getPlaylistFileName() {
        return podcastId + ".playlist";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        episodes = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.episode_list);
        list.setAdapter(episodes);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The episode screen takes the manager's playlist, so this podcast's is handed on.
                Podcast28952_PlaylistManager.setLoadedPlaylist(playlist);
                // The list position serves directly as the track index, which holds because
                // showPlaylist adds titles in playlist order.
                startActivity(new Intent(Podcast28952.this, episodeActivity).putExtra("TRACK_INDEX", position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                requestTrackInfo(playlist.getItem(position));
                return true;
            }
        });

        IntentFilter filter = new IntentFilter();
        // The full action names are built from the manager's prefix, for example prefix +
        // "broadcast.PLAYLIST_LOADED". The default category is added so broadcasts carrying it
        // still match.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Podcast28952_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before starting the load ensures the result broadcast cannot arrive while no
        // receiver is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Podcast28952_PlaylistManager.createLoadIntent(this, getPlaylistFileName()));
    }

    @Override
    public void onDestroy() {
        // This unregisters the receiver registered in onCreate, so broadcasts stop reaching a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Hands the manager this podcast's playlist, as yet without episodes, and has it add them from
     * the string arrays and save the file.
     */
    private void expandPlaylist() {
        // The array must hold at least four entries, in this order: description, author, link,
        // artwork URL.
        String[] info = getResources().getStringArray(playlistInfoId);
        Playlist.Builder builder = new Playlist.Builder(podcastId, getString(titleId));
        builder.description = info[0];
        builder.author = info[1];
        builder.link = info[2];
        builder.artworkUrl = info[3];
        // The playlist is set before the EXPAND request is sent because the manager expands the
        // playlist it currently holds.
        Podcast28952_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(Podcast28952_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Podcast28952_PlaylistManager.class);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // Saving after expanding means a later launch loads the file instead of expanding again.
        intent.putExtra("com.ValraDex.AfasyQR.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist loaded) {
        // These fields are set on every shown playlist because the Serializer does not write them
        // to the file.
        loaded.activityClassName = episodeActivity.getName();
        loaded.activityPackage = getPackageName();
        playlist = loaded;
        // Clearing first means a second broadcast replaces the titles rather than appending to
        // them.
        episodes.clear();
        for (int i = 0; i < loaded.size(); i++) {
            episodes.add(loaded.getItem(i).title);
        }
    }

    /**
     * Runs the request on a thread of its own while the loading dialog shows. Its answers come
     * back through TrackInfoCallback, ShowMetadata, ShowItemInfo and ShowTrackInfoError.
     */
    private void requestTrackInfo(AudioItem item) {
        // Dialog 3 is the progress dialog built in onCreateDialog.
        showDialog(3);
        final TrackInfoRequest request = new TrackInfoRequest(item.uri, new TrackInfoCallback(this, item));
        new Thread() {
            @Override
            public void run() {
                // request.run() blocks on this thread. A false result posts the error handler to
                // the main thread.
                if (!request.run()) {
                    runOnUiThread(new ShowTrackInfoError(Podcast28952.this));
                }
            }
        }.start();
    }

    /**
     * On the request's thread: reads the media's tags, then shows them, or the episode's own
     * title and duration when it has none.
     */
    void handleTrackResult(final AudioItem audioItem, TrackInfo trackInfo) {
        // The tags are read here, off the main thread. Only the display step is posted with
        // runOnUiThread.
        final TrackMetadata metadata = trackInfo.readMetadata();
        if (metadata != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ShowMetadata(Podcast28952.this, audioItem).onMetadata(metadata);
                }
            });
        } else {
            runOnUiThread(new ShowItemInfo(this, audioItem));
        }
    }

    /**
     * loadingDialog is set only once dialog 3 has been created, so this does nothing before the
     * first request.
     */
    void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * A request that got through clears the error an earlier one left.
     */
    void resetPlaybackState() {
        errorMessage = null;
    }

    /**
     * Nothing happens until dialog 2 has inflated its view. After that, each call refreshes that
     * same view, because showDialog reuses a created dialog until removeDialog.
     */
    void updateTitleViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(trackTitle);
        ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(artist);
        ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(album);
        ((TextView) trackInfoView.findViewById(R.id.track_genre)).setText(genre);
        ((TextView) trackInfoView.findViewById(R.id.track_duration)).setText(duration > 0 ? TimeFormatter.formatDuration(duration) : "");
    }

    /**
     * Dialog 2 shows the track info, dialog 3 that it is being fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info_dialog, null);
            // The fields are applied when the dialog is first built. Later showings rely on the
            // callers' own updateTitleViews calls.
            updateTitleViews();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            // Kept so that hideLoadingDialog can dismiss this dialog.
            loadingDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.episode_list, which onCreate looks up after this runs.
        setContentView(R.layout.podcast_list);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Callback for a track-info request; any successful result goes straight to handleTrackResult.
     */
    static final class TrackInfoCallback implements TrackInfoRequest.Callback {
        final Podcast28952 activity;
        final AudioItem audioItem;
        TrackInfoCallback(Podcast28952 podcast, AudioItem item) {
            activity = podcast;
            audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.handleTrackResult(audioItem, trackInfo);
        }

        @Override
        public final void onError(String message, int code) {
            // Only an error status or an unreachable server records the message. Any other code is
            // dropped with no effect.
            if (code == TrackInfoRequest.ERROR_STATUS || code == TrackInfoRequest.ERROR_UNREACHABLE)
                activity.errorMessage = message;
        }
    }

    /**
     * Runs on the main thread once tags were read: it closes the progress dialog, fills the track
     * fields and shows dialog 2.
     */
    static final class ShowMetadata implements MetadataCallback {
        final Podcast28952 activity;
        final AudioItem audioItem;
        ShowMetadata(Podcast28952 podcast, AudioItem item) {
            activity = podcast;
            audioItem = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // removeDialog makes the next request build a new progress dialog. loadingDialog still
            // refers to the old one, which hideLoadingDialog then dismisses.
            activity.removeDialog(3);
            activity.hideLoadingDialog();
            Podcast28952 podcast = activity;
            podcast.trackTitle = audioItem.title;
            // A null metadata result still completes the flow, with empty strings so the title views
            // never show the previous track's values.
            if (metadata != null) {
                podcast.artist = metadata.artist;
                podcast.album = metadata.album;
                podcast.genre = metadata.genre;
            }
            else
            {
                podcast.artist = "";
                podcast.album = "";
                podcast.genre = "";
            }
            // The image URL is cleared even when metadata arrives.
            podcast.imageUrl = "";
            // The duration comes from the episode item, not from the tags.
            podcast.duration = audioItem.duration;
            podcast.updateTitleViews();
            podcast.hasTrackInfo = true;
            podcast.resetPlaybackState();
            podcast.showDialog(2);
        }
    }

    /**
     * Main-thread path for media without readable tags, posted by handleTrackResult.
     */
    static final class ShowItemInfo implements Runnable {
        final Podcast28952 activity;
        final AudioItem audioItem;
        ShowItemInfo(Podcast28952 podcast, AudioItem item) {
            activity = podcast;
            audioItem = item;
        }

        /**
         * Fallback path: track fields come from the audio item alone. Artist, album, genre and image
         * stay empty, then dialog 2 is shown.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.hideLoadingDialog();
            activity.resetPlaybackState();
            Podcast28952 podcast = activity;
            podcast.trackTitle = audioItem.title;
            podcast.artist = "";
            podcast.album = "";
            podcast.genre = "";
            podcast.imageUrl = "";
            podcast.duration = audioItem.duration;
            podcast.updateTitleViews();
            podcast.hasTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * Main-thread path for a request whose run() returned false. The track fields keep whatever an
     * earlier request left.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Podcast28952 activity;
        ShowTrackInfoError(Podcast28952 podcast) {
            activity = podcast;
        }

        @Override
        public final void run() {
            // Only removeDialog is called here, without hideLoadingDialog, before the toast
            // reports the failure.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
