package com.ValraDex.AfasyQR;

final class Podcast28952$17 implements Runnable {
    final Podcast28952 activity;
    final AudioItem audioItem;
    Podcast28952$17(Podcast28952 podcast, AudioItem audioitem) {
        activity = podcast;
        audioItem = audioitem;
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
