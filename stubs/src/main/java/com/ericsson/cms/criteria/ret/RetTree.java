// Stand-in for the platform criteria library's binary expression tree built from a condition or filter.
package com.ericsson.cms.criteria.ret;

import java.io.Serializable;

/**
 * Binary expression tree; an empty tree (no root) has no criteria and lets everything pass.
 */
public class RetTree implements Serializable {
	private static final long serialVersionUID = 1L;

	private RetNode root;

	public RetTree() {
	}

	public RetTree(RetNode root) {
		this.root = root;
	}

	public RetNode getRoot() {
		return root;
	}

	/**
	 * @return true when the tree holds at least one predicate
	 */
	public boolean hasCriteria() {
		return root != null;
	}
}
