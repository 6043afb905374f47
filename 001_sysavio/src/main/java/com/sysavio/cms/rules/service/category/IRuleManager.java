/*
 * Declares the local EJB contract through which callers save, order, enable, delete and look up
 * rule sets, attach them to or detach them from sites, and ask whether a field path is used in any
 * rule. Lookups come in families that differ in how much they return: full TreRuleSet objects,
 * variants that also carry a schedule, and lighter ShallowRuleSet views. The count of outdated
 * text-search documents and the batch update of them take the same exclusion collection of rule
 * set ids.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.cms.rules.service.RuleDeleteException;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

@Local
public interface IRuleManager {
    
    public TreRuleSet saveRuleSet(TreRuleSet ruleSet);
    
    /**
     * Saves the rule set and, when it changed, a revision with the given description.
     */
    public TreRuleSet saveRuleSet(TreRuleSet ruleSet, String description);
    
    public void saveRuleSetOrder(TreRuleSet ruleSet);
    
    public void setRuleSetsEnabled(List<Integer> ruleSetIds, boolean enabled);
    
    /**
     * A failed deletion surfaces as the checked RuleDeleteException, which every caller must catch
     * or declare; the list form below throws the same type.
     */
    public void deleteRuleSet(int ruleSetId) throws RuleDeleteException;
    
    public void deleteRuleSets(List<Integer> ruleSetId) throws RuleDeleteException;
    
    public TreRuleSet getRuleSet(int id);
    
    public TreRuleSet getRuleSetWithSchedule(int ruleSetId);
    
    public List<TreRuleSet> getRuleSetsWithSchedule(List<Integer> ruleSetIds);
    
    public List<TreRuleSet> getRuleSets(Collection<Integer> ruleSetIds);
    
    /**
     * The rule sets of a package, all or those enabled or disabled as status says, and matching
     * searchText when one is given.
     */
    public List<TreRuleSet> getRuleSets(String pkgName, Boolean status, String searchText);
    
    public List<TreRuleSet> getRuleSetsByPackageWithSchedule(String packageName);
    
    public List<ShallowRuleSet> getShallowRuleSetsByPackage(String packageName);
    
    public List<Integer> getRuleSetsByName(String ruleSetName);
    
    public List<TreRuleSet> getRuleSetsByPackage(String packageName);
    
    public List<TreRuleSet> getRuleSetsByPackAndEvnt(String packageName, String eventName);
    
    public List<TreRuleSet> getGlobalRuleSetsByPackage(String packageName);
    
    public List<TreRuleSet> getGlobalRSByPackAndEvnt(String packageName, String eventName);
    
    public List<TreRuleSet> getRuleSetBySitePackage(Integer siteId, String packageName);
    
    /**
     * Unlike getRuleSetsByPackAndEvnt, this takes the event as a TreEvent constant rather than as
     * a name string.
     */
    public List<TreRuleSet> getRuleSetBySitePackageEvent(Integer siteId, String packageName,
            TreEvent event);
    
    public List<TreRuleSet> getRuleSetsByUuid(String uuid);
    
    /**
     * Declares two checked exceptions, so callers must handle each one or declare it.
     */
    public void disassociateRuleSetsSite(List<Integer> ruleSetIds, Integer siteId) throws RuleSetsNotAssocWSiteExpception, RuleSetsAssocWJobExpception;
    
    public void dissociateFromSite(Integer siteId);
    
    public List<ShallowRuleSet> getSchedulableRuleSets();
    
    public List<ShallowRuleSet> getSchedulableRuleSets(Integer siteId);
    
    public List<ShallowRuleSet> getAllRuleSetsBySite(Integer siteId);
    
    /**
     * Marked deprecated, so each use triggers a compiler warning; it also declares the checked
     * EventRetrivalException.
     */
    @Deprecated
    public List<TreRuleSet> getRulesByEvent(String eventName) throws EventRetrivalException;
    
    @Deprecated
    public List<ShallowRuleSet> getShallowRuleSets(String packageName);
    
    public Collection<ShallowRuleSet> getRuleSetsAssociatedMsos(Integer msoId);
    
    public void deleteMsoReference(Integer msoId);
    
    public boolean isFieldUsedInRules(String fieldXPath);
    
    /**
     * Brings the text-search documents of rule sets whose document is older than the latest
     * version up to date, except for the given rule sets.
     */
    public void batchUpdateOutdatedRuleSet(Collection<Integer> excludeRuleSetId);
    
    /**
     * Takes the same exclusion collection as batchUpdateOutdatedRuleSet and returns the count as a
     * Long.
     */
    public Long getTextSearchOutdatedRuleSetCount(Collection<Integer> excludeRuleSetId);

}
