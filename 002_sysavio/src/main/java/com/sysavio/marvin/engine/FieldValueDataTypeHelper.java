/*
 * Maps a rule field value to the name of its data type by testing its class against each supported
 * kind in turn.
 */
package com.sysavio.marvin.engine;

import com.ericsson.rules.fieldprovider.fieldvalue.BooleanFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.ComplexFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.DateFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.FieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.FloatFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.LongFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.StringFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.TimeFieldValue;

public class FieldValueDataTypeHelper {

    public static String getDataType(FieldValue<?> field) {
        // The first matching check wins; LongFieldValue reports "integer" and ComplexFieldValue
        // yields null. Any other class throws a RuntimeException naming the class and value. A
        // null argument fails with a NullPointerException while that message is built.
        if (field instanceof StringFieldValue)
            return "string";
        else if (field instanceof BooleanFieldValue)
            return "boolean";
        else if (field instanceof DateFieldValue)
            return "date";
        else if (field instanceof FloatFieldValue)
            return "float";
        else if (field instanceof LongFieldValue)
            return "integer";
        else if (field instanceof TimeFieldValue)
            return "time";
        else if (field instanceof ComplexFieldValue)
            return null;
        else
            throw new RuntimeException("unsported field " + field.getClass() + " value " + field.getValue().toString());
    }
}
