/*
 * Writes each formatted log line straight to the output stream on the logging thread and passes
 * the same bytes to the dispatcher, with no queue or background writer. LoggerContext here carries
 * only trace, sequence and skip state bound to the thread-local. flush and close flush the stream
 * and detach the context.
 */
package io.eltatia.logger.provider;

import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.helper.ConfigurationHelper;

import java.io.IOException;

public class BlockingLogger extends AbstractLogger {

	public BlockingLogger(LoggerProvider loggerProvider) {
		super(loggerProvider);
	}

	@Override
	protected void addLoggerContext(LoggerContext loggerContext) {
		// The stream is flushed each time a context is attached, which getLoggerContext does on
		// first use and again after setStepLogId clears hostThread.
		if (outputStream != null) {
			try {
				outputStream.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		LoggerContextThreadLocal.set(loggerContext);
	}

	@Override
	protected void removeLoggerContext(LoggerContext loggerContext) {
		LoggerContextThreadLocal.remove();
	}

	@Override
	public void flush() throws IOException {
		LoggerContext loggerContext = getLoggerContext();
		forceFlush(loggerContext);
	}

	private void forceFlush(LoggerContext loggerContext) throws IOException {
		if (loggerContext == null) {
			return;
		}
		if (outputStream != null) {
			outputStream.flush();
		}
		// Unlike AsyncLogger, this also detaches a context that has no host thread.
		if (loggerContext.hostThread == null || Thread.State.TERMINATED == loggerContext.hostThread.getState()) {
			removeLoggerContext(loggerContext);
		}
	}

	@Override
	public void close() throws IOException {
		LoggerContext loggerContext = LoggerContextThreadLocal.get();
		if (loggerContext == null) {
			return;
		}
		try {
			// Any failure is rethrown as IOException, and the finally block still detaches the
			// context.
			forceFlush(loggerContext);
			loggerContext.close();
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			removeLoggerContext(loggerContext);
		}
	}

	@Override
	protected void writeLogBytes(StringBuilder buffer, String sequenceId, String traceId, PreDefinition.TYPE type, String step, Object... objects) throws Exception {
		writeLogWithSerializer(loggerProvider.getSerializer(), buffer, traceId, sequenceId, type, step, objects);
		byte bytes[] = buffer.toString().getBytes(PreDefinition.CharsetEncoding);
		if (outputStream != null) {
			outputStream.write(bytes);
		}
		if (logDispatcher != null) {
			logDispatcher.emit(loggerProvider, traceId, bytes);
		}
	}

	@Override
	public void refreshLogHead() throws IOException {
		String logHeadString = ConfigurationHelper.createLogHead(loggerProvider);
		byte[] bytes = logHeadString.getBytes(PreDefinition.CharsetEncoding);
		if (outputStream != null) {
			outputStream.write(bytes);
		}
		if (logDispatcher != null) {
			logDispatcher.emit(loggerProvider, null, bytes);
		}
	}

}
