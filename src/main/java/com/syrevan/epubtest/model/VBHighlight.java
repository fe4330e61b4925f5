/*
 * Holds one highlight or note in a book: the chapter, the start and end index and offset of the
 * marked text, its colour and style, dates, text, position figures, and flags for deletion and
 * syncing. Jackson maps most properties to PascalCase keys such as StartIndex, with
 * reading_percent as the exception. bookId, isDelete, isSync and the public type field carry no
 * annotation and use default names.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class VBHighlight {
	private int bookId;
	private int chapterIndex;
	private int color;
	private String createdDate;
	private String description;
	/**
	 * Start and end each pair an index with an offset; nothing here keeps the end after the start.
	 */
	private int endIndex;
	private int endOffset;
	private boolean isDelete;
	/**
	 * An int rather than a boolean, yet its getter is named isNote. Jackson treats an is-method as
	 * a getter only when it returns boolean, so the IsNote annotation is what exposes this value.
	 */
	private int isNote;
	private boolean isSync;
	private String modifiedDate;
	private String note;
	private double pagePositionInBook;
	private double pagePositionInChapter;
	private double readingPercent;
	private int startIndex;
	private int startOffset;
	private int style;
	private String text;
	/**
	 * A public field with no accessors; Jackson reads and writes it directly under the name type.
	 */
	public String type;
	
	public int getBookId() {
		return bookId;
	}
	
	@JsonProperty("ChapterIndex")
	public int getChapterIndex() {
		return chapterIndex;
	}
	
	@JsonProperty("Color")
	public int getColor() {
		return color;
	}
	
	@JsonProperty("CreatedDate")
	public String getCreatedDate() {
		return createdDate;
	}
	
	@JsonProperty("Description")
	public String getDescription() {
		return description;
	}
	
	@JsonProperty("EndIndex")
	public int getEndIndex() {
		return endIndex;
	}
	
	@JsonProperty("EndOffset")
	public int getEndOffset() {
		return endOffset;
	}
	
	@JsonProperty("ModifiedDate")
	public String getModifiedDate() {
		return modifiedDate;
	}
	
	/**
	 * The note text uses getNoteText and setNoteText, while setNote sets the int isNote flag.
	 */
	@JsonProperty("Note")
	public String getNoteText() {
		return note;
	}
	
	/**
	 * Two positions are kept as doubles, one within the whole book and one within the chapter;
	 * nothing here checks their range or ties them to readingPercent.
	 */
	@JsonProperty("PagePositionInBook")
	public double getPagePositionInBook() {
		return pagePositionInBook;
	}
	
	@JsonProperty("PagePositionInChapter")
	public double getPagePositionInChapter() {
		return pagePositionInChapter;
	}
	
	@JsonProperty("reading_percent")
	public double getReadingPercent() {
		return readingPercent;
	}
	
	@JsonProperty("StartIndex")
	public int getStartIndex() {
		return startIndex;
	}
	
	@JsonProperty("StartOffset")
	public int getStartOffset() {
		return startOffset;
	}
	
	@JsonProperty("Style")
	public int getStyle() {
		return style;
	}
	
	@JsonProperty("Text")
	public String getText() {
		return text;
	}
	
	/**
	 * No annotation, so these flags use default bean names; setDelete and setSync are their
	 * setters.
	 */
	public boolean isDelete() {
		return isDelete;
	}
	
	@JsonProperty("IsNote")
	public int isNote() {
		return isNote;
	}

	public boolean isSync() {
		return isSync;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}
	
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * Despite its name, this sets the int isNote value, not the note text.
	 */
	public void setNote(int isNote) {
		this.isNote = isNote;
	}
	
	public void setNoteText(String note) {
		this.note = note;
	}

	public void setPagePositionInBook(double pagePositionInBook) {
		this.pagePositionInBook = pagePositionInBook;
	}

	public void setPagePositionInChapter(double pagePositionInChapter) {
		this.pagePositionInChapter = pagePositionInChapter;
	}

	public void setReadingPercent(double readingPercent) {
		this.readingPercent = readingPercent;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Only stores the flag; nothing here acts on it.
	 */
	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public void setText(String text) {
		this.text = text;
	}

}
