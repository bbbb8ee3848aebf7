/*
 * Calls RebindModule's functions through ExistShell.call, which looks each one up by name and
 * arity. Before each test a fresh database folder is created, the report collection is made and a
 * configuration is stored that runs ElementDeleter on abcd:Remark and then DummyModule.
 * startCorrection runs in the background, so the correction test polls isCorrectionRunning before
 * reading the report and the corrected document. The error tests catch the XPathException and
 * compare its error code by identity.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bratavia.rebind.exist.module.ReBiNDErrorCode;
import org.exist.collections.Collection;
import org.exist.dom.DocumentImpl;
import org.exist.dom.NodeProxy;
import org.exist.xmldb.XmldbURI;
import org.exist.xquery.ErrorCodes;
import org.exist.xquery.XPathException;
import org.exist.xquery.value.StringValue;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls RebindModule's functions as ExistShell resolves them, on a database in a temporary folder.
 */
public class RebindModuleTest {

	/**
	 * REPORTS must equal the correction-report-folder setting, as the getSetting test checks; the
	 * shell's main builds DATA's path from settings in the same way.
	 */
	static final String DATA = "/db/rebind/protected/sampleuser";
	static final String REPORTS = "/db/rebind/correction/report";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected ExistShell shell;
	protected NodeProxy config;

	@Before
	public void storeConfiguration() throws Exception {
		// @Before runs for every test, so each one gets its own empty database folder.
		shell = new ExistShell(folder.newFolder("exist-data"));
		// The report collection must exist before startCorrection; the last test shows nothing
		// starts without it.
		shell.collection(REPORTS);
		// Module names are full class names; the settings of a module element go to that module's
		// process.
		config = shell.store("/db/rebind/correction", write("config.xml", "<modules xmlns=\"http://rebind.example/modules\">"
				+ "<module name=\"org.bratavia.rebind.correction.modules.ElementDeleter\"><setting name=\"xpath\" value=\"//abcd:Remark\"/></module>"
				+ "<module name=\"org.bratavia.rebind.correction.modules.DummyModule\"/></modules>"));
	}

	/**
	 * Written as UTF-8 into the temporary root; store then uses the file name as the resource
	 * name.
	 */
	protected File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void isValidXPathCompilesTheExpression() throws Exception {
		assertEquals("true", shell.call("isvalidxpath", new StringValue("//Unit[1]")).getStringValue());
		// An unfinished predicate does not compile, giving "false" instead of an error.
		assertEquals("false", shell.call("isvalidxpath", new StringValue("//Unit[")).getStringValue());
	}

	@Test
	public void getSettingGivesTheValueOrTheEmptyString() throws Exception {
		assertEquals(REPORTS, shell.call("getSetting", new StringValue("correction-report-folder")).getStringValue());
		// An unknown setting gives the empty string, not an empty sequence.
		assertEquals("", shell.call("getSetting", new StringValue("no-such-setting")).getStringValue());
	}

	@Test
	public void startCorrectionStoresTheReportAndTheCorrectedDocument() throws Exception {
		NodeProxy document = shell.store(DATA, write("data.xml", "<abcd:DataSets xmlns:abcd=\"http://www.tdwg.org/schemas/abcd/2.06\">"
				+ "<abcd:Unit><abcd:UnitID>1</abcd:UnitID><abcd:Remark>old</abcd:Remark><abcd:LocalityText>Z\u00fcrich</abcd:LocalityText></abcd:Unit></abcd:DataSets>"));

		// The result is the name of the report resource inside REPORTS.
		String report = shell.call("startCorrection", document, config).getStringValue();
		// A 60 second deadline makes a correction that never ends fail the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 60000;
		// isCorrectionRunning returns a non-empty sequence while the document's correction still
		// runs.
		while (shell.call("isCorrectionRunning", document).getItemCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}

		// Fails here if the loop stopped only because the deadline passed.
		assertEquals(0, shell.call("isCorrectionRunning", document).getItemCount());
		String reportContent = shell.read(REPORTS, report);
		// The report names each module by its display name.
		assertTrue(reportContent.contains("name=\"Element Deleter\""));
		assertTrue(reportContent.contains("<finished"));
		String corrected = shell.read(DATA, "data.xml");
		assertTrue(corrected.contains("<abcd:UnitID>1</abcd:UnitID>"));
		// The Remark is gone, so ElementDeleter resolved the abcd prefix from the document.
		assertTrue(!corrected.contains("Remark"));
		assertTrue(corrected.contains("Z\u00fcrich"));
	}

	@Test
	public void startCorrectionRejectsMissingAndNonXMLDocuments() throws Exception {
		// A .txt file is stored as a binary resource, which startCorrection rejects with
		// RBCOEX0002.
		NodeProxy text = shell.store(DATA, write("data.txt", "not xml"));
		assertSame(ReBiNDErrorCode.RBCOEX0002, startCorrectionErrorCode(text, config));

		// Never stored, so the document is missing: RBCOEX0001.
		NodeProxy missing = new NodeProxy(new DocumentImpl(new Collection(new XmldbURI(DATA)), "missing.xml"));
		assertSame(ReBiNDErrorCode.RBCOEX0001, startCorrectionErrorCode(missing, config));

		NodeProxy document = shell.store(DATA, write("data.xml", "<DataSets/>"));
		NodeProxy missingConfig = new NodeProxy(new DocumentImpl(new Collection(new XmldbURI("/db/rebind/correction")), "missing.xml"));
		assertSame(ReBiNDErrorCode.RBCOEX0001, startCorrectionErrorCode(document, missingConfig));

		NodeProxy inMissingCollection = new NodeProxy(new DocumentImpl(new Collection(new XmldbURI("/db/rebind/protected/nobody")), "data.xml"));
		// A collection that was never created gives a Java error code rather than one of
		// ReBiNDErrorCode.
		assertTrue(startCorrectionErrorCode(inMissingCollection, config) instanceof ErrorCodes.JavaErrorCode);
	}

	@Test
	public void startCorrectionWithoutReportCollectionStartsNothing() throws Exception {
		NodeProxy document = shell.store(DATA, write("data.xml", "<DataSets/>"));
		// ExistShell.collection backs each collection with a folder under exist-data, so deleting
		// that folder removes the report collection.
		assertTrue(new File(folder.getRoot(), "exist-data" + REPORTS).delete());

		// Without the report collection startCorrection returns an empty sequence and starts no
		// correction.
		assertEquals(0, shell.call("startCorrection", document, config).getItemCount());
		assertEquals(0, shell.call("isCorrectionRunning", document).getItemCount());
	}

	protected ErrorCodes.ErrorCode startCorrectionErrorCode(NodeProxy document, NodeProxy config) throws Exception {
		try {
			shell.call("startCorrection", document, config);
		} catch (XPathException e) {
			return e.getErrorCode();
		}
		fail("no XPathException");
		// fail always throws; this return only satisfies the compiler.
		return null;
	}
}
