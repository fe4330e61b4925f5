/*
 * Binds one bank entry for the domestic card form: its numeric id, its name, and three flags that
 * tell which card fields the form shows.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A bank of the domestic card form; the show flags are "Y" or "N".
 */
public class BankType {
	@JsonProperty("id")
	private int id;
	@JsonProperty("name")
	private String name;
	/**
	 * The flags are kept as the raw strings, so callers compare them with "Y" rather than testing
	 * a boolean.
	 */
	@JsonProperty("show_card_name")
	private String showCardName;
	@JsonProperty("show_card_number")
	private String showCardNumber;
	@JsonProperty("show_card_date")
	private String showCardDate;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShowCardName() {
		return showCardName;
	}

	public String getShowCardNumber() {
		return showCardNumber;
	}

	public String getShowCardDate() {
		return showCardDate;
	}
}
