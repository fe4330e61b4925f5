/*
 * Represents one comment on a book: its text, date, like and read flags, like count, score, and
 * the author as a nested UserProfile. Jackson builds the author from the user key using
 * UserProfile's key mapping.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserReview {
	private int commentId;
	private String commentText;
	/**
	 * The date stays as the raw string from the JSON; nothing here parses it.
	 */
	private String date;
	private boolean isLike;
	private boolean isRead;
	private int likes;
	private int rating;
	private UserProfile user;
	
	@JsonProperty("comment_id")
	public int getCommentId() {
		return commentId;
	}
	
	@JsonProperty("comment")
	public String getCommentText() {
		return commentText;
	}
	
	@JsonProperty("date")
	public String getDate() {
		return date;
	}
	
	@JsonProperty("is_like")
	public boolean getIsLike() {
		return isLike;
	}
	
	@JsonProperty("is_read")
	public boolean getIsRead() {
		return isRead;
	}
	
	@JsonProperty("likes")
	public int getLikes() {
		return likes;
	}
	
	@JsonProperty("rating")
	public int getRating() {
		return rating;
	}
	
	/**
	 * Returns null when the JSON has no user object, so callers that show the author must check
	 * first.
	 */
	@JsonProperty("user")
	public UserProfile getUser() {
		return user;
	}

	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setIsLike(boolean isLike) {
		this.isLike = isLike;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setUser(UserProfile user) {
		this.user = user;
	}

}
