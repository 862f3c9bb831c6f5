/**
 * Strings -- the texts that the user sees
 */
class Strings {
    /**
     * Each constant is a fixed English text that other code reads by name, so changing a value
     * here changes the wording wherever that constant is shown.
     */
    public static final String ERROR = "Error";
    public static final String STREAM_NOT_FOUND = "Stream not found";
    public static final String PLAYLIST_NOT_FOUND = "Playlist not found";
    public static final String OUT_OF_MEMORY = "Out of memory";
    public static final String INVALID_STREAM = "Invalid stream";
    public static final String ERROR_WITH_GPRS_SETTINGS = "Error with GPRS settings";
    public static final String PLAYLIST_ERROR = "Playlist error";
    /**
     * Label of the Back command that VideoCanvas adds; selecting it stops the midlet's current
     * stream.
     */
    public static final String BACK = "Back";
    public static final String OK = "OK";
    public static final String CANCEL = "Cancel";
    public static final String INSERT_URL = "Insert URL";
    public static final String OPEN_PLAY = "Open";
    public static final String EXIT = "Exit";
    public static final String OPTIONS = "Options";
}
