/*
 * Declares the local entry points that run rule sets on a Title. The rule sets are chosen by
 * event, by explicit ids, by package, by event and package together, or passed in as a ready
 * collection; each run returns a RuleResults. The testNormalization and testNormalizationTargeting
 * overloads differ in the rule set, site and reference id they are given and return nothing. Named
 * runners cover nationalize, normalize, process-content, validate, targeting, prioritization and
 * MSO override runs.
 */
package com.sysavio.cms.rules.service.category;

import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view of the rules engine: runs rule sets on a title and returns what their actions
 * did.
 */
@Local
public interface IRuleExecutionHandler {

    RuleResults runRuler(Title title, TreEvent event);

    RuleResults runRuler(Title title, List<Integer> ruleSetIds);

    RuleResults runRuler(Title title, TrePackage tpackage);

    RuleResults runRuler(Title title, TreEvent event, TrePackage tpackage);

    RuleResults runRuler(Title title, Collection<TreRuleSet> ruleSet);

    void testNormalization(Title title);

    void testNormalization(Title title, String refId);

    void testNormalization(Title title, Integer ruleSetId);

    void testNormalization(Title title, Integer ruleSetId, String refId);

    void testNormalization(Title title, Integer ruleSetId, Integer siteId);

    void testNormalization(Title title, Integer ruleSetId, Integer siteId, String refId);

    void testNormalization(Title title, TreRuleSet treRuleSet, Integer siteId);

    void testNormalizationTargeting(Title title, Integer siteId);

    void testNormalizationTargeting(Title title, Integer siteId, String refId);

    /**
     * Takes only the title; the next overload also takes the event.
     */
    RuleResults runNationalizeRuler(Title title);

    RuleResults runNationalizeRuler(Title title, TreEvent event);

    RuleResults runNormalizeRule(Title title, TreEvent event, String refId);

    RuleResults runProcessContentRuler(Title title);

    RuleResults runValidateRuler(Title title);

    RuleResults runTargetingRuler(Title title);

    RuleResults runPrioritizationRuler(Title title);

    /**
     * A set, so each site id appears at most once.
     */
    Set<Integer> getTargetedSites(Title title);

    RuleResults runMsoOverrideRuler(Title title, int msoId);

    /**
     * Takes a rule set id, where runMsoOverrideRuler takes an msoId.
     */
    RuleResults runMsoOverrideRulerTest(Title title, int ruleSetId);
}
