/*
 * Holds the fields that Jackson fills from one sign-in or sign-up reply. Each private field is
 * bound through the JSON key in its annotation, so renaming a field leaves the binding intact. The
 * getters only read the values back.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reply of the sign-in and sign-up calls; response is true when the server accepted them.
 */
public class AuthResponseObject {
	/**
	 * Because response is a primitive, it reads false when the key is missing from the reply, just
	 * as status and userId read 0.
	 */
	@JsonProperty("response")
	private boolean response;
	@JsonProperty("status")
	private int status;
	@JsonProperty("message")
	private String message;
	@JsonProperty("user_id")
	private int userId;
	@JsonProperty("image")
	private String avatarUrl;
	@JsonProperty("display_name")
	private String displayName;
	@JsonProperty("email2")
	private String secondaryEmail;
	@JsonProperty("gender")
	private String gender;
	@JsonProperty("birthday")
	private String birthday;
	@JsonProperty("phone")
	private String phone;
	@JsonProperty("user_type")
	private String userType;
	/**
	 * expired_date arrives as text and is kept as text, in whatever format the server sends;
	 * nothing here parses it.
	 */
	@JsonProperty("expired_date")
	private String expiredDate;
	@JsonProperty("registered_date")
	private String registeredDate;
	@JsonProperty("device_id")
	private String deviceId;

	public boolean getResponse() {
		return response;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public int getUserId() {
		return userId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSecondaryEmail() {
		return secondaryEmail;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getPhone() {
		return phone;
	}

	public String getUserType() {
		return userType;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public String getRegisteredDate() {
		return registeredDate;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
