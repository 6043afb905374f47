// Stand-in for the platform criteria library's expression tree operator node ("AND" / "OR").
package com.ericsson.cms.criteria.ret;

/**
 * Inner node of a binary expression tree combining its left and right sub-trees.
 */
public class RetOperator extends RetNode {
	private static final long serialVersionUID = 1L;

	private String operator;

	public RetOperator(String operator, RetNode left, RetNode right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	/**
	 * @return "AND" or "OR"
	 */
	public String getOperator() {
		return operator;
	}
}
