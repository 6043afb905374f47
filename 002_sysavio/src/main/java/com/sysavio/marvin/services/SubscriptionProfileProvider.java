/*
 * Works out which metadata-enhancement subscription profiles apply to a title. It uses rule sets
 * in the "NORMALIZATION" package whose actions have a "fieldType" parameter equal to
 * "ENHANCEMENT". Each public lookup picks a list of rule sets (all enabled ones, one by id, or
 * those tied to an event) and passes it to getSubscriptionProfilesHelper. For each rule set the
 * helper checks the site, then the title filter, then each rule's conditions, and collects the
 * "sectionType" values of passing rules as profile ids. The two getAllRulesUsingThisProfile
 * overloads work the other way and list the rule sets that point at a given profile.
 */
package com.sysavio.marvin.services;

import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.ret.RetNode;
import com.ericsson.cms.criteria.ret.RetTree;
import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementField;
import com.ericsson.rules.fieldprovider.metadataenhancement.ISubscriptionProfile;
import com.ericsson.rules.fieldprovider.metadataenhancement.ISubscriptionProfileProvider;
import com.ericsson.rules.fieldprovider.metadataenhancement.RuleSetSubscriptionProfile;
import com.sysavio.cms.rules.service.category.RuleExecutionException;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.engine.Evaluator;
import com.sysavio.marvin.engine.EvaluatorResults;
import com.sysavio.marvin.engine.TitleExt;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Collection;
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
public class SubscriptionProfileProvider implements ISubscriptionProfileProvider{
	
    @PersistenceContext(unitName="rulesds")
    private EntityManager entityManager;
    
    @EJB
	private ISiteManager siteManager;

    @TransactionAttribute
	public Collection<Long> getSubscriptionProfiles(Title title) {
		// A null id makes getRuleSets return every enabled enhancement rule set, in rule-set
		// order.
		List<TreRuleSet> ruleSets = getRuleSets(null);
		return getSubscriptionProfilesHelper(ruleSets, title, null); // no site id; the site is looked up from the title.
	}
    
	@TransactionAttribute
	public Collection<Long> getSubscriptionProfilesByRuleSet(Title title, Integer ruleSetId) {
		// With an id, the rule set is returned even if it is disabled, since the enabled filter is
		// then left out of the query.
		List<TreRuleSet> ruleSets = getRuleSets(ruleSetId);
		return getSubscriptionProfilesHelper(ruleSets, title, null); // no site id; the site is looked up from the title.
	}
    
    private Collection<Long> getSubscriptionProfilesHelper(List<TreRuleSet> ruleSets, Title title, Integer siteId) {
    	// A Set, so a profile id produced by several rules or rule sets is returned once.
    	Set<Long> ids = new HashSet<Long>();

		Evaluator e = new Evaluator();
		for(TreRuleSet ruleSet : ruleSets){
			// The TitleExt carries every action of the rule set, not just those of the rule being
			// evaluated.
			TitleExt titleExt = buildTitleExt(ruleSet, title);
			try{
				// run rule set filter
				TitleFilter filter = ruleSet.getFilter();
				RetTree filterTree = filter.getRootNode()!=null ? 
						filter.getRootNode().getAsOptimizedTree() : new RetTree();

				// An explicit siteId takes priority over looking up the title's distribution site.
				Site s;
				if(siteId!=null){
					s = siteManager.getSite(siteId);
				}else{
					s = this.siteLookup(title);
				}

				// A rule set runs only when the title has no site and the rule set is flagged to
				// run on global, or when the title's site is among the rule set's sites. So a
				// site-less title skips non-global rule sets, and a title with a site never runs a
				// global-only rule set.
				if( (s == null && ruleSet.isRunOnGlobal()) || 
				   ((s != null) && siteValidForRule(s, ruleSet.getSites())) ) {
					if( e.evaluateTitleFilter(ruleSet.getRuleSetId(), filterTree, titleExt, filter.getCriteriaMode()) ){
						for(TreRule rule : ruleSet.getRules()){							

							Set<Long> idsFromRule = getIdsFromActions(rule);
							// Rules with no enhancement action are skipped before their conditions
							// are evaluated.
							if(idsFromRule.size()==0) continue;

							// evaluate the rule's conditions
							ExpNode expnode = ((TreStandardRule)rule).getConditions();
							
							// A rule with no conditions passes a null node to evaluateNode.
							RetNode node = null;
							if(expnode!=null){
								RetTree tree = expnode.getAsOptimizedTree();
								node = tree.getRoot();
							}
							EvaluatorResults evalResults = e.evaluateNode(node, titleExt);

						    if(evalResults.passed()){
								ids.addAll(idsFromRule);
							}
						}
					}
				}
			}
			catch (Exception ex){
				// Any failure, including site lookup and id parsing, is wrapped with the rule set
				// id and aborts the whole call, so ids already gathered from earlier rule sets are
				// not returned.
				RuleExecutionException rethrown = new RuleExecutionException("An error occured while try to run RuleSet: " + ruleSet.getRuleSetId(),ex);
				throw rethrown;
			}
		}
		return ids;
	}
    
    private Site siteLookup(Title t){
    	// figure out the site
    	if (siteManager != null && t.getId() != null){
    		return siteManager.getAssociatedDistributionSite(t.getId());
    	}
    	return null;
    }

    /**
     * Sites are compared by id, and a LogicalSite is searched recursively through its children.
     * Example: if the rule set lists logical site L with children A and B, a title in B matches
     * through the recursive call.
     */
    private boolean siteValidForRule(Site s, Collection<Site> rsSites){
    	// if the title is part of that site, but the sites selected for the rule include a Logical Site, and 
    	// the title site isn't a member of that Logical site, then don't run it.
    	for(Site rsSite : rsSites){
    		if(rsSite.getId().equals(s.getId())){
    			return true;
    		}
    		if(rsSite instanceof LogicalSite){
    			if(siteValidForRule(s,rsSite.getSiteChildren())){
    				return true;
    			}
    		}
    	}
    	return false;
    }

	/**
	 * Within one action, the last "fieldType" and the last "sectionType" parameters win. An action
	 * with fieldType=ENHANCEMENT and sectionType=12 adds 12. An enhancement action without a
	 * sectionType parses "" and throws NumberFormatException.
	 */
	private Set<Long> getIdsFromActions(TreRule rule) {
		Set<Long> idsFromRule = new HashSet<Long>();
		for(TreAction a : rule.getActions()){
			String sectionType ="";
			boolean isMetaDataEnhancement = false;
			for(TreActionParameterValue param : a.getParams()){
				if(param.getName().equals("fieldType")){
					isMetaDataEnhancement = param.getValue().equals("ENHANCEMENT");
				}
				if(param.getName().equals("sectionType")){
					sectionType = param.getValue();
				}
			}
			if(isMetaDataEnhancement){
				idsFromRule.add(Long.parseLong(sectionType) );
			}
		}
		return idsFromRule;
	}

	private TitleExt buildTitleExt(TreRuleSet rs, Title title) {
		List<TreAction> actions = new ArrayList<TreAction>();
		// A rule set with null rules gets an empty action list instead of failing.
		if(rs.getRules()!=null){
			for(TreRule rule : rs.getRules()){
				actions.addAll(rule.getActions());
			}
		}
		return new TitleExt(title, actions, null);
	}
	

	public List<TreRuleSet> getRuleSets(Integer ruleSetId) {
		// There is no DISTINCT, so a rule set with several enhancement parameters appears once per
		// joined row. The helper then evaluates it again each time, but the id Set absorbs the
		// repeated ids.
		StringBuffer queryString = new StringBuffer("SELECT " +
				"tr " +
				"FROM\t " +
				"TrePackage p JOIN\t " +
				"p.ruleSets tr JOIN  " +
				"tr.rules r join  " +
				"r.actions a join  " +
				"a.params fieldType " +			
				"WHERE p.name = 'NORMALIZATION' and ");
		if(ruleSetId!=null){
			queryString.append("tr.ruleSetId = :ruleSetId ");
		}
		else{
			queryString.append("tr.enabled = true ");
		}
		
		queryString.append("and " +
				"  fieldType.name = 'fieldType' and " +
				"  fieldType.value = 'ENHANCEMENT' " +
				"order by tr.order_");
				
		Query query = entityManager.createQuery(queryString.toString());
			
		if(ruleSetId!=null){
			query.setParameter("ruleSetId", ruleSetId);
		}
        List<TreRuleSet> result = query.getResultList();
		return result;
	}
    
    @TransactionAttribute
    public Collection<RuleSetSubscriptionProfile> getAllRulesUsingThisProfile(Long subscriptionProfileId){
		// GROUP BY gives one row for each pair of rule set and xpath value, even when several
		// actions or rules repeat the same field. Parameter values are stored as strings, so the
		// profile id is bound through toString at 549.
		String queryString = "SELECT tr.ruleSetId, tr.ruleName, p.name, field.value  " +
    			"FROM\t " +
    			"TrePackage p JOIN\t " +
    			"p.ruleSets tr JOIN  " +
    			"tr.rules r join  " +
    			"r.actions a join  " +
    			"a.params fieldType join  " +
    			"a.params profile join  " + 
    			"a.params field " +
    			"WHERE p.name = 'NORMALIZATION' and " +
    			"  fieldType.name = 'fieldType' and " +
    			"  fieldType.value = 'ENHANCEMENT' and " +
    			"  profile.name = 'sectionType' and " +
    			"  profile.value = :profileId and " + 
    			"  field.name = 'xpath' " +
    			"group by tr.ruleSetId, tr.ruleName, p.name, field.value "+
                "order by tr.ruleSetId";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("profileId", subscriptionProfileId.toString());
        @SuppressWarnings("unchecked")
        List<Object[]> queryResult = query.getResultList();
        List<RuleSetSubscriptionProfile> result = new ArrayList<RuleSetSubscriptionProfile>();
        // This merge relies on the ORDER BY ruleSetId, which puts all rows of one rule set next to
        // each other. For example, rows for (5,"a"), (5,"b") and (8,"c") give two entries: 5 with
        // [a, b] and 8 with [c].
        RuleSetSubscriptionProfile currentRuleSet = null;
        for(Object[] row : queryResult){
        	// The cast requires ruleSetId to map to Integer; the == at 557 is then a primitive int
        	// comparison.
        	int rsId = (Integer)row[0];
        	String fieldIndentifier = row[3].toString();
        	if(currentRuleSet!=null && currentRuleSet.getRuleSetId() == rsId){
        		currentRuleSet.getFieldIdentifiers().add(fieldIndentifier);
        		continue;
        	}
        	else{
        		String ruleName = row[1].toString();
        		String packageName = row[2].toString();
        		List<String> fieldIdentifiers = new ArrayList<String>();
        		fieldIdentifiers.add(fieldIndentifier);
        		currentRuleSet = new RuleSetSubscriptionProfile(rsId, ruleName, packageName, subscriptionProfileId, fieldIdentifiers);	
        		result.add(currentRuleSet);
        	}
        	
        }
        return result;
	}
    
    @TransactionAttribute
    public Collection<ShallowRuleSet> getAllRulesUsingThisProfile(ISubscriptionProfile subscriptionProfile){
		String subscriptionProfileId = subscriptionProfile.getId().toString();
		List<String> fields = new ArrayList<String>();
    	for(IMetadataEnhancementField field : subscriptionProfile.getFields()){
    		fields.add(field.getFieldIdentifier());
    	}
    	// The SELECT NEW constructor expression builds ShallowRuleSet objects directly. The ORDER
    	// BY uses max(tr.order_) because order_ is not in the GROUP BY. Only rule sets whose xpath
    	// values are among the profile's field identifiers match.
    	String queryString =   "SELECT new com.sysavio.marvin.udt.ShallowRuleSet(tr.ruleSetId, tr.ruleName, p.name) " +
    			"FROM\t " +
    			"TrePackage p JOIN\t " +
    			"p.ruleSets tr JOIN  " +
    			"tr.rules r join  " +
    			"r.actions a join  " +
    			"a.params fieldType join  " +
    			"a.params profile join  " + 
    			"a.params field " +
    			"WHERE p.name = 'NORMALIZATION' and " +
    			"  fieldType.name = 'fieldType' and " +
    			"  fieldType.value = 'ENHANCEMENT' and " +
                "  profile.name = 'sectionType' and " +
                "  profile.value = :profileId and " +
    			"  field.name = 'xpath' and " +
    			"  field.value in (:fields) " +
    			"group by tr.ruleSetId, tr.ruleName, p.name order by max(tr.order_)";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("profileId", subscriptionProfileId);
        query.setParameter("fields", fields);
        @SuppressWarnings("unchecked")
        List<ShallowRuleSet> result = query.getResultList();
        return result;
    }
    
	@TransactionAttribute
	public Collection<Long> getSubscriptionProfiles(Title title, TreEvent event) {
		// A null event falls back to all enabled enhancement rule sets, the same choice
		// getSubscriptionProfiles(Title) makes.
		List<TreRuleSet> ruleSets = event == null ? getRuleSets(null) : this.getRuleSetByEvent(event);
		return getSubscriptionProfilesHelper(ruleSets, title, null); // no site id; the site is looked up from the title.
	}
	
	@TransactionAttribute
	public Collection<Long> getSubscriptionProfilesBySite(Title title, Integer siteId) {
		// The site variant always uses rule sets tied to the TARGETED event; a null siteId falls
		// back to looking up the title's site.
		List<TreRuleSet> ruleSets = this.getRuleSetByEvent(TreEvent.TARGETED);
		return getSubscriptionProfilesHelper(ruleSets, title, siteId);
	}

	public List<TreRuleSet> getRuleSetByEvent(TreEvent event) {
		// Same selection as getRuleSets with a null id, plus a join on the rule set's events
		// matched by the enum name. Like getRuleSets it has no DISTINCT, so a rule set can repeat.
		String queryStr =   
		           "SELECT " +
			        "tr " +
			        "FROM\t " +
			        "TrePackage p JOIN\t " +
			        "p.ruleSets tr JOIN\t " +
			        "tr.eventsHibernate e JOIN  " +
			        "tr.rules r join  " +
			        "r.actions a join  " +
			        "a.params fieldType " +			
			        "WHERE p.name = 'NORMALIZATION' and " +
			        "  e.name = :eventName and "+
			        "  tr.enabled = true and "+
			        "  fieldType.name = 'fieldType' and "+
			        "  fieldType.value = 'ENHANCEMENT' "+				
			        "order by tr.order_";
		
		Query query = entityManager.createQuery(queryStr);
		query.setParameter("eventName", event.name());
		List<TreRuleSet> ruleSets = query.getResultList();
		return ruleSets;
	}
}
