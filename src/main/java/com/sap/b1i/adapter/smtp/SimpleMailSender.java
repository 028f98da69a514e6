/*
 * Connects to and sends mail through the SMTP server described by a validated
 * MailSenderInstanceParameters. testSend and send build the same JavaMail session from host, port,
 * protocol and optional credentials. testSend only connects and closes, while send parses the XML
 * payload into request parameters, assembles a multipart MIME message and delivers it to the To,
 * Cc and Bcc addresses. A second path builds raw SMTP command lists and MIME text by hand and runs
 * them over a socket through executeCommands. Failures in the session-based and socket paths are
 * rethrown as unchecked RuntimeExceptions.
 */
package com.sap.b1i.adapter.smtp;

import com.sap.b1i.utilities.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Minimal implementation of a mail sender. This class acts a facade to send a specific mail to a specified mail server.
 * It uses {@link MailSenderInstanceParameters} to determine which server to use.
 */
public class SimpleMailSender implements MailSender {

	/**
	 * Number of random bytes encoded into one MIME boundary.
	 */
	private static final int BOUNDARY_LENGTH = 32;

	/**
	 * Shared by all instances for boundary generation.
	 */
	private static Random random = new Random();
	

	private static Logger logger = SimpleLogUtil.getLogger(ClassNameRetriever.getClassName());

	/**
	 * Non-null and valid once constructed, because the constructor goes through setInstanceParams.
	 */
	private MailSenderInstanceParameters instanceParams;

	/**
	 * Constructs a new instance.
	 *
	 * @param instanceParams
	 */
	public SimpleMailSender(MailSenderInstanceParameters instanceParams) {
		setInstanceParams(instanceParams);
	}

	@Override
	public MailSenderInstanceParameters getInstanceParams() {
		return instanceParams;
	}

	@Override
	public void setInstanceParams(MailSenderInstanceParameters instanceParams) {
		// A null argument fails here with NullPointerException. An invalid one is rejected before
		// the field changes, so the previous parameters stay in effect.
		if (!instanceParams.isValid()) {
			throw new IllegalArgumentException(instanceParams + " is invalid!");
		}

		this.instanceParams = instanceParams;
	}

	@Override
	public void testSend(MailSenderRequestParameters requestParams) {
		
		try {
			// get the current SMTP host name and port
			InternetAddress host = new InternetAddress(instanceParams.getSmtpHost(), false);
			int port = instanceParams.getSmtpPort();

			  // Set the host smtp address
			Properties props = new Properties();
			// The host was parsed non-strictly by InternetAddress, and its string form is used as
			// the server name.
			props.put("mail.smtp.host", host.toString());
			props.put("mail.smtp.port", port);
			Protocol protocol = instanceParams.getProtocol();
			// A null protocol is treated as plain SMTP.
			if(protocol == null){
				protocol = Protocol.SMTP;
			}
			// TLS turns on STARTTLS and SMTPS turns on SSL for the whole connection. All three
			// keep the smtp transport name, so getTransport picks the same provider each time.
			switch(protocol){
			
			case TLS : 
				// use TLS connect
				props.put("mail.smtp.starttls.enable", true);
				props.put( "mail.transport.protocol", "smtp" );
				break;
			case SMTPS : 
				// use SSL connect
				props.put("mail.smtp.ssl.enable", true);
				props.put( "mail.transport.protocol", "smtp" );
				break;
			case SMTP : 
				props.put( "mail.transport.protocol", "smtp" );
				break;
		
			}
			
			Session session = null;
			Authenticator authenticator = null;
			// Login is enabled exactly when a non-empty username is configured, and the
			// authenticator hands back the configured username and password.
			if(requireAuthentication()){
				props.put("mail.smtp.auth", true);
				authenticator =  new javax.mail.Authenticator() {
		    		private PasswordAuthentication pa = new PasswordAuthentication(instanceParams.getUsername(), instanceParams.getPassword());
		    		
		    		public PasswordAuthentication getPasswordAuthentication() {
		    			return pa;
		    		}
		    	};
		    	session = Session.getInstance(props, authenticator);
			}else{
				props.put("mail.smtp.auth", false);
				session = Session.getInstance(props);
			}
			
			// Connecting and closing shows the server is reachable and, with login enabled, that
			// it accepts the credentials; no message is sent.
			Transport trans = session.getTransport();
	        trans.connect();
	        trans.close();
			
		} catch (AddressException e) {
			// Both failure kinds are rethrown unchecked with the cause attached.
			throw new RuntimeException(e);
		} catch (MessagingException e) {
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Parses the payload and sends the mail through the configured server.
	 */
	@Override
	public void send(String payload) {
		try {
			// get the current SMTP host name and port
			InternetAddress host = new InternetAddress(instanceParams.getSmtpHost(), false);
			int port = instanceParams.getSmtpPort();

			  // Set the host smtp address
			Properties props = new Properties();
			props.put("mail.smtp.host", host.toString());
			props.put("mail.smtp.port", port);
			Protocol protocol = instanceParams.getProtocol();
			if(protocol == null){
				protocol = Protocol.SMTP;
			}
			switch(protocol){
			
			case TLS : 
				// use TLS connect
				props.put("mail.smtp.starttls.enable", true);
				props.put( "mail.transport.protocol", "smtp" );
				break;
			case SMTPS : 
				// use SSL connect
				props.put("mail.smtp.ssl.enable", true);
				props.put( "mail.transport.protocol", "smtp" );
				break;
			case SMTP : 
				props.put( "mail.transport.protocol", "smtp" );
			}
			
			Session session = null;
			Authenticator authenticator = null;
			if(requireAuthentication()){
				props.put("mail.smtp.auth", true);
				authenticator =  new javax.mail.Authenticator() {
		    		private PasswordAuthentication pa = new PasswordAuthentication(instanceParams.getUsername(), instanceParams.getPassword());
		    		
		    		public PasswordAuthentication getPasswordAuthentication() {
		    			return pa;
		    		}
		    	};
		    	session = Session.getInstance(props, authenticator);
			}else{
				props.put("mail.smtp.auth", false);
				session = Session.getInstance(props);
			}
			
			// The payload is parsed only after the session is built, so a bad host value fails
			// before any parsing.
			MailSenderRequestParameters requestParams = InboundPayloadParser.parse(payload);
			  
			// Create a message with the specified information.
			MimeMessage message = new MimeMessage(session);

			   // set From:
			   message.setFrom(new InternetAddress(requestParams.getFrom()));
			  
			   // set To:
			   String[] recipientsTo = requestParams.getTo();
			   // Each address is parsed by InternetAddress; a malformed one throws and aborts the
			   // whole send.
			   for(int i =0;i<recipientsTo.length;i++){
				   message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipientsTo[i]));
			   }
			   
			   // set CC:
			   String[] recipientsCc = requestParams.getCc();
			   for(int i =0;i<recipientsCc.length;i++){
				   message.addRecipient(Message.RecipientType.CC, new InternetAddress(recipientsCc[i]));
			   }
			    
			   // set BCC:
			   String[] recipientsBcc = requestParams.getBcc();
			   for(int i =0;i<recipientsBcc.length;i++){
				   message.addRecipient(Message.RecipientType.BCC, new InternetAddress(recipientsBcc[i]));
			   }

			   // set Subject:
			   message.setSubject(requestParams.getSubject());
			   // The sent date is the local time when the message is built, not when it is
			   // delivered.
			   message.setSentDate(new Date());
			    
			   Multipart multipart = new MimeMultipart();
			   
			   String plainTextBody = requestParams.getContent();
			   ArrayList<MimeBodyPart> bodyParts = requestParams.getEntityList();
			   
			   // A null or empty body adds no text part, so a message with only attachments
			   // carries just those parts; the entity parts follow in list order.
			   if(plainTextBody != null && (!plainTextBody.equals(""))){
				   MimeBodyPart messageTextBodyPart = new MimeBodyPart();
				   messageTextBodyPart.setText(plainTextBody);
				   multipart.addBodyPart(messageTextBodyPart);
			   }
			   
			   for(int i =0;i<bodyParts.size();i++){
				   multipart.addBodyPart(bodyParts.get(i));   
			   }

			   message.setContent(multipart);
				      
			   Transport transport = session.getTransport();
			   transport.connect();
			   // The finally block closes the connection whether sendMessage succeeds or throws.
			   try {
				   // getAllRecipients returns To, Cc and Bcc together, so every added address, Bcc
				   // included, receives the message.
				   transport.sendMessage(message, message.getAllRecipients());
			   } finally {
				   transport.close();
			   }
				      
			} catch (Exception e) {
				// Any exception, including payload parse errors, becomes a RuntimeException.
				throw new RuntimeException(e);
			}
		    
	}
	
	
	
	/**
	 * Opens a socket with a 2000 ms connect timeout and runs each SmtpCommand in list order on one
	 * shared reader and writer, so the list must follow the SMTP dialogue order. Streams and
	 * socket are closed after the last command returns.
	 */
	private void executeCommands(List cmdList) {
		try {
			InetAddress addr = InetAddress.getByName(instanceParams.getSmtpHost());
			int port = instanceParams.getSmtpPort();

			SocketAddress sockAddr = new InetSocketAddress(addr, port);
			Socket socket = new Socket();
			int timeout = 2000; // connect timeout in milliseconds

			socket.connect(sockAddr, timeout);

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			Iterator i = cmdList.iterator();

			while (i.hasNext()) {
				SmtpCommand cmd = (SmtpCommand) i.next();
				cmd.execute(in, out);
			}

			in.close();
			out.close();
			socket.close();
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Order is greeting, optional login, sender, one recipient command per address, the message
	 * data, then quit.
	 */
	private List getSmtpCommandsOfSend(MailSenderRequestParameters requestParams) {
		List cmdList = new ArrayList();
		cmdList.add(SmtpHelloCommand.getInstance());
		if (requireAuthentication()) {
			cmdList.add(SmtpAuthenticationCommand.getInstance(getInstanceParams().getUsername(), getInstanceParams().getPassword()));
		}
		cmdList.add(SmtpMailCommand.getInstance(requestParams.getFrom()));
		cmdList.addAll(getRcptCmds(requestParams));
		cmdList.add(SmtpDataCommand.getInstance(getDataContent(requestParams)));
		cmdList.add(SmtpQuitCommand.getInstance());
		
		return cmdList;
	}

	/**
	 * Same start and end as a send, but without sender, recipients or data, so it only exercises
	 * greeting and login.
	 */
	private List getSmtpCommandsOfTestSend(MailSenderRequestParameters requestParams) {
		List cmdList = new ArrayList();
		cmdList.add(SmtpHelloCommand.getInstance());
		if (requireAuthentication()) {
			cmdList.add(SmtpAuthenticationCommand.getInstance(getInstanceParams().getUsername(), getInstanceParams().getPassword()));
		}

		cmdList.add(SmtpQuitCommand.getInstance());

		return cmdList;
	}

	/**
	 * For example, a username of "" or null means no login, while "user" means login.
	 */
	private boolean requireAuthentication() {
		String username = getInstanceParams().getUsername();
		return username != null && username.length() > 0;
	}

	

	/**
	 * Builds the raw message text that the data command carries, header first.
	 */
	private String getDataContent(MailSenderRequestParameters requestParams) {		
		StringBuffer buffer = new StringBuffer();
		List entities = requestParams.getEntityList();

		// When the payload contains attachments
		if (entities != null) {
			// A non-null entity list, even an empty one, selects the multipart layout. The header
			// gets the new boundary before it is written, so it carries the same boundary as the
			// separators.
			String boundary = createUniqueBoundary();
			String startBoundary = Constants.CRLF + "--" + boundary + Constants.CRLF;
			String endBoundary = Constants.CRLF + "--" + boundary + "--" + Constants.CRLF;
			
			// set boundary = received generated boundary
			requestParams.getHeader().setBoundary(boundary);

			// 1. header section
			buffer.append(requestParams.getHeader().toString());
			buffer.append(Constants.CRLF);
			
			// 2. body part section the first body part is inside the message
			buffer.append(startBoundary);

			// Add content type
			buffer.append("Content-Type: text/plain; charset=");
			buffer.append(Constants.ENCODE_UTF8);
			buffer.append(Constants.CRLF);

			// Add encoding
			buffer.append("Content-Transfer-Encoding: " + Constants.ENCODING_BASE64);
			buffer.append(Constants.CRLF);
			
			buffer.append(Constants.CRLF);

			// Add body
			buffer.append(requestParams.getContent());
			buffer.append(Constants.CRLF);

			// 3. attachment section the part of the attachment
			for (int i = 0; i < entities.size(); i++) {
				// Each entity is cast to MimeEntity and written as its own header, a blank line
				// and its body after a separator.
				MimeEntity entity = (MimeEntity) entities.get(i);
				buffer.append(startBoundary);
				buffer.append(entity.getHeader().toString());
				buffer.append(Constants.CRLF);
				buffer.append(entity.getBody());
				buffer.append(Constants.CRLF);
			}

			// The closing separator adds "--" after the boundary and ends the multipart body.
			buffer.append(endBoundary);
		} else { // When the payload only contains text

			// add the text directly after the header
			buffer.append(requestParams.getHeader().toString());
			buffer.append(Constants.CRLF);
			buffer.append(Constants.CRLF);
			buffer.append(requestParams.getContent());
			buffer.append(Constants.CRLF);
		}
		
		// Logs only when this logger's own level is exactly FINER; an inherited level or FINEST
		// skips it.
		if (logger.getLevel() == Level.FINER) {
			logger.finer("Source code of the mail will send: " + buffer.toString());
		}
		
		return buffer.toString();
	}

	/**
	 * Draws 32 bytes from the shared generator and Base64-encodes them, so each call gives a new
	 * boundary; it is not checked against the message content.
	 */
	private String createUniqueBoundary() {
		byte[] bytes = new byte[BOUNDARY_LENGTH];

		random.nextBytes(bytes);

		return new Base64().encode(bytes).toString();
	}

	/**
	 * One recipient command per address, in To, Cc, Bcc order.
	 */
	private List getRcptCmds(MailSenderRequestParameters requestParams) {
		List recipients = getAllRecipients(requestParams);
		List rcptCmdList = new LinkedList();

		Iterator i = recipients.iterator();

		while (i.hasNext()) {
			rcptCmdList.add(SmtpRecipientCommand.getInstance((String) i.next()));
		}

		return rcptCmdList;
	}

	private List getAllRecipients(MailSenderRequestParameters requestParams) {
		List recipients = new LinkedList();

		// Duplicates across the three lists are kept, so an address in both To and Cc gets two
		// recipient commands.
		recipients.addAll(Arrays.asList(requestParams.getTo()));
		recipients.addAll(Arrays.asList(requestParams.getCc()));
		recipients.addAll(Arrays.asList(requestParams.getBcc()));

		return recipients;
	}
}
