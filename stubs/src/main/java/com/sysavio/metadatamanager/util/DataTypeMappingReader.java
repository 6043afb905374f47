// Stand-in for the metadata manager's schema reader: data type and cardinality of each metadata xpath.
package com.sysavio.metadatamanager.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the metadata schema from metadata-schema.properties on the class path: one line per xpath,
 * "xpath=dataType,maxOccurs". The data type is string, integer, float, date, time, timecode or
 * boolean for a value, or "group" for an element that holds other elements; maxOccurs is a number
 * or "unbounded".
 */
public class DataTypeMappingReader {

	private static final String SCHEMA = "metadata-schema.properties";
	private static final String GROUP = "group";

	private static final DataTypeMappingReader INSTANCE = new DataTypeMappingReader();

	private final Map<String, String> dataTypes = new HashMap<String, String>();
	private final Map<String, Integer> maxOccurs = new HashMap<String, Integer>();

	private DataTypeMappingReader() {
		Properties props = new Properties();
		try (InputStream in = DataTypeMappingReader.class.getClassLoader().getResourceAsStream(SCHEMA)) {
			if (in == null) {
				throw new IllegalStateException(SCHEMA + " not found on the class path");
			}
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + SCHEMA, e);
		}
		for (String xpath : props.stringPropertyNames()) {
			String[] parts = props.getProperty(xpath).split(",");
			dataTypes.put(xpath, parts[0].trim());
			String max = parts.length > 1 ? parts[1].trim() : "1";
			maxOccurs.put(xpath, max.equals("unbounded") ? Integer.MAX_VALUE : Integer.parseInt(max));
		}
	}

	public static DataTypeMappingReader getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the data type of the value at xpath, or null for a group element or an xpath the
	 * schema does not know
	 */
	public String determineDataType(String xpath) {
		String dataType = dataTypes.get(normalize(xpath));
		return GROUP.equals(dataType) ? null : dataType;
	}

	/**
	 * @return how many times the last node of xpath may occur under its parent; 1 when unknown
	 */
	public int getCardinality(String xpath) {
		Integer max = maxOccurs.get(normalize(xpath));
		return max == null ? 1 : max;
	}

	/** Drops predicates and positions ("[@name=x]", "[2]"), "tns:" prefixes and a trailing "/". */
	private static String normalize(String xpath) {
		String result = xpath.replaceAll("\\[[^\\]]*\\]", "").replace("tns:", "");
		while (result.length() > 1 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
