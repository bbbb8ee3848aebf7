/*
 * Calls each correction module's process directly on a small ABCD document parsed in memory,
 * passing its settings as a string map. Modules change the given document in place; the tests
 * check the DOM and the counts, messages, skipped flag and returned document of the
 * ModuleReturnItem. Settings are given as name and value pairs, so a test lists only what a module
 * needs.
 */
package org.bratavia.rebind.correction.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bratavia.rebind.correction.ModuleReturnItem;
import org.bratavia.rebind.correction.Severity;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ModulesTest {

	/**
	 * The ABCD namespace, used both for the root's abcd prefix and for lookups by namespace.
	 */
	static final String ABCD = "http://www.tdwg.org/schemas/abcd/2.06";

	/**
	 * Parses the body inside an ABCD root element, namespace aware as the ModuleManager parses.
	 */
	protected Document parse(String body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getElementsByTagNameNS finds nothing and prefixed XPaths do
		// not resolve.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<abcd:DataSets xmlns:abcd=\"" + ABCD + "\">" + body + "</abcd:DataSets>")));
	}

	/**
	 * Takes names and values in turn; an odd count throws, and a repeated name keeps its last
	 * value.
	 */
	protected Map<String, String> settings(String... namesAndValues) {
		Map<String, String> settings = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			settings.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return settings;
	}

	protected String text(Document document, String localName) {
		// Text of the first element of that local name; none throws a NullPointerException.
		return document.getElementsByTagNameNS(ABCD, localName).item(0).getTextContent();
	}

	@Test
	public void elementTextReplacerReplacesByTagNameOrXPath() throws Exception {
		Document document = parse("<abcd:Name>Gremany, Gremany</abcd:Name><abcd:Altitude>100m</abcd:Altitude>");

		// Without isXPath the address is a tag name. Both occurrences in the one element are
		// replaced, yet the info count is one.
		ModuleReturnItem result = new ElementTextReplacer().process(document,
				settings("address", "abcd:Name", "key", "Gremany", "value", "Germany"));
		assertEquals("Germany, Germany", text(document, "Name"));
		assertEquals(1, result.getInfoCount());

		new ElementTextReplacer().process(document,
				settings("address", "//abcd:Altitude", "isXPath", "true", "isRegEx", "true", "key", "(\\d+)m", "value", "$1 m"));
		assertEquals("100 m", text(document, "Altitude"));
	}

	@Test
	public void elementTextReplacerKeepsChildElements() throws Exception {
		Document document = parse("<abcd:Name>Gremany <abcd:Part>Gremany</abcd:Part> Gremany</abcd:Name>");

		// Only text nodes are rewritten, so the child element survives and each of the three
		// occurrences is replaced.
		new ElementTextReplacer().process(document, settings("address", "abcd:Name", "key", "Gremany", "value", "Germany"));

		assertEquals("Germany Germany Germany", text(document, "Name"));
		assertEquals("Germany", text(document, "Part"));
	}

	@Test
	public void elementTextReplacerUsesTheShorterBatchList() throws Exception {
		Document document = parse("<abcd:Name>abc</abcd:Name>");

		// Keys and values pair by position up to the shorter list: a gives x and b gives y, while
		// c has no value, stays as it is and causes one warning.
		ModuleReturnItem result = new ElementTextReplacer().process(document,
				settings("address", "abcd:Name", "isBatch", "true", "key", "a;b;c", "value", "x;y", "debug", "false"));

		assertEquals("xyc", text(document, "Name"));
		assertEquals(1, result.getMessages().size());
		assertEquals(Severity.Warning, result.getMessages().get(0).getSeverity());
	}

	@Test
	public void elementTextReplacerReportsEachMissingSetting() throws Exception {
		// An empty address and missing key and value give three messages, the address first; the
		// module is skipped and returns no document.
		ModuleReturnItem result = new ElementTextReplacer().process(parse(""), settings("address", ""));

		assertTrue(result.isSkipped());
		assertNull(result.getDom());
		assertEquals(3, result.getMessages().size());
		assertEquals("The node address is empty!", result.getMessages().get(0).getMessage());
	}

	@Test
	public void elementDeleterRemovesElementsAndAttributes() throws Exception {
		Document document = parse("<abcd:Unit old=\"1\" kept=\"2\"><abcd:Remark/><abcd:UnitID>1</abcd:UnitID></abcd:Unit>");

		// The union selects one element and one attribute; the info count is one per removed node.
		ModuleReturnItem result = new ElementDeleter().process(document, settings("xpath", "//abcd:Remark|//@old"));

		assertEquals(2, result.getInfoCount());
		assertEquals(0, document.getElementsByTagNameNS(ABCD, "Remark").getLength());
		Element unit = (Element) document.getElementsByTagNameNS(ABCD, "Unit").item(0);
		assertFalse(unit.hasAttribute("old"));
		assertTrue(unit.hasAttribute("kept"));
	}

	@Test
	public void elementDeleterReportsABadXPath() throws Exception {
		// The unfinished predicate fails to compile, so the module is skipped with one Error
		// message.
		ModuleReturnItem result = new ElementDeleter().process(parse(""), settings("xpath", "//abcd:Unit["));

		assertTrue(result.isSkipped());
		assertEquals(1, result.getMessages().size());
		assertEquals(Severity.Error, result.getMessages().get(0).getSeverity());
		assertTrue(result.getMessages().get(0).getMessage().length() > 0);
	}

	@Test
	public void elementRenamerKeepsOrChangesTheNamespace() throws Exception {
		Document document = parse("<abcd:Remark>a</abcd:Remark><abcd:Note>b</abcd:Note>");

		// Without further settings the element keeps its namespace and prefix, becoming
		// abcd:Notes.
		new ElementRenamer().process(document, settings("xpath", "//abcd:Remark", "newName", "Notes"));
		assertEquals("abcd:Notes", document.getElementsByTagNameNS(ABCD, "Notes").item(0).getNodeName());

		// With useOldNamespace false, the new namespace and prefix give o:Comment.
		new ElementRenamer().process(document, settings("xpath", "//abcd:Note", "newName", "Comment",
				"useOldNamespace", "false", "newNamespace", "urn:other", "newNamespacePrefix", "o"));
		assertEquals("o:Comment", document.getElementsByTagNameNS("urn:other", "Comment").item(0).getNodeName());
	}

	@Test
	public void elementRenamerIsSkippedWithoutNewName() throws Exception {
		Document document = parse("<abcd:Remark>a</abcd:Remark>");

		// Without newName the module is skipped, returns no document and leaves the Remark in
		// place.
		ModuleReturnItem result = new ElementRenamer().process(document, settings("xpath", "//abcd:Remark"));

		assertTrue(result.isSkipped());
		assertNull(result.getDom());
		assertEquals("No NewName is given!", result.getMessages().get(0).getMessage());
		assertEquals(1, document.getElementsByTagNameNS(ABCD, "Remark").getLength());
	}

	@Test
	public void emptyElementDeleterKeepsElementsWithOtherAttributes() throws Exception {
		// A holds only whitespace and a language attribute, B has another attribute, C is empty
		// and D has text.
		Document document = parse("<abcd:Unit><abcd:A language=\"en\"> </abcd:A><abcd:B type=\"t\"/>"
				+ "<abcd:C/><abcd:D>text</abcd:D></abcd:Unit>");

		ModuleReturnItem result = new EmptyElementDeleter().process(document, settings());

		// A and C are removed, so the count is 2; B's attribute and D's text keep them.
		assertEquals(2, result.getInfoCount());
		assertEquals(0, document.getElementsByTagNameNS(ABCD, "A").getLength());
		assertEquals(1, document.getElementsByTagNameNS(ABCD, "B").getLength());
		assertEquals(0, document.getElementsByTagNameNS(ABCD, "C").getLength());
		assertEquals(1, document.getElementsByTagNameNS(ABCD, "D").getLength());
	}

	@Test
	public void dateCorrectorAddsAnISODateFromTheDateText() throws Exception {
		Document document = parse("<abcd:Date><abcd:DateText>13.05.1999</abcd:DateText></abcd:Date>");

		ModuleReturnItem result = new ABCDDateCorrector().process(document, settings());

		// The module returns the same document it changed, not a copy.
		assertSame(document, result.getDom());
		// Looked up by qualified name, so the new element carries the abcd prefix and the ABCD
		// namespace; "13.05.1999" is read as day, month, year.
		assertEquals("1999-05-13", document.getElementsByTagName("abcd:ISODateTimeBegin").item(0).getTextContent());
		assertEquals(ABCD, document.getElementsByTagName("abcd:ISODateTimeBegin").item(0).getNamespaceURI());
	}

	@Test
	public void dateCorrectorMovesANonISODateIntoDateText() throws Exception {
		Document document = parse("<abcd:DateTime><abcd:ISODateTimeBegin>13.05.1999</abcd:ISODateTimeBegin></abcd:DateTime>");

		new ABCDDateCorrector().process(document, settings());

		// A value in ISODateTimeBegin that is not ISO moves into DateText, and the parsed date
		// takes its place.
		assertEquals("13.05.1999", text(document, "DateText"));
		assertEquals("1999-05-13", document.getElementsByTagName("abcd:ISODateTimeBegin").item(0).getTextContent());
	}
}
