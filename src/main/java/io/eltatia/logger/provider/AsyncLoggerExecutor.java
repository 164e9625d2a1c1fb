/*
 * Runs one background loop that repeatedly drains every registered AsyncLogger into its stream.
 * registorAsyncLogger adds a logger and starts the loop once, on the given Executor or else on a
 * daemon thread that also installs a JVM shutdown hook. The logger list is a copy-on-write array.
 * writeLogs, list changes and waitToStop all synchronize on this single instance, so a drain never
 * overlaps a list change or a shutdown.
 */
package io.eltatia.logger.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class AsyncLoggerExecutor {

	private static volatile AsyncLoggerExecutor asyncLoggerExecutor;
	private static volatile Thread writeThread;
	private static volatile Runnable runWriteLogs;

	private AsyncLoggerExecutor() {

	}

	public static AsyncLoggerExecutor getInstance() {
		// The unsynchronized check is repeated under the class lock in initAsyncLoggerExecutor, so
		// at most one instance is created.
		if (asyncLoggerExecutor == null) {
			initAsyncLoggerExecutor();
		}
		return asyncLoggerExecutor;
	}

	synchronized private static void initAsyncLoggerExecutor() {
		if (asyncLoggerExecutor == null) {
			asyncLoggerExecutor = new AsyncLoggerExecutor();
		}
	}

	private Runnable getRunWriteLogs() {
		return new Runnable() {
			@Override
			public void run() {
				long sleep = 16;
				// The loop stops once waitToStop sets runWriteLogs to null, or on an interrupt.
				while (runWriteLogs != null) {
					try {
						// Back-off: each idle round doubles the pause from 16 ms to a 1024 ms cap
						// (16, 32, 64, 128, 256, 512, 1024, 1024); any round that writes bytes
						// resets it to 16.
						if (writeLogs()) {
							sleep = 16;
						} else {
							Thread.sleep(sleep);
							sleep <<= 1;
							if (sleep > 1024) {
								sleep = 1024;
							}
						}
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
						// An interrupt, as from shutting down the given executor, ends the loop.
						if (e instanceof InterruptedException) {
							break;
						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
					}
				}
			}
		};
	}

	synchronized private boolean writeLogs() throws IOException {
		int cnt = 0;
		for (AsyncLogger asyncLogger : asyncLoggers) {
			cnt += asyncLogger.flushAll();
		}
		return cnt > 0;
	}

	private volatile AsyncLogger[] asyncLoggers = new AsyncLogger[0];

	synchronized public void addAsyncLogger(AsyncLogger asyncLogger, boolean addOrRemove) {

		if (asyncLogger == null) {
			return;
		}

		// The array is replaced rather than changed in place, so a loop over the old array keeps a
		// stable view; adding a present logger or removing an absent one does nothing.
		List<AsyncLogger> copy = new ArrayList<AsyncLogger>(Arrays.asList(asyncLoggers));

		if (addOrRemove) {
			if (copy.contains(asyncLogger)) {
				return;
			}
			copy.add(asyncLogger);
			asyncLoggers = copy.toArray(new AsyncLogger[copy.size()]);
		} else {
			if (!copy.contains(asyncLogger)) {
				return;
			}
			copy.remove(asyncLogger);
			asyncLoggers = copy.toArray(new AsyncLogger[copy.size()]);
		}
	}

	private void startExecutor(Executor executor) {
		if (runWriteLogs == null) {
			runWriteLogs = getRunWriteLogs();
			if (executor != null) {
				executor.execute(runWriteLogs);
			} else {
				startWriteThread();
			}
		}
	}

	synchronized public void registorAsyncLogger(AsyncLogger asyncLogger, Executor executor) {
		addAsyncLogger(asyncLogger, true);
		if (runWriteLogs == null) {
			startExecutor(executor);
		}
	}

	private void startWriteThread() {
		if (writeThread == null) {
			writeThread = new Thread(runWriteLogs, AsyncLoggerExecutor.class.getSimpleName());
			// A daemon, so it does not keep the JVM alive and the shutdown hook below gets to run.
			writeThread.setDaemon(true);
			writeThread.start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					waitToStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
	}

	synchronized public void waitToStop() throws IOException {
		// Drains until a full pass writes nothing, then closes each logger, and close acts on the
		// context bound to the calling thread.
		while (writeLogs())
			;
		for (AsyncLogger asyncLogger : asyncLoggers) {
			asyncLogger.close();
		}
		// Once runWriteLogs is null the loop exits, and a later registorAsyncLogger starts a fresh
		// one.
		runWriteLogs = null;
		writeThread = null;
		asyncLoggers = new AsyncLogger[0];
	}
}
