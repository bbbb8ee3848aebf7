/*
 * Carries a module's result back to its caller: per-severity counts, whether the module was
 * skipped, the resulting DOM document, its messages and a list of corrections. All fields are
 * fixed at construction.
 */
package org.bratavia.rebind.correction;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

public class ModuleReturnItem {

	protected int errorCount;
	protected int warningCount;
	protected int infoCount;
	/**
	 * In the modules shown, a skipped result comes with zero counts and a null document, so
	 * callers should check isSkipped before getDom.
	 */
	protected boolean skipped;
	protected Document dom;
	protected List<Message> messages;
	protected Vector<ModuleCorrection> changes;
	
	public ModuleReturnItem(int errorCount, int warningCount, int infoCount,
			boolean skipped, Document dom, List<Message> messages, Vector<ModuleCorrection> changes) {
		super();
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.infoCount = infoCount;
		this.skipped = skipped;
		this.dom = dom;
		this.messages = messages;
		this.changes = changes;
	}
	public int getErrorCount() {
		return errorCount;
	}
	public int getWarningCount() {
		return warningCount;
	}
	public int getInfoCount() {
		return infoCount;
	}
	public boolean isSkipped() {
		return skipped;
	}
	public Document getDom() {
		return dom;
	}
	public List<Message> getMessages() {
		return messages;
	}
	public Vector<ModuleCorrection> getChanges() {
		return changes;
	}
	
}
