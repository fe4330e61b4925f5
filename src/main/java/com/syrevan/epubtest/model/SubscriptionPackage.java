/*
 * Binds one subscription package offered for sale: its id, length, labels, prices and display
 * colour, all as sent by the server.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A subscription package; duration is in days and prices in VND.
 */
public class SubscriptionPackage {
	@JsonProperty("id")
	private int id;
	@JsonProperty("duration")
	private int duration;
	@JsonProperty("name")
	private String name;
	@JsonProperty("title")
	private String title;
	@JsonProperty("subtitle")
	private String subtitle;
	@JsonProperty("price")
	private int price;
	/**
	 * price_per_day is read as sent, not computed here. For example, a 30-day package priced 90000
	 * divides to 3000 per day.
	 */
	@JsonProperty("price_per_day")
	private int pricePerDay;
	/**
	 * bg_color and hottext are kept as raw strings, and nothing here checks their format.
	 */
	@JsonProperty("bg_color")
	private String bgColor;
	@JsonProperty("hottext")
	private String hottext;

	public int getId() {
		return id;
	}

	public int getDuration() {
		return duration;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getPrice() {
		return price;
	}

	public int getPricePerDay() {
		return pricePerDay;
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getHottext() {
		return hottext;
	}
}
