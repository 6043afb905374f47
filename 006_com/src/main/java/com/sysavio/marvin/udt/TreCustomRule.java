/*
 * A rule whose check is delegated to a custom rule class named by className, with the parameter
 * values given to it by key. The constructor marks every instance as a CUSTOM_RULE, and clone
 * copies the rule id, the actions, the class name and the parameters.
 */
package com.sysavio.marvin.udt;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A rule whose check is done by a custom rule class from a plug-in, given its parameter values.
 */
@XmlRootElement(name = "customRule")
public class TreCustomRule extends TreRule {

    private static final long serialVersionUID = 1L;

    private String className;
    private List<TreCustomRuleParameter> parameters;

    /**
     * Runs for every instance, including those JAXB creates through this no-arg constructor and
     * those made by clone, so each reports CUSTOM_RULE.
     */
    public TreCustomRule() {
        super();
        setRuleType(RuleType.CUSTOM_RULE);
    }

    @XmlElement
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @XmlElementWrapper(name = "parameters", nillable = true)
    @XmlElement(name = "parameter")
    public List<TreCustomRuleParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<TreCustomRuleParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * The copy gets its rule id and actions from the inherited state; cloneActions supplies the
     * copied action list.
     */
    @Override
    public TreCustomRule clone() {
        TreCustomRule copy = new TreCustomRule();
        copy.setRuleId(getRuleId());
        copy.setActions(cloneActions());
        copy.setClassName(className);
        // A null parameter list stays null in the copy rather than becoming empty.
        if (parameters != null) {
            copy.setParameters(new ArrayList<TreCustomRuleParameter>());
            for (TreCustomRuleParameter parameter : parameters) {
                // Rebuilt from key and value only, so parameterId is not carried over.
                copy.getParameters().add(new TreCustomRuleParameter(parameter.getKey(), parameter.getValue()));
            }
        }
        return copy;
    }
}
