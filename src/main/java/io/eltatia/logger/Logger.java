package io.eltatia.logger;

import java.io.IOException;

/**
 * Logging surface shared by callers; the step log id set here is the one later entries use.
 */
public interface Logger {


    void flush() throws IOException;

    void skip(boolean value);

    boolean getSkip();

    void reset();

    /**
     * The force flag decides whether an id already set may be replaced.
     */
    void setStepLogId(String stepLogId, boolean force);

    void setStepLogId(String stepLogId);

    String getStepLogId();

    String getTraceId();

    void log(Object... details);

    void text(String log, Object... details);

    void ret(String log, Object... details);

    void exception(Throwable exception);

}
