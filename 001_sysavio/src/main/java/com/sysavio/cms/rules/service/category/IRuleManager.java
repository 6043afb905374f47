package com.sysavio.cms.rules.service.category;

import com.sysavio.cms.rules.service.RuleDeleteException;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

/**
 * This is the local EJB view. Calls pass objects by reference, so a caller that changes a returned
 * rule set changes the same instance the manager handed out.
 */
@Local
public interface IRuleManager {
    
    public void saveRuleSet(TreRuleSet ruleSet);
    
    public void updateRuleSet(TreRuleSet ruleSet);
    
    public void deleteRuleSet(TreRuleSet ruleSet) throws RuleDeleteException;
    
    public void deleteRuleSet(int ruleSetId) throws RuleDeleteException;
    
    public void deleteRuleSets(List<Integer> ruleSetId) throws RuleDeleteException;
    
    public TreRuleSet getRuleSet(int id);
    
    public List<TreRuleSet> getRuleSets(List<Integer> ruleSetId);
    
    /**
     * The compiler binds a List argument to the List overload above. Only other Collection types
     * reach this method.
     */
    public List<TreRuleSet> getRuleSets(Collection<Integer> ruleSetUUID);
    
    public List<TreRuleSet> getRuleSetsByPackage(String packageName);
    
    public List<TreRuleSet> getRuleSetsByPackAndEvnt(String packageName, String eventName);
    
    public List<TreRuleSet> getGlobalRuleSetsByPackage(String packageName);
    
    public List<TreRuleSet> getGlobalRSByPackAndEvnt(String packageName, String eventName);
    
    public List<TreRuleSet> getRuleSetBySitePackage(Integer siteId, String packageName);
    
    public List<TreRuleSet> getRuleSetBySitePackageEvent(Integer siteId, String packageName,
            String eventName);
    
    public List<TreRuleSet> getRuleSetsByUuid(String uuid);
    
    /**
     * There are two distinct checked failures, and callers must handle both separately.
     */
    public void disassociateRuleSetsSite(List<Integer> ruleSetIds, Integer siteId) throws RuleSetsNotAssocWSiteExpception, RuleSetsAssocWJobExpception;
    
    /**
     * Unlike disassociateRuleSetsSite, this method declares no checked exceptions.
     */
    public void dissociateFromSite(Integer siteId);
    
    public List<ShallowRuleSet> getSchedulableRuleSets();
    
    public List<ShallowRuleSet> getSchedulableRuleSets(Integer siteId);
    
    public List<ShallowRuleSet> getAllRuleSetsBySite(Integer siteId);
    
    @Deprecated
    public List<TreRuleSet> getRulesByEvent(String eventName) throws EventRetrivalException;
    
    @Deprecated
    public List<ShallowRuleSet> getShallowRuleSets(String packageName);

}
