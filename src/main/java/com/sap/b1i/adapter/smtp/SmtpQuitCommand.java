/*
 * Builds the QUIT line. Writing it and reading the reply are inherited from SmtpCommand.
 */
package com.sap.b1i.adapter.smtp;

/**
 * The SMTP command QUIT.
 */
public class SmtpQuitCommand extends SmtpCommand {

	private SmtpQuitCommand() {
		super("QUIT");
	}

	public static SmtpQuitCommand getInstance() {
		return new SmtpQuitCommand();
	}
}
