package com.sap.b1i.adapter.smtp;

import com.sap.b1i.utilities.Base64;

/**
 * The SMTP command AUTH PLAIN, which logs in with a username and a password.
 */
public class SmtpAuthenticationCommand extends SmtpCommand {

	private SmtpAuthenticationCommand(String username, String password) {
		super("AUTH PLAIN " + new Base64().encode(("\0" + username + "\0" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	public static SmtpAuthenticationCommand getInstance(String username, String password) {
		return new SmtpAuthenticationCommand(username, password);
	}
}
