/*
 * Local EJB contract for a rule set's revision history: saving a snapshot with a comment, listing
 * revisions, reading the latest number, loading a past version and deleting history.
 */
package com.sysavio.cms.rules.service.category;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreRuleSetRevision;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IRuleSetRevisionManager {
    
    public abstract List<TreRuleSetRevision> getRuleSetRevisions(int ruleSetId);

    public abstract void saveRuleSetRevision(TreRuleSet ruleSet, String comment) throws JsonProcessingException;

    public abstract int getLatestRevision(int ruleSetId);

    public abstract void deleteRuleSetRevisions(Integer ruleSetId);

    /**
     * Argument order differs from the other methods: revision comes before ruleSetId.
     */
    public abstract TreRuleSet getRuleSetByRevision(int revision, int ruleSetId);
}
