/*
 * Turns dotted dates into year-month-day text by trying regex and replacement pairs in order; the
 * first regex that matches the whole input decides the result. Two-digit years get a 19 prefix,
 * and a replacement may hold two ';'-separated readings.
 */
package org.bratavia.rebind.library;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateParserLibrary {
	/**
	 * Order matters: the ambiguous month-or-day pattern comes before the single-reading ones, so
	 * when both leading parts are at most 12, both readings are returned. Four-digit years run
	 * from 1000 to 2011.
	 */
	protected static String[][] datePatters = {
		//year.month.day
		{"^((1\\d\\d\\d|20(0\\d|1[01]))\\. ?(0[1-9]|1[012])\\. ?((0[1-9])|1\\d|2\\d|3[01]))$", "$2-$4-$5"},
		//day.month.year or month.day.year
		{"^((0?[1-9]|1[012])\\. ?(0?[1-9]|1[012])\\. ?(1\\d\\d\\d|20(0\\d|1[01])))$", "$4-$3-$2;$4-$2-$3"},
		//day.month.year
		{"^(((0?[1-9])|1\\d|2\\d|3[01])\\. ?(0?[1-9]|1[012])\\. ?(1\\d\\d\\d|20(0\\d|1[01])))$", "$5-$4-$2"},
		//month.day.year
		{"^((0?[1-9]|1[012])\\. ?((0?[1-9])|1\\d|2\\d|3[01])\\. ?(1\\d\\d\\d|20(0\\d|1[01])))$", "$5-$2-$3"},
		
		//pm.pm.yy
		{"^((0?[1-9]|1[012])\\. ?(0?[1-9]|1[012])\\. ?(\\d\\d))$", "19$4-$3-$2;19$4-$2-$3"},
		//pm.mp.yy
		{"^((0?[1-9]|1[012])\\. ?((0?[1-9])|1\\d|2\\d|3[01])\\. ?(\\d\\d))$", "19$5-$2-$3"},
		//mp.pm.yy
		{"^(((0?[1-9])|1\\d|2\\d|3[01])\\. ?(0?[1-9]|1[012])\\. ?(\\d\\d))$", "19$5-$4-$2"},
		//yy..pm.mp
		{"^((\\d\\d)\\. ?((0?[1-9]|1[012])\\. ?((0?[1-9])|1\\d|2\\d|3[01])))$", "19$2-$4-$5"}
		
	};
	
	
	public static String[] parseDate(String dateString)
	{
		for(int patternIndex=0; patternIndex<datePatters.length; patternIndex++)
		{
			Pattern pattern = Pattern.compile(datePatters[patternIndex][0]);
			Matcher matcher = pattern.matcher(dateString);
			if(matcher.matches())
			{
				// With 01.05.1999, pattern one yields 1999-05-01;1999-01-05. Parts keep their
				// written width, so 5.13.99 gives 1999-5-13.
				String output = matcher.replaceAll(datePatters[patternIndex][1]);
				// ambiguous dates yield several candidates separated by ';'
				return output.split(";");
			}
		}
		// Returned when nothing matches, as with 13.15.1999, where neither 13 nor 15 can be a
		// month.
		return null;
	}
	
	// test
	public static void main(String[] args)
	{
		String[] dates = {"1999.05.01", "01.05.1999", "13.05.1999", "05.13.1999", "01.05.99", "13.05.99", "05.13.99", "99.05.01", "1999.05.01", "01.05.1999", "13.15.1999", "05.13.1999", "01. 5. 99", "13.5.99", "5.13.99", "99.05.01" };

		for(int i=0; i<dates.length; i++)
		{
			String[] result = DateParserLibrary.parseDate(dates[i]);
			String out = dates[i] + "\t";
			if(result != null)
				for(int j=0; j<result.length; j++)
					out += result[j] + "\t";
			System.out.println(out);
		}
		
		Date date = new Date(2012,2,29);
		
	}
}
