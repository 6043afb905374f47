package com.sysavio.marvin.engine;

import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.marvin.actions.TimeHelper;
import com.sysavio.metadatamanager.model.IField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * DateDeterminating is a class for a field that is a "Date value to be determined"
 * like the field for a datetime.
 *
 */
public class DateDeterminating implements IDeterminating {
    private Predicate predicate;
    private IField fieldLhs;
    private IField fieldRhs;
    private String exceptionMsg = "value must be a date";

    /**
     * DateDeterminating constructor:
     * @param predicate Predicate
     * @param fieldLhs - IField for left hand predicate value
     * @param fieldRhs - IField for right hand predicate value
     * @throws EvaluatorException -
     */
    public DateDeterminating(Predicate predicate, IField fieldLhs, IField fieldRhs) throws EvaluatorException {
        // A null left field is accepted and only yields null dates later; a present field must
        // report the data type "date" exactly, or construction fails with that type in the
        // message.
        if ((fieldLhs != null) && !fieldLhs.getDataType().equals("date")) {
            throw new EvaluatorException(exceptionMsg + " " + fieldLhs.getDataType());
        }

        this.fieldLhs = fieldLhs;
        this.fieldRhs = fieldRhs;
        this.predicate = predicate;
    }

    /**
     * boolean rhsContainsUnParasable()
     * @return true if fieldRhs is not null and not parsable; false otherwise
     */
    private boolean rhsContainsUnParasable() {
        // A null right field counts as parsable here, so only a present, unparsable right field
        // makes the comparisons return false.
        return (fieldRhs != null && !fieldRhs.getParsable());
    }

    /**
     * getDateRhs()
     * get date from rhs of predicate
     * @return Date
     * @throws EvaluatorException -
     */
    private Date getDateRhs() throws EvaluatorException {
       // A right-field predicate takes its date from the right field's typed value, without its
       // time like the left side. A null or unparsable right field gives null, and the
       // comparisons then return false.
       if ((predicate instanceof PredicateRightField) && (fieldRhs != null && fieldRhs.getParsable())) {
			   return firstDateHell((Date) fieldRhs.getTypedValue());
       } else if (predicate instanceof PredicateRightField) {
           return null;
       }
       // Every other predicate is cast to PredicateRightValue, and only the first listed value is
       // used.
       try {
            String value = ((PredicateRightValue) predicate).getValue().get(0);
            // An integer string is an offset in days from today, and anything else is read as
            // yyyy-MM-dd. An empty string passes isInteger and becomes today, because getInteger
            // maps it to 0. For example, "-7" gives midnight seven days ago and "0" gives midnight
            // today.
            Date date = isInteger(value) ? getRelativeDate(value) : parseDate(value);
			      return firstDateHell(date);
        } catch (ParseException e) {
            throw new EvaluatorException(exceptionMsg, e);
        }
    }

	/**
	 * getRelativeDate(String days)
	 * @param value - number of days (in relation to today) to create a date for
	 * @return Date - 00:00:00:000 on the relative day
	 */
	public Date getRelativeDate(final String value) {
		// A non-numeric value gives an offset of 0, which is today.
		int numDays = getInteger(value);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(new Date());
		// The offset is added as calendar days, so a daylight-saving change does not move it to
		// another day.
		cal.add(Calendar.DAY_OF_MONTH, numDays);

		// The time is cleared after the shift, so the result is midnight of the target day in the
		// default time zone. It can then equal values passed through firstDateHell.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
     * Parse a yyyy-mm-dd string to a Date
     * @param date - string in the format yyyy-mm-dd
     * @return - Date
     * @throws ParseException -
     */
    private Date parseDate(final String date) throws ParseException {
        String yyyymmdd = "yyyy-MM-dd"; // date format
		SimpleDateFormat formatter = new SimpleDateFormat(yyyymmdd);
		// Only the first ten characters are parsed, so a value with a trailing time part still
		// parses as its date; a shorter value is parsed whole and throws ParseException when it
		// is no date. SimpleDateFormat is lenient by default, so an out-of-range month or day
		// rolls over instead of failing.
		return formatter.parse(date.substring(0, Math.min(date.length(), yyyymmdd.length())));
    }

    /**
     * Checks to see if a string is an integer
     * @param value - the string to check
     * @return boolean
     */
    private boolean isInteger(final String value) {
        try {
		    // An empty string counts as an integer here. A null value throws NullPointerException.
		    if (!value.isEmpty()) {
		        Integer.parseInt( value );
		    }
			return true;
		} catch( NumberFormatException ex ) {
			return false;
		}
    }

	/**
	 * gets an integer from a string
	 * @param value - the string to extract an integer from
	 * @return - the extracted integer
	 */
	private int getInteger(final String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

    /**
     * getDateLhs() gets the date from fieldLhs
     * @return Date for fieldLhs
     */
    private Date getDateLhs() {
        // No date is produced when the left field is absent or unparsable.
        if (fieldLhs == null || containsUnparsable()) {
            return null;
        }

        Date date = (Date) fieldLhs.getTypedValue();
        // The time is stripped so that comparisons work by calendar day and equalToToday can match
        // midnight today.
        return date == null ? null : firstDateHell(date);
    }

	/**
	 * firstDateHell(Date)
	 * @param date - the date to remove the time from.
	 * @return - original date with the time removed.
	 */
	private Date firstDateHell(Date date) {
		// The calendar uses the default time zone and locale, so the same instant can fall on
		// different days on different hosts.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

    /**
     * equal for = operator
     * @return boolean - returns true if both fields have the value.
     * @throws com.sysavio.marvin.engine.EvaluatorException
     */
    public boolean equal() throws EvaluatorException {
        // Both dates are read before the parsability check. A bad right-hand value therefore
        // throws EvaluatorException even when the left field is unparsable.
        Date lhs = getDateLhs();
        Date rhs = getDateRhs();

        if (containsUnparsable() || rhsContainsUnParasable()) {
            return false;
        }

        // Two missing dates count as equal, so notEqual returns false when both sides are absent.
        if (lhs == null && rhs == null) {
            return true;
        }

        return lhs != null && rhs != null && lhs.equals(rhs);
    }

    /**
     * greaterThan for > operator
     * @return boolean
     * @throws com.sysavio.marvin.engine.EvaluatorException
     */
    public boolean greaterThan() throws EvaluatorException {
        Date lhs = getDateLhs();
        Date rhs = getDateRhs();

        if (containsUnparsable() || rhsContainsUnParasable()) {
            return false;
        }

        // A missing date on either side makes every ordering comparison false.
        return lhs != null && rhs != null && lhs.after(rhs);
    }

    /**
     * greaterThanEqual for >= operator
     * @return boolean
     * @throws com.sysavio.marvin.engine.EvaluatorException
     */
    public boolean greaterThanEqual() throws EvaluatorException {
        Date lhs = getDateLhs();
        Date rhs = getDateRhs();

        if (containsUnparsable() || rhsContainsUnParasable()) {
            return false;
        }

        return lhs != null && rhs != null && (lhs.after(rhs) || lhs.equals(rhs));
    }

    /**
     * in for in operator
     * @throws IllegalOperationException since this operator
     * is not allowed on a Date field
     * @return boolean - doesn't matter because an exception is always thrown
     */
    public boolean in() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * isEmpty returns true if a value is empty
     * @return boolean
     * @throws IllegalOperationException -
     */
    public boolean isEmpty() throws IllegalOperationException {
        // Only the field's presence is checked. A present field with an unparsable or null value
        // is not empty.
        return fieldLhs == null;
    }

    /**
     * isNotEmpty returns true if the value is not empty
     * @return boolean
     */
    public boolean isNotEmpty() {
        return fieldLhs != null;
    }

    /** returns true if a value is less than another
     * @return boolean
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    public boolean lessThan() throws EvaluatorException {
        Date lhs = getDateLhs();
        Date rhs = getDateRhs();

        if (containsUnparsable() || rhsContainsUnParasable()) {
            return false;
        }

        return lhs != null && rhs != null && lhs.before(rhs);
    }

    /**
     * lessThanEqual returns true if a date field is less than another date field
     * @return boolean
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    public boolean lessThanEqual() throws EvaluatorException {
        Date lhs = getDateLhs();
        Date rhs = getDateRhs();

        if (containsUnparsable() || rhsContainsUnParasable()) {
            return false;
        }

        return lhs != null && rhs != null && (lhs.before(rhs) || lhs.equals(rhs));
    }

    /**
     * contains always throws an exception for Date fields
     * @throws com.sysavio.marvin.engine.IllegalOperationException - always
     * @return nothing.
     */
    public boolean contains() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * notEqual returns not equal
     * @return boolean
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    public boolean notEqual() throws EvaluatorException {
        // This is the plain negation of equal, so an unparsable field or a single missing side
        // makes notEqual true.
        return !equal();
    }

    /**
     * notIn always throws an exception for date fields
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean notIn() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * lengthEquals always throws exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean lengthEquals() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * lengthGreaterThan always throws an exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean lengthGreaterThan() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * lengthLessThan always throws exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean lengthLessThan() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * regex always throws exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean regex() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * isValidTimeCode always throws exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean isValidTimeCode() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * startsWith always throws exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean startsWith() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * endsWith always throws exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean endsWith() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * greaterThanToday returns greater than
     * @return greaterThan()
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    public boolean greaterThanToday() throws EvaluatorException {
        // The "today" reference comes from the right-hand value, for example "0" for today or "1"
        // for tomorrow, through getRelativeDate.
        return greaterThan();
    }

    /**
     * lessThanToday returns less than
     * @return lessThan()
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    public boolean lessThanToday() throws EvaluatorException {
        return lessThan();
    }

    /**
     * containsUnparsable returns true if the value is not parsable
     * @return boolean
     */
    public boolean containsUnparsable() {
        // An absent left field is not unparsable; that case is reported by isEmpty.
        if (fieldLhs == null) {
            return false;
        }
		return !fieldLhs.getParsable();
	}

    /**
     * doesNotContain always throws an exception
     * @throws com.sysavio.marvin.engine.IllegalOperationException -
     * @return boolean
     */
    public boolean doesNotContain() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * tierEquals always throws an exception
     * @param tier - not used
     * @throws com.sysavio.marvin.engine.IllegalOperationException always throws
     * @return - nothing
     */
    public boolean tierEquals(int tier) throws IllegalOperationException {
        throw new IllegalOperationException();
    }

	/**
     * timeEquals returns true if the times are in every way equal
     * @return boolean
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
	public boolean timeEquals() throws EvaluatorException {
	    // The time of day is compared as seconds from TimeHelper. If either side has no time, all
	    // three time comparisons return false.
	    Integer secsLhs = getTimeLhs();
        Integer secsRhs = getTimeRhs();

        if (secsLhs != null && secsRhs != null) {
            return (secsLhs.equals(secsRhs));
        }

        return false;
	}

	public boolean timeGreaterThan() throws IllegalOperationException, EvaluatorException {
		Integer secsLhs = getTimeLhs();
        Integer secsRhs = getTimeRhs();

        if (secsLhs != null && secsRhs != null) {
            return (secsLhs.compareTo(secsRhs) > 0);
        }

        return false;
	}

	public boolean timeLessThan() throws IllegalOperationException, EvaluatorException {
		Integer secsLhs = getTimeLhs();
        Integer secsRhs = getTimeRhs();

        if (secsLhs != null && secsRhs != null) {
            return (secsLhs.compareTo(secsRhs) < 0);
        }

        return false;
	}

	/**
     * getTimeLhs returns the # of seconds from the Date
     * @return # of seconds in left hand side
     */
    private Integer getTimeLhs() {
        if (fieldLhs == null || !fieldLhs.getParsable()) {
            return null;
        }

        Date date = (Date) fieldLhs.getTypedValue();
        return TimeHelper.getTimeFromDate(date);
    }

	/**
     * getTimeRhs gets the time rhs
     * @return # of seconds in right hand side
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    private Integer getTimeRhs() throws EvaluatorException {
		// A literal right value is read by TimeHelper.getTimeSeconds. A right field is converted
		// from its Date, and a missing or unparsable one gives null.
		if (predicate instanceof PredicateRightValue) {
            String strTime = ((PredicateRightValue) predicate).getValue().get(0);
            return TimeHelper.getTimeSeconds(strTime);
        } else if (predicate instanceof PredicateRightField) {
            if (fieldRhs != null && fieldRhs.getParsable()) {
                Date date = (Date) fieldRhs.getTypedValue();
                return TimeHelper.getTimeFromDate(date);
            }
            return null;
        }

        // Any predicate type other than these two cannot supply a time.
        throw new EvaluatorException("get time rhs for predicate type: " + predicate.getClass().getName());
    }

	/** equalToToday returns true if the date field equals todays date
     * @return boolean
     * @throws IllegalOperationException -
     * @throws com.sysavio.marvin.engine.EvaluatorException -
     */
    public boolean equalToToday() throws IllegalOperationException, EvaluatorException {
        Date fieldDate = getDateLhs();
        if (fieldDate == null) {
            return false;
        }

        // Midnight today in the default time zone. It matches only because getDateLhs has already
        // cleared the time of the field's date.
        Date currDate = getRelativeDate("0");

        return fieldDate.equals(currDate);
    }

    /**
     * validateCategory() throws IllegalOperationException -
     * @throws IllegalOperationException -
     * @return boolean
     */
    public boolean validateCategory() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * listContains() throws IllegalOperationException -
     * @throws IllegalOperationException -
     * @return boolean
     */
    public boolean listContains() throws IllegalOperationException {
        throw new IllegalOperationException();
    }

    /**
     * doesNotListContain() throws IllegalOperationException
     * @throws IllegalOperationException -
     * @return boolean
     */
    public boolean doesNotListContain() throws IllegalOperationException {
        throw new IllegalOperationException();
    }
}
