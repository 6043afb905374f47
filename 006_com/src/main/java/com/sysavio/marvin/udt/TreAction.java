/*
 * Holds one action of a rule: the action method's key and the list of parameter values, marshalled
 * to XML with the method as an attribute and the values wrapped in a params element. clone gives a
 * copy whose parameter list and entries can be changed without touching the original.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An action of a rule: the action method's key and its parameter values, in the method's
 * parameter order.
 */
public class TreAction implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * No accessor exposes this id; only clone reads and copies it.
     */
    private Integer actionId;
    private String method;
    private List<TreActionParameterValue> params;

    public TreAction() {
    }

    @XmlAttribute
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @XmlElementWrapper(name = "params", nillable = true)
    @XmlElement(name = "param")
    public List<TreActionParameterValue> getParams() {
        return params;
    }

    public void setParams(List<TreActionParameterValue> params) {
        this.params = params;
    }

    /**
     * Builds a new object instead of calling super.clone, so the copy gets its own params list.
     */
    @Override
    public TreAction clone() {
        TreAction copy = new TreAction();
        copy.actionId = actionId;
        copy.method = method;
        // A null list stays null in the copy rather than becoming empty.
        if (params != null) {
            copy.params = new ArrayList<TreActionParameterValue>();
            for (TreActionParameterValue param : params) {
                // Only name and value are copied, so each copied parameter has a null valueId.
                copy.params.add(new TreActionParameterValue(param.getName(), param.getValue()));
            }
        }
        return copy;
    }
}
