/*
 * Field value built from a primitive float, boxed, never null.
 */
package com.ericsson.rules.fieldprovider.fieldvalue;

public class FloatFieldValue extends FieldValue<Float> {
    public FloatFieldValue(float value) {
        setValue(value);
    }
}
