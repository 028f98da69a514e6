package com.sap.b1i.xcellerator;

/**
 * Stand-in for the host framework's API: the payload that the host hands to an adapter's call.
 */
public class SPLTAdapterInputStream {

	private String xml;

	public SPLTAdapterInputStream(String xml) {
		this.xml = xml;
	}

	/**
	 * Appends the next XML fragment of the payload; this stand-in holds a single one.
	 */
	public void getNextXMLFragment(StringBuffer sb) throws XcelleratorException {
		sb.append(xml);
	}
}
