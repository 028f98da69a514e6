package com.sap.b1i.adapter.smtp;

import java.util.ArrayList;

import javax.mail.internet.MimeBodyPart;

/**
 * One mail request, as {@link InboundPayloadParser} reads it from the payload.
 */
public class MailSenderRequestParameters {

	String from;

	String[] to;

	String[] cc;

	String[] bcc;

	String subject;

	String content;

	ArrayList<MimeBodyPart> entityList;

	boolean thEx;

	private MailHeader header = new MailHeader(this);

	public String getFrom() {
		return from;
	}

	public String[] getTo() {
		return to;
	}

	public String[] getCc() {
		return cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	/**
	 * @return the attachments
	 */
	public ArrayList<MimeBodyPart> getEntityList() {
		return entityList;
	}

	public MailHeader getHeader() {
		return header;
	}

	/**
	 * @return whether a failed connection test is thrown to the caller rather than answered as status
	 */
	public boolean thEx() {
		return thEx;
	}
}
