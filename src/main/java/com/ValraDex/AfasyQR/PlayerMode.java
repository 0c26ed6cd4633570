package com.ValraDex.AfasyQR;

/**
 * How an episode screen plays a remote episode that is not in the cache. The names are the stored
 * values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
