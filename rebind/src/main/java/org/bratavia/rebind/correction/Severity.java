/*
 * Severity levels attached to a Message or a ModuleCorrection.
 */
package org.bratavia.rebind.correction;

public enum Severity {
	Error,
	Warning,
	Info
}
