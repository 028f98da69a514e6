/*
 * Starts a SubEthaSMTP server on loopback at a free port, builds SmteAdapter through afterCreate
 * and calls it with the example payload, as its host would. The callback records each call's redo
 * information in redoInfos, and the tests then pass that information to redo. The server's
 * listener records every accepted recipient and the raw data of the last mail. A call only tests
 * the connection and answers with a Status element; the mail itself leaves on redo. After each
 * test, the server last stored in the field is stopped.
 */
package com.sap.b1i.adapter.smte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.b1i.adapter.smtp.Constants;
import com.sap.b1i.xcellerator.AdapterProperties;
import com.sap.b1i.xcellerator.SPLTAdapterInputStream;
import com.sap.b1i.xcellerator.SPLTAdapterOutputStream;
import com.sap.b1i.xcellerator.XcelleratorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Calls SmteAdapter as its host does, against an SMTP server on loopback.
 */
public class SmteAdapterTest {

	/**
	 * The path is relative to the working directory. A read failure becomes IllegalStateException
	 * and breaks class initialisation.
	 */
	private static final String PAYLOAD = read("stubs/example/mail.xml");

	/**
	 * Only the latest server started by start is held here. A test that starts two servers must
	 * stop the first itself.
	 */
	private SMTPServer server;

	/**
	 * Grows with every RCPT TO across all mails of a test, so counts add up: 4 after one mail, 8
	 * after two.
	 */
	private List<String> recipients = new ArrayList<String>();

	/**
	 * Overwritten by deliver for each recipient, so it holds the data of the last delivery.
	 */
	private byte[] received;

	/**
	 * One entry per call, null included when the connection test failed.
	 */
	private List<Object> redoInfos = new ArrayList<Object>();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void callTestsTheConnectionAndRedoSendsTheMail() throws Exception {
		SmteAdapter adapter = adapter(settings(start(server()), "SMTP", null, null));

		Element status = status(call(adapter, PAYLOAD));
		assertEquals("Status", status.getLocalName());
		assertEquals(Constants.XML_NAMESPACE, status.getNamespaceURI());
		assertEquals("false", status.getAttribute("exception"));
		// The redo information is the payload string itself.
		assertEquals(Arrays.asList(PAYLOAD), redoInfos);
		// Null redo information sends nothing, so no recipient reaches the server.
		adapter.redo(null);
		assertTrue(recipients.isEmpty());

		adapter.redo(redoInfos.get(0));
		// Four RCPT TO commands: two To, one Cc and one Bcc. Bcc addresses are sent to the server
		// but kept out of the header, as the null at the next check shows.
		assertEquals(Arrays.asList("anna@example.org", "ben@example.org", "carl@example.org", "dora@example.org"), recipients);
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(received));
		assertEquals("sender@example.org", mail.getFrom()[0].toString());
		assertEquals(2, mail.getRecipients(Message.RecipientType.TO).length);
		assertEquals("carl@example.org", mail.getRecipients(Message.RecipientType.CC)[0].toString());
		assertNull(mail.getRecipients(Message.RecipientType.BCC));
		assertEquals("Order 4711", mail.getSubject());
		// Part 0 is the text body and part 1 the attachment.
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertEquals("Your order has been shipped.", parts.getBodyPart(0).getContent());
		MimeBodyPart attachment = (MimeBodyPart) parts.getBodyPart(1);
		assertEquals("notes.txt", attachment.getFileName());
		assertArrayEquals("Shipped in one parcel.".getBytes("UTF-8"), readAll(attachment.getInputStream()));
	}

	@Test
	public void callAnswersOrThrowsTheFailedConnectionTest() throws Exception {
		SmteAdapter adapter = adapter(settings(closedPort(), "SMTP", null, null));

		Element status = status(call(adapter, PAYLOAD));
		assertEquals("true", status.getAttribute("exception"));
		assertTrue(status.getTextContent(), status.getTextContent().contains("Couldn't connect to host"));
		// A failed connection test logs null as redo information, so a later redo would send
		// nothing.
		assertEquals(Arrays.asList((Object) null), redoInfos);

		// With thEx true the failure is thrown instead of answered, yet the payload is still
		// logged as redo information before the throw.
		String thrownPayload = PAYLOAD.replace("thEx=\"false\"", "thEx=\"true\"");
		try {
			call(adapter, thrownPayload);
			fail("XcelleratorException expected");
		} catch (XcelleratorException e) {
			assertEquals(Arrays.asList(null, thrownPayload), redoInfos);
		}
	}

	@Test
	public void loginWithTheConfiguredPassword() throws Exception {
		// The server demands a login and accepts only this username and password.
		int port = start(server().requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(
				(username, password, context) -> {
					if (!"mailer".equals(username) || !"secret".equals(password)) {
						throw new LoginFailedException();
					}
				})));

		SmteAdapter adapter = adapter(settings(port, "SMTP", "mailer", "secret"));
		assertEquals("false", status(call(adapter, PAYLOAD)).getAttribute("exception"));
		adapter.redo(redoInfos.get(0));
		assertEquals(4, recipients.size());

		// With a wrong password the call still answers with a Status, whose text names the
		// authentication failure.
		Element status = status(call(adapter(settings(port, "SMTP", "mailer", "wrong")), PAYLOAD));
		assertEquals("true", status.getAttribute("exception"));
		assertTrue(status.getTextContent(), status.getTextContent().contains("AuthenticationFailedException"));
	}

	/**
	 * SMTPS on a port other than 465 with login, and TLS against a server that refuses mail before STARTTLS.
	 */
	@Test
	public void smtpsAndTlsReachTheConfiguredServer() throws Exception {
		SSLContext ssl = sslContext();
		// Set as the JVM default so the adapter's SSL sockets trust the self-signed key. It stays
		// set for the rest of the run.
		SSLContext.setDefault(ssl);

		// This handler accepts any login; the test only checks that SMTPS with a login reaches a
		// port other than 465.
		SmteAdapter adapter = adapter(settings(start(server().serverSocketFactory(ssl).authenticationHandlerFactory(
				new EasyAuthenticationHandlerFactory((username, password, context) -> {
				}))), "SMTPS", "mailer", "secret"));
		assertEquals("false", status(call(adapter, PAYLOAD)).getAttribute("exception"));
		adapter.redo(redoInfos.get(0));
		assertEquals(4, recipients.size());
		// Stopped here because the next start replaces the field, and then only the second server
		// would be stopped after the test.
		server.stop();

		// requireTLS refuses mail before STARTTLS, so the TLS setting must upgrade the connection.
		adapter = adapter(settings(start(server().enableTLS().requireTLS().startTlsSocketFactory(ssl)), "TLS", null, null));
		assertEquals("false", status(call(adapter, PAYLOAD)).getAttribute("exception"));
		// Index 1, because the first call's entry is still in the list.
		adapter.redo(redoInfos.get(1));
		assertEquals(8, recipients.size());
	}

	@Test
	public void pingOpensAConnection() throws Exception {
		SmteAdapter adapter = new SmteAdapter();
		// A ping that sets no text prints only "true". A failed one adds the exception, here a
		// refused connection.
		assertEquals("true", adapter.ping(null, settings(start(server()), "SMTP", null, null), ".").toString());
		String result = adapter.ping(null, settings(closedPort(), "SMTP", null, null), ".").toString();
		assertTrue(result, result.startsWith("false: java.net.ConnectException"));
	}

	@Test
	public void settingsAreCheckedOnCreate() throws Exception {
		AdapterProperties settings = settings(25, "SMTP", null, null);
		settings.remove(Constants.SMTP_HOST_PROPERTY_NAME);
		assertRejected(settings, IllegalArgumentException.class);
		settings = settings(25, "SMTP", null, null);
		settings.remove(Constants.SMTP_PORT_PROPERTY_NAME);
		assertRejected(settings, IllegalArgumentException.class);
		// Reuses the settings whose port was removed, now with a port that isn't a number.
		settings.setProperty(Constants.SMTP_PORT_PROPERTY_NAME, "twenty-five");
		assertRejected(settings, NumberFormatException.class);
		assertRejected(settings(65536, "SMTP", null, null), IllegalArgumentException.class);
		// The protocol name is case-sensitive: "smtp" is rejected, while an empty protocol on the
		// next line is accepted.
		assertRejected(settings(25, "smtp", null, null), IllegalArgumentException.class);
		adapter(settings(25, "", null, null));
	}

	private void assertRejected(AdapterProperties settings, Class<? extends Exception> expected) {
		try {
			adapter(settings);
			fail("rejection expected for " + settings);
		} catch (Exception e) {
			// One level is unwrapped, because the adapter may throw the cause itself or wrapped in
			// another exception.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			assertEquals(expected, cause.getClass());
		}
	}

	private SMTPServer.Builder server() {
		// Port 0 lets the system pick a free port. The listener accepts every recipient and
		// records it.
		return SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress()).simpleMessageListener(new SimpleMessageListener() {
			public boolean accept(String from, String recipient) {
				recipients.add(recipient);
				return true;
			}

			public void deliver(String from, String recipient, InputStream data) throws IOException {
				received = readAll(data);
			}
		});
	}

	private int start(SMTPServer.Builder builder) {
		server = builder.build();
		server.start();
		return server.getPortAllocated();
	}

	private static int closedPort() throws Exception {
		// The port was free a moment ago and is closed when this returns, so a connection to it is
		// expected to be refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static AdapterProperties settings(int port, String protocol, String username, String password) {
		AdapterProperties settings = new AdapterProperties();
		settings.setProperty(Constants.SMTP_HOST_PROPERTY_NAME, "127.0.0.1");
		settings.setProperty(Constants.SMTP_PORT_PROPERTY_NAME, "" + port);
		settings.setProperty(Constants.SMTP_PROTOCOL_PROPERTY_NAME, protocol);
		// Username and password are set together, because Properties does not take a null value.
		if (username != null) {
			settings.setProperty(Constants.SMTP_USERNAME_PROPERTY_NAME, username);
			settings.setProperty(Constants.SMTP_PASSWORD_PROPERTY_NAME, password);
		}
		return settings;
	}

	private SmteAdapter adapter(AdapterProperties settings) throws Exception {
		SmteAdapter adapter = new SmteAdapter();
		// The callback keeps the redo information and ignores the undo information.
		adapter.afterCreate(new AdapterProperties(), settings, (redo, undo) -> redoInfos.add(redo), ".");
		return adapter;
	}

	private static String call(SmteAdapter adapter, String payload) throws Exception {
		StringBuilder reply = new StringBuilder();
		// No step address and no database connection are passed, and chunking is 0.
		adapter.call(new SPLTAdapterInputStream(payload), new SPLTAdapterOutputStream(reply), null, null, 0);
		return reply.toString();
	}

	private static Element status(String reply) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(reply))).getDocumentElement();
	}

	/**
	 * A self-signed key made with the JDK's keytool, trusted by this test alone.
	 */
	private static SSLContext sslContext() throws Exception {
		File store = File.createTempFile("smtp", ".p12");
		// The empty temp file is removed, so that keytool can create a new keystore at this unique
		// path.
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				store.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust manager is built from the same store, so it trusts the server's own key.
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return ssl;
	}

	private static String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Reads byte by byte until read returns -1.
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
