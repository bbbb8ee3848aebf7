package org.bratavia.rebind.correction.modules;

import java.util.Map;

import org.bratavia.rebind.correction.ModuleReturnItem;
import org.w3c.dom.Document;

/**
 * Module that changes nothing: it returns the given document, not skipped, with no counts and no
 * messages.
 */
public class DummyModule implements Module {

	@Override
	public String getName() {
		return "Dummy Module";
	}

	@Override
	public String getDescription() {
		return "Returns the document unchanged";
	}

	@Override
	public ModuleReturnItem process(Document document, Map<String, String> settings) {
		// Messages are null here, unlike in the other modules; settings is never read, so even a
		// null map is accepted.
		return new ModuleReturnItem(0, 0, 0, false, document, null, null);
	}
}
