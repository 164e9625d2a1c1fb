package io.eltatia.logger;

import java.io.IOException;

/**
 * Logger extension whose calls take an explicit trace id and entry type instead of the current
 * one.
 */
public interface InternalLogger extends Logger {

    void snap(String traceId, PreDefinition.TYPE type, String step, Object... details);

    void yield(String traceId, PreDefinition.TYPE type, String step, Object... details);

    void refreshLogHead() throws IOException;

}
