package com.ValraDex.AfasyQR;

/**
 * Takes the metadata read from an episode's media, on the main thread.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
