/*
 * Snapshot of a TreRuleSet prepared for caching. The constructor copies scalar fields and stores
 * each rule as a clone. It flattens the filter into an optimized RetTree and reduces sites and
 * MSOs to integer id sets. The source rule set is also kept as a reference. After construction,
 * only enabled, order, uuid and that reference have setters.
 */
package com.sysavio.cms.rules.service.category;

import com.ericsson.cms.criteria.ret.RetTree;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.sysavio.cms.titlefilter.CriteriaMode;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TreRuleSetCachable{
	
	/**
	 * These four fields are package-private, so classes in this package can read and write them
	 * directly.
	 */
	TrePackage tpack;
	Date updateDate;
	Integer order;
	boolean enabled;
	private Set<TreEvent> events;
	private Integer ruleSetId;
	private String ruleName;
	private RetTree filter;
	private List<TreRule> rules = new ArrayList<TreRule>();
	private Set<Integer> validSites;
	private Set<Integer> msos = new HashSet<>();
	private boolean global;
	private CriteriaMode critMode;
	private String uuid;
	private TreRuleSet ruleSet;
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public TreRuleSet getRuleSet() {
		return ruleSet;
	}

	public void setRuleSet(TreRuleSet ruleSet) {
		this.ruleSet = ruleSet;
	}

	public TreRuleSetCachable(TreRuleSet rs) {
		ruleSetId = rs.getRuleSetId();
		ruleSet = rs;
		enabled = rs.getEnabled();
		updateDate = rs.getUpdateDate();
		events = rs.getEvents();
		order = rs.getOrder_();
		ruleName = rs.getRuleName();
		// rs.getUuid() must be non-null or this throws NullPointerException.
		uuid = rs.getUuid().toString();
		// Each rule is stored as its clone, not the original object; a null rule list leaves rules
		// empty.
		if (rs.getRules() != null)
		    for (TreRule r : rs.getRules()) {
			getRules().add(r.clone());
		}
		// rs.getFilter() must be non-null. Without a root node, the filter becomes a fresh empty
		// RetTree instead of null.
		if (rs.getFilter().getRootNode() != null)
			filter = rs.getFilter().getRootNode().getAsOptimizedTree();
		else
			filter = new RetTree();

		global = rs.isRunOnGlobal();
		// validSites stays null when the rule set has no sites; getSites fills it lazily with an
		// empty set.
		if (!rs.getSites().isEmpty()) {
			validSites = new HashSet<Integer>();
			for (Site s : rs.getSites()) {
				validSites.add(s.getId());
			}
		}
		critMode = rs.getFilter().getCriteriaMode();
		tpack = rs.getTpackage();
		// Rule sets in the package named MSOOVERRIDE must be TreMsoOverrrideRuleSet instances; the
		// && keeps the cast from running for other packages. Each MSO id is narrowed to int, so a
		// long id of 42 becomes Integer 42.
		if(tpack.getName().equals("MSOOVERRIDE") && ((TreMsoOverrrideRuleSet) rs).getMsos() != null){
			for(MSO mso : ((TreMsoOverrrideRuleSet) rs).getMsos()){
				msos.add(new Integer(mso.getId().intValue()));
			}
		}
	}
	/**
	 * Never returns null, and the returned set is the live field, so changes to it change this
	 * object.
	 */
	public Set<Integer> getSites() {
		if (validSites == null)
			validSites = new HashSet<Integer>();
		return validSites;
	}
	public boolean isGlobal(){
		return global;
	}
	
	public Date getUpdateDate() {
		return updateDate;
	}

	public Integer getOrder() {
		return order;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public Set<TreEvent> getEvents() {
		return events;
	}

	public String getRuleName() {
		return ruleName;
	}

	public RetTree getFilter() {
		return filter;
	}
	
	public Integer getRuleSetId() {
		return ruleSetId;
	}
	
	public TrePackage getTpackage() {
		return tpack;
	}
	
    public List<TreRule> getRules() {
        return rules;
    }

    /**
     * True whenever filter is set, and the constructor assigns it on both branches.
     */
    public boolean filterHasCriter() {
		return filter != null;
	}
	
	public CriteriaMode getCriteriaMode() {
		return critMode;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Set<Integer> getMsos(){
		return msos;
	}
}
