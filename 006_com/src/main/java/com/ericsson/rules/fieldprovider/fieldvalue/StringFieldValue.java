/*
 * Field value holding a String; the constructor throws IllegalArgumentException on null before
 * storing anything.
 */
package com.ericsson.rules.fieldprovider.fieldvalue;

public class StringFieldValue extends FieldValue<String> {
    public StringFieldValue(String value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("value should not be null.");
        }
        setValue(value);
    }

}
