package com.sap.b1i.xcellerator;

/**
 * Stand-in for the host framework's API: the exception an adapter reports to the host.
 */
public class XcelleratorException extends Exception {

	private static final long serialVersionUID = 1L;

	public XcelleratorException(Throwable cause) {
		super(cause);
	}
}
