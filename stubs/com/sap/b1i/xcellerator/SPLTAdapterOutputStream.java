package com.sap.b1i.xcellerator;

/**
 * Stand-in for the host framework's API: the reply that an adapter's call writes back to the host.
 */
public class SPLTAdapterOutputStream {

	private StringBuilder target;

	public SPLTAdapterOutputStream(StringBuilder target) {
		this.target = target;
	}

	public void startXMLWrapperFragment(String xml, boolean closing) throws XcelleratorException {
		target.append(xml);
	}
}
