/*
 * Binds one store banner; the JSON key image fills imageUrl. url is kept as raw text, so a caller
 * must read type first to know whether to open it or parse it as JSON.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A store banner; url is a link for type link, otherwise JSON text holding the target's id.
 */
public class StoreBanner {
	@JsonProperty("type")
	private String type;
	@JsonProperty("url")
	private String url;
	@JsonProperty("name")
	private String name;
	@JsonProperty("image")
	private String imageUrl;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
