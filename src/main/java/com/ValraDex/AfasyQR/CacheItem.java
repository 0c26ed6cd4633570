package com.ValraDex.AfasyQR;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the file an episode is saved under, its stored play position in
 * milliseconds, whether the file is downloaded, and its state.
 */
public class CacheItem {
    public String fileName = "";
    public int position;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * NONE has no label and gives an empty string.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }
}
