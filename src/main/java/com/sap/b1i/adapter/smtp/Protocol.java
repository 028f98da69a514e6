package com.sap.b1i.adapter.smtp;

/**
 * The ways to connect to the SMTP server: plain, upgraded with STARTTLS, or over SSL from the start.
 */
public enum Protocol {
	SMTP, TLS, SMTPS
}
