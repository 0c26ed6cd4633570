package com.ValraDex.AfasyQR;

/**
 * The second podcast's list: Podcast28952's screen with this podcast's playlist and episode screen.
 */
public class Podcast13721 extends Podcast28952 {
    public Podcast13721() {
        super("Podcast13721", R.string.Podcast13721_activity_title, R.array.Podcast13721_playlist_info, R.array.Podcast13721_files, R.array.Podcast13721_titles, R.array.Podcast13721_descriptions, R.array.Podcast13721_track_types, Podcast13721_Episode.class);
    }
}
