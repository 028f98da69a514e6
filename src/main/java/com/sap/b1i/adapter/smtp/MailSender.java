package com.sap.b1i.adapter.smtp;

/**
 * Sends mails to the server that its {@link MailSenderInstanceParameters} name.
 */
public interface MailSender {

	MailSenderInstanceParameters getInstanceParams();

	void setInstanceParams(MailSenderInstanceParameters instanceParams);

	/**
	 * Connects to the server, and logs in where a username is set, without sending.
	 */
	void testSend(MailSenderRequestParameters requestParams);

	/**
	 * Sends the mail that the XML payload describes.
	 */
	void send(String payload);
}
