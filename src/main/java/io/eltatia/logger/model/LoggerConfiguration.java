/*
 * Logging settings with a default for each field. The full constructor takes boxed values, so a
 * null argument keeps that field's default. String arguments are trimmed, and the
 * sanitizer-pattern array is trimmed in place and kept. equals and hashCode cover every field
 * except loggerSchemaVersion.
 */
package io.eltatia.logger.model;

import io.eltatia.logger.PreDefinition;

import java.util.Arrays;
import java.util.Objects;

public class LoggerConfiguration {

	private String fileName = "logs/log";
	/**
	 * 536870912 bytes is 512 MiB, which is 2^29.
	 */
	private long fileMaxLength = 536870912L;
	private boolean printStdout = true;
	private boolean printFile = true;
	private String logDateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
	private boolean logAsync = false;
	private boolean logLight = false;
	private boolean logPretty = false;
	private String loggerSchemaVersion = PreDefinition.LoggerSchemaVersion.Version_1_0.getVersion();
	/**
	 * The default is an empty array rather than null. A null constructor argument keeps it, so
	 * only setLogSanitizerPatterns(null) can make the getter return null.
	 */
	private String[] logSanitizerPatterns = new String[0];

	public LoggerConfiguration() {
	}

	public LoggerConfiguration(String fileName, Long fileMaxLength, Boolean printStd, Boolean printFile,
			String logDateTimeFormat, Boolean logAsync, Boolean logLight, Boolean logPretty,
			String[] logSanitizerPatterns) {
		if (fileName != null) {
			this.fileName = fileName.trim();
		}
		if (fileMaxLength != null) {
			this.fileMaxLength = fileMaxLength.longValue();
		}
		if (printStd != null) {
			this.printStdout = printStd.booleanValue();
		}
		if (printFile != null) {
			this.printFile = printFile.booleanValue();
		}
		if (logDateTimeFormat != null) {
			this.logDateTimeFormat = logDateTimeFormat.trim();
		}
		if (logAsync != null) {
			this.logAsync = logAsync.booleanValue();
		}
		if (logLight != null) {
			this.logLight = logLight.booleanValue();
		}
		if (logPretty != null) {
			this.logPretty = logPretty.booleanValue();
		}

		// Each element must be non-null because it is trimmed. The caller's array is modified and
		// then kept, not copied.
		if (logSanitizerPatterns != null) {
			for (int i = 0; i < logSanitizerPatterns.length; i++) {
				logSanitizerPatterns[i] = logSanitizerPatterns[i]
						.trim();
			}
			this.logSanitizerPatterns = logSanitizerPatterns;
		}
	}

	/**
	 * Arrays.hashCode hashes the pattern contents, matching the content comparison in equals, so
	 * configurations with equal pattern arrays hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fileName, fileMaxLength, printStdout, printFile, logDateTimeFormat, logAsync, logLight,
				logPretty, Arrays.hashCode(logSanitizerPatterns));
	}

	@Override
	public boolean equals(Object loggerConfiguration) {
		// instanceof also accepts subclasses of LoggerConfiguration.
		if (loggerConfiguration == null || !(loggerConfiguration instanceof LoggerConfiguration))
			return false;
		LoggerConfiguration target = (LoggerConfiguration) loggerConfiguration;
		// Primitive fields are compared first. The string fields use null-tolerant Objects.equals,
		// and the arrays are compared element by element.
		return fileMaxLength == target.fileMaxLength && printStdout == target.printStdout
				&& printFile == target.printFile && logAsync == target.logAsync && logLight == target.logLight
				&& logPretty == target.logPretty && Objects.equals(fileName, target.fileName)
				&& Objects.equals(logDateTimeFormat, target.logDateTimeFormat)
				&& Arrays.equals(logSanitizerPatterns, target.logSanitizerPatterns);
	}

	public long getFileMaxLength() {
		return fileMaxLength;
	}

	public void setFileMaxLength(long fileMaxLength) {
		this.fileMaxLength = fileMaxLength;
	}

	public boolean getLogLight() {
		return logLight;
	}

	public void setLogLight(boolean logLight) {
		this.logLight = logLight;
	}

	public String getLogDateTimeFormat() {
		return logDateTimeFormat;
	}

	public void setLogDateTimeFormat(String logDateTimeFormat) {
		this.logDateTimeFormat = logDateTimeFormat;
	}

	public String getLoggerSchemaVersion() {
		return loggerSchemaVersion;
	}

	public void setLoggerSchemaVersion(String loggerSchemaVersion) {
	}

	public boolean getPrintStdout() {
		return printStdout;
	}

	public void setPrintStdout(boolean printStdout) {
		this.printStdout = printStdout;
	}

	public boolean getPrintFile() {
		return printFile;
	}

	public void setPrintFile(boolean printFile) {
		this.printFile = printFile;
	}

	public boolean getLogAsync() {
		return logAsync;
	}

	public void setLogAsync(boolean logAsync) {
		this.logAsync = logAsync;
	}

	public String[] getLogSanitizerPatterns() {
		return logSanitizerPatterns;
	}

	public void setLogSanitizerPatterns(String[] logSanitizerPatterns) {
		this.logSanitizerPatterns = logSanitizerPatterns;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean getLogPretty() {
		return logPretty;
	}

	public void setLogPretty(boolean logPretty) {
		this.logPretty = logPretty;
	}
}
