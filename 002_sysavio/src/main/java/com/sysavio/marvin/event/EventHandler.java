package com.sysavio.marvin.event;

import com.ericsson.cms.criteria.ret.RetTree;
import com.ericsson.cms.sites.core.ISiteManager;
import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.cms.rules.service.category.RuleExecutionException;
import com.sysavio.cms.rules.service.category.TreRuleSetCachable;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.engine.Evaluator;
import com.sysavio.marvin.engine.TitleExt;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * Entry point of rule engine.
 * 
 */
@Stateless
public class EventHandler implements IRuleExecutionHandler {

    private static final Logger logger = Logger.getLogger(EventHandler.class);

    private IRuleManager ruleManager;
    /**
     * Interface for the Sites bean
     */
    private ISiteManager siteManager;
    /**
     * Interface for the rule cache service
     */
    private IRuleManagerCache ruleCache;

    /**
     * No-argument constructor; looks up the services it needs
     */
    @SuppressWarnings("unused")
    public EventHandler() {
        // If the lookups fail, the services stay null and only an error is logged. Later calls
        // that need the rule manager or the cache then fail when used. Only a missing site manager
        // is handled, through siteLookup.
        try {
            this.ruleManager = InjectionUtil.injectInstance("cms/RuleManagerImpl/local",
                    IRuleManager.class);
            this.ruleCache = InjectionUtil.injectInstance("cms/RuleManagerCache/local",
                    IRuleManagerCache.class);
        } catch (Exception e) {
            siteManager = null;
            logger.error("Could locate rule manager service within rules component.", e);
        }
        // Needed to lookup site service
        try {
            // Without the site service every title is treated as having no site, so only global
            // rule sets apply.
            this.siteManager = InjectionUtil.injectInstance("cms/SiteManager/local", ISiteManager.class);
        } catch (Exception e) {
            siteManager = null;
            logger.error("Could locate site service within rules component.", e);
        }
    }

    /**
     * Constructor taking the services directly
     */
    public EventHandler(IRuleManager ruleManager, ISiteManager siteManager, IRuleManagerCache ruleCache) {
        this.ruleManager = ruleManager;
        this.siteManager = siteManager;
        this.ruleCache = ruleCache;
    }

    /**
     * This runs the PROCESSING package, restricted to rule sets enabled for the event. A null
     * event applies no restriction.
     */
    public RuleResults runRuler(Title title, TreEvent event) {

        logger.debug("Running rules for event: " + (event == null ? "null" : event.name()));

        TrePackage tp = new TrePackage();
        tp.setName("PROCESSING");

        return runRuler(title, event, tp);
    }

    @Override
    public RuleResults runRuler(Title title, List<Integer> ruleSetIds) {

        logger.debug("Running rule sets: " + (ruleSetIds == null ? "null" : ruleSetIds));

        // The ids go straight to the cache, so the rule sets are not limited to any one package.
        // The site comes from the title's association.
        Collection<TreRuleSetCachable> ruleSets = ruleCache.getRuleSets(ruleSetIds);

        // Lookup the site that is associated with this title
        DistributionSite s = siteLookup(title);

        return runRulerHelper(title, ruleSets, null, s, null);

    }

    public void testNormalization(Title title) {

        runRuler(title, new TrePackage("NORMALIZATION"));

    }

    /**
     * run normalization
     * 
     * @param title
     *            the title
     * @param refId
     *            the title reference id
     * 
     * 
     */
    public void testNormalization(Title title, String refId) {

	String packName = "NORMALIZATION";
	// Lookup the site that is associated with this title
        DistributionSite s = siteLookup(title);
        // This is normalization by title reference id. It has no event restriction and its results
        // are discarded.
        List<TreRuleSetCachable> setOfRuleSets = 
   		             ruleCache.getRuleSetsByPackage(packName);
   	// Get the RuleResults from each rule and loop through the actions
   	runRulerHelper(title, setOfRuleSets, refId, s, null);
   	
    }

    public void testNormalization(Title title, Integer ruleSetId) {
        testNormalization(title, ruleSetId, null, null);
    }
    /**
     * run normalization
     * 
     * @param title
     *            the title
     * @param ruleSetId
     *            the rule set id to target
     * @param refId
     *            the title reference id
     * 
     * 
     */
    public void testNormalization(Title title, Integer ruleSetId, String refId) {
        testNormalization(title, ruleSetId, null, refId);
    }

    /**
     * Calls the site based testNormalization
     * 
     * @param title
     *            the title
     * @param siteId
     *            the site id to filter on
     * 
     */
    public void testNormalizationTargeting(Title title, Integer siteId) {
        testNormalizationTargeting(title, siteId, null);
    }

    /**
     * This method is for rule site based testNormalization
     * 
     * @param title
     *            the title
     * @param siteId
     *          the site filter
     * @param refId
     *            the title reference id
     * 
     * @throws RuleExecutionException
     */
    public void testNormalizationTargeting(Title title, Integer siteId, String refId) {

        Collection<TreRuleSet> ruleSets =
                ruleManager.getRuleSetBySitePackageEvent(siteId, "NORMALIZATION", TreEvent.TARGETED);

        RuleResults results = new RuleResults(title);
        Evaluator e = new Evaluator();

        for (TreRuleSet rs : ruleSets) {

            try {

                TitleExt titleExt = buildTitleExt(rs.getRules(), title, refId);

                TitleFilter filter = rs.getFilter();

                // A filter with no root node becomes an empty tree, which is then evaluated the
                // same way as any other filter.
                RetTree filterTree =
                        filter.getRootNode() != null ? filter.getRootNode().getAsOptimizedTree() : new RetTree();
                if (siteId == null)
                    throw new IllegalArgumentException("You must provide a siteId");

                // The enabled check comes after the filter tree is built, so a disabled rule set
                // whose filter cannot be built still fails the run.
                if (!rs.getEnabled())
                    continue;

                if (e.evaluateTitleFilter(rs.getRuleSetId(), filterTree, titleExt, filter.getCriteriaMode())) {
                    // Site membership is checked against the Site objects' ids, so a match on the
                    // site or on its parent evaluates the rules. The RuleResults are built but
                    // never returned.
                    Site site = siteManager.getSite(siteId);
                    List<Integer> siteIds = new ArrayList<Integer>();
                    for (Site s : rs.getSites()) {
                        siteIds.add(s.getId());
                    }
                    // A site the site service does not know is not one of the rule set's sites.
                    if (site != null && siteValidForRule(site, siteIds)) {
                        e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                    }
                }

            } catch (Exception ex) {
                RuleExecutionException ex1 =
                        new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(),
                                ex);
                throw ex1;
            }

        }
    }

    public void testNormalization(Title title, Integer ruleSetId, Integer siteId) {
        testNormalization(title, ruleSetId, siteId, null);
    }

    /**
     * This method is to run normalization rules
     * 
     * @param title
     *            the title to process
     * @param ruleSetId
     *            the ruleSetId to run
     * @param siteId
     *            the site filter
     * @param refId
     *            the title reference id
     * 
     * @throws RuleExecutionException 
     */
    public void testNormalization(Title title, Integer ruleSetId, Integer siteId, String refId) {

        logger.debug("Running rule sets: " + (ruleSetId == null ? "null" : ruleSetId));

        // A null or unknown ruleSetId gives an IllegalArgumentException.
        TreRuleSetCachable rs = ruleCache.getRuleSet(ruleSetId);
        if (rs == null) {
            throw new IllegalArgumentException("The ruleSet id you provided is not valid. RuleSetId = " + ruleSetId);
        }

        testNormalization(title, rs, siteId, refId);

    }

    /**
     * The rule set must belong to the NORMALIZATION package, compared without case, or an
     * IllegalArgumentException is thrown. When siteId is null, or the site is not found, only
     * global rule sets are evaluated. Any failure during evaluation is rethrown as a
     * RuleExecutionException.
     */
    private void testNormalization(Title title, TreRuleSetCachable rs, Integer siteId, String refId) {

        TrePackage trePackage = rs.getTpackage();

        if (!"NORMALIZATION".equalsIgnoreCase(trePackage.getName()))
            throw new IllegalArgumentException(
                    "The ruleSet you provided is not a normalization rule set. It is a " + trePackage.getName());

        RuleResults results = new RuleResults(title);
        Evaluator e = new Evaluator();

        try {

            TitleExt titleExt = buildTitleExt(rs.getRules(), title, refId);

            if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                Site s = null;
                if (siteId != null) {
                    s = siteManager.getSite(siteId);
                }
                if ((s == null && rs.isGlobal()) || (s != null
                        && siteValidForRule(s, rs.getSites()))) {
                    e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                }
            }

        } catch (Exception ex) {
            RuleExecutionException ex1 =
                    new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);
            throw ex1;
        }

    }

    @Override
    public RuleResults runRuler(Title title, TrePackage tpackage) {
        long t0 = System.currentTimeMillis();

        String packName = tpackage.getName();
        // Lookup the site that is associated with this title
        DistributionSite s = siteLookup(title);

        // The package name is passed as given, while later checks compare names without case.
        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packName);

        // Get the RuleResults from each rule and loop through the actions
        RuleResults rs = runRulerHelper(title, setOfRuleSets, null, s, null);

        long t1 = System.currentTimeMillis();

        // Check to see if any rule set involved should e-mail on violation
        if (tpackage.getName().equalsIgnoreCase("VALIDATION")) {
            Map<Integer, Boolean> ruleSetEmailNotificationMap = rs.getRuleSetEmailNotifyMap();
            for (TreRuleSetCachable tre : setOfRuleSets) {
                TreRuleSet ruleSet = tre.getRuleSet();
                ruleSetEmailNotificationMap.put(ruleSet.getRuleSetId(), ruleSet.getIsEmailNotify());
            }
        }

        // Here t1 is taken before the email-flag loop, so that loop's cost is not counted.
        // tpackage was already dereferenced above, so the null check here never takes effect.
        logger.debug("********** " + "runRuler = " + (t1 - t0) + " ms type=" + (tpackage == null ? "null" : tpackage
                .getName()) + " titleID = " + title.getId() + " originalTitleId = " + title.getOriginalId());

        return rs;
    }

    public RuleResults runRuler(Title title, TreEvent event, TrePackage tpackage) {

        long t0 = System.currentTimeMillis();

        String packageName = tpackage.getName();

        // Lookup the site that is associated with this title
        DistributionSite s = siteLookup(title);

        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packageName);

        // Get the RuleResults from each rule and loop through the actions
        RuleResults rs = runRulerHelper(title, setOfRuleSets, null, s, event);

        long t1 = System.currentTimeMillis();

        logger.debug("********** " + "runRuler = " + (t1 - t0) + " ms type=" + (tpackage == null ? "null" : tpackage
                .getName()) + " titleID = " + title.getId() + " originalTitleId = " + title.getOriginalId());

        return rs;
    }

    public RuleResults runNationalizeRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("NORMALIZATION");

        return runRuler(title, tp);
    }

    public RuleResults runNationalizeRuler(Title title, TreEvent event) {

        TrePackage tp = new TrePackage();
        tp.setName("NORMALIZATION");

        return runRuler(title, event, tp);
    }

    /**
     * run normalization
     * 
     * @param title
     *            the title
     * @param event
     *            the type of event
     * @param refId
     *            the title reference id
     * 
     * @return rule results object
     */
    public RuleResults runNormalizeRule(Title title, TreEvent event, String refId) {

	// Each phase (site lookup, cache fetch, evaluation) is timed separately, and the total is t3 -
	// t0. For example, 5 + 10 + 40 gives 55 ms.
	long t0 = System.currentTimeMillis();
	
	String packageName = "NORMALIZATION";
        // Lookup the site that is associated with this title
	DistributionSite s = siteLookup(title);
	
	long t1 = System.currentTimeMillis();
	logger.debug("********** " + "runNormalizeRuleSiteLookup = " + (t1 - t0) + " ms titleID = " + 
		title.getId() + " originalTitleId = " + title.getOriginalId());
	
        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packageName);
        
	long t2 = System.currentTimeMillis();
	logger.debug("********** " + "runNormalizeRuleGetRuleSets = " + (t2 - t1) + " ms titleID = " +
		title.getId() + " originalTitleId = " + title.getOriginalId());
	
	// Get the RuleResults from each rule and loop through the actions
	RuleResults rs = runRulerHelper(title, setOfRuleSets, refId, s, event);
	
	long t3 = System.currentTimeMillis();
	logger.debug("********** " + "runNormalizeRuleRunRulerHelper = " + (t3 - t2) + " ms titleID = " + 
		title.getId() + " originalTitleId = " + title.getOriginalId());

	logger.debug("********** " + "runNormalizeRuleTotal = " + (t3 - t0) + " ms titleID = " + title.getId() +
		" originalTitleId = " + title.getOriginalId());

        return rs;
    }

    public RuleResults runProcessContentRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("PROCESSING");

        return runRuler(title, tp);
    }

    public RuleResults runValidateRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("VALIDATION");

        return runRuler(title, tp);
    }

    public RuleResults runTargetingRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("TARGETING");

        return runRuler(title, tp);
    }

    public RuleResults runPrioritizationRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("PRIORITIZATION");

        return runRuler(title, tp);
    }

    public Set<Integer> getTargetedSites(Title title) {
        RuleResults ruleResults = runTargetingRuler(title);

        return ruleResults.getSiteIds();
    }

    /**
     * Each rule set is wrapped uncached, so callers can run rule sets the cache does not hold.
     */
    public RuleResults runRuler(Title title, Collection<TreRuleSet> ruleSet) {
        List<TreRuleSetCachable> cachableRuleSets = new ArrayList<TreRuleSetCachable>();

        // Lookup the site that is associated with this title
        DistributionSite s = siteLookup(title);

        for (TreRuleSet rs : ruleSet) {
            cachableRuleSets.add(new TreRuleSetCachable(rs));
        }
        return runRulerHelper(title, cachableRuleSets, null, s, null);
    }

    /**
     * This method runs rule sets.
     * 
     * @param title
     *            the input title
     * @param ruleSet
     *            the rule sets to run
     * @param refId
     *            The reference id
     * @param site
     *            The site associated with this title
     * @param restrictRulesToEvent
     *            The restricted rules to event
     * 
     * @return The rule results
     */
    private RuleResults runRulerHelper(Title title, Collection<TreRuleSetCachable> ruleSet, String refId,
            DistributionSite site, TreEvent restrictRulesToEvent) {

        RuleResults results = new RuleResults(title);
        Evaluator e = new Evaluator();

        // Rule sets run in the order the collection yields them, and all of them write into the
        // one RuleResults. The first rule set that fails stops the loop and wraps its cause in a
        // RuleExecutionException naming that rule set's id, so the partial results are never
        // returned.
        for (TreRuleSetCachable rs : ruleSet) {

            try {

                // MSOOVERRIDE rule sets are rejected here instead of being skipped. Even an
                // MSOOVERRIDE set that is disabled or excluded by the event check fails the whole
                // run, because this test comes before those checks.
                if (rs.getTpackage().getName().equals("MSOOVERRIDE"))
                    throw new RuntimeException("This api doesn't support MSO Override rules.  Please use runMsoOverrideRuler.");

                // If the rule set is not enabled we do not want to run it. 
                // If restricRuleToEvent is not null we only want to run rule sets
                // that are enabled for the event we are restricting to
                if (!rs.isEnabled() || restrictRulesToEvent != null && !rs.getEvents().contains(restrictRulesToEvent))
                    continue;

                logRuleSetStart(rs, title);

                TrePackage trePackage = rs.getTpackage();

                // The package is recorded as run for every enabled rule set that gets this far,
                // even when its filter or site check later keeps its rules from being evaluated.
                results.addRuleTypeRun(trePackage);

                // Build the actions
                long t0 = System.currentTimeMillis();
                TitleExt titleExt = buildTitleExt(rs.getRules(), title, refId);
                long t1 = System.currentTimeMillis();
                logger.debug("********** " + "buildTitleExt = " + (t1 - t0) + " ms RuleName = " + rs.getRuleName() + " titleID = " + 
                	title.getId() + " originalTitleId = " + title.getOriginalId());
                
                // Evaluate if filter is satisfied
                if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                	
                	long t2 = System.currentTimeMillis();
                	logger.debug("********** " + "evaluateTitleFilter = " + (t2 - t1) + " ms RuleName = " + rs.getRuleName() + 
                		" titleID = " + title.getId() + " originalTitleId = " + title.getOriginalId());
                    
                    // If the package is TARGETING we need to get the sites
                    if ("TARGETING".equalsIgnoreCase(trePackage.getName())) {
                        Set<Integer> sites = rs.getSites();
                        results.getSiteIds().addAll(sites);
                    }
                    // If there is no affiliated distribution site, run the rule
                    // only if it is global.
                    // If there is an affiliated distribution site, run rule
                    // if the affiliated distribution site has either the geo
                    // site id or the logical site id in the ruleset
                    else if ((site == null && rs.isGlobal())
                            || (site != null && siteValidForRule(site, rs.getSites()))) {
                        e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                        
                        long t3 = System.currentTimeMillis();
                    	logger.debug("********** " + "evaluateRules = " + (t3 - t2) + " ms RuleName = " + 
                    		rs.getRuleName() + " titleID = " + title.getId() + " originalTitleId = " + 
                    		title.getOriginalId());
                    }
                }
                logRuleSetEnd(rs, title);

            } catch (Exception ex) {
                RuleExecutionException ex1 =
                        new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);
                throw ex1;
            }

        }

        return results;
    }

    /**
     * Logs info for the rule set if logging is enabled
     * 
     * @param rs
     */
    private void logRuleSetStart(TreRuleSetCachable rs, Title title) {
        if (logger.isDebugEnabled()) {
            String titleIdStr = (title.getId() != null ? title.getId().toString() : "NEW TITLE");
            logger.debug("Evaluating Rule Set Id: " + rs.getRuleSetId() + " Name = \"" + rs.getRuleName()
                    + "\" Enabled: titleId = " + titleIdStr);
        }

    }

    /**
     * Logs info for the rule set if logging is enabled
     * 
     * @param rs
     */
    private void logRuleSetEnd(TreRuleSetCachable rs, Title title) {
        if (logger.isDebugEnabled()) {
            String titleIdStr = (title.getId() != null ? title.getId().toString() : "NEW TITLE");
            logger.debug("Finished Evaluating Rule Set Id: " + rs.getRuleSetId() + " Name = \"" + rs.getRuleName()
                    + " titleId = " + titleIdStr);
        }

    }

    /**
     * Builds a TitleExt object for a particular title/rule combination
     * 
     * @return the title extension holding the actions of the rules
     */
    private TitleExt buildTitleExt(Collection<TreRule> rules, Title title, String refId) {
        // Build the action list from all rules of this rule set
        List<TreAction> actions = new ArrayList<TreAction>();
        if (rules != null) {
            for (TreRule rule : rules) {
                actions.addAll(rule.getActions());
            }
        }

        return new TitleExt(title, actions, refId);
    }

    /**
     * Checks to see if the distribution site or its parent site is part of the ruleset sites
     * 
     * @param site
     *            the site to check
     * @param rsIds
     *            the site ids of the rule set
     * @return true if the site or its parent is one of the rule set sites
     */
    private boolean siteValidForRule(Site site, Collection<Integer> rsIds) {

        Integer logicalSiteId = -1;
        if (site instanceof DistributionSite && ((DistributionSite) site).getParent() != null) {
            logicalSiteId = ((DistributionSite) site).getParent().getId();
        }

        for (Integer id : rsIds) {
            if (id.equals(logicalSiteId) || id.equals(site.getId())) {
                return true;
            }
        }

        return false;

    }

    /**
     * This method returns the distribution site associated with the title or null if it couldn't be found
     * 
     * @param t
     *            The title to find the distribution site for
     * @return The distribution site for this title (or null if it couldn't be found)
     */
    private DistributionSite siteLookup(Title t) {
        if (siteManager != null && t.getId() != null) {
            return siteManager.getAssociatedDistributionSite(t.getId());
        }
        return null;
    }

    /**
     * The title is cloned first, so the RuleResults and every action work on the copy. The
     * caller's title is left untouched by MSO override rules.
     */
    @Override
    public RuleResults runMsoOverrideRuler(Title title, int msoId) {
        // Clone title since we don't want MSO Override rules to affect the title
        title = title.clone();
        List<TreRuleSetCachable> ruleSet = ruleCache.getRuleSetsByPackage("MSOOVERRIDE");
        
        RuleResults results = new RuleResults(title);
        Evaluator e = new Evaluator();

        for (TreRuleSetCachable rs : ruleSet) {

            try {

                // If the rule set is not enabled or not for this MSO we do not want to run it
                if (!rs.isEnabled() || !rs.getMsos().contains(msoId))
                    continue;
                logRuleSetStart(rs, title);

                results.addRuleTypeRun(new TrePackage("MSOOVERRIDE"));

                // Build the actions
                TitleExt titleExt = buildTitleExt(rs.getRules(), title, null);

                // Evaluate if filter is satisfied
                if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                    e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                }

                logRuleSetEnd(rs, title);

            } catch (Exception ex) {
                RuleExecutionException ex1 =
                        new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);
                throw ex1;
            }

        }

        return results;
    }

    /**
     * This runs one rule set by id, with no check on whether it is enabled or which package it
     * belongs to, and without cloning the title. A rule set id the cache does not know leads to a
     * failure once rs is dereferenced.
     */
    @Override
    public RuleResults runMsoOverrideRulerTest(Title title, int ruleSetId) {
        TreRuleSetCachable rs = ruleCache.getRuleSet(ruleSetId);
        
        RuleResults results = new RuleResults(title);
        Evaluator e = new Evaluator();
        
        try {

            logRuleSetStart(rs, title);

            results.addRuleTypeRun(new TrePackage("MSOOVERRIDE"));

            // Build the actions
            TitleExt titleExt = buildTitleExt(rs.getRules(), title, null);

            // Evaluate if filter is satisfied
            if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
            }

            logRuleSetEnd(rs, title);
            return results;

        } catch (Exception ex) {
            RuleExecutionException ex1 =
                    new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);
            throw ex1;
        }

    }

    /**
     * The rule set is wrapped directly and not taken from the cache, but the NORMALIZATION package
     * check still applies.
     */
    public void testNormalization(Title title, TreRuleSet treRuleSet, Integer siteId) {

        TreRuleSetCachable rs = new TreRuleSetCachable(treRuleSet);

        testNormalization(title, rs, siteId, null);

    }

}
