package com.ericsson.rules.fieldprovider.fieldvalue;

/**
 * A FieldValue that can hold a time in format hh:mm:ss.
 *
 */
public class TimeFieldValue extends FieldValue<String> {
    public TimeFieldValue(String value) throws IllegalArgumentException {
        // Needs exactly two digits per part, so "9:05:00" fails; digit ranges are not checked, so
        // "99:99:99" passes.
        if (value == null || !value.matches("\\d\\d:\\d\\d:\\d\\d")) {
            throw new IllegalArgumentException("value should be of format hh:mm:ss but is " + value);
        }
        setValue(value);
    }
}
