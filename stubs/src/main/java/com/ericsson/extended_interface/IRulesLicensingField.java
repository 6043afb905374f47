// Stand-in for the content-licensing field contract: a licence field the rules can read, and the type of its values.
package com.ericsson.extended_interface;

public interface IRulesLicensingField {

	/**
	 * Type of a field's values: STRING (String), DATE (java.util.Date), LONG (Long), FLOAT (Float),
	 * TIME (String "hh:mm:ss").
	 */
	enum DataType {
		STRING, DATE, LONG, FLOAT, TIME
	}

	String getFieldIdentifier();

	DataType getFieldDataType();
}
