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

import org.apache.log4j.Logger;

/**
 * RuleExecutionHandler is the implementation class for IRuleExecutionHandler
 * 
 */
public class RuleExecutionHandler implements IRuleExecutionHandler {

    /**
     * The application logger instance
     */
    private static final Logger logger = Logger.getLogger(RuleExecutionHandler.class);

    /**
     * Handle to the rule manager service.
     */
    private IRuleManager ruleManager;

    /**
     * Handle to the site manager service.
     */
    private ISiteManager siteManager;
    
    /**
     * Handle to the cache of rules
     */
    private IRuleManagerCache ruleCache;

    /**
     * Initializes the handles to the rule manager, rule cache and site manager services
     */
    public RuleExecutionHandler() {

        // Rule manager and cache share one try, so a failure leaves both null and every later
        // cache call will throw.
        try {

            ruleManager = InjectionUtil.injectInstance("cms/RuleManagerImpl/local", IRuleManager.class);
            ruleCache = InjectionUtil.injectInstance("cms/RuleManagerCache/local", IRuleManagerCache.class);
        } catch (Exception e) {

            // Clears siteManager here even though it is set only by the next block, which
            // overwrites it either way.
            siteManager = null;
            logger.error("Could not locate rule manager service within rules component.", e);
        }

        try {

            // A failure here leaves siteManager null; siteLookup then returns null, so only global
            // rule sets run their rules.
            siteManager = InjectionUtil.injectInstance("cms/SiteManager/local", ISiteManager.class);
        } catch (Exception e) {

            siteManager = null;
            logger.error("Could not locate site service within rules component.", e);
        }
    }

    public RuleResults runRuler(Title title, TreEvent event) {

        // Defaults to the PROCESSING package; only rule sets in that package whose events include
        // this event are run.
        logger.debug("Running rules for event: " + (event == null ? "null" : event.name()));
        TrePackage tp = new TrePackage();
        tp.setName("PROCESSING");
        return runRuler(title, event, tp);
    }

    @Override
    public RuleResults runRuler(Title title, List<Integer> ruleSetIds) {
        logger.debug("Running rule sets: " + (ruleSetIds == null ? "null" : ruleSetIds));
        
        // we need to load the rule sets by id because we don't know what packages the ruleSetIds are for
        Collection<TreRuleSetCachable> ruleSets = ruleCache.getRuleSets(ruleSetIds);
        
        // we need to lookup the site to pass into runRulerHelper
        
        DistributionSite s = siteLookup(title);
        // No event restriction and no refId, so every enabled rule set in the list is considered.
        return runRulerHelper(title, ruleSets, null, s, null);
    }
    
    /**
     * Run the normalization rules against the title.
     *
     *
     * @param title
     * @throws RuleExecutionException
     */
    public void testNormalization(Title title) {
        // Delegates to runRuler, so the results are built and then dropped.
        runRuler(title, new TrePackage("NORMALIZATION"));
    }

    /**
     * This method runs all normalization rule sets against the title, using the site associated with the title.
     * 
     * @param title
     * @param refId
     */
    public void testNormalization(Title title, String refId) {
        String packName = "NORMALIZATION";
        
        // Lookup the site
        DistributionSite s = siteLookup(title);
        
        // Runs every normalization rule set in the cache, with the title's associated site
        // deciding which non-global sets apply.
        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packName);
        runRulerHelper(title, setOfRuleSets, refId, s, null);
    }

    public void testNormalization(Title title, Integer ruleSetId) {
        
        testNormalization(title, ruleSetId, null, null);
    }

    public void testNormalization(Title title, Integer ruleSetId, String refId) {
        
        testNormalization(title, ruleSetId, null, refId);
    }

    /**
     * Test the normalization for all ruleSets that are using the targeting event. 
     * 
     * @param title
     * @param siteId
     * @throws RuleExecutionException 
     */
    public void testNormalizationTargeting(Title title, Integer siteId) {
        testNormalizationTargeting(title, siteId, null);
    }

    /**
     * Rule sets are read from the rule manager rather than the cache, so uncommitted cache state
     * is not used here.
     */
    public void testNormalizationTargeting(Title title, Integer siteId, String refId) {
        // get everything from the db that is a targeting event normalization rule set
        Collection<TreRuleSet> ruleSets = ruleManager.getRuleSetBySitePackageEvent(siteId, "NORMALIZATION", TreEvent.TARGETED);

        // The results are never returned, so the run only shows whether evaluation throws.
        RuleResults results = new RuleResults(title);

        Evaluator e = new Evaluator();

        for (TreRuleSet rs : ruleSets) {
            try {

                // Execute rules for targeting only if the rules were scoped to the specifed site (an emulation)
                TitleExt titleExt = buildTitleExt(rs.getRules(), title, refId);
                
                TitleFilter filter = rs.getFilter();
                
                // A rule set with no filter root gets an empty tree, which the evaluator is given
                // instead of null.
                RetTree filterTree = filter.getRootNode() != null ? filter.getRootNode().getAsOptimizedTree() : new RetTree();
                
                // This is checked inside the loop, so an empty rule set list means a null siteId
                // passes without error.
                if (siteId == null) {
                    throw new IllegalArgumentException("You must provide a siteId");
                }

                // Disabled rule sets are skipped only after their TitleExt and filter tree have
                // been built.
                if (rs.getEnabled() && e.evaluateTitleFilter(rs.getRuleSetId(), filterTree, titleExt, filter.getCriteriaMode())) {

                    Site site = siteManager.getSite(siteId);
                    List<Integer> siteIds = new ArrayList<Integer>();
                    
                    // Site ids are copied from the rule set's Site entities because
                    // siteValidForRule compares ids.
                    for (Site s : rs.getSites()) {
                        siteIds.add(s.getId());
                    }

                    // check whether the site or its parent is one of the rule set's sites
                    if (siteValidForRule(site, siteIds)) {
                        e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                    }
                }

            } catch (Exception ex) {
                // Wrap the exception with one that's useful for this layer.

                RuleExecutionException ex1 = new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);

                // Any failure, including the missing siteId, ends the loop, so later rule sets are
                // not run.
                throw ex1;
            }
        }
    }

    public void testNormalization(Title title, Integer ruleSetId, Integer siteId) {
        
        testNormalization(title, ruleSetId, siteId, null);
    }
    
    
    /**
     * This method can be used in lieu of testNormalization(Title, int) IF the changes are not committed to
     * the database.
     * 
     * @param title
     * @param treRuleSet
     * @throws RuleExecutionException 
     */
    public void testNormalization(Title title, TreRuleSet treRuleSet, Integer siteId) {
        // Wraps an unsaved rule set so it can go through the same checks as one taken from the
        // cache.
        TreRuleSetCachable rs = new TreRuleSetCachable(treRuleSet);
        testNormalization(title, rs, siteId, null);
    }

    
    /**
     * Retrieves the RuleSet from the cache and calls the private testNormalization method to
     * evaluate the title against the rules.
     * The normalization test can either be global or targeted to a site.
     * 
     * @param title
     * @param ruleSetId
     * @param siteId
     * 
     */
    public void testNormalization(Title title, Integer ruleSetId, Integer siteId, String refId) {
        
        logger.debug("Running rule sets: " + (ruleSetId == null ? "null" : ruleSetId));
        
        // A null ruleSetId is passed on to the cache; a miss is reported by the check below.
        TreRuleSetCachable rs = ruleCache.getRuleSet(ruleSetId);
       
        if (rs == null) {
            throw new IllegalArgumentException("The ruleSet id you provided is not valid. RuleSetId = " + ruleSetId);
        }
        testNormalization(title, rs, siteId, refId);
    }
        
    private void testNormalization(Title title, TreRuleSetCachable rs, Integer siteId, String refId) {
        TrePackage trePackage = rs.getTpackage();
                
        // The test is case-insensitive, so "normalization" is accepted too.
        if (!"NORMALIZATION".equalsIgnoreCase(trePackage.getName())) {
            throw new IllegalArgumentException("The ruleSet you provided is not a normalization rule set. "
                    + "It is a " + trePackage.getName());
        }
        
        RuleResults results = new RuleResults(title);

        Evaluator e = new Evaluator();

        try {
            TitleExt titleExt = buildTitleExt(rs.getRules(), title, refId);
            // The filter is evaluated before the site is checked, so a failing filter never looks
            // up the site.
            if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode()) ) {

                Site s = null;
                if (siteId != null) {
                    s = siteManager.getSite(siteId);
                }

                // With no site, only global rule sets run; with a site, it or its parent must be
                // among the rule set's sites. A siteId that resolves to no site is treated as no
                // site.
                if ((s == null && rs.isGlobal()) || ((s != null && siteValidForRule(s, rs.getSites())))) {
                    e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                }
            }

        } catch (Exception ex) {
            // Wrap the exception with one that's useful for this layer.

            RuleExecutionException ex1 = new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);

            // The IllegalArgumentException thrown above, before the try, is not wrapped.
            throw ex1;
        }
    }
    
    
    /**
     * This method retrieves the site based on the title and calls the runRulerHelper method
     * to evaluate the title/rules.
     * 
     * @param title
     * @param tpackage
     * @return
     * @throws RuleExecutionException 
     */
    @Override
    public RuleResults runRuler(Title title, TrePackage tpackage) {

        long t0 = System.currentTimeMillis();
        // tpackage is dereferenced here, so the null checks in the log lines below can never be
        // true.
        String packName = tpackage.getName();        
        
        // Lookup the site
        DistributionSite s = siteLookup(title);     
        
        long t1 = System.currentTimeMillis();    
        logger.debug("Time taken to siteLookup - time:" + (t1-t0) + "   : type=" + (tpackage == null ? "null" : tpackage.getName())
            + " titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());       
                
        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packName);

        long t2 = System.currentTimeMillis();

        logger.debug("Time taken to getRuleSetsByPackage - time:" + (t2-t1) + "   : type=" + (tpackage == null ? "null" : tpackage.getName() )
            + " titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());

        RuleResults rs = runRulerHelper(title, setOfRuleSets, null, s, null);

        long t3 = System.currentTimeMillis();

        logger.debug("Time taken to runRulerHelper - time:" + (t3-t2) + "   : type=" + (tpackage == null ? "null" : tpackage.getName() )
            + " titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());
        
        // For VALIDATION, each rule set's email flag is recorded in the results, including sets
        // that were disabled or whose filter did not match.
        if (tpackage.getName().equalsIgnoreCase("VALIDATION")) {
            Map<Integer, Boolean>ruleSetEmailNotificationMap = rs.getRuleSetEmailNotifyMap();
            
            for (TreRuleSetCachable tre : setOfRuleSets) {
                TreRuleSet ruleSet = tre.getRuleSet();
                ruleSetEmailNotificationMap.put(ruleSet.getRuleSetId(), ruleSet.getIsEmailNotify());
            }
        }
        
        return rs;
    }

    /**
     * Call run ruler for given Tre package.
     *
     * @param title
     * @return
     * @throws RuleExecutionException
     */
    public RuleResults runRuler(Title title, TreEvent event, TrePackage tpackage) {

        long t0 = System.currentTimeMillis();

        String packageName = tpackage.getName();

        // Lookup the site
        DistributionSite s = siteLookup(title);

        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packageName);

        // Only rule sets whose events include this event are evaluated; a null event removes that
        // restriction.
        RuleResults rs = runRulerHelper(title, setOfRuleSets, null, s, event);
        
        long t1 = System.currentTimeMillis();

        logger.debug("********** runRuler = " + (t1 - t0) + " ms type=" + (tpackage == null ? "null" : tpackage.getName())
            + " titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());

        return rs;
    }

    /**
     * @param title
     * @throws RuleExecutionException
     */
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
     * @param title
     * @throws RuleExecutionException
     */
    public RuleResults runNormalizeRule(Title title, TreEvent event, String refId) {

        long t0 = System.currentTimeMillis();

        String packageName = "NORMALIZATION";
        
        // Lookup the site
        DistributionSite s = siteLookup(title);
        
        long t1 = System.currentTimeMillis();
        
        logger.debug("********** runNormalizeRuleSiteLookup = " + (t1 - t0) + " ms titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());
        
        List<TreRuleSetCachable> setOfRuleSets = ruleCache.getRuleSetsByPackage(packageName);
        long t2 = System.currentTimeMillis();
        
        logger.debug("********** runNormalizeRuleGetRuleSets = " + (t2 - t1) + " ms titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());
        // refId is passed into each TitleExt so the rules can refer to it.
        RuleResults rs = runRulerHelper(title, setOfRuleSets, refId, s, event);
        
        long t3 = System.currentTimeMillis();
        
        logger.debug("********** runNormalizeRuleRunRulerHelper = " + (t3 - t2) + " ms titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());
        logger.debug("********** runNormalizeRuleTotal = " + (t3 - t0) + " ms titleID = " + title.getId()
            + " originalTitleId = " + title.getOriginalId());

        return rs;
    }

    /**
     * @param title
     * @throws RuleExecutionException
     */
    public RuleResults runProcessContentRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("PROCESSING");
        return runRuler(title, tp);
    }

    /**
     * @param title
     * @throws RuleExecutionException
     */
    public RuleResults runValidateRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("VALIDATION");
        return runRuler(title, tp);
    }

    /**
     * @param title
     * @throws RuleExecutionException
     */
    public RuleResults runTargetingRuler(Title title) {
        TrePackage tp = new TrePackage();
        tp.setName("TARGETING");
        return runRuler(title, tp);
    }

    /**
     * @param title
     * @throws RuleExecutionException
     */
    public RuleResults runPrioritizationRuler(Title title) {

        TrePackage tp = new TrePackage();
        tp.setName("PRIORITIZATION");
        return runRuler(title, tp);
    }

    /**
     * Given an incoming title this method executes the targeting rules and returns a set of site
     * id's that the title should be targeted at.
     *
     * @param title
     * @return Set<Integer> site ID's
     * @throws RuleExecutionException
     */
    public Set<Integer> getTargetedSites(Title title) {

        // For targeting, matching rule sets add their sites instead of running rules, so this
        // returns the union of those sites.
        RuleResults ruleResults = runTargetingRuler(title);
        return ruleResults.getSiteIds();
    }
    
    
    

    /**
     *
     * Runs the given rule sets against the title, using the site associated with the title.
     *
     *
     * @param title
     * @param ruleSet
     * @return
     * @throws RuleExecutionException
     */
    public RuleResults runRuler(Title title,  Collection<TreRuleSet> ruleSet) {

        List<TreRuleSetCachable> cachableRuleSets = new ArrayList<TreRuleSetCachable>();
        // Lookup the site
        DistributionSite s = siteLookup(title);
        
        for(TreRuleSet rs : ruleSet) {
            // Each rule set is wrapped so it can go through the shared helper.
            cachableRuleSets.add(new TreRuleSetCachable(rs));
        }
        
        return runRulerHelper(title, cachableRuleSets, null, s, null);
    }

    /**
     *
     * This method take in an incoming title along with a list of rule sets and executes the title's filter against the filter part of the rule set. If the
     * title passes the filter the execute the rules in the rule set.
     *
     *
     * @param title
     * @param ruleSet
     * @return
     */
    private RuleResults runRulerHelper(Title title,  Collection<TreRuleSetCachable> ruleSet, String refId, DistributionSite site, TreEvent restrictRulesToEvent) {
        
        RuleResults results = new RuleResults(title);

        Evaluator e = new Evaluator();

        for (TreRuleSetCachable rs : ruleSet) {
            try {
                // Checked before isEnabled, so even a disabled MSOOVERRIDE rule set makes the
                // whole run fail.
                if (rs.getTpackage().getName().equals("MSOOVERRIDE")) {
                    throw new RuntimeException("This api doesn't support MSO Override rules.  Please use runMsoOverrideRuler.");
                }

                // A null restrictRulesToEvent means no event filtering.
                if (rs.isEnabled() && (restrictRulesToEvent == null || rs.getEvents().contains(restrictRulesToEvent))) {

                    logRuleSetStart(rs, title);
                    
                    TrePackage trePackage = rs.getTpackage();
                    // record which rule package was run
                    results.addRuleTypeRun(trePackage);
                    long t0 = System.currentTimeMillis();
                    
                    TitleExt titleExt = buildTitleExt(rs.getRules(), title, refId);
                    
                    long t1 = System.currentTimeMillis();
                    
                    logger.trace("********** buildTitleExt = " + (t1 - t0) + " ms RuleName = " + rs.getRuleName() + " titleID = " + title.getId()
                        + " originalTitleId = " + title.getOriginalId());
                    
                    if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                        
                        long t2 = System.currentTimeMillis();
                        logger.trace("********** evaluateTitleFilter = " + (t2 - t1) + " ms RuleName = " + rs.getRuleName() + " titleID = " + title.getId() + " originalTitleId = " + title.getOriginalId());
                        
                        // Targeting rule sets contribute their sites; other rule sets run their rules if the site applies
                        
                        if ("TARGETING".equalsIgnoreCase(trePackage.getName())) {
                            
                            // Targeting adds sites whether or not the title has a site, and its
                            // rules are never evaluated.
                            Set<Integer> sites = rs.getSites();
                            results.getSiteIds().addAll(sites);
                            
                        } else if ((site == null && rs.isGlobal()) || ((site != null && siteValidForRule(site, rs.getSites())))) {

                            e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                            
                            long t3 = System.currentTimeMillis();
                            logger.trace("********** evaluateRules = " + (t3 - t2) + " ms RuleName = " + rs.getRuleName() + " titleID = " + title.getId() + " originalTitleId = " + title.getOriginalId());
                        } 
                    }
                    
                    logRuleSetEnd(rs, title);
                }
            } catch (Exception ex) {
                // Wrap the exception with one that's useful for this layer.
                RuleExecutionException ex1 = new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);

                // The first failing rule set ends the run, and results from earlier sets are lost.
                throw ex1;
            }
        }
        return results;
    }
    
    
    /**
     * @param rs
     * @param title
     */
    private void logRuleSetStart(TreRuleSetCachable rs, Title title) {
        
        if (logger.isDebugEnabled()) {
            // New titles have no id yet, so the log line shows a label instead.
            String titleIdStr = title.getId() != null ? title.getId().toString() : "NEW TITLE";
            logger.debug("Evaluating Rule Set Id: " + rs.getRuleSetId() + " Name = \"" + rs.getRuleName() + "\" Enabled: titleId = " + titleIdStr);
        }
        
    }
    
    /**
     * @param rs
     * @param title
     */
    private void logRuleSetEnd(TreRuleSetCachable rs, Title title) {
        
        if (logger.isDebugEnabled()) {
            String titleIdStr = title.getId() != null ? title.getId().toString() : "NEW TITLE";
            logger.debug("Finished Evaluating Rule Set Id: " + rs.getRuleSetId() + " Name = \"" + rs.getRuleName() + " titleId = " + titleIdStr);
        }
    }
    
  
    
    

    /**
     * 
     * @param rules
     * @param title
     * @param refId
     * @return TitleExt
     */
    private TitleExt buildTitleExt(Collection<TreRule> rules, Title title, String refId) { 

        List<TreAction> actions = new ArrayList<TreAction>();

        if (rules != null) {
            for (TreRule rule : rules) {
                // The actions of all rules are gathered so the TitleExt knows every action the set
                // can apply.
                actions.addAll(rule.getActions());
            }
        }

        TitleExt titleExt = new TitleExt(title, actions, refId);
        
        return titleExt;
    }

    /**
     * 
     * @param site
     * @param rsIds
     * @return boolean
     */
    private boolean siteValidForRule(Site site, Collection<Integer> rsIds) {
        
        // -1 stands for no parent; it only matches if a rule set lists -1 as a site id.
        Integer logicalSiteId = -1;
        
        if (site instanceof DistributionSite) {
            if (((DistributionSite) site).getParent() != null) {
                logicalSiteId = ((DistributionSite) site).getParent().getId();
            }
        }

        for (Integer id : rsIds) {
            // Matches on the site's own id or its parent's, so a rule set scoped to a parent site
            // also applies to its child sites.
            if (id.equals(logicalSiteId) || id.equals(site.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param t
     * @return DistributionSite
     */
    private DistributionSite siteLookup(Title t) {

        // A title with no original id gets no site, so only global rule sets run their rules.
        if (t.getOriginalId() == null) {
            return null;
        }

        // A title that is not yet saved has no id and so no associated site.
        if (siteManager != null && t.getId() != null) {

            // Get site associated with title id
            return siteManager.getAssociatedDistributionSite(t.getId());

        }

        return null;
    }

    @Override
    public RuleResults runMsoOverrideRuler(Title title, int msoId) {
        // The rules are run on a clone, so the caller's title is left unchanged.
        title = title.clone();
        List<TreRuleSetCachable> ruleSet = ruleCache.getRuleSetsByPackage("MSOOVERRIDE");
        
        RuleResults results = new RuleResults(title);

        Evaluator e = new Evaluator();

        for (TreRuleSetCachable rs : ruleSet) {
            try {

                // Only enabled rule sets that list this MSO are run; site scoping does not apply.
                if (rs.isEnabled() && rs.getMsos().contains(msoId)) {

                    logRuleSetStart(rs, title);
                    // record which rule package was run
                    results.addRuleTypeRun(new TrePackage("MSOOVERRIDE"));
                    
                    TitleExt titleExt = buildTitleExt(rs.getRules(), title, null);
                    
                    if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                        
                        // no site to check
                        e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
                    }
                    logRuleSetEnd(rs, title);
                }
            } catch (Exception ex) {
                // Wrap the exception with one that's useful for this layer.
                RuleExecutionException ex1 = new RuleExecutionException("An error occured while try to run RuleSet: " + rs.getRuleSetId(), ex);
                throw ex1;
            }
        }
        return results;
    }

    @Override
    public RuleResults runMsoOverrideRulerTest(Title title, int ruleSetId) {
        
        // No null check is made here; a missing id fails at logRuleSetStart and is reported as a
        // failure of that id.
        TreRuleSetCachable rs = ruleCache.getRuleSet(ruleSetId);
        
        RuleResults results = new RuleResults(title);
        
        Evaluator e = new Evaluator();
        
        try {

            // The rule set is run even if it is disabled or belongs to another package.
            logRuleSetStart(rs, title);
            // record which rule package was run
            results.addRuleTypeRun(new TrePackage("MSOOVERRIDE"));
            
            TitleExt titleExt = buildTitleExt(rs.getRules(), title, null);
            if (e.evaluateTitleFilter(rs.getRuleSetId(), rs.getFilter(), titleExt, rs.getCriteriaMode())) {
                // no site to check
                e.evaluateRules(rs.getRuleSetId(), rs.getRuleName(), rs.getRules(), titleExt, results);
            }
            logRuleSetEnd(rs, title);

        } catch (Exception ex) {
            // Wrap the exception with one that's useful for this layer.
            RuleExecutionException ex1 = new RuleExecutionException("An error occured while try to run RuleSet: " + ruleSetId, ex);
            throw ex1;
        }

        return results;
    }    
}
