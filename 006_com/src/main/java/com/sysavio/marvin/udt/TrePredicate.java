package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents the basic expression building block.
 * This block has a left and right value, we call it 
 * the predicate
 * 
 * Type: TrePredicate
 */
public class TrePredicate implements Serializable{

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 560513553850166233L;
	
	/**
	 * ID of the predicate
	 */
	protected Integer predicateId;
	
	/**
	 * Contains the field
	 */
	protected String fieldLeft;
	
	/**
	 * Version of the predicate
	 */
	protected Integer version;
	
	/**
	 * Logical operator used to compare the left predicate to value (ie =,<,>)
	 */
	protected TreLogicalOperator operator;
	
	/**
	 * Date of creation
	 */
	protected Date createDate;
	
	/**
	 * Date last updated
	 */
	protected Date updateDate; 

	
	/**
	 * Default constructor
	 */
	public TrePredicate(){

	}
	
	/**
	 * @param fieldLeft WorkingObject/FieldId left field
	 * @param operator logical operator to use for comparison
	 */
	public TrePredicate(String fieldLeft, TreLogicalOperator operator){
		// predicateId and version stay null, which marks a predicate not yet stored.
		this.fieldLeft = fieldLeft;
		this.operator = operator;
	}
	
	/**
	 * Constructor
	 * @param predicateId ID of the predicate
	 * @param version Version of the predicate
	 * @param fieldLeft WorkingObject/FieldId left field
	 * @param operator logical operator to use for comparison
	 */
	public TrePredicate(int predicateId, int version, String fieldLeft, TreLogicalOperator operator){
		// The int arguments are boxed, so this constructor never leaves the id or version null.
		this.predicateId = predicateId;
		this.version = version;
		this.fieldLeft = fieldLeft;
		this.operator = operator;
	}
	
	public Integer getPredicateId() {
		return predicateId;
	}
	
	
	public void setPredicateId(Integer predicateId) {
		this.predicateId = predicateId;
	}
	
	
	public String getFieldLeft() {
		return fieldLeft;
	}
	
	public void setFieldLeft(String fieldLeft) {
		this.fieldLeft = fieldLeft;
	}
	
	
	public Integer getVersion() {
		return version;
	}
	
	public void setVersion(Integer version) {
		this.version = version;
	}
	
	
	public Date getCreateDate() {
		return createDate;
	}
	
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	
	public Date getUpdateDate() {
		return updateDate;
	}
	
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setOperator(TreLogicalOperator operator) {
		this.operator = operator;
	}

	public TreLogicalOperator getOperator() {
		return operator;
	}
}
