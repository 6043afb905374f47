package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.IField;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The {@code TimeDeterminating} Class performs all the time calculations required for evaluation of Time type according
 * to the operation requested in the predicate.It has a field which is LHS and either a String
 * or field on RHS. The times are compared as String values.
 *
 */
public class TimeDeterminating implements IDeterminating {

	/**
	 * Times are compared as plain strings, so ordering is only correct when both sides share a
	 * fixed-width format such as "04:49:00".
	 */
	private static final Logger logger = Logger.getLogger(TimeDeterminating.class);
	private String value;
	private List<String> comparison;
	private IField fieldLhs;
	private IField fieldRhs;
	
	/**
	 * 
	 * @param predicate - predicate with all the comparison 
	 * @param fieldLhs - lhs Field (returns string values in this case)
	 * @param fieldRhs - rhs Field (if exists)
	 */
	public TimeDeterminating(Predicate predicate, IField fieldLhs, IField fieldRhs) {
		// getValue runs before fieldLhs is assigned, so its containsUnparsable check always sees a
		// null field and returns false; an unparsable LHS value is still stored here.
		this.value = getValue(fieldLhs);
		// Only value predicates fill comparison; for field predicates it stays null and in and
		// regex then throw NullPointerException.
		if (predicate instanceof PredicateRightValue) {
			// Retrieve RHS value from predicate as a list	
			this.comparison = getComparison((PredicateRightValue)predicate);	
		}
		this.fieldLhs = fieldLhs;
		this.fieldRhs = fieldRhs;
	}
	
	/**
	 * Extracts the values contained in the predicate
	 * <pre>{@code <Predicate XPATH="action.priority" operation="equal" ignorecase="false">
	 * 				<value>5<\value>
	 * 		</Predicate> }</pre>
	 * @param predicate
	 * @return values to be used for comparison
	 */
	private List<String> getComparison (PredicateRightValue predicate) {
		return predicate.getValue();
	}
				
	/**
	 * extracts the string value of the named time 
	 *<code> TrueValue = Value </code>
	 *@return TrueValue
	 */
	private String getValue(IField field) {
		if (field == null || containsUnparsable()) {
			return null;
		}
		
		return field.getValue();
	}

	/**
	 * extracts the checked for comparison value of the named time 
	 *<code> TrueValue =  comparisonDate </code>
	 *@return TrueValue
	 */
	
	private String getFieldRhs() {
		if (comparison != null) {
			// Predicate values win over the RHS field; only the first value is used, and an empty
			// list throws.
			return comparison.get(0);
		} else if (fieldRhs != null) {
			return fieldRhs.getValue();
		}
		return null;
	}

	
	/**
	 * time operation "equal"
		 <Predicate XPATH="asset.dvo.EpisodeAirTime" operation="equal" ignorecase="false">
		 <value>04:49:00</value>
		 </Predicate>
	 * 04:49:00=04:49:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" = value</code>
	 */
	@Override
	public boolean equal() {
		String rhs = getFieldRhs();
		if (fieldLhs == null && rhs == null) {
			return true;
		}
		// Equal does not check parsability, unlike the ordering operations.
		return fieldLhs != null && rhs != null && value.equals(rhs);
	}

	/**
	 * time operation "greaterthan" 
		 <Predicate XPATH="asset.dvo.EpisodeAirTime" operation="greaterthan" ignorecase="false">
		 <value>04:49:00</value>
		 </Predicate>
	 * 04:49:01>04:49:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" > value</code>
	 */
	@Override
	public boolean greaterThan() {
		if (eitherFieldIsUnbarsable()) {
			return false;
		}
		
		String rhs = getFieldRhs();
		// compareTo is lexicographic: "04:49:01" is greater than "04:49:00", but "4:49:00" is
		// greater than "10:00:00".
		return fieldLhs != null && rhs != null && value.compareTo(rhs) > 0;
	}

	/**
	 * time operation "in"
		 <Predicate XPATH="asset.dvo.EpisodeAirDate" operation="in" ignorecase="false">
		 <value>04:49:01</value>
		 <value>04:49:00</value>
		 </Predicate>
	 * 04:49:01 == 04:49:01
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" == value</code> for one of the values
	 */
	@Override
	public boolean in() {
		String compVal;
		for (Iterator<String> i = comparison.iterator(); i.hasNext();) {
			compVal = i.next();
			if (fieldLhs != null && value.equals(compVal))
				return true;
		}
		return false;
	}

	/**
	 * time operation "lessthan" 
		 <Predicate XPATH="asset.dvo.EpisodeAirDate" operation="lessthan" ignorecase="false">
		 <value>04:49:00</value>
		 </Predicate>
	 * 04:49:00<04:49:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" < value</code>
	 */
	@Override
	public boolean lessThan() {
		if (eitherFieldIsUnbarsable()) {
			return false;
		}
		
		String rhs = getFieldRhs();
		return fieldLhs != null && rhs != null && value.compareTo(rhs) < 0;
	}
	
	/**
	 * An overridden method
	 * This is a corner case , trying to perform Contains comparison with two Times. 
	 * 
	 */
	@Override
	public boolean contains() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * An overridden method
	 * This is a corner case , trying to perform DoesNotContain comparison with two Times. 
	 * 
	 */
	@Override
	public boolean doesNotContain() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/* (non-Javadoc)
	 * @see IDeterminating#notEqual()
	 */
	@Override
	public boolean notEqual() {
		return !equal();
	}

	/* (non-Javadoc)
	 * @see IDeterminating#notIn()
	 */
	@Override
	public boolean notIn() {
		return !in();
	}

	/**
	 * time operation "greaterthanequal"
		 <Predicate XPATH="asset.dvo.EpisodeAirDate" operation="greaterthanequal" ignorecase="false">
		 <value>04:49:00</value>
		 </Predicate>
	 * 04:49:01>=04:49:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" >= value</code>
	 * time code fields of LHS and RHS contains valid time codes and they are comparable
	 */
	@Override
	public boolean greaterThanEqual() {
		if (eitherFieldIsUnbarsable()) {
			return false;
		}
		
		String rhs = getFieldRhs();
		return fieldLhs != null && rhs != null && value.compareTo(rhs) >= 0;
	}

	/**
	 * time operation "empty"
	 * Will <b>return true</b> if
	 * the LHS field is missing or its value is empty
	 * 
	 */
	@Override
	public boolean isEmpty() {
		// Testing fieldLhs first keeps a missing field from reaching value.isEmpty().
		return fieldLhs == null || value.isEmpty();
	}

	/* (non-Javadoc)
	 * @see IDeterminating#isNotEmpty()
	 */
	@Override
	public boolean isNotEmpty() {
		return !isEmpty();
	}
	

	/**
	 * time operation "lessthanequal"
		 <Predicate XPATH="asset.dvo.EpisodeAirDate" operation="lessthanequal" ignorecase="false">
		 <value>04:49:00</value>
		 </Predicate>
	 * 04:49:00<=04:49:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" <= value</code>
	 * time code fields of LHS and RHS contains valid time codes and they are comparable
	 */
	@Override
	public boolean lessThanEqual() {
		if (eitherFieldIsUnbarsable()) {
			return false;
		}
		
		String rhs = getFieldRhs();
		return fieldLhs != null && rhs != null && value.compareTo(rhs) <= 0;
	}
	
	/**
	 * operation "lengthequals"
	 * This is a corner case for a TimeDeterminating object <br> 
	 * @throws IllegalOperationException 
	*/
	@Override
	public boolean lengthEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * operation "lengthgreaterthan"
	 * This is a corner case for a TimeDeterminating object <br>
	 * @throws IllegalOperationException 
	*/	
	@Override
	public boolean lengthGreaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * operation "lengthlessthan"
	 * This is a corner case for a TimeDeterminating object <br>
	 * @throws IllegalOperationException 	
	*/
	@Override
	public boolean lengthLessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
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
		String regexStr = null;
		try {
			regexStr = comparison.get(0);
			String value = null;
			if (fieldLhs != null) {
				value = fieldLhs.getValue();
			}
			// String.matches needs the whole value to match; a missing value list or a pattern
			// syntax error is caught and gives false.
			return value != null && value.matches(regexStr);
		} catch (Exception ex) {
			logger.error("Error while checking regular expression: " + regexStr + "for value: " + this.value);
			return false;
		}		
	}
	
	/**
	 * operation "validTimeCode"
	 * This is a corner case for a TimeDeterminating object <br>
	 * @throws IllegalOperationException 	
	*/
	@Override
	public boolean isValidTimeCode() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * time operation "startswith"
	 * This is a corner case for a TimeDeterminating object <br>
	 * @throws IllegalOperationException 	
	*/
	@Override
	public boolean startsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * time operation "endswith"
	 * This is a corner case for a TimeDeterminating object <br>
	 * @throws IllegalOperationException 	
	*/
	@Override
	public boolean endsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean greaterThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	@Override
	public boolean lessThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * 
	 * @return true if the lhs or rhs field is unparsable
	 */
	private boolean eitherFieldIsUnbarsable() {
		return containsUnparsable() || (fieldRhs != null && !fieldRhs.getParsable());
	}

	/**
	 * Returns true if there is an unparsable Field associated with this TimeDeterminating object
	 * @return true if unparsable, false if parsable
	 */
	@Override
	public boolean containsUnparsable() {
		if(fieldLhs == null) { return false; }
		return !fieldLhs.getParsable();
	}
	
	/**
	 * time operation tierEquals
	 * This is a corner case for a TimeDeterminating object (tiers are not relavant with times) <br>
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean tierEquals(int tier) throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for a TimeDeterminating object <br>
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean timeEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * This is not a valid operation for a TimeDeterminating object <br>
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean timeGreaterThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for a TimeDeterminating object <br>
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean timeLessThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}
	
	/**
	 * This is not a valid operation for a TimeDeterminating object <br>
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean equalToToday() throws IllegalOperationException, EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * This is not a valid operation for a TimeDeterminating object <br>
	 * @throws IllegalOperationException
	 */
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
