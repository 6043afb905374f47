package com.sysavio.marvin.ret;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents a the data for a node in a binary expression tree.
 * 
 * Type: RetNode
 */
public class RetNode implements Serializable {
	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = -31988333310270920L;
	/**
	 * Node ID
	 */
	private Integer nodeId;
	/**
	 * Left sided node
	 */
	public RetNode left;
	/**
	 * Right sided node
	 */
	public RetNode right;
	/**
	 * Parent node
	 */
	public RetNode parent;
	/**
	 * Date this node was created
	 */
	private Date createDate;
	/**
	 * Date this node was last updated
	 */
	private Date updateDate;
	
	/**
	 * Default constructor
	 */
	protected RetNode(){
		
	}

	/**
	 * Returns the left sided node
	 * @return left sided node
	 */
	public RetNode getLeft() {
		return left;
	}

	/**
	 * Sets the left sided node
	 * @param left sided node
	 */
	public void setLeft(RetNode left) {
		// Linking the child back to this node keeps parent pointers consistent, which
		// appendExpression in RetTree relies on when it walks right and then reads parent.
		if (left != null) left.parent = this;
		// A null child clears the slot and leaves any old child's parent pointer untouched.
		this.left = left;
	}
	
	/**
	 * Returns the right sided node
	 * @return right sided node
	 */
	public RetNode getRight() {
		return right;
	}

	/**
	 * Sets the right sided node
	 * @param right sided node
	 */
	public void setRight(RetNode right) {
		// Same parent linking as setLeft, so a right chain can be walked back up through parent.
		if (right != null) right.parent = this;
		this.right = right;
	}
	
	/**
	 * Returns the parent node
	 * @return parent node
	 */
	public RetNode getParent() {
		return parent;
	}

	/**
	 * Sets the parent node
	 * @param parent node
	 */
	public void setParent(RetNode parent) {
		// Only this field is set; the parent's left or right links are not updated to point here.
		this.parent = parent;
	}

	/**
	 * Sets the ID of the node
	 * @param nodeId ID of the node
	 */
	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Returns the ID of the node
	 * @return ID of the node
	 */
	public Integer getNodeId() {
		return nodeId;
	}

	/**
	 * Sets the date this node was created
	 * @param createDate date this node was created
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Returns the date this node was created
	 * @return date this node was created
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * Sets the date this top node was last updated
	 * @param updateDate date this node was last updated
	 */
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * Returns the date this node was last updated
	 * @return date this node was last updated
	 */
	public Date getUpdateDate() {
		return updateDate;
	}
	
}
