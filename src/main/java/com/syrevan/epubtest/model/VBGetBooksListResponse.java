/*
 * Wraps a list of VBBookInfo items with a name, a result code, a message, and totals of items and
 * pages. Each value is bound to a JSON key by @JsonProperty on its getter.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class VBGetBooksListResponse {
	
	private ArrayList<VBBookInfo> mBooksList;
	private String message;
	private String name;
	private int mResult;
	private int mTotalItems;
	private int mTotalPages;
	
	/**
	 * The list comes from the key items and stays null if never set.
	 */
	@JsonProperty("items")
	public ArrayList<VBBookInfo> getBooksList() {
		return mBooksList;
	}
	
	@JsonProperty("message")
	public String getMessage() {
		return message;
	}
	
	@JsonProperty("name")
	public String getName() {
		return name;
	}
	
	@JsonProperty("result")
	public int getResult() {
		return mResult;
	}
	
	/**
	 * Totals are stored as given, and nothing checks them against the size of the list.
	 */
	@JsonProperty("total_items")
	public int getTotalItems() {
		return mTotalItems;
	}
	
	@JsonProperty("total_pages")
	public int getTotalPages() {
		return mTotalPages;
	}

	public void setBooksList(ArrayList<VBBookInfo> mBooksList) {
		this.mBooksList = mBooksList;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setResult(int result) {
		this.mResult = result;
	}
	
	public void setTotalItems(int totalItems) {
		this.mTotalItems = totalItems;
	}
	
	public void setTotalPages(int totalPages) {
		this.mTotalPages = totalPages;
	}

}
