/*
 * Drives the two podcast episode screens under Robolectric against AudioService and
 * AudioCacheService, and checks what the screens show and what the services hold. Each test first
 * registers a two-track playlist with the playlist manager and tells ShadowMediaPlayer how long
 * each episode URL plays. It then opens a screen with a TRACK_INDEX extra. Taps, drags and menu
 * picks go through small helpers that follow each action with host.run(), while idle() moves the
 * main looper's clock forward so playback can advance, end or fail on schedule. Broadcasts are
 * captured through host.record and read back by action and extra name.
 */
package com.ValraDex.AfasyQR;

import static android.os.Looper.getMainLooper;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_PAUSE;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_REWIND;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_STOP;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_STREAM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ValraDex.AfasyQR.AudioService.PlaybackState;
import com.ValraDex.AfasyQR.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The episode screens playing through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest {
    /**
     * Prefix of the broadcast action names recorded below, such as B + "STATE_CHANGED".
     */
    private static final String B = "com.ValraDex.AfasyQR.broadcast.";
    /**
     * Prefix of the extra keys read from those broadcasts and from the player's start intent.
     */
    private static final String X = "com.ValraDex.AfasyQR.extra.";

    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Episode URLs on the local server's port; b differs from a only in its file name.
     */
    private String a, b;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below so both URLs point at
        // a live loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        b = a.replace("a.mp3", "b.mp3");
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, so the next test can bind afresh.
        server.stop(0);
    }

    /** Episodes a and b of 60 s by Ann, as the list screen hands them on; only a has a description. */
    private Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(id, "Pod");
        builder.author = "Ann";
        // The description array has one entry, so only track 0 gets "About a" and track 1 shows
        // "No description".
        Playlist p = builder.addTracks(new String[]{a, b}, new String[]{"Title a", "Title b"}, new String[]{"About a"}, null).build();
        // Durations are in seconds: showsTheEpisode sets 75 and expects "1:15".
        p.getItem(0).duration = p.getItem(1).duration = 60;
        p.activityClassName = Podcast28952_Episode.class.getName();
        p.activityPackage = host.app.getPackageName();
        // Makes p the loaded playlist that the screens are opened against; a second call in the
        // same test replaces the first playlist.
        Podcast28952_PlaylistManager.setLoadedPlaylist(p);
        return p;
    }

    private void media(String source, MediaInfo info) {
        // Keyed by the same DataSource the player builds for this URL or path, so the MediaInfo's
        // duration and preparation delay in ms apply to it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(source)), info);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, int track) {
        // setup() takes the screen through create, start and resume, and TRACK_INDEX picks the
        // episode shown.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("TRACK_INDEX", track)).setup();
        host.run();
        return controller;
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms, firing each handler message due in that span,
        // then runs the host.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static int progress(Activity screen) {
        return ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
    }

    /** Long-presses the controls; gives the ids of the menu that comes up. */
    private static List<Integer> longPress(Activity screen) {
        screen.findViewById(R.id.buttons).performLongClick();
        // The long-press builds the menu on the window, and it is read from the window's private
        // mContextMenu field by reflection.
        Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** A finger moves the seek bar. */
    private static void drag(SeekBar bar, int ms) {
        bar.setProgress(ms);
        // Calling the listener with fromUser true marks the change as the user's, which the screen
        // treats as a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    /** The stand-in player's clock moves on a little while the looper runs. */
    private static void assertNear(int expected, int actual) {
        // Accepts expected up to expected + 99: for 15000, positions 15000 through 15099 pass.
        assertTrue(expected + " ms, was " + actual, actual >= expected && actual < expected + 100);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void showsTheEpisode() {
        // Track 1 gets 75 s, so its total time reads "1:15".
        playlist("p1").getItem(1).duration = 75;
        ActivityController<Podcast28952_Episode> controller = open(Podcast28952_Episode.class, 0);
        Podcast28952_Episode s = controller.get();
        assertEquals("Title a", text(s, R.id.title_text));
        assertEquals("1 of 2", text(s, R.id.track_text));
        assertEquals("About a", text(s, R.id.description_text));
        int accent = ContextCompat.getColor(s, R.color.accent);
        // The play button is tinted with the accent color in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), ((ImageView) s.findViewById(R.id.play)).getColorFilter());

        // newIntent reuses the same screen instance, which must switch to track 1 in place.
        controller.newIntent(new Intent(host.app, Podcast28952_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Title b", text(s, R.id.title_text));
        assertEquals("2 of 2", text(s, R.id.track_text));
        assertEquals("No description", text(s, R.id.description_text));
        assertEquals("1:15", text(s, R.id.time_total));
    }

    @Test
    public void playPauseAndResume() {
        playlist("p1");
        // The episode is 90000 ms long with a 100 ms preparation delay, so right after the click
        // the status is still "Buffering…" and idle(100) lets preparation finish.
        media(a, new MediaInfo(90000, 100));
        List<Intent> states = host.record(B + "STATE_CHANGED");
        Podcast28952_Episode s = open(Podcast28952_Episode.class, 0).get();

        click(s, R.id.play);
        assertEquals("Buffering…", text(s, R.id.status_text));
        idle(100);
        // The player announces Preparing before Playing.
        assertEquals("Preparing", states.get(0).getStringExtra(X + "STATE"));
        assertEquals("Playing", states.get(1).getStringExtra(X + "STATE"));
        assertEquals(View.VISIBLE, shown(s, R.id.pause));
        assertEquals("Streaming", text(s, R.id.status_text));
        // The seek bar's max is the episode length in ms.
        assertEquals(90000, ((SeekBar) s.findViewById(R.id.seekbar)).getMax());
        idle(5000);
        // After 5000 ms of looper time the bar has moved at least 4000 ms, which leaves room for
        // the update interval.
        assertTrue(progress(s) >= 4000);
        assertEquals(TimeFormatter.formatTime(progress(s)), text(s, R.id.time_current));

        click(s, R.id.pause);
        int at = player().getPosition();
        assertEquals(PlaybackState.Paused, player().getState());
        assertEquals("Paused", text(s, R.id.status_text));
        assertEquals(View.VISIBLE, shown(s, R.id.play));
        // Pausing stores the paused position with the cache service.
        assertEquals(at, cache().getPosition(a));

        // Clicked without host.run, so the start intent sent to the player can still be peeked
        // before it is handled.
        s.findViewById(R.id.play).performClick();
        // Resuming passes the paused position as SEEK_TO; the default -1 would mean the extra is
        // missing.
        assertEquals(at, shadowOf(host.app).peekNextStartedService().getIntExtra(X + "SEEK_TO", -1));
        host.run();
        assertEquals(PlaybackState.Playing, player().getState());
        assertNear(at, player().getPosition());
        assertEquals("Streaming", text(s, R.id.status_text));
    }

    @Test
    public void dragSeeksWhilePlayingElseStoresTheNextStart() {
        playlist("p1");
        media(a, new MediaInfo(60000, 0));
        Podcast28952_Episode s = open(Podcast28952_Episode.class, 0).get();
        SeekBar bar = (SeekBar) s.findViewById(R.id.seekbar);

        // While stopped, a drag only moves the shown time and stores 15000 as a's next start, and
        // the player stays stopped.
        drag(bar, 15000);
        assertEquals("0:15", text(s, R.id.time_current));
        assertEquals(15000, cache().getPosition(a));
        assertEquals(PlaybackState.Stopped, player().getState());

        click(s, R.id.play);
        // Play then starts from the stored 15000 ms.
        assertNear(15000, player().getPosition());
        drag(bar, 40000);
        // drag doesn't run the host itself, so the seek it sends is handled here.
        host.run();
        assertNear(40000, player().getPosition());
        // A drag while playing both seeks and updates the stored position.
        assertEquals(40000, cache().getPosition(a));
    }

    @Test
    public void rewindAndStop() {
        playlist("p1");
        media(a, new MediaInfo(60000, 0));
        Podcast28952_Episode s = open(Podcast28952_Episode.class, 0).get();
        // While stopped, the controls' menu offers only streaming.
        assertEquals(Arrays.asList(CONTEXT_ITEM_STREAM), longPress(s));

        click(s, R.id.play);
        idle(3000);
        // While playing it offers pause, stop and rewind, in that order.
        assertEquals(Arrays.asList(CONTEXT_ITEM_PAUSE, CONTEXT_ITEM_STOP, CONTEXT_ITEM_REWIND), longPress(s));
        // Rewind from the options menu sets position, bar, time and stored position back to 0.
        s.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.run();
        assertNear(0, player().getPosition());
        assertEquals(0, progress(s));
        assertEquals("0:00", text(s, R.id.time_current));
        assertEquals(0, cache().getPosition(a));

        idle(2000);
        // The long-press has to come first so that the context menu exists when its stop item is
        // picked.
        longPress(s);
        s.onContextItemSelected(new RoboMenuItem(CONTEXT_ITEM_STOP));
        host.run();
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals("0:00", text(s, R.id.time_current));
        assertEquals(View.VISIBLE, shown(s, R.id.play));
        // Stopping clears the status text.
        assertEquals("", text(s, R.id.status_text));
    }

    @Test
    public void followsTheNextTrackAndStopsAfterTheLast() {
        playlist("p1");
        // a runs 3000 ms, so idle(3500) carries playback past its end and into b.
        media(a, new MediaInfo(3000, 0));
        media(b, new MediaInfo(60000, 0));
        List<Intent> changes = host.record(B + "TRACK_CHANGED");
        Podcast28952_Episode s = open(Podcast28952_Episode.class, 0).get();

        click(s, R.id.play);
        idle(3500);
        assertEquals(1, changes.size());
        // Exactly one TRACK_CHANGED arrives, with index 1, and the finished a is left in the
        // STOPPED cache state.
        assertEquals(1, changes.get(0).getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals("Title b", text(s, R.id.title_text));
        assertEquals(View.VISIBLE, shown(s, R.id.pause));
        assertEquals("Streaming", text(s, R.id.status_text));
        assertEquals(CacheState.STOPPED, cache().getItemState(a));

        // Idling 60500 ms passes b's 60000 ms end; b is the last track, so playback stops and no
        // further track change is sent.
        idle(60500);
        assertEquals(1, changes.size());
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals(View.VISIBLE, shown(s, R.id.play));
    }

    @Test
    public void goToCurrentTrack() {
        // Opened before this test sets any playlist, so the menu item reports that none is loaded.
        Podcast28952_Episode none = open(Podcast28952_Episode.class, 0).get();
        none.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());

        playlist("p1");
        media(a, new MediaInfo(60000, 0));
        Podcast28952_Episode first = open(Podcast28952_Episode.class, 0).get();
        first.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With a playlist but nothing played yet, there is no current track.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        // Playing a makes track 0 current, and a second screen opened on b then jumps back to it.
        click(first, R.id.play);
        Podcast28952_Episode second = open(Podcast28952_Episode.class, 1).get();
        assertEquals("Title b", text(second, R.id.title_text));
        second.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("Title a", text(second, R.id.title_text));
        assertEquals("1 of 2", text(second, R.id.track_text));
    }

    @Test
    public void playsADownloadedEpisodeFromItsFile() throws IOException {
        playlist("p1");
        Podcast28952_Episode s = open(Podcast28952_Episode.class, 0).get();
        // The cache map stored as audio_cache.dat records a as downloaded to a.mp3.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setFileName(a, "a.mp3");
        map.setDownloaded(a, true);
        map.setState(a, CacheState.DOWNLOADED);
        File file = new File(map.getFilePath(a));
        // An empty file sits at the map's path for a, and media is registered for that path, so
        // the player plays the file instead of the URL.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        media(file.getPath(), new MediaInfo(30000, 0));

        click(s, R.id.play);
        assertTrue(player().isPlayingFromCache());
        assertEquals(PlaybackState.Playing, player().getState());
        // Playing from the file shows "Playing" instead of "Streaming", and after stopping it
        // shows "Downloaded".
        assertEquals("Playing", text(s, R.id.status_text));

        s.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals("Downloaded", text(s, R.id.status_text));
    }

    @Test
    public void unplayableEpisodeEndsInError() {
        playlist("p1");
        // Setting a's data source throws, so play fails at once with an ERROR broadcast naming a.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(a)), new IOException("no such file"));
        MediaInfo dropsOut = new MediaInfo(60000, 0);
        // b prepares fine but hits an I/O error 2000 ms in, which idle(2500) below passes.
        dropsOut.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        media(b, dropsOut);
        List<Intent> errors = host.record(B + "ERROR");
        ActivityController<Podcast28952_Episode> controller = open(Podcast28952_Episode.class, 0);
        Podcast28952_Episode s = controller.get();

        click(s, R.id.play);
        assertEquals(a, errors.get(0).getStringExtra(X + "FILE"));
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals("Error", text(s, R.id.status_text));

        // The same screen switches to b, and play first shows "Streaming".
        controller.newIntent(new Intent(host.app, Podcast28952_Episode.class).putExtra("TRACK_INDEX", 1));
        click(s, R.id.play);
        assertEquals("Streaming", text(s, R.id.status_text));
        idle(2500);
        assertEquals(b, errors.get(1).getStringExtra(X + "FILE"));
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals("Error", text(s, R.id.status_text));
    }

    @Test
    public void preferencesAndUp() {
        playlist("p1");
        Podcast28952_Episode s = open(Podcast28952_Episode.class, 0).get();
        s.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        // The preferences item starts PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // The action bar shows the up arrow, and home finishes the screen.
        assertTrue((s.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(s.isFinishing());
    }

    @Test
    public void leavingSavesAndComingBackShowsTheSameTrackAndPosition() throws IOException {
        playlist("p1");
        media(b, new MediaInfo(60000, 0));
        ActivityController<Podcast28952_Episode> controller = open(Podcast28952_Episode.class, 1);
        Podcast28952_Episode s = controller.get();
        click(s, R.id.play);
        // Plays 4000 ms into b, then pauses.
        idle(4000);
        click(s, R.id.pause);
        int at = player().getPosition();

        // Stopping the screen unbinds two service connections and saves b's paused position in the
        // cache file, which is read back here from disk.
        controller.stop();
        host.run();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals(at, AudioCacheLoader.readMap(host.app, "audio_cache.dat").getPosition(b));

        // restart brings the screen back on track 2 with the paused position and status.
        controller.restart();
        host.run();
        assertEquals("2 of 2", text(s, R.id.track_text));
        assertEquals(at, progress(s));
        assertEquals(TimeFormatter.formatTime(at), text(s, R.id.time_current));
        assertEquals("Paused", text(s, R.id.status_text));
    }

    @Test
    public void podcast13721BlinksTheTimeOnlyWhilePaused() {
        // p2 gives a different playlist id for the second podcast's screen.
        playlist("p2");
        media(a, new MediaInfo(60000, 0));
        Podcast13721_Episode s = open(Podcast13721_Episode.class, 0).get();
        Set<Integer> steady = new HashSet<Integer>(Arrays.asList(View.VISIBLE));
        click(s, R.id.play);
        // While playing, the time stays visible in every sample.
        assertEquals(steady, timeShown(s));
        click(s, R.id.pause);
        // While paused it blinks, so both visibilities appear across the four samples.
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), timeShown(s));
        click(s, R.id.play);
        assertEquals(steady, timeShown(s));
    }

    /** The visibilities the current time takes over two seconds. */
    private Set<Integer> timeShown(Activity screen) {
        // Samples four times, 500 ms apart, idling only the looper and not running the host.
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(shown(screen, R.id.time_current));
        }
        return seen;
    }

    @Test
    public void podcast13721SharesTheDateOnce() {
        playlist("p2").getItem(0).pubDate = "Tue, 03 Jun 2008 11:05:30 GMT";
        Podcast13721_Episode s = open(Podcast13721_Episode.class, 0).get();
        s.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, then author and formatted date in brackets, then the
        // episode URL.
        assertEquals("Listening to Title a (Ann, Jun 3, 2008) " + a, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bothScreensRegisterCacheLoadedAndDownloading() {
        playlist("p1");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // Intents for the cache service's LOADED and DOWNLOADING actions, carrying the default
        // category so that the screens' receivers match them.
        Intent loaded = new Intent("com.ValraDex.AfasyQR.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        Intent downloading = new Intent("com.ValraDex.AfasyQR.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<? extends Activity> screen : Arrays.asList(Podcast28952_Episode.class, Podcast13721_Episode.class)) {
            ActivityController<? extends Activity> controller = open(screen, 0);
            // LocalBroadcastManager.sendBroadcast returns true only if a receiver matched, so both
            // must be received while the screen is started and neither after stop.
            assertTrue(screen.getName(), broadcasts.sendBroadcast(loaded) && broadcasts.sendBroadcast(downloading));
            controller.stop();
            assertFalse(screen.getName(), broadcasts.sendBroadcast(loaded) || broadcasts.sendBroadcast(downloading));
        }
    }

    @Test
    public void anEpisodeOfNoKnownDurationResumesWhereItWasLeft() {
        Playlist p = playlist("p1");
        p.getItem(0).duration = p.getItem(1).duration = 0; // as the podcasts' own arrays give them
        media(a, new MediaInfo(60000, 0));
        media(b, new MediaInfo(60000, 0));
        for (Class<? extends Activity> screen : Arrays.asList(Podcast28952_Episode.class, Podcast13721_Episode.class)) {
            // On each screen, a plays for 5 s and pauses, then b plays, then a plays again and
            // must resume near the paused position.
            Activity first = open(screen, 0).get();
            click(first, R.id.play);
            idle(5000);
            click(first, R.id.pause);
            int at = player().getPosition();
            click(open(screen, 1).get(), R.id.play);
            click(open(screen, 0).get(), R.id.play);
            assertNear(at, player().getPosition());
        }
    }

    @Test
    public void aTrackChangeOfAnotherPodcastLeavesTheEpisodeShown() {
        playlist("p1");
        media(a, new MediaInfo(3000, 0));
        media(b, new MediaInfo(60000, 0));
        // p1's a plays, and loading p2 afterwards replaces the loaded playlist while that playback
        // goes on.
        click(open(Podcast28952_Episode.class, 0).get(), R.id.play);
        playlist("p2");
        // Both screens are opened on p2's track 0.
        List<Activity> others = Arrays.asList(open(Podcast28952_Episode.class, 0).get(), open(Podcast13721_Episode.class, 0).get());
        idle(3500);
        // After a's 3000 ms end, the player moves to track 1 of p1.
        assertEquals(1, player().currentTrackIndex);
        for (Activity other : others) {
            // The screens showing p2 ignore that track change and still show "1 of 2".
            assertEquals(other.getClass().getName(), "1 of 2", text(other, R.id.track_text));
        }
    }
}
