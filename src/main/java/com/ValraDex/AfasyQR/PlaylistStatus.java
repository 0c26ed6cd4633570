package com.ValraDex.AfasyQR;

/**
 * What Podcast28952_PlaylistManager last did with a playlist. The names are stored in
 * preferences, so renaming a constant breaks stored data.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
