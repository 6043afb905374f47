package com.sysavio.marvin.udt;

import com.sysavio.marvin.ret.RetOperand;
import com.sysavio.marvin.ret.RetTree;

import java.util.Date;

/**
 * Concrete implementation of TreExpNode which represents
 * the lowest level comparison.  This object holds the data for the 
 * comparison.  Essentially you can imagine that an expression tree
 * is made up of value objects and list objects. 
 * 
 * Value objects are leaf nodes.  List objects can fall under lists
 * or values.
 * 
 * Type: TreExpValue
 */
public class TreExpValue extends TreExpNode {

	/**
	 * Serial Id
	 */
	private static final long serialVersionUID = 7915298627908372191L;
	/**
	 * Predicate within this value
	 */
	protected TrePredicate predicate;

	/**
	 * Default constructor
	 */
	public TreExpValue() {

	}

	/**
	 * Constructor which builds out this instance with
	 * a predicate.
	 * @param predicate predicate for this instance
	 */
	public TreExpValue(TrePredicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * Constructor
	 * @param id Id of the instance
	 * @param createDate date instance was created
	 * @param updateDate date instance was updated
	 * @param predicate predicate in instance	 
	 */
	public TreExpValue(Integer id, Date createDate, Date updateDate, TrePredicate predicate) {
		super(id, createDate, updateDate);
		this.predicate = predicate;
	}
	/**
	 * Sets the predicate of this instance
	 * @param predicate predicate of this instance
	 */
	public void setPredicate(TrePredicate predicate) {
		this.predicate = predicate;
	}
	/**
	 * Returns the predicate for this instance
	 * @return predicate for this instance
	 */
	public TrePredicate getPredicate() {
		return predicate;
	}

	/**
	 * A leaf becomes a tree whose root is a single operand.
	 */
	@Override
	public RetTree getAsOptimizedTree() {
		RetTree ret = new RetTree();
		ret.setRoot(this.getAsRetOperand());
		return ret;
	}
	
	/**
	 * A new operand is made on each call, sharing this value's predicate object rather than
	 * copying it.
	 */
	public RetOperand getAsRetOperand(){
		return new RetOperand(predicate);
	}

}
