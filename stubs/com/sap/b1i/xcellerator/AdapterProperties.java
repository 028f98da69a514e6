package com.sap.b1i.xcellerator;

import java.util.Properties;

/**
 * Stand-in for the host framework's API: global or instance settings of an adapter.
 */
public class AdapterProperties extends Properties {

	private static final long serialVersionUID = 1L;
}
