// Stand-in for a title's content licence as the rules see it: the values of its fields, by field identifier.
package com.ericsson.extended_interface.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RulesLicenseWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, RulesLicensingField> fields = new LinkedHashMap<String, RulesLicensingField>();
	private final Map<String, List<Object>> values = new LinkedHashMap<String, List<Object>>();

	/**
	 * Adds one value of a field; a field may hold several values.
	 */
	public void addFieldValue(RulesLicensingField field, Object value) {
		fields.put(field.getFieldIdentifier(), field);
		List<Object> fieldValues = values.get(field.getFieldIdentifier());
		if (fieldValues == null) {
			fieldValues = new ArrayList<Object>();
			values.put(field.getFieldIdentifier(), fieldValues);
		}
		fieldValues.add(value);
	}

	/**
	 * @return the values of the field, empty when the licence has none
	 */
	public Collection<Object> getFieldValue(String fieldIdentifier) {
		List<Object> fieldValues = values.get(fieldIdentifier);
		return fieldValues == null ? Collections.emptyList() : Collections.unmodifiableList(fieldValues);
	}

	/**
	 * @return the fields this licence has values for
	 */
	public Collection<RulesLicensingField> getFields() {
		return fields.values();
	}
}
