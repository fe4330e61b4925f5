/*
 * Describes a book category as a tree. Each node carries its ids, name, image and depth level, and
 * its children are further instances under subcategories, which Jackson fills recursively.
 */
package com.syrevan.epubtest.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class VBBookCategory {
	/**
	 * Backed by a primitive, so it reads false when has_children is absent.
	 */
	private boolean hasChild;
	private int id;
	private String imageUrl;
	private int level;
	private String name;
	private int relatedSourceId;
	private ArrayList<VBBookCategory> subCats;
	
	@JsonProperty("has_children")
	public boolean getHasChild() {
		return hasChild;
	}
	
	/**
	 * Two ids come from two keys: category_id fills id, while the key id fills relatedSourceId.
	 */
	@JsonProperty("category_id")
	public int getId() {
		return id;
	}
	
	@JsonProperty("image")
	public String getImageUrl() {
		return imageUrl;
	}
	
	@JsonProperty("level")
	public int getLevel() {
		return level;
	}
	
	@JsonProperty("name")
	public String getName() {
		return name;
	}
	
	@JsonProperty("id")
	public int getRelatedSourceId() {
		return relatedSourceId;
	}
	
	/**
	 * Null when the key is absent, even if hasChild is true; nothing here keeps the two in step.
	 */
	@JsonProperty("subcategories")
	public ArrayList<VBBookCategory> getSubCats() {
		return subCats;
	}
	
	/**
	 * Takes a boxed Boolean, so a null argument fails with a NullPointerException when it is
	 * unboxed into the primitive field.
	 */
	public void setHasChild(Boolean hasChild) {
		this.hasChild = hasChild;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setRelatedSourceId(int relatedSourceId) {
		this.relatedSourceId = relatedSourceId;
	}
	
	public void setSubCats(ArrayList<VBBookCategory> subCats) {
		this.subCats = subCats;
	}
}
