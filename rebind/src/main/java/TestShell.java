/*
 * Runs one correction from the command line: the constructor picks an input document and a module
 * configuration, then hands both to the CorrectionManager singleton, which processes them on its
 * own thread. The shell is also the reporter, so each report the run sends is printed to standard
 * output, while the corrected file it is handed is not kept anywhere else.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.bratavia.rebind.correction.CorrectionManager;
import org.bratavia.rebind.correction.CorrectionReporter;
import org.bratavia.rebind.correction.FileStorageLocation;
import org.bratavia.rebind.correction.StorageLocation;

public class TestShell implements CorrectionReporter {
	/**
	 * The constructor overwrites this path before it is used, so only the path assigned there is
	 * corrected.
	 */
	File document = new File("C:\\Users\\jdoe\\eXist-2.0\\rebind-correction-data\\2012-04-11_Correction_Test\\herbar_uncorrected_partial_10.xml");
	String configFileContent;
	public TestShell() {
		document = new File("C:\\Users\\jdoe\\eXist-2.0\\rebind-correction-data\\2012-05-10T12.12.52.919_export.xml_correc\\export-0.xml");
		// Fallback configuration, kept only when the configuration file below cannot be opened or
		// is empty; its top-level debug=true keeps the intermediate step files.
		configFileContent = 
				"<modules xmlns=\"http://rebind.example/modules\" name=\"Default Config\">\n" +
				"\t<module name=\"org.bratavia.rebind.correction.modules.DummyModule\">\n" + 
				"\t\t<setting name=\"regex\" value=\"&lt;abcd:DateTime&gt;(\\d+)&lt;abcd:DateText&gt;(\\d+)&lt;/abcd:DateText&gt;\"/>\n" + 
				"\t\t<setting name=\"replace\" value=\"&lt;abcd:DateTime&gt;&lt;abcd:DateText&gt;$2&lt;abcd:DateText&gt;\"/>\n" +
				"\t</module>\n" +
				"\t<module name=\"org.bratavia.rebind.correction.modules.DummyModule\">\n" + 
				"\t\t<setting name=\"search\" value=\"abcd:language\"/>\n" + 
				"\t\t<setting name=\"replace\" value=\"language\"/>\n" +
				"\t</module>\n" +
				"\t<module name=\"org.bratavia.rebind.correction.modules.DummyModule\"/>\n" +
				"\t<setting name=\"debug\" value=\"true\"/>\n" +
				"</modules>";
		
		File configFile = new File("C:\\Users\\jdoe\\eXist-2.0\\rebind-correction-data\\correctionTest-config.xml");	
		// Only this second configuration path is read; the one above is replaced at once.
		configFile = new File("C:\\Users\\jdoe\\eXist-2.0\\rebind-correction-data\\correctionTest2-config.xml");	
		try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
			
			String line = reader.readLine();
			// The file replaces the fallback only if it has a first line; each line is prefixed
			// with a newline, so the content read always starts with one.
			if (line != null) 
				configFileContent = "";
			while (line != null) {
				configFileContent += "\n" + line;
				line = reader.readLine(); 
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		CorrectionManager correctionManager = CorrectionManager.getInstance();
		
		// Only the file names are reused; the parent folders form the locations handed back to the
		// reporter with each report and with the final file.
		File reportFile = new File("/db/rebind/correction", configFile.getName());
		File dataFile = new File("/db/rebind/protected/sampleuser", document.getName());
		// Returns as soon as the worker thread has started; the document's absolute path becomes
		// the thread name that isCorrectionRunning compares against.
		correctionManager.startCorrection(document, document.getAbsolutePath(), configFileContent, this, new FileStorageLocation(reportFile), new FileStorageLocation(dataFile));
	}

	public static void main(String[] args) {
		// The JVM keeps running until the correction thread started by the constructor ends.
		new TestShell();
		
	}

	@Override
	public void storeReport(String reportXML,
			StorageLocation reportFileLocation, boolean finalCall) {
		// Called at the start, after each processed module and once more with finalCall true, so
		// the growing report is printed several times.
		System.out.println(reportXML);
		
	}

	/**
	 * The corrected file is ignored and stays where the run wrote it, next to the input document.
	 */
	@Override
	public void storeCorrectedFile(File correctedXMLFile,
			StorageLocation dataFileLocation) {
		
	}


}
