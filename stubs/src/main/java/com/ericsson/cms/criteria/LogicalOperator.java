// Stand-in for the platform criteria library's comparison operators used in predicates.
package com.ericsson.cms.criteria;

/**
 * Comparison a predicate makes between its left field and its right value or field.
 */
public enum LogicalOperator {
	EQUAL,
	NOTEQUAL,
	LESSTHAN,
	GREATERTHAN,
	LESSTHANEQUAL,
	GREATERTHANEQUAL,
	ISEMPTY,
	ISNOTEMPTY,
	CONTAINS,
	DOESNOTCONTAIN,
	LISTCONTAINS,
	DOESNOTLISTCONTAIN,
	IN,
	NOTIN,
	LENGTHEQUALS,
	LENGTHLESSTHAN,
	LENGTHGREATERTHAN,
	REGEX,
	ISVALIDTIMECODE,
	STARTSWITH,
	ENDSWITH,
	GREATERTHANTODAY,
	LESSTHANTODAY,
	EQUALTOTODAY,
	CONTAINSUNPARSABLE,
	TIER1EQUALS,
	TIER2EQUALS,
	TIER3EQUALS,
	TIER4EQUALS,
	TIMEEQUALS,
	TIMELESSTHAN,
	TIMEGREATERTHAN,
	FIELDINVALID,
	NUMINSTANCESEQUAL(true),
	NUMINSTANCESGREATERTHAN(true),
	NUMINSTANCESLESSTHAN(true),
	TOTALLENGTHEQUALS(true),
	TOTALLENGTHGREATERTHAN(true),
	TOTALLENGTHLESSTHAN(true);

	private final boolean multiField;

	LogicalOperator() {
		this(false);
	}

	LogicalOperator(boolean multiField) {
		this.multiField = multiField;
	}

	/**
	 * @return true when the operator judges all instances of the field together (count or total
	 *         length) rather than each field on its own
	 */
	public boolean isMultiField() {
		return multiField;
	}
}
