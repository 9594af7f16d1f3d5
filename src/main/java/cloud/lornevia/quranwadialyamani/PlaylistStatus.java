package cloud.lornevia.quranwadialyamani;

/**
 * The state of the playlist manager's last request, as it stores and broadcasts it.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have a running state followed by one of their outcomes.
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
