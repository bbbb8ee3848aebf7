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

/**
 * Module that removes leaf elements whose text is empty or whitespace only, unless they carry
 * attributes other than a single "language" attribute.
 */
public class EmptyElementDeleter implements Module {

	@Override
	public String getName() {
		return "Empty Element Deleter";
	}

	@Override
	public String getDescription() {
		return "Deletes elements which have not children and whose text content is either empty or only white spaces.";
	}

	@Override
	public ModuleReturnItem process(Document doc, Map<String, String> settings) {
		boolean isDebug = true;
		
		if(settings.containsKey("debug"))
			isDebug = Boolean.parseBoolean(settings.get("debug"));
		
		List<Message> returnMessages = new Vector<Message>();
		
		try{
			// Selects elements without child elements whose text is empty or whitespace only
			String xpathAddress = "//*[count(./*) = 0 " +
								  "and (string-length(text())=0 " +
								  "or matches(text(),'^\\s+$'))]";
			
			NodeList nList = null;
			
			XPathFactoryImpl factory = new XPathFactoryImpl();
			XPath xpath = factory.newXPath();
			
			// Resolves every namespace prefix to the ABCD 2.06 namespace
			xpath.setNamespaceContext(new NamespaceContext() {
				// Every prefix resolves to ABCD 2.06; the expression used here needs no prefix,
				// but the context is set the same way as in the other modules.
				public String getNamespaceURI(String prefix){
					// Only ABCD 2.06 is handled
					return "http://www.tdwg.org/schemas/abcd/"+ "2.06"; 
				}
				public String getPrefix(String uri){
					return null;
				}
				@SuppressWarnings("rawtypes")
				public Iterator getPrefixes(String uri) {
					return null;
				}
			});
			
			try {
				// text() yields the first text node only, so the XPath filter is a pre-selection
				// and the full text is checked again below.
				nList = (NodeList)xpath.evaluate(xpathAddress, doc, XPathConstants.NODESET);
			} catch (XPathExpressionException e1) {
				e1.printStackTrace();
				returnMessages.add(new Message(e1.getMessage(), Severity.Error));
				return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
			}
			
			System.out.println(nList.getLength() +" Elements found (xpath)");

			// This counter counts all modifications made during the module execution 
			int editCount = 0;
			
			// Removing a node does not change the NodeList returned by XPath evaluation, so the
			// index walk still visits every match.
			for(int i = 0; i < nList.getLength(); i++){
				Node nNode = nList.item(i);
				
				String textContent = nNode.getTextContent();
				
				// Check if the found empty-element has some attributes, besides an attribute containing informations
				// regarding the language of the element.
				if(textContent.matches("^\\s*$") && 
				   !( nNode.hasAttributes() && 
				     (nNode.getAttributes().getLength() != 1 || 
				     !((Attr)nNode.getAttributes().item(0)).getName().equals("language")) ) ){
					
					// Counts deleted elements; a parent that becomes empty through deletion is not
					// removed in the same run.
					editCount++;
					
					// If nNode does not contain any attributes except the language attribute, delete it
					nNode.getParentNode().removeChild(nNode);
				}
			}	
			
			// Return the result
			return new ModuleReturnItem(0, 0, editCount, false, doc, returnMessages, null);
						
		}catch(Exception e){
			String errorMessage = e.getClass().getName() + ": " + e.getMessage();
			
			// Adds detailed information (e.g. the stacktrace) about the concrete exception to the errorMessage variable
			if(isDebug){
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(out);
				e.printStackTrace(ps);
				
				try {
					// Replace the error message with the stack trace
					errorMessage = "\n"+ out.toString(Charset.defaultCharset().name());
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
}
