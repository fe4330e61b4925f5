/*
 * Binds one payment method entry from JSON: the code that identifies it, a name for display and a
 * description, all kept as the text the server sends.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A payment method; code is one of googlewallet, opvisa, onepay, giftcode.
 */
public class PaymentMethodType {
	@JsonProperty("code")
	private String code;
	@JsonProperty("name")
	private String name;
	@JsonProperty("description")
	private String description;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
