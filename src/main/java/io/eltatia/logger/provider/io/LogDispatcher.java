package io.eltatia.logger.provider.io;

import io.eltatia.logger.provider.LoggerProvider;

import java.io.Closeable;

/**
 * Forwards encoded log bytes to another destination. traceId is null when a new file's header is
 * emitted.
 */
public interface LogDispatcher extends Closeable {
  void emit(LoggerProvider loggerProvider, String traceId, byte[] loggerText);
}
