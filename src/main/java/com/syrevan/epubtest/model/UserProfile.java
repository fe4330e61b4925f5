/*
 * Holds one user's account and social data as read from or written to JSON through Jackson. Each
 * getter's @JsonProperty names the JSON key, and the matching setter stores the value. Several
 * keys differ from the Java names, so code that builds or reads the JSON must use the annotated
 * key, not the field name. A reviewer nested inside UserReview is read with this same mapping.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserProfile {
	private String birthdate;
	private String coverUrl;
	private String email;
	private String expiredDate;
	/**
	 * Primitive counters such as this one, and the follower, total and unread counts below, hold 0
	 * when the key is missing from the JSON, which cannot be told apart from a real zero.
	 */
	private int expiredDaysLeft;
	private int follower;
	private int following;
	private String gender;
	private String hashUserId;
	private String inviteCode;
	private boolean isFollowed;
	private String last_type_login;
	private String message;
	private String name;
	private String phone;
	/**
	 * Entries use VBBookInfo's own key mapping. When the key is absent the list stays null rather
	 * than empty, so callers must check before iterating.
	 */
	private ArrayList<VBBookInfo> readingList;
	private int result;
	private boolean status_link_profile;
	private int totalFavoriteBooks;
	private int totalReadingBooks;
	private int unreadActivities;
	private int unreadAlerts;
	private int userId;
	private String username;
	private String whoAmI;
	
	@JsonProperty("birthday")
	public String getBirthdate() {
		return birthdate;
	}

	@JsonProperty("image")
	public String getCoverUrl() {
		return coverUrl;
	}

	/**
	 * The key is email2, not email, so a payload carrying only an email key leaves this field
	 * unset.
	 */
	@JsonProperty("email2")
	public String getEmail() {
		return email;
	}

	@JsonProperty("expired_date")
	public String getExpiredDate() {
		return expiredDate;
	}

	@JsonProperty("days_left")
	public int getExpiredDaysLeft() {
		return expiredDaysLeft;
	}
	
	@JsonProperty("followers")
	public int getFollower() {
		return follower;
	}

	@JsonProperty("followings")
	public int getFollowing() {
		return following;
	}

	@JsonProperty("gender")
	public String getGender() {
		return gender;
	}

	@JsonProperty("hash_user_id")
	public String getHashUserId() {
		return hashUserId;
	}

	/**
	 * The invite code comes from the referer_code key.
	 */
	@JsonProperty("referer_code")
	public String getInviteCode() {
		return inviteCode;
	}

	/**
	 * Named getIsFollowed rather than isFollowed; setIsFollowed is its partner for the is_followed
	 * key.
	 */
	@JsonProperty("is_followed")
	public boolean getIsFollowed() {
		return isFollowed;
	}

	@JsonProperty("last_type_login")
	public String getLast_type_login() {
		return last_type_login;
	}

	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	/**
	 * Name and username are crossed relative to the keys: display_name fills name, while the key
	 * called name fills username (see getUsername).
	 */
	@JsonProperty("display_name") 
	public String getName() {
		return name;
	}

	@JsonProperty("phone")
	public String getPhone() {
		return phone;
	}

	@JsonProperty("reading_list")
	public ArrayList<VBBookInfo> getReadingList() {
		return readingList;
	}

	/**
	 * The same result and message keys appear in UserRating and VBBookReadingInfo; this class only
	 * stores the number and gives it no meaning of its own.
	 */
	@JsonProperty("result")
	public int getResult() {
		return result;
	}

	@JsonProperty("favorite_count")
	public int getTotalFavoriteBooks() {
		return totalFavoriteBooks;
	}

	@JsonProperty("total_reading_list")
	public int getTotalReadingBooks() {
		return totalReadingBooks;
	}

	@JsonProperty("new_activities")
	public int getUnreadActivities() {
		return unreadActivities;
	}

	@JsonProperty("new_notifications")
	public int getUnreadAlerts() {
		return unreadAlerts;
	}

	@JsonProperty("user_id")
	public int getUserId() {
		return userId;
	}

	@JsonProperty("name")
	public String getUsername() {
		return username;
	}

	@JsonProperty("whoami")
	public String getWhoAmI() {
		return whoAmI;
	}

	/**
	 * Uses the is prefix with a snake_case field, so the annotation fixes the key;
	 * setStatus_link_profile writes the same field.
	 */
	@JsonProperty("status_link_profile")
	public boolean isStatus_link_profile() {
		return status_link_profile;
	}

	/**
	 * Setters carry no annotations. Each one stores its argument with no check for null, range or
	 * format, so dates stay as the raw strings the JSON held.
	 */
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}
	
	public void setExpiredDaysLeft(int daysLeft) {
		this.expiredDaysLeft = daysLeft;
	}

	public void setFollower(int follower) {
		this.follower = follower;
	}

	public void setFollowing(int following) {
		this.following = following;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setHashUserId(String hashUserId) {
		this.hashUserId = hashUserId;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public void setIsFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public void setLast_type_login(String last_type_login) {
		this.last_type_login = last_type_login;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getReadingList.
	 */
	public void setReadingList(ArrayList<VBBookInfo> readingList) {
		this.readingList = readingList;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setStatus_link_profile(boolean status_link_profile) {
		this.status_link_profile = status_link_profile;
	}

	public void setTotalFavoriteBooks(int totalFavoriteBooks) {
		this.totalFavoriteBooks = totalFavoriteBooks;
	}

	public void setTotalReadingBooks(int totalReadingBooks) {
		this.totalReadingBooks = totalReadingBooks;
	}

	public void setUnreadActivities(int unreadActivities) {
		this.unreadActivities = unreadActivities;
	}

	public void setUnreadAlerts(int unreadAlerts) {
		this.unreadAlerts = unreadAlerts;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setWhoAmI(String whoAmI) {
		this.whoAmI = whoAmI;
	}
	

}
