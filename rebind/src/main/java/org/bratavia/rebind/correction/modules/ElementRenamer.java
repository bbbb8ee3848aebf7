/*
 * Renames every node the "xpath" setting selects to the "newName" setting. Each node keeps its own
 * namespace and prefix unless "useOldNamespace" is not "true", in which case "newNamespace" and
 * "newNamespacePrefix" apply to all of them. Missing settings are all reported and the module is
 * skipped. The matched count is returned as the info count, with the document changed in place.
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementRenamer implements Module {

	@Override
	public String getName() {
		return "Element Renamer";
	}

	@Override
	public String getDescription() {
		return "Renames Elements which match a certain XPath";
	}

	@Override
	public ModuleReturnItem process(Document document,
			Map<String, String> settings) {
		List<Message> returnMessages = new Vector<Message>();

		boolean isDebug = true;
		if (settings.containsKey("debug")) {
			isDebug = Boolean.parseBoolean(settings.get("debug"));
		}
		try {
			String xpathAddress = settings.get("xpath");
			String newName = settings.get("newName");
			// Missing or empty settings are all reported, and the module is skipped.
			if ((xpathAddress == null) || (xpathAddress.length() == 0) || (newName == null) || (newName.length() == 0)) {
				if (xpathAddress == null) {
					returnMessages.add(new Message("No XPath is given!", Severity.Error));
				} else if (xpathAddress.length() == 0) {
					returnMessages.add(new Message("The XPath is empty!", Severity.Error));
				}

				if (newName == null) {
					returnMessages.add(new Message("No NewName is given!", Severity.Error));
				} else if (newName.length() == 0) {
					returnMessages.add(new Message("The NewName is empty!",	Severity.Error));
				}
				return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
			}

			// Only a value of "true" in any letter case keeps the old namespace; any other value
			// switches to the settings read below.
			boolean useOldNamespace = true;
			if (settings.containsKey("useOldNamespace")) {
				useOldNamespace = Boolean.parseBoolean(settings.get("useOldNamespace"));
			}
			String newNamespace = "";
			String newNamespacePrefix = "";
			if (!useOldNamespace) {
				// Either setting may be absent and then is null; a null prefix is treated as no
				// prefix in the loop.
				newNamespace = settings.get("newNamespace");
				newNamespacePrefix = settings.get("newNamespacePrefix");
				System.out.println("Using new Namespace " + newNamespace + " with prefix " + newNamespacePrefix);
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
				returnMessages
						.add(new Message(e.getMessage(), Severity.Error));
				return new ModuleReturnItem(0, 0, 0, true, null,
						returnMessages, null);
			}

			System.out.println(nList.getLength() + " Elements found (xpath)");
			int editCount = 0;
			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				// Namespace and prefix are reread per node, so matched nodes in different
				// namespaces each keep their own.
				if (useOldNamespace) {
					newNamespace = nNode.getNamespaceURI();
					newNamespacePrefix = nNode.getPrefix();
				}

				// Normalizes to "" or a colon-terminated prefix; with fixed settings the value
				// persists across iterations, so "abcd" becomes "abcd:" once and the endsWith
				// check stops a second colon.
				if (newNamespacePrefix == null) {
					newNamespacePrefix = "";
				} else if (newNamespacePrefix.length() == 0) {
					newNamespacePrefix = "";
				} else if (!newNamespacePrefix.endsWith(":")) {
					newNamespacePrefix += ":";
				}

				// For example newName "DateText" with prefix "abcd:" gives "abcd:DateText"; a
				// prefix with a null namespace raises a DOM NAMESPACE_ERR, which the catch below
				// turns into a skipped result.
				document.renameNode(nNode, newNamespace, newNamespacePrefix + newName);
				editCount++;
			}
			return new ModuleReturnItem(0, 0, editCount, false, document,
					returnMessages, null);
		} catch (Exception e) {
			// Error text is the class name and message, or, when debug is on, the full stack trace
			// with carriage returns replaced by spaces.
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
