package io.eltatia.logger;

import java.io.IOException;

/**
 * Logger extension whose calls take an explicit step log id and entry type instead of the current
 * one.
 */
public interface InternalLogger extends Logger {

    void snap(String stepLogId, PreDefinition.TYPE type, String log, Object... details);

    void yield(String stepLogId, PreDefinition.TYPE type, String log, Object... details);

    void refreshLogHead() throws IOException;

}
