/*
 * Contract for a cache of rule sets in their cachable form. It is filled wholesale by load or per
 * package by loadCache, changed through updateCache, and queried by package, id or uuid.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Collection;
import java.util.List;

public interface IRuleManagerCache {

    public abstract void load();
    
    public abstract void loadCache(String packName);
    
    public abstract void updateCache(TreRuleSet ruleSet, boolean isAdd);
    
    public abstract List<TreRuleSetCachable> getRuleSetsByPackage(String packageName);

    public abstract Collection<TreRuleSetCachable> getRuleSets(Collection<Integer> ruleSetIds);

    public abstract TreRuleSetCachable getRuleSet(Integer ruleSetId);
    
    public abstract TreRuleSetCachable getRuleSet(String uuid);

	public abstract Integer getPackageRuleSetCount(String packageName);

}
