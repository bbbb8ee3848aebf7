/*
 * Runs CorrectionManager on files in a temporary folder with a reporter that keeps only the final
 * report, then checks the corrected file, the parsed report and which numbered files remain. The
 * input is data-0.xml and, as the tests show, each module writes the next numbered file, with
 * data-final.xml holding the result. With debug every numbered file stays; without it only the
 * newest numbered file and data-final.xml remain. An input that cannot be parsed still ends with
 * one final report.
 */
package org.bratavia.rebind.correction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CorrectionManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Named data-0.xml because numbering starts at 0. Of the two country codes, exactly one makes
	 * the country code checker warn.
	 */
	protected File writeDocument() throws Exception {
		File document = new File(folder.getRoot(), "data-0.xml");
		String xml = "<abcd:DataSets xmlns:abcd=\"http://www.tdwg.org/schemas/abcd/2.06\"><abcd:Unit>"
				+ "<abcd:UnitID>M\u00fcller 17</abcd:UnitID><abcd:LocalityText>Berlin, Dahlem</abcd:LocalityText><abcd:Remark>old</abcd:Remark>"
				+ "<abcd:ISO3166Code>DE</abcd:ISO3166Code><abcd:ISO3166Code>DX</abcd:ISO3166Code></abcd:Unit></abcd:DataSets>";
		Files.write(document.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return document;
	}

	/**
	 * Starts a correction as TestShell does and returns the final report.
	 */
	protected Document correct(File document, String modules, boolean debug) throws Exception {
		// The debug setting follows the modules and decides which intermediate files are kept.
		String config = "<modules xmlns=\"http://rebind.example/modules\" name=\"Test\">" + modules
				+ "<setting name=\"debug\" value=\"" + debug + "\"/></modules>";
		// Capacity one: add on a full queue throws, so only the single final report can be stored.
		final BlockingQueue<String> finalReport = new ArrayBlockingQueue<String>(1);
		CorrectionReporter reporter = new CorrectionReporter() {
			// Called for intermediate and final reports; only the final one is kept.
			public void storeReport(String report, StorageLocation reportFileResource, boolean isFinal) {
				if (isFinal) {
					finalReport.add(report);
				}
			}

			public void storeCorrectedFile(File correctedFile, StorageLocation dataFileResource) {
			}
		};
		CorrectionManager.getInstance().startCorrection(document, document.getAbsolutePath(), config, reporter,
				new FileStorageLocation(new File("/db/rebind/correction", "config.xml")),
				new FileStorageLocation(new File("/db/rebind/protected/user", document.getName())));
		// The report may come from another thread, so poll waits up to 60 seconds; null means none
		// came and the test fails.
		String report = finalReport.poll(60, TimeUnit.SECONDS);
		assertNotNull(report);
		// Parsed without namespace awareness, so elements are found by their plain names.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(report)));
	}

	@Test
	public void runsEveryModuleOfTheConfiguration() throws Exception {
		File document = writeDocument();
		// Four modules, the last naming a class that does not exist.
		Document report = correct(document,
				"<module name=\"org.bratavia.rebind.correction.modules.ElementTextReplacer\">"
				+ "<setting name=\"address\" value=\"abcd:LocalityText\"/><setting name=\"key\" value=\"Dahlem\"/>"
				+ "<setting name=\"value\" value=\"Botanic Garden\"/></module>"
				+ "<module name=\"org.bratavia.rebind.correction.modules.ElementDeleter\">"
				+ "<setting name=\"xpath\" value=\"//abcd:Remark\"/></module>"
				+ "<module name=\"org.bratavia.rebind.correction.modules.SimpleCountryCodeChecker\"/>"
				+ "<module name=\"org.bratavia.rebind.correction.modules.NoSuchModule\"/>", true);

		String corrected = new String(Files.readAllBytes(new File(folder.getRoot(), "data-final.xml").toPath()), StandardCharsets.UTF_8);
		// Only the key inside the text is replaced: "Berlin, Dahlem" becomes "Berlin, Botanic
		// Garden".
		assertTrue(corrected.contains("Berlin, Botanic Garden"));
		// written in UTF-8, as its declaration says, whatever the platform's charset
		assertTrue(corrected.contains("M\u00fcller 17"));
		assertFalse(corrected.contains("Remark"));

		NodeList modules = report.getElementsByTagName("module");
		// One module element per configured module, the missing class included.
		assertEquals(4, modules.getLength());
		// One element changed, so the replacer reports one info.
		assertEquals("1", ((Element) modules.item(0)).getAttribute("info"));
		assertEquals("1", ((Element) modules.item(2)).getAttribute("warning"));
		Element unknown = (Element) modules.item(3);
		// The missing class is skipped, and the report carries the message why.
		assertEquals("true", unknown.getAttribute("skipped"));
		assertEquals("Could not find Module: org.bratavia.rebind.correction.modules.NoSuchModule", unknown.getTextContent().trim());
		assertEquals(1, report.getElementsByTagName("finished").getLength());

		// debug keeps the input and every numbered file
		for (int i = 0; i <= 3; i++) {
			assertTrue(new File(folder.getRoot(), "data-" + i + ".xml").exists());
		}
	}

	@Test
	public void withoutDebugKeepsOnlyTheNewestFile() throws Exception {
		File document = writeDocument();
		correct(document, "<module name=\"org.bratavia.rebind.correction.modules.DummyModule\"/>"
				+ "<module name=\"org.bratavia.rebind.correction.modules.DummyModule\"/>", false);

		// Without debug even the input data-0.xml is deleted.
		assertFalse(document.exists());
		assertFalse(new File(folder.getRoot(), "data-1.xml").exists());
		assertTrue(new File(folder.getRoot(), "data-2.xml").exists());
		assertTrue(new File(folder.getRoot(), "data-final.xml").exists());
	}

	@Test
	public void anErrorEndsTheCorrectionWithAFinalReport() throws Exception {
		File document = new File(folder.getRoot(), "broken-0.xml");
		Files.write(document.toPath(), "<DataSets>".getBytes(StandardCharsets.UTF_8));

		Document report = correct(document, "<module name=\"org.bratavia.rebind.correction.modules.DummyModule\"/>", false);

		// The unclosed root cannot be parsed, giving one error element while the report is still
		// finished.
		assertEquals(1, report.getElementsByTagName("error").getLength());
		assertEquals(1, report.getElementsByTagName("finished").getLength());
	}

	@Test
	public void fileStorageLocationsWithoutFolderAreEqual() {
		// Equality goes by the file's path, so a bare name differs from the same name under a
		// folder.
		assertTrue(new FileStorageLocation(new File("data.xml")).equals(new FileStorageLocation(new File("data.xml"))));
		assertFalse(new FileStorageLocation(new File("data.xml")).equals(new FileStorageLocation(new File("/db/data.xml"))));
	}

	@Test
	public void exportFileLiesInANewFolderOfDataAndConfigName() {
		// Only the two paths' names matter here; the export folder is created by this call.
		File exportFile = CorrectionManager.getInstance().getExportFilePath("/db/rebind/protected/user/data.xml", "/db/rebind/correction/cfg.xml");

		assertEquals("data-0.xml", exportFile.getName());
		assertTrue(exportFile.getParentFile().isDirectory());
		// The folder name ends with the data file name with its extension and the configuration
		// name without ".xml"; the file inside restarts numbering at data-0.xml.
		assertTrue(exportFile.getParentFile().getName().endsWith("_data.xml_cfg"));
	}
}
