/*
 * Tests the track info dialog that a long press on an episode row shows. openList saves a playlist
 * file with the given uris and durations of 75, 150, 225 seconds and so on, then opens the list
 * screen that loads it. metadata registers tags for a uri with Robolectric's
 * MediaMetadataRetriever shadow. longPress presses a row, checks the progress dialog and runs the
 * host until dialog 3 is removed, after which shown reads the five fields of the info dialog. A
 * loopback server answers paths under /missing with 404 and all others with 200 and no body, so
 * tests can cover success, a refused connection, an error status and stale values across episodes.
 */
package com.ValraDex.AfasyQR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

/**
 * A long press on an episode of the list shows its track info, fetched on a thread of
 * the request's own from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private HttpServer server;
    private String base;
    private Podcast28952 screen;
    /**
     * The progress dialog captured by the last longPress, later compared with the latest dialog
     * after a failure.
     */
    private Dialog loading;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path starting with /missing gets 404, for example /missing.mp3, so one test can
            // fail a request and then succeed on the same server.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Saves the list's playlist file with these uris, then opens the list, which loads it. */
    private void openList(String... uris) throws Exception {
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Episode " + (i + 1);
        }
        Playlist playlist = new Playlist.Builder("Podcast28952", "Podcast 28952").addTracks(uris, titles, null, null).build();
        for (int i = 0; i < uris.length; i++) {
            // Duration is 75 × (i + 1), so rows show 1:15, 2:30 and 3:45.
            playlist.getItem(i).duration = 75 * (i + 1);
        }
        // Saved under the name the list screen loads on setup.
        new Playlist.Serializer(playlist).save(host.app, "Podcast28952.playlist");
        screen = Robolectric.buildActivity(Podcast28952.class).setup().get();
        host.run();
        assertEquals(uris.length, ((ListView) screen.findViewById(R.id.episode_list)).getCount());
    }

    /**
     * A long press on the episode, then the app runs until the loading dialog (3) is removed. Under
     * Robolectric removeDialog only forgets the dialog, where a device also dismisses it.
     */
    private void longPress(int position) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.episode_list);
        assertTrue(list.getChildAt(position).performLongClick());
        loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) loading).getMessage().toString());
        // Waits on the dialog id rather than isShowing, since under Robolectric the removed dialog
        // may still report showing.
        host.runUntil(() -> shadowOf(screen).getDialogById(3) == null);
    }

    private static void metadata(String uri, String artist, String album, String genre) {
        // The key must match the uri the app hands to the retriever, with no headers, or the
        // registered tags are not found.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    /** The fields of the track info dialog: title, artist, album, genre, duration. */
    private String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder();
        // Fields are read in this fixed order, each followed by '|', so an empty field shows as
        // "||".
        for (int id : new int[]{R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_duration}) {
            text.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void withMetadataTheDialogShowsTitleArtistAlbumGenreAndDuration() throws Exception {
        openList(base + "a.mp3");
        metadata(base + "a.mp3", "Some Artist", "Some Album", "Speech");

        longPress(0);

        assertEquals("Episode 1|Some Artist|Some Album|Speech|1:15|", shown());
        assertFalse(loading.isShowing());
        assertTrue(screen.hasTrackInfo);
    }

    @Test
    public void withoutMetadataArtistAlbumAndGenreAreEmpty() throws Exception {
        openList(base + "a.mp3");

        longPress(0);

        assertEquals("Episode 1||||1:15|", shown());
    }

    @Test
    public void unreachableClosesTheLoadingDialogToastsAndKeepsTheError() throws Exception {
        // Binding and then closing a port yields one that is very likely free, so a connection to
        // it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3";
        closed.close();
        openList(refused);

        longPress(0);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // errorMessage doubles as the assertion message, so a failure prints the actual error.
        assertTrue(screen.errorMessage, screen.errorMessage.contains("ConnectException"));
        assertFalse(screen.hasTrackInfo);
        // No info dialog followed, so the progress dialog is still the latest one and dialog 3 the
        // last shown id.
        assertTrue(ShadowDialog.getLatestDialog() == loading);
        assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void askingAgainForAnotherEpisodeNeverShowsThePreviousValues() throws Exception {
        openList(base + "a.mp3", base + "b.mp3", base + "c.mp3");
        metadata(base + "a.mp3", "Artist A", "Album A", "Genre A");
        // Only the artist is registered for c.mp3, so its album and genre must come back empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "c.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist C");

        longPress(0);
        assertEquals("Episode 1|Artist A|Album A|Genre A|1:15|", shown());
        // Dismissed so the next longPress finds its own progress dialog as the latest one.
        ShadowDialog.getLatestDialog().dismiss();

        longPress(1);
        assertEquals("Episode 2||||2:30|", shown());
        ShadowDialog.getLatestDialog().dismiss();

        // Media with only some tags leaves the others empty, not the earlier episode's.
        longPress(0);
        // Episode 1 is asked again just before episode 3, so any fields carried over from it would
        // show in episode 3's dialog.
        ShadowDialog.getLatestDialog().dismiss();
        longPress(2);
        assertEquals("Episode 3|Artist C|||3:45|", shown());
    }

    @Test
    public void anErrorStatusIsKeptUntilARequestGetsThrough() throws Exception {
        openList(base + "missing.mp3", base + "a.mp3");

        longPress(0);
        // The 404 status is kept in errorMessage, starting with "HTTP 404".
        assertTrue(screen.errorMessage, screen.errorMessage.startsWith("HTTP 404"));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        longPress(1);
        // A successful request clears the earlier error and raises no second toast.
        assertNull(screen.errorMessage);
        assertEquals("Episode 2||||2:30|", shown());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
