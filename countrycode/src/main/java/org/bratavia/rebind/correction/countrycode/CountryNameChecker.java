/*
 * Resolves free-text country names to country codes using name tables parsed from XML resources,
 * and converts codes between code forms using a tab-separated table. The constructor loads both
 * XML resources through one shared CountryNameHandler, whose accumulated name→language→codes map
 * becomes countryNames, and then fills codeConversion from the text table. matchISO3166Code tries
 * progressively looser match kinds in the declaration order of MatchType and keeps only the first
 * kind that finds anything. It regroups those hits by code, recording which languages each name
 * was listed under. convertCode and the two-argument getISO3166Code translate codes between the
 * columns of the conversion table.
 */
package org.bratavia.rebind.correction.countrycode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein;

public class CountryNameChecker {
  
	URL inputURL;
	URL alternativeNamesURL;
	/**
	 * Keyed by exact name, then by language (empty when the XML gave no lang), holding every code
	 * listed for that name in that language.
	 */
	Map<String, Map<String, Set<String>>> countryNames;
	/**
	 * Keyed by the second column of each table row; the value is the whole row, with column 3
	 * normalised to an integer string.
	 */
	Map<String, String[]> codeConversion;
	
	/**
	 * convertCode reads table column 1 for alpha2, 2 for alpha3, 3 for numeric, and column 0 for
	 * commonName.
	 */
	public static enum ISO3166Type {
		alpha2, alpha3, numeric, commonName
	}
	
	/**
	 * Declaration order is the search order in matchISO3166Code, so reordering constants changes
	 * which matches win.
	 */
	public static enum MatchType {
		FullMatch, LowerCaseMatch, StartMatch, EndMatch, SegmentMatch, LowerCaseStartMatch, LowerCaseEndMatch, LowerCaseSegmentMatch, LevenshteinMatch, LowerCaseLevenshteinMatch, NoMatch
	}
	
	/**
	 * Inner class; its languages list is filled per code while grouping results, and
	 * levenshteinScore stays -1 unless a Levenshtein kind produced it.
	 */
	public class NameMatch implements Cloneable {
		public String matchedName;
		public MatchType matchMethod;
		public ArrayList<String> languages;
		public double levenshteinScore = -1;
		
		public NameMatch(String matchedName, MatchType matchMethod, List<String> languages, double levenshteinScore) {
			this.matchedName = matchedName;
			this.matchMethod = matchMethod;
			this.languages = new ArrayList<String>();
			this.languages.addAll(languages);
			this.levenshteinScore = levenshteinScore;
		}
		
		
		
		public NameMatch(String matchedName, MatchType matchMethod, double levenshteinScore) {
			this.matchedName = matchedName;
			this.matchMethod = matchMethod;
			this.languages = new ArrayList<String>();
			this.levenshteinScore = levenshteinScore;
		}
		
		/**
		 * Copies the languages list, so each code's entry can gain its own languages without
		 * touching the shared original.
		 */
		protected NameMatch clone() {
			return new NameMatch(matchedName, matchMethod, (ArrayList<String>)languages.clone(), levenshteinScore);
		}
		
	}
	
  public CountryNameChecker() {
	  inputURL = getClass().getResource("/org/bratavia/rebind/correction/countrycode/data/countries.xml");
          alternativeNamesURL = getClass().getResource("/org/bratavia/rebind/correction/countrycode/data/alternative_country_names.xml");
	  URL conversionFile =getClass().getResource("/org/bratavia/rebind/correction/countrycode/data/codes_and_common_names.txt"); 
	  
	  
	  handler = new CountryNameHandler();
	  countryNames = new TreeMap<String, Map<String, Set<String>>>();
	  codeConversion = new TreeMap<String, String[]>();
	  // Both loads feed the same handler, so the second file's names are merged into the map built
	  // by the first.
	  loadNames(inputURL);
          loadNames(alternativeNamesURL);
	   
	  try {
		  BufferedReader reader = new BufferedReader(new InputStreamReader(conversionFile.openStream()));
		  String line = reader.readLine();
		  String[] values;
		  while(line != null) {
			  values = line.split("\t");
			  try {
			  if(values.length >= 4) {
				  // Strips leading zeros, so "004" is stored as "4"; a non-numeric fourth field
				  // throws and the line is reported instead.
				  values[3] = Integer.toString(Integer.parseInt(values[3]));
				  codeConversion.put(values[1], values); 
			  }
			  else if(line.length() > 0) {
				  System.out.println("could not parse line:'" + line + "' in " + conversionFile);
			  }
			  }catch (NumberFormatException ex) {
				  System.out.println("could not parse line:'" + line + "' in " + conversionFile);
			  }
			  line = reader.readLine();
		  } 
		  reader.close(); 
	  }catch (FileNotFoundException ex) {
		  // a missing conversion file is ignored
	  }catch (IOException ex){
		  System.out.println("File '" + conversionFile + "' can not be read!"); 
	  }
	  
	  System.out.println("name count " + countryNames.size()); 
  }
  
  public void loadNames(File inputFile) {
	  if(inputFile != null && inputFile.exists()){
      try {
              SAXParserFactory factory = SAXParserFactory.newInstance();
              // external entities are not resolved
              factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              SAXParser parser = factory.newSAXParser();
              parser.parse(new FileInputStream(inputFile), handler);
      } catch (ParserConfigurationException e) {
              throw new RuntimeException("Can't create SAX parser / DOM builder.", e);
      } catch (SAXException e) {
              e.printStackTrace();
      } catch (FileNotFoundException e) {
              e.printStackTrace();
      } catch (IOException e) {
              e.printStackTrace();
      }
      // The handler's map accumulates across calls, so this keeps all names loaded so far, not
      // only this file's.
      countryNames = handler.getMap();
	  } else {
		  System.out.println("File '" + inputFile + "' does not exist!"); 
	  }
  }
  
  public void loadNames(URL inputURL) {
	  if(inputURL != null) {
      try {
              SAXParserFactory factory = SAXParserFactory.newInstance();
              // external entities are not resolved
              factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              SAXParser parser = factory.newSAXParser();
              parser.parse(inputURL.openStream(), handler);
      } catch (ParserConfigurationException e) {
              throw new RuntimeException("Can't create SAX parser / DOM builder.", e);
      } catch (SAXException e) {
              e.printStackTrace();
      } catch (FileNotFoundException e) {
              e.printStackTrace();
      } catch (IOException e) {
              System.out.println("Can not read from URL '" + inputURL.toString() + "'!");
      }
      countryNames = handler.getMap();
	  } else {
		  System.out.println("'inputURL' is null!");
	  }
  }
  
  /**
   * Gives later loadNames calls a fresh handler and an empty map; codeConversion is left as it is.
   */
  public void restNames() {
	  handler = new CountryNameHandler();
	  countryNames = new TreeMap<String, Map<String, Set<String>>>();
  }
  
  /**
   * Exact, case-sensitive lookup that inverts language→codes into code→languages; e.g.
   * {"it":{"VE"},"":{"VE"}} gives {"VE":["","it"]}. An unknown name yields an empty map.
   */
  public Map<String, List<String>> getISO3166Code(String name) {
	  Map<String, List<String>> codeMap = new TreeMap<String, List<String>>();
	  if(countryNames.containsKey(name)) {
		  Map<String, Set<String>> languageMap = countryNames.get(name);
		  Set<String> languages = languageMap.keySet();
		  Iterator<String> iterator = languages.iterator();
		  String language;
		  Set<String> codes;
		  while(iterator.hasNext()) {
			  language = iterator.next();
			  codes = languageMap.get(language);
			  Iterator<String> codeIterator = codes.iterator();
			  String code;
			  while(codeIterator.hasNext()) {
				  code = codeIterator.next();
				  if(codeMap.containsKey(code)) {
					  codeMap.get(code).add(language);
				  }  else {
					  List<String> outputLanguages = new Vector<String>();
					  outputLanguages.add(language);
					  codeMap.put(code, outputLanguages);
				  }
			  }
		  }
		  return codeMap;
	  } else {
		  return codeMap;
	  }
  }

  /**
   * Minimum SimMetrics similarity, between 0 and 1, accepted by the Levenshtein match kinds.
   */
  protected double levenshteinThreashold = .6;
  
  public Map<String, List<NameMatch>> matchISO3166Code(String searchName) {
	  Set<String> countryNameSet = countryNames.keySet();
	  Map<MatchType, List<NameMatch>> matchMap = new TreeMap<MatchType, List<NameMatch>>();
	  //checking for complete matches
	  String lowerCaseSearchName = searchName.toLowerCase();
	  // Each pass tries one kind over all names; the check at the end of the loop stops at the
	  // first kind that matched, so looser kinds never run once a stricter one hits.
	  for(MatchType activeMatchType : MatchType.values()) {
		  if(activeMatchType == MatchType.FullMatch) {
			  if(countryNames.containsKey(searchName)) {
				  if(!matchMap.containsKey(MatchType.FullMatch)) {
					  matchMap.put(MatchType.FullMatch, new Vector<NameMatch>());
				  }
				  NameMatch match = new NameMatch(searchName, MatchType.FullMatch, -1);
				  matchMap.get(MatchType.FullMatch).add(match);
			  }
		  } else {
			  for(String countryName : countryNameSet) {
				  MatchType matchType = MatchType.NoMatch;
				  double levenshteinDistance = -1;
				  if(activeMatchType == MatchType.LowerCaseMatch) {
					  String lowerCaseCountryName = countryName.toLowerCase();
					  if(lowerCaseCountryName.equals(lowerCaseSearchName)) {
						  matchType = MatchType.LowerCaseMatch;
					  }
				  } else if(activeMatchType == MatchType.StartMatch) {
					  // Either string may be the prefix of the other; an empty search string makes
					  // every name a StartMatch when nothing stricter matched.
					  if(countryName.startsWith(searchName) || searchName.startsWith(countryName)) {
						  matchType = MatchType.StartMatch;
					  }
				  } else if(activeMatchType == MatchType.EndMatch) {
						  if(countryName.endsWith(searchName) || searchName.endsWith(countryName)) {
							  matchType = MatchType.EndMatch;
						  }
				  } else if(activeMatchType == MatchType.LowerCaseStartMatch) {
					  String lowerCaseCountryName = countryName.toLowerCase();
					  if(lowerCaseCountryName.startsWith(lowerCaseSearchName) || lowerCaseSearchName.startsWith(lowerCaseCountryName)) {
						  matchType = MatchType.LowerCaseStartMatch;
					  }
				  } else if(activeMatchType == MatchType.LowerCaseEndMatch) {
					  String lowerCaseCountryName = countryName.toLowerCase();
						  if(lowerCaseCountryName.endsWith(lowerCaseSearchName) || lowerCaseSearchName.endsWith(lowerCaseCountryName)) {
							  matchType = MatchType.LowerCaseEndMatch;
						  }
				  } else if(activeMatchType == MatchType.SegmentMatch) {
					  if(countryName.contains(searchName) ||searchName.contains(countryName)) {
						  matchType = MatchType.SegmentMatch;
					  }
				  } else if(activeMatchType == MatchType.LowerCaseSegmentMatch) {
					  String lowerCaseCountryName = countryName.toLowerCase();
					  if(lowerCaseCountryName.contains(lowerCaseSearchName) || lowerCaseSearchName.contains(lowerCaseCountryName)) {
						  matchType = MatchType.LowerCaseSegmentMatch;
					  }
				  } else if(activeMatchType == MatchType.LevenshteinMatch) {
					  String lowerCaseCountryName = countryName.toLowerCase();
					  Levenshtein levenshtein = new Levenshtein(); 
					  // The lower-case score gates the pass. For "Shweden" against a stored
					  // "Sweden", one edit over the longer length 7 gives 1 - 1/7 ≈ 0.857, which
					  // passes 0.6.
					  float resultLowerCase = levenshtein.getSimilarity(lowerCaseCountryName, lowerCaseSearchName);
					  if(resultLowerCase >= levenshteinThreashold) {
						  float result = levenshtein.getSimilarity(countryName, searchName);
						  // Equal scores mean case made no difference; when the case-sensitive
						  // score falls below the threshold, only the lower-case score qualifies.
						  // If the case-sensitive score were higher than the lower-case one, no
						  // branch here records the name.
						  if(resultLowerCase == result) {
							  matchType = MatchType.LevenshteinMatch;
							  levenshteinDistance = result;

						  } else if (resultLowerCase > result) {
							  if(result >= levenshteinThreashold) {
								  matchType = MatchType.LevenshteinMatch;
								  levenshteinDistance = result;

							  } else {
								  matchType = MatchType.LowerCaseLevenshteinMatch;
								  levenshteinDistance = resultLowerCase;
							  }
						  }

					  }
				  }
				  if(matchType != MatchType.NoMatch) {
					  if(!matchMap.containsKey(matchType)) {
						  matchMap.put(matchType, new Vector<NameMatch>());
					  }
					  NameMatch match = new NameMatch(countryName, matchType, levenshteinDistance);
					  matchMap.get(matchType).add(match);
				  }
			  }
		  } 
		  // A Levenshtein pass may record only LowerCaseLevenshteinMatch entries. The loop then
		  // moves on to that kind, finds nothing new, but stops because the map already holds it.
		  if(matchMap.containsKey(activeMatchType)) {
			  break;
		  }
	  }
	  // Picks the first kind in declaration order present in matchMap. After a Levenshtein pass,
	  // any LevenshteinMatch entries therefore hide the LowerCaseLevenshteinMatch ones.
	  for (MatchType foundType: MatchType.values()) {
		  if(matchMap.containsKey(foundType)) {
			  Map<String, List<NameMatch>> codeMap = new TreeMap<String, List<NameMatch>>();
			  List<NameMatch> matchedNames = matchMap.get(foundType);
			  for(NameMatch matchedName : matchedNames) {
                                  String name = matchedName.matchedName;
				  Map<String, Set<String>> languageMap = countryNames.get(name);
				  // One clone per code for this name, so a name listed under several codes appears
				  // once under each, with only the languages that gave that code.
				  Map<String, NameMatch> tmpNameStorage = new TreeMap<String, NameMatch>();
				  Set<String> languages = languageMap.keySet();
				  for(String language : languages) {
					  Set<String> codes = languageMap.get(language);
					  for(String code : codes) {
						  if(!tmpNameStorage.containsKey(code)) {
							  tmpNameStorage.put(code,matchedName.clone());
						  }
						  tmpNameStorage.get(code).languages.add(language);
					  }
				  }
				  Set<String> tmpNamesStorageKeys = tmpNameStorage.keySet();
				  for(String tmpNamesStorageKey : tmpNamesStorageKeys) {
					  if(!codeMap.containsKey(tmpNamesStorageKey)) {
						  codeMap.put(tmpNamesStorageKey, new ArrayList<NameMatch>());
					  }
					  codeMap.get(tmpNamesStorageKey).add(tmpNameStorage.get(tmpNamesStorageKey));
				  }
			  }
			  return codeMap;
		  }
	  }
	  return new TreeMap<String, List<NameMatch>>();
  }
  
  public boolean containsName(String name) {
	  // Null and empty names are rejected before the lookup.
	  if(name == null || name.equals("")) {
		  return false;
	  } else {
		  return countryNames.containsKey(name);
	  }
  }
  
  
  public String convertCode(String code, ISO3166Type returnType) {
	  int returnIndex = 0;
	  if(returnType == ISO3166Type.alpha2) {
		  returnIndex = 1;
	  } else if(returnType == ISO3166Type.alpha3) {
		  returnIndex = 2;
	  } else if(returnType == ISO3166Type.numeric) {
		  returnIndex = 3;
	  } 
	  // All-digit input is matched against the numeric column, so "004" and "4" both match a row
	  // stored as "4". A value of zero, or one too large for int, is compared as given.
	  if(code.matches("^\\d+$")) {
		  int searchIndex = 3;
		  //trying to match ignoring the number of leading zeros
		  try {
			  int intValue = Integer.parseInt(code);
			  if(intValue != 0) {
				  code = Integer.toString(intValue);
			  }
		  }catch (NumberFormatException ex) {
			  //use original value
		  }
		  // Linear scan, since the map is keyed only by the column-1 code.
		  for(String key : codeConversion.keySet()) {
			  String[] codes = codeConversion.get(key);
			  if(codes[searchIndex].equals(code)) {
				  return codes[returnIndex]; 
			  }
		  }
		  //still no code? return null
		  return null;
	  }else if(code.length() == 2) {
		  // Two-character input uses the map key directly; the match is case-sensitive, like the
		  // three-character scan below.
		  if(codeConversion.containsKey(code)) {
			  return codeConversion.get(code)[returnIndex]; 
		  } else {
			  return null;
		  }
	  } else if(code.length() == 3) {
		  int searchIndex = 2;
		  for(String key : codeConversion.keySet()) {
			  String[] codes = codeConversion.get(key);
			  if(codes[searchIndex].equals(code)) {
				  return codes[returnIndex]; 
			  }
		  }
		  //still no code? return null
		  return null;
	  } else {
		  // Any other length has no column to search.
		  return null;
	  }
  }
  /**
   * Runs the exact-name lookup, then converts each code to the requested form, keeping its
   * language list.
   */
  public Map<String, List<String>> getISO3166Code(String name, ISO3166Type returnType) {
	  Map<String, List<String>> codeMap = new TreeMap<String, List<String>>();
	  Map<String, List<String>> alpha2Map = getISO3166Code(name);
	  for(String code : alpha2Map.keySet()) {
		  codeMap.put(convertCode(code, returnType), alpha2Map.get(code));
	  }
	  return codeMap;
  }
  CountryNameHandler handler;
  
  public static void main(String[] args) {
	if(args.length == 0) {
		// With no arguments, three sample names are matched so the output format can be seen.
		args = new String[] {"Fnordkorea", "Shweden", "Federal Republic of Germany"};
	}
	if(args.length > 0) {
		CountryNameChecker nameChecker = new CountryNameChecker();
		for(String arg :args) {
			Map<String, List<NameMatch>> results = nameChecker.matchISO3166Code(arg);
			for(String code : results.keySet()) {
				System.out.println(code);
				List<NameMatch> matches = results.get(code);
				for(NameMatch match : matches) {
					System.out.println("\t" + match.matchedName);
					// The score is printed only for LevenshteinMatch, though
					// LowerCaseLevenshteinMatch entries also carry one.
					System.out.println("\t\t" + match.matchMethod + (match.matchMethod == MatchType.LevenshteinMatch ? " (" + match.levenshteinScore + ")" : ""));
					String languages = "";
					for(String lang : match.languages) {
						languages = languages + "[" + lang +"],";
					}
					// Drops the trailing comma left by the loop above.
					System.out.println("\t\t" + languages.substring(0, languages.length() - 1));
					System.out.print("\n");
				}
			}
		}
	} else {
		System.out.println("please enter parameters"); 
	}
  }
}
