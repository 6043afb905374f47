package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a predicate where the right value is typed by
 * value
 * 
 * Type: TrePredicateRightValue
 */
public class TrePredicateRightValue extends TrePredicate implements Serializable {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 8727754133386581018L;

	/**
	 * Values on the right side of the comparison
	 */
	private List<String> value;

	/**
	 * Constructor
	 */
	public TrePredicateRightValue() {
		
	}
	
	/**
	 * Constructor
	 * @param leftField working object/field of the variable on the left side of the comparison
	 * @param rightValue right value of this comparison
	 * @param operator logical opertor for the comparison
	 */
	public TrePredicateRightValue(String leftField, List<String> rightValue, TreLogicalOperator operator) {
		super(leftField, operator);
		setValue(rightValue);
	}
	/**
	 * Constructor
	 * @param predicateId id of the record
	 * @param version version of the record
	 * @param leftField working object/field of the variable on the left side of the comparison
	 * @param rightValue right value of this comparison
	 * @param operator logical opertor for the comparison
	 */
	public TrePredicateRightValue(int predicateId, int version, String leftField, List<String> rightValue, TreLogicalOperator operator) {
		super(predicateId, version, leftField, operator);
		setValue(rightValue);
	}

	/**
	 * Sets the value of the predicate
	 * @param value value of the predicate
	 */
	public void setValue(List<String> value) {
		// The list is stored as given, not copied, and may be null.
		this.value = value;
	}

	/**
	 * Returns the value of the predicate
	 * @return value of the predicate
	 */
	public List<String> getValue() {
		return value;
	}
	
	/**
	 * Creates the list lazily, so this works after the no-argument constructor or after
	 * setValue(null).
	 */
	public void addValue(String value){
		if (this.value == null){
			this.value = new ArrayList<String>();
		}
		this.value.add(value);
	}
}
