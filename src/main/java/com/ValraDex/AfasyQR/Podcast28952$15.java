package com.ValraDex.AfasyQR;

/**
 * Callback for a track-info request; any successful result goes straight to handleTrackResult.
 */
final class Podcast28952$15 implements TrackInfoRequest.Callback {
    final Podcast28952 activity;
    final AudioItem audioItem;
    Podcast28952$15(Podcast28952 podcast, AudioItem audioitem) {
        activity = podcast;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.handleTrackResult(audioItem, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 record the message. Any other code is dropped with no effect.
        if (code == -3 || code == -1)
            activity.errorMessage = message;
    }
}
