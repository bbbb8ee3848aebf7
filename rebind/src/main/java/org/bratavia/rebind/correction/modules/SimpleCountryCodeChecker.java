/*
 * Counts the ISO 3166 country codes in an ABCD 2.06 document that are not in a list of known
 * codes. An XPath run through Saxon selects every abcd:ISO3166Code element. Each element's text is
 * looked up in Java's ISO country list plus a few extra codes. Each miss adds one warning, and the
 * document is returned unchanged with the counts. Any exception, or an invalid XPath, yields a
 * failure result with an error message instead of the document.
 */
package org.bratavia.rebind.correction.modules;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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

public class SimpleCountryCodeChecker implements Module {
	/**
	 * Returned for every prefix by the XPath namespace context, so only elements in this namespace
	 * match.
	 */
	public static final String ABCD_206_NAMESPACE = "http://www.tdwg.org/schemas/abcd/2.06";

	@Override
	public String getName() {
		return "Simple Country Code Checker";
	}

	@Override
	public String getDescription() {
		return "Compares the Country Code with a list of Country Codes provided by Java";
	}

	@Override
	public ModuleReturnItem process(Document document, Map<String, String> settings) {
		// Debug is on unless the setting is present and is not 'true' ignoring case; it decides
		// whether a stack trace becomes the error text.
		boolean isDebug = true;
		
		if(settings.containsKey("debug"))
			isDebug = Boolean.parseBoolean(settings.get("debug"));
		
		List<Message> returnMessages = new Vector<Message>();
		
		try{
			// XPath to the country code elements
			String xPathAddress = "//abcd:ISO3166Code";
			
			// Copied into an ArrayList because the fixed-size Arrays.asList view would reject
			// addAll.
			List<String> countryCodes = new ArrayList<String>(Arrays.asList(Locale.getISOCountries()));
			// Add extra country codes to the list of country codes provided by java
			countryCodes.addAll(Arrays.asList(new String[]{"XA", "XB", "XC", "XD", "XE", "XF", "ZZ"}));
			
			NodeList nList = null;
			
			XPathFactoryImpl factory = new XPathFactoryImpl();
			XPath xpath = factory.newXPath();
			
			// Resolves every namespace prefix to the ABCD 2.06 namespace
			xpath.setNamespaceContext(new NamespaceContext() {
				// The prefix is ignored, so abcd or any other prefix in the expression resolves to
				// the same namespace.
				public String getNamespaceURI(String prefix){
					return ABCD_206_NAMESPACE; 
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
				nList = (NodeList)xpath.evaluate(xPathAddress, document, XPathConstants.NODESET);
			} catch (XPathExpressionException e1) {
				e1.printStackTrace();
				returnMessages.add(new Message(e1.getMessage(), Severity.Error));
				return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
			}
			
			System.out.println(nList.getLength() +" Dates found");
			
			// Only warningCount changes below; errors and infos stay zero.
			int infoCount = 0, warningCount = 0, errorCount = 0;
			
			for(int i = 0; i < nList.getLength(); i++){
				Node nNode = nList.item(i);
				
				// Compared as is, with no trimming or case change: 'DE' passes, while ' DE' or
				// 'de' counts as a warning.
				String countryCode = nNode.getTextContent();
				
				if( !countryCodes.contains(countryCode) )
					warningCount++;
				
			}	
			
			// Return the result
			return new ModuleReturnItem(errorCount, warningCount, infoCount, false, document, null, null);
						
		}catch(Exception e){
			String errorMessage = e.getClass().getName() + ": " + e.getMessage();
			
			// Adds detailed information (e.g. the stacktrace) about the concrete exception to the errorMessage variable
			if(isDebug){
				
				// The trace is printed into memory to become the message; carriage returns then
				// turn into spaces, so only line feeds break lines.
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
			
			// Both failure paths return zero counts, no document and the true flag.
			returnMessages.add(new Message(errorMessage, Severity.Error));
			return new ModuleReturnItem(0, 0, 0, true, null, returnMessages, null);
		}
	}
}
