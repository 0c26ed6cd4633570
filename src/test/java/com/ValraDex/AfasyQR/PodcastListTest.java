/*
 * Checks the two podcast list screens and the playlist manager service behind them. Opening a list
 * screen either expands the podcast's resource arrays into a playlist and saves it, or loads the
 * saved file. The manager reports each step by a broadcast with a status extra and keeps a status
 * that readStatus returns. Tapping a row opens that podcast's episode screen on the tapped track.
 * Further tests send LOAD, EXPAND and CANCEL straight to the manager to cover unreadable, missing
 * and cancelled work, and they round-trip a playlist through Playlist.Serializer and an AudioItem
 * through a Parcel.
 */
package com.ValraDex.AfasyQR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Prefix of the manager's action and broadcast names for this podcast.
     */
    private static final String PREFIX = "com.ValraDex.AfasyQR.Podcast28952.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys, such as STATUS and FILENAME.
     */
    private static final String EXTRA = "com.ValraDex.AfasyQR.PlaylistManager.extra.";

    private final AppHost host = new AppHost();

    private static List<String> episodes(Podcast28952 screen) {
        ListView list = (ListView) screen.findViewById(R.id.episode_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's item is the episode title as a String.
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    private Podcast28952 open(Class<? extends Podcast28952> screen) {
        // Podcast13721 is passed here too, since it extends Podcast28952.
        Podcast28952 activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    @Test
    public void firstOpenExpandsTheArraysAndSavesThePlaylist() {
        // These arrive in order: NOT_LOADED with status NOT_FOUND, since nothing is saved yet,
        // then EXPANDED, then SAVED.
        List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");
        Podcast28952 screen = open(Podcast28952.class);

        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), episodes(screen));
        assertEquals("Podcast 28952", screen.getTitle().toString());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(2).getAction());
        assertEquals(PlaylistStatus.SAVED, Podcast28952_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void secondOpenLoadsTheSavedPlaylistWithoutExpanding() {
        open(Podcast28952.class);
        // Clearing the in-memory playlist makes the second open read the saved file.
        Podcast28952_PlaylistManager.setLoadedPlaylist(null);
        List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");

        Podcast28952 screen = open(Podcast28952.class);

        assertEquals(Arrays.asList("Chapter 1", "Chapter 2", "Chapter 3"), episodes(screen));
        // Only LOADED arrives, and the missing EXPANDED shows that the arrays weren't expanded
        // again.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast28952_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast28952 screen = open(Podcast28952.class);
        // Row 2 is the third episode, shown as "3 of 3" with no description.
        shadowOf((ListView) screen.findViewById(R.id.episode_list)).performItemClick(2);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28952_Episode.class.getName(), started.getComponent().getClassName());

        Podcast28952_Episode episode = Robolectric.buildActivity(Podcast28952_Episode.class, started).setup().get();
        host.run();

        assertEquals("Chapter 3", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("3 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        assertEquals("No description", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void eachPodcastShowsItsOwnEpisodesAndScreen() {
        // Opening Podcast28952 first shows that opening Podcast13721 then replaces the loaded
        // playlist.
        open(Podcast28952.class);
        Podcast28952 screen = open(Podcast13721.class);

        assertEquals(Arrays.asList("Part A", "Part B"), episodes(screen));
        assertEquals("Podcast 13721", screen.getTitle().toString());
        shadowOf((ListView) screen.findViewById(R.id.episode_list)).performItemClick(0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast13721_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals("Podcast13721", Podcast28952_PlaylistManager.getLoadedPlaylist().id);

        Podcast13721_Episode episode = Robolectric.buildActivity(Podcast13721_Episode.class, started).setup().get();
        host.run();
        assertEquals("Part A", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Part A, with translation.", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
    }

    private void send(String action, String fileName) {
        // An explicit intent to the manager; the resource ids name the arrays of files, titles,
        // descriptions and track types to expand.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Podcast28952_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast28952_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast28952_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28952_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28952_track_types);
        host.app.startService(intent);
    }

    @Test
    public void unreadableFilesAndMissingPlaylistsAreErrors() throws Exception {
        // Writes bytes that the loader can't read as a playlist, so loading them reports
        // ERROR_LOADING.
        FileOutputStream out = host.app.openFileOutput("bad.playlist", 0);
        out.write(new byte[]{0, 0, 1});
        out.close();
        List<Intent> notLoaded = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        List<Intent> errors = host.record(PREFIX + "broadcast.ERROR");

        send("LOAD", "bad.playlist");
        host.run();
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

        // Expanding into x.playlist fails with ERROR_EXPANDING and sends one ERROR broadcast.
        send("EXPAND", "x.playlist");
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast28952_PlaylistManager.readStatus(host.app));
        assertEquals(1, errors.size());
    }

    @Test
    public void cancelEndsALoadOrAnExpansionAsCancelledOnly() {
        open(Podcast28952.class);
        Playlist shown = Podcast28952_PlaylistManager.getLoadedPlaylist();
        List<Intent> errors = host.record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");

        // CANCEL goes first, with no file name, and the LOAD and EXPAND after it both end
        // cancelled.
        send("CANCEL", null);
        send("LOAD", "Podcast28952.playlist");
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast28952_PlaylistManager.readStatus(host.app));

        send("EXPAND", "Podcast28952.playlist");
        host.run();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast28952_PlaylistManager.readStatus(host.app));
        // All three actions are recorded into one list, so its size of 2 means two ERROR
        // broadcasts and no LOADED or EXPANDED.
        assertEquals(2, errors.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(1).getStringExtra(EXTRA + "STATUS"));
        // The playlist in memory is still the same object as before.
        assertSame(shown, Podcast28952_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void theRunningPlayerTakesTheExpandedPlaylist() {
        // An empty playlist with this podcast's id, handed to the running player.
        Playlist source = new Playlist.Builder("Podcast28952", "Podcast 28952").build();
        Podcast28952_PlaylistManager.setLoadedPlaylist(source);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(source);

        // Expanding with no file name still hands the three expanded tracks to the player.
        send("EXPAND", null);
        host.run();

        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void aSavedPlaylistIsReadBackWhole() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.description = "about";
        builder.author = "author";
        builder.link = "https://example.com/";
        builder.artworkUrl = "https://example.com/a.png";
        Playlist saved = builder.addTracks(new String[]{"https://example.com/1.mp3", "file:///sdcard/2.mp3"}, new String[]{"One", "Two"}, new String[]{"first", ""}, new String[]{"episode", "live"}).build();
        saved.getItem(0).pubDate = "Tue, 03 Jun 2008 11:05:30 GMT";
        saved.getItem(0).duration = 90;
        // The playlist is saved, then loaded and rebuilt by a fresh Serializer.
        new Playlist.Serializer(saved).save(host.app, "round.playlist");

        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(host.app, "round.playlist");
        Playlist loaded = loader.buildPlaylist(host.app);

        assertEquals(Arrays.asList("id", "name", "about", "author", "https://example.com/", "https://example.com/a.png"),
                Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.author, loaded.link, loaded.artworkUrl));
        for (int i = 0; i < 2; i++) {
            assertItemsEqual(saved.getItem(i), loaded.getItem(i));
        }
        // Track two's empty description comes back as null.
        assertNull(loaded.getItem(1).description);
        assertTrue(loaded.getItem(1).isLocalFile());
    }

    @Test
    public void anAudioItemComesBackThroughAParcel() {
        AudioItem item = new AudioItem("https://example.com/1.mp3", "One", "first", "episode");
        item.author = "author";
        item.artist = "artist";
        item.pubDate = "2008-06-03";
        item.duration = 61;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the written data.
        parcel.setDataPosition(0);
        assertItemsEqual(item, AudioItem.CREATOR.createFromParcel(parcel));
    }

    private static void assertItemsEqual(AudioItem expected, AudioItem actual) {
        // Compares eight fields as lists, so a failure shows all of them side by side.
        assertEquals(Arrays.asList(expected.uri, expected.title, expected.description, expected.trackType, expected.author, expected.artist, expected.pubDate, expected.duration),
                Arrays.asList(actual.uri, actual.title, actual.description, actual.trackType, actual.author, actual.artist, actual.pubDate, actual.duration));
    }
}
