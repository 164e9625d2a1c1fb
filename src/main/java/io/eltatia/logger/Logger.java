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
     * With sequenceIdRenewal the sequence restarts under the given id; without it, the id's last
     * number is taken as the current sequence.
     */
    void setStepLogId(String stepLogId, boolean sequenceIdRenewal);

    void setStepLogId(String stepLogId);

    String getStepLogId();

    String getTraceId();

    void log(Object... details);

    void text(String log, Object... details);

    void ret(String step, Object... details);

    void exception(Throwable exception);

}
