/*
 * Binds the reply of a payment call: a numeric result, a message, a one-letter status, and the
 * auth_site, auth_url and reference strings that come with it. A status other than S or F is kept
 * as sent.
 */
package com.syrevan.epubtest.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Reply of the payment calls; status is "S" when paid, "F" when refused.
 */
public class TransactionResult {
	@JsonProperty("result")
	private int result;
	@JsonProperty("message")
	private String message;
	@JsonProperty("status")
	private String status;
	@JsonProperty("auth_site")
	private String authSite;
	@JsonProperty("auth_url")
	private String authUrl;
	@JsonProperty("reference")
	private String reference;

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	public String getStatus() {
		return status;
	}

	public String getAuthSite() {
		return authSite;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public String getReference() {
		return reference;
	}
}
