// Stand-in for the platform criteria library's expression tree leaf: holds one predicate.
package com.ericsson.cms.criteria.ret;

import com.ericsson.cms.criteria.Predicate;

/**
 * Leaf of a binary expression tree: the comparison to evaluate.
 */
public class RetOperand extends RetNode {
	private static final long serialVersionUID = 1L;

	private Predicate predicate;

	public RetOperand(Predicate predicate) {
		this.predicate = predicate;
	}

	public Predicate getPredicate() {
		return predicate;
	}
}
