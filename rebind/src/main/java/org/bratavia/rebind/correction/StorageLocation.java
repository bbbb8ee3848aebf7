/*
 * Identifies a stored resource by a containing location and a name.
 */
package org.bratavia.rebind.correction;

public interface StorageLocation {
	
	public String getLocation();
	public String getName();
	
}
