package com.sap.b1i.adapter.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The SMTP command DATA, followed by the mail's source, ended by a line holding a single dot.
 */
public class SmtpDataCommand extends SmtpCommand {

	private String content;

	private SmtpDataCommand(String content) {
		super("DATA");
		this.content = content;
	}

	public static SmtpDataCommand getInstance(String content) {
		return new SmtpDataCommand(content);
	}

	public void execute(BufferedReader in, BufferedWriter out) throws IOException {
		super.execute(in, out);
		// A line that starts with a dot gets a second one, so that it can't end the data early.
		String data = content.replace(Constants.CRLF + ".", Constants.CRLF + "..");
		new SmtpCommand((data.startsWith(".") ? "." : "") + data + Constants.CRLF + ".").execute(in, out);
	}
}
