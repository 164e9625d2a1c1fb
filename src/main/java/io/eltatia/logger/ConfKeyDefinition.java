/*
 * Defines configuration key names as string constants, all lower-case hyphenated words, in groups
 * such as the logger, app-node and github names, plus a dot separator character.
 */
package io.eltatia.logger;

public final class ConfKeyDefinition {

    /**
     * Kept as a char rather than a String, so any code joining key segments with it adds exactly
     * one character.
     */
    public static final char SEPARATOR = '.';

    /**
     * The values are plain text, so editing one changes the exact key string that any lookup using
     * the constant will search for.
     */
    public static final String BOOT_INFO = "boot-info";
    public static final String LOCAL = "local";
    public static final String URL_LOG_SAMPLE = "url-log-sample";
    public static final String APP_KEY = "app-key";

    public static final String LOGGER = "logger";
    public static final String FILE_NAME = "file-name";
    public static final String FILE_MAX_LENGTH = "file-max-length";
    public static final String PRINT_STDOUT = "print-stdout";
    public static final String PRINT_FILE = "print-file";
    public static final String LOG_DATE_TIME_FORMAT = "log-date-time-format";
    public static final String LOG_ASYNC = "log-async";
    public static final String LOG_LIGHT = "log-light";
    public static final String LOG_PRETTY = "log-pretty";
    public static final String LOG_SANITIZER_PATTERNS = "log-sanitizer-patterns";

    public static final String APP_NODE = "app-node";
    public static final String APPLICATION_NAME = "application-name";
    public static final String HOST_ID = "host-id";

    public static final String HTTP_HEADER_ID_TYPE = "http-header-id-type";

    public static final String GITHUB = "github";
    public static final String HOST = "host";
    public static final String REPOSITORY = "repository";
    public static final String BRANCH = "branch";
    public static final String COMMIT = "commit";
    public static final String SOURCE_PATHS = "source-paths";

}
