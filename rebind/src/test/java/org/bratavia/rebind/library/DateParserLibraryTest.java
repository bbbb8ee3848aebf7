/*
 * Checks DateParserLibrary.parseDate, which returns every ISO reading of a date text or null.
 */
package org.bratavia.rebind.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateParserLibraryTest {

	@Test
	public void parsesDatesToYearMonthDay() {
		assertArrayEquals(new String[] {"1999-05-13"}, DateParserLibrary.parseDate("13.05.1999"));
		// day and month may be swapped
		assertArrayEquals(new String[] {"1999-05-01", "1999-01-05"}, DateParserLibrary.parseDate("01.05.1999"));
		// A two-digit year "99" becomes 1999.
		assertArrayEquals(new String[] {"1999-05-13"}, DateParserLibrary.parseDate("13.05.99"));
		// A month written as a word gives null.
		assertNull(DateParserLibrary.parseDate("May 1999"));
	}
}
