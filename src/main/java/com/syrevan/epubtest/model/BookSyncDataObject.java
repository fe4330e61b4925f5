/*
 * Binds one entry of a sync reply; data is always bound as a VBHighlight, whatever type says, so a
 * bookmark change arrives in that shape too.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One change of a reading sync: type highlight or bookmark, action update or delete.
 */
public class BookSyncDataObject {
	@JsonProperty("type")
	private String type;
	@JsonProperty("action")
	private String action;
	@JsonProperty("data")
	private VBHighlight data;

	public String getType() {
		return type;
	}

	public String getAction() {
		return action;
	}

	public VBHighlight getData() {
		return data;
	}
}
