// Stand-in for the metadata manager's field base class: xpath and position helpers shared by fields.
package com.sysavio.metadatamanager.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A field xpath such as "/Fields/Actor/Name" goes with one position per element, e.g. [1, 2, 1];
 * an attribute ("/Fields/Actor/@role") has no position of its own.
 */
public abstract class FieldBase {

	private static final Pattern POSITION = Pattern.compile("\\[(\\d+)\\]$");

	/**
	 * "/Fields/Actor/Name" with [1, 2, 1] gives "/Fields[1]/Actor[2]/Name[1]". Elements beyond the
	 * positions given are at position 1.
	 */
	public static String buildTtvXPathWithIndices(String xpath, List<Integer> indices) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String token : tokenize(xpath)) {
			sb.append('/').append(token);
			if (!token.startsWith("@")) {
				int index = (indices != null && i < indices.size()) ? indices.get(i) : 1;
				sb.append('[').append(index).append(']');
				i++;
			}
		}
		return sb.toString();
	}

	/** "/Fields/Actor/Name" gives [Fields, Actor, Name]. */
	static List<String> tokenize(String xpath) {
		List<String> tokens = new ArrayList<String>();
		for (String token : xpath.split("/")) {
			if (!token.isEmpty()) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	/** Position 1 for every element of the xpath. */
	static List<Integer> defaultIndices(String xpath) {
		List<Integer> indices = new ArrayList<Integer>();
		for (String token : tokenize(xpath)) {
			if (!token.startsWith("@")) {
				indices.add(1);
			}
		}
		return indices;
	}

	/** "/Fields/Actor[2]/Name" gives "/Fields/Actor/Name"; other predicates are kept. */
	static String stripIndices(String xpath) {
		StringBuilder sb = new StringBuilder();
		for (String token : tokenize(xpath)) {
			sb.append('/').append(POSITION.matcher(token).replaceFirst(""));
		}
		return sb.toString();
	}

	/** "/Fields/Actor[2]/Name" gives [1, 2, 1]; null when the xpath carries no position. */
	static List<Integer> parseIndices(String xpath) {
		List<Integer> indices = new ArrayList<Integer>();
		boolean any = false;
		for (String token : tokenize(xpath)) {
			if (token.startsWith("@")) {
				continue;
			}
			Matcher m = POSITION.matcher(token);
			if (m.find()) {
				indices.add(Integer.valueOf(m.group(1)));
				any = true;
			} else {
				indices.add(1);
			}
		}
		return any ? indices : null;
	}
}
