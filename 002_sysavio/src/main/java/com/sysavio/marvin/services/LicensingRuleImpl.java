/*
 * Links licenses to rule sets. A rule set counts as assigned to a license when one of its rules
 * has an action whose parameter "licenseId" holds that license id as a string. getRuleSet does
 * this lookup for both the read and the delete methods. identifyLicenses instead runs the
 * "LICENSING" package against a title and returns the license ids it produces.
 * getAllAssigendLicences collects every licenseId value held by any action.
 */
package com.sysavio.marvin.services;

import com.ericsson.rules.contract.ILicensingRule;
import com.ericsson.rules.contract.LicensingRule;
import com.sysavio.cms.portal.util.transaction.TransactionalRegister;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class LicensingRuleImpl implements ILicensingRule {
	@EJB
	private IRuleExecutionHandler eventHandler;
	@EJB
	private ITitleManager titleManager;
	@EJB
	private IRuleManagerCache ruleCache;
	@PersistenceContext(unitName = "rulesds")
	private EntityManager entityManager;
	
	@TransactionAttribute
    public LicensingRule getLicensingRule(long licenseId){
    	TreRuleSet ruleSet = getRuleSet(licenseId);
    	// Null covers both no matching rule set and more than one match (see getRuleSet).
    	if(ruleSet == null) return null;
    	else return new LicensingRule(ruleSet.getRuleSetId(), ruleSet.getRuleName(), ruleSet.getEnabled(), ruleSet.getUpdateDate());
    }
    
    public List<Long> identifyLicenses(long titleId){
    	Title title = titleManager.get(titleId);
    	// The title is fetched first and then evaluated against the "LICENSING" package alone; the
    	// returned ids come from the rule results, not from the licenseId parameters queried
    	// elsewhere in this class.
    	RuleResults result = eventHandler.runRuler(title, new TrePackage("LICENSING"));
    	return result.getLicenseIds();
    }

    
	@TransactionAttribute
	public boolean deleteAssignedLicensingRule(long licenseId) {
    	TreRuleSet ruleSet = getRuleSet(licenseId);
    	if(ruleSet!=null){
    		TrePackage tpack = ruleSet.getTpackage();
    		// Detaches the rule set from its package, removes it, and takes it out of the rule cache
    		// once the removal is committed.
    		tpack.getRuleSets().remove(ruleSet);
    		entityManager.remove(ruleSet);
    		TransactionalRegister.getInstance().registerCommitCallback(t -> ruleCache.updateCache(ruleSet, true));
    	}
    	// True only when a rule set was found and scheduled for removal.
    	return ruleSet != null;
	}
	
	
	private TreRuleSet getRuleSet(long licenseId){
        // DISTINCT is needed because the joins through rules, actions and parameters would
        // otherwise return the same rule set once for each matching parameter. For example, two
        // rules in one set that both carry licenseId 7 still give one row.
        final String queryString = "SELECT DISTINCT rs FROM" +
                "\tTreRuleSet rs JOIN\trs.rules r JOIN\tr.actions a JOIN\ta.params apv WHERE apv.name = :name AND\tapv.value = :value";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("name", "licenseId");
        query.setParameter("value", String.valueOf(licenseId));
        List<TreRuleSet> result = query.getResultList();
        // Exactly one match is required. If two different rule sets carry the same licenseId, the
        // result is null, so that license reads as unassigned and deleteAssignedLicensingRule
        // returns false.
        if(result.size()==1){
        	return result.get(0);
        }
        else {
        	return null;
        }

	}


	public Set<Long> getAllAssigendLicences() {
        final String queryString = "SELECT apv.value FROM"+			
				"\tTreActionParameterValue apv WHERE apv.name = :name ";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("name", "licenseId");
        List<String> result = query.getResultList();
        // The query has no DISTINCT, so a license id held by several actions shows up more than
        // once and is collapsed by the HashSet. A value that is not numeric makes Long.valueOf
        // throw NumberFormatException.
        HashSet<Long> licIds = new HashSet<Long>(result.size());
        for(String str : result){
			licIds.add(Long.valueOf(str));
		}
		return licIds;
	}
    



}
