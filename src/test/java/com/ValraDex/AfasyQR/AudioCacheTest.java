/*
 * Tests the audio cache through the episode screen, AudioCacheService's intents and AudioCacheMap
 * used directly, against a loopback HTTP server that is built fresh for each test. start creates
 * an AppHost, serves the same body on every path and builds a five-track playlist that points at
 * that server; stop opens any paused response and shuts the server and its threads down. Each test
 * queues work by startService or a screen click, then calls host.run or host.deliver to hand the
 * intents to the services and drain the loopers. It then checks cache states, files in the cache
 * directory, the download notification, local broadcasts and how often the server saw each path.
 */
package com.ValraDex.AfasyQR;

import static com.ValraDex.AfasyQR.CacheItem.CacheState.*;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_CANCEL_DOWNLOAD;
import static com.ValraDex.AfasyQR.Podcast28952_Episode.CONTEXT_ITEM_DELETE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

/**
 * The audio cache: downloads, cancel, delete and what the cache remembers, driven
 * through the episode screen and AudioCacheService's actions against a loopback HTTP server,
 * whose "held.mp3" sends 1000 bytes, then waits for release.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes the tests join with short names: X builds extra keys such as X + "FROM_URI", and
     * CACHE builds AudioCache actions and broadcasts such as CACHE + "action.DOWNLOAD".
     */
    private static final String X = "com.ValraDex.AfasyQR.extra.";
    private static final String CACHE = "com.ValraDex.AfasyQR.AudioCache.";
    /**
     * Static, but start refills it from a fixed seed, so every test and every path gets the same
     * bytes; its length, 65536, is the progress maximum the first test expects in the
     * notification.
     */
    private static final byte[] BODY = new byte[65536];

    private AppHost host;
    private HttpServer server;
    private ExecutorService pool;
    private Playlist playlist;
    /**
     * Counts requests per path name; it is written from the server's pool threads, hence a
     * concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Both latches start at one and only count down, so once release is opened, later held
     * requests no longer pause.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        // A new host per test clears the statics that Robolectric's sandbox keeps between tests.
        host = new AppHost();
        new Random(5).nextBytes(BODY);
        // Port 0 lets the system pick a free port; uri reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The path without its leading slash, so "/ep.mp3" becomes "ep.mp3", the key for hits
            // and for the prefix checks below.
            String name = exchange.getRequestURI().getPath().substring(1);
            hits.merge(name, 1, Integer::sum);
            // Names starting with "page" get an HTML content type;
            // refusedRequestsKeepNoFileAndNoNotification expects that to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", name.startsWith("page") ? "text/html" : "audio/mpeg");
            if (name.startsWith("missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared even for held paths, so the client knows the total
                // of 65536 before the pause.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY, 0, 1000);
                    // Flushing first puts the 1000 bytes on the wire before the wait, so requested
                    // means the transfer has really begun.
                    out.flush();
                    if (name.startsWith("held")) {
                        requested.countDown();
                        // Waits at most ten seconds, so a test that never opens release still
                        // ends.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(BODY, 1000, BODY.length - 1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.close();
        });
        server.start();
        // Track indexes follow this order: 0 ep, 1 ep2, 2 page, 3 missing, 4 held; open and
        // createDownloadIntent pick tracks by these numbers.
        String[] names = {"ep.mp3", "ep2.mp3", "page.mp3", "missing.mp3", "held.mp3"};
        String[] files = Arrays.stream(names).map(this::uri).toArray(String[]::new);
        playlist = new Playlist.Builder("test", "Test").addTracks(files, names, null, null).build();
    }

    @After
    public void stop() {
        // Opened before stopping so that a handler still paused on held.mp3 returns instead of
        // sitting out its timeout.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private int hits(String name) {
        return hits.getOrDefault(name, 0);
    }

    private static File cached(String uri) {
        // A map with capacity 0 and no listener, used only to compute, from the uri alone, the
        // path where the tests expect the downloaded file.
        AudioCacheMap map = new AudioCacheMap(0, null);
        return new File(map.getDirectory(), map.generateFileName(uri));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no download notification is shown; several tests expect null once their
        // transfer has ended.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private void downloadMode() {
        // commit writes at once, so the mode is set before the screen opens; with it, the tests
        // expect a press on play to queue a download.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    }

    private ActivityController<Podcast28952_Episode> open(int track) {
        // The screen gets its playlist through the manager's static and its track through
        // TRACK_INDEX; host.run then delivers whatever it started, so the screen is settled on
        // return.
        Podcast28952_PlaylistManager.setLoadedPlaylist(playlist);
        Intent intent = new Intent(host.app, Podcast28952_Episode.class).putExtra("TRACK_INDEX", track);
        ActivityController<Podcast28952_Episode> screen = Robolectric.buildActivity(Podcast28952_Episode.class, intent).setup();
        host.run();
        return screen;
    }

    private static String status(Podcast28952_Episode screen) {
        return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
    }

    private static void play(Podcast28952_Episode screen) {
        assertTrue(screen.findViewById(R.id.play).performClick());
    }

    /** The titles of the menu a long press on the episode's controls opens. */
    private static List<String> longPress(Podcast28952_Episode screen) {
        assertTrue(screen.findViewById(R.id.play).performLongClick());
        // The long press opens a list dialog; its item titles are read off the adapter, and it is
        // dismissed before the test goes on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        dialog.dismiss();
        return titles;
    }

    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class);
        // AUTOPLAY is true exactly when a PendingIntent is given, and the intent travels with it.
        intent.putExtra(X + "AUTOPLAY", autoplay != null).putExtra(X + "AUTOPLAY_INTENT", autoplay);
        host.app.startService(intent.putExtra(X + "FROM_URI", uri));
    }

    private void media(String source) {
        // ShadowMediaPlayer needs media info registered for a source before it can play it; here a
        // duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(source)), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void playInDownloadModeDownloadsToTheCache() throws Exception {
        downloadMode();
        Podcast28952_Episode screen = open(0).get();
        List<String> seen = new ArrayList<>();
        // The receiver takes a snapshot at each progress broadcast: status text, whether the
        // progress bar shows, and the notification's progress maximum, or -1 when there is none.
        IntentFilter filter = new IntentFilter("com.ValraDex.AfasyQR.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification note = downloadNotification();
                seen.add(status(screen) + "|" + screen.findViewById(R.id.download_progress).isShown() + "|"
                        + (note != null ? note.extras.getInt(Notification.EXTRA_PROGRESS_MAX) : -1));
            }
        }, filter);

        String uri = uri("ep.mp3");
        play(screen);
        // Checked before host.run, while the download intent is still undelivered.
        assertEquals(QUEUED, cache().getItemState(uri));
        host.run();

        // The first snapshot must show a "Downloading … of …" status, a visible bar and a maximum
        // of 65536, the body's byte count.
        assertTrue(seen.get(0), seen.get(0).matches("Downloading .+ of .+\\|true\\|65536"));
        assertArrayEquals(BODY, Files.readAllBytes(cached(uri).toPath()));
        assertEquals(DOWNLOADED, cache().getItemState(uri));
        assertEquals("Downloaded", status(screen));
        assertNull(downloadNotification());
        // The map saved to audio_cache.dat is read back on its own, to check it was saved and not
        // only held by the service.
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat").isDownloaded(uri));
    }

    @Test
    public void downloadActionWithAutoplayPlaysTheTrackOnceItIsIn() {
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(playlist);
        String uri = uri("ep2.mp3");
        // Both the server uri and the cached file path get media info, so the player can open
        // either source.
        media(uri);
        media(cached(uri).getPath());
        List<Intent> events = host.record(CACHE + "broadcast.DOWNLOADED", "com.ValraDex.AfasyQR.broadcast.STATE_CHANGED");
        // Index 1 is ep2, which the player is expected to be on once the download finishes.
        PendingIntent autoplay = Podcast28952.createDownloadIntent(host.app, playlist, 1, "ep2.mp3", IdGenerator.next());

        download(uri, autoplay);
        host.run();

        assertTrue(cached(uri).exists());
        assertEquals(CACHE + "broadcast.DOWNLOADED", events.get(0).getAction());
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.isPlaying());
    }

    @Test
    public void fileInTheCacheIsNotFetchedAgainUnlessItIsGone() {
        String uri = uri("ep.mp3");
        download(uri, null);
        host.run();
        // Recording starts after the first download, so only the second request's broadcast is
        // caught.
        List<Intent> inCache = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");

        download(uri, null);
        host.run();
        // One hit proves the second request was answered from the cache without fetching.
        assertEquals(1, hits("ep.mp3"));
        assertEquals(uri, inCache.get(0).getStringExtra(X + "FROM_URI"));
        assertNull(downloadNotification());

        // Removing the file behind the service's back makes the next request fetch again: two hits
        // and no new ALREADY_IN_CACHE.
        assertTrue(cached(uri).delete());
        download(uri, null);
        host.run();
        assertEquals(2, hits("ep.mp3"));
        assertEquals(1, inCache.size());
        assertTrue(cached(uri).exists());
    }

    @Test
    public void httpErrorReachesTheScreenWithItsUriAndMessage() {
        downloadMode();
        Podcast28952_Episode screen = open(3).get();
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        play(screen);
        host.run();
        Intent error = errors.get(errors.size() - 1);
        String message = error.getStringExtra(X + "ERROR_MESSAGE");
        assertEquals(uri("missing.mp3"), error.getStringExtra(X + "FROM_URI"));
        assertTrue(message, message.contains("404"));
        // The screen shows the broadcast's message behind "Error: ".
        assertEquals("Error: " + message, status(screen));
        assertNull(downloadNotification());
    }

    @Test
    public void refusedRequestsKeepNoFileAndNoNotification() {
        String page = uri("page.mp3");
        download(page, null);
        host.run();
        // The server was reached once, yet the item ends in ERROR and neither the file nor its
        // ".part" file remains.
        assertEquals(1, hits("page.mp3"));
        assertEquals(ERROR, cache().getItemState(page));
        assertFalse(cached(page).exists());
        assertFalse(new File(cached(page).getPath() + ".part").exists());
        assertNull(downloadNotification());

        // The empty uri is queued before storage is marked removed, but both intents are delivered
        // in the run below, after the removal; the server never sees ep.mp3 and its state stays
        // NONE.
        download("", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        download(uri("ep.mp3"), null);
        host.run();
        assertEquals(0, hits("ep.mp3"));
        assertEquals(NONE, cache().getItemState(uri("ep.mp3")));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsARunningTransfer() throws Exception {
        downloadMode();
        Podcast28952_Episode screen = open(4).get();
        String uri = uri("held.mp3");
        play(screen);
        // deliver starts the transfer without draining the loopers; the await then holds until the
        // server has sent the first 1000 bytes and paused.
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        assertTrue(longPress(screen).contains(screen.getString(R.string.audio_context_menu_cancel_download)));
        screen.onContextItemSelected(new RoboMenuItem(CONTEXT_ITEM_CANCEL_DOWNLOAD));
        // The cancel intent reaches the service while the transfer is paused; only then is the
        // server let go and everything drained.
        host.deliver();
        release.countDown();
        host.run();

        assertEquals(CANCELLED, cache().getItemState(uri));
        assertEquals("Cancelled", status(screen));
        assertFalse(cached(uri).exists());
        assertFalse(new File(cached(uri).getPath() + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheFileAndAllowsANewDownload() {
        downloadMode();
        Podcast28952_Episode screen = open(0).get();
        String uri = uri("ep.mp3");
        play(screen);
        host.run();
        // Recording starts after the first download, so the count below covers only the two
        // deletes.
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");

        assertTrue(longPress(screen).contains(screen.getString(R.string.audio_context_menu_delete)));
        screen.onContextItemSelected(new RoboMenuItem(CONTEXT_ITEM_DELETE));
        host.run();
        assertEquals(uri, deleted.get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(cached(uri).exists() || cache().isDownloaded(uri));
        assertEquals("Deleted", status(screen));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Playing again after the delete fetches again, giving a second hit, and ends in
        // "Downloaded".
        play(screen);
        host.run();
        assertEquals(2, hits("ep.mp3"));
        assertEquals("Downloaded", status(screen));

        // The DELETE action sent directly also broadcasts DELETED, making two, and removes the new
        // file.
        host.app.startService(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        host.run();
        assertEquals(2, deleted.size());
        assertFalse(cached(uri).exists());
    }

    @Test
    public void aFinishedDownloadKeepsItsOwnPositionWhileAnotherEpisodePlays() {
        String ep2 = uri("ep2.mp3");
        // A 60-second duration keeps ep.mp3 playing through the 3 seconds the looper is moved on
        // below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(uri("ep.mp3"))), new ShadowMediaPlayer.MediaInfo(60000, 0));
        play(open(0).get());
        host.run();
        // Moving the main looper's clock on by 3000 ms gives the playing episode a non-zero
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        downloadMode();
        // Both episode screen classes are tried in turn; ep2 is deleted at the end of each pass,
        // so the second pass downloads it anew.
        for (Class<? extends Activity> screen : Arrays.asList(Podcast28952_Episode.class, Podcast13721_Episode.class)) {
            Activity other = Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("TRACK_INDEX", 1)).setup().get();
            host.run();
            other.findViewById(R.id.play).performClick();
            host.run();
            assertTrue(cache().isDownloaded(ep2));
            // ep2's position must be 0, not the playing episode's; the screen's class name is the
            // failure message.
            assertEquals(screen.getName(), 0, cache().getPosition(ep2));
            host.app.startService(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class).putExtra(X + "FROM_URI", ep2));
            host.run();
        }
    }

    @Test
    public void restartKeepsWhatTheCacheKnows() {
        downloadMode();
        ActivityController<Podcast28952_Episode> first = open(0);
        play(first.get());
        host.run();
        // The first screen is paused and stopped before the host is replaced, the order an app
        // leaving the foreground goes through.
        first.pause().stop();
        host.run();

        // A new host clears the statics as a new process would, while files and preferences stay.
        host = new AppHost();
        Podcast28952_Episode screen = open(0).get();
        String uri = uri("ep.mp3");
        assertEquals(DOWNLOADED, cache().getItemState(uri));
        assertTrue(longPress(screen).contains(screen.getString(R.string.audio_context_menu_delete)));

        // Playing must come from the cached file with no second request to the server.
        media(cached(uri).getPath());
        play(screen);
        host.run();
        assertTrue(host.service(AudioService.class).isPlayingFromCache());
        assertEquals(1, hits("ep.mp3"));
    }

    private void writeOldCache(String uri) throws Exception {
        // Written under the old per-podcast file name, with a downloaded entry and a position of
        // 5000.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(uri, "old.mp3");
        old.setDownloaded(uri, true);
        old.setPosition(uri, 5000);
        AudioCacheSaver.writeMap(host.app, "Podcast28952_cache.dat", old);
    }

    @Test
    public void podcastsOldCacheFileIsMergedOnce() throws Exception {
        writeOldCache("http://old/a.mp3");
        ActivityController<Podcast28952_Episode> screen = open(0);
        assertTrue(cache().isDownloaded("http://old/a.mp3"));
        assertEquals(5000, cache().getPosition("http://old/a.mp3"));
        assertFalse(host.app.getFileStreamPath("Podcast28952_cache.dat").exists());
        // The preference records that the old file was handled, and the old file itself is gone.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast28952_cache.dat", false));

        // A second old file written after the merge is not merged on the next start and stays on
        // disk, while the first entry is still in audio_cache.dat.
        writeOldCache("http://old/b.mp3");
        screen.pause().stop();
        host.run();
        screen.start().resume();
        host.run();
        assertFalse(cache().isItemPresent("http://old/b.mp3"));
        assertTrue(host.app.getFileStreamPath("Podcast28952_cache.dat").exists());
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat").isDownloaded("http://old/a.mp3"));
    }

    @Test
    public void downloadFinishingUnderAnotherCacheFileIsRecordedInItsOwn() throws Exception {
        AudioCacheService service = cache();
        service.switchFile("audio_cache.dat");
        host.run();
        List<Intent> updated = host.record("com.ValraDex.AfasyQR.AudioCacheUpdater.broadcast.SAVED");
        String uri = uri("held.mp3");

        download(uri, null);
        host.deliver();
        // The service switches to another file while the held transfer is paused; the finished
        // download must still go to audio_cache.dat with the cached file's name as its key.
        service.switchFile("other.dat");
        release.countDown();
        host.run();

        assertEquals(uri, updated.get(0).getStringExtra(X + "KEY"));
        AudioCacheMap own = AudioCacheLoader.readMap(host.app, "audio_cache.dat");
        assertTrue(own.isDownloaded(uri));
        assertEquals(cached(uri).getName(), own.getFileKey(uri));
        assertNull(downloadNotification());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> reported = new ArrayList<>();
        // The listener records each dropped entry's key, file path and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reported.add(key + " " + path + " " + deleted));
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        // With capacity 2: a and b are in; reading a makes b the oldest, so adding c drops b,
        // which has no file and goes unreported; adding d then drops a, whose file is reported and
        // deleted.
        map.setState("b", READY);
        map.getState("a");
        map.setState("c", READY);
        assertEquals(Arrays.asList(), reported);
        assertFalse(map.contains("b"));
        map.setState("d", READY);
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), reported);
        assertFalse(file.exists());

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPosition("d", 7);
        // Merging takes d's position 7 from the other map and keeps c.
        map.merge(other);
        assertEquals(7, map.getPosition("d"));
        assertTrue(map.contains("c"));
        // Names are 32 lowercase hex characters plus ".mp3", with the query string not in the
        // extension; different uris give different names.
        assertTrue(map.generateFileName("http://h/a.mp3?v=1").matches("[0-9a-f]{32}\\.mp3"));
        assertNotEquals(map.generateFileName("http://h/a.mp3"), map.generateFileName("http://h/b.mp3"));
    }
}
