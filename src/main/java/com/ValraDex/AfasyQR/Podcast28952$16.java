package com.ValraDex.AfasyQR;

final class Podcast28952$16 implements MetadataCallback {
    final Podcast28952 activity;
    final AudioItem audioItem;
    Podcast28952$16(Podcast28952 podcast, AudioItem audioitem) {
        activity = podcast;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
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
        podcast.duration = audioItem.duration;
        podcast.updateTitleViews();
        podcast.hasTrackInfo = true;
        podcast.resetPlaybackState();
        podcast.showDialog(2);
    }
}
