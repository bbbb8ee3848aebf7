package org.bratavia.rebind.correction.modules;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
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

/**
 * Correction module that rewrites the text content of the nodes addressed by "address", either by
 * tag name or, when "isXPath" is true, by an XPath expression.
 */
public class ElementTextReplacer implements Module {

	@Override
	public String getName() {
		return "Element Text Replacer";
	}

	@Override
	public String getDescription() {
		return "allows the replacement of the text content of a node, by " +
			   "addressing the node itself with an XPath and doing a " +
			   "search and replace operation either with a RegEx or with " +
			   "regular text search.";
	}

	@Override
	public ModuleReturnItem process(Document doc, Map<String, String> settings) {
		List<Message> returnMessages = new Vector<Message>();
		
		// Debug output is on unless the "debug" setting is given; Boolean.parseBoolean turns any
		// value other than "true" (ignoring case) into false.
		boolean isDebug = true;
		
		if(settings.containsKey("debug"))
			isDebug = Boolean.parseBoolean(settings.get("debug"));
		
		try{
			// Get Settings 
			String address = settings.get("address");
			String key     = settings.get("key");
			String value   = settings.get("value");
			
			// Check for mandatory settings
			if(address == null || address.length() == 0 ||
			   key == null     || key.length() == 0     ||
			   value == null){
				
				// All missing or empty mandatory settings are reported together, so one run lists
				// every problem before returning an error result with a null document.
				if(address == null)
					returnMessages.add(new Message("No node address is given!", Severity.Error));
				else if(address.length() == 0)
					returnMessages.add(new Message("The node address is empty!", Severity.Error));
							
				if(key == null)
					returnMessages.add(new Message("No replacement key is given!", Severity.Error));
				else if(key.length() == 0)
					returnMessages.add(new Message("The replacement key is empty!", Severity.Error));
				
				if(value == null)
					returnMessages.add(new Message("No replacement value is given!", Severity.Error));
					
				return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);	
			}
			// Get optional settings
			
			boolean isXPath = false;
			if(settings.containsKey("isXPath"))
				isXPath = Boolean.parseBoolean(settings.get("isXPath"));
			
			boolean isRegEx = false;
			if(settings.containsKey("isRegEx"))
				isRegEx = Boolean.parseBoolean(settings.get("isRegEx"));
			
			boolean isBatch = false;
			if(settings.containsKey("isBatch"))
				isBatch = Boolean.parseBoolean(settings.get("isBatch"));
			
			String[] searchKeys, replaceKeys;
			
			if(isBatch){

				// default value for the splitter
				String splitter = ";"; 
				if(settings.containsKey("splitter"))
					splitter = settings.get("splitter");
				
				// Split the search and replacement keys on the splitter
				searchKeys = key.split(splitter);
				// String.split takes a regular expression, so a splitter such as "|" or "." must
				// be escaped, and split drops trailing empty strings: "a;b;" with "x;y;z" gives
				// lengths 2 and 3.
				replaceKeys = value.split(splitter);
				
				// With lengths 3 and 2 only the first 2 pairs are used; the surplus keys are
				// ignored in the replacement loop below.
				if(!(searchKeys.length == replaceKeys.length)){
					returnMessages.add(new Message("Arrays for Search and Replace keys have different length. " +
												   "(searchkeys: "+ searchKeys.length +
												   "; replacekeys: "+ replaceKeys.length +
												   "; Splitter: '"+ splitter +"'). Only the first "+
												   Math.min(searchKeys.length, replaceKeys.length) +
												   " elements will be considered.", Severity.Warning));
					
					if(isDebug)
						returnMessages.add(new Message("\tDebug: searchKeys: "+ Arrays.toString(searchKeys) +
												   "replaceKeys: "+ Arrays.toString(replaceKeys) +
												   ")", Severity.Info));
				}
				
				// Check if a search key is empty. That would result in problems in the String replacing process
				for(int i = 0; i < Math.min(searchKeys.length, replaceKeys.length); i++){
					
					// Only a warning is issued here; the skip itself happens in the replacement
					// loop, which tests the same condition again.
					if(searchKeys[i].length() == 0)
						returnMessages.add(new Message("The "+ i +". replacement was skipped, because the search key is empty. The " +
								   "corresponding replacement value was: '"+ replaceKeys[i] +"'.", Severity.Warning));
				}
			}
			// This part will only be "active" if isBatch is false
			else{
				searchKeys = new String[]{key};
				replaceKeys = new String[]{value};
			}
			
			NodeList nList = null;
			
			if(isXPath){
				XPathFactoryImpl factory = new XPathFactoryImpl();
				XPath xpath = factory.newXPath();
				
				// Resolves every namespace prefix to the ABCD 2.06 namespace
				xpath.setNamespaceContext(new NamespaceContext() {
					// Every prefix, including the default one, maps to the ABCD 2.06 namespace, so
					// "abcd:Unit" and "x:Unit" select the same elements.
					public String getNamespaceURI(String prefix){
						// Only ABCD 2.06 is handled
						return "http://www.tdwg.org/schemas/abcd/"+ "2.06"; 
					}
					public String getPrefix(String uri){
						return null;
					}
					public Iterator getPrefixes(String uri) {
						return null;
					}
				});
				
				try {
					// Evaluating an expression that does not select nodes raises
					// XPathExpressionException and ends the run with the error result.
					nList = (NodeList)xpath.evaluate(address, doc, XPathConstants.NODESET);
				} catch (XPathExpressionException e1) {
					e1.printStackTrace();
					returnMessages.add(new Message(e1.getMessage(), Severity.Error));
					return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
				}
				
				System.out.println(nList.getLength() +" Elements found (xpath)");
			}
			else{
				// Matches on the qualified tag name as written in the document, so a prefixed
				// element needs the prefix in "address".
				nList = doc.getElementsByTagName(address);
				System.out.println(nList.getLength() +" Elements found (tag name)");
			}

			int editCount = 0;
			
			// An addressed node with child elements has each of its text nodes replaced on its
			// own, so the child elements stay.
			List<Node> textNodes = new Vector<Node>();
			for(int i = 0; i < nList.getLength(); i++)
				addTextNodes(nList.item(i), textNodes);
			
			for(Node nNode : textNodes){
				
				String nodeText = nNode.getTextContent();
				// The following copy of the text content is to determine if any changes have been made to 
				// the node text by the replacement functionality.
				String nodeTextCopy = nNode.getTextContent();
				
				// Replacements are chained: pair j works on the output of pair j-1, so "a;b" to
				// "b;c" turns "a" into "c".
				for(int j = 0; j < Math.min(searchKeys.length, replaceKeys.length); j++){
					
					// check for empty search keys (that would result in problems in the String-replacing methods)
					if(searchKeys[j].length() != 0){
					
						// In RegEx mode "$1" and "\" in the replacement value are interpreted by
						// replaceAll; plain mode replaces every literal occurrence.
						if(isRegEx)
							nodeText = nodeText.replaceAll(searchKeys[j], replaceKeys[j]);
						else
							nodeText = nodeText.replace(searchKeys[j], replaceKeys[j]);
					}
				}
				
				// Has the node text changed?
				if(!nodeText.equals(nodeTextCopy)){
					// If there have been any changes made to the node text, this node will counted as "edited"
					editCount++;
					// Write the changed text back to the node
					nNode.setTextContent(nodeText);
				}
			}	
			
			// Return the result
			return new ModuleReturnItem(0, 0, editCount, false, doc, returnMessages, null);
						
		}catch(Exception e){
			// Any unexpected exception becomes a single error message, and the result carries no
			// document.
			String errorMessage = e.getClass().getName() + ": " + e.getMessage();
			
			// Adds detailed information (e.g. the stacktrace) about the concrete exception to the errorMessage variable
			if(isDebug){
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(out);
				e.printStackTrace(ps);
				
				try {
					// Replace the error message with the stack trace
					errorMessage = "\n"+ out.toString(Charset.defaultCharset().name());
					// Carriage returns are blanked so a Windows line ending leaves only "\n" as
					// the line break in the message.
					errorMessage = errorMessage.replace('\r', ' ');
					
				} catch (UnsupportedEncodingException e1) {
					// If the more detailed information about the error cannot be retrieved, print them to the Console/Logfile.
					e.printStackTrace();
				}
			}
			
			returnMessages.add(new Message(errorMessage, Severity.Error));
			return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
		}
	}
	
	/**
	 * Adds the node itself if it has no child elements; otherwise adds the text nodes below it.
	 */
	protected void addTextNodes(Node node, List<Node> textNodes){
		boolean hasChildElements = false;
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			hasChildElements |= child.getNodeType() == Node.ELEMENT_NODE;
		
		if(!hasChildElements){
			textNodes.add(node);
			return;
		}
		for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()){
			if(child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				addTextNodes(child, textNodes);
		}
	}
}
