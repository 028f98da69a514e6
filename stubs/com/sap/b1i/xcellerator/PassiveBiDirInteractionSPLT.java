/*
 * Declares the adapter methods; HostExample calls afterCreate first, then call, redo and ping.
 */
package com.sap.b1i.xcellerator;

import com.sap.b1i.dblayer.DBLayer;

/**
 * Stand-in for the host framework's API: the interface of an adapter that the host calls.
 */
public interface PassiveBiDirInteractionSPLT {

	void afterCreate(AdapterProperties globalSettings, AdapterProperties instanceSettings, AdapterCallback callback,
			String baseDir) throws XcelleratorException;

	void mustDestroy() throws XcelleratorException;

	void call(SPLTAdapterInputStream callPayload, SPLTAdapterOutputStream replyPayload, IPOStepURI stepURI,
			DBLayer.DBConnection dbConn, int sagaChunking) throws XcelleratorException;

	boolean isUsable();

	void redo(Object redoInfo) throws XcelleratorException;

	void undo(Object undoInfo) throws XcelleratorException;

	PingResult ping(AdapterProperties globalSettings, AdapterProperties instanceSettings, String baseDir)
			throws XcelleratorException;

	String adapterName();

	String getVersion();

	boolean isCompatibleTo(String version);
}
