/*
 * Turns an XML mail request into a MailSenderRequestParameters in one pass over the root element's
 * direct children. The root's attribute thEx sets the flag, and each child is chosen by its local
 * name alone, so its namespace does not matter. Unknown children are skipped. Addresses are
 * gathered in lists and turned into arrays at the end, so a request without Cc or Bcc gives empty
 * arrays, not null, which MailHeader relies on when it reads getCc().length.
 */
package com.sap.b1i.adapter.smtp;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a mail request: a Mail element in the namespace {@link Constants#XML_NAMESPACE} with the children From, To,
 * Cc, Bcc, Subject, Content and Attachment, matched by local name. To, Cc, Bcc and Attachment repeat.
 */
public class InboundPayloadParser {

	/**
	 * Local names that only this parser matches; the other names come from Constants.
	 */
	private static final String ATTACHMENT = "Attachment";

	private static final String CONTENT = "Content";

	private InboundPayloadParser() {
	}

	/**
	 * @throws Exception when the payload is not well-formed XML or an attachment can't be read
	 */
	public static MailSenderRequestParameters parse(String payload) throws Exception {
		// Namespace awareness is needed for getLocalName, which returns null on a parser that is
		// not namespace aware.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element mail = factory.newDocumentBuilder().parse(new InputSource(new StringReader(payload))).getDocumentElement();

		MailSenderRequestParameters requestParams = new MailSenderRequestParameters();
		List<String> to = new ArrayList<String>();
		List<String> cc = new ArrayList<String>();
		List<String> bcc = new ArrayList<String>();
		// The list is set even when the request has no attachments, so callers get an empty list.
		requestParams.entityList = new ArrayList<MimeBodyPart>();
		// A missing attribute reads as "", and parseBoolean gives true only for "true" in any
		// case, so anything else means false.
		requestParams.thEx = Boolean.parseBoolean(mail.getAttribute("thEx"));

		// Only direct children are visited, and text or comment nodes between them are skipped.
		for (Node node = mail.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) node;
			String name = element.getLocalName();
			String rawText = element.getTextContent();
			// Every field but Content is trimmed. A repeated From or Subject keeps its last value.
			String text = rawText.trim();
			if (Constants.FROM.equals(name)) {
				requestParams.from = text;
			} else if (Constants.TO.equals(name)) {
				to.add(text);
			} else if (Constants.CC.equals(name)) {
				cc.add(text);
			} else if (Constants.BCC.equals(name)) {
				bcc.add(text);
			} else if (Constants.SUBJECT.equals(name)) {
				requestParams.subject = text;
			} else if (CONTENT.equals(name)) {
				// The body keeps its whitespace and line breaks as written.
				requestParams.content = rawText;
			} else if (ATTACHMENT.equals(name)) {
				String type = element.hasAttribute("type") ? element.getAttribute("type") : "application/octet-stream";
				MimeBodyPart attachment = new MimeBodyPart();
				// The MIME decoder ignores line breaks and any other characters outside the Base64
				// alphabet, so wrapped Base64 text decodes. Bad padding throws
				// IllegalArgumentException.
				attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.getMimeDecoder().decode(text), type)));
				// A missing name attribute gives the empty string as the file name.
				attachment.setFileName(element.getAttribute("name"));
				requestParams.entityList.add(attachment);
			}
		}
		requestParams.to = to.toArray(new String[0]);
		requestParams.cc = cc.toArray(new String[0]);
		requestParams.bcc = bcc.toArray(new String[0]);
		return requestParams;
	}
}
