package com.sap.b1i.adapter.smtp;

/**
 * The instance settings of a mail sender: which server to use and how.
 */
public class MailSenderInstanceParameters {

	private String smtpHost;

	private int smtpPort;

	private String username;

	private String password;

	private Protocol protocol;

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * A host and a port from 1 to 65535 are required; username, password and protocol may be empty.
	 */
	public boolean isValid() {
		return smtpHost != null && smtpHost.length() > 0 && smtpPort > 0 && smtpPort <= 65535;
	}

	/**
	 * The password is left out.
	 */
	public String toString() {
		return "MailSenderInstanceParameters[smtpHost=" + smtpHost + ", smtpPort=" + smtpPort + ", username=" + username
				+ ", protocol=" + protocol + "]";
	}
}
