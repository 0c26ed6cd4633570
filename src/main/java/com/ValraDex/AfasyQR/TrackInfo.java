package com.ValraDex.AfasyQR;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * An episode whose media answered; its tags are read on demand.
 */
public class TrackInfo {
    public final String uri;

    public TrackInfo(String uri) {
        this.uri = uri;
    }

    /**
     * Reads the media's tags through the platform's reader, on the calling thread. Null when the
     * media has none of artist, album and genre, or cannot be read.
     */
    public TrackMetadata readMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return metadata.artist == null && metadata.album == null && metadata.genre == null ? null : metadata;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }
}
