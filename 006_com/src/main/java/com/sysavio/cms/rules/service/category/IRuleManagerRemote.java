/*
 * Remote EJB contract for managing rule sets. It covers deleting, saving and enabling them, and
 * fetching them with or without schedules by id, package, event, site, uuid or name. It also
 * manages their links to sites and MSO references. Lookups return full TreRuleSet objects, lighter
 * ShallowRuleSet entries, or, for getRuleSetsByName, bare ids.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.cms.rules.service.RuleDeleteException;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Collection;
import java.util.List;

import javax.ejb.Remote;

@Remote
public interface IRuleManagerRemote {
    
    /**
     * Delete failures surface as the checked RuleDeleteException.
     */
    public abstract void deleteRuleSet(final int ruleSetId) throws RuleDeleteException;
    
    /**
     * Takes a list of ids and declares the same RuleDeleteException as the single-id delete.
     */
    public abstract void deleteRuleSets(List<Integer> ruleSetIds) throws RuleDeleteException;

    public abstract TreRuleSet getRuleSet(final int ruleSetId);
    
    public abstract TreRuleSet getRuleSetWithSchedule(int ruleSetId);

    public abstract List<TreRuleSet> getRuleSetsWithSchedule(List<Integer> ruleSetIds);

    public abstract List<TreRuleSet> getRuleSets(Collection<Integer> ruleSetIds);
 
    public abstract List<TreRuleSet> getRuleSetsByPackage(String packageName);

    public abstract List<TreRuleSet> getRuleSetsByPackageWithSchedule(String packageName);
    
    public abstract List<TreRuleSet> getRuleSetsByPackAndEvnt(String packageName, String event);
    
    public abstract List<TreRuleSet> getGlobalRuleSetsByPackage(String packageName);
    
    public abstract List<TreRuleSet> getGlobalRSByPackAndEvnt(String packageName, String event);
    
    public abstract List<TreRuleSet> getRuleSetBySitePackage(Integer siteId, String packageName);

	/**
	 * Unlike getRuleSetsByPackAndEvnt, which takes the event as a String, this site-scoped variant
	 * takes a TreEvent object.
	 */
	public abstract List<TreRuleSet> getRuleSetBySitePackageEvent(Integer siteId, String packageName, TreEvent event);

    /**
     * Returns a list, so callers must handle zero or several matches for one uuid.
     */
    public abstract List<TreRuleSet> getRuleSetsByUuid(String uuid);
    
    /**
     * Declares two checked exceptions, RuleSetsNotAssocWSiteExpception and
     * RuleSetsAssocWJobExpception, which callers must handle.
     */
    public abstract void disassociateRuleSetsSite(List<Integer> ruleSetIds, Integer siteId) throws RuleSetsNotAssocWSiteExpception, RuleSetsAssocWJobExpception;
    
    /**
     * Dissociates rule sets from the given site.
     */
    public abstract void dissociateFromSite(Integer siteId);
    
    public abstract List<ShallowRuleSet> getSchedulableRuleSets();
    
    public abstract List<ShallowRuleSet> getShallowRuleSetsByPackage(String pack);
    
    public abstract List<ShallowRuleSet> getSchedulableRuleSets(final Integer siteId);

    public abstract List<ShallowRuleSet> getAllRuleSetsBySite(Integer SiteId);

    /**
     * Deprecated; takes the event as a name string and declares the checked
     * EventRetrivalException.
     */
    @Deprecated
    public abstract List<TreRuleSet> getRulesByEvent(String event)
    	throws EventRetrivalException;

    @Deprecated
    public abstract List<ShallowRuleSet> getShallowRuleSets(String eventName);
    
    public abstract TreRuleSet saveRuleSet(TreRuleSet treRuleSet);
    
	/**
	 * Change the enabled/disabled status of RuleSets with the given IDs
	 */
	public abstract void setRuleSetsEnabled(List<Integer> ruleSetIds, boolean enabled);

	public abstract Collection<ShallowRuleSet> getRuleSetsAssociatedMsos(Integer msoId);
	
	public abstract void deleteMsoReference(Integer msoId);

	/**
	 * Returns ids, not rule sets, in a list, so several or none may match one name.
	 */
	public abstract List<Integer> getRuleSetsByName(String ruleSetName);

	public abstract void saveRuleSetOrder(TreRuleSet ruleSet);

	public abstract boolean isFieldUsedInRules(String fieldXPath);
}
