/*
 * Tries out SQL LIKE style matching and regular expression checks as JUnit tests that print their
 * outcomes instead of asserting them. testReplace feeds every clause against every text into
 * replaceRegEx, which turns a '%' at the start, end or both into a suffix, prefix or substring
 * test. validRegexTest reports whether each pattern compiles and whether each sample string fully
 * matches it.
 */
package com.sysavio.marvin.udt;

import java.util.regex.Pattern;

import org.junit.Test;

public class StringLikeRegex {
	public static final int EQUAL = 0;
	public static final int START = 1;
	public static final int END = 2;
	public static final int CONTAINS = 3;

	
	@Test
	public void testReplace() {
		String like = "cunninglinguist";
		String like1 = "linguistspeak";
		String like2 = "cunninglinguistspeak";
		String textNon = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Nam molestie viverra mollis.";
		String textQui = "Duis linguist nunc feugiat velit faucibus semper molestie libero suscipit. ";
		
		String[] tests = {like,like1,like2,textNon,textQui};
				
		String rw = "linguist";
		String rwo = "%linguist";
		String orw = "linguist%";
		String oerwo = "%linguist%";
		String rwf = "!linguist!";
		String rwof = "!%linguist";
		String orwf = "linguist!%";
		String oerwof = "!%linguist!%";
		
		String[] clauses = {rw,rwo,orw,oerwo,rwf,rwof,orwf,oerwof};
		
		// Runs 5 texts against 8 clauses, 40 calls in all.
		for(int h=0;h<tests.length;h++) {
			for(int i=0;i<clauses.length;i++) {
				replaceRegEx(clauses[i],tests[h]);
			}
		}		
	}
	
	@Test
	public void validRegexTest() {
		String s1 = "";
		String s2 = "hello world";
		String s3 = "hello 02";
		String s4 = "Thu 10:13 PM";
		
		String[] compares = { s1, s2, s3, s4};
		String regex1 = "^([01][0-9][0-9]|2[0-4][0-9]|25[0-5])$";
		
		String regex2 = "^.*\\b(one|two|three)\\b.*$";
		
		String regex3 = "1";
		
		showValidRegex(regex1, compares);
		showValidRegex(regex2, compares);
		showValidRegex(regex3, compares);
		

	}
	
	private void showValidRegex(String s, String[] compare) {
		System.out.println(s + ": ");
		System.out.println("Compiles: " + isValidRegex(s));
		for(int i=0;i<compare.length;i++) {
			System.out.print("Executes: " + regex(compare[i], s));
			System.out.println("("+compare[i]+")");
		}
		
	}
	
	private boolean isValidRegex(String s) {
		boolean rslt = false;
		try {
			// A PatternSyntaxException from a bad pattern is caught below, leaving rslt false.
			Pattern.compile(s);
			rslt = true;
		}
		catch (Exception e) {
			
		}
		return rslt;
	}
	
	private boolean regex(String value, String comparison) {
		// String.matches needs the whole value to match, so regex3 "1" matches only the exact
		// string "1" and none of the four samples.
		if (value != null && value.matches(comparison))
			return true;
		return false;
	}


	// '%' marks a wildcard at either end of the clause; '!%' is treated as an escaped '%'
	private static boolean replaceRegEx(String s, String match){
		StringBuffer buf = new StringBuffer(s.length());
		// For "%linguist%" the substring from index 1 is "linguist%", and deleting index length-2,
		// here 8, drops its trailing '%', leaving "linguist" for a contains test.
		if(!s.startsWith("!%") && s.startsWith("%") && !s.endsWith("!%") && s.endsWith("%")) {
			buf.append(s.substring(1));
			buf.deleteCharAt(s.length()-2);
			System.out.println(s+" contains "+ match + "==" + match.contains(buf));
			return match.contains(buf);
		}
		else if(!s.startsWith("!%") && s.startsWith("%")) {
			buf.append(s.substring(1));
			// A leading '%' leaves the end of the text to match: "%guist" is a suffix test.
			System.out.println(s+" ends "+ match + "==" + match.endsWith(buf.toString()));
			return match.endsWith(buf.toString());
		}
		else if(!s.endsWith("!%") && s.endsWith("%")) {
			buf.append(s);
			// Removes the trailing '%'; "linguist%" becomes "linguist" and is tested as a prefix.
			buf.deleteCharAt(s.length()-1);
			System.out.println(s+" starts "+ match + "==" + match.startsWith(buf.toString()));
			return match.startsWith(buf.toString());
		}
		// Clauses without an unescaped '%', such as "linguist", "!linguist!", "!%linguist" or
		// "linguist!%", fall through here and return false.
		return false;

	}
}
