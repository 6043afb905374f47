package com.sysavio.marvin.udt;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * The value a custom rule is given for one of its parameters, by the parameter's key.
 */
public class TreCustomRuleParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer parameterId;
    private String key;
    private String value;

    public TreCustomRuleParameter() {
    }

    public TreCustomRuleParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @XmlAttribute
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlAttribute
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
