/*
 * Removes every node the "xpath" setting selects from an ABCD DOM document and reports the removal
 * count as the info count. The expression is evaluated with Saxon, with every prefix bound to the
 * ABCD 2.06 namespace. Attributes are detached from their owner element, all other nodes from
 * their parent. The document is changed in place and returned; failures produce a skipped result
 * with an error message.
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
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementDeleter implements Module {

	@Override
	public String getName() {
		return "Element Deleter";
	}

	@Override
	public String getDescription() {
		return "Deletes Elements which match a certain XPath";
	}

	@Override
	public ModuleReturnItem process(Document document,
			Map<String, String> settings) {
		List<Message> returnMessages = new Vector<Message>();

		// Debug is on by default and turned off by any "debug" value other than "true" in some
		// letter case.
		boolean isDebug = true;
		if (settings.containsKey("debug")) {
			isDebug = Boolean.parseBoolean(settings.get("debug"));
		}
		try {
			String xpathAddress = settings.get("xpath");
			// A missing or empty expression adds an error message but does not return here;
			// evaluation below still runs.
			if ((xpathAddress == null) || (xpathAddress.length() == 0)) {
				if (xpathAddress == null) {
					returnMessages.add(new Message("No XPath is given!",
							Severity.Error));
				} else if (xpathAddress.length() == 0) {
					returnMessages.add(new Message("The XPath is empty!",
							Severity.Error));
				}
			}

			NodeList nList = null;

			XPathFactoryImpl factory = new XPathFactoryImpl();

			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new NamespaceContext() {

				@Override
				public String getNamespaceURI(String prefix) {
					return "http://www.tdwg.org/schemas/abcd/2.06";
				}

				@Override
				public String getPrefix(String namespaceURI) {
					return null;
				}

				@SuppressWarnings("rawtypes")
				@Override
				public Iterator getPrefixes(String namespaceURI) {
					return null;
				}
			});
			try {
				nList = (NodeList) xpath.evaluate(xpathAddress, document,
						XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
				returnMessages.add(new Message(e.getMessage(), Severity.Error));
				return new ModuleReturnItem(0, 0, 0, true, null,
						returnMessages, null);
			}

			System.out.println(nList.getLength() + " Elements found (xpath)");
			int editCount = 0;
			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				// DOM attributes have no parent node, so they are removed through their owner
				// element.
				if (nNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attrNode = (Attr) nNode;
					attrNode.getOwnerElement().removeAttributeNode(attrNode);
				} else if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					// If an element and one of its descendants both match, both removals succeed
					// and both are counted, since the descendant stays attached to the removed
					// subtree.
					nNode.getParentNode().removeChild(nNode);

				} else {

					// A node without a parent, such as the document node, throws a
					// NullPointerException here, which the outer catch turns into a skipped
					// result.
					nNode.getParentNode().removeChild(nNode);
				}
				editCount++;
			}
			return new ModuleReturnItem(0, 0, editCount, false, document,
					returnMessages, null);
		} catch (Exception e) {
			// Error text is the class name and message, or the whole stack trace with carriage
			// returns replaced by spaces when debug is on.
			String errorMessage = e.getClass().getName() + ": " + e.getMessage();
			if (isDebug) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				PrintStream printStream = new PrintStream(stream);
				e.printStackTrace(printStream);
				try {
					errorMessage = "\n" + stream.toString(Charset.defaultCharset().name());
					errorMessage = errorMessage.replace('\r', ' ');
				} catch (UnsupportedEncodingException ex) {
					e.printStackTrace();
				}
			}
			returnMessages.add(new Message(errorMessage, Severity.Error));
			return new ModuleReturnItem(0, 0, 0, true, null, returnMessages,
					null);
		}
	}

}
