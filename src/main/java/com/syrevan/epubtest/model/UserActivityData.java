/*
 * Binds one activity entry, with one class covering both the feed shape and the notification
 * shape. Keys missing from an entry leave their fields at null or 0, so a feed entry has empty
 * notify_ fields and a notification may have no subject, object or verb.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One activity: a feed entry (subject, verb, object) or a notification.
 */
public class UserActivityData {
	@JsonProperty("text")
	private String text;
	@JsonProperty("notify_date")
	private String notifyDate;
	@JsonProperty("notify_type")
	private String notifyType;
	@JsonProperty("notify_image_url")
	private String notifyImageUrl;
	/**
	 * Because this is a primitive int, a missing id reads 0 rather than null and cannot be told
	 * apart from an id of 0.
	 */
	@JsonProperty("notify_object_id")
	private int notifyObjectId;
	/**
	 * subject and object are nested objects bound as UserActivityType, each with its own id, name,
	 * image and rating.
	 */
	@JsonProperty("subject")
	private UserActivityType subject;
	@JsonProperty("object")
	private UserActivityType object;
	@JsonProperty("start_time")
	private String startTime;
	@JsonProperty("verb")
	private String verb;
	@JsonProperty("verb_text")
	private String verbText;
	@JsonProperty("object_name")
	private String objectName;
	@JsonProperty("sub_text")
	private String subText;
	@JsonProperty("action_description")
	private String actionDescription;

	public String getText() {
		return text;
	}

	public String getNotifyDate() {
		return notifyDate;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public String getNotifyImageUrl() {
		return notifyImageUrl;
	}

	public int getNotifyObjectId() {
		return notifyObjectId;
	}

	public UserActivityType getSubject() {
		return subject;
	}

	public UserActivityType getObject() {
		return object;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getVerb() {
		return verb;
	}

	public String getVerbText() {
		return verbText;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getSubText() {
		return subText;
	}

	public String getActionDescription() {
		return actionDescription;
	}
}
