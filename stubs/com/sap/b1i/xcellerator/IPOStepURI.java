package com.sap.b1i.xcellerator;

/**
 * Stand-in for the host framework's API: the address of the processing step that calls the adapter.
 */
public class IPOStepURI {
}
