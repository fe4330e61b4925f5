/*
 * Holds one book's listing data: id, name, cover, authors, category, rating summary and reading
 * progress, bound to JSON by Jackson. It is the element type of UserProfile's reading list, and
 * its category is a VBBookCategory tree node.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class VBBookInfo {
	private ArrayList<String> authors;
	private float averageRating;
	private String description;
	private boolean fullScreen;
	private int mBookId;
	private VBBookCategory mCategory;
	private String mImageUrl;
	private String mName;
	private int ratingCount;
	private double readPercent;
	
	/**
	 * No annotation, so Jackson uses the bean name authors for this list.
	 */
	public ArrayList<String> getAuthors() {
		return authors;
	}
	
	@JsonProperty("average_rating")
	public float getAverageRating() {
		return averageRating;
	}
	
	public int getBookId() {
		return mBookId;
	}
	
	@JsonProperty("category")
	public VBBookCategory getCategory() {
		return mCategory;
	}
	
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public String getName() {
		return mName;
	}
	
	@JsonProperty("rating_count")
	public int getRatingCount() {
		return ratingCount;
	}
	
	/**
	 * Stored as sent, with no range check.
	 */
	@JsonProperty("reading_percent")
	public double getReadPercent() {
		return readPercent;
	}
	
	@JsonProperty("full_screen")
	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setAuthors(ArrayList<String> authors) {
		this.authors = authors;
	}

	public void setAverageRating(float averageRating) {
		this.averageRating = averageRating;
	}

	/**
	 * Here the JSON key sits on the setter rather than the getter, so ebook_id fills mBookId, and
	 * getBookId has no annotation of its own. The same holds for image and name below.
	 */
	@JsonProperty("ebook_id")
	public void setBookId(int bookId) {
		this.mBookId = bookId;
	}

	public void setCategory(VBBookCategory category) {
		this.mCategory = category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	@JsonProperty("image")
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.mName = name;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public void setReadPercent(double readPercent) {
		// Like the other setters, this stores its argument unchanged.
		this.readPercent = readPercent;
	}

}
