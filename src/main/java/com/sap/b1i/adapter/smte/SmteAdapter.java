/*
 * Adapts an SMTP mail server to the Xcellerator passive bidirectional interface. afterCreate reads
 * host, port, credentials and protocol from the instance settings and keeps a SimpleMailSender
 * built from them. call reads one XML fragment, hands it to put, and writes back a Status element
 * whose exception attribute tells whether put reported an error. put only checks that the server
 * accepts a connection (testSend) and hands the payload to the callback's doWAL. The message
 * itself is sent by redo, which passes its argument to the sender's send. ping opens and closes a
 * plain TCP socket to the configured host and port.
 */
package com.sap.b1i.adapter.smte;

import com.sap.b1i.adapter.smtp.ClassNameRetriever;
import com.sap.b1i.adapter.smtp.Constants;
import com.sap.b1i.adapter.smtp.InboundPayloadParser;
import com.sap.b1i.adapter.smtp.MailSender;
import com.sap.b1i.adapter.smtp.MailSenderInstanceParameters;
import com.sap.b1i.adapter.smtp.MailSenderRequestParameters;
import com.sap.b1i.adapter.smtp.Protocol;
import com.sap.b1i.adapter.smtp.SimpleLogUtil;
import com.sap.b1i.adapter.smtp.SimpleMailSender;
import com.sap.b1i.dblayer.DBLayer;
import com.sap.b1i.utilities.XMLTagAssembler;
import com.sap.b1i.xcellerator.AdapterCallback;
import com.sap.b1i.xcellerator.AdapterProperties;
import com.sap.b1i.xcellerator.IPOStepURI;
import com.sap.b1i.xcellerator.PassiveBiDirInteractionSPLT;
import com.sap.b1i.xcellerator.PingResult;
import com.sap.b1i.xcellerator.SPLTAdapterInputStream;
import com.sap.b1i.xcellerator.SPLTAdapterOutputStream;
import com.sap.b1i.xcellerator.XcelleratorException;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmteAdapter implements PassiveBiDirInteractionSPLT {

	private static Logger logger = SimpleLogUtil.getLogger(ClassNameRetriever.getClassName());
	/**
	 * Stored by afterCreate and used by put to hand the payload to doWAL, so put relies on
	 * afterCreate having run first.
	 */
	private AdapterCallback callback;
	/**
	 * Null until afterCreate replaces it; put and redo call through it without a null check.
	 */
	private MailSender mailSender = null;
	
	private MailSender getMailSender(){
		return mailSender;
	}
	
	/* Required Methods of Xcellerator API */

	/**
	 * After create
	 */
	public void afterCreate(AdapterProperties globalSettings, AdapterProperties instanceSettings,
			AdapterCallback callback, String baseDir) throws XcelleratorException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "afterCreate", new Object[] {globalSettings, instanceSettings, callback, baseDir});
			logger.finer(SimpleLogUtil.SEPARATE_LINE);
		}
		
		// Throws before anything is stored, so a rejected call leaves callback and mailSender
		// unchanged.
		if (null == instanceSettings) {
			throw new IllegalArgumentException("The parameter 'instanceSettings' can't be null!");
		}
		
		this.callback = callback;
		// The parameters are read and validated before the sender is stored, so bad settings throw
		// and mailSender keeps its earlier value.
		setMailSender(new SimpleMailSender(getMailSenderInstanceParameters(instanceSettings)));
	}
	
	/**
	 * Set mail sender for adapter
	 * @param mailSender
	 */
	private void setMailSender(MailSender mailSender){
		this.mailSender = mailSender;
	}
	
	
	/**
	 * According to instanceSettings to get MailSenderInstanceParameters
	 * @param instanceSettings
	 */
	private MailSenderInstanceParameters getMailSenderInstanceParameters(AdapterProperties instanceSettings){
		// Only host and port must be present as keys; username, password and protocol are read
		// without this check.
		if (!instanceSettings.containsKey(Constants.SMTP_HOST_PROPERTY_NAME)) {
			throw new IllegalArgumentException("The property '" + Constants.SMTP_HOST_PROPERTY_NAME + "' does not exist!");
		}

		if (!instanceSettings.containsKey(Constants.SMTP_PORT_PROPERTY_NAME)) {
			throw new IllegalArgumentException("The property '" + Constants.SMTP_PORT_PROPERTY_NAME + "' does not exist!");
		}

		String smtpHost = instanceSettings.getProperty(Constants.SMTP_HOST_PROPERTY_NAME);
		
		String strSmtpPort = instanceSettings.getProperty(Constants.SMTP_PORT_PROPERTY_NAME);
		int smtpPort;
		// For example "25" becomes 25, while "25a" or an empty value ends in a RuntimeException
		// that quotes the raw text.
		try {
			smtpPort = Integer.parseInt(strSmtpPort);
		}catch(NumberFormatException e){
			throw new RuntimeException("'" + Constants.SMTP_PORT_PROPERTY_NAME + "' has invalid value: '" + strSmtpPort + "'! It must be a numeric value!", e);
		}
		
		String username = instanceSettings.getProperty(Constants.SMTP_USERNAME_PROPERTY_NAME);
		
		String password = instanceSettings.getProperty(Constants.SMTP_PASSWORD_PROPERTY_NAME);
		String protocolName = instanceSettings.getProperty(Constants.SMTP_PROTOCOL_PROPERTY_NAME);
		
		// An absent or empty protocol defaults to SMTP. Any other value must match a Protocol
		// constant name exactly, because valueOf is case-sensitive and throws
		// IllegalArgumentException otherwise, so "smtp" fails.
		if(protocolName == null || protocolName.equals("")){
			protocolName = "SMTP";
		}
		
		Protocol protocol = Protocol.valueOf(protocolName);
		
		MailSenderInstanceParameters instanceParams = new MailSenderInstanceParameters();
		instanceParams.setSmtpHost(smtpHost);
		instanceParams.setSmtpPort(smtpPort);
		instanceParams.setUsername(username);
		instanceParams.setPassword(password);
		instanceParams.setProtocol(protocol);
		
		// The final check is left to the parameters object, after all fields are set.
		if (!instanceParams.isValid()) {
			throw new IllegalArgumentException("Invalid instanceSettings : " + instanceSettings.toString());
		}
		return instanceParams;
	}
	

	/**
	 * Destroy object
	 */
	public void mustDestroy() throws XcelleratorException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "mustDestroy");
			logger.finer(SimpleLogUtil.SEPARATE_LINE);
		}
	}

	/**
	 * Main method of adapter
	 */
	public void call(SPLTAdapterInputStream callPayload, SPLTAdapterOutputStream replyPayload, IPOStepURI stepURI, DBLayer.DBConnection dbConn, int sagaChunking) throws
			XcelleratorException {
		
		if (null == callPayload) {
			throw new IllegalArgumentException("The parameter 'callPayload' can't be null!");
		}
		
		// Get the XML string of the incoming payload
		String inputPayload = getInputPayload(callPayload);
		
		// Give it to Adapter
		String status = put(inputPayload);
		
		// Any non-empty status from put counts as an exception: a status such as
		// "java.lang.RuntimeException: ..." yields exception="true", and an empty one yields
		// exception="false".
		boolean wasEx = false;
		if (status.length() > 0){
			wasEx = true;
		}
		
		// The reply is a Status element in the adapter namespace that carries the schema location
		// and the exception flag, with the status text as its content.
		XMLTagAssembler xml = new XMLTagAssembler("Status", "", "xmlns=\""+Constants.XML_NAMESPACE+"\"", 500); 
		xml.appendAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		xml.appendAttribute("xsi:schemaLocation", Constants.XML_NAMESPACE + " ../../com.sap.b1i.system.xc/xsd/SMTE_O.xsd");
		xml.appendAttribute("exception", "" + wasEx);
		
		// put status in xml
		xml.appendContent(status);
		xml.close();
		
		// return to xcellerator
		replyPayload.startXMLWrapperFragment(xml.getResult().toString(), false);
	}
	
	
	/**
	 * According to the call payload to get its XML string
	 * @param payload
	 * @throws XcelleratorException
	 */
	private String getInputPayload(SPLTAdapterInputStream payload) throws XcelleratorException{
		// Only the next XML fragment is read, so a call payload is expected to hold a single
		// fragment.
		StringBuffer sb = new StringBuffer();

		// get XML string of the payload
		payload.getNextXMLFragment(sb);
		return sb.toString();
	}
	
	
	/**
	 * Give the payload(XML) to adapter 
	 * @param payload
	 * @return the exception information, empty if none occurred
	 * @throws XcelleratorException
	 */
	String put(String payload) throws XcelleratorException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "put", payload);
		}
		// status shows the exception information
		String status = "";

		try {
			// parse received XML
			MailSenderRequestParameters requestParams = InboundPayloadParser.parse(payload);

			// When thEx is true, the payload is handed to doWAL first, and a failing test send
			// escapes to the outer catch, so the caller gets an XcelleratorException instead of a
			// status text.
			if (requestParams.thEx()){
				callback.doWAL(payload, null);
				getMailSender().testSend(requestParams);
			}
			
			else{
				// Otherwise the payload reaches doWAL only after a successful test send; on
				// failure doWAL receives null instead.
				try {
					getMailSender().testSend(requestParams);
					callback.doWAL(payload, null);
				} catch (Throwable th) {
					// This text becomes the content of the Status element written by call.
					status = th.toString();
					callback.doWAL(null, null);
				}			
			}
			
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(this.getClass().getName(), "put");
				logger.finer(SimpleLogUtil.SEPARATE_LINE);
			}
			
			return status;

		} catch (Exception e) {
			// Parse failures, test-send failures in the thEx branch and callback failures are all
			// wrapped here; the exiting log line is skipped on this path.
			throw new XcelleratorException(e);
		}

	}

	/**
	 * Check if it is usable
	 */
	public boolean isUsable() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "isUsable");
			logger.finer(SimpleLogUtil.SEPARATE_LINE);
		}

		// Reports usable unconditionally; nothing about the server is checked.
		return true;
	}

	/**
	 * Redo
	 */
	public void redo(Object redoInfo) throws XcelleratorException {
		if (logger.isLoggable(Level.FINER)) {
			Object tmp = redoInfo;
			if (tmp == null){
				tmp  = "(no sending-action due to swallowed exception)";
			}
			logger.entering(this.getClass().getName(), "redo", tmp);
			logger.finer(SimpleLogUtil.SEPARATE_LINE);
		}

		// A null argument ends the call without sending. Any other value is cast to String, so it
		// must be the XML payload text, which send parses again.
		if (null == redoInfo) {
			return;
		}
		String payload = (String) redoInfo;
		// send wraps its failures in RuntimeException, which passes through here unchanged.
		getMailSender().send(payload);
	}

	/**
	 * SMTE does not support Undo.
	 */
	public void undo(Object undoInfo) throws XcelleratorException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "undo");
			logger.finer(SimpleLogUtil.SEPARATE_LINE);
		}
	}


	/**
	 * Ping
	 */
	public PingResult ping(AdapterProperties globalSettings, AdapterProperties instanceSettings, String baseDir) throws XcelleratorException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "ping", new Object[] {globalSettings, instanceSettings, baseDir});
			logger.finer(SimpleLogUtil.SEPARATE_LINE);
		}
		
		if (null == instanceSettings) {
			throw new IllegalArgumentException("The parameter 'instanceSettings' can't be null!");
		}
		
		// Uses the same validation as afterCreate, so a missing host or port, or a non-numeric
		// port, throws instead of returning a failed PingResult.
		MailSenderInstanceParameters instanceParams = getMailSenderInstanceParameters(instanceSettings);
		
		PingResult result = ping(instanceParams);
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "ping", result);
		}
		
		return result;
	}
	
	
	/**
	 * Ping by the given instanceParams
	 * @param instanceParams
	 * @throws XcelleratorException
	 */
	private PingResult ping(MailSenderInstanceParameters instanceParams) throws XcelleratorException{
		PingResult result = null;
		
		try {
			// Only a TCP connection is tried; no SMTP greeting, TLS handshake or login happens, so
			// protocol and credentials are not exercised.
			Socket socket = new Socket(instanceParams.getSmtpHost(), instanceParams.getSmtpPort());
			socket.close();
		} catch (UnknownHostException e) {
			result = new PingResult(false);
			result.setResultTxt(e.toString());
		} catch (IOException e) {
			result = new PingResult(false);
			result.setResultTxt(e.toString());
		}
		
		// result is still null only when both connect and close succeeded.
		if (null == result){
			result = new PingResult(true);
		}
		
		return result;
	}

	public String adapterName() {
		return "SMTE";
	}

	public String getVersion() {
		return "2.0.4";
	}

	public boolean isCompatibleTo(String version) {//NOSONAR The returned value is 'true'
		return true;
	}
}
