package com.sap.b1i.adapter.smtp;

import java.util.logging.Logger;

/**
 * Logging helpers of the mail adapter.
 */
public class SimpleLogUtil {

	/** Closes the log entries of one method. */
	public static final String SEPARATE_LINE = "----------------------------------------";

	private SimpleLogUtil() {
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
