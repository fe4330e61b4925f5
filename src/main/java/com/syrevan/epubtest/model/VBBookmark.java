/*
 * Records one saved reading position as a Jackson bean: a chapter index, a position within the
 * book and within that chapter, a description, and created and modified dates. Its JSON keys are
 * PascalCase, such as ChapterIndex, unlike the snake_case keys of the other models.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a bookmark in a book.
 */
public class VBBookmark {
	
	private int chapterIndex;
	/**
	 * Dates are plain Strings, and no format is checked or parsed here.
	 */
	private String createdDate;
	private String description;
	private String modifiedDate;
	/**
	 * The two positions are stored independently, and nothing keeps them consistent with each
	 * other or with chapterIndex.
	 */
	private int pagePositionInBook;
	private int pagePositionInChapter;
	
	public VBBookmark() { }
	
	@JsonProperty("ChapterIndex")
	public int getChapterIndex() {
		return chapterIndex;
	}
	
	@JsonProperty("CreatedDate")
	public String getCreatedDate() {
		return createdDate;
	}
	
	@JsonProperty("Description")
	public String getDescription() {
		return description;
	}
	
	@JsonProperty("ModifiedDate")
	public String getModifiedDate() {
		return modifiedDate;
	}
	
	@JsonProperty("PagePositionInBook")
	public int getPagePositionInBook() {
		return pagePositionInBook;
	}
	
	@JsonProperty("PagePositionInChapter")
	public int getPagePositionInChapter() {
		return pagePositionInChapter;
	}
	
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public void setPagePositionInBook(int pagePositionInBook) {
		this.pagePositionInBook = pagePositionInBook;
	}

	public void setPagePositionInChapter(int pagePositionInChapter) {
		this.pagePositionInChapter = pagePositionInChapter;
	}
	
}
