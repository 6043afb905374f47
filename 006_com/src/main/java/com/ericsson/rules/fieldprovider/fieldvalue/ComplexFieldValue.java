package com.ericsson.rules.fieldprovider.fieldvalue;

/**
 * This complex field value should be used when more than one field.
 * Value is in TRE-expected format. 
 */
public class ComplexFieldValue extends FieldValue<String> {

    /**
     * The string is stored as given; no format or null check is made here.
     */
    public ComplexFieldValue(String value) {
        setValue(value);
    }

}
