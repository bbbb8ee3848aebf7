/*
 * Fills in machine-readable dates in an ABCD 2.06 DOM document. Each abcd:Date and abcd:DateTime
 * element is found by XPath. If it has DateText but no ISODateTimeBegin, the text is parsed with
 * DateParserLibrary and the first result is appended as ISODateTimeBegin. An ISODateTimeBegin that
 * fails the ISO pattern while no DateText exists is first renamed to DateText and then goes
 * through the same step. The document is changed in place and returned, and any failure yields a
 * skipped result with an error message.
 */
package org.bratavia.rebind.correction.modules;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.bratavia.rebind.correction.Message;
import org.bratavia.rebind.correction.ModuleReturnItem;
import org.bratavia.rebind.correction.Severity;
import org.bratavia.rebind.library.DateParserLibrary;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ABCDDateCorrector implements Module {

	/**
	 * Used both to resolve every XPath prefix and to find and create the child date elements.
	 */
	public static final String ABCD_206_NAMESPACE = "http://www.tdwg.org/schemas/abcd/2.06";
	
	@Override
	public String getName() {
		return "ABCD Date Corrector";
	}

	@Override
	public String getDescription() {
		return ".";
	}

	@Override
	public ModuleReturnItem process(Document document,
			Map<String, String> settings) {
		List<Message> returnMessages = new Vector<Message>();

		// Debug output is on unless a "debug" setting is present; then only "true" in any letter
		// case keeps it, so "yes" or "1" turns it off.
		boolean isDebug = true;
		if (settings.containsKey("debug")) {
			isDebug = Boolean.parseBoolean(settings.get("debug"));
		}
		
		
		try {
			// Matches both element kinds anywhere in the document; the abcd prefix is resolved by
			// the namespace context below.
			String xPathAddress = "//abcd:Date|//abcd:DateTime";
			
			// Accepts a year alone, year-month, or a full date optionally followed by T, an hour
			// and up to two :NN parts, plus --MM, --MM-DD and ---DD forms; "2010-05-13T14:30"
			// matches, while "2010-5" or a trailing "Z" does not.
			String isoDateRegex = "^(\\d\\d\\d\\d(\\-(0[1-9]|1[012])(\\-((0[1-9])|1\\d|2\\d|3[01])(T(0\\d|1\\d|2[0-3])(:[0-5]\\d){0,2})?)?)?|\\-\\-(0[1-9]|1[012])(\\-(0[1-9]|1\\d|2\\d|3[01]))?|\\-\\-\\-(0[1-9]|1\\d|2\\d|3[01]))$";
			
			NodeList nList = null;

			XPathFactoryImpl factory = new XPathFactoryImpl();

			XPath xpath = factory.newXPath();
			// Every prefix maps to the ABCD 2.06 namespace, so the expression does not depend on
			// prefixes declared in the input document.
			xpath.setNamespaceContext(new NamespaceContext() {

				@Override
				public String getNamespaceURI(String prefix) {
					return ABCD_206_NAMESPACE;
				}

				@Override
				public String getPrefix(String namespaceURI) {
					return null;
				}

				@Override
				public Iterator getPrefixes(String namespaceURI) {
					return null;
				}
			});
			try {
				nList = (NodeList) xpath.evaluate(xPathAddress, document,
						XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
				returnMessages
						.add(new Message(e.getMessage(), Severity.Error));
				return new ModuleReturnItem(0, 0, 0, true, null,
						returnMessages, null);
			}
			System.out.println(nList.getLength() + " Dates found");
			int infoCount = 0;
			int warningCount = 0;
			int errorCount = 0;
			for (int nodeCount = 0; nodeCount < nList.getLength(); nodeCount++) {

				Node nNode = nList.item(nodeCount);

				if (nNode instanceof Element) {
					Element elementNode = (Element) nNode;
					// getElementsByTagNameNS searches all descendants, not only direct children,
					// and only item(0) of each list is used below.
					NodeList isoDates = elementNode.getElementsByTagNameNS(
							ABCD_206_NAMESPACE, "ISODateTimeBegin");
					NodeList textDates = elementNode.getElementsByTagNameNS(
							ABCD_206_NAMESPACE, "DateText");
					if (isoDates.getLength() == 0) {
						if ((textDates.getLength() == 0)
								|| (textDates.getLength() < 1)) {
						} else {
							// Parsing
							String textDate = textDates.item(0)
									.getTextContent();
							parseDateTextAndAddISODate(elementNode, textDate);
							if (textDates.getLength() == 1) {
							} else {
							}
						}
					} else if (isoDates.getLength() < 1) {

					} else {

						// ISO date present without text: a value failing the pattern becomes
						// DateText, so its original wording is kept.
						if ((textDates.getLength() == 0)
								|| (textDates.getLength() < 1)) {
							// Problem: ISOTime is not ISO8601 or is empty
							if (!isoDates.item(0).getTextContent()
									.matches(isoDateRegex)) {
								//If ISODates that are not ISO compliant are found, they are moved to Date Text
								String dateText = isoDates.item(0)
										.getTextContent();
								String prefix = "";
								if ((elementNode.getPrefix() == null)
										|| (elementNode.getPrefix().length() == 0)) {
								} else {
									prefix = elementNode.getPrefix() + ":";
								}
								// The renamed element keeps its text and position; it takes the
								// Date element's prefix, not its own.
								isoDates.item(0).getOwnerDocument().renameNode(
										isoDates.item(0), ABCD_206_NAMESPACE,
										prefix + "DateText");
								parseDateTextAndAddISODate(elementNode, dateText);
							}

						} else if (textDates.getLength() < 1) {
						} else {
							// Check if parsed date is same as documented one
							String textDate = textDates.item(0)
									.getTextContent();
							// Both present: the first ISO value is compared by exact string
							// equality with each parsed result of the first DateText.
							String[] resultDates = DateParserLibrary
									.parseDate(textDate);
							if ((resultDates == null) || (resultDates.length == 0)) {
							} else if (resultDates.length < 1) {
							} else {
								boolean containsISODate = false;
								String isoDate = isoDates.item(0)
										.getTextContent();
								for (int i = 0; i < resultDates.length; i++) {
									if (resultDates[i].equals(isoDate)) {
										containsISODate = true;
										break;
									}
								}
								if (!containsISODate) {
									if (textDates.getLength() == 1) {
									} else {
									}
								}
							}

						}
					}
				}
			}
			// The same document object is returned, already modified in place, and changes is
			// passed as null.
			return new ModuleReturnItem(errorCount, warningCount, infoCount,
					false, document, returnMessages, null);
		} catch (Exception e) {
			// Without debug the message is the exception class name and its message; with debug it
			// becomes the full stack trace, led by a newline.
			String errorMessage = e.getClass().getName() + ": " + e.getMessage();
			if (isDebug) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				PrintStream printStream = new PrintStream(stream);
				e.printStackTrace(printStream);
				try {
					errorMessage = "\n" + stream.toString(Charset.defaultCharset().name());
					// Carriage returns become spaces, so a Windows line end "\r\n" turns into "
					// \n".
					errorMessage = errorMessage.replace('\r', ' ');
				} catch (UnsupportedEncodingException ex) {
					e.printStackTrace();
				}
			}
			returnMessages.add(new Message(errorMessage, Severity.Error));
			return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
		}

	}

	/**
	 * Appends at most one ISODateTimeBegin: nothing when the parser returns null or an empty
	 * array, otherwise the first result only.
	 */
	protected void parseDateTextAndAddISODate(Element elementNode,
			String textDate) {
		String[] resultDates = DateParserLibrary.parseDate(textDate);
		if ((resultDates == null) || (resultDates.length == 0)) {
			// Problem: Date not Parseable at all :(
		} else if (resultDates.length < 1) {
			// Problem: Date not Parseable at all :(
		} else {
			// Only the first parsed date is used, further ones are ignored
			addISODateTimeBeginElement(elementNode, resultDates[0]);
			if (resultDates.length > 1) {
			}
		}
	}

	protected void addISODateTimeBeginElement(Element elementNode,
			String isoDateText) {
		// Reuses the Date element's prefix: with prefix "abcd" the new element is
		// "abcd:ISODateTimeBegin"; without one it is unprefixed and is appended after all existing
		// children.
		String prefix = "";
		if ((elementNode.getPrefix() == null)
				|| (elementNode.getPrefix().length() == 0)) {
		} else {
			prefix = elementNode.getPrefix() + ":";
		}
		// Created in the ABCD 2.06 namespace with the prefix of the Date element.
		Element isoDateNode = elementNode.getOwnerDocument().createElementNS(ABCD_206_NAMESPACE,
				prefix + "ISODateTimeBegin");
		isoDateNode.setTextContent(isoDateText);
		elementNode.appendChild(isoDateNode);
	}

}
