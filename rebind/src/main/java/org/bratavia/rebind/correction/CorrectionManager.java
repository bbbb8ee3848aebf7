/*
 * Runs correction pipelines on XML documents in background threads. startCorrection wraps a
 * ModuleManager in a named thread, and its run method parses the document and the module
 * configuration, applies each configured Module to the DOM in order, writes each successful step
 * to a numbered file beside the input and ends with a "-final" file. After each module that runs
 * through, the whole report document, which grows by one module element at a time, goes to the
 * CorrectionReporter; the last call is marked final. The single CorrectionManager keeps the
 * started threads so isCorrectionRunning can tell whether a document is still being processed.
 */
package org.bratavia.rebind.correction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bratavia.rebind.correction.modules.ABCDDateCorrector;
import org.bratavia.rebind.correction.modules.DummyModule;
import org.bratavia.rebind.correction.modules.ElementDeleter;
import org.bratavia.rebind.correction.modules.ElementRenamer;
import org.bratavia.rebind.correction.modules.ElementTextReplacer;
import org.bratavia.rebind.correction.modules.EmptyElementDeleter;
import org.bratavia.rebind.correction.modules.Module;
import org.bratavia.rebind.correction.modules.SimpleCountryCodeChecker;
import org.bratavia.rebind.general.SettingsManager;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance per JVM, created by getInstance; it owns the list of correction threads started
 * through it.
 */
public class CorrectionManager {
	private static CorrectionManager self;
	/**
	 * Threads started by startCorrection; finished ones stay in the list until isCorrectionRunning
	 * prunes them.
	 */
	protected Vector<ModuleManagerThread> threadList;
	/**
	 * Returns a file into which a corrected file should be exported.
	 * A new folder "exportFolder/date_dataFileName_configFileName" is created; the returned file inside it is named "dataFileName-0.xml".
	 *  
	 * @param documentPath
	 * @param configPath the path to a file that holds xml used by all Module (and the ModuleManager) for configuration
	 * @return the export file, or null if the folder could not be created or is not writable
	 */
	public File getExportFilePath(String documentPath, String configPath) {
		String exportFolder = SettingsManager.getInstance().getSetting("correction-export-folder");
		
		// Millisecond timestamp with dots where the report's ISO format has colons, since ':' is
		// not allowed in Windows file names.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss.SSS", Locale.getDefault());
		String date = df.format(new Date());
		String dataFile = documentPath.substring(documentPath.lastIndexOf('/')+1);//If the last character is '/', it returns the empty string;  otherwise it returns the substring after the last '/'
		// A file name without '.' is kept whole.
		String dataFileWithoutExtension = dataFile.lastIndexOf('.') == -1 ? dataFile : dataFile.substring(0, dataFile.lastIndexOf('.'));
		String configFile = configPath.substring(configPath.lastIndexOf('/')+1);
		String configFileWithoutExtension = configFile.lastIndexOf('.') == -1 ? configFile : configFile.substring(0, configFile.lastIndexOf('.'));
		
		// The folder name keeps the data file's extension while the returned file drops it, e.g.
		// "/data/herbar.xml" with config "/cfg/test.xml" gives folder
		// "<export>/<timestamp>_herbar.xml_test" and file "herbar-0.xml".
		File correctionFolder = new File(exportFolder+"/"+date+"_"+dataFile+"_"+configFileWithoutExtension);
		// mkdirs also returns false when the folder already exists, so an existing folder yields
		// null just like a failed creation.
		if(correctionFolder.mkdirs()) {
			if(correctionFolder.canWrite()==false) {
				System.out.println("could not create director(y/ies): " + correctionFolder + "/"+dataFileWithoutExtension+"-0.xml");
				return null;
			}
		} else {
			System.out.println("could not create director(y/ies): " + correctionFolder + "/"+dataFileWithoutExtension+"-0.xml");
			return null;
		}
		// ModuleManager strips this "-0" suffix again, so the steps of a correction on this file
		// are numbered "-1", "-2" and so on.
		return new File(correctionFolder, dataFileWithoutExtension+"-0.xml");
	}
	
	/**
	 * Creates the configured export folder if it is absent; the result of mkdirs is not checked.
	 */
	private CorrectionManager() {
		String exportFolderPath = SettingsManager.getInstance().getSetting("correction-export-folder");
		
		File exportFolder = new File(exportFolderPath);
		if(exportFolder.exists() == false)
		{
			exportFolder.mkdirs();
		}
		threadList = new Vector<ModuleManagerThread>();
	}
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static CorrectionManager getInstance() {
		if (self == null)
			self = new CorrectionManager();
		return self;
	}
	
	/**
	 * 
	 * @param documentPath
	 * @return if a correction thread for the document is running, the name of its report file location. Otherwise it returns null.
	 */
	public String isCorrectionRunning(String documentPath) {
		Vector<ModuleManagerThread> threadsToBeRemoved = new Vector<ModuleManagerThread>();
		String currentCorrectionName = null;
		// Iterates over a copy, as startCorrection may add a thread meanwhile.
		for(ModuleManagerThread thread : new Vector<ModuleManagerThread>(threadList)) {
			// Finished threads are pruned here, the only place where threads leave threadList.
			if (thread.isAlive() == false) {
				threadsToBeRemoved.add(thread);
			} else {
				 // Thread names are the id given to startCorrection; if several live threads share
				 // it, the last one in the list decides the result.
				 if (thread.getName().equals(documentPath)) {
					 currentCorrectionName = thread.getModuleManager().getReportFileLocation().getName();
				 }
			}
		}
		for(Thread thread : threadsToBeRemoved) {
			threadList.remove(thread);
		}
		return currentCorrectionName;
	}
	
	public void startCorrection(File document, String id, String configFileContent, CorrectionReporter reporter, StorageLocation reportFileResource, StorageLocation dataFileResource) {
		ModuleManager runnalbe = new ModuleManager(document, configFileContent, reporter, reportFileResource, dataFileResource);
		ModuleManagerThread thread = new ModuleManagerThread(runnalbe,id);
		// The thread starts before it is listed, so it may already be running, or even finished,
		// when isCorrectionRunning first sees it.
		thread.start();
		threadList.add(thread);

	}

	/**
	 * Thread that keeps its ModuleManager reachable, because Thread offers no access to its
	 * Runnable.
	 */
	public class ModuleManagerThread extends Thread
	{
		protected ModuleManager moduleManager;
		public ModuleManagerThread(ModuleManager runnable, String name) {
			super(runnable, name);
			moduleManager = runnable;
		}
		public ModuleManager getModuleManager()
		{
			return moduleManager;
		}
		
	}
	
	/**
	 * Holds one correction run's inputs and its growing report; the constructor prepares file
	 * names and sends the first report, and run does the processing on the thread.
	 */
	public class ModuleManager implements Runnable
	{
		protected File document;
		protected String configFileContent;
		protected CorrectionReporter reporter;
		protected StorageLocation reportFileResource;
		protected StorageLocation dataFileResource;
		/**
		 * Registry of usable modules keyed by fully qualified class name; a configuration module's
		 * name attribute must match one of these keys exactly, or it is reported as not found.
		 */
		protected Map<String, Class<? extends Module>> modules;
		/**
		 * Resolves every prefix, "mod" included, to the modules namespace, so the "mod:" XPath
		 * steps match the configuration's elements.
		 */
		protected NamespaceContext correctionNamespaceContext;
		/**
		 * Report DOM with a root <correction> element that collects <module> children for the
		 * configured modules, then <finished> or <error>.
		 */
		protected Document reportDoc;
		protected DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
		/**
		 * Input name without its extension and without a trailing "-0" or "_0"; the step files are
		 * numbered from it.
		 */
		protected String documentFileNameBase;
		protected String documentFileNameExtension;
		public ModuleManager(File document, String configFileContent, CorrectionReporter reporter,
				StorageLocation reportFileResource, StorageLocation dataFileResource) {
			this.document = document;
			this.configFileContent = configFileContent;
			this.reporter = reporter;
			this.reportFileResource = reportFileResource;
			this.dataFileResource = dataFileResource;
			modules= new HashMap<String, Class<? extends Module>>();
			modules.put(DummyModule.class.getName(), DummyModule.class);
			modules.put(ElementTextReplacer.class.getName(), ElementTextReplacer.class);
			modules.put(ElementDeleter.class.getName(), ElementDeleter.class);
			modules.put(EmptyElementDeleter.class.getName(), EmptyElementDeleter.class);
			modules.put(ElementRenamer.class.getName(), ElementRenamer.class);
			modules.put(ABCDDateCorrector.class.getName(),ABCDDateCorrector.class);
			modules.put(SimpleCountryCodeChecker.class.getName(), SimpleCountryCodeChecker.class);
			
			correctionNamespaceContext = new NamespaceContext() {
				
				@Override
				public Iterator getPrefixes(String namespaceURI) {
					return null;
				}
				
				@Override
				public String getPrefix(String namespaceURI) {
					return null;
				}
				
				@Override
				public String getNamespaceURI(String prefix) {
					// TODO can this be made outside of the class?
					return "http://rebind.example/modules";
				}
			};
			
			int lastDotPos = document.getName().lastIndexOf(".");
			if (lastDotPos != -1) {
				
				
				documentFileNameBase = document.getName().substring(0, lastDotPos);
				// E.g. "export-0.xml" gives base "export" and extension ".xml", so step files
				// become "export-1.xml", "export-2.xml" and so on, while "herbar.xml" keeps base
				// "herbar".
				documentFileNameBase = documentFileNameBase.replaceAll("[-_]0$", "");
				documentFileNameExtension = document.getName().substring(lastDotPos);
			}
			else {
				documentFileNameBase = document.getName();
				documentFileNameBase = documentFileNameBase.replaceAll("[-_]0$", "");
				documentFileNameExtension = "";
			}
			
			
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		      
		     
			try {
				DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
				// The first report holds only the root with its target, configuration and begin
				// attributes, and it is sent as non-final right away.
				reportDoc = docBuilder.newDocument();
				Element root = reportDoc.createElement("correction");
				root.setAttribute("xmlns", "http://rebind.example/code/correction-report");
				root.setAttribute("target", dataFileResource.getLocation() + '/' + dataFileResource.getName());
				root.setAttribute("configuration", reportFileResource.getName());
				
				root.setAttribute("begin", isoDateFormat.format(new Date()));
				reportDoc.appendChild(root);
				// transfromToString yields null if serialization fails, and that null is passed on
				// to the reporter as it is.
				String xmlString = transfromToString(reportDoc);
				reporter.storeReport(xmlString, reportFileResource, false);
	
			} catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				// Reports a final error document by hand because reportDoc could not be built.
				reporter.storeReport("" +
						"<correction " +
							"xmlns=\"http://rebind.example/code/correction-report\" " +
							"target=\"" +  dataFileResource.getLocation() + '/' + dataFileResource.getName() +"\" " +
							"configuration=\"" + reportFileResource.getName() + "\" " +
							"begin=\"" + isoDateFormat.format(new Date()) + "\">" +
								"<error>" + e.getMessage() + "</error>" +
								"<finished />" +
						"</correction>",
						reportFileResource, true);
				return;
			} catch (DOMException e) {
				// Same hand-built final report as above, here for a DOM error while building the
				// root.
				e.printStackTrace();
				reporter.storeReport("" +
						"<correction " +
							"xmlns=\"http://rebind.example/code/correction-report\" " +
							"target=\"" +  dataFileResource.getLocation() + '/' + dataFileResource.getName() +"\" " +
							"configuration=\"" + reportFileResource.getName() + "\" " +
							"begin=\"" + isoDateFormat.format(new Date()) + "\">" +
								"<error>" + e.getMessage() + "</error>" +
								"<finished />" +
						"</correction>",
						reportFileResource, true);
				return;
			}
		}
		
		/**
		 * Serializes the document through writeXML into a string; null signals a failed
		 * transformation.
		 */
		protected String transfromToString(Document reportDoc) {

	    	StringWriter sw = new StringWriter();

			boolean success = writeXML(reportDoc, sw);
			if(success)
			{
				return sw.toString();
			}
			else
			{
				return null;
			}
		}


		/**
		 * Writes the DOM indented by four spaces and with an XML declaration; the caught
		 * transformer failures are printed and turned into false, so callers must check the
		 * result.
		 */
		protected boolean writeXML(Document reportDoc, Writer writer) {
			try {
				// Requests the JDK's internal XSLTC factory by class name instead of taking
				// whichever TransformerFactory the classpath provides.
				TransformerFactory transfac = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
				Transformer trans = transfac.newTransformer();
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				trans.setOutputProperty(OutputKeys.METHOD, "xml");
				trans.setOutputProperty(OutputKeys.INDENT, "yes");
				// Xalan-specific output property that sets the indent width; the standard INDENT
				// property only switches indenting on.
				trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				
				StreamResult result = new StreamResult(writer);
				DOMSource source = new DOMSource(reportDoc);
				trans.transform(source, result);
				return true;
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (TransformerFactoryConfigurationError e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			return false;
		}
	
		/**
		 * Applies the modules in configuration order; doc holds the current DOM, and
		 * latestDocument holds the last file on disk in a good state, which is reloaded after a
		 * skipped module.
		 */
		public void run() {

		      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		      File latestDocument = document;
		      try {
		    	  
			      // Namespace awareness is needed so the "mod:" XPath queries on the
			      // configuration, which the same builder parses, can match.
			      dbFactory.setNamespaceAware(true);
			      // external entities are not resolved
			      dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			      dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			      DocumentBuilder dBuilder;

					dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(document);
			  		// normalize merges adjacent text nodes, so modules see each run of text as one
			  		// node.
			  		doc.getDocumentElement().normalize();
			  	
			  		// The configuration comes from the string, not a file, and passes through the
			  		// same namespace-aware builder.
			  		Document config = dBuilder.parse(new InputSource(new StringReader(configFileContent)));
					
				
					// Only the debug flag is taken from these top-level settings here; the same
					// settings are read again for every module below.
					Map<String, String> processingSettings = getSettings(config, "/mod:modules/mod:setting");
	
					boolean isDebug=false;
					if (processingSettings.containsKey("debug")) {
						// Any value other than "true" (any case) leaves debug off; debug keeps the
						// step files and adds their names to the report.
						isDebug = Boolean.parseBoolean(processingSettings.get("debug")); 
					}
	
					XPath xpath = XPathFactory.newInstance().newXPath();
					xpath.setNamespaceContext(correctionNamespaceContext);
					NodeList moduleList  = (NodeList) xpath.evaluate("/mod:modules/mod:module", config, XPathConstants.NODESET);
					// The index i also numbers the step file, so numbers follow each module's
					// position in the configuration: if the second module is unknown, the third
					// still writes "-3", leaving a gap.
					for(int i=0; i<moduleList.getLength(); i++) {
						Node moduleItem = moduleList.item(i);
						// A module element without a name attribute throws NullPointerException
						// here, which ends the correction with an error report.
						String moduleName = moduleItem.getAttributes().getNamedItem("name").getNodeValue();
						if(modules.containsKey(moduleName)) {
							try {
								//create settings and instantiate Module
								Map<String, String> moduleSettings = getSettings(config, "/mod:modules/mod:setting");
								// Global settings are loaded first and the module's own settings
								// are put over them, so a module setting with the same name wins.
								moduleSettings.putAll(getSettings(moduleItem, "mod:setting"));
								// Needs an accessible no-argument constructor; failures end in the
								// InstantiationException and IllegalAccessException handlers
								// below.
								Module module = modules.get(moduleName).newInstance();
								long moduleStartTime = System.currentTimeMillis();
								System.out.println("Started Module: " + moduleName);
								//process module
								ModuleReturnItem result = module.process(doc, moduleSettings);
								
								//store report
								boolean wasSkipped = false;
								boolean wasSkippedDespiteReturnedDOM = false;
								String externalSkipMessage = "";
								// A null DOM, or one without child nodes, counts as skipped
								// whatever the module said; the extra message is added only when
								// the module did not claim to skip, and doc is reloaded from the
								// last written file, dropping any change the module made to it in
								// place.
								if(result.getDom()==null || result.getDom().getChildNodes().getLength()<=0) {
									wasSkipped = true;
									if (result.isSkipped() == false)
									{
										externalSkipMessage  = " (skipped by ModuleManager, because it did not return a proper DOM)";
									}
									//TODO shouldn't reload the document from disk, if there is no data
									doc = dBuilder.parse(latestDocument);
									doc.getDocumentElement().normalize();
								} else if(result.isSkipped()) {
									// A module that skips but still returns a DOM leaves doc as it
									// is and writes no step file.
									wasSkippedDespiteReturnedDOM = true;
								} else {
									// A successful module's DOM becomes the input of the next
									// module.
									doc = result.getDom();
								}
								
								File exportDocument = null;
								if(wasSkipped == false) {
									try {
										File previousLatestDocument = latestDocument;
										// E.g. base "export", extension ".xml" and i = 1 give
										// "export-2.xml" in the input document's folder.
										exportDocument = new File(document.getParent(),documentFileNameBase+"-"+(i+1)+documentFileNameExtension);
										
										try (Writer writer = new OutputStreamWriter(new FileOutputStream(exportDocument), StandardCharsets.UTF_8)) {
											if (writeXML(result.getDom(), writer) == false)
												throw new IOException("Could not write " + exportDocument.getName());
											
											writer.flush();
										}
										// latestDocument moves forward only once its file is written, so a failed
										// write leaves it at the last complete file.
										latestDocument = exportDocument;
										// Without debug only the newest step file is kept; on the
										// first written step the file deleted is the input
										// document itself, since latestDocument starts there.
										if(isDebug == false) {
											try {
												previousLatestDocument.delete();
											} catch (Exception e)
											{
												// a failed deletion is ignored
											}
										}
									} catch (Exception e) {
										// A failed write keeps doc as the module's result but
										// leaves latestDocument unchanged; the error text is added
										// to the report as an Error message.
										e.printStackTrace();
										externalSkipMessage = " (" + e.getMessage() + ")";
									}
									
								} else if (wasSkippedDespiteReturnedDOM == false && isDebug){
									// Debug only: a skipped module's DOM is still written to a
									// step file, and failures here go only to standard error.
									exportDocument = new File(document.getParent(),documentFileNameBase+"-"+(i+1)+documentFileNameExtension);
									try (Writer writer = new OutputStreamWriter(new FileOutputStream(exportDocument), StandardCharsets.UTF_8)) {
										
										writeXML(result.getDom(), writer);
										
										writer.flush();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								Element moduleNode = reportDoc.createElement("module");
								moduleNode.setAttribute("name", module.getName());
								moduleNode.setAttribute("error", result.getErrorCount() + "");
								moduleNode.setAttribute("warning", result.getWarningCount() + "");
								moduleNode.setAttribute("info", result.getInfoCount() + "");
								moduleNode.setAttribute("skipped", wasSkipped + "");
								// Whole seconds by integer division, e.g. 2500 ms gives "2".
								moduleNode.setAttribute("duration", (System.currentTimeMillis() - moduleStartTime)/1000 + "");
								// When debug is on and the module did not skip with a DOM, one of
								// the two write paths above has set exportDocument, so it is not
								// null here.
								if(isDebug && wasSkippedDespiteReturnedDOM==false) {
									moduleNode.setAttribute("file", exportDocument.getName());
								}
								// getFirstChild is the <correction> root, the only child ever
								// added to reportDoc.
								reportDoc.getFirstChild().appendChild(moduleNode);
								
								if(result.getMessages() != null) {
									List<Message> messages = result.getMessages();
									
									for (Message message : messages)
									{
										// Null messages are dropped and severity is optional, so a
										// <message> may lack its type attribute.
										if(message != null) {
											Element messageNode = reportDoc.createElement("message");
											if(message.getSeverity() != null) {
												messageNode.setAttribute("type", message.getSeverity().toString());
											}
											Text textNode = reportDoc.createTextNode(message.getMessage());
											moduleNode.appendChild(messageNode);
											messageNode.appendChild(textNode);
										}
									}
								}
								
								if (externalSkipMessage.equals("") == false) 
								{
									Element messageNode = reportDoc.createElement("message");
									messageNode.setAttribute("type", Severity.Error.toString());
									Text textNode = reportDoc.createTextNode(externalSkipMessage);
									moduleNode.appendChild(messageNode);
									messageNode.appendChild(textNode);
								}
								
								// The whole report so far is sent after each processed module,
								// each time as non-final.
								reporter.storeReport(transfromToString(reportDoc), reportFileResource, false);
							} catch (InstantiationException e) {
							
								// An unusable class is recorded as a skipped module with zero
								// counts, but no report is sent until a later module or the end of
								// the run.
								Element moduleNode = reportDoc.createElement("module");
								moduleNode.setAttribute("name", moduleName);
								moduleNode.setAttribute("error", "0");
								moduleNode.setAttribute("warning", "0");
								moduleNode.setAttribute("info", "0");
								moduleNode.setAttribute("skipped", "true");
								moduleNode.setAttribute("duration", "0");
								reportDoc.getFirstChild().appendChild(moduleNode);
								
							
								Element messageNode = reportDoc.createElement("message");
								messageNode.setAttribute("type", Severity.Error.toString());
								Text textNode = reportDoc.createTextNode("Could not instantiated the class for Module: " + moduleName+" (InstantiationException)");
								moduleNode.appendChild(messageNode);
								messageNode.appendChild(textNode);
								
								System.out.println("Could not instantiated the class for Module: " + moduleName+" (InstantiationException)");
								
								//STDOUT
								//TODO optional depending on debug flag
							} catch (IllegalAccessException e) {
								
								Element moduleNode = reportDoc.createElement("module");
								moduleNode.setAttribute("name", moduleName);
								moduleNode.setAttribute("error", "0");
								moduleNode.setAttribute("warning", "0");
								moduleNode.setAttribute("info", "0");
								moduleNode.setAttribute("skipped", "true");
								moduleNode.setAttribute("duration", "0");
								reportDoc.getFirstChild().appendChild(moduleNode);
								
								
								Element messageNode = reportDoc.createElement("message");
								messageNode.setAttribute("type", Severity.Error.toString());
								Text textNode = reportDoc.createTextNode("Could not instantiated the class for Module: " + moduleName+" (IllegalAccessException)");
								moduleNode.appendChild(messageNode);
								messageNode.appendChild(textNode);
								
								System.out.println("Could not instantiated the class for Module: " + moduleName+" (IllegalAccessException)");
								
								
								//STDOUT
								//TODO optional depending on debug flag
							} catch (DOMException e) {
								// A DOM error here leaves no <module> entry for this module, and
								// processing goes on with the next one.
								e.printStackTrace();
							}
							
						} else {
							// Names missing from the registry are reported as skipped with zero
							// counts, and processing goes on with the next module.
							Element moduleNode = reportDoc.createElement("module");
							moduleNode.setAttribute("name", moduleName);
							moduleNode.setAttribute("error", "0");
							moduleNode.setAttribute("warning", "0");
							moduleNode.setAttribute("info", "0");
							moduleNode.setAttribute("skipped", "true");
							moduleNode.setAttribute("duration", "0");
							reportDoc.getFirstChild().appendChild(moduleNode);
							
							
							Element messageNode = reportDoc.createElement("message");
							messageNode.setAttribute("type", Severity.Error.toString());
							Text textNode = reportDoc.createTextNode("Could not find Module: " + moduleName);
							moduleNode.appendChild(messageNode);
							messageNode.appendChild(textNode);
							
							System.out.println("Could not find Module: " + moduleName);
							
							//STDOUT
							//TODO optional depending on debug flag
						}
					}
					
					
					
					// Replaces the ending ".xml", e.g. "export-0.xml" gives "export-final.xml".
					File finalOutputFile = new File(document.getParent(),document.getName().replaceAll("([-_]0)?\\.xml$", "-final.xml"));
					try (Writer writer = new OutputStreamWriter(new FileOutputStream(finalOutputFile), StandardCharsets.UTF_8)) {
						// A failed write ends the correction with an error report, so no incomplete
						// file is stored.
						if (writeXML(doc, writer) == false)
							throw new IOException("Could not write " + finalOutputFile.getName());
						
						writer.flush();
					}
					
					// The corrected file is handed over before the closing report is assembled.
					reporter.storeCorrectedFile(finalOutputFile, dataFileResource);
					
					
					// <finished> carries the absolute path of the final file.
					Element finishNode = reportDoc.createElement("finished");
					finishNode.setAttribute("file", finalOutputFile.getAbsolutePath());
					reportDoc.getFirstChild().appendChild(finishNode);
					
					((Element)reportDoc.getFirstChild()).setAttribute("end", isoDateFormat.format(new Date()));
					
					// The only call with isFinal true on the normal path; an exception caught
					// below sends the final report with its error instead.
					reporter.storeReport(transfromToString(reportDoc), reportFileResource, true);
				} catch (SAXException e) {
					e.printStackTrace();
					storeErrorReport(e);
				} catch (IOException e) {
					e.printStackTrace();
					storeErrorReport(e);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					storeErrorReport(e);
				} catch (XPathExpressionException e) {
					e.printStackTrace();
					storeErrorReport(e);
				} catch (RuntimeException e) {
					// Catching RuntimeException too means an unchecked failure, in a module or
					// while building the report, still ends with a final report.
					e.printStackTrace();
					storeErrorReport(e);
				}	
		}

		/**
		 * Ends the report with the error that stopped the correction and sends it as the final report.
		 */
		protected void storeErrorReport(Exception e) {
			// e.getMessage() may be null, which leaves the <error> element empty.
			Element errorNode = reportDoc.createElement("error");
			errorNode.setTextContent(e.getMessage());
			reportDoc.getFirstChild().appendChild(errorNode);
			// <error> and <finished> come after any module entries already recorded, and the root
			// gets its end time as on the normal path.
			reportDoc.getFirstChild().appendChild(reportDoc.createElement("finished"));
			((Element)reportDoc.getFirstChild()).setAttribute("end", isoDateFormat.format(new Date()));
			reporter.storeReport(transfromToString(reportDoc), reportFileResource, true);
		}


		/**
		 * Collects the name and value attributes of the setting elements that xPath selects from
		 * the given node, so a relative path such as "mod:setting" looks only at that module's
		 * children. A repeated name keeps its last value, and a setting without a name or value
		 * attribute throws NullPointerException.
		 */
		protected Map<String, String> getSettings(Node moduleItem, String xPath) {
			try {
				XPath settingsXPath = XPathFactory.newInstance().newXPath();
				settingsXPath.setNamespaceContext(correctionNamespaceContext);
				NodeList settingsList = (NodeList) settingsXPath.evaluate(xPath, moduleItem, XPathConstants.NODESET);
				Map<String, String> settings = new HashMap<String,String>();
				
				for(int j=0; j<settingsList.getLength(); j++) {
					Node settingsItem = settingsList.item(j);
					settings.put(
							settingsItem.getAttributes().getNamedItem("name").getNodeValue(),
							settingsItem.getAttributes().getNamedItem("value").getNodeValue());
				}
				return settings;
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			// Reached only when the XPath expression fails.
			return null;
		}

		/**
		 * 
		 * @return the StorageLocation the report log is stored at
		 */
		public StorageLocation getReportFileLocation() {
			// isCorrectionRunning reads this to name the running correction.
			return reportFileResource;
		}
		
			
	}


}
