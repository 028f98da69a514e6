package com.sap.b1i.xcellerator;

/**
 * Stand-in for the host framework's API: the host's callback, handed to the adapter in afterCreate.
 */
public interface AdapterCallback {

	/**
	 * Logs the redo and undo information of a call; the host hands the redo information to redo later.
	 */
	void doWAL(Object redoInfo, Object undoInfo) throws XcelleratorException;
}
