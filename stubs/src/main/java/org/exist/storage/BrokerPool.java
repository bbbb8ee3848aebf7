// Stand-in for the eXist-db 2.0 API (not served): the database. It keeps its data in a folder:
// collection /db/a/b is the folder <data folder>/db/a/b, and a resource is a file in it.
package org.exist.storage;

import java.io.File;

public class BrokerPool {

	protected File dataFolder;

	public BrokerPool(File dataFolder) {
		this.dataFolder = dataFolder;
	}

	public File getDataFolder() {
		return dataFolder;
	}
}
