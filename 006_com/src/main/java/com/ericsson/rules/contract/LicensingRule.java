/*
 * Carries a licensing rule's id, name, enabled flag and update date. All four are set only in the
 * constructor and read back through getters.
 */
package com.ericsson.rules.contract;

import java.util.Date;

public class LicensingRule {
    private Integer ruleId;
    private String ruleName;
    private Boolean enabled;
    private Date updateDate;

    /**
     * Any argument may be null; nothing is checked.
     */
    public LicensingRule(Integer ruleId, String ruleName, Boolean enabled, Date updateDate) {
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.enabled = enabled;
        this.updateDate = updateDate;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Date getUpdateDate() {
        return updateDate;
    }
}
