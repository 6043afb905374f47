/*
 * Field value built from a primitive boolean, so it never passes null.
 */
package com.ericsson.rules.fieldprovider.fieldvalue;

public class BooleanFieldValue extends FieldValue<Boolean> {
    public BooleanFieldValue(boolean value) {
        setValue(value);
    }
}
