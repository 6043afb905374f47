/*
 * Exercises the licensing service. A LICENSING rule set whose action targets titles to a licence
 * counts as that licence's rule, and running such rule sets identifies a title's licences. Each
 * test inserts a content_license row, saves the rule set through the rule manager bean, stores
 * titles by name and queries ILicensingRule. Existing rule sets are disabled once before the class
 * so that only these rule sets affect identifyLicenses.
 */
package com.sysavio.marvin.services;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static com.sysavio.marvin.Titles.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.rules.contract.ILicensingRule;
import com.ericsson.rules.contract.LicensingRule;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicensingRulesTest {

    @BeforeClass
    public static void onlyThisClassesRuleSets() throws Exception {
        RuleSets.disableAll();
    }

    /**
     * The action calls LicensingActions.targetToLicense with the licence id as a string, and
     * leaves the title and ruleResults parameters null.
     */
    private static TreAction targetToLicense(long licenseId) {
        return action("com.sysavio.marvin.actions.LicensingActions.targetToLicense(Long, Title, RuleResults)", "licenseId",
                String.valueOf(licenseId), "title", null, "ruleResults", null);
    }

    /** Saves a LICENSING rule set that targets titles of that name to a new licence. */
    private static int saveLicensing(String titleName, long licenseId) throws Exception {
        // The licence row, named 'Licence <id>', is inserted first, then the rule set of the same
        // name is saved; the returned id is the one the rule manager assigned.
        Rows.sql("insert into content_license (id, name) values (?, ?)", licenseId, "Licence " + licenseId);
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        return ruleManager.saveRuleSet(ruleSet("Licence " + licenseId, "LICENSING", TreEvent.TARGETED,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL, titleName)),
                        targetToLicense(licenseId)))).getRuleSetId();
    }

    /**
     * The bean is looked up anew on each call.
     */
    private static ILicensingRule licensing() throws Exception {
        return Container.lookup("cms/LicensingRuleImpl/local");
    }

    @Test
    public void ruleSetOfALicenceTargetsTitlesUntilDeleted() throws Exception {
        int id = saveLicensing("Licensed", 5001);
        long licensed = stored("Licensed").getId();
        long other = stored("Unlicensed").getId();

        // The licence's rule carries the saved rule set's id and name and is enabled.
        LicensingRule rule = licensing().getLicensingRule(5001);
        assertEquals(id, rule.getRuleId().intValue());
        assertEquals("Licence 5001", rule.getRuleName());
        assertTrue(rule.getEnabled());
        assertTrue(licensing().getAllAssigendLicences().contains(5001L));
        // A title matching the condition gets exactly this licence, and the other title does not
        // get it.
        assertEquals(Arrays.asList(5001L), licensing().identifyLicenses(licensed));
        assertFalse(licensing().identifyLicenses(other).contains(5001L));

        // Deletion returns true, and afterwards the rule, the licence's entry among the assigned
        // licences and its identification for titles are all gone.
        assertTrue(licensing().deleteAssignedLicensingRule(5001));
        assertNull(licensing().getLicensingRule(5001));
        assertFalse(licensing().getAllAssigendLicences().contains(5001L));
        assertEquals(Collections.emptyList(), licensing().identifyLicenses(licensed));
    }

    @Test
    public void aLicenceIsOneRuleSetsWhateverItsRules() throws Exception {
        // One rule set whose two rules target the licence: it is the licence's rule set.
        int both = saveLicensing("Gold", 5002);
        // Adding a second rule to the same rule set keeps one rule set for licence 5002, so
        // getLicensingRule still returns it and the title 'Silver' is identified too.
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet twoRules = ruleManager.getRuleSet(both);
        twoRules.getRules().add(rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL, "Silver")),
                targetToLicense(5002)));
        ruleManager.saveRuleSet(twoRules);
        assertEquals(both, licensing().getLicensingRule(5002).getRuleId().intValue());
        assertEquals(Arrays.asList(5002L), licensing().identifyLicenses(stored("Silver").getId()));

        // Two rule sets for one licence: neither is its rule set, and neither is deleted.
        saveLicensing("Bronze", 5003);
        // Saved disabled, this second rule set still counts against licence 5003 for
        // getLicensingRule and for deletion.
        TreRuleSet second = ruleSet("Licence 5003 again", "LICENSING", TreEvent.TARGETED,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL, "Copper")), targetToLicense(5003)));
        second.setEnabled(false);
        ruleManager.saveRuleSet(second);
        assertNull(licensing().getLicensingRule(5003));
        assertFalse(licensing().deleteAssignedLicensingRule(5003));
        // The enabled first rule set still identifies 'Bronze'.
        assertEquals(Arrays.asList(5003L), licensing().identifyLicenses(stored("Bronze").getId()));
        // A disabled rule set targets no title.
        assertEquals(Collections.emptyList(), licensing().identifyLicenses(stored("Copper").getId()));
        // A licence with no rule set is not deleted either.
        assertFalse(licensing().deleteAssignedLicensingRule(5999));
    }
}
