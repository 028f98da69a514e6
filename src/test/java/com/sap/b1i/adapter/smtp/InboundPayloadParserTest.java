/*
 * Checks InboundPayloadParser against the example mail file, against a bare Mail element that
 * carries only thEx, and against XML that is not well-formed. The first test reads every field
 * back, including the attachment's file name and decoded bytes.
 */
package com.sap.b1i.adapter.smtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.internet.MimeBodyPart;

import org.junit.Test;
import org.xml.sax.SAXException;

public class InboundPayloadParserTest {

	@Test
	public void parsesTheWholeMail() throws Exception {
		// The path is relative to the working directory, as in SmteAdapterTest.
		String payload = new String(Files.readAllBytes(Paths.get("stubs/example/mail.xml")), "UTF-8");
		MailSenderRequestParameters mail = InboundPayloadParser.parse(payload);

		assertEquals("sender@example.org", mail.getFrom());
		assertArrayEquals(new String[] {"anna@example.org", "ben@example.org"}, mail.getTo());
		assertArrayEquals(new String[] {"carl@example.org"}, mail.getCc());
		assertArrayEquals(new String[] {"dora@example.org"}, mail.getBcc());
		assertEquals("Order 4711", mail.getSubject());
		// Content is not trimmed, so this exact match needs the example file to have no whitespace
		// around the body text.
		assertEquals("Your order has been shipped.", mail.getContent());
		assertEquals(1, mail.getEntityList().size());
		MimeBodyPart attachment = mail.getEntityList().get(0);
		assertEquals("notes.txt", attachment.getFileName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeTo gives the decoded bytes of the attachment, not its Base64 text.
		attachment.getDataHandler().writeTo(bytes);
		assertArrayEquals("Shipped in one parcel.".getBytes("UTF-8"), bytes.toByteArray());
		assertFalse(mail.thEx());
	}

	@Test
	public void readsThEx() throws Exception {
		// A Mail element without children still parses: the addresses become empty arrays and thEx
		// is read from the attribute.
		assertTrue(InboundPayloadParser.parse("<Mail xmlns=\"" + Constants.XML_NAMESPACE + "\" thEx=\"true\"/>").thEx());
	}

	@Test(expected = SAXException.class)
	public void rejectsMalformedXml() throws Exception {
		// The end tag does not match the open From element, so the DOM parser throws SAXException
		// before any field is read.
		InboundPayloadParser.parse("<Mail><From>a@example.org</Mail>");
	}
}
