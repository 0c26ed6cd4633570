/*
 * Tests the preferences screen under Robolectric by opening it from an episode screen's options
 * menu, picking an entry in its play mode dialog, and reading what the screen shows and what is
 * stored under DEFAULT_PLAY_MODE. Each test starts a loopback HTTP server that answers every
 * request with 200 and no body, so the episode has a reachable uri. The helpers build on each
 * other: openEpisode loads a one-track playlist and opens its episode screen, and
 * openPreferencesFrom follows that screen's menu item. choose and shown then act on the preference
 * fragment's list. One test goes back to the episode screen after choosing Download first and
 * checks that play starts a download service instead of streaming.
 */
package com.ValraDex.AfasyQR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The preferences screen sets the default play mode, which an episode screen plays with.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Built fresh before each test and read by the helpers for the application context, services
     * and pending work.
     */
    private AppHost host;
    private HttpServer server;
    private String uri;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not clash, and
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, freeing the port
        // before the next test.
        server.stop(0);
    }

    /** An episode screen on a one-track playlist of a loopback episode. */
    private ActivityController<Podcast28952_Episode> openEpisode() {
        // The playlist is set before the screen is built, so it is in place when setup creates the
        // screen; TRACK_INDEX 0 selects its only track.
        Playlist playlist = new Playlist.Builder("Podcast28952", "Podcast 28952").addTracks(new String[]{uri}, new String[]{"Episode 1"}, null, null).build();
        Podcast28952_PlaylistManager.setLoadedPlaylist(playlist);
        ActivityController<Podcast28952_Episode> episode = Robolectric.buildActivity(Podcast28952_Episode.class,
                new Intent(host.app, Podcast28952_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        host.run();
        return episode;
    }

    /** The Preferences item of the episode screen's options menu, and the screen it starts. */
    private ActivityController<PodcastPreferences> openPreferencesFrom(Podcast28952_Episode episode) {
        // The menu handler must report the item as handled; the started activity is only recorded
        // by the shadow, so the test builds it from that intent itself.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences)));
        Intent started = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        ActivityController<PodcastPreferences> preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup();
        host.run();
        return preferences;
    }

    /**
     * Built with no intent, as when the screen is opened on its own.
     */
    private static ActivityController<PodcastPreferences> openPreferences() {
        return Robolectric.buildActivity(PodcastPreferences.class).setup();
    }

    private static RecyclerView list(PodcastPreferences preferences) {
        // The fragment is found by the id of the container the activity puts it in.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return fragment.getListView();
    }

    /** The title and summary the screen shows for its one preference. */
    private static String shown(PodcastPreferences preferences) {
        // Running the main looper's posted work for 100 ms lets the list lay out its row before
        // getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = list(preferences);
        assertEquals(1, list.getAdapter().getItemCount());
        // Title and summary joined, for example "Default play mode: Stream".
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText() + ": "
                + ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText();
    }

    /** Taps the play mode preference, then the entry at that position of its dialog. */
    private static void choose(PodcastPreferences preferences, int position) {
        // The click only posts the dialog, so the looper must idle before the latest dialog is
        // read.
        assertTrue(list(preferences).getChildAt(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // Position 1 is the entry the tests expect to read as "Download first".
        shadowOf(((AlertDialog) dialog).getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private String stored() {
        // Gives null when nothing was ever stored, which tells an unset value apart from a stored
        // one.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString("DEFAULT_PLAY_MODE", null);
    }

    @Test
    public void theScreenShowsItsToolbarWithUpAndStreamAtFirst() {
        PodcastPreferences preferences = openPreferencesFrom(openEpisode().get()).get();

        Toolbar toolbar = (Toolbar) preferences.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue((preferences.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Default play mode: Stream", shown(preferences));
        // With nothing stored, the default mode reads as STREAM.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(host.app));

        // The Up item finishes the screen rather than starting another one.
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void choosingDownloadStoresItAndTheSummaryFollowsAtOnce() {
        PodcastPreferences preferences = openPreferences().get();

        choose(preferences, 1);

        assertEquals("Default play mode: Download first", shown(preferences));
        assertEquals("DOWNLOAD", stored());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(host.app));
    }

    @Test
    public void backOnTheEpisodeScreenPlayQueuesADownloadInsteadOfStreaming() {
        ActivityController<Podcast28952_Episode> episode = openEpisode();
        ActivityController<PodcastPreferences> preferences = openPreferencesFrom(episode.get());
        // The episode screen is paused and stopped, as it would be when the preferences screen
        // covers it.
        episode.pause().stop();

        choose(preferences.get(), 1);
        // The steps follow a device's order on going back: preferences paused, episode restarted
        // and resumed, then preferences stopped and destroyed.
        preferences.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.get().isFinishing());
        preferences.pause();
        episode.restart().resume();
        preferences.stop().destroy();
        host.run();

        episode.get().findViewById(R.id.play).performClick();

        List<Intent> started = new ArrayList<Intent>();
        // Each call removes one intent from the shadow's queue, so the loop collects every service
        // started by the click.
        for (Intent next; (next = shadowOf(host.app).getNextStartedService()) != null; ) {
            started.add(next);
        }
        assertEquals(1, started.size());
        assertEquals(FileDownloader.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(uri, started.get(0).getStringExtra("com.ValraDex.AfasyQR.extra.FROM_URI"));
        assertTrue(started.get(0).getBooleanExtra("com.ValraDex.AfasyQR.extra.AUTOPLAY", false));
        // The download is only queued by the cache service, not streamed.
        assertEquals(CacheItem.CacheState.QUEUED, host.service(AudioCacheService.class).getItemState(uri));
    }

    @Test
    public void reopeningTheScreenShowsTheStoredChoice() {
        ActivityController<PodcastPreferences> first = openPreferences();
        choose(first.get(), 1);
        first.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The screen is destroyed, so the next instance can only get the choice from shared
        // preferences.
        first.pause().stop().destroy();

        PodcastPreferences again = openPreferences().get();

        assertEquals("Default play mode: Download first", shown(again));
        assertEquals("DOWNLOAD", stored());
    }
}
