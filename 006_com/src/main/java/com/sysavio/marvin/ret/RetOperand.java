package com.sysavio.marvin.ret;

import com.sysavio.marvin.udt.TrePredicate;

/**
 * This class represents the operand of a binary expression tree.  For
 * example 3 or "shoe" would be operands of the operator "=" 
 * 
 * Type: RetOperand
 */
public class RetOperand extends RetNode {

	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = 9167759811114246248L;
	/**
	 * Predicate contained within this operand.  
	 */
	private TrePredicate predicate;
	
	/**
	 * Default constructor
	 */
	public RetOperand(){
		
	}
	
	/**
	 * Constructor which builds out an operand with a
	 * predicate
	 * @param predicate
	 */
	public RetOperand(TrePredicate predicate){
		this.setPredicate(predicate);
	}
	
	/**
	 * Returns the string representation of this operand
	 */
	@Override
	public String toString(){
		// Throws NullPointerException when the operand was built without a predicate.
		return this.getPredicate().toString();
	}

	/**
	 * Sets the predicate for this operand
	 * @param predicate predicate containing comparison information
	 */
	public void setPredicate(TrePredicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * Returns the predicate contained within this operand
	 * @return predicate containing comparison information
	 */
	public TrePredicate getPredicate() {
		return predicate;
	}
}
