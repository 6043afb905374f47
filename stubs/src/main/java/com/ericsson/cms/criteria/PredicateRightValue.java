// Stand-in for the platform criteria library's predicate comparing a field with literal values.
package com.ericsson.cms.criteria;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Compares the left field with one or more literal values, of the given data type ("string",
 * "date", "boolean", ...). The values are kept in table tre_predicate_value.
 */
public class PredicateRightValue extends Predicate {
	private static final long serialVersionUID = 1L;

	private List<String> value = new ArrayList<String>();
	private String dataType;

	public PredicateRightValue() {
	}

	/**
	 * @param fieldLeft field name or xpath
	 * @param fieldLeftSectionType asset section type of the field (null for title properties)
	 * @param fieldTypeLhs where the field lives
	 * @param value right-hand values
	 * @param operator comparison
	 * @param not whether the result is negated
	 */
	public PredicateRightValue(String fieldLeft, String fieldLeftSectionType, FieldType fieldTypeLhs,
			List<String> value, LogicalOperator operator, boolean not) {
		super(fieldLeft, fieldLeftSectionType, fieldTypeLhs, operator, not);
		this.value = value;
	}

	@XmlElement(name = "value")
	public List<String> getValue() {
		return value;
	}

	public void setValue(List<String> value) {
		this.value = value;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public PredicateRightValue clone() {
		PredicateRightValue copy = copyInto(new PredicateRightValue());
		copy.setValue(value == null ? null : new ArrayList<String>(value));
		copy.setDataType(dataType);
		return copy;
	}
}
