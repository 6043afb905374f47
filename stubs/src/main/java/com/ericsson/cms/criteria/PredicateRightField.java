// Stand-in for the platform criteria library's predicate comparing a field with another field.
package com.ericsson.cms.criteria;

/**
 * Compares the left field with a right field, given like the left one (xpath, section type,
 * field type).
 */
public class PredicateRightField extends Predicate {
	private static final long serialVersionUID = 1L;

	private String fieldRight;
	private String fieldRightSectionType;
	private FieldType fieldTypeRhs;

	public PredicateRightField() {
	}

	public String getFieldRight() {
		return fieldRight;
	}

	public void setFieldRight(String fieldRight) {
		this.fieldRight = fieldRight;
	}

	public String getFieldRightSectionType() {
		return fieldRightSectionType;
	}

	public void setFieldRightSectionType(String fieldRightSectionType) {
		this.fieldRightSectionType = fieldRightSectionType;
	}

	public FieldType getFieldTypeRhs() {
		return fieldTypeRhs;
	}

	public void setFieldTypeRhs(FieldType fieldTypeRhs) {
		this.fieldTypeRhs = fieldTypeRhs;
	}

	@Override
	public PredicateRightField clone() {
		PredicateRightField copy = copyInto(new PredicateRightField());
		copy.setFieldRight(fieldRight);
		copy.setFieldRightSectionType(fieldRightSectionType);
		copy.setFieldTypeRhs(fieldTypeRhs);
		return copy;
	}
}
