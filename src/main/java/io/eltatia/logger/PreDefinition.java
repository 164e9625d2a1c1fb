package io.eltatia.logger;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PreDefinition {

    public static Charset CharsetEncoding = StandardCharsets.UTF_8;

    public static TimeZone TimeZoneUTC = TimeZone.getTimeZone("UTC");

    public static final int LENGTH_STEP_LOG_ID = 64;
    public static final int LENGTH_STEP_TRACE_ID = 32;

    public static final char LOG_ID_SEPARATOR = '-';

    public static final String END_OF_LINE = "\u0003\n";
    public static final char SEGAMENT = '|';
    public static final String SEGAMENT_REPLACEMENT = "\\|";
    public static final char POINTER = '#';
    public static final char RETURN = 'R';
    public static final char Splitter = '$';
    public static final int MAX_PAYLOAD_LENGTH = 64 * 1024 * 1024;

    public static final String LogHeadAppNodeConfig = "AppNodeConfig";
    public static final String LogHeadLoggerConfig = "LoggerConfig";
    public static final String LogHeadBootInfo = "BootInfo";
    public static final String LogHeadGithub = "Github";

    public static final String HTTP_HEADER_STEP_LOG_ID = "X-Step-Log-Id";
    public static final String HTTP_HEADER_STEP_TRACE_ID = "X-Step-Trace-Id";
    public static final String HTTP_HEADER_STEP_LOG_SKIP = "X-Step-Log-Skip";

    public static final int HTTP_HEADER_ID_TYPE_NONE = 0;
    public static final int HTTP_HEADER_ID_TYPE_X_STEP_TRACE_Id = 1;
    public static final int HTTP_HEADER_ID_TYPE_X_STEP_LOG_ID = 2;


    public static final String HTTP_RemoteHost = "remoteHost";
    public static final String HTTP_Method = "method";
    public static final String HTTP_RequestURL = "requestURL";
    public static final String HTTP_Headers = "headers";
    public static final String HTTP_Body = "body";

    public static final String EMPTY = "";

    public static final String DateTimeFormatter_yyyyMMddTHHmmssSSSSZ = "yyyy-MM-dd'T'HH:mm:ss.SSSX";


    public static enum TYPE {
        CONF("C"),
        METRIC("M"),
        TEXT("T"),
        EXCEP("E"),
        JSON("J"),
        HTTP("H");

        private String value;
        private static Map<String, TYPE> typesMap = new HashMap<>();

        static {
            typesMap.putAll(Stream.of(values()).collect(Collectors.toMap(item -> item.name(), item -> item)));
            typesMap.putAll(Stream.of(values()).collect(Collectors.toMap(item -> item.getValue(), item -> item)));
            typesMap = Collections.unmodifiableMap(typesMap);
        }

        TYPE(String v) {
            value = v;
        }

        public String getValue() {
            return value;
        }

        public static TYPE getType(String value) {
            return value != null && !value.isEmpty() ? typesMap.getOrDefault(value, JSON) : JSON;
        }

    }

    public static enum LoggerSchemaVersion {
        Version_1_0("1.0", 7);

        private int sizeOfParts;
        private String version;
        private static Map<String, LoggerSchemaVersion> loggerSchemaVersionsMap = new HashMap<>();

        static {
            loggerSchemaVersionsMap.putAll(Stream.of(values()).collect(Collectors.toMap(item -> item.name(), item -> item)));
            loggerSchemaVersionsMap.putAll(Stream.of(values()).collect(Collectors.toMap(item -> item.getVersion(), item -> item)));
            loggerSchemaVersionsMap = Collections.unmodifiableMap(loggerSchemaVersionsMap);
        }

        LoggerSchemaVersion(String v, int size) {
            version = v;
            sizeOfParts = size;
        }

        public String getVersion() {
            return version;
        }

        public int getSizeOfParts() {
            return sizeOfParts;
        }

        public static LoggerSchemaVersion getLoggerVersion(String value) {
            return value != null && !value.isEmpty() ? loggerSchemaVersionsMap.getOrDefault(value, Version_1_0) : Version_1_0;
        }

    }

}
