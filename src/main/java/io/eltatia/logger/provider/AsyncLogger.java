/*
 * Turns each formatted log line into bytes, queues them on the calling thread's LoggerContext and
 * hands the same bytes at once to the dispatcher, leaving the stream write for a later flush. A
 * thread's context joins this instance's set when getLoggerContext first attaches it. flushAll
 * walks a snapshot of that set and drains each queue into the stream in push order. Contexts whose
 * host thread has terminated are detached after draining, while flush and close drain only the
 * caller's own context.
 */
package io.eltatia.logger.provider;

import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.helper.ConfigurationHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AsyncLogger extends AbstractLogger {

	public AsyncLogger(LoggerProvider loggerProvider) {
		super(loggerProvider);
	}

	/**
	 * Per instance, so flushAll drains only the contexts this logger registered into its own
	 * stream.
	 */
	protected Set<LoggerContext> LoggerContexts = Collections.synchronizedSet(new HashSet<LoggerContext>());

	@Override
	protected void addLoggerContext(LoggerContext loggerContext) {
		LoggerContexts.add(loggerContext);
		// Binding the context to the thread-local lets later getLoggerContext calls on this thread
		// find it instead of creating a fresh one.
		LoggerContextThreadLocal.set(loggerContext);
	}

	@Override
	protected void removeLoggerContext(LoggerContext loggerContext) {
		loggerContext.hostThread = null;
		LoggerContextThreadLocal.remove();
		LoggerContexts.remove(loggerContext);
	}

	@Override
	public void flush() throws IOException {
		LoggerContext loggerContext = getLoggerContext();
		forceFlush(loggerContext);
	}

	private int forceFlush(LoggerContext loggerContext) throws IOException {
		if (loggerContext == null) {
			return 0;
		}
		int cnt = 0;
		// Drains until poll returns null; zero-length arrays are skipped, so cnt counts bytes
		// written, e.g. lines of 40 and 60 bytes give 100.
		for (byte[] bytes = loggerContext.poll(); bytes != null; bytes = loggerContext.poll()) {
			if (bytes.length > 0) {
				outputStream.write(bytes);
				cnt += bytes.length;
			}
		}
		// A terminated thread's context is detached only after its remaining bytes have been
		// written, so its last lines still reach the stream.
		if (loggerContext.hostThread != null && Thread.State.TERMINATED == loggerContext.hostThread.getState()) {
			removeLoggerContext(loggerContext);
		}
		if (cnt > 0) {
			outputStream.flush();
		}
		return cnt;
	}

	@Override
	public void close() throws IOException {
		LoggerContext loggerContext = LoggerContextThreadLocal.get();
		if (loggerContext == null) {
			return;
		}
		try {
			forceFlush(loggerContext);
			loggerContext.close();
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			removeLoggerContext(loggerContext);
		}
	}

	public int flushAll() throws IOException {
		int cnt = 0;
		// toArray takes a snapshot, so registrations or removals during the loop, including
		// removals by forceFlush, do not disturb the iteration.
		for (Object loggerContext : LoggerContexts.toArray()) {
			cnt += forceFlush((LoggerContext) loggerContext);
		}
		return cnt;
	}

	@Override
	protected void writeLogBytes(StringBuilder buffer, String sequenceId, String traceId, PreDefinition.TYPE type, String step, Object... objects) throws Exception {
		writeLogWithSerializer(loggerProvider.getSerializer(), buffer, traceId, sequenceId, type, step, objects);
		String logString = buffer.toString();
		byte[] bytes = logString.getBytes(PreDefinition.CharsetEncoding);
		// With no output stream nothing is queued, but the dispatcher still receives the bytes.
		if (outputStream != null) {
			LoggerContext loggerContext = getLoggerContext();
			loggerContext.push(bytes);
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
			LoggerContext loggerContext = getLoggerContext();
			loggerContext.push(bytes);
		}
		if (logDispatcher != null) {
			logDispatcher.emit(loggerProvider, null, bytes);
		}
	}
}
