/*
 * Binds the result code, message and timestamp of a reply. The tests also see negative result
 * codes here for refused calls, and a missing result reads 0.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Plain reply of calls that change something: result 1 is success.
 */
public class CommonJsonResponse {
	@JsonProperty("result")
	private int result;
	@JsonProperty("message")
	private String message;
	@JsonProperty("timestamp")
	private long timestamp;

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
