/*
 * Describes a java.io.File as a StorageLocation made of its parent directory path and its file
 * name. Equality accepts any StorageLocation whose two strings match.
 */
package org.bratavia.rebind.correction;

import java.io.File;
import java.util.Objects;

public class FileStorageLocation implements StorageLocation {

	protected String location;
	protected String name;
	
	public FileStorageLocation(File resource){
		// getParent returns null for a bare name such as "a.xml", and equals still matches another
		// null location.
		location = resource.getParent();
		name = resource.getName();
	}
	
	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj){
		if (obj instanceof StorageLocation){
			StorageLocation other = (StorageLocation)obj;
			if (Objects.equals(other.getName(), name) && Objects.equals(other.getLocation(), location))
				return true;
		}
		return false;
	}
}
