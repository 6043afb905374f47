package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.IField;

import org.apache.log4j.Logger;

/**
 *
 * A utility class for calculating the boolean logic for
 * each operator, based on the data type of the IField
 *
 */
public class Determinator {
    private static final Logger logger = Logger.getLogger(Determinator.class);

    /**
     * Determine by an instance of IField
     * @param predicate predicate to evaluate
     * @param fieldLhs IField for the left hand side of the evaluation.
     * @return a boolean representing the result based on the data type of IField.
     * @throws EvaluatorException is thrown if there is an error in the retrieval of
     * a determinator.
	 * @throws IllegalOperationException is thrown of the operation doesnt match the data type
	 * of the left hand side IField
     */
    public static boolean determine(final Predicate predicate, final IField fieldLhs)
			throws EvaluatorException, IllegalOperationException {
            // Unsupported data types and failed predicate verification throw from the factory
            // before any evaluation or logging.
            IDeterminating determinating = DeterminatingFactory.getDeterminating(predicate, fieldLhs);
            boolean evalationResult = determineHelper(predicate, determinating);

            // Common log message piece for all predicates for this type of evaluation
            String fieldLhsValue = fieldLhs == null ? "NULL" : fieldLhs.getValue();
            // The message is built even when trace is disabled, so fieldLhs.getValue() is always
            // called for a non-null field.
            logger.trace(getPredicateLoggingInfo(predicate) + "FieldLhs=\"" + fieldLhsValue + " == " + evalationResult);

            return evalationResult;
	}

    /**
     * Determine by an instance of IField
     * @param predicate predicate to evaluate
     * @param fieldLhs IField for the left hand side of the evaluation.
     * @param fieldRhs IField for the right hand side of the evaluation
     * @return a boolean representing the result based on the data type of IField.
     * @throws EvaluatorException is thrown if there is an error in the retrieval of
     * a determinator.
	 * @throws IllegalOperationException is thrown of the operation doesnt match the data type
	 * of the left hand side IField
     */
	public static boolean determine(final Predicate predicate, final IField fieldLhs, final IField fieldRhs)
			throws EvaluatorException, IllegalOperationException {

            IDeterminating determinating = DeterminatingFactory.getDeterminating(predicate, fieldLhs, fieldRhs);
            boolean evalationResult = determineHelper(predicate, determinating);

            // Common log message piece for all predicates for this type of evaluation
            String fieldLhsValue = fieldLhs == null ? "NULL" : fieldLhs.getValue();
            String fieldRhsValue = fieldRhs == null ? "NULL" : fieldRhs.getValue();
            logger.trace(getPredicateLoggingInfo(predicate) + "FieldLhs=\"" + fieldLhsValue + "\"FieldRhs=\"" + fieldRhsValue + "\" == " + evalationResult);

            return evalationResult;
	}

    public static boolean determine(final Predicate predicate, final Asset asset)
        throws IllegalOperationException,
        EvaluatorException {

            IDeterminating determinating = DeterminatingFactory.getDeterminating(predicate, asset);
            boolean evalationResult = determineHelper(predicate, determinating);
            logger.trace(getPredicateLoggingInfo(predicate) + " == " + evalationResult);
            return evalationResult;
    }

	/**
	 * @return Determine the result based on the predicate's operator;
	 */
	public static boolean determine(final Predicate predicate)
			throws IllegalOperationException, EvaluatorException {
        IDeterminating determinating = DeterminatingFactory.getDeterminating(predicate);
        boolean evalationResult = determineHelper(predicate, determinating);
        // Predicates without fields log only the left name and the operator.
        logger.trace(predicate.getFieldLeft() + " " + predicate.getOperator() + "  == " + evalationResult);
        return evalationResult;
	}

    // Common log message for each predicate
    private static String getPredicateLoggingInfo(Predicate pred) {
        String logMsg;
        if(pred instanceof PredicateRightValue) {
            logMsg = pred.getFieldLeft() + " " + pred.getOperator() + ((PredicateRightValue)pred).getValue();
        } else if(pred instanceof PredicateRightField) {
            logMsg = pred.getFieldLeft() + " " + pred.getOperator() + ((PredicateRightField)pred).getFieldRight();
        } else {
            logMsg = pred.getFieldLeft() + " " + pred.getOperator();
        }
        return logMsg;
    }

	/**
	 * This maps each operator to its IDeterminating method. An IllegalOperationException from an
	 * operator the type does not support propagates unchanged and is never negated.
	 */
	private static boolean determineHelper(final Predicate predicate, final IDeterminating determinating)
			throws IllegalOperationException, EvaluatorException {
		// Every case either assigns result or throws, so result is always set before the negation.
		boolean result; // NOPMD Not initialized in the following switch case

		LogicalOperator operator = predicate.getOperator();
		// A null operator makes the switch throw NullPointerException before the default branch is
		// reached.
		switch (operator) {
			case EQUAL :
				result = determinating.equal();
                break;
			case LESSTHAN:
				result = determinating.lessThan();
                break;
			case GREATERTHAN:
				result = determinating.greaterThan();
                break;
			case LESSTHANEQUAL:
				result = determinating.lessThanEqual();
                break;
			case GREATERTHANEQUAL:
				result = determinating.greaterThanEqual();
                break;
			case ISEMPTY:
				result = determinating.isEmpty();
                break;
			case ISNOTEMPTY:
				result = determinating.isNotEmpty();
                break;
			case NOTEQUAL:
				result = determinating.notEqual();
                break;
			case CONTAINS:
				result = determinating.contains();
                break;
			case DOESNOTCONTAIN:
				result = determinating.doesNotContain();
                break;
			case LISTCONTAINS:
				result = determinating.listContains();
                break;
			case DOESNOTLISTCONTAIN:
				result = determinating.doesNotListContain();
                break;
			case IN:
				result = determinating.in();
                break;
			case NOTIN:
				result = determinating.notIn();
                break;
			case LENGTHEQUALS:
				result = determinating.lengthEquals();
                break;
			case LENGTHLESSTHAN:
				result = determinating.lengthLessThan();
                break;
			case LENGTHGREATERTHAN:
				result = determinating.lengthGreaterThan();
                break;
			case REGEX:
				result = determinating.regex();
                break;
			case ISVALIDTIMECODE:
				result = determinating.isValidTimeCode();
                break;
			case STARTSWITH:
				result = determinating.startsWith();
                break;
			case ENDSWITH:
				result = determinating.endsWith();
                break;
			case GREATERTHANTODAY:
				result = determinating.greaterThanToday();
                break;
			case LESSTHANTODAY:
				result = determinating.lessThanToday();
                break;
			case EQUALTOTODAY:
				result = determinating.equalToToday();
                break;
			case CONTAINSUNPARSABLE:
				result = determinating.containsUnparsable();
                break;
			// The four tier operators share one method and differ only in the tier number passed:
			// 1 to 4.
			case TIER1EQUALS:
				result = determinating.tierEquals(1);
                break;
			case TIER2EQUALS:
				result = determinating.tierEquals(2);
                break;
			case TIER3EQUALS:
				result = determinating.tierEquals(3);
                break;
			case TIER4EQUALS:
				result = determinating.tierEquals(4);
                break;
			case TIMEEQUALS:
				result = determinating.timeEquals();
                break;
			case TIMELESSTHAN:
				result = determinating.timeLessThan();
                break;
			case TIMEGREATERTHAN:
				result = determinating.timeGreaterThan();
                break;
			// Any operator added to LogicalOperator without a case here fails at evaluation time
			// with this message.
			default:
				String msg = "cannot get determinator: " + operator;
				logger.error(msg);
				throw new EvaluatorException(msg);
		}
			 
		// Negation is applied after the operator's own result. A negated NOTEQUAL therefore
		// behaves exactly like EQUAL, including its treatment of missing values.
		if (predicate.getNot()) {
				result = !result;
		}

		return result;
	}
}
