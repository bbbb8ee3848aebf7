/*
 * Callback that receives a correction run's report XML, with a flag marking the last one, and its
 * corrected output file.
 */
package org.bratavia.rebind.correction;

import java.io.File;

public interface CorrectionReporter {
	
	public void storeReport(String report, StorageLocation reportFileResource, boolean isFinal);
	public void storeCorrectedFile(File correctedFile, StorageLocation dataFileResource);

}
