// Stand-in for the platform criteria library's field type: which part of a title a predicate's field lives in.
package com.ericsson.cms.criteria;

/**
 * Where the field of a predicate or search column is read from.
 */
public enum FieldType {
	/** a field of one of the title's assets (section type + xpath) */
	ASSET,
	/** a field of one of the title's licences */
	LICENSE,
	/** a metadata enhancement value */
	ENHANCEMENT,
	/** a property of the title record itself (id, status, ...) */
	PMM_TITLE
}
