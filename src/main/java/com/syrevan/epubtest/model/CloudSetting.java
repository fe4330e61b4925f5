/*
 * Carries three on/off settings as a plain bean. Each getter ties its flag to an opt_-prefixed
 * JSON key through Jackson's @JsonProperty.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class CloudSetting {

	/**
	 * A flag that is never set stays false, the Java default for boolean fields.
	 */
	private boolean notifyFollow;
	private boolean notifyRefer;
	private boolean publicReadingList;
	
	@JsonProperty("opt_notify_follow")
	public boolean isNotifyFollow() {
		return notifyFollow;
	}
	
	@JsonProperty("opt_notify_refer")
	public boolean isNotifyRefer() {
		return notifyRefer;
	}
	
	@JsonProperty("opt_public_reading_list")
	public boolean isPublicReadingList() {
		return publicReadingList;
	}
	
	public void setNotifyFollow(boolean notifyFollow) {
		this.notifyFollow = notifyFollow;
	}
	
	public void setNotifyRefer(boolean notifyRefer) {
		this.notifyRefer = notifyRefer;
	}
	
	public void setPublicReadingList(boolean publicReadingList) {
		this.publicReadingList = publicReadingList;
	}
	
}
