package com.sap.b1i.adapter.smtp;

import java.util.Date;

import javax.mail.internet.MailDateFormat;

/**
 * The header section of a mail that is written by hand, from the addresses and subject of its request. Bcc
 * addresses stay out of it.
 */
public class MailHeader {

	private MailSenderRequestParameters requestParams;

	private String boundary;

	MailHeader(MailSenderRequestParameters requestParams) {
		this.requestParams = requestParams;
	}

	/**
	 * Makes the mail multipart, its parts separated by this boundary.
	 */
	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	/**
	 * @return the header lines, separated by CRLF, without a CRLF after the last one
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(Constants.FROM + ": " + requestParams.getFrom());
		buffer.append(Constants.CRLF + Constants.TO + ": " + String.join(", ", requestParams.getTo()));
		if (requestParams.getCc().length > 0) {
			buffer.append(Constants.CRLF + Constants.CC + ": " + String.join(", ", requestParams.getCc()));
		}
		buffer.append(Constants.CRLF + Constants.SUBJECT + ": " + requestParams.getSubject());
		buffer.append(Constants.CRLF + Constants.DATE + ": " + new MailDateFormat().format(new Date()));
		buffer.append(Constants.CRLF + Constants.MIME_VERSION + ": 1.0");
		if (boundary != null) {
			buffer.append(Constants.CRLF + "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"");
		}
		return buffer.toString();
	}
}
