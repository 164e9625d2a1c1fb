package io.eltatia.logger.model;

/**
 * One log line read back, split into its parts: thread, trace id, sequence id, type, step and
 * payload; the step and payload identify the logged call and its values.
 */
public class LogLineSample {

	/**
	 * Fields follow the order of the parts in a written line. All are plain strings, the setters
	 * check nothing, and a field stays null until it is set.
	 */
	private String threadInfo;
	private String traceId;
	private String sequenceId;
	private String type;
	private String step;
	private String payload;

	public String getThreadInfo() {
		return threadInfo;
	}

	public void setThreadInfo(String threadInfo) {
		this.threadInfo = threadInfo;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

}
