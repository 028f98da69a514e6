package com.sap.b1i.xcellerator;

/**
 * Stand-in for the host framework's API: the outcome of an adapter's ping.
 */
public class PingResult {

	private boolean success;

	private String resultTxt;

	public PingResult(boolean success) {
		this.success = success;
	}

	public void setResultTxt(String resultTxt) {
		this.resultTxt = resultTxt;
	}

	public String toString() {
		return resultTxt == null ? "" + success : success + ": " + resultTxt;
	}
}
