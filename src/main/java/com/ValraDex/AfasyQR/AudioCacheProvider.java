package com.ValraDex.AfasyQR;

/**
 * What the audio cache tells about one item, keyed by its uri.
 */
public interface AudioCacheProvider {
    int getPosition(String key);

    CacheItem.CacheState getItemState(String key);

    interface StateListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
