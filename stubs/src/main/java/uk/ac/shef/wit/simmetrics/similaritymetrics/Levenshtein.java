// Stand-in for SimMetrics 1.6's Levenshtein, which no registry serves; it hands on to simmetrics-core.
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public class Levenshtein {

	private final org.simmetrics.metrics.Levenshtein metric = new org.simmetrics.metrics.Levenshtein();

	/**
	 * The normalised similarity 1 - distance / length of the longer string.
	 */
	public float getSimilarity(String first, String second) {
		return metric.compare(first, second);
	}
}
