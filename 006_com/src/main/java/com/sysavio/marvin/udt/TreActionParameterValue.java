/*
 * Carries one parameter value of an action as three XML attributes: the row id, the parameter name
 * and its value as a string.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The value given to one parameter of an action, by the parameter's name.
 */
public class TreActionParameterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null on objects made by the two-argument constructor, such as the copies TreAction.clone
     * creates.
     */
    private Integer valueId;
    private String name;
    private String value;

    public TreActionParameterValue() {
    }

    /**
     * Used by TreAction.clone; valueId is left null.
     */
    public TreActionParameterValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @XmlAttribute
    public Integer getValueId() {
        return valueId;
    }

    public void setValueId(Integer valueId) {
        this.valueId = valueId;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
