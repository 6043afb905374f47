package com.sysavio.marvin.udt;

import com.sysavio.marvin.ret.RetTree;

import java.io.Serializable;
import java.util.Date;

/**
 * Abstract imlementation that describes an Expression Tree.  In other
 * words imagine  Object tree where the lowest level nodes of this tree 
 * are Working Objects, (lists of them really).  These lists are concatenated
 * and comparisons are performed...forming a tree.
 * 
 * Type: TreExpNode
 */
public abstract class TreExpNode implements Serializable { 
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 2543973452555336763L;

	/**
	 * DB key for TreExpNode 
	 */
	private Integer nodeId;

	/**
	 * Date instance was created
	 */
	private Date createDate;
	
	/**
	 * Date instance was last updated
	 */
	private Date updateDate;
		
		/**
		 * Default constructor
		 */
	    public TreExpNode() {
			
		}
	    
		/**
		 * Constructor which builds out the data needed to identify
		 * this object in the database and displayed to the user
		 * @param id Id of the instance
		 */
	    public TreExpNode(Integer id) {
	    	this.nodeId = id;
	    }

		/**
		 * Constructor which sort of replicates a record in the database
		 * @param id Id of the instance
		 * @param createDate Date instance was created
		 * @param updateDate Date instance was last updated
		 */
	    public TreExpNode(Integer id, Date createDate, Date updateDate){
	    	this.nodeId = id;
	    	this.createDate = createDate;
	    	this.updateDate = updateDate;
	    }

	    /**
	     * Sets the id of the instance
	     * @param id Id of the instance
	     */
	    public void setNodeId(Integer id) {
	    	this.nodeId = id;
	    }
	    
	    /**
	     * Returns id of the instance
	     * @return Id of the instance
	     */
	    public Integer getNodeId() {
	        return nodeId;
	    }
	    
	    /**
	     * Sets Date instance was created
	     * @param createDate date instance was created
	     */
	    public void setCreateDate(Date createDate) {
	    	this.createDate = createDate;
	    }
	    
	    /**
	     * Returns date instance was created
	     * @return date instance was created
	     */
	    public Date getCreateDate() {
	    	return createDate;
	    }
	    
	    /**
	     * Sets date instance was last updated
	     * @param updateDate date instance was last updated
	     */
	    public void setUpdateDate(Date updateDate) {
	    	this.updateDate = updateDate;
	    }

	    /**
	     * Returns date instance was last updated
	     * @return date instance was last updated
	     */
	    public Date getUpdateDate() {
	    	return updateDate;
	    }
	    
	    /**
	     * Returns the TreExpList or TreExpValue as an optimized 
	     * Binary Expression Tree.
	     * @return Binary Expression tree equivalent of this list/value
	     */
	    public abstract RetTree getAsOptimizedTree();
	    
}
