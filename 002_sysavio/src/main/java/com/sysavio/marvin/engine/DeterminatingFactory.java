package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.IField;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *
 * factory class for all IDeterminating instances
 *
 */
public class DeterminatingFactory {

    /**
     * returns an IDetermining instance based on the data type of the
     * predicate's left field.
     * @param predicate  - predicate used for evaluation
     * @param fieldLhs - left hand IField .
     * @param fieldRhs - right hand IField .
     * @return an IDeterminating implementation which calculates
     * the operation based on the data types in IField.
     * @throws EvaluatorException - is thrown if there is an error in getting a determinator
     * based on the xpath data type.
     */
    public static IDeterminating getDeterminating(final Predicate predicate, final IField fieldLhs, final IField fieldRhs)
        throws EvaluatorException {

		return  getDeterminatingHelper(predicate, fieldLhs, fieldRhs);
    }

	/**
	 * getDeterminating method (for type safety)
	 * @param predicate	- the predicate to evaluate
	 * @param fieldLhs		- the left hand side field
	 * @return IDetermining instance
	 * @throws EvaluatorException -
	 */
	public static IDeterminating getDeterminating(final Predicate predicate, final IField fieldLhs) throws EvaluatorException {
		return getDeterminatingHelper(predicate, fieldLhs, null);
	}

    /**
     * An asset bypasses the data type lookup and is always handled by ComplexDeterminating.
     */
    public static IDeterminating getDeterminating(final Predicate predicate, final Asset asset) throws EvaluatorException {
        return new ComplexDeterminating(predicate, asset);
    }

	/**
	 * getDeterminating()
	 * for predicates evaluated without any fields
	 * @param predicate - predicate to evaluate
	 * @return IDetermining - instance
	 * @throws EvaluatorException -
	 */
	public static IDeterminating getDeterminating(final Predicate predicate) throws EvaluatorException {
		return getDeterminatingHelper(predicate, null, null);
	}

	/**
	 * getDeterminatingHelper returns an IDetermining instance
	 * @param predicate - predicate to evaluate
	 * @param fieldLhs - left hand field
	 * @param fieldRhs - right hand field (can be null)
	 * @throws EvaluatorException -
	 * @return a determining class specific to the predicate type
	 */
	private static IDeterminating getDeterminatingHelper(final Predicate predicate, final IField fieldLhs, final IField fieldRhs)
		throws EvaluatorException {

		// A predicate with no left field name needs no data type, so it goes to
		// ComplexDeterminating with whatever field was given.
		if (predicate.getFieldLeft() == null || predicate.getFieldLeft().isEmpty()) {
			return new ComplexDeterminating(predicate, fieldLhs);
		}

		String xpath = predicate.getFieldLeft();
		String assetPath = predicate.getFieldLeftSectionType();
		String dataType = TitleExt.dataTypeLookup(predicate.getFieldTypeLhs(), assetPath, xpath);
		// ENHANCEMENT fields have no type to look up; each value carries its own.
		if (dataType == null && predicate.getFieldTypeLhs() == FieldType.ENHANCEMENT && fieldLhs != null) {
			dataType = fieldLhs.getDataType();
		}

		// Verification runs before the null check. An untyped single-field comparison against a
		// value or a field therefore throws instead of falling through to ComplexDeterminating.
		verifyPredicate(dataType, predicate);

		// A null type reaches this point only for multi-field operators or for other predicate
		// kinds.
		if (dataType == null) {
			return new ComplexDeterminating(predicate, fieldLhs);
		}

		// Type names must match exactly and are case-sensitive. "integer" maps to
		// LongDeterminating.
		if (dataType.equals("boolean")) { // NOPMD -- long if else list is fine
			return new BooleanDeterminating(predicate, fieldLhs, fieldRhs);
		} else if (dataType.equals("string")) {
			return new StringDeterminating(predicate, fieldLhs, fieldRhs);
		} else if (dataType.equals("date")) {
			return new DateDeterminating(predicate, fieldLhs, fieldRhs);
		} else if (dataType.equals("float")) {
			return new FloatDeterminating(predicate, fieldLhs, fieldRhs);
		} else if (dataType.equals("integer")) {
			return new LongDeterminating(predicate, fieldLhs, fieldRhs);
		} else if (dataType.equals("time")) {
			return new TimeDeterminating(predicate, fieldLhs, fieldRhs);
		} else if (dataType.equals("timecode")) {
			return new TimeCodeDeterminating(predicate, fieldLhs, fieldRhs);
		} else {
			// Any other type name fails here rather than being evaluated.
			throw new EvaluatorException("unknown operator: " + dataType + " for xpath: " + xpath);
		}
	}

	/**
	 * Verifies if the predicate passed validatation
	 * @param dataType The data type associated with predicate's value.
	 * @param predicate The predicate passed in for validation.
	 * @throws EvaluatorException
	 */
	private static void verifyPredicate(final String dataType, final Predicate predicate) throws EvaluatorException {
		if (dataType == null && !predicate.getOperator().isMultiField()
				&& (predicate instanceof PredicateRightValue || predicate instanceof  PredicateRightField)) {
			throw new EvaluatorException("Could not get correct data type for: " + predicate.getFieldLeftSectionType()
					+ "/" + predicate.getFieldLeft());
		}

		// Every contentClassId value must consist only of digits, so a class name throws. Under
		// commons-lang StringUtils.isNumeric an empty string passes and a null entry throws.
		if (predicate instanceof PredicateRightValue && "contentClassId".equals(predicate.getFieldLeft())) {
			List<String> ruleContentClass = ((PredicateRightValue) predicate).getValue();
			if (ruleContentClass != null) {
				for (String contentClassName : ruleContentClass) {
					if (!StringUtils.isNumeric(contentClassName)) {
						throw new EvaluatorException("No content class is found for content class name \"" + contentClassName + "\" in the rule.");
					}
				}
			}
		}
	}

}
