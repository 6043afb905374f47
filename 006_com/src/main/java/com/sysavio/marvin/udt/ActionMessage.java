package com.sysavio.marvin.udt;

import java.io.Serializable;

/**
 * A message an action returns to the caller of a rule run, with the rule set that raised it.
 */
public class ActionMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private int ruleSetId;

    public ActionMessage() {
    }

    public ActionMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRuleSetId() {
        return ruleSetId;
    }

    public void setRuleSetId(int ruleSetId) {
        this.ruleSetId = ruleSetId;
    }
}
