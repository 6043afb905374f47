/*
 * Pairs a data type tag with an untyped value as a plain JAXB bean; the adapter fills it from a
 * GenericType on marshalling and reads it back on unmarshalling.
 */
package com.sysavio.marvin.udt;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="jGenericType")
public class JGenericType {
        private GenericType.DataTypes dataType;
        /**
         * Holds the boxed typed value, such as a Long or Date.
         */
        private Object value;

        @XmlElement(nillable=true)
        public GenericType.DataTypes getDataType() {
            return dataType;
        }

        public void setDataType(GenericType.DataTypes dataType) {
            this.dataType = dataType;
        }

        @XmlElement(nillable=true)
        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
