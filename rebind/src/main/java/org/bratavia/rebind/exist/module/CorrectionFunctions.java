/*
 * Exposes two XQuery functions that use a shared CorrectionManager. One returns the report name of
 * a correction already running for a stored document. The other starts a new correction: it
 * exports the document's serialized content to a file, creates an empty report resource in the
 * configured report collection, reads the configuration document as text and hands all of this to
 * the manager. The live XMLResource objects for the report and the data document are kept in
 * storageMap under their storage locations. The CorrectionReporter callbacks storeReport and
 * storeCorrectedFile then use those entries to write results back into the database.
 */
package org.bratavia.rebind.exist.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.OutputKeys;

import org.apache.log4j.Logger;
import org.bratavia.rebind.correction.CorrectionManager;
import org.bratavia.rebind.correction.CorrectionReporter;
import org.bratavia.rebind.correction.StorageLocation;
import org.bratavia.rebind.general.SettingsManager;
import org.exist.dom.DocumentImpl;
import org.exist.dom.NodeProxy;
import org.exist.dom.QName;
import org.exist.xmldb.EXistResource;
import org.exist.xmldb.LocalCollection;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.ErrorCodes;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.AnyURIValue;
import org.exist.xquery.value.FunctionParameterSequenceType;
import org.exist.xquery.value.FunctionReturnSequenceType;
import org.exist.xquery.value.Item;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class CorrectionFunctions extends BasicFunction implements
		CorrectionReporter {

	/** The Logger for this class. */
	private static final Logger logger = Logger
			.getLogger(CorrectionFunctions.class);

	/**
	 * Links each StorageLocation handed to the manager with the resource it names. startCorrection
	 * adds one report entry and one data entry. storeReport removes the report entry only on its
	 * final call, and storeCorrectedFile removes the data entry after its single write.
	 */
	protected Map<StorageLocation, XMLResource> storageMap = new HashMap<StorageLocation, XMLResource>();

	/**
	 * Index 0 is isCorrectionRunning and index 1 is startCorrection. RebindModule registers both
	 * with this class, and eval tells them apart by the local name of the signature it was built
	 * with.
	 */
	public final static FunctionSignature signature[] = new FunctionSignature[] {
			new FunctionSignature(
					new QName("isCorrectionRunning", RebindModule.NAMESPACE_URI,
							RebindModule.PREFIX),
					"Check if a correction is currently running for the selected document.",
					new SequenceType[] { new FunctionParameterSequenceType(
							"doc", Type.DOCUMENT, Cardinality.EXACTLY_ONE,
							"The document to be corrected.") },
					new FunctionReturnSequenceType(
							Type.STRING,
							Cardinality.ZERO_OR_ONE,
							"returns the name of the report file for the current correction, if there is one running, otherwise an empty set")),
			new FunctionSignature(
					new QName("startCorrection", RebindModule.NAMESPACE_URI,
							RebindModule.PREFIX),
					"Start the correction on the selected document with the correction configuration of the configuration file.",
					new SequenceType[] {
							new FunctionParameterSequenceType(
									"doc",
									Type.DOCUMENT,
									Cardinality.EXACTLY_ONE,
									"The document to be corrected."),
							new FunctionParameterSequenceType(
									"config",
									Type.DOCUMENT,
									Cardinality.EXACTLY_ONE,
									"The document for the correction configuration") },
					new FunctionReturnSequenceType(
							Type.STRING,
							Cardinality.ZERO_OR_ONE,
							"returns the name of the report file for the new correction. If something failed then an empty set is returned.")) };

	public CorrectionFunctions(XQueryContext context, FunctionSignature signature) {
		super(context, signature);
	}

	@Override
	public Sequence eval(Sequence[] args, Sequence contextSequence)
			throws XPathException {

		// Both functions share this eval, so the local name of the bound signature picks the
		// branch; a name matching neither returns the empty sequence.
		String functionName = getSignature().getName().getLocalName();
		ValueSequence result = new ValueSequence();

		// first argument: the document to be corrected
		Item documentNode = args[0].itemAt(0);
		// The cast requires the argument to be a document stored in the database and held as a
		// NodeProxy; its first document is the one checked and corrected.
		DocumentImpl document = ((NodeProxy) documentNode).getDocumentAt(0);
		// Binary resources are rejected with RBCOEX0002 before any manager call, for both
		// functions.
		if (document.getResourceType() != DocumentImpl.XML_FILE) {
			throw new XPathException(this, ReBiNDErrorCode.RBCOEX0002,
					"Document '" + document + "' is not an XML File");
		}

		// Get the correction manager instance
		CorrectionManager correctionManager = CorrectionManager.getInstance();

		if (functionName.equals("isCorrectionRunning")) {
			// Method "isCorrectionRunning"

			String reportFile = correctionManager.isCorrectionRunning(document
					.getBaseURI());

			// When no correction is running, the result is the empty sequence rather than an empty
			// string.
			if (reportFile != null) {
				result.add(new StringValue(reportFile));
			}

		} else if (functionName.equals("startCorrection")) {
			// Method "startCorrection"

			String reportFile = correctionManager.isCorrectionRunning(document
					.getBaseURI());
			// A correction already running for this document is not started twice. Its existing
			// report name is returned instead, and the configuration argument is never read.
			if (reportFile != null) {
				result.add(new StringValue(reportFile));
				return result;
			}

			// second argument: Configuration Data
			Item configNode = args[1].itemAt(0);
			DocumentImpl configDocument = ((NodeProxy) configNode)
					.getDocumentAt(0);
			if (configDocument.getResourceType() != DocumentImpl.XML_FILE) {
				throw new XPathException(this, ReBiNDErrorCode.RBCOEX0002,
						"Config Document '" + configDocument
								+ "' is not an XML File");
			}

			// read import data from selected file
			String collectionPath = document.getURI().toString();
			String documentName = document.getFileURI().toString();
			// Cuts "/" plus the file name from the document URI to get its collection path. For
			// "/db/projects/alpha/data.xml" the name "data.xml" has length 8, so 9 characters are
			// cut, leaving "/db/projects/alpha", whose last segment "alpha" becomes projectName.
			collectionPath = collectionPath.substring(0, collectionPath.length()
					- (documentName.length() + 1));
			String projectName = collectionPath.substring(collectionPath
					.lastIndexOf('/') + 1);

			// The manager derives the export location from both the document URI and the
			// configuration URI.
			File exportFile = correctionManager.getExportFilePath(document
					.getBaseURI(), configDocument.getBaseURI());
			Collection projectCollection = null;
			XMLResource dataResource = null;
			BufferedWriter out = null;
			// Set only after a complete export. Only then does the project collection stay open,
			// because dataResource, which is later written back through its parent collection, was
			// loaded from it.
			boolean exported = false;
			try {

				// Load project collection
				projectCollection = new LocalCollection(context.getSubject(),
						context.getBroker().getBrokerPool(),
						new AnyURIValue(collectionPath).toXmldbURI(), context
								.getAccessContext());
				// Asks for indented serialization of content read through this collection.
				projectCollection.setProperty(OutputKeys.INDENT, "yes");

				// Load the data file and write it to the export file
				dataResource = (XMLResource) projectCollection
						.getResource(documentName);
				// A missing resource raises RBCOEX0001, with the collection's resource list
				// appended to the message.
				if (dataResource == null) {
					throw new XPathException(this,
							ReBiNDErrorCode.RBCOEX0001, "Document '" + document
									+ "' not found in collection '"
									+ collectionPath + "'."
									+ projectCollection.listResources());
				}

				// Creates missing parent directories so the FileOutputStream can open the export
				// path; a path with no parent is resolved against the working directory.
				if (exportFile.getParent() != null)
					new File(exportFile.getParent()).mkdirs();

				// The content is written as UTF-8 regardless of the platform default charset.
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_8));
				out.write(dataResource.getContent().toString());
				out.flush();
				exported = true;

			} catch (XMLDBException e) {
				// Database and file errors both become XPathExceptions wrapping the Java
				// exception. The finally block still runs, closing the writer and, when the export
				// did not finish, the project collection.
				throw new XPathException(this, new ErrorCodes.JavaErrorCode(e),
						"Problem reading document '" + document + "'");

			} catch (IOException e) {
				throw new XPathException(this, new ErrorCodes.JavaErrorCode(e),
						"Problem writing to export file: '" + exportFile + "'");

			} finally {
				if (out != null)
					try {
						// A failure while closing the writer is only printed, so it never replaces
						// an exception already being thrown.
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				// the correction does not start, so the project collection is closed here
				if (exported == false && projectCollection != null)
					try {
						projectCollection.close();
					} catch (XMLDBException e) {
						e.printStackTrace();
					}
			}

			// create correction report
			Collection reportCollection = null;
			XMLResource reportResource = null;

			// create the name of the new report file
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss.SSS",
					Locale.getDefault());
			// The pattern uses dots instead of colons between hour, minute and second and keeps
			// milliseconds, so reports started in different milliseconds get different names.
			String date = df.format(new Date());

			try {

				// The report collection comes from the "correction-report-folder" setting, whose
				// value is used as the collection URI exactly as stored.
				String reportCollectionPath = SettingsManager.getInstance()
						.getSetting("correction-report-folder");

				// create the new report file
				reportCollection = new LocalCollection(context.getSubject(),
						context.getBroker().getBrokerPool(),
						new AnyURIValue(reportCollectionPath).toXmldbURI(),
						context.getAccessContext());
				
				reportCollection.setProperty(OutputKeys.INDENT, "yes");
				
				// Joins the timestamp, the project collection name and the document name with
				// underscores; for the example above, the name is the timestamp followed by
				// "_alpha_data.xml".
				String reportFileName = date + "_"
						+ projectName + "_" + documentName;
				reportResource = (XMLResource) reportCollection
						.createResource(reportFileName, "XMLResource");
				// The report starts as an empty correction element in the report namespace;
				// storeReport later replaces this whole content.
				reportResource
						.setContent("<correction xmlns=\"http://rebind.bratavia.org/code/correction-report\"></correction>");
				// Storing now makes the report exist before the correction runs, so its name can
				// be returned immediately.
				reportCollection.storeResource(reportResource);

				// store the report name
				result.add(new StringValue(reportFileName));

			} catch (XMLDBException e) {
				// If the report cannot be created, the empty sequence is returned and no
				// correction is started.
				e.printStackTrace();
				// the correction is not started and an empty set is returned
				return result;

			} catch (XPathException e) {
				// An XPathException, for example from converting the setting value into a URI, is
				// handled the same way.
				e.printStackTrace();
				return result;

			}

			// The configuration is passed on as serialized text; an error reading it is raised.
			String configurationData = getConfigFileContent((NodeProxy) configNode);

			// create storage locations
			XMLdbStorageLocation reportStorageLocation = new XMLdbStorageLocation(
					reportResource);
			// The data location is derived from the same resource object whose parent collection
			// stayed open after the export.
			XMLdbStorageLocation dataStorageLocation = new XMLdbStorageLocation(
					dataResource);

			// put resources in map
			this.storageMap.put(reportStorageLocation, reportResource);
			// Both entries are registered before startCorrection is called, so a callback arriving
			// at any point after the start finds them. storeReport and storeCorrectedFile drop any
			// location missing from the map.
			this.storageMap.put(dataStorageLocation, dataResource);

			// start the correction
			correctionManager.startCorrection(exportFile, document.getBaseURI(),
					configurationData, this,
					reportStorageLocation, dataStorageLocation);

		}

		// For startCorrection this holds the new report name; for isCorrectionRunning it holds the
		// running report's name or nothing.
		return result;

	}

	/**
	 * 
	 * This method reads the content of the configuration file.
	 * 
	 */
	protected String getConfigFileContent(NodeProxy node) throws XPathException {
		// Load the current configuration file and extract the contents
		Collection col = null;
		XMLResource res = null;
		// Reads the serialized content of the configuration document; database and lookup errors
		// are raised.
		try {
			DocumentImpl configDocument = node.getDocumentAt(0);
			String collection = configDocument.getURI().toString();
			String document = configDocument.getFileURI().toString();
			// This string is used only in the error message. Only the file name's length is cut
			// here, so the trailing slash remains.
			collection = collection.substring(0, collection.length()
					- document.length());
			// The collection actually opened is the stored document's own collection, not the
			// string computed above.
			org.exist.collections.Collection internalCol = node.getDocument().getCollection();
			col = new LocalCollection(context.getSubject(), context
					.getBroker().getBrokerPool(),
					new AnyURIValue(internalCol.getURI().toString())
							.toXmldbURI(), context.getAccessContext());

			col.setProperty(OutputKeys.INDENT, "yes");
			res = (XMLResource) col.getResource(document);
			if (res == null) {
				throw new XPathException(this, ReBiNDErrorCode.RBCOEX0001,
						"Document '" + document
								+ "' not found in collection '" + collection
								+ "'." + col.listResources());
			}

			// Returns the configuration as serialized text; the finally block still frees the
			// resource and closes the collection before the value reaches the caller.
			return res.getContent().toString();

		} catch (XMLDBException e) {
			throw new XPathException(this, new ErrorCodes.JavaErrorCode(e),
					"Problem reading configuration '" + node.getDocument() + "'");
		} finally {
			if (res != null) {
				try {
					((EXistResource) res).freeResources();
				} catch (XMLDBException xe) {
					// A failure to free the resource is only printed.
					xe.printStackTrace();
				}
			}
			if (col != null)
				try {
					col.close();
				} catch (Exception e) {
					// A close failure raises RBCOEX0003. Because it is thrown from finally, it
					// replaces both the return value and any exception from the try block.
					throw new XPathException(this,
							ReBiNDErrorCode.RBCOEX0003,
							"Unable to close collection");
				}
		}
	}

	/**
	 * 
	 * This method stores the computed correction result report in the
	 * xml:dmbs-database in the correction-report-collection of rebind.
	 * 
	 */
	@Override
	public void storeReport(String reportXML,
			StorageLocation reportStorageLocation, boolean finalCall) {

		// Only locations registered by startCorrection are written; any other location is reported
		// on standard output and the report is dropped.
		if (storageMap.containsKey(reportStorageLocation)) {

			// get the Storage Target Location
			XMLResource dbResourceReport = storageMap
					.get(reportStorageLocation);

			// set the content of the report in the resource and store it back
			try {
				// Replaces the whole report content with reportXML and stores it again under the
				// same name, so each call overwrites the previous report state.
				dbResourceReport.setContent(reportXML);
				dbResourceReport.getParentCollection().storeResource(
						dbResourceReport);
			} catch (XMLDBException e) {
				e.printStackTrace();
			} finally {
				// The parent collection is fetched again so it can be closed; if fetching fails,
				// the error is ignored and no close is attempted.
				Collection col = null;
				try {
					col = dbResourceReport.getParentCollection();
				} catch (XMLDBException e) {
				}
				if (dbResourceReport != null) {
					try {
						((EXistResource) dbResourceReport).freeResources();
					} catch (XMLDBException xe) {
						xe.printStackTrace();
					}
				}
				if (col != null) {
					try {
						col.close();
					} catch (XMLDBException xe) {
						xe.printStackTrace();
					}
				}
			}

			// if this is the final Call, then remove the resource from the map
			if (finalCall) {
				// Until the final call the entry stays, so each intermediate report targets the
				// same resource.
				storageMap.remove(reportStorageLocation);
			}

		} else {
			System.out.println("report '"
					+ reportStorageLocation.getLocation() + "/"
					+ reportStorageLocation.getName()
					+ "' could not be saved, because no "
					+ "corresponding XMLResource exists!");
		}
	}

	/**
	 * 
	 * This method stores the corrected file in the xml:dbms-database.
	 * 
	 */
	@Override
	public void storeCorrectedFile(File correctedXMLFile,
			StorageLocation dataStorageLocation) {

		// The data entry is removed after one write, so a second call for the same location goes
		// to the else branch and is only printed.
		if (storageMap.containsKey(dataStorageLocation)) {

			// get the Storage Target Location
			XMLResource dbResourceDataFile = storageMap
					.get(dataStorageLocation);

			// set the content of the corrected file in the resource and store
			// it back
			try {
				// The content is taken from the corrected file and replaces the data document in
				// its collection, under the name it was read from.
				dbResourceDataFile.setContent(correctedXMLFile);
				dbResourceDataFile.getParentCollection().storeResource(
						dbResourceDataFile);
			} catch (XMLDBException e) {
				e.printStackTrace();
			} finally {
				Collection col = null;
				try {
					col = dbResourceDataFile.getParentCollection();
				} catch (XMLDBException e) {
				}
				if (dbResourceDataFile != null) {
					try {
						((EXistResource) dbResourceDataFile).freeResources();
					} catch (XMLDBException xe) {
						xe.printStackTrace();
					}
				}
				if (col != null) {
					try {
						col.close();
					} catch (XMLDBException xe) {
						xe.printStackTrace();
					}
				}
			}

			// remove the resource from the map
			storageMap.remove(dataStorageLocation);

		} else {
			// A missing entry is only printed; the caller gets no exception.
			System.out.println("the result file '"
					+ dataStorageLocation.getLocation() + "/"
					+ dataStorageLocation.getName()
					+ "' could not be saved, because no "
					+ "corresponding XMLResource exists!");
		}

	}

}
