/*
 * Holds a timestamp and four integer positions, set once and read back through getters.
 */
package com.belnovio;

public class Segment {

	private long timestamp;
	private int start;
	private int length;
	private int end;
	private int offset;

	public Segment(long timestamp, int start, int length, int end, int offset) {
		this.timestamp = timestamp;
		this.start = start;
		this.length = length;
		this.end = end;
		this.offset = offset;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Takes the smallest of end, length and length minus offset: length 10, offset 3 and end 9
	 * give 7.
	 */
	public int getBound() {
		return Math.min(end, Math.min(length, length - offset));
	}

	public int getOffset() {
		return offset;
	}

}
