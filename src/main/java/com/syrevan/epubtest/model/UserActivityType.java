/*
 * Binds the nested subject or object of an activity entry: its id, name, picture address and
 * rating. The rating is a float, so a value such as 4.5 keeps its fraction.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The subject or object of an activity: a user or a book.
 */
public class UserActivityType {
	@JsonProperty("id")
	private int id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("image")
	private String imageUrl;
	@JsonProperty("rating")
	private float rating;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public float getRating() {
		return rating;
	}
}
