/*
 * Exercises the rule engine's site handling: which sites a title is targeted at, which site-bound
 * rule sets run for it, test-only normalization runs, and MSO-override runs. Each test builds
 * sites with Rows, builds rule sets with the RuleSets helpers, and stores a title with a fixed set
 * of fields. It then looks up the event handler bean through Container and asserts on the changed
 * title or on the returned RuleResults. Each test passes its own marker string to scoped and
 * stored, and every saved rule set is disabled once before the class runs.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.event.ConditionEvaluationTest.is;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.UPPER_CASE;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.info;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.saved;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.scoped;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.sites.core.entities.Site;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.Titles;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.title.ITitleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ejb.EJBException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sites rule sets target a title at, the rule sets that apply to a title on a site, the test
 * runs of normalization rule sets, and the MSO-override runs.
 */
public class SitesNormalizationTestsAndMsoOverrideTest {

    /**
     * RuleSets.disableAll runs once before any test, so the texts and changes asserted below come
     * from the rule sets this class saves.
     */
    @BeforeClass
    public static void onlyThisClassesRuleSets() throws Exception {
        RuleSets.disableAll();
    }

    /**
     * Builds one Site per given id, with only the id set; calling it with no ids gives an empty
     * set.
     */
    static Set<Site> sites(Integer... ids) {
        Set<Site> sites = new HashSet<Site>();
        for (Integer id : ids) {
            Site site = new Site();
            site.setId(id);
            sites.add(site);
        }
        return sites;
    }

    /**
     * Makes a rule set site-bound by clearing its global flag and replacing its sites, then
     * returns the same instance so the call can nest inside saved(...).
     */
    static TreRuleSet onSites(TreRuleSet ruleSet, Integer... siteIds) {
        ruleSet.setRunOnGlobal(false);
        ruleSet.setSites(sites(siteIds));
        return ruleSet;
    }

    /**
     * The stored title is named after the marker and has Title/Text 'The Heat', Title/Brief 'Hot'
     * and ReleaseYear 1995; the assertions below compare against these values.
     */
    static Title stored(String marker, Integer siteId) throws Exception {
        Title title = Titles.stored(Titles.title(marker, "/Fields/Name", marker, "/Fields/Title/Text", "The Heat",
                "/Fields/Title/Brief", "Hot", "/Fields/ReleaseYear", "1995"));
        // A non-null site id links the title to that site through a site_title row, while null
        // leaves it on no site.
        if (siteId != null) {
            Rows.insert("insert into site_title (title_id, site_id) values (?, ?)", title.getId(), siteId);
        }
        return title;
    }

    /**
     * A rule with a null condition and one UPPER_CASE action on the given xpath of PACKAGE/TITLE,
     * with forMatched set to false and empty matchedItems and title parameters.
     */
    static TreStandardRule upperCase(String xpath) {
        TreAction action = action(UPPER_CASE, "sectionType", "PACKAGE/TITLE", "rootxpath", "", "xpath", xpath, "forMatched",
                "false", "matchedItems", "", "title", "");
        return rule(null, action);
    }

    /**
     * Reads the first value of the field in the title's first TITLE asset; the get(0) calls throw
     * if there is no such asset or field.
     */
    static String text(Title title, String xpath) {
        return title.getAssets("TITLE").get(0).getAllFieldsForXpath(Arrays.asList("TITLE"), xpath).get(0).getValue();
    }

    @Test
    public void sitesATitleIsTargetedAtAndTheRuleSetsOfItsSite() throws Exception {
        String marker = "sites";
        // Rows.site's third argument links the cable site under the LOGICAL region, while
        // 'Elsewhere' has no parent.
        Integer logical = Rows.site("LOGICAL", "Region", null);
        Integer distribution = Rows.site("DISTRIBUTION", "Region cable", logical);
        Integer other = Rows.site("DISTRIBUTION", "Elsewhere", null);
        saved(onSites(scoped(marker, "to region", "TARGETING", TreEvent.INGEST, info("targeting rules do not run")), logical));
        TreRuleSet elsewhere = scoped(marker, "to elsewhere", "TARGETING", TreEvent.INGEST);
        // This filter only lets titles released after 2000 be targeted to 'Elsewhere', and the
        // stored title's 1995 fails it.
        elsewhere.getFilter().setRootNode(new ExpValue(is("PACKAGE/TITLE", "/Fields/ReleaseYear", LogicalOperator.GREATERTHAN, "2000")));
        saved(onSites(elsewhere, other));
        saved(onSites(scoped(marker, "for region", "VALIDATION", TreEvent.INGEST, info("for region")), logical));
        saved(onSites(scoped(marker, "for elsewhere", "VALIDATION", TreEvent.INGEST, info("for elsewhere")), other));
        saved(scoped(marker, "global", "VALIDATION", TreEvent.INGEST, info("global")));
        Title onSite = stored(marker, distribution);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        // The title sits on the cable site, so the region is expected among its targeted sites,
        // while 'other' stays out because of the year filter.
        Set<Integer> targetedAt = engine.getTargetedSites(onSite);
        assertTrue(targetedAt.contains(logical) && !targetedAt.contains(other));
        RuleResults targeted = engine.runTargetingRuler(onSite);
        // runTargetingRuler reports the same site set as getTargetedSites, and the region's info
        // action adds no text.
        assertEquals(targetedAt, targeted.getSiteIds());
        assertEquals(Collections.emptyList(), texts(targeted));
        // A title on a site gets only the region's validation text and not the global one, while a
        // title on no site gets only the global text.
        assertEquals(Arrays.asList("for region"), texts(engine.runValidateRuler(onSite)));
        assertEquals(Arrays.asList("global"), texts(engine.runValidateRuler(stored(marker, null))));
    }

    @Test
    public void normalizationTestRunsChangeTheGivenTitleOnly() throws Exception {
        String marker = "normalization test";
        Integer logical = Rows.site("LOGICAL", "Test region", null);
        Integer distribution = Rows.site("DISTRIBUTION", "Test region cable", logical);
        Integer other = Rows.site("DISTRIBUTION", "Test elsewhere", null);
        // The global rule set runs on NORMALIZED and upper-cases Text, the region-bound one runs
        // on TARGETED and upper-cases Brief, and the VALIDATION one is used for the rejection at
        // the end.
        TreRuleSet global = saved(scoped(marker, "upper case", "NORMALIZATION", TreEvent.NORMALIZED, upperCase("/Fields/Title/Text")));
        TreRuleSet forRegion = saved(onSites(scoped(marker, "upper case brief", "NORMALIZATION", TreEvent.TARGETED,
                upperCase("/Fields/Title/Brief")), logical));
        TreRuleSet validation = saved(scoped(marker, "not normalization", "VALIDATION", TreEvent.INGEST, info("x")));
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        Title title = stored(marker, null);
        // With no rule set given, the global NORMALIZED rule set changes Text but the site-bound
        // TARGETED one leaves Brief alone. The change stays on the passed object, because the copy
        // read back from the title manager still holds 'The Heat'.
        engine.testNormalization(title);
        assertEquals(Arrays.asList("THE HEAT", "Hot"), Arrays.asList(text(title, "/Fields/Title/Text"), text(title, "/Fields/Title/Brief")));
        ITitleManager titles = Container.lookup("cms/TitleManagerProxy/local");
        assertEquals("The Heat", text(titles.get(title.getId()), "/Fields/Title/Text"));

        title = stored(marker, null);
        // Passing the global rule set's id applies it, and a String argument that names no rule
        // set still gives the same result.
        engine.testNormalization(title, global.getRuleSetId());
        assertEquals("THE HEAT", text(title, "/Fields/Title/Text"));
        title = stored(marker, null);
        engine.testNormalization(title, "unknown request");
        assertEquals("THE HEAT", text(title, "/Fields/Title/Text"));

        title = stored(marker, null);
        // The region's rule set applies when the given site is the region's cable child, but a
        // null site or the unrelated site leaves Brief at 'Hot' after both calls.
        engine.testNormalization(title, forRegion.getRuleSetId(), distribution);
        assertEquals("HOT", text(title, "/Fields/Title/Brief"));
        title = stored(marker, null);
        engine.testNormalization(title, forRegion.getRuleSetId(), (Integer) null);
        engine.testNormalization(title, forRegion.getRuleSetId(), other);
        assertEquals("Hot", text(title, "/Fields/Title/Brief"));

        title = stored(marker, null);
        // Targeting with the cable site runs only the site's TARGETED rule set, so Brief becomes
        // 'HOT' while Text keeps 'The Heat'; the unrelated site changes nothing.
        engine.testNormalizationTargeting(title, distribution);
        assertEquals(Arrays.asList("The Heat", "HOT"), Arrays.asList(text(title, "/Fields/Title/Text"), text(title, "/Fields/Title/Brief")));
        title = stored(marker, null);
        engine.testNormalizationTargeting(title, other);
        assertEquals("Hot", text(title, "/Fields/Title/Brief"));

        title = stored(marker, null);
        // A rule set object that was never saved can be run directly, here with a null site.
        engine.testNormalization(title, scoped(marker, "unsaved", "NORMALIZATION", TreEvent.NORMALIZED, upperCase("/Fields/Title/Brief")), null);
        assertEquals("HOT", text(title, "/Fields/Title/Brief"));

        // Both a VALIDATION rule set's id and -1 are refused. The bean wraps the
        // IllegalArgumentException in an EJBException, so the test checks the cause.
        for (Integer notNormalization : Arrays.asList(validation.getRuleSetId(), -1)) {
            try {
                engine.testNormalization(title, notNormalization);
                fail();
            } catch (EJBException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }

    @Test
    public void msoOverrideRunsOnACopyAndItsTestOnTheTitle() throws Exception {
        String marker = "mso override";
        Integer mso = Rows.insert("insert into mso (mso_name) values (?) returning id", "Cable operator");
        Integer otherMso = Rows.insert("insert into mso (mso_name) values (?) returning id", "Other operator");
        // The override is built from a template rule set plus the operator's id, and it
        // upper-cases Title/Text.
        TreRuleSet template = scoped(marker, "operator names", "MSOOVERRIDE", TreEvent.INGEST, upperCase("/Fields/Title/Text"));
        TreMsoOverrrideRuleSet override = RuleSets.msoOverride(template, mso);
        saved(override);
        Title title = stored(marker, null);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        // The run works on a copy: the result's title changes while the passed title keeps 'The
        // Heat', and for an operator without an override the copy stays unchanged.
        RuleResults results = engine.runMsoOverrideRuler(title, mso);
        assertEquals("THE HEAT", text(results.getTitle(), "/Fields/Title/Text"));
        assertEquals("The Heat", text(title, "/Fields/Title/Text"));
        assertTrue(results.ranRuleType("MSOOVERRIDE"));
        assertEquals("The Heat", text(engine.runMsoOverrideRuler(title, otherMso).getTitle(), "/Fields/Title/Text"));

        // The test variant, given the override's rule set id, changes the passed title itself.
        engine.runMsoOverrideRulerTest(title, override.getRuleSetId());
        assertEquals("THE HEAT", text(title, "/Fields/Title/Text"));
    }
}
