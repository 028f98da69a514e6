package com.sap.b1i.adapter.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The opening of the SMTP dialogue: it reads the server's greeting, then sends EHLO.
 */
public class SmtpHelloCommand extends SmtpCommand {

	private SmtpHelloCommand() {
		super("EHLO localhost");
	}

	public static SmtpHelloCommand getInstance() {
		return new SmtpHelloCommand();
	}

	public void execute(BufferedReader in, BufferedWriter out) throws IOException {
		readReply(in);
		super.execute(in, out);
	}
}
