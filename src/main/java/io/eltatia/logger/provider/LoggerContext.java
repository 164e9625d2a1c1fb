/*
 * Holds one thread's logging state, namely trace id, a dash-joined sequence prefix with a counter,
 * the skip flag, the date formatter and the host thread. It also owns a linked byte-array queue
 * that AsyncLogger pushes to and drains. Contexts built for inheriting threads extend the parent's
 * prefix with its current counter, so sequence ids nest across threads.
 */
package io.eltatia.logger.provider;

import io.eltatia.helper.UUIDHelper;
import io.eltatia.logger.PreDefinition;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;

class LoggerContext implements Closeable {
	SimpleDateFormat dateFormatter;
	int sequenceId = 0;
	String traceId;
	String sequencePrefix = "";
	boolean skip = false;
	/**
	 * the thread this context is attached to; null when the context is detached
	 */
	Thread hostThread;

	public LoggerContext() {
		// head and tail are field initializers, which run before this body, so linking them here
		// forms the empty queue.
		head.next = tail;
		tail.prev = head;
		traceId = UUIDHelper.getUUID(PreDefinition.LENGTH_STEP_TRACE_ID);
	}

	public LoggerContext(LoggerContext parent) {
		head.next = tail;
		tail.prev = head;

		int parentSequenceId = parent.sequenceId;
		sequenceId = 0;
		skip = parent.skip;
		// Parent prefix "" with counter 5 gives "5"; prefix "5" with counter 2 gives "5-2", and
		// since the child counter restarts at 0 its first line is numbered "5-2-1".
		sequencePrefix = parent.sequencePrefix.isEmpty() ? Integer.toString(parentSequenceId) : parent.sequencePrefix + "-" + parentSequenceId;
		traceId = parent.traceId == null ? null : parent.traceId.replaceAll("[^0-9a-zA-Z]", "");
		traceId = traceId != null ? traceId : UUIDHelper.getUUID(PreDefinition.LENGTH_STEP_TRACE_ID);
		if (traceId.length() < PreDefinition.LENGTH_STEP_TRACE_ID) {
			traceId = traceId + UUIDHelper.getUUID(PreDefinition.LENGTH_STEP_TRACE_ID - traceId.length());
		}
		this.dateFormatter = parent.dateFormatter;
	}

	public void setStepLogId(String stepLogId, boolean sequenceIdRenewal) {
		sequenceId = 0;
		// A null hostThread makes the next getLoggerContext run addLoggerContext again.
		hostThread = null;
		if (stepLogId == null || stepLogId.isEmpty()) {
			traceId = UUIDHelper.getUUID(PreDefinition.LENGTH_STEP_TRACE_ID);
			sequencePrefix = "";
			skip = false;
		} else {
			// For "abc-3-7" with renewal: trace "abc", prefix "3-7", next line "3-7-1". Without
			// renewal: prefix "3", counter 7, next line "3-8". The text after the last dash must
			// then parse as an integer or NumberFormatException is thrown.
			stepLogId = stepLogId.replaceAll("[^0-9a-zA-Z\\-]", "");
			int index = stepLogId.indexOf('-');
			if (index > -1) {
				traceId = stepLogId.substring(0, index).replaceAll("[^0-9a-zA-Z]", "");
				if (sequenceIdRenewal) {
					sequencePrefix = stepLogId.substring(index + 1);
				} else {
					int indexLast = stepLogId.lastIndexOf('-');
					if (indexLast == index) {
						sequencePrefix = "";
					} else {
						sequencePrefix = stepLogId.substring(index + 1, indexLast);
					}
					sequenceId = Integer.parseInt(stepLogId.substring(indexLast + 1));
				}
			} else {
				traceId = stepLogId.replaceAll("[^0-9a-zA-Z]", "");
				if (traceId.length() < PreDefinition.LENGTH_STEP_TRACE_ID) {
					traceId = traceId + UUIDHelper.getUUID(PreDefinition.LENGTH_STEP_TRACE_ID - traceId.length());
				}
				sequencePrefix = "";
			}
		}
	}

	public int addAndGetSequenceId(int delta) {
		sequenceId += delta;
		// A negative result, including one wrapped past Integer.MAX_VALUE, is clamped to 0.
		if (sequenceId < 0) {
			sequenceId = 0;
		}
		return sequenceId;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getStepLogId() {
		return traceId + "-" + getSequenceId();
	}

	public String getSequenceId() {
		return (sequencePrefix.isEmpty() ? "" : sequencePrefix + "-") + sequenceId;
	}

	@Override
	public void close() throws IOException {
		sequenceId = 0;
		traceId = null;
		sequencePrefix = "";
		hostThread = null;
		skip = false;
	}

	private static class Node {
		Node prev;
		Node next;
		private byte bytes[];

		public Node(byte bytes[]) {
			this.bytes = bytes;
		}
	}

	private Node head = new Node(null);
	private Node tail = new Node(null);

	public void push(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		Node node = new Node(bytes);
		Node next = head.next;
		node.next = next;
		node.prev = head;
		head.next = node;
		next.prev = node;
	}

	/**
	 * push inserts after head and poll takes the node before tail, so bytes leave first-in
	 * first-out; the polled node becomes the new tail sentinel.
	 */
	public byte[] poll() {
		Node prev = this.tail.prev;
		if (prev == head) {
			return null;
		}
		Node last = this.tail;
		this.tail = prev;
		byte retBytes[] = prev.bytes;
		last.prev = null;
		last.bytes = null;
		prev.next = null;
		prev.bytes = null;
		return retBytes;
	}
}
