/*
 * Serves MSO override previews: it loads a title by its site title id, hands it to the rule
 * execution handler, and returns the normalization changes that run produced. Rule sets are listed
 * from the rule manager's MSOOVERRIDE package. The MSOs shown for a preview come either from a
 * chosen rule set or from the MSO manager for the title.
 */
package com.sysavio.marvin.engine.msopreview;

import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.ericsson.cms.sites.core.mediapath.IMSOManager;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.msopreview.IMsoOverridePreviewFacade;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;

@Stateless
public class MsoOverridePreviewFacade implements IMsoOverridePreviewFacade {

	@EJB
	private IRuleManager ruleManager;
	
	@EJB
	private IRuleExecutionHandler execHandler;
	
	@EJB
	private ITitleManager titleManager;
	
	@EJB
	private IMSOManager msoManager;

	public MsoOverridePreviewFacade() {
	}
	
	/**
	 * Lets the facade be built outside the container, with the rule, title and MSO managers
	 * supplied directly.
	 */
	public MsoOverridePreviewFacade(IRuleManager ruleManager, ITitleManager titleManager, IMSOManager msoManager) {
		this.ruleManager = ruleManager;
		this.titleManager = titleManager;
		this.msoManager = msoManager;
	}
	
	@Override
	public List<ShallowRuleSet> getMsoOverrideRuleSets() {
		return ruleManager.getShallowRuleSetsByPackage("MSOOVERRIDE");
	}

	@TransactionAttribute
	@Override
	public List<NormalizationActionChange> runSingleMsoRuleSet(long siteTitleId, int ruleSetId, int msoId) {

		Title title = titleManager.get(siteTitleId);	

		// Runs the one chosen rule set against the title through the handler's test entry point;
		// only the resulting change list is returned.
		RuleResults results = execHandler.runMsoOverrideRulerTest(title, ruleSetId);
		
		return results.getChanges();
	}

	@TransactionAttribute
	@Override
	public List<NormalizationActionChange> runAllMsoRuleSets(long siteTitleId, int msoId) {
		Title title = titleManager.get(siteTitleId);	

		// Here the MSO id, not a rule set id, selects what runs: the handler applies the MSO
		// override rules for that MSO to the title.
		RuleResults results = execHandler.runMsoOverrideRuler(title, msoId);
		
		return results.getChanges();
	}
	
	@TransactionAttribute
	@Override
	public List<MSO> getMsos(Long siteTitleId, Integer ruleSetId) {
		
		// A given rule set id takes precedence over the title. That rule set must be a
		// TreMsoOverrrideRuleSet or the cast throws ClassCastException, and its MSO set is copied
		// into a new list in the set's iteration order.
		if (ruleSetId != null) {
			Set<MSO> msos  = ((TreMsoOverrrideRuleSet)ruleManager.getRuleSet(ruleSetId)).getMsos();
			List<MSO> result = new ArrayList<MSO>(msos.size());
			for (MSO mso: msos) {
				result.add(mso);
			}
			return result;
		}
		
		// With no rule set id, the MSOs linked to the site title are returned.
		return msoManager.getMSOsForSiteTitle(siteTitleId);
	}
	

}
