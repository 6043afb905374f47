/*
 * Converts between GenericType, whose value sits in one of several typed fields, and JGenericType,
 * which carries the type tag and value together. On marshal a GenericType becomes a JGenericType
 * holding getTypedObject(); on unmarshal the value is turned into text and parsed back according
 * to its tag. Any other object passes through unchanged both ways.
 */
package com.sysavio.marvin.udt;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TreActionParameterValueValueXmlAdapter extends XmlAdapter<Object, Object> {

    @Override
    public Object marshal(Object v) throws Exception {
            Object retObject = v;
            if (v instanceof GenericType) {
                GenericType genericType = (GenericType) v;
                JGenericType jGenericType = new JGenericType();
                jGenericType.setDataType(genericType.getDataType());
                jGenericType.setValue(genericType.getTypedObject());
                retObject = jGenericType;
            }
            return retObject;
    }

    @Override
    public Object unmarshal(Object v) throws Exception {
        Object retObject = v;
        if (v instanceof JGenericType) {
            JGenericType jGenericType = (JGenericType) v;
            GenericType genericType = new GenericType();
            Object value = jGenericType.getValue();
            // A nil or absent value stays null: no typed value is set.
            if (value == null) {
                return genericType;
            }
            // Turning the value into text lets one parse path handle whatever object unmarshalling
            // produced, e.g. the text "42" with tag LONG becomes setLongValue(42).
            String sValue =  String.valueOf(value);
           try{
            // A NULL tag matches no case, so the GenericType comes back with its dataType still
            // null.
            switch (jGenericType.getDataType()){
                case LONG:
                    genericType.setLongValue(Long.parseLong(sValue));
                    break;
                case FLOAT:
                    genericType.setFloatValue(Float.valueOf(sValue));
                    break;
                case BOOLEAN:
                    genericType.setBooleanValue(Boolean.valueOf(sValue));
                    break;
                case DATE:
                    // Dates are read as xsd:dateTime text; malformed text throws
                    // IllegalArgumentException, which is rethrown below.
                    Calendar cal = DatatypeConverter.parseDateTime(sValue);
                    genericType.setDateValue(cal.getTime());
                    break;
                case TIME:
                    genericType.setTimeValue(sValue);
                    break;
                case STRING:
                   genericType.setStringValue(sValue);
            }
           }catch(NumberFormatException e){
               // A value that does not parse fails the unmarshalling instead of being lost.
               throw e;
           }catch(IllegalArgumentException e1){
               // Also covers date parse failures, since NumberFormatException is caught first.
               throw e1;
           }
            retObject = genericType;
        }
        return retObject;
    }

}
