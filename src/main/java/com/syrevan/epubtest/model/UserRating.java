/*
 * Carries a book's rating figures as mapped to JSON by Jackson: the average, how many ratings
 * there are, the current user's own score and a view count, plus the result and message pair.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserRating {
	private float averageRating;
	private String message;
	private int ratingCount;
	private int result;
	private int userRating;
	private int viewCount;
	
	/**
	 * Kept as a float so averages such as 4.5 survive, while userRating and ratingCount are whole
	 * numbers.
	 */
	@JsonProperty("average_rating")
	public float getAverageRating() {
		return averageRating;
	}
	
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	@JsonProperty("rating_count")
	public int getRatingCount() {
		return ratingCount;
	}
	
	@JsonProperty("result")
	public int getResult() {
		return result;
	}
	
	@JsonProperty("user_rating")
	public int getUserRating() {
		return userRating;
	}
	
	/**
	 * The views key fills viewCount. If it is absent, the count reads 0.
	 */
	@JsonProperty("views")
	public int getViewCount() {
		return viewCount;
	}

	public void setAverageRating(float averageRating) {
		this.averageRating = averageRating;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setUserRating(int userRating) {
		this.userRating = userRating;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

}
