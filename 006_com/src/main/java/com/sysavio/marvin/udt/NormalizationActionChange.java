/*
 * Carries one preview result: the rule set and rule that produced a change, the action applied,
 * where in the document it applied (section type and XPath), and the value before and after. The
 * constructor sets every field once, and there are no setters, so the values are only read
 * afterwards.
 */
package com.sysavio.marvin.udt;

public class NormalizationActionChange {

    private int ruleSetId;
    private String ruleSetName;

    private int ruleId;
    private String action;
    private String actionDisplayNameKey;
    private String sectionType;
    private String xpath;
    private String from;
    private String to;

    /**
     * The display-name key comes before the action in the parameter list, the reverse of the field
     * order, so positional callers must pass the two strings in this order.
     */
    public NormalizationActionChange(int ruleSetId, String ruleSetName, int ruleId, String actionDisplayNameKey, String action, String sectionType, String xpath, String from, String to) {
        this.ruleId = ruleId;
        this.action = action;
        this.sectionType = sectionType;
        this.xpath = xpath;
        this.from = from;
        this.to = to;
        this.ruleSetId = ruleSetId;
        this.ruleSetName = ruleSetName;
        this.actionDisplayNameKey = actionDisplayNameKey;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getAction() {
        return action;
    }

    public String getSectionType() {
        return sectionType;
    }

    public String getXpath() {
        return xpath;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getRuleSetId() {
        return ruleSetId;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public String getActionDisplayNameKey() {
        return actionDisplayNameKey;
    }
}
