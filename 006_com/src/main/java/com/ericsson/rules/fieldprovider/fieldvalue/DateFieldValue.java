/*
 * Field value holding a Date; null is passed on unchecked.
 */
package com.ericsson.rules.fieldprovider.fieldvalue;

import java.util.Date;

public class DateFieldValue extends FieldValue<Date> {

    public DateFieldValue(Date value) {
        setValue(value);
    }

}
