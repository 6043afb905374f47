/*
 * Records one saved revision of a rule set: which rule set and revision number, who created it and
 * when, a description, and the rule set's detail as text. Instances come from the full
 * constructor, from the no-argument constructor followed by setters, or from the nested builder,
 * which collects the same six values and passes them to that constructor.
 */
package com.sysavio.marvin.udt;

import java.io.Serializable;
import java.util.Date;

public class TreRuleSetRevision implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private int ruleSetId;
    private int revision;
    private String username;
    private Date createDate;
    private String description;
    /**
     * Stored as a plain string; this class neither parses nor checks it.
     */
    private String ruleSetDetail;
    
    /**
     * Leaves both ids at 0 and every object field null until the setters run.
     */
    public TreRuleSetRevision() {
    }
    
    public TreRuleSetRevision(int ruleSetId, int revision, String username, Date createDate, String description, String ruleSetDetail) {
        this.ruleSetId = ruleSetId;
        this.revision = revision;
        this.username = username;
        this.createDate = createDate;
        this.description = description;
        this.ruleSetDetail = ruleSetDetail;
    }
    
    
    
    public int getRuleSetId() {
        return ruleSetId;
    }
    public void setRuleSetId(int ruleSetId) {
        this.ruleSetId = ruleSetId;
    }
    public int getRevision() {
        return revision;
    }
    public void setRevision(int revision) {
        this.revision = revision;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public Date getCreateDate() {
        return createDate;
    }
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getRuleSetDetail() {
        return ruleSetDetail;
    }
    public void setRuleSetDetail(String ruleSetDetail) {
        this.ruleSetDetail = ruleSetDetail;
    }
    
    /**
     * Each builder method stores its value and returns the same builder, so calls can be chained;
     * a later call for the same field overwrites the earlier one, and the builder itself is not
     * Serializable.
     */
    public static class TreRuleSetRevisionBuilder {
        private int ruleSetId;
        private int revision;
        private String username;
        private Date createDate;
        private String description;
        private String ruleSetDetail;
        
        public TreRuleSetRevisionBuilder ruleSetId(int ruleSetId) {
            this.ruleSetId = ruleSetId;
            return this;
        }
        
        public TreRuleSetRevisionBuilder revision(int revision) {
            this.revision = revision;
            return this;
        }
        
        public TreRuleSetRevisionBuilder username(String username) {
            this.username = username;
            return this;
        }
        
        public TreRuleSetRevisionBuilder createDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }
        
        public TreRuleSetRevisionBuilder description(String description) {
            this.description = description;
            return this;
        }
        
        public TreRuleSetRevisionBuilder ruleSetDetail(String ruleSetDetail) {
            this.ruleSetDetail = ruleSetDetail;
            return this;
        }
        
        /**
         * Any field that was never set goes through as 0 or null, and nothing is checked, so
         * calling build() on a fresh builder yields a revision equal to one made by the
         * no-argument constructor.
         */
        public TreRuleSetRevision build() {
            return new TreRuleSetRevision(ruleSetId, revision, username, createDate, description, ruleSetDetail);  
        }
    }
}
