package com.sysavio.marvin.ret;

import com.sysavio.marvin.udt.TrePredicate;

import java.io.Serializable;
import java.util.Date;

/**
 * Class represents a binary expression tree.  Allows for 
 * analysis of predicates and their subsequent operators.
 * 
 * Type: RetTree
 */
public class RetTree implements Serializable {
	/**
	 * Serializable id
	 */
	private static final long serialVersionUID = 925777970875039685L;
	/**
	 * name of the tree
	 */
	private String treeName;
	/**
	 * Root node of the tree 
	 */
	private RetNode root;
	/**
	 * Date this tree was created
	 */
	private Date createDate;
	/**
	 * Date this tree was last updated
	 */
	private Date updateDate;
	
	/**
	 * Returns a new instance of this class
	 * @return new instance of this class
	 */
	public static RetTree createTree(){
		return new RetTree();
	}
	
	/**
	 * Default constructor
	 */
	public RetTree(){
		
	}
	
	/**
	 * Constructor which builds out this object with the name of 
	 * this tree
	 * @param name name of this tree
	 */
	public RetTree(String name){
		this.treeName = name;
	}
	
	/**
	 * Constructor which builds out this object with the root node
	 * @param root root node of this tree
	 */
	public RetTree(RetNode root){
		this.root = root;
	}
	
	/**
	 * Returns the name of this tree
	 * @return name of this tree
	 */
	public String getTreeName(){
		return this.treeName;
	}
	
	/**
	 * Returns the root of this tree
	 * @return root of this tree
	 */
	public RetNode getRoot(){
		return this.root;
	}
	
	/**
	 * Sets the root of this tree 
	 * @param root root of this tree
	 */
	public void setRoot(RetNode root){
		this.root = root;
	}
	
	/**
	 * Sets the name of this tree
	 * @param treeName name of this tree
	 */
	public void setTreeName(String treeName){
		this.treeName = treeName;
	}
	
	/**
	 * Sets the first operand in this tree
	 * @param predicate predicate of the root operand
	 */
	public void setRootPredicate(TrePredicate predicate){
		root = new RetOperand(predicate);
	}
	
	/**
	 * Does nothing, not implemented yet
	 * @param operator
	 * @param operand
	 * @throws RetTreeException
	 */
	public static void createUnaryExpression(RetOperator operator, TrePredicate operand) throws RetTreeException{
		
	}
	
	/**
	 * Creates a binary expression based on the predicates passed in and the 
	 * operator
	 * @param operator operator to correlate with the predicates
	 * @param firstOperand first operand of the operator
	 * @param secondOperand second operand of the operator
	 * @throws RetTreeException exception thrown from the tree class pertaining
	 * to malformed expression.
	 */
	public static RetNode createBinaryExpression(RetOperator operator, TrePredicate firstOperand, TrePredicate secondOperand) throws RetTreeException{
		// setLeft and setRight also point each new operand's parent at the operator.
		operator.setLeft(new RetOperand(firstOperand));
		operator.setRight(new RetOperand(secondOperand));
		// The operator that was passed in is changed in place and returned as the root of the
		// expression.
		return operator;
	}
	
	/**
	 * Adds the expression passed in to the tree.
	 * 
	 * <b>Note</b> this method will modify the current tree it will not create/return a new 
	 * tree with the expression included
	 * 
	 * @param operator the operator to add
	 * @param operand an operand to complete the operator (handle unary operators)
	 * @throws RetTreeException
	 */
	public void appendExpression(RetOperator operator, TrePredicate operand) throws RetTreeException{

		// An empty tree has nothing to append to, so the caller must set a root first.
		if (root == null){
			throw new RetTreeException();
		}
		RetNode curr = root;
		
		/**
		 * Navigate to the end of the tree to where we can append the new
		 * expression 
		 */
		while (curr.right != null){
			// Walks the right spine, so for a chain such as A AND (B AND C) it ends at C.
			curr = curr.right;
		}
		
		// The parent is read before any relinking, because the operator takes curr's place under
		// it.
		RetNode oldparent = curr.parent;

		if (oldparent == null){
			// the last node is the root itself, so the operator becomes the new root
			root = operator;
		}else{
			oldparent.setRight(operator);
		}
		// The setters link each child's parent, so a later append walks back up from the new
		// operand.
		operator.setLeft(curr);
		operator.setRight(new RetOperand(operand));
	}
	
	/**
	 * Sets the date this tree was created
	 * @param createDate date this tree was created
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	/**
	 * Returns the date this tree was created
	 * @return date this tree was created
	 */
	public Date getCreateDate() {
		return createDate;
	}
	
	/**
	 * Sets the date this tree was last updated
	 * @param updateDate date this tree was last updated
	 */
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	
	/**
	 * Returns the date this tree was last updated
	 * @return date this tree was last updated
	 */
	public Date getUpdateDate() {
		return updateDate;
	}
	
	/**
	 * Recursive method to build out the tree.  Method does an inorder traversal
	 * of the tree to print the strings in a logical manner.
	 * 
	 * TODO: don't print in/order, order based on operator (ex, print operators last)
	 * 
	 * @param output the output string to build
	 * @param curr the current node being evaluated
	 * @return String representation of this node and subsequent nodes attached
	 */
	private String printTree(String output, RetNode curr){
		// In-order walk: left subtree, then this node, then right subtree. For 1 AND 2 it prints
		// "1", "AND", "2" in that order.
		if (curr.left != null){
			output = printTree(output, curr.left);
		}
		
		output += curr.toString();
		
		if (curr.right != null){
			output = printTree(output, curr.right);
		}
		return output;
	}
	
	/**
	 * Returns the string representation of the 
	 * binary tree
	 */
	@Override
	public String toString(){
		String output = "";
		System.out.println(root);
		
		// output is still empty here, so appending the result does not print anything twice. A
		// null root throws NullPointerException inside printTree.
		output += printTree(output, root);
		return output;
		
	}
}
