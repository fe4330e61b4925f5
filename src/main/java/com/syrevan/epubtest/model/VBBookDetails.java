/*
 * Gathers the details of one book in a single Jackson bean: identity and text fields, file and
 * download data, lists of people, related books and sources, reviews, and a result code with a
 * message. Each getter carries its JSON key through @JsonProperty. Many keys differ from the Java
 * names, so the getter annotations, not the field names, decide what a payload maps to. Setters
 * only store their argument, with no checks.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class VBBookDetails {
	/**
	 * The size is kept as a String, exactly as given, and no number parsing happens here.
	 */
	private String fileSize;
	private boolean audioAvailable;
	/**
	 * List fields stay null when never set, so an empty list and a missing one are different
	 * states for callers.
	 */
	private ArrayList<String> mAuthors;
	private int mBookId;
	private String mCoverUrl;
	private String mDescription;
	private String mDownloadUrl;
	private boolean fullScreen;
	private String hashUrl;
	private String mKey;
	private String mName;
	private ArrayList<String> mNxbs;
	private int pageNumbers;
	private String publishDate;
	private ArrayList<String> mPublishers;
	private ArrayList<VBBookInfo> recommendedBooks;
	private ArrayList<VBBookCategory> relatedSources;
	/**
	 * Subjects are UserActivityType items, and their total is read through getUsersCount.
	 */
	private ArrayList<UserActivityType> subjects;
	private int reviewCount;
	private ArrayList<String> mTranslators;
	private ArrayList<UserReview> userReviews;
	private int usersCount;
	private String message;
	/**
	 * Int fields default to 0 when never set, so a zero rating or count can also mean the value
	 * was absent.
	 */
	private int userRating;
	private int mResult;

	@JsonProperty("authors")
	public ArrayList<String> getAuthors() {
		return mAuthors;
	}

	@JsonProperty("ebook_id")
	public int getBookId() {
		return mBookId;
	}

	/**
	 * The cover URL is read from the key image.
	 */
	@JsonProperty("image")
	public String getCoverUrl() {
		return mCoverUrl;
	}

	@JsonProperty("description")
	public String getDescription() {
		return mDescription;
	}

	@JsonProperty("download_url")
	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	@JsonProperty("epub_size")
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * hashUrl maps to the key hash_id.
	 */
	@JsonProperty("hash_id")
	public String getHashUrl() {
		return hashUrl;
	}

	@JsonProperty("key")
	public String getKey() {
		return mKey;
	}

	@JsonProperty("message")
	public String getMessage() {
		return message;
	}

	@JsonProperty("name")
	public String getName() {
		return mName;
	}

	/**
	 * The nxbs key feeds mNxbs.
	 */
	@JsonProperty("nxbs")
	public ArrayList<String> getNxbs() {
		return mNxbs;
	}

	/**
	 * The page count comes from number_of_page.
	 */
	@JsonProperty("number_of_page")
	public int getPageNumbers() {
		return pageNumbers;
	}

	@JsonProperty("publish_date")
	public String getPublishDate() {
		return publishDate;
	}

	@JsonProperty("publishers")
	public ArrayList<String> getPublishers() {
		return mPublishers;
	}

	/**
	 * Recommended books reuse VBBookInfo, the same type the list and store responses use.
	 */
	@JsonProperty("recommended_ebooks")
	public ArrayList<VBBookInfo> getRecommendedBooks() {
		return recommendedBooks;
	}

	@JsonProperty("related_sources")
	public ArrayList<VBBookCategory> getRelatedSources() {
		return relatedSources;
	}

	/**
	 * The result and message come back in this same object as the details, not in a wrapper.
	 */
	@JsonProperty("result")
	public int getResult() {
		return mResult;
	}
	
	/**
	 * The review count and the review list use the comments_count and comments keys.
	 */
	@JsonProperty("comments_count")
	public int getReviewCount() {
		return reviewCount;
	}
	
	@JsonProperty("subjects")
	public ArrayList<UserActivityType> getSubjects() {
		return subjects;
	}

	@JsonProperty("translators")
	public ArrayList<String> getTranslators() {
		return mTranslators;
	}

	@JsonProperty("user_rating")
	public int getUserRating() {
		return userRating;
	}

	@JsonProperty("comments")
	public ArrayList<UserReview> getUserReviews() {
		return userReviews;
	}

	/**
	 * usersCount is bound to subjects_total.
	 */
	@JsonProperty("subjects_total")
	public int getUsersCount() {
		return usersCount;
	}

	/**
	 * Boolean getters use the is prefix, and both flags default to false.
	 */
	@JsonProperty("audio_ebook")
	public boolean isAudioAvailable() {
		return audioAvailable;
	}

	@JsonProperty("full_screen")
	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setAudioAvailable(boolean audioAvailable) {
		this.audioAvailable = audioAvailable;
	}

	/**
	 * Setters keep the caller's list reference, so later changes to that list show through the
	 * getters.
	 */
	public void setAuthors(ArrayList<String> authors) {
		mAuthors = authors;
	}

	public void setBookId(int bookId) {
		mBookId = bookId;
	}

	public void setCoverUrl(String coverUrl) {
		mCoverUrl = coverUrl;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setDownloadUrl(String downloadUrl) {
		mDownloadUrl = downloadUrl;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void setHashUrl(String hashUrl) {
		this.hashUrl = hashUrl;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public void setNxbs(ArrayList<String> nxbs) {
		mNxbs = nxbs;
	}

	public void setPageNumbers(int pageNumbers) {
		this.pageNumbers = pageNumbers;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setPublishers(ArrayList<String> publishers) {
		mPublishers = publishers;
	}

	public void setRecommendedBooks(ArrayList<VBBookInfo> recommendedBooks) {
		this.recommendedBooks = recommendedBooks;
	}

	public void setRelatedSources(ArrayList<VBBookCategory> relatedSources) {
		this.relatedSources = relatedSources;
	}

	public void setResult(int result) {
		mResult = result;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public void setSubjects(ArrayList<UserActivityType> subjects) {
		this.subjects = subjects;
	}

	public void setTranslators(ArrayList<String> translators) {
		mTranslators = translators;
	}

	public void setUserRating(int userRating) {
		this.userRating = userRating;
	}

	public void setUserReviews(ArrayList<UserReview> userReviews) {
		this.userReviews = userReviews;
	}

	public void setUsersCount(int usersCount) {
		this.usersCount = usersCount;
	}

}
