/*
 * Describes one rule of a rule set as an optional id, a kind from RuleType and an ordered list of
 * actions. The JAXB annotations map it to XML, and Jackson records the concrete class so that
 * either subclass listed in XmlSeeAlso is read back as itself. clone builds a new rule from the
 * same type, the same id and a new list of cloned actions.
 */
package com.sysavio.marvin.udt;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A rule of a rule set: what it checks is given by its kind (standard conditions or a custom rule),
 * what it does by its ordered actions.
 */
@XmlSeeAlso({ TreStandardRule.class, TreCustomRule.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class TreRule implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public enum RuleType {
        STANDARD_RULE, CUSTOM_RULE
    }

    private Integer ruleId;
    private RuleType ruleType;
    private List<TreAction> actions;

    public TreRule() {
    }

    // Stores the given list itself, not a copy, and leaves ruleId null.
    public TreRule(List<TreAction> actions, RuleType ruleType) {
        this.actions = actions;
        this.ruleType = ruleType;
    }

    @XmlAttribute
    public Integer getRuleId() {
        return ruleId;
    }

    public void setRuleId(Integer ruleId) {
        this.ruleId = ruleId;
    }

    @XmlElement
    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    // The wrapper is nillable, so a null list is written as an actions element marked nil rather
    // than being left out.
    @XmlElementWrapper(name = "actions", nillable = true)
    @XmlElement(name = "action")
    public List<TreAction> getActions() {
        return actions;
    }

    public void setActions(List<TreAction> actions) {
        this.actions = actions;
    }

    /**
     * @return copies of the actions, with copies of their parameter values
     */
    public List<TreAction> cloneActions() {
        // A rule with no action list clones to a rule with none, not to an empty list.
        if (actions == null) {
            return null;
        }
        List<TreAction> copies = new ArrayList<TreAction>();
        for (TreAction action : actions) {
            // A null element in the list would throw here, since clone is called on each element.
            copies.add(action.clone());
        }
        return copies;
    }

    @Override
    public TreRule clone() {
        // The constructor takes no id, so the id is copied in afterwards.
        TreRule copy = new TreRule(cloneActions(), ruleType);
        copy.setRuleId(ruleId);
        return copy;
    }
}
