package com.sysavio.marvin.udt;

import java.io.Serializable;

/**
 * The id, name and package name of a rule set, for lists that need no more of it.
 */
public class ShallowRuleSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer ruleSetId;
    private String ruleSetName;
    private String packageName;

    public ShallowRuleSet() {
    }

    public ShallowRuleSet(int ruleSetId, String ruleSetName, String packageName) {
        this.ruleSetId = ruleSetId;
        this.ruleSetName = ruleSetName;
        this.packageName = packageName;
    }

    public Integer getRuleSetId() {
        return ruleSetId;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public String getPackageName() {
        return packageName;
    }
}
