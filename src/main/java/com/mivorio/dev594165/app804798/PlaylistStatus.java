/*
 * Statuses come in groups for loading, expanding and saving, each with an in-progress value and
 * its outcomes; UNKNOWN is the state before any request.
 */
package com.mivorio.dev594165.app804798;

/**
 * Status of a playlist manager, kept in its preferences file and sent by name in its broadcasts
 * (extra STATUS), so that the screens can tell what the last request did.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The stored file was loaded: it was younger than the maximum age. */
    FRESH,
    /** The stored file is older than the maximum age (or dated in the future): not used. */
    STALE,
    /** There is no stored file. */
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
