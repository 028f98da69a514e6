/*
 * Builds the line MAIL FROM with the sender in angle brackets. Writing it and reading the reply
 * are inherited from SmtpCommand.
 */
package com.sap.b1i.adapter.smtp;

/**
 * The SMTP command MAIL FROM.
 */
public class SmtpMailCommand extends SmtpCommand {

	private SmtpMailCommand(String from) {
		super("MAIL FROM:<" + from + ">");
	}

	public static SmtpMailCommand getInstance(String from) {
		return new SmtpMailCommand(from);
	}
}
