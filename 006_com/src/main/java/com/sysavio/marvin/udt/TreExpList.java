package com.sysavio.marvin.udt;

import com.sysavio.marvin.ret.RetNode;
import com.sysavio.marvin.ret.RetOperator;
import com.sysavio.marvin.ret.RetTree;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Describes a list of either AND or OR list of TreExpNode
 * objects.
 * 
 * Type: TreExpList
 */
public class TreExpList extends TreExpNode {
	private static final long serialVersionUID = -58138914851857917L;

	/**
	 * Value which represents the AND operator
	 */
	public static final String AND = "AND";
	/**
	 * Value which represents the OR operator
	 */
	public static final String OR = "OR";
	
	/**
	 * AND or OR operator of the list
	 */
	private String operator;

	/**
	 * List of TreExpNode nodes which comprise this expression.
	 */
    protected List<TreExpNode> nodes;
    
	/**
	 * Default constructor
	 */
    public TreExpList() {
        // A new list starts empty with AND as its operator.
        this.nodes = new ArrayList<TreExpNode>();	
        this.operator = AND;
    }
    
	/**
	 * Constructor 
	 * @param id Id of the instance
	 * @param value operator of the list
	 * @param nodes child nodes of this list
	 */
    public TreExpList(Integer id, String value, List<TreExpNode> nodes) {
        super(id);
        // The caller's list is stored as given, not copied, so later changes on either side are
        // shared.
        this.nodes = nodes;
        this.operator = value;
    }

	/**
	 * Constructor 
	 * @param id Id of the instance
	 * @param value operator of the list
	 * @param createDate date instance was created
	 * @param updateDate date instance was updated
	 * @param nodes child nodes of this list
	 */
    public TreExpList(Integer id, String value, Date createDate, Date updateDate, List<TreExpNode> nodes){
    	super(id, createDate, updateDate);
    	this.nodes = nodes;
    	this.operator = value;
    }

    /**
     * Sets the child nodes of this list
     * @param nodes child nodes of this list
     */
    public void setNodes(List<TreExpNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Returns the child nodes of this list
     * @return child nodes of this list
     */

    public List<TreExpNode> getNodes() {
        return nodes;
    }
    
    /**
     * Sets the operator of this list ("AND" or "OR")
     * @param value operator of this list ("AND" or "OR")
     */
    public void setOperator(String value) {
		this.operator = value;
	}

	/**
	 * Returns the operator of this list ("AND" or "OR")
	 * @return operator of this list ("AND" or "OR")
	 */
	public String getOperator() {
		return operator;
	}
	
    /**
     * Not implemented, need to figure out whether it makes sense
     * to return an entire expression tree at the tree level, or whether 
     * it just needs to be done at the top level (ie this level).
     * 
     * If it needs to be defined at the top level we should throw an
     * exception if it isn't part of the top level expression
     */
    public RetTree getAsOptimizedExpressionTree() {
    	// Always returns null.
    	return null;
	}
    
    /**
     * Adds the item passed in as a child node of this 
     * list
     * @param node node to add to child nodes of this list
     */
    public void addItem(TreExpNode node){
    	// Throws NullPointerException when a constructor or setNodes left the list null.
    	nodes.add(node);
    }

    
    /**
     * @see com.sysavio.marvin.udt.TreExpNode#getAsOptimizedTree()
     */
    @Override
    public RetTree getAsOptimizedTree() {
    	RetTree ret = new RetTree();
    	ret.setRoot(buildTree(this));
    	return ret;
    }
    
    /**
     * Builds out the expression tree.  Recursive method
     * @param currExpList current TreExpList object being operated on
     * @return RetNode node based on the root
     */
    protected RetNode buildTree(TreExpList currExpList){
    	List<TreExpNode> currList = currExpList.getNodes();
    	
    	// An empty list gives a null root node, so the tree returned is empty.
    	if (currList.size() == 0){
    		return null;
    	}
    	
    	if (currList.size() == 1){
    		// A single child collapses to that child with no operator node. A child of any other
    		// subtype falls through and is treated as a list.
    		if (currList.get(0) instanceof TreExpValue){
    			return ((TreExpValue)currList.get(0)).getAsRetOperand();
    		}else if (currList.get(0) instanceof TreExpList){
    			return buildTree((TreExpList)currList.get(0));
    		}
    	}
    	
    	// Builds a right-leaning chain of operators. For [a,b,c] with AND the result is AND(a,
    	// AND(b, c)), which takes n-1 operators for n children.
    	RetOperator rootNode = new RetOperator(currExpList.getOperator());

    	RetOperator currOper = rootNode;
		for (int i = 0; i < currList.size(); i++){
			TreExpNode currNode = currList.get(i);
				if (i < currList.size()-1){
					if (currNode instanceof TreExpValue){
						currOper.setLeft(((TreExpValue)currNode).getAsRetOperand());
					}else if (currNode instanceof TreExpList){
						currOper.setLeft(buildTree((TreExpList)currNode)); 
					}

					// A new operator is chained only while at least two children remain, so the
					// last operator takes both of the final two children.
					if (i < currList.size()-2){
						// Every operator in the chain copies the list's operator, which is safe
						// only because AND and OR are associative.
						RetOperator temp = new RetOperator(currOper.getOperator());
						currOper.setRight(temp);
						currOper = temp;
					}
				}else{
					if (currNode instanceof TreExpValue){
						currOper.setRight(((TreExpValue)currNode).getAsRetOperand());
					}else if (currNode instanceof TreExpList){
						currOper.setRight(buildTree((TreExpList)currNode));
					}
				}
			}
		// The root operator holds the whole chain.
		return rootNode;
    }
	
}
