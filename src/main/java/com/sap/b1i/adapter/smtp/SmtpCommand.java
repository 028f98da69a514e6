package com.sap.b1i.adapter.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * One command of the SMTP dialogue: it writes its line and reads the server's reply.
 */
public class SmtpCommand {

	private String command;

	protected SmtpCommand(String command) {
		this.command = command;
	}

	/**
	 * @throws IOException when the connection ends or the server answers with an error (4xx or 5xx)
	 */
	public void execute(BufferedReader in, BufferedWriter out) throws IOException {
		out.write(command);
		out.write(Constants.CRLF);
		out.flush();
		readReply(in);
	}

	/**
	 * Reads one reply, the lines of a multi-line reply included.
	 */
	protected static void readReply(BufferedReader in) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("The SMTP server closed the connection");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (line.startsWith("4") || line.startsWith("5")) {
			throw new IOException("The SMTP server answered: " + line);
		}
	}
}
