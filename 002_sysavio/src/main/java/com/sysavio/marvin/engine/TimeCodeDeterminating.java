package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.IField;
import com.sysavio.metadatamanager.model.TimeCodeType;
import com.sysavio.metadatamanager.util.TimeCodeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The {@code TimeCodeDeterminating} Class performs all the time code calculations required for evaluation of TimeCode type according
 * to the operation requested in the predicate.It has a field (TimeCodeType lhs) and could have either a String
 * or field  
 *
 * Uses TimeCodeType field to be used for parsing and performing operations
 * Relies on TimeCodeUtil class to properly establish the type of the time code  
 */
public class TimeCodeDeterminating implements IDeterminating {
	/**
	 * Handles time code comparisons; both sides become floats through TimeCodeType.getFloatValue
	 * with the asset frame rate before comparison.
	 */
	private static final Logger logger = Logger.getLogger(TimeCodeDeterminating.class);
	private Predicate predicate;
	private TimeCodeType lhs;
	private boolean parsable;
	private String unparsableLhs;
	private int frameRate;
	private IField fieldRhs;

	/**
	 * Instantiates a new {@code TimeCodeDeterminating} object Parameters of the class are used to store information about a predicate and fields,
	 * with which it is comparing or null.
	 * 
	 * @param predicate - a predicate that holds information with which type of comparison is performed
	 * @param fieldLhs - the field on the LHS of the comparison
	 * @param fieldRhs - the field on the RHS of the comparison (if any)
	 */
	public TimeCodeDeterminating(Predicate predicate, IField fieldLhs, IField fieldRhs) {
		super();
		this.predicate = predicate;
		
		// A missing LHS is kept as parsable with a null value, so isEmpty is true for it and
		// containsUnparsable is false.
		if (fieldLhs != null) {
			parsable = fieldLhs.getParsable();
			if (parsable) {
				lhs = (TimeCodeType) fieldLhs.getTypedValue();
			} else {
				unparsableLhs = fieldLhs.getValue();
			}

			//fetching the frame rate
			if (fieldLhs.getParentAsset() != null) {
				Map<Long, String> frameRateMap = new HashMap<Long, String>();
				// The frame rate is read from the parent asset's FrameRate field for the asset's
				// own id.
				frameRateMap = fieldLhs.getParentAsset().getAssetIdMapWithFieldValueForXpath(Arrays.asList("MOVIE"), "/Fields/Content/FrameRate");
				try {
					// A missing or non-numeric frame rate leaves it 0, which later makes SMPTE
					// time codes fail with EvaluatorException; with no parent asset it also stays
					// 0 without a warning.
					frameRate = Integer.valueOf(frameRateMap.get(fieldLhs.getParentAsset().getId()));
				} catch (NumberFormatException ex) {
					frameRate = 0;
					logger.warn("Frame Rate is missing or unparsable." + ex.getMessage());
				}
			}
		} else {
			parsable=true;
		}
		
		this.fieldRhs = fieldRhs;
		
	}

	/**
	 * Check whether RHS is a parsable Field and if it contains a value
	 * @return true if there is a unparsable field passed and has a value
	 */
	private boolean rhsContainsUnParasable() {
		return fieldRhs != null && !fieldRhs.getParsable();
	}

	/**
	 * extracts the Float value of the LHS time code using the frame rate of the asset
	 *<code> TrueValue = Value </code>
	 *
	 * @return TrueValue of the timecode's float, or null if there is no LHS time code
	 * @throws EvaluatorException - if the frame rate is missing for an SMPTE time code
	 */
	private Float getNPTTimeCodeLhs() throws EvaluatorException {
		// Checked before the null test; a null time code is passed through and never raises the
		// error.
		checkFrameRateMissing(lhs);
		if (lhs == null)
			return null;
		return lhs.getFloatValue(frameRate);
	}

	/**
	 * extracts the Float value of the RHS, either from the RHS field or from the single value of the predicate
	 *<code> TrueValue = Value </code>
	 *
	 * @return TrueValue 
	 * @throws EvaluatorException - if the RHS is a list or the frame rate is missing for an SMPTE time code
	 */
	private Float getNPTTimeCodeRhs() throws EvaluatorException {
		// A parsable RHS field's time code is converted at the LHS frame rate, like a RHS value.
		if ((predicate instanceof PredicateRightField) && fieldRhs != null && fieldRhs.getParsable()) {
			TimeCodeType tcRhs = (TimeCodeType) fieldRhs.getTypedValue();
			checkFrameRateMissing(tcRhs);
			return tcRhs == null ? null : tcRhs.getFloatValue(frameRate);
		}
		
		if (predicate instanceof PredicateRightField) {
			return null;
		}
		
		// With no LHS value at all the RHS is not parsed, so a malformed predicate value does not
		// throw then.
		if (lhs == null && unparsableLhs == null) {
			return null;
		}
		
		List<TimeCodeType> list = getRhsAsNPTTimeCodeList();
		// Comparisons need a single RHS value; two or more values throw EvaluatorException, and an
		// empty list already threw in getRhsAsNPTTimeCodeList.
		if (list.size() == 1)
		{
			TimeCodeType tcType= list.get(0);
			checkFrameRateMissing(tcType);
			return tcType.getFloatValue(frameRate);
		}
		else 
		{
			throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " has a list as a RHS.");

		}
	}

	/**
	 * Rejects an SMPTE time code when the frame rate is missing
	 *
	 * @param tcType
	 * @throws EvaluatorException
	 */
	private void checkFrameRateMissing(TimeCodeType tcType) throws EvaluatorException {
		// Only time codes that are SMPTE and not NPT need the frame rate; NPT values convert
		// without it.
		if (tcType != null && !tcType.isNTP() && tcType.isSMTPE() && this.frameRate == 0) {
			throw new EvaluatorException("Frame Rate is missing in the asset with SMPTE timecode.");
		}
	}

	/**
	 * Currently it is from the value derived from the predicate
	 *
	 * @return RHS string field
	 * @throws EvaluatorException
	 */
	private String getRhsAsString() throws EvaluatorException {
		PredicateRightValue rightPredicate = (PredicateRightValue) predicate;
		// Regex needs exactly one predicate value; a predicate that is not a PredicateRightValue
		// fails this cast.
		if (rightPredicate.getValue().size() == 1) {
			return rightPredicate.getValue().get(0);
		} else {
			throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " has a list as a RHS.");
		}
	}

	/**
	 * extracts the values from the predicate to its appropriate type (list of time codes)
	 *<code> TrueValue = Value </code>
	 *
	 * @return TrueValue 
	 * @throws EvaluatorException - if the predicate has no values or a value is not a valid number
	 */
	private List<TimeCodeType> getRhsAsNPTTimeCodeList() throws EvaluatorException {
		PredicateRightValue rightPredicate = (PredicateRightValue) predicate;
		if (rightPredicate.getValue().size() == 0) {
			throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " is missing a RHS.");
		}
		try {
			List<TimeCodeType> values = new ArrayList<TimeCodeType>() ;
			for (String predVal : rightPredicate.getValue() ) {

				// A value that TimeCodeType cannot parse as a number throws NumberFormatException,
				// rethrown as EvaluatorException.
				values.add(new TimeCodeType(predVal));
			}
			return values;
		} catch (NumberFormatException e) {
			throw new EvaluatorException("value must be a Float number", e);
		}
	}

	/**
	 * time code operation "equal" 
		 <Predicate XPATH="asset.dvo.timecode" operation="equal" ignorecase="false">
		 <value>23:00:00:00</value>
		 </Predicate>
	 * 23:00:00:00=23:00:00:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" = value</code>
	 */
	@Override
	public boolean equal() throws EvaluatorException {
		// Both sides are read before the unparsable check, so a missing frame rate or a list RHS
		// throws even when the result would be false.
		Float lhs = getNPTTimeCodeLhs();
		Float rhs = getNPTTimeCodeRhs();
		
		if (containsUnparsable() || rhsContainsUnParasable()) {
			return false;
		}
			
		// As with strings, two missing fields count as equal; a missing time code never equals a
		// value.
		if (lhs == null && rhs == null)
			return predicate instanceof PredicateRightField;

		return lhs != null && rhs != null && lhs.equals(rhs);
		
	}

	/**
	 * time code operation "greaterthan" 
		 <Predicate XPATH="asset.dvo.timecode" operation="greaterthan" ignorecase="false">
		 <value>23:00:00:00</value>
		 </Predicate>
	 * 23:00:00:00>23:00:00:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" > value</code>
	 */
	@Override
	public boolean greaterThan() throws EvaluatorException {
		Float lhs = getNPTTimeCodeLhs();
		Float rhs = getNPTTimeCodeRhs();
		if (containsUnparsable() || rhsContainsUnParasable()) {
			return false;
		}
		return lhs != null && rhs != null && lhs.compareTo(rhs) > 0;
	}

	/**
	 * time code operation "greaterthanequal"
		 <Predicate XPATH="asset.dvo.timecode" operation="greaterthanequal" ignorecase="false">
		 <value>23:00:00:00</value>
		 </Predicate>
	 * 23:00:00:00>=23:00:00:00
	 * and / or 
		 <Predicate XPATH="asset.dvo.timecode" operation="greaterthanequal" ignorecase="false">
		 <FieldPredicate XPATH="asset.dvo.timecode2" />
		 </Predicate>
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" >= value</code>
	 * time code fields of LHS and RHS contains valid time codes and they are comparable
	 */
	@Override
	public boolean greaterThanEqual() throws EvaluatorException {
		Float lhs = getNPTTimeCodeLhs();
		Float rhs = getNPTTimeCodeRhs();
		if (containsUnparsable() || rhsContainsUnParasable()) {
			return false;
		}
		return lhs != null && rhs != null && lhs.compareTo(rhs) >= 0;
	}

	/**
	 * time code operation "in"
		 <Predicate XPATH="asset.dvo.timecode" operation="in" ignorecase="false">
		 <value>23:00:00:02</value>
		 <value>23:00:00:00</value>
		 </Predicate>
	 * 23:00:00:00 == 23:00:00:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" == value</code> for one of the values
	 */
	@Override
	public boolean in() throws EvaluatorException {
		
		Float value = getNPTTimeCodeLhs();
		if (value == null) {
			return false;
		}
		
		for (TimeCodeType compVal : getRhsAsNPTTimeCodeList()) {
			checkFrameRateMissing(compVal);
			// Each list value is converted with the same frame rate and compared as an exact
			// float.
			if (value.equals(compVal.getFloatValue(frameRate))) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * An overridden method  
	 * If there are no values returned and state of the time code is parsable
	 */
	@Override
	public boolean isEmpty() throws IllegalOperationException {
		// An unparsable LHS counts as not empty even though no time code was kept.
		return lhs == null && parsable;
	}
	
	/**
	 * An overridden method  
	 * If there are values returned OR state of the time code is not parsable
	 */	
@Override
	public boolean isNotEmpty() throws IllegalOperationException {
		return !isEmpty();
	}

	/**
	 * time code operation "lessthan" 
		 <Predicate XPATH="asset.dvo.timecode" operation="lessthan" ignorecase="false">
		 <value>23:00:00:00</value>
		 </Predicate>
	 * 23:00:00:00<23:00:00:00
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" < value</code>
	 */
	@Override
	public boolean lessThan() throws EvaluatorException {
		Float lhs = getNPTTimeCodeLhs();
		Float rhs = getNPTTimeCodeRhs();
		if (containsUnparsable() || rhsContainsUnParasable()) {
			return false;
		}
		return lhs != null && rhs != null && lhs.compareTo(rhs) < 0;
	}

	/**
	 * time code operation "lessthanequal"
		 <Predicate XPATH="asset.dvo.timecode" operation="lessthanequal" ignorecase="false">
		 <value>23:00:00:00</value>
		 </Predicate>
	 * 23:00:00:00<=23:00:00:00
	 * and / or 
		 <Predicate XPATH="asset.dvo.timecode" operation="lessthanequal" ignorecase="false">
		 <FieldPredicate XPATH="asset.dvo.timecode2" />
		 </Predicate>
	 * Will <b>return true</b> only if <br>
	 * <code>"time code" <= value</code>
	 * time code  fields of LHS and RHS contains valid time codes and they are comparable
	 */
	@Override
	public boolean lessThanEqual() throws EvaluatorException {
		Float lhs = getNPTTimeCodeLhs();
		Float rhs = getNPTTimeCodeRhs();
		if (containsUnparsable() || rhsContainsUnParasable()) {
			return false;
		}
		return lhs != null && rhs != null && lhs.compareTo(rhs) <= 0;
	}

	/**
	 * time code operation "contains"
	 * This is a text operation for a TimeCodeDeterminating object <br>
	 *
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean contains() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * Method from IDeterminating that negates equal.
	 * @throws EvaluatorException 
	 */
	@Override
	public boolean notEqual() throws EvaluatorException {
		return !equal();
	}

	/**
	 * An overridden method
	 * Method from IDeterminating that negates In.
	 * @throws EvaluatorException 
	 */
	@Override
	public boolean notIn() throws IllegalOperationException, EvaluatorException {
		return !in();
	}
	
	/**
	 * time code operation "lengthequals"
	 * This is a text operation for a TimeCodeDeterminating object <br>
	 *
	 * @throws IllegalOperationException
	 */

	@Override
	public boolean lengthEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * time code operation "lengthgreaterthan"
	 * This is a text operation for a TimeCodeDeterminating object <br>
	 *
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean lengthGreaterThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * time code operation "lengthlessthan"
	 * This is a text operation for a TimeCodeDeterminating object <br>
	 *
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean lengthLessThan() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * time code operation "regex"
	 * Checks if the string form of the LHS time code (or its unparsable value) matches the regular expression of the predicate <br>
	 *
	 * @throws EvaluatorException
	 */
	@Override
	public boolean regex() throws EvaluatorException {
		// An unparsable LHS is matched by its raw text; a parsable one by the TimeCodeType string
		// form.
		String value = unparsableLhs;	
		String regexStr = getRhsAsString();
		if (parsable)
		{
			value = lhs == null ? null : lhs.toString();
		}
		try 
		{
			return value != null && value.matches(regexStr);
		} catch (Exception ex) {
			logger.error("Error while checking regular expression: " + regexStr + "for value: " + value);
			return false;
		}
	}
	
	/**
	 * time code operation "isvalidtimecode"
	 * It will return false only for an SMPTE time code when the frame rate is missing
	 * or the frames part is not below the frame rate
	 *
	 * @throws EvaluatorException
	 */
	@Override
	public boolean isValidTimeCode() throws EvaluatorException {
		if (lhs != null) {
			String value= lhs.toString();
			if (TimeCodeUtil.getInstance().isNPT(value)) {
				return true;
			} else if (TimeCodeUtil.getInstance().isSMPTE(value)) {
				// A SMPTE time code without a frame rate is invalid.
				if(this.frameRate == 0){
					return false;
				}
				// The fourth colon-separated part is the frame count, e.g. "23:00:00:25" gives 25,
				// invalid at 25 frames per second since frames run 0 to 24.
				int framesValue = Integer.valueOf(value.split(":")[3]);
				if (framesValue >= this.frameRate) {
					return false;
				}
			}
		}
		// A missing LHS and a time code that is neither NPT nor SMPTE both report valid.
		return true;
	}
	

	/**
	 * time code operation "startswith"
	 * This is a text operation for a TimeCodeDeterminating object <br>
	 *
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean startsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * time code operation "endswith"
	 * This is a text operation for a TimeCodeDeterminating object <br>
	 *
	 * @throws IllegalOperationException
	 */
	@Override
	public boolean endsWith() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * This is a corner case , trying to perform greaterThanToday comparison with two dates. 
	 * LHS is float value of a time code and RHS is nothing.
	 */
	@Override
	public boolean greaterThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * This is a corner case , trying to perform LessThanToday comparison with two dates. 
	 * LHS is float value of a time code and RHS is nothing.
	 */
	@Override
	public boolean lessThanToday() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * Returns true if the LHS field is not parsable. 
	 */
	@Override
	public boolean containsUnparsable() {
		return !parsable;
	}

	/* (non-Javadoc)
	 * @see IDeterminating#doesNotContain()
	 */
	@Override
	public boolean doesNotContain() throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	
	/**
	 * An overridden method
	 * This is a corner case , trying to perform tierEquals() comparison with time code type 
	 * Tiers do not make sense with times 
	 */
	@Override
	public boolean tierEquals(int tier) throws IllegalOperationException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * This is a corner case , trying to perform timeEquals() comparison with time code type.
	 */
	@Override
	public boolean timeEquals() throws IllegalOperationException {
		throw new IllegalOperationException();
	}
	
	/**
	 * An overridden method
	 * This is a corner case , trying to perform timeGreaterThan() comparison with time code type 
	 */
	@Override
	public boolean timeGreaterThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * This is a corner case , trying to perform timeLessThan() comparison with time code type 
	 */
	@Override
	public boolean timeLessThan() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * This is not a valid operation for this determinating
	 */
	@Override
	public boolean equalToToday() throws IllegalOperationException,
			EvaluatorException {
		throw new IllegalOperationException();
	}

	/**
	 * An overridden method
	 * This is not a valid operation for this determinating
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
