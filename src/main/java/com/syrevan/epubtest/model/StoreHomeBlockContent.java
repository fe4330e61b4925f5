/*
 * Describes one block as a single bean with room for banners, books and user profiles, alongside a
 * block id, a category id and name, an image and a type string. Jackson's @JsonProperty on each
 * getter names its JSON key, and several keys differ from the Java names.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class StoreHomeBlockContent {
	
	/**
	 * The lists and strings stay null until set, so readers must check them before iterating.
	 */
	private ArrayList<StoreBanner> banners;
	private int blockId;
	private ArrayList<VBBookInfo> booksInfo;
	private int catId;
	private String catName;
	private String imageUrl;
	private String type;
	private ArrayList<UserProfile> users;
	
	@JsonProperty("banners")
	public ArrayList<StoreBanner> getBanners() {
		return banners;
	}
	
	@JsonProperty("block_id")
	public int getBlockId() {
		return blockId;
	}

	/**
	 * Books come from the JSON key ebooks, not booksInfo.
	 */
	@JsonProperty("ebooks")
	public ArrayList<VBBookInfo> getBooksInfo() {
		return booksInfo;
	}
	
	@JsonProperty("category_id")
	public int getCatId() {
		return catId;
	}
	
	/**
	 * The key name feeds catName, and the key image feeds imageUrl.
	 */
	@JsonProperty("name")
	public String getCatName() {
		return catName;
	}
	
	@JsonProperty("image")
	public String getImageUrl() {
		return imageUrl;
	}
	
	@JsonProperty("type")
	public String getType() {
		return type;
	}
	
	@JsonProperty("users")
	public ArrayList<UserProfile> getUsers() {
		return users;
	}
	
	public void setBanners(ArrayList<StoreBanner> banners) {
		this.banners = banners;
	}
	
	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}
	
	public void setBooksInfo(ArrayList<VBBookInfo> booksInfo) {
		this.booksInfo = booksInfo;
	}
	
	public void setCatId(int catId) {
		this.catId = catId;
	}
	
	public void setCatName(String catName) {
		this.catName = catName;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUsers(ArrayList<UserProfile> users) {
		this.users = users;
	}
}
