/*
 * Evaluates boolean comparisons for rule predicates. Only equal, notEqual and the emptiness and
 * parsability checks give answers; every other operator throws IllegalOperationException. The left
 * side is a field value, and the right side is either a literal taken from the predicate or a
 * second field. An unparsable side makes equal false and so notEqual true.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.IField;

public class BooleanDeterminating implements IDeterminating {

	private IField fieldLhs;
	private IField fieldRhs;

	public BooleanDeterminating(Predicate predicate, IField fieldLhs, IField fieldRhs) {
		this.fieldLhs = fieldLhs;
		if (predicate instanceof PredicateRightValue && !((PredicateRightValue) predicate).getValue().isEmpty()) {
			// A literal right side uses only the first predicate value; Boolean.valueOf gives true
			// only for "true" in any case, so any other text compares as false. The emptiness
			// checks come without a value.
			this.fieldRhs = new PoserField("boolean", Boolean.valueOf(((PredicateRightValue) predicate).getValue().get(0)));
		} else {
			this.fieldRhs = fieldRhs;
		}
	}

	/**
	 * Null when the field is absent or unparsable; a parsable field whose typed value is not a
	 * Boolean makes the cast throw ClassCastException.
	 */
	private Boolean geBooleanLhs() {
		if (fieldLhs != null && fieldLhs.getParsable()) {
			return (Boolean) fieldLhs.getTypedValue();
		}
		return null;
	}

	private Boolean geBooleanRhs() {
		if (fieldRhs != null && fieldRhs.getParsable()) {
			return (Boolean) fieldRhs.getTypedValue();
		}
		return null;
	}

	/**
	 * Checks only the right side; containsUnparsable covers the left, so equal calls both.
	 */
	private boolean rhsContainsUnParasable() {
		return fieldRhs != null && !fieldRhs.getParsable();
	}

	public boolean equal() throws EvaluatorException {
		if (containsUnparsable() || rhsContainsUnParasable()) {
			return false;
		}
		Boolean lhs = geBooleanLhs();
		Boolean rhs = geBooleanRhs();

		// Both sides absent counts as equal, both present compare by value, and one present alone
		// is unequal. Example: with the literal "false" and no left field, rhs is FALSE and lhs is
		// null, so equal gives false and notEqual true.
		if (lhs == null && rhs == null) {
			return true;
		} else if (lhs != null && rhs != null) {
			return lhs.equals(rhs);
		} else {
			return false;
		}
	}

	/**
	 * Ordering has no meaning for booleans, so this and every other operator here that throws
	 * reject the call with IllegalOperationException.
	 */
	public boolean greaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean greaterThanEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean in() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * Emptiness depends only on whether the left field exists: a present field holding false, or
	 * an unparsable value, is not empty.
	 */
	@Override
	public boolean isEmpty() throws IllegalOperationException {
		if (fieldLhs == null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isNotEmpty() {
		if (fieldLhs != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean lessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lessThanEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean contains() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean doesNotContain() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean notEqual() throws IllegalOperationException,
			EvaluatorException {
		// An unparsable side makes equal false, so this then returns true.
		return !equal();
	}

	@Override
	public boolean notIn() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lengthEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lengthGreaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lengthLessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean regex() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean isValidTimeCode() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean startsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean endsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * Looks only at the left field; a missing field does not count as unparsable.
	 */
	@Override
	public boolean containsUnparsable() {
		if (fieldLhs != null && !fieldLhs.getParsable()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean greaterThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lessThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean tierEquals(int tier) throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeGreaterThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeLessThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean equalToToday() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean validateCategory() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean listContains() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean doesNotListContain() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

}
