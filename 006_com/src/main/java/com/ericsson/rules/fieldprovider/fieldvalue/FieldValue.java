package com.ericsson.rules.fieldprovider.fieldvalue;

import java.io.Serializable;

/**
 * A typed value of a field that a field provider hands to the rules engine.
 */
public abstract class FieldValue<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T value;

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        this.value = value;
    }
}
