/*
 * Evaluates predicate operators for float-typed fields. The constructor reads the left field once
 * and keeps either its Float value or, when the field could not be parsed, its raw text. The right
 * side comes from a right field for a PredicateRightField, or from the predicate's strings parsed
 * with Float.parseFloat. Comparison operators fetch both sides first and answer false when either
 * side is unparsable or missing, while in and notIn test the left value against the whole value
 * list. Operators that make no sense for numbers throw IllegalOperationException.
 */
package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.metadatamanager.model.IField;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FloatDeterminating implements IDeterminating {
    private static final Logger logger = Logger.getLogger(FloatDeterminating.class);
    private Predicate predicate;
    private Float lhs;
    /**
     * False only when a supplied left field reported itself unparsable; a null left field counts
     * as parsable and empty.
     */
    private boolean parsable;
    /**
     * Raw text of an unparsable left field, read only by regex.
     */
    private String unparsableLhs;
    private IField fieldRhs;

    public FloatDeterminating(Predicate predicate, IField fieldLhs, IField fieldRhs) {
        this.predicate = predicate;
        // With no left field lhs stays null, which isEmpty reads as empty.
        if (fieldLhs != null) {
            this.parsable = fieldLhs.getParsable();
            if (parsable)
                this.lhs = (Float) fieldLhs.getTypedValue();
            else
                unparsableLhs = fieldLhs.getValue();
        } else
            this.parsable = true;

        this.fieldRhs = fieldRhs;
    }

    private boolean rhsContainsUnParasable() {
        return fieldRhs != null && !fieldRhs.getParsable();
    }

    private Float getFloatLhs() throws EvaluatorException {
        return lhs;
    }

    private Float getFloatRhs() throws EvaluatorException {
        // A right field gives its typed value only when present and parsable, otherwise null. With
        // a null right side the comparisons answer false, except equal, which is true when the
        // right field is absent and the left side is empty.
        if (predicate instanceof PredicateRightField && fieldRhs != null && fieldRhs.getParsable()) {
            return (Float) fieldRhs.getTypedValue();
        } else if (predicate instanceof PredicateRightField) {
            return null;
        } else {
            // A value predicate must hold exactly one number: an empty list or a non-numeric entry
            // throws from getRhsAsFloatList, and two or more values throw here.
            List<Float> list = getRhsAsFloatList();

            if (list.size() == 1) {
                return list.get(0);
            } else {
                throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " has a list as a RHS.");
            }
        }
    }

    private String getRhsAsString() throws EvaluatorException {
        // Requires a PredicateRightValue predicate (the cast fails otherwise) with exactly one
        // value, which is returned as raw text.
        PredicateRightValue rightPredicate = (PredicateRightValue) predicate;
        if (rightPredicate.getValue().size() == 1) {
            return rightPredicate.getValue().get(0);
        } else {
            throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " has a list as a RHS.");
        }
    }

    private List<Float> getRhsAsFloatList() throws EvaluatorException {
        PredicateRightValue rightPredicate = (PredicateRightValue) predicate;
        if (rightPredicate.getValue().size() == 0) {
            throw new EvaluatorException("Predicate with ID and operator " + predicate.getOperator().name() + " is missing a RHS.");
        } else {
            try {
                List<Float> values = new ArrayList<Float>();
                // One non-numeric entry fails the whole list: "1.5" parses, while "abc" throws and
                // is rewrapped as EvaluatorException.
                for (String predVal : (rightPredicate).getValue())
                    values.add(Float.parseFloat(predVal));

                return values;
            } catch (NumberFormatException e) {
                throw new EvaluatorException("value must be a Float number", e);
            }
        }
    }

    @Override
    public boolean equal() throws EvaluatorException {
        // Both sides are fetched before the unparsable check, so a malformed right value throws
        // even when the left side is unparsable. Float.equals treats NaN as equal to NaN and 0.0
        // as different from -0.0.
        Float lhs = getFloatLhs();
        Float rhs = getFloatRhs();
        if (containsUnparsable() || rhsContainsUnParasable())
            return false;
        else if (lhs == null && rhs == null)
            return true;
        else
            return (lhs != null && rhs != null && lhs.equals(rhs));

    }

    @Override
    public boolean greaterThan() throws EvaluatorException {
        // compareTo orders -0.0 below 0.0 and NaN above every other value, unlike the < and >
        // operators; a null on either side gives false.
        Float lhs = getFloatLhs();
        Float rhs = getFloatRhs();
        if (containsUnparsable() || rhsContainsUnParasable())
            return false;
        else
            return lhs != null && rhs != null && lhs.compareTo(rhs) > 0;
    }

    @Override
    public boolean greaterThanEqual() throws EvaluatorException {
        Float lhs = getFloatLhs();
        Float rhs = getFloatRhs();
        if (containsUnparsable() || rhsContainsUnParasable())
            return false;
        else
            return lhs != null && rhs != null && lhs.compareTo(rhs) >= 0;
    }

    @Override
    public boolean in() throws EvaluatorException {
        // An empty left side and an unparsable one both leave lhs null and give false, which notIn
        // turns into true; the right side may hold any number of values.
        Float value = getFloatLhs();

        if (value == null) {
            return false;
        }

        for (Float compVal : getRhsAsFloatList()) {
            if (value.equals(compVal)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isEmpty() throws IllegalOperationException {
        // An unparsable value has text, so it is not empty even though lhs is null, and isNotEmpty
        // is true for it.
        return lhs == null && parsable;
    }

    @Override
    public boolean isNotEmpty() throws IllegalOperationException {
        return !isEmpty();
    }

    @Override
    public boolean lessThan() throws EvaluatorException {
        Float lhs = getFloatLhs();
        Float rhs = getFloatRhs();
        if (containsUnparsable() || rhsContainsUnParasable())
            return false;
        else
            return lhs != null && rhs != null && lhs.compareTo(rhs) < 0;
    }

    @Override
    public boolean lessThanEqual() throws EvaluatorException {
        Float lhs = getFloatLhs();
        Float rhs = getFloatRhs();
        if (containsUnparsable() || rhsContainsUnParasable())
            return false;
        else
            return lhs != null && rhs != null && lhs.compareTo(rhs) <= 0;
    }

    /**
     * Text operators, like the length, time, date, tier, category and list ones below, are not
     * defined for floats and always throw.
     */
    @Override
    public boolean contains() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    @Override
    public boolean notEqual() throws EvaluatorException {
        // Plain negation, so an unparsable side or a null on only one side makes notEqual true.
        return !equal();
    }

    @Override
    public boolean notIn() throws IllegalOperationException, EvaluatorException {
        return !in();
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
    public boolean regex() throws EvaluatorException {
        // Unparsable values are matched on their original text and parsed ones on Float.toString,
        // so 3 becomes "3.0" and the pattern "3" fails; matches requires the whole string to fit.
        String value = unparsableLhs;
        String regexStr = getRhsAsString();
        if (parsable)
            value = lhs == null ? null : lhs.toString();

        // Only pattern or matching errors are caught, logged and turned into false; a right-hand
        // list has already thrown from getRhsAsString.
        try {
            return value != null && value.matches(regexStr);
        } catch (Exception e) {
            logger.error("Error while checking regular expression: " + regexStr + "for value: " + value);
            return false;
        }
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

    @Override
    public boolean greaterThanToday() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    @Override
    public boolean lessThanToday() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * Reports only the left side; the right side's parsability is checked separately by
     * rhsContainsUnParasable.
     */
    @Override
    public boolean containsUnparsable() {
        return !parsable;
    }

    @Override
    public boolean doesNotContain() throws IllegalOperationException {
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
    public boolean timeGreaterThan() throws IllegalOperationException, EvaluatorException {
        throw new IllegalOperationException();
    }

    @Override
    public boolean timeLessThan() throws IllegalOperationException, EvaluatorException {
        throw new IllegalOperationException();
    }

    @Override
    public boolean equalToToday() throws IllegalOperationException, EvaluatorException {
        throw new IllegalOperationException();
    }

    @Override
    public boolean validateCategory() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * listContains and doesNotListContain are likewise unsupported for a float value.
     */
    @Override
    public boolean listContains() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    @Override
    public boolean doesNotListContain() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

}
