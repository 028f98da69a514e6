package com.sap.b1i.adapter.smtp;

/**
 * The SMTP command RCPT TO, for one recipient.
 */
public class SmtpRecipientCommand extends SmtpCommand {

	private SmtpRecipientCommand(String recipient) {
		super("RCPT TO:<" + recipient + ">");
	}

	public static SmtpRecipientCommand getInstance(String recipient) {
		return new SmtpRecipientCommand(recipient);
	}
}
