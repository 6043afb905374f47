/*
 * Evaluates comparison predicates against a left-hand value of type Long, implementing
 * IDeterminating so the engine can call one method per operator. A constructor fixes the left
 * side, either from a field or from a Long directly. A field that is not parsable keeps its raw
 * string instead. The right side comes from the predicate's string values or, for a
 * PredicateRightField, from a second field. The relational methods resolve both sides, return
 * false when either side was unparsable, then compare. Operators that only make sense for strings,
 * dates, times or tiers throw IllegalOperationException.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.IField;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LongDeterminating implements IDeterminating {
	private static final Logger logger = Logger.getLogger(LongDeterminating.class);
	private Long lhs;/*lhs is the left hand-side of the predicate*/
	/**
	 * False only when the left field reported itself unparsable; the Long constructor and a null
	 * left field both leave it true, and containsUnparsable, isEmpty and regex all depend on it.
	 */
	private boolean parsable;
	/**
	 * Raw text of an unparsable left field; only regex reads it.
	 */
	private String unparsableLhs;
	private Predicate predicate;
	/**
	 * Second field that supplies the right side when the predicate is a PredicateRightField; it
	 * may be null.
	 */
	private IField fieldRhs;
	
	public LongDeterminating (Predicate predicate, IField fieldLhs, IField fieldRhs){
		this.predicate = predicate;
		// A null left field counts as parsable with a null lhs, so isEmpty reports true for it.
		if (fieldLhs != null){
			parsable = fieldLhs.getParsable();
			if (parsable)
				this.lhs = (Long)fieldLhs.getTypedValue();
			else
				this.unparsableLhs = fieldLhs.getValue();
		}
		else
			parsable = true;
		this.fieldRhs = fieldRhs;
	}
	public LongDeterminating (Predicate predicate, Long lhs){
		this.predicate = predicate;
		this.lhs = lhs;
		parsable = true;
	}
	private Long getLongLhs() throws EvaluatorException{
		return lhs;
	}
	private boolean rhsContainsUnParasable(){
        return ((fieldRhs != null) && (!fieldRhs.getParsable()));
	}
	/**
	 * Resolves the right side to one Long. A parsable right field yields its typed value, and any
	 * other PredicateRightField yields null. A PredicateRightValue must hold exactly one parsable
	 * value: ["7"] gives 7, while ["7","8"] throws.
	 */
	private Long getRhsAsLong() throws EvaluatorException{
		if (((predicate instanceof PredicateRightField)) && 
			(fieldRhs != null) && (fieldRhs.getParsable())){
           return (Long)fieldRhs.getTypedValue();
	        }
		if (((predicate instanceof PredicateRightField))){
			return null;
		}
		
		List<Long> list = getRhsAsLongList();
		if (list.size() == 1){
			return list.get(0);
		}else{
				throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " has a list as a RHS.");
			}
	}
	/**
	 * Returns the single raw right-hand string for regex; it expects a PredicateRightValue, and
	 * zero or several values throw.
	 */
	private String getRhsAsString() throws EvaluatorException{
		PredicateRightValue rightPredicate = (PredicateRightValue)predicate;
		if (rightPredicate.getValue().size() == 1){
			return rightPredicate.getValue().get(0);
		}else{
				throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " has a list as a RHS.");
			}
	}
	/**
	 * Parses every right-hand string as a Long; an empty list or any non-numeric entry raises
	 * EvaluatorException, so callers never get a partial list.
	 */
	private List<Long> getRhsAsLongList() throws EvaluatorException{
		PredicateRightValue rightPredicate = (PredicateRightValue)predicate;
		if (rightPredicate.getValue().size() == 0)
			throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " is missing a RHS.");
		try{
			List<Long> values = new ArrayList<Long>();
			for (String predVal : rightPredicate.getValue())
				values.add(Long.parseLong(predVal));
			return values;	
		}
		catch (NumberFormatException e){
			throw new EvaluatorException ("value must be a long number", e);
		}
	}
	@Override
	public boolean equal() throws EvaluatorException{
		Long lhs = getLongLhs();
		// Both sides are resolved before the unparsable check, so a malformed right value throws
		// here even when the result would otherwise be false.
		Long rhs = getRhsAsLong();
		if ((containsUnparsable()) || (rhsContainsUnParasable()))
			return false;
		// Two absent values count as equal: a null lhs against a missing right field gives true,
		// and notEqual then gives false.
		if ((lhs == null) && (rhs == null))
			return true;
		else
			return ((lhs != null) && (rhs != null) && (lhs.equals(rhs)));
	}

	public boolean greaterThan() throws EvaluatorException{
		Long lhs = getLongLhs();
		Long rhs = getRhsAsLong();
		if ((containsUnparsable()) || (rhsContainsUnParasable()))
	           return false;
		// A null on either side makes every ordering false; lhs 5 with a null rhs is neither
		// greater, less nor equal-or-ordered.
		return ((lhs != null) && (rhs != null) && (lhs.compareTo(rhs) > 0));
	}
	
	public boolean greaterThanEqual() throws EvaluatorException{
		Long lhs = getLongLhs();
		Long rhs = getRhsAsLong();
		if ((containsUnparsable()) || (rhsContainsUnParasable()))
	           return false;
		return ((lhs != null) && (rhs != null) && (lhs.compareTo(rhs) >= 0));
	}
	
	public boolean in() throws EvaluatorException{
		Long value = getLongLhs();
		// A null left value is never in the list, so notIn returns true for it; otherwise lhs 5
		// against ["3","5"] matches on the second entry.
		if(value == null)
			return false;
		for (Long compVal : getRhsAsLongList()){
			if (value.equals(compVal))
				return true;
		}
		return false;
	}
	@Override
	public boolean isEmpty() throws IllegalOperationException{
		// Only a parsable, absent value is empty; an unparsable value also has a null lhs but
		// counts as not empty.
		return ((lhs == null) && (parsable));
	}
	@Override
	public boolean isNotEmpty() throws IllegalOperationException{
		return (!isEmpty());
	}
	public boolean lessThan() throws EvaluatorException{
		Long lhs = getLongLhs();
		Long rhs = getRhsAsLong();
		if ((containsUnparsable()) || (rhsContainsUnParasable()))
	           return false;
		return ((lhs != null) && (rhs != null) && (lhs.compareTo(rhs) < 0));
	}
	public boolean lessThanEqual() throws EvaluatorException{
		Long lhs = getLongLhs();
		Long rhs = getRhsAsLong();
		if ((containsUnparsable()) || (rhsContainsUnParasable()))
	           return false;
		return ((lhs != null) && (rhs != null) && (lhs.compareTo(rhs) <= 0));
	}
	public boolean contains() throws IllegalOperationException {
		throw new 	IllegalOperationException();
	}
	public boolean doesNotContain() throws IllegalOperationException{
		// contains always throws, so this throws too instead of returning a value.
		return ! contains();
	}
	public boolean notEqual() throws EvaluatorException{
		// Exact inverse of equal, so an unparsable side makes this true.
		return ! equal();
	}
	public boolean notIn() throws IllegalOperationException, EvaluatorException{
		return ! in();
	}
	public boolean lengthEquals() throws IllegalOperationException{
		throw new IllegalOperationException();
	}
	public boolean lengthGreaterThan() throws IllegalOperationException{
		throw new IllegalOperationException();
	}
	public boolean lengthLessThan() throws IllegalOperationException{
		throw new IllegalOperationException();
	}
	@Override
	public boolean regex() throws EvaluatorException {
		// An unparsable left side is matched as its raw text, and a parsable one uses the Long's
		// decimal form; 42 is tested as "42", so the pattern "[0-9]+" matches it.
		String value = unparsableLhs;
		String regexStr = getRhsAsString();
		if (parsable)
			value = (lhs == null) ? null : lhs.toString();
		
		// String.matches needs the whole value to match; a pattern that fails to compile throws
		// inside this block and is logged and reported as false.
		try {
		    if (value == null || !value.matches(regexStr)) 
		           return false;
		    else
		        return true;
		}catch (Exception e){
			logger.error("Error while checking regular expression: " + regexStr + "for value: " + value);
			return false;
		}
	}
	public boolean isValidTimeCode() throws IllegalOperationException {
		throw new 	IllegalOperationException();
	}
	public boolean startsWith() throws IllegalOperationException {
		throw new 	IllegalOperationException();
	}
	public boolean endsWith() throws IllegalOperationException {
		throw new 	IllegalOperationException();
	}
	public boolean greaterThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	public boolean lessThanToday() throws IllegalOperationException {
		throw new 	IllegalOperationException();
	}
	@Override
	public boolean containsUnparsable() {
	      // Reflects only the left side; the right side is checked separately by
	      // rhsContainsUnParasable.
	      return(!parsable);
	}

	@Override
	public boolean tierEquals(int tier) throws IllegalOperationException{
		throw new IllegalOperationException();
	}

	@Override
	public boolean timeEquals() throws IllegalOperationException {
	
		throw new 	IllegalOperationException();
	}

	@Override
	public boolean timeGreaterThan() throws IllegalOperationException,
			EvaluatorException {
	
		throw new 	IllegalOperationException();
	}

	@Override
	public boolean timeLessThan() throws IllegalOperationException,
			EvaluatorException {
        throw new 	IllegalOperationException();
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
