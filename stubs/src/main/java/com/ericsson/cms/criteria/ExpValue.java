// Stand-in for the platform criteria library's expression value: a leaf holding one predicate.
package com.ericsson.cms.criteria;

import com.ericsson.cms.criteria.ret.RetNode;
import com.ericsson.cms.criteria.ret.RetOperand;

/**
 * Leaf of an expression tree: one comparison.
 */
public class ExpValue extends ExpNode {
	private static final long serialVersionUID = 1L;

	private Predicate predicate;

	public ExpValue() {
	}

	public ExpValue(Predicate predicate) {
		this.predicate = predicate;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * The operand shares this value's predicate.
	 */
	@Override
	RetNode toRetNode() {
		return predicate == null ? null : new RetOperand(predicate);
	}

	@Override
	public ExpValue clone() {
		return new ExpValue(predicate == null ? null : predicate.clone());
	}
}
