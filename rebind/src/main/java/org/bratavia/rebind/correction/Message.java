package org.bratavia.rebind.correction;

/**
 * A text message of a module run with its severity; the ModuleManager writes each one into the
 * report.
 */
public class Message {

	protected String message;
	protected Severity severity;
	
	/**
	 * Neither argument is checked, so a message or its severity may be null.
	 */
	public Message(String message, Severity severity) {
		this.message = message;
		this.severity = severity;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Severity getSeverity() {
		return severity;
	}
	
}
