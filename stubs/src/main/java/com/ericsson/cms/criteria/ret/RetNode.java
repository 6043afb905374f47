// Stand-in for the platform criteria library's binary expression tree node (base of operators and operands).
package com.ericsson.cms.criteria.ret;

import java.io.Serializable;

/**
 * A node of a binary expression tree; the evaluator walks the public left and right links.
 */
public abstract class RetNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public RetNode left;
	public RetNode right;

	public RetNode getLeft() {
		return left;
	}

	public RetNode getRight() {
		return right;
	}
}
