package com.sap.b1i.adapter.smtp;

/**
 * One attachment of a mail that is written by hand: its part headers and its encoded body.
 */
public class MimeEntity {

	private String header;

	private String body;

	public MimeEntity(String header, String body) {
		this.header = header;
		this.body = body;
	}

	public String getHeader() {
		return header;
	}

	public String getBody() {
		return body;
	}
}
