/*
 * Console checks that create a CountryNameChecker and print how country names resolve to ISO 3166
 * codes and their languages. Lookups go through getISO3166Code, which maps each code to a list of
 * languages, or through matchISO3166Code, which maps each code to NameMatch entries holding the
 * matched name, match method, score and languages. The checks walk the checker's codeConversion or
 * countryNames tables, or the lines of a file, and report names that match no code, several codes,
 * or a code other than the one given. Each check builds its own checker, and main runs only
 * checkCommonNames.
 */
package org.bratavia.rebind.correction.countrycode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CountryNameTest {

	public static void main(String[] args) {
		checkCommonNames();
	}
	
	/**
	 * Prints each code found for the name, then its languages indented by a tab; a null map means
	 * nothing matched.
	 */
	public static void printISOCodes(String name) {
		CountryNameChecker nameChecker = new CountryNameChecker();
		
		Map<String, List<String>> codeMap = nameChecker.getISO3166Code(name);
		if (codeMap == null) {
			System.out.println("No country found with the name '" + name + "'!");
		} else {
			// More than one key means the same name resolves to several countries, so a warning
			// comes before the listing.
			if (codeMap.size() > 1) {
				System.out.println("Warning: There are " + codeMap.size() + " different countries with the name '" + name + "'!");
			}
			Set<String> codeSet = codeMap.keySet();
			for (String code : codeSet) {
				System.out.println(code);
				List<String> languages = codeMap.get(code);
				for (String language : languages) {
					System.out.println("\t" + language);
				}
			}
		}
	}
	
	/*
	 * Prints the matches found for "Korea" with their match method and languages.
	 */
	public static void checkComplexSearch() {
		CountryNameChecker nameChecker = new CountryNameChecker();
		// Each key is a code, and each value lists the NameMatch entries that led to that code.
		Map<String, List<CountryNameChecker.NameMatch>> results = nameChecker.matchISO3166Code("Korea");
		Set<String> keySet = results.keySet();
		for (String code : keySet) {
			System.out.println(code);
			List<CountryNameChecker.NameMatch> matches = results.get(code);
			for (CountryNameChecker.NameMatch match : matches) {
				System.out.println("\t" + match.matchedName);
				// The score is shown only when the match method is LevenshteinMatch; other methods
				// print the method alone.
				System.out.println("\t\t" + match.matchMethod + (match.matchMethod == CountryNameChecker.MatchType.LevenshteinMatch ? " (" + match.levenshteinScore + ")" : ""));
				String languages = "";
				for (String lang : match.languages) {
					languages += "[" + lang + "],";
				}
				// Each language is written as "[x],", so cutting off the last character removes
				// the trailing comma, e.g. "[en],[fr]," becomes "[en],[fr]".
				System.out.println("\t\t" + languages.substring(0, languages.length() - 1));
				System.out.print("\n");
			}
		}
	}
	
	/**
	 * Takes the name stored at index 0 of each codeConversion value and looks it up again; names
	 * that resolve to exactly one code print nothing.
	 */
	public static void checkCommonNames() {
		CountryNameChecker nameChecker = new CountryNameChecker();
		
		Set<String> keySet = nameChecker.codeConversion.keySet();
		System.out.println("Checking " + keySet.size() + " common names");
		for (String key : keySet) {
			String[] codes = nameChecker.codeConversion.get(key);
			String name = codes[0];
			Map<String, List<String>> codeMap = nameChecker.getISO3166Code(name);
			if (codeMap == null) {
				System.out.println("No country found with the name '" + name + "'!");
			} else {
				if (codeMap.size() > 1) {
					System.out.println("Warning: There are " + codeMap.size() + " different countries with the name '" + name + "'!");
					Set<String> codeSet = codeMap.keySet();
					for (String code : codeSet) {
						System.out.println(name + ":" + code);
						List<String> languages = codeMap.get(code);
						for (String language : languages) {
							System.out.println("\t" + language);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs every name key of countryNames back through getISO3166Code, lists names that resolve to
	 * more than one code together with their languages, and then prints the elapsed wall-clock
	 * milliseconds.
	 */
	public static void checkForDuplicatesOld() {
		long time = System.currentTimeMillis();
		CountryNameChecker nameChecker = new CountryNameChecker();
		Map<String, Map<String, Set<String>>> countryNames = nameChecker.countryNames;
		Set<String> names = countryNames.keySet();
		for (String name : names) {
			Map<String, List<String>> countries = nameChecker.getISO3166Code(name);
			if (countries.size() > 1) {
				Set<String> codeSet = countries.keySet();
				System.out.println("Duplicate name for '" + name + "'");
				for (String code : codeSet) {
					String languages = "";
					for (String language : countries.get(code)) {
						languages += language + ", ";
					}
					// Drops the trailing ", " left by the loop, e.g. "en, de, " becomes "en, de".
					languages = languages.substring(0, languages.length() - 2);
					System.out.println("\t" + code + " in " + languages);
				}
			}
		}
		System.out.println(System.currentTimeMillis() - time + " ms ");
	}
	
	/**
	 * Same duplicate scan as checkForDuplicatesOld, but it uses matchISO3166Code, so each code
	 * lists the languages of all its matches.
	 */
	public static void checkForDuplicates() {
		long time = System.currentTimeMillis();
		CountryNameChecker nameChecker = new CountryNameChecker();
		Map<String, Map<String, Set<String>>> countryNames = nameChecker.countryNames;
		
		Set<String> names = countryNames.keySet();
		for (String name : names) {
			Map<String, List<CountryNameChecker.NameMatch>> countries = nameChecker.matchISO3166Code(name);
			if (countries.size() > 1) {
				Set<String> codeSet = countries.keySet();
				System.out.println("Duplicate name for '" + name + "'");
				for (String code : codeSet) {
					String languages = "";
					for (CountryNameChecker.NameMatch match : countries.get(code)) {
						languages += match.languages + ", ";
					}
					languages = languages.substring(0, languages.length() - 2);
					System.out.println("\t" + code + " in " + languages);
				}
			}
		}
		System.out.println(System.currentTimeMillis() - time + " ms ");
	}
	
	/**
	 * Expects each line to hold a code, one space, then a name, and checks that the name resolves
	 * to that code.
	 */
	public static void checkCodes(File inputFile) {
		if (inputFile.exists()) {
			CountryNameChecker nameChecker = new CountryNameChecker();
			try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
				String line = reader.readLine();
				while (line != null) {
					// The line is split at the first space: "DE Germany" gives the code "DE" and
					// the name "Germany", and any later spaces stay in the name.
					String code = line.substring(0, line.indexOf(" "));
					String name = line.substring(line.indexOf(" ") + 1);
					Map<String, List<String>> codeMap = nameChecker.getISO3166Code(name);
					if (codeMap == null || codeMap.size() == 0) {
						System.out.println("No country found with the name '" + name + "'!");
					} else {
						if (codeMap.size() > 1) {
							System.out.println("Warning: There are " + codeMap.size() + " different countries with the name '" + name + "'!");
							// Reports whether the given code is among the several codes that
							// match.
							if (codeMap.containsKey(code)) {
								System.out.println("The name '" + name + "' is associated with the country code '" + code + "', but it is also associated to:");
							} else {
								System.out.println("The name '" + name + "' is NOT associated with the country code '" + code + "'! Instead it may refer to:");
							}
							Set<String> codeSet = codeMap.keySet();
							for (String alternativeCode : codeSet) {
								// The given code is skipped here, so only the other candidates are
								// listed.
								if (alternativeCode.equals(code)) {
									continue;
								}
								String languages = "";
								for (String language : codeMap.get(alternativeCode)) {
									languages += language + ", ";
								}
								languages = languages.substring(0, languages.length() - 2);
								System.out.println("\t" + alternativeCode + " in " + languages);
							}
						} else {
							// With a single match, output appears only when that match differs
							// from the given code.
							if (!codeMap.containsKey(code)) {
								// The key set holds exactly one entry at this point, so index 0 is
								// the only matching code.
								String correctCode = (String) codeMap.keySet().toArray()[0];
								System.out.println("Wrong country code for '" + name + "': The correct ISO 3166-1 alpha2 code is '" + correctCode + "' and NOT '" + code + "'!");
							}
						}
					}
					line = reader.readLine();
				}
			} catch (FileNotFoundException e1) {
				System.out.println("File '" + inputFile + "' can not be read!");
			} catch (IOException e) {
				System.out.println("File '" + inputFile + "' can not be read!");
			}
		} else {
			System.out.println("File '" + inputFile + "' does not exist!");
		}
	}
}
