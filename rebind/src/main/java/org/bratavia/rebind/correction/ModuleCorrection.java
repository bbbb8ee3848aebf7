/*
 * Holds one correction record: the node before and after a change, optional related nodes, a
 * severity and a free-text comment. Values are stored as given and read back through getters only.
 */
package org.bratavia.rebind.correction;

import java.util.Vector;

import org.w3c.dom.Node;

public class ModuleCorrection {

	protected Node inputNode;
	protected Node outputNode;
	protected Vector<Node> referenceNodes;
	protected Severity severity;
	protected String comment;
	
	public ModuleCorrection(Node inputNode, Node outputNode, Vector<Node> referenceNodes, Severity severity,
			String comment) {
		super();
		this.inputNode = inputNode;
		this.outputNode = outputNode;
		this.referenceNodes = referenceNodes;
		this.severity = severity;
		this.comment = comment;
	}
	public ModuleCorrection(Node inputNode, Node outputNode, Severity severity, String comment) {
		super();
		this.inputNode = inputNode;
		this.outputNode = outputNode;
		this.severity = severity;
		this.comment = comment;
		// This constructor leaves referenceNodes null, so callers of getReferenceNodes must handle
		// null rather than an empty Vector.
		this.referenceNodes = null;
	}
	public Node getInputNode() {
		return inputNode;
	}
	
	public Node getOutputNode() {
		return outputNode;
	}
	
	public Vector<Node> getReferenceNodes() {
		return referenceNodes;
	}
	
	public Severity getSeverity() {
		return severity;
	}
	
	public String getComment() {
		return comment;
	}
	
}
