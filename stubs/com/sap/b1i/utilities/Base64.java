package com.sap.b1i.utilities;

/**
 * Stand-in for the host framework's API: Base64 encoding, handed on to java.util.Base64.
 */
public class Base64 {

	public String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
