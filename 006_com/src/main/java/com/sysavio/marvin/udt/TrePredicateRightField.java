/*
 * Predicate whose right side is a second field, held as a string, instead of a list of values; the
 * left field, operator, id and version stay in TrePredicate.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;

public class TrePredicateRightField extends TrePredicate implements Serializable {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 8727754133386581018L;

	/**
	 * Contains the field (in working object form, ie package.class.variable)
	 */
	private String rightField;

	public TrePredicateRightField(){
		
	}
	
	/**
	 * Both constructors hand the left field and operator to the superclass first, then store the
	 * right field through setFieldRight.
	 */
	public TrePredicateRightField(String leftField, String rightField, TreLogicalOperator operator) {
		super(leftField,operator);
		setFieldRight(rightField);
	}
	public TrePredicateRightField(int predicateId, int version, String leftField, String rightField, TreLogicalOperator operator) {
		super(predicateId,version,leftField,operator);
		setFieldRight(rightField);
	}

	public void setFieldRight(String rightField) {
		this.rightField = rightField;
	}

	public String getFieldRight() {
		return rightField;
	}
}
