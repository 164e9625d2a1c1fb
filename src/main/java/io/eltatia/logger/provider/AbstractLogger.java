package io.eltatia.logger.provider;

import io.eltatia.helper.StringHelper;
import io.eltatia.logger.InternalLogger;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.helper.MethodHelper;
import io.eltatia.logger.model.LoggerConfiguration;
import io.eltatia.logger.provider.io.LogDispatcher;
import io.eltatia.logger.provider.io.Serializer;

import java.io.Closeable;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

abstract class AbstractLogger implements InternalLogger, Closeable {
	protected OutputStream outputStream;
	protected LogDispatcher logDispatcher;
	protected LoggerConfiguration loggerConfiguration;

	private static final int SkipLayer = 3;

	protected AbstractLogger(LoggerProvider loggerProvider) {
		setLoggerProvider(loggerProvider);
	}

	protected LoggerProvider loggerProvider;

	protected void setLoggerProvider(LoggerProvider loggerProvider) {
		this.loggerProvider = loggerProvider;
		if (loggerProvider != null) {
			loggerConfiguration = loggerProvider.getLoggerConfiguration();
			outputStream = loggerProvider.getOutputStream();
			logDispatcher = loggerProvider.getLogDispatcher();
		}
	}

	protected abstract void addLoggerContext(LoggerContext loggerContext);

	protected abstract void removeLoggerContext(LoggerContext loggerContext);

	protected static final InheritableThreadLocal<LoggerContext> LoggerContextThreadLocal = new InheritableThreadLocal<LoggerContext>() {
		@Override
		protected LoggerContext childValue(LoggerContext parentValue) {
			if (parentValue == null) {
				return new LoggerContext();
			}
			return new LoggerContext(parentValue);
		}
	};

	protected LoggerContext getLoggerContext() {
		LoggerContext loggerContext = LoggerContextThreadLocal.get();
		if (loggerContext == null) {
			loggerContext = new LoggerContext();
		}
		if (loggerContext.hostThread == null) {
			addLoggerContext(loggerContext);
			if (loggerContext.dateFormatter == null && loggerConfiguration.getLogDateTimeFormat() != null) {
				loggerContext.dateFormatter = new SimpleDateFormat(loggerConfiguration.getLogDateTimeFormat());
				loggerContext.dateFormatter.setTimeZone(PreDefinition.TimeZoneUTC);
			}
			loggerContext.hostThread = Thread.currentThread();
		}
		return loggerContext;
	}

	protected abstract void writeLogBytes(StringBuilder buffer, String sequenceId, String traceId, PreDefinition.TYPE type, String step, Object... objects) throws Exception;

	private void writeLog(String traceId, PreDefinition.TYPE type, String step, Object... objects) {
		LoggerContext loggerContext = getLoggerContext();
		long time = System.currentTimeMillis();
		StringBuilder buffer = createLogBuffer(loggerConfiguration, loggerContext.dateFormatter, time);
		traceId = traceId == null ? getTraceId() : traceId;
		loggerContext.addAndGetSequenceId(1);
		try {
			writeLogBytes(buffer, loggerContext.getSequenceId(), traceId, type, step, objects);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				buffer = AbstractLogger.createLogBuffer(loggerConfiguration, loggerContext.dateFormatter, time);
				writeLogBytes(buffer, loggerContext.getSequenceId(), traceId, PreDefinition.TYPE.EXCEP, MethodHelper.aquireLineOfCode(2, loggerConfiguration.getLogLight()), e);
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	@Override
	public void snap(String traceId, PreDefinition.TYPE type, String step, Object... objects) {
		if (getLoggerContext().skip) {
			return;
		}
		if (step == null) {
			step = MethodHelper.aquireLineOfCode(SkipLayer, loggerConfiguration.getLogLight());
		}
		writeLog(traceId, type == null ? PreDefinition.TYPE.JSON : type, step, objects);
	}

	@Override
	public void yield(final String traceId, PreDefinition.TYPE type, String step, Object... objects) {
		if (getLoggerContext().skip) {
			return;
		}
		if (step == null) {
			step = MethodHelper.aquireLineOfCode(SkipLayer, loggerConfiguration.getLogLight());
		}
		writeLog(traceId, type == null ? PreDefinition.TYPE.JSON : type, step + "R", objects);
	}

	@Override
	public void text(String textTemplate, Object... args) {
		if (getLoggerContext().skip) {
			return;
		}
		String step = MethodHelper.aquireLineOfCode(SkipLayer, loggerConfiguration.getLogLight());
		StringBuilder buffer = new StringBuilder();
		StringHelper.replace(textTemplate, "{}", args, buffer);
		writeLog(getTraceId(), PreDefinition.TYPE.TEXT, step, buffer.toString());
	}

	@Override
	public void ret(String step, Object... objects) {
		if (getLoggerContext().skip) {
			return;
		}
		if (step == null) {
			step = MethodHelper.aquireLineOfCode(SkipLayer, loggerConfiguration.getLogLight());
		}
		writeLog(getTraceId(), PreDefinition.TYPE.JSON, step + "R", objects);
	}

	@Override
	public void exception(Throwable throwable) {
		if (getLoggerContext().skip) {
			return;
		}
		String step = MethodHelper.aquireLineOfCode(SkipLayer, loggerConfiguration.getLogLight());
		writeLog(getTraceId(), PreDefinition.TYPE.EXCEP, step, throwable);
	}

	@Override
	public void log(Object... objects) {
		if (getLoggerContext().skip) {
			return;
		}
		String step = MethodHelper.aquireLineOfCode(SkipLayer, loggerConfiguration.getLogLight());
		writeLog(getTraceId(), PreDefinition.TYPE.JSON, step, objects);
	}

	@Override
	public String getTraceId() {
		return getLoggerContext().getTraceId();
	}

	@Override
	public void setStepLogId(String stepLogId) {
		setStepLogId(stepLogId, true);
	}

	@Override
	public void setStepLogId(String stepLogId, boolean sequenceIdRenewal) {
		LoggerContext loggerContext = getLoggerContext();
		loggerContext.setStepLogId(stepLogId, sequenceIdRenewal);
	}

	@Override
	public String getStepLogId() {
		return getLoggerContext().getStepLogId();
	}

	@Override
	public void skip(boolean skip) {
		getLoggerContext().skip = skip;
	}

	@Override
	public boolean getSkip() {
		return getLoggerContext().skip;
	}

	@Override
	public void reset() {
		setStepLogId(null);
	}

	void writeLogWithSerializer(Serializer serializer, StringBuilder buffer, String traceId, String sequenceId, PreDefinition.TYPE type, String step, Object... objects) throws ParseException {
		buffer.append('|');
		// append trace id //
		StringHelper.removeToBuffer(traceId, '|', buffer);
		// append sequence id //
		buffer.append('|');
		StringHelper.removeToBuffer(sequenceId, '|', buffer);

		String logString = serializer.serialize(type, step, objects);

		if (logString.length() > PreDefinition.MAX_PAYLOAD_LENGTH) {
			logString = logString.substring(0, PreDefinition.MAX_PAYLOAD_LENGTH);
			type = PreDefinition.TYPE.TEXT;
		}
		// append type of log //
		buffer.append('|');
		if (loggerConfiguration.getLogLight()) {
			buffer.append(type.getValue());
		} else {
			buffer.append(type.name());
		}

		// append step of log //
		buffer.append('|');
		if (loggerConfiguration.getLogPretty()) {
			buffer.append('\n');
		}
		StringHelper.removeToBuffer(step, '|', buffer);
		buffer.append('|');
		if (loggerConfiguration.getLogPretty()) {
			buffer.append('\n');
		}
		// append log body //
		buffer.append(logString);
		if (logString.length() > PreDefinition.MAX_PAYLOAD_LENGTH) {
			buffer.delete(PreDefinition.MAX_PAYLOAD_LENGTH, buffer.length());
		}

		// append line end special character //
		if (buffer.charAt(buffer.length() - 1) == '\\') {
			buffer.append(' ');
		}
		buffer.append("\u0003\n");
	}

	static StringBuilder createLogBuffer(LoggerConfiguration loggerConfiguration, SimpleDateFormat dateFormatter, long time) {
		StringBuilder buffer = new StringBuilder();
		if (dateFormatter != null) {
			buffer.append(dateFormatter.format(time));
		} else {
			buffer.append(time);
		}
		buffer.append('|');
		if (!loggerConfiguration.getLogLight()) {
			Thread currentThread = Thread.currentThread();
			String name = currentThread.getName();
			if (name == null || name.isEmpty()) {
				name = currentThread.getClass().getSimpleName();
			}
			name = name == null ? "" : StringHelper.remove(name, '|');
			buffer.append(name);
			buffer.append('#');
			buffer.append(currentThread.getId());
		} else {
			buffer.append(Thread.currentThread().getId());
		}
		return buffer;
	}
}
