package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.IField;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The {@code StringDeterminating} Class performs all the string comparison operations required for evaluation of String type.<br>
 * Simply use it to perform the desired comparisons between a String field and a    String or field <br>
 */
public class StringDeterminating implements IDeterminating {
	/**
	 * Handles string comparisons for one predicate; every operation reads both sides again from
	 * the fields and predicate, so a single instance can run several operations.
	 */
	private static final Logger logger = Logger.getLogger(StringDeterminating.class);
	private Predicate predicate;
	private IField fieldLhs;
	private IField fieldRhs;
	/**
	 * Instantiates a new {@code StringDeterminating} object Parameters of the class are used to store information about a predicate and fields,
	 * with which it is comparing or null.
	 * 
	 * @param predicate - a predicate that holds information with which type of comparison is performed
	 * @param fieldLhs - the field on the LHS of the comparison
	 * @param fieldRhs - the field on the RHS of the comparison (if any)
	 */
	public StringDeterminating(Predicate predicate, IField fieldLhs, IField fieldRhs) {
		super();
		this.predicate = predicate;
		this.fieldLhs = fieldLhs;
		this.fieldRhs = fieldRhs;
	}
	
	/**
	 * Compares a plain string, such as a title property, with the predicate's right-hand side.
	 */
	public StringDeterminating(Predicate predicate, String lhs) {
		this(predicate, new PoserField("string", lhs), null);
	}

	/**
	 * Returns the string value of the LHS <code>IField</code>, upper cased when the predicate ignores case.
	 * If the LHS field is not available, <code>null</code> is returned.
	 * @return String representation of the LHS value, or <code>null</code> if the LHS field is unavailable.
	 */
	private String getStringLhs () {
		if (fieldLhs == null) {
			return null;
		}
		// With ignore case on, both sides are upper cased by the getters, so equal, in, startsWith
		// and endsWith compare upper case to upper case; with it off they compare exactly.
		if (predicate.getIgnoreCase()) {
			return fieldLhs.getValue().toUpperCase();
		}
		return fieldLhs.getValue();
	}
	
	/**
	 * Returns the string value of the LHS <code>IField</code> as it is. If the LHS field is not
	 * available, <code>null</code> is returned.
	 * @return String representation of the LHS value, or <code>null</code> if the LHS field is unavailable.
	 */
	private String getStringLhsRegex () {
		if (fieldLhs == null) {
			return null;
		}
		return fieldLhs.getValue();
	}
	
	/**
	 * Returns the value of the RHS of the operation. If the predicate has a field on the RHS, the value of <code>fieldRhs</code> is used
	 * (or <code>null</code> if that field is unavailable); otherwise the first value of the predicate is used.
	 * The value is upper cased when the predicate ignores case.
	 * <pre>{@code
	 * eg.
	 * -- predicate XPATH ="RHS" operation="equal" ignorecase="false"
	 * <value>RHS</value>
	 * </Predicate>
	 * then getStringRhs() will return value "RHS".
	 * 
	 * -- predicate XPATH="RHS" operation="equal" >
	 * <Field XPATH="field" />
	 * </Predicate>
	 * then getStringRhs() will return as it is fieldRhs.getValue().
	 * }</pre>
	 * 	
	 * @return RHS value of the predicate or of the RHS field
	 * 
	 */
	private String getStringRhs() {
		String value;
		// A right-field predicate with no RHS field yields null, which equal treats as a match
		// against a null LHS.
		if (predicate instanceof PredicateRightField)  {
			value = fieldRhs != null ? fieldRhs.getValue() : null;
		} else 
		{
			// Only the first predicate value is used here; any further values are ignored, and an
			// empty value list throws IndexOutOfBoundsException.
			value = ((PredicateRightValue)predicate).getValue().get(0) ; // in this case we have a list of values for in or notIn 
		}
		
		if (value == null)
			return null;
		
		return predicate.getIgnoreCase() ? value.toUpperCase() : value;
	}
	
	/**
	 * Returns the value of the RHS of the operation as it is. If the predicate has a field on the RHS, the value of <code>fieldRhs</code> is used
	 * (or <code>null</code> if that field is unavailable); otherwise the first value of the predicate is used.
	 * <pre>{@code
	 * eg.
	 * -- predicate XPATH ="RHS" operation="equal" ignorecase="false"
	 * <value>RHS<\value>
	 * <\Predicate>
	 * then getStringRhsRegex() will return value "RHS".
	 * 
	 * -- predicate XPATH="RHS" operation="equal" >
	 * <Field XPATH="field" />
	 * <\Predicate>
	 * then getStringRhsRegex() will return as it is fieldRhs.getValue().
	 * }</pre>
	 * 
	 * @return RHS value of the predicate or of the RHS field
	 * 
	 */
	private String getStringRhsRegex() {
		 
		String value;
		if (predicate instanceof PredicateRightField)  {
			value = fieldRhs != null ? fieldRhs.getValue() : null;
		} else 
		{
			// Unlike getStringRhs, case is never changed here, so a regular expression keeps its
			// character classes and escapes as written.
			value = ((PredicateRightValue)predicate).getValue().get(0) ; // in this case we have a list of values for in or notIn 
		}
		
		if (value == null)
			return null;
		
		return value;
	}
	
	/**
	 * Returns list of values of the predicate on the RHS of the operation, upper cased when the predicate ignores case.
	 * <pre>{@code 
	 * eg.
	 * -- predicate XPATH ="RHS" operation="equal" ignorecase="false"
	 * 		<value>RHS/value>
	 * </Predicate>
	 * then getStringRhsAsList() will return value [RHS].
	 * 
	 * -- predicate XPATH ="RHS" operation="color"  ignorecase="false">
	 * 		<value>Green/value>
	 * 		<value>Blue/value>
	 * 		<value>Red/value>
	 * </Predicate>
	 * then getStringRhsAsList() will return value [Green, Blue, Red].
	 * 
	 * }</pre>
	 * @return {@code List} of the possible RHS values
	 */
	@SuppressWarnings("unchecked")
	private List<String> getStringRhsAsList() {
		// Any predicate that is not a PredicateRightValue fails this cast with ClassCastException,
		// so in and notIn need a value list on the RHS.
		PredicateRightValue rightPred = (PredicateRightValue) predicate;
		if (predicate.getIgnoreCase()) {
			List<String> result = new ArrayList<String>(rightPred.getValue().size());
			for(String value : rightPred.getValue()) {
				result.add(value.toUpperCase());
			}
			return result;
		}
		// Without ignore case the predicate's own list is returned, not a copy, so callers must
		// not modify it.
		return rightPred.getValue();
	}

	/**
	 * @see IDeterminating#equal()
	 */
	@Override
	public boolean equal() {
		String lhs = getStringLhs();
		String rhs = getStringRhs();
		// Two missing sides count as equal; exactly one missing side is never equal, so notEqual
		// is true in that case.
		if (lhs == null && rhs == null) {
			return true;
		}
		
		return lhs != null && rhs != null && lhs.equals(rhs);
		
	}

	/**
	 * An overridden method
	 * greaterThan comparison is not supported for strings.
	 * 
	 */
	@Override
	public boolean greaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * @see IDeterminating#in()
	 */
	@Override
	public boolean in() {
		
		String lhs = getStringLhs();
		// A missing LHS is never in the list, so notIn returns true for a missing LHS.
		if (lhs != null) {
			for (String compVal : getStringRhsAsList())
				if (lhs.equals(compVal))
					return true;
		}
		return false;
	}

	/**
	 * An overridden method
	 * lessThan comparison is not supported for strings.
	 * 
	 */
	@Override
	public boolean lessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * @see IDeterminating#contains()
	 */
	@Override
	public boolean contains() {
		// the determination is always performed in upper case
		String lhs = getStringLhs();
		String rhs = getStringRhs();
		// Both sides are upper cased here whatever the ignore case flag says, so contains is
		// always case insensitive.
		return lhs != null && rhs != null && lhs.toUpperCase().contains(rhs.toUpperCase());
	}

	/**
	 * @see IDeterminating#listContains()
	 */
	@Override
	public boolean listContains() {
		String lhs = getStringLhs();
		String rhs = getStringRhs();
		// Also case insensitive always: listContains is a whole-string match ignoring case, not a
		// substring test.
		return lhs != null && rhs != null && lhs.toUpperCase().equals(rhs.toUpperCase());
	}

	/**
	 * {@inheritDoc} 
	 * @see IDeterminating#notEqual()
	 */
	@Override
	public boolean notEqual() {
		return !equal();
	}

	/**
	 * @see IDeterminating#notIn()
	 */
	@Override
	public boolean notIn() {
		return !in();
	}

	/**
	 * An overridden method
	 * greaterThanEqual comparison is not supported for strings.
	 */
	@Override
	public boolean greaterThanEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * @see IDeterminating#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		String lhs = getStringLhs();
		// A missing LHS counts as empty; an empty string counts as empty too.
		return lhs == null || getStringLhs().isEmpty();
	}

	/**
	 * {@inheritDoc} 
	 * @see IDeterminating#isNotEmpty()
	 */
	@Override
	public boolean isNotEmpty() {
		String lhs = getStringLhs();
		return lhs != null && !getStringLhs().isEmpty();
	}

	/**
	 * An overridden method
	 * lessThanEqual comparison is not supported for strings.
	 */
	@Override
	public boolean lessThanEqual() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * This method checks if a length of the LHS field is equal to the value of the predicate.
	 * <pre>{@code <Predicate XPATH="length" operation="lengthequals" ignorecase="false"> 
	 * 				<value>5</value>
	 * 				</Predicate> 
	 * }</pre> 
	 * A missing LHS value is treated as length 0.
	 * 
	 * @return true if length of the LHS field is equal to the value of the predicate.
	 * @throws IllegalOperationException if the predicate value is not a number
	 * 
	 */
	@Override
	public boolean lengthEquals() throws IllegalOperationException {
		String lhs = getStringLhs();
		if (lhs == null ) {
			// A missing LHS is treated as length 0, so a predicate value of 0 matches it.
			return 0 == getComparisonLength();
		}
		
		return lhs != null && lhs.length() == getComparisonLength();
	}

	/**
	 * This method checks if a length of the LHS field is greater than the value of the predicate.
	 * <pre>{@code <Predicate XPATH="length" operation="lengthgreaterthan" ignorecase="false"> 
	 * 				<value>5</value>
	 * 				</Predicate> 
	 * }</pre> 
	 * A missing LHS value is treated as length 0.
	 * 
	 * @return true if length of the LHS field is greater than the value of the predicate.
	 * @throws IllegalOperationException if the predicate value is not a number
	 */
	@Override
	public boolean lengthGreaterThan() throws IllegalOperationException {
		String lhs = getStringLhs();
		if (lhs == null ) {
			// With a missing LHS, length 0 is greater only when the predicate value is negative.
			return 0 > getComparisonLength();
		}
		
		return lhs != null && lhs.length() > getComparisonLength();
	}

	/**
	 * This method checks if a length of the LHS field is less than the value of the predicate.
	 * <pre>{@code <Predicate XPATH="length" operation="lengthlessthan" ignorecase="false"> 
	 * 				<value>5</value>
	 * 				</Predicate> 
	 * }</pre> 
	 * A missing LHS value is treated as length 0.
	 * 
	 * @return true if length of the LHS field is less than the value of the predicate.
	 * @throws IllegalOperationException if the predicate value is not a number
	 */
	@Override
	public boolean lengthLessThan() throws IllegalOperationException {
		String lhs = getStringLhs();
		if (lhs == null ) {
			// With a missing LHS, length 0 is less whenever the predicate value is positive.
			return 0 < getComparisonLength();
		}
		
		return lhs.length() < getComparisonLength();
	}
	
	/**
	 * This method checks if the Field value matches to the regular expression.
	 * <pre>{@code <Field XPATH="Movie/GenreField" />
	 * <Predicate XPATH="Movie/GenreField" operation="regex" ignorecase="false"> 
	 * 				<value>[*]Generic</value>//regular expression to match against GenreField xpath
	 * </Predicate> 
	 * }</pre> 
	 * <ul>
	 * <li>Will return false if regular expression is null.
	 * <li>Will return false if the Rhs regular expression is incorrect
	 * <li>Will return false if Rhs regular expression does not match with the field value.
	 * <li>Will <b>return true only if
	 * <li>field value matches the regular expression.
	 * 
	 * @returns true, if the Field value matches to the regular expression, false otherwise.
	 */
	@Override
	public boolean regex() throws IllegalOperationException {
		String lhs = getStringLhsRegex();
		String regexStr = getStringRhsRegex();
		try 
		{
			// String.matches needs the whole value to match, not just a part; a null pattern or
			// bad syntax throws and is caught below, returning false.
			return lhs != null && lhs.matches(regexStr);
		} catch (Exception ex) {
			logger.error("Error while checking regular expression: " + regexStr + "for value: " + lhs);
			return false;
		}
	}
	
	/**
	 * This is not a valid operation for a StringDeterminating object
	 * 
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean isValidTimeCode() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	
	/**
	 * This method checks the length of the number are exceeding the int length constraint, and also if
	 * the string value is a number or not
	 * 
	 * @return numeric length when valid for RHS
	 */
	private int getComparisonLength () throws IllegalOperationException
	{
		// The RHS is upper cased first when ignoring case, which leaves digits unchanged, so
		// parsing is not affected.
		String str = getStringRhs();
		long length;
		try {
			// Parsing as long lets values past int range be clamped, e.g. "3000000000" becomes
			// Integer.MAX_VALUE instead of throwing; values past long range still throw and are
			// reported as illegal.
			length = Long.parseLong(str);
			if (length > Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			} else if (length < Integer.MIN_VALUE) {
				return Integer.MIN_VALUE; 
			}
		} catch (NumberFormatException ex)
		{
			throw new IllegalOperationException("Illegal Number! " + str);
		}
		return (int) length;
		
	}

	/**
	 * Parse the value in the predicate and the LHS value to see if the LHS value starts with the predicate value
	 * @return true if the LHS value starts with the predicate value
	 */
	@Override
	public boolean startsWith() throws IllegalOperationException {
		String lhs = getStringLhs();
		String rhs = getStringRhs();
		return lhs != null && rhs != null && lhs.startsWith(rhs);
	}

	/**
	 * Parse the value in the predicate and the LHS value to see if the LHS value ends with the predicate value
	 * @return true if the LHS value ends with the predicate value
	 */
	@Override
	public boolean endsWith() throws IllegalOperationException {
		String lhs = getStringLhs();
		String rhs = getStringRhs();
		return lhs != null && rhs != null && lhs.endsWith(rhs);
	}

	/**
	 * This is not a valid operation for a StringDeterminating object
	 * 
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean greaterThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for a StringDeterminating object
	 * 
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean lessThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * Returns true if there is an unparsable Field associated with this StringDeterminating object
	 * @return true if unparsable, false if parsable
	 */
	@Override
	public boolean containsUnparsable() {
		if(fieldLhs == null) { return false; }
		return !fieldLhs.getParsable();
	}
	
	/* (non-Javadoc)
	 * @see IDeterminating#doesNotContain()
	 */
	@Override
	public boolean doesNotContain() throws IllegalOperationException {
		return !contains();
	}

	
	@Override
	public boolean doesNotListContain() throws IllegalOperationException {
		return !listContains();
	}

	/**
	 * An overridden method
	 * This operation will split the string value on LHS by the path symbol (/)
	 * and compare the named tier to the RHS value 
	 * @return true if string value on LHS equals the node value
	 */
	@Override
	public boolean tierEquals(int tier) throws IllegalOperationException {
		String lhs = getStringLhs();
		String rhs = getStringRhs();
		// isEmpty covers a missing or empty LHS; an RHS of null never matches.
		if (isEmpty() || rhs == null) {
			return false;
		}
		// StringTokenizer skips empty tokens, so leading, trailing and repeated slashes do not
		// count as tiers: "/Movies//Sports/" has tier 1 "Movies" and tier 2 "Sports".
		StringTokenizer tokenizer = new StringTokenizer(lhs,"/");
		int currTier = 1;				// always start at 1   eg. /Movies/Sports would have /Movies as tier 1 and /Sports as tier 2
		while(currTier<tier && tokenizer.hasMoreTokens()) { // tokenize until the correct tier is found or there are no more tokens
			tokenizer.nextToken();
			currTier ++;
		}
		// A tier of 0 or less, or past the last token, gives false; tier 1 is the first non-empty
		// segment.
		if (currTier == tier && tokenizer.hasMoreTokens()) { // check that the token is the correct one and has a value 
			return tokenizer.nextToken().equals(rhs);
		}
		return false;
		
	}

	/**
	 * This is not a valid operation for this Determinating
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean timeEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for this Determinating
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean timeGreaterThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for this Determinating
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean timeLessThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for this Determinating
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean equalToToday() throws IllegalOperationException, EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for this Determinating
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean validateCategory() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

}
