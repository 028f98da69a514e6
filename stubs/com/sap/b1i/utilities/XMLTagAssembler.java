package com.sap.b1i.utilities;

/**
 * Stand-in for the host framework's API: assembles one XML element, its attributes and its escaped text.
 */
public class XMLTagAssembler {

	private String tagName;

	private StringBuilder result;

	private StringBuilder content = new StringBuilder();

	/**
	 * @param attributes attributes written as they are, for example a namespace declaration
	 */
	public XMLTagAssembler(String tagName, String content, String attributes, int capacity) {
		this.tagName = tagName;
		result = new StringBuilder(capacity).append('<').append(tagName);
		if (attributes.length() > 0) {
			result.append(' ').append(attributes);
		}
		appendContent(content);
	}

	public void appendAttribute(String name, String value) {
		result.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}

	public void appendContent(String text) {
		content.append(escape(text));
	}

	public void close() {
		result.append('>').append(content).append("</").append(tagName).append('>');
	}

	public StringBuilder getResult() {
		return result;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
