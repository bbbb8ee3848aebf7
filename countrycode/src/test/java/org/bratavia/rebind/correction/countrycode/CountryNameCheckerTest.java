/*
 * Tests CountryNameChecker's lookups: matchISO3166Code with its match types, getISO3166Code
 * mapping each code to the languages of the names that matched, convertCode between code kinds,
 * and loading and resetting names from an XML file. The read-only tests share one checker built
 * before any test runs. The file test builds its own instance, so loadNames and restNames leave
 * the shared one untouched.
 */
package org.bratavia.rebind.correction.countrycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bratavia.rebind.correction.countrycode.CountryNameChecker.ISO3166Type;
import org.bratavia.rebind.correction.countrycode.CountryNameChecker.MatchType;
import org.bratavia.rebind.correction.countrycode.CountryNameChecker.NameMatch;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountryNameCheckerTest {

	static CountryNameChecker checker;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadData() {
		// Built once for the class, since these tests only query it.
		checker = new CountryNameChecker();
	}

	/**
	 * Asserts the codes of the result and that every match is of the given type.
	 */
	protected void assertMatches(String name, MatchType matchType, String... codes) {
		// Keys are codes; each list holds the matches that produced that code.
		Map<String, List<NameMatch>> result = checker.matchISO3166Code(name);
		// Turning the key set into a list makes order count, so the map must yield its codes in a
		// fixed order, e.g. "KP" before "KR" for "Korea".
		assertEquals(Arrays.asList(codes), Arrays.asList(result.keySet().toArray()));
		for (List<NameMatch> matches : result.values()) {
			for (NameMatch match : matches) {
				// Every match of every code must carry the one expected type; a result mixing
				// types fails.
				assertEquals(matchType, match.matchMethod);
			}
		}
	}

	@Test
	public void matchesFromExactToLevenshtein() {
		assertMatches("Sweden", MatchType.FullMatch, "SE");
		assertMatches("sweden", MatchType.LowerCaseMatch, "SE");
		// "Korea" is only the end of the longer names, so both codes match, listed in sorted
		// order.
		assertMatches("Korea", MatchType.EndMatch, "KP", "KR");
		// One letter away from "Sweden", so only the edit-distance step finds it.
		assertMatches("Shweden", MatchType.LevenshteinMatch, "SE");
		// A name close to nothing gives an empty map, not null.
		assertTrue(checker.matchISO3166Code("Qwxzq").isEmpty());
	}

	@Test
	public void getsTheCodesOfAName() {
		// The value lists the languages in which the given name is known for that code.
		assertEquals(Collections.singletonMap("DE", Arrays.asList("en")), checker.getISO3166Code("Federal Republic of Germany"));
		assertEquals(Arrays.asList("de", "en", "fr"), checker.getISO3166Code("Afghanistan", ISO3166Type.alpha3).get("AFG"));
		// The numeric code comes without leading zeros: "4", not "004".
		assertEquals(Collections.singleton("4"), checker.getISO3166Code("Afghanistan", ISO3166Type.numeric).keySet());
		assertTrue(checker.getISO3166Code("Qwxzq").isEmpty());
	}

	@Test
	public void everyCommonNameHasItsOwnCode() {
		// Each value holds the common name at index 0 and its code at index 1; every common name
		// must map to exactly its own code.
		for (String[] codes : checker.codeConversion.values()) {
			assertEquals(Collections.singleton(codes[1]), checker.getISO3166Code(codes[0]).keySet());
		}
	}

	@Test
	public void convertsBetweenCodeKinds() {
		assertEquals("DEU", checker.convertCode("DE", ISO3166Type.alpha3));
		assertEquals("276", checker.convertCode("DEU", ISO3166Type.numeric));
		assertEquals("AF", checker.convertCode("004", ISO3166Type.alpha2));
		// Numeric input is accepted with or without leading zeros.
		assertEquals("AF", checker.convertCode("4", ISO3166Type.alpha2));
		assertEquals("Germany", checker.convertCode("276", ISO3166Type.commonName));
		// An unknown code gives null rather than throwing.
		assertNull(checker.convertCode("XX", ISO3166Type.alpha3));
	}

	@Test
	public void containsNoEmptyName() {
		assertFalse(checker.containsName(null));
		assertFalse(checker.containsName(""));
	}

	@Test
	public void loadsNamesFromAFileAndResetsThem() throws Exception {
		// A separate instance, because restNames clears names the shared checker needs.
		CountryNameChecker names = new CountryNameChecker();
		File file = folder.newFile("names.xml");
		Files.write(file.toPath(), ("<countries><country code=\"FR\"><name lang=\"en\">Gaul</name></country>"
				+ "<country><name lang=\"en\">Atlantis</name></country></countries>").getBytes(StandardCharsets.UTF_8));

		names.loadNames(file);
		assertEquals(Collections.singletonMap("FR", Arrays.asList("en")), names.getISO3166Code("Gaul"));
		// Loading a file adds to the built-in names, so "France" is still found.
		assertTrue(names.containsName("France"));
		// a country without a code keeps its names under the empty code
		assertEquals(Collections.singleton(""), names.getISO3166Code("Atlantis").keySet());

		names.restNames();
		// After restNames, neither the loaded names nor the built-in ones are known.
		assertFalse(names.containsName("Gaul"));
		assertFalse(names.containsName("France"));
	}
}
