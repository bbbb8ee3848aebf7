/*
 * Contract for one correction step that takes a DOM document and string settings and reports
 * through a ModuleReturnItem.
 */
package org.bratavia.rebind.correction.modules;

import java.util.Map;

import org.bratavia.rebind.correction.ModuleReturnItem;
import org.w3c.dom.Document;

public interface Module {
	
	public String getName();
	
	public String getDescription();
	
	public ModuleReturnItem process(Document document, Map<String, String> settings);	
}
