/*
 * Jackson fills one saved card from the JSON keys id, bank_name and name; the getters only read
 * them back, and the id stays text.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A card saved by an earlier payment.
 */
public class BankCard {
	@JsonProperty("id")
	private String id;
	@JsonProperty("bank_name")
	private String bankName;
	@JsonProperty("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getBankName() {
		return bankName;
	}

	public String getName() {
		return name;
	}
}
