/*
 * Field value built from a primitive long, boxed, never null.
 */
package com.ericsson.rules.fieldprovider.fieldvalue;

public class LongFieldValue extends FieldValue<Long> {
    public LongFieldValue(long value) {
        setValue(value);
    }
}
