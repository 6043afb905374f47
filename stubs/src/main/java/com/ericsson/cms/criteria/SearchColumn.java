// Stand-in for the platform criteria library's search column: one field a title search returns per row.
package com.ericsson.cms.criteria;

import java.io.Serializable;

/**
 * Describes a column of a title search result: which field, where it is read, and its data type.
 */
public class SearchColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sectionType;
	private String name;
	private FieldType fieldType;
	private String dataType;
	private boolean multiValued;

	/**
	 * @param sectionType asset section type of the field (null for title properties)
	 * @param name field name or xpath
	 * @param fieldType where the field lives
	 * @param dataType data type of the values ("integer", "string", ...)
	 * @param multiValued whether every value of the field is returned, not only the first
	 */
	public SearchColumn(String sectionType, String name, FieldType fieldType, String dataType, boolean multiValued) {
		this.sectionType = sectionType;
		this.name = name;
		this.fieldType = fieldType;
		this.dataType = dataType;
		this.multiValued = multiValued;
	}

	public String getSectionType() {
		return sectionType;
	}

	public String getName() {
		return name;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public String getDataType() {
		return dataType;
	}

	public boolean isMultiValued() {
		return multiValued;
	}
}
