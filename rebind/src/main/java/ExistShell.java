import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.bratavia.rebind.exist.module.RebindModule;
import org.bratavia.rebind.general.SettingsManager;
import org.exist.dom.DocumentImpl;
import org.exist.dom.NodeProxy;
import org.exist.dom.QName;
import org.exist.storage.BrokerPool;
import org.exist.xmldb.LocalCollection;
import org.exist.xmldb.XmldbURI;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.FunctionDef;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.StringValue;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.modules.XMLResource;

/**
 * Manual harness that plays the database's part for RebindModule: it stores a document and a
 * correction configuration in the database, calls the module's functions as a query would and
 * prints what they return.
 */
public class ExistShell {
	/**
	 * The module is created with an empty parameter map.
	 */
	protected RebindModule module = new RebindModule(new HashMap<String, List<? extends Object>>());
	protected XQueryContext context;

	public ExistShell(File dataFolder) {
		context = new XQueryContext(new BrokerPool(dataFolder));
	}

	/**
	 * Opens the collection, which is created first where it is missing.
	 */
	public Collection collection(String path) throws Exception {
		// Creates the matching folder under the database data folder before opening the
		// collection.
		new File(context.getBroker().getBrokerPool().getDataFolder(), path).mkdirs();
		return new LocalCollection(context.getSubject(), context.getBroker().getBrokerPool(), new XmldbURI(path), context.getAccessContext());
	}

	/**
	 * Stores the file in the collection and returns the stored document.
	 */
	public NodeProxy store(String collectionPath, File file) throws Exception {
		Collection collection = collection(collectionPath);
		Resource resource = collection.createResource(file.getName(), XMLResource.RESOURCE_TYPE);
		resource.setContent(file);
		collection.storeResource(resource);
		// Built from the collection path and file name, not read back from the stored resource.
		return new NodeProxy(new DocumentImpl(new org.exist.collections.Collection(new XmldbURI(collectionPath)), file.getName()));
	}

	public String read(String collectionPath, String name) throws Exception {
		return collection(collectionPath).getResource(name).getContent().toString();
	}

	/**
	 * Resolves the function by name and arity and creates it as the database does: with
	 * (context, signature) where the class has that constructor, else with (context).
	 */
	public Sequence call(String name, Sequence... args) throws Exception {
		FunctionDef functionDef = module.getFunctionDef(new QName(name, module.getNamespaceURI(), module.getDefaultPrefix()), args.length);
		Class<? extends BasicFunction> functionClass = functionDef.getImplementingClass();
		BasicFunction function;
		try {
			// The exception on a missing two-argument constructor is what selects the fallback.
			function = functionClass.getConstructor(XQueryContext.class, FunctionSignature.class).newInstance(context, functionDef.getSignature());
		} catch (NoSuchMethodException e) {
			function = functionClass.getConstructor(XQueryContext.class).newInstance(context);
		}
		// Evaluated with no context sequence.
		return function.eval(args, null);
	}

	/**
	 * Keeps the database in the folder exist-data of the working folder.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("usage: ExistShell <data document> <correction configuration>");
			return;
		}
		SettingsManager settings = SettingsManager.getInstance();
		ExistShell shell = new ExistShell(new File("exist-data"));
		// Folder names come from the settings, so the same keys must be configured as for the
		// module.
		String dataCollection = settings.getSetting("db-protected-folder") + "/sampleuser";
		String reportCollection = settings.getSetting("correction-report-folder");
		NodeProxy document = shell.store(dataCollection, new File(args[0]));
		NodeProxy config = shell.store(settings.getSetting("correction-config-folder"), new File(args[1]));
		// Opened here only so the report collection exists before the correction starts.
		shell.collection(reportCollection);

		System.out.println("rebind:isvalidxpath('//Unit'): " + shell.call("isvalidxpath", new StringValue("//Unit")).getStringValue());
		System.out.println("rebind:isvalidxpath('//Unit['): " + shell.call("isvalidxpath", new StringValue("//Unit[")).getStringValue());
		System.out.println("rebind:getSetting('correction-report-folder'): " + shell.call("getSetting", new StringValue("correction-report-folder")).getStringValue());
		String report = shell.call("startCorrection", document, config).getStringValue();
		System.out.println("rebind:startCorrection: " + report);
		// Polls every 100 ms until isCorrectionRunning returns an empty sequence. It never returns
		// if the correction keeps running.
		while (shell.call("isCorrectionRunning", document).getItemCount() > 0) {
			Thread.sleep(100);
		}
		System.out.println("Report " + reportCollection + "/" + report + ":");
		// The string returned by startCorrection is used as the report's resource name.
		System.out.println(shell.read(reportCollection, report));
		System.out.println("Corrected document " + document.getDocument() + ":");
		System.out.println(shell.read(dataCollection, new File(args[0]).getName()));
	}
}
