package com.sysavio.marvin.engine;

import com.sysavio.cms.rules.service.RuleDeleteException;
import com.sysavio.cms.rules.service.category.RuleSetsAssocWJobExpception;
import com.sysavio.cms.rules.service.category.RuleSetsNotAssocWSiteExpception;
import com.sysavio.cms.rules.service.category.TreRuleSetCachable;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view of the rule set cache. Reads return cached TreRuleSetCachable entries, while
 * writes go through the cache so that later reads reflect them.
 */
@Local
public interface IRuleManagerCache {

    /**
     * Loads the cache.
     * @param atPackage Marvin package
     */
    void loadCache(TrePackage atPackage);

    /** Enable or disabled rule sets.
     * @param ruleSetIds -- Integer(s) List
     * @param enabled status -- either true or false
     */
    void setRuleSetsEnabled(List<Integer> ruleSetIds, boolean enabled);

    /**
     * Saves rule set and updates the cache with it.
     * @param ruleSet
     */
    void saveRuleSet(TreRuleSet ruleSet);

    /**
     * Dissociate any rule set/probe associated with the specified site
     * @param siteId the site id to dissociate with
     * */
    void dissociateFromSite(final Integer siteId);
    
    /**
     * Dissociate any rule set associated with the list of sites
     * @param ruleIds list of rule set ids
     * @param siteId the site to dissociate with
     * @throws RuleSetsNotAssocWSiteExpception if none of the rules was not associated with the site
     * @throws RuleSetsAssocWJobExpception if some rules were associated with the site
     */
    void disassociateRuleSetsSite(final List<Integer> ruleIds, final Integer siteId)
        throws RuleSetsNotAssocWSiteExpception, RuleSetsAssocWJobExpception;

    /**
     * Method return the cache list of TreRuleSet
     * @param tpackage package name
     * @return the list TreRuleSet of the package
     */
    List<TreRuleSetCachable> getRuleSetsByPackage(String tpackage);

    /**
     * Method return the cache list of TreRuleSet
     * @param ruleSetIds rule set ids to get
     * @return rule set collection
     */
    Collection<TreRuleSetCachable> getRuleSets(Collection<Integer> ruleSetIds);

    /**
     * Method return the cache of TreRuleSet by ID
     * @param ruleSetId
     * @return TreRuleSetCachable
     */
    public TreRuleSetCachable getRuleSet(Integer ruleSetId);

    /**
     * Deletes every listed rule set. Failure to delete any of them surfaces as
     * RuleDeleteException.
     */
    void deleteRuleSets(List<Integer> rulesetsIds) throws RuleDeleteException;

    /**
     * Method to delete rulesets.
     * @param ruleSetId the id of the ruleset to delete
     * @throws RuleDeleteException
     */
    void deleteRuleSet(int ruleSetId) throws RuleDeleteException;
}
