package com.sap.b1i.dblayer;

/**
 * Stand-in for the host framework's API: the host's database layer, not used by this adapter.
 */
public class DBLayer {

	public static class DBConnection {
	}
}
