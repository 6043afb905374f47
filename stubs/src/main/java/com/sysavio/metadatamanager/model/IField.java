// Stand-in for the metadata manager's field view: a value at an xpath, raw and typed by data type.
package com.sysavio.metadatamanager.model;

import java.util.List;

/**
 * A metadata value as the rules engine reads it.
 */
public interface IField {

	String getValue();

	/** @return one position per element of the xpath, the "Fields" element included */
	List<Integer> getIndices();

	String getTtvXPath();

	/** @return "string", "integer", "float", "date", "time", "timecode" or "boolean" */
	String getDataType();

	/** @return false when the value is not empty and does not parse as the data type */
	Boolean getParsable();

	/** @return the value as String, Long, Float, Date, Boolean or TimeCodeType; null when empty or unparsable */
	Object getTypedValue();

	Asset getParentAsset();
}
