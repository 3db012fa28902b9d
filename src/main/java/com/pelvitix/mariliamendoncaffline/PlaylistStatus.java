package com.pelvitix.mariliamendoncaffline;

/**
 * The status a playlist manager keeps in its preferences and sends with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Adding or reordering constants changes their ordinal() values, while name() stays the same.
     */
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
