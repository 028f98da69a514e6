package com.sap.b1i.adapter.smtp;

/**
 * This is a simple constants' holder.
 */
public class Constants {

	/** mailadapter Settings Profile name - the instance settings of this adapter. */
	public static final String MAIL_ADAPTER_NAME = "SMTP";
	
	/** name of the SMTP-Host property (smtpHost) in instance settings. */
	public static final String SMTP_HOST_PROPERTY_NAME = "smtpHost";
	
	/** name of the SMTP-Port property (smtpPort) in instance settings. */
	public static final String SMTP_PORT_PROPERTY_NAME = "smtpPort";
	
	/** name of the SMTP-Username property (username) in instance settings. */
	public static final String SMTP_USERNAME_PROPERTY_NAME = "username";
	
	/** name of the SMTP-Password property (password) in instance settings. */
	public static final String SMTP_PASSWORD_PROPERTY_NAME = "password";
	
	/** name of the SMTP-Transport property (protocol) in instance settings. */
	public static final String SMTP_PROTOCOL_PROPERTY_NAME = "protocol";
	
	/** Carriage-Return-Line-Feed string. */
	public static final String CRLF = "\r\n";
	
	/** The name of the UTF-8 encoding. */
	public static final String ENCODE_UTF8 = "UTF-8";
	
	/** The name of attachment's base64 encoding. */
	public static final String ENCODING_BASE64 = "base64";
	
	/** The RFC822 mail header 'From'. */
	public static final String FROM = "From";
	
	/** The RFC822 mail header 'To'. */
	public static final String TO = "To";
	
	/** The RFC822 mail header 'Cc'. */
	public static final String CC = "Cc";
	
	/** The RFC822 mail header 'Bcc'. */
	public static final String BCC = "Bcc";
	
	/** The RFC822 mail header 'Subject'. */
	public static final String SUBJECT = "Subject";
	
	/** The RFC822 mail header 'Message-ID'. */
	public static final String MESSAGE_ID = "Message-ID";
	
	/** The RFC822 mail header 'MIME-Version'. */
	public static final String MIME_VERSION = "MIME-Version";
	
	/**
	 * The RFC822 mail header 'Date'. The name sits alongside the other header names used when a
	 * mail is built by hand.
	 */
	public static final String DATE = "Date";
	
	/**
	 * This is the default namespace of the Status reply built by the adapter, and the prefix of
	 * that reply's schema location.
	 */
	public static final String XML_NAMESPACE = "urn:com.sap.b1i.adapter:mailadapter";

	
	// private constructor - no instances.
	private Constants() {
	}
}
