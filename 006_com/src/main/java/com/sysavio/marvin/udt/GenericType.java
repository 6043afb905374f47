package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The set of Input parameters to configure a given action.
 * The parameter should be derived from the enum of DataTypes, which
 * defines basic data types, such as String, Integer, Float, etc.
 */
@XmlRootElement(name="genericType")
public class GenericType implements Serializable {

    /**
     * Changing this breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = -6251125422043941767L;

    // Contains the value of the rule attribute in the data type of the attribute (eg, <int> = 3).
    private String stringValue;
    /**
     * Primitive fields read 0, 0.0 or false until set, even when another type is active.
     */
    private long longValue;
    private float floatValue;
    private Date dateValue;
    private String timeValue;
    private boolean booleanValue;
    private DataTypes dataType;

    public GenericType() {};

    /**
     * Each setter also records its data type, so the last setter called decides what
     * getTypedObject returns; earlier values stay in their fields.
     */
    public void setStringValue(String value){
        stringValue = value;
        dataType=DataTypes.STRING;
    }

    @XmlElement(nillable=true)
    public String getStringValue(){return stringValue;}

    public void setLongValue(long value){
        longValue = value;
        dataType=DataTypes.LONG;
    }
    @XmlElement(nillable=true)
    public long getLongValue(){return longValue;}

    public void setFloatValue(float value){
        floatValue = value;
        dataType=DataTypes.FLOAT;
    }

    @XmlElement(nillable=true)
    public float getFloatValue(){return floatValue;}

    public void setDateValue(Date value){
        dateValue = value;
        dataType=DataTypes.DATE;
    }
    @XmlElement(nillable=true)
    public Date getDateValue(){return dateValue;}

    public void setTimeValue(String value){
        timeValue = value;
        dataType=DataTypes.TIME;
    }
    @XmlElement(nillable=true)
    public String getTimeValue(){return timeValue;}

    @XmlElement(nillable=true)
    public DataTypes getDataType(){return dataType;}

    public void setBooleanValue(boolean value){
        booleanValue = value;
        dataType=DataTypes.BOOLEAN;
    }
    @XmlElement(nillable=true)
    public boolean getBooleanValue(){return booleanValue;}

    @XmlElement(nillable=true)
    public Object getTypedObject(){
        // dataType stays null until a setter runs, and a fresh instance has no value; NULL falls
        // through to return null.
        if (dataType == null) {
            return null;
        }
        switch (dataType){
            case LONG:
               // Primitive fields are boxed here, e.g. longValue 3 comes back as Long 3.
               return longValue;
            case FLOAT:
               return floatValue;
            case BOOLEAN:
               return booleanValue;
            case DATE:
               return dateValue;
            case TIME:
               return timeValue;
            case STRING:
               return stringValue;
        }
        return null;

    }
    /*
     * JAXB @XmlEnum annotation tells that the mapping is
     * between the enum constant names and the specified strings
     */
    @XmlEnum
    /**
     * The list of Data Types for the input parameter.
     * The Data Types are used in Rules.
     * This type can only be read or set.
     */
    public static enum DataTypes {
        // Number defines an integer valued input parameter value
        @XmlEnumValue("integer") LONG("integer"),
        // FLoat defines a float valued input parameter value
        @XmlEnumValue("float") FLOAT ("float"),
        // Boolean defines an boolean valued input parameter value
        @XmlEnumValue("boolean") BOOLEAN ("boolean"),
        // String defines an String valued input parameter value
        @XmlEnumValue("string") STRING ("string"),
        // Date defines a Date valued input parameter value
        @XmlEnumValue("date") DATE ("date"),
        // Time defines a time valued input parameter value
        @XmlEnumValue("time") TIME ("time"),
        // This data type is not valid and no parameter should assign this value as their type.
        @XmlEnumValue("") NULL ("");

        private String name;
        DataTypes(String v) {
            name = v;
        }

         /**
         * Returns the name of the data type.
         * @return Data type name
         */
        public String getDataTypeName(){
            return name;
        }

        public String value() {
            return name;
        }

        /**
         * Matches the lowercase XML name exactly, e.g. "integer" gives LONG, while "LONG" or null
         * throws IllegalArgumentException.
         */
        public static DataTypes fromValue(String v) {
            for (DataTypes c: DataTypes.values()) {
                if (c.value().equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

    }
}
