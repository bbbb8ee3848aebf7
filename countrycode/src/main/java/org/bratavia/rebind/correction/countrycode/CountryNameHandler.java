package org.bratavia.rebind.correction.countrycode;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * represents a SAX parser handler for reading country names from an xml file of the following (simplified) format
 * 
 * xml fragment
 * <pre>
 * {@code <countries>
 *     <country code="VE">
 *		 <name lang="it">Venezuela</name>
 *		 <name lang="und">Bolivarian Republic of Venezuela</name>
 *		 <name lang="und">República Bolivariana de Venezuela</name>
 *		 <name lang="und">Republê Bolivarianna do Venezuela</name>
 *		 <name>Venezuela</name>
 *		</country>
 *		<!--more countries-->
 *	</countries>
 *</pre>
 *
 */
public class CountryNameHandler extends DefaultHandler {
	
	/**
	 * Keyed by name, then by language, giving the set of codes. The map persists across parses, so
	 * several files merge into it.
	 */
	Map<String, Map<String, Set<String>>> nameMap = new TreeMap<String, Map<String, Set<String>>>();
	
	Locator locator;
	
	boolean isCountry = false;
	boolean isName = false;
	
	String code = "";
	String name = "";
	String language = "";
  
		  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// called when the parser hits a tag with the given name
			  if(qName.equals("country")) {
				  isCountry = true;
				  // A country with no code turns isCountry off. Its names are still stored, under
				  // the empty code.
				  code = attributes.getValue("code");
				  if(code == null || code.equals(""))  {
					  isCountry = false;
					  code = "";
					  System.out.println("Warning: missing country code for country at line: " + locator.getLineNumber() + ", column: " + locator.getColumnNumber());
				  }
			  } else if (qName.equals("name")) {
				  String tmpLang =attributes.getValue("lang"); 
				  if(tmpLang != null) {
					  // A name with no lang attribute keeps the language that is already set.
					  // After endElement resets it, that is "".
					  language = tmpLang;
				  }
				  isName = true;
			  }
		 }
      

      public void setDocumentLocator(Locator locator) {
    	  this.locator = locator;
      }

		@Override
		public void characters(char[] ch, int start, int length)
				{
					if(isName) {
						// characters may arrive in pieces, so they are appended until endElement.
						name = name + new String(ch).substring(start, start + length);
						
					}
			
		}


		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals("country")) {
				isCountry = false;
				code = "";
			} else if (qName.equals("name")) {
				isName = false;
				if(nameMap.containsKey(name)) {
					Map<String, Set<String>> languageMap = nameMap.get(name);
					if(languageMap.containsKey(language)) {
						Set<String> codeSet = languageMap.get(language);
						codeSet.add(code);
					} else {
						Set<String> codeSet = new TreeSet<String>();
						codeSet.add(code);
						languageMap.put(language, codeSet);
					}
				} else {
					Map<String, Set<String>> languageMap = new TreeMap<String, Set<String>>();
					Set<String> codeSet = new TreeSet<String>();
					codeSet.add(code);
					languageMap.put(language, codeSet);
					nameMap.put(name, languageMap);
				}
				// Resetting here keeps each name from carrying text or language over into the next
				// name.
				name = "";
				language = "";
			}
		}

		public Map<String, Map<String, Set<String>>> getMap() {
			return nameMap;
		}
	  
	  }
