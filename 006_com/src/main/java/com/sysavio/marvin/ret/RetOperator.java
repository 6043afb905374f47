package com.sysavio.marvin.ret;

/**
 * An inner node of the expression tree: the AND or OR of its left and right nodes.
 */
public class RetOperator extends RetNode {

	private static final long serialVersionUID = 1L;

	private String operator;

	public RetOperator(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public String toString() {
		return operator;
	}
}
