/*
 * Wraps a sync reply: a list of BookSyncDataObject items, with result and message, and the
 * last_sync value held as a long in timestamp.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class VBBookReadingInfo {
	private ArrayList<BookSyncDataObject> items;
	private String message;
	private int result;
	private long timestamp;
	
	@JsonProperty("items")
	public ArrayList<BookSyncDataObject> getItems() {
		return items;
	}
	
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}
	
	@JsonProperty("result")
	public int getResult() {
		return result;
	}
	
	/**
	 * Kept as a long, so values beyond int range fit.
	 */
	@JsonProperty("last_sync")
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setItems(ArrayList<BookSyncDataObject> list) {
		this.items = list;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
