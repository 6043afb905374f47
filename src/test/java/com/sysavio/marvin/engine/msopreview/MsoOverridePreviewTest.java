/*
 * Exercises the MSO override preview facade end to end. saveOverride stores one override rule set
 * per MSO, each prefixing a title's text with its own label. The test then checks four things: the
 * facade lists those sets, it previews them on a stored title, it leaves the stored title
 * unchanged, and it resolves MSOs both from a rule set and from a title. The title's MSO comes
 * through a distribution site.
 */
package com.sysavio.marvin.engine.msopreview;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.PREFIX;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.name;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.storeTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.msopreview.IMsoOverridePreviewFacade;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MsoOverridePreviewTest {

    /**
     * Builds a TARGETED rule set of type MSOOVERRIDE with one rule, which fires when the title
     * text is not empty. The rule's action carries the value prefix; the assertions below expect
     * it to prepend that value, so "East: " on "Film" gives "East: Film". The set is wrapped as an
     * override bound to msoId, saved through the rule manager, and the saved set's id is returned.
     */
    private static int saveOverride(String prefix, int msoId) throws Exception {
        TreRuleSet base = ruleSet("Override " + prefix, "MSOOVERRIDE", TreEvent.TARGETED,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISNOTEMPTY)),
                        action(PREFIX, "sectionType", "PACKAGE/TITLE", "rootxpath", "", "xpath", "/Fields/Title/Text", "forMatched",
                                "false", "value", prefix, "matchedItems", null, "title", null)));
        TreMsoOverrrideRuleSet override = RuleSets.msoOverride(base, msoId);
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        return ruleManager.saveRuleSet(override).getRuleSetId();
    }

    @Test
    public void overridesAreListedAndPreviewedOnATitleWithoutChangingIt() throws Exception {
        // Each insert returns the generated MSO id, which later ties the override and the site
        // mapping to an MSO.
        int westMso = Rows.insert("insert into mso (mso_name) values (?) returning id", "West");
        int eastMso = Rows.insert("insert into mso (mso_name) values (?) returning id", "East");
        int west = saveOverride("West: ", westMso);
        int east = saveOverride("East: ", eastMso);
        Long title = storeTitle("Film");
        IMsoOverridePreviewFacade preview = Container.lookup("cms/MsoOverridePreviewFacade/local");

        // Only inclusion is checked, so override rule sets already stored from other tests do not
        // break the assertion.
        List<Integer> listed = preview.getMsoOverrideRuleSets().stream().map(r -> r.getRuleSetId()).collect(Collectors.toList());
        assertTrue(listed.containsAll(Arrays.asList(west, east)));

        // Runs one named override set for one MSO; only the last recorded change is checked, since
        // that one carries the final title text.
        List<NormalizationActionChange> one = preview.runSingleMsoRuleSet(title, east, eastMso);
        assertEquals("East: Film", one.get(one.size() - 1).getTo());
        // Running all sets for the West MSO must apply only the override bound to West, so exactly
        // one change results and the East prefix never appears.
        List<NormalizationActionChange> all = preview.runAllMsoRuleSets(title, westMso);
        assertEquals(Arrays.asList("West: Film"), all.stream().map(NormalizationActionChange::getTo).collect(Collectors.toList()));
        // The preview must not persist anything: the stored name is still the unprefixed original
        // after both runs.
        assertEquals("Film", name(title));

        // With no title, MSOs are resolved from the rule set: the West override yields only the
        // West MSO.
        assertEquals(Arrays.asList(westMso), preview.getMsos(null, west).stream().map(MSO::getId).collect(Collectors.toList()));
        // The title reaches the East MSO only through this chain: a DISTRIBUTION site, its
        // site_mso row and the site_title row. Removing any link leaves getMsos(title, null)
        // without East.
        int coast = Rows.site("DISTRIBUTION", "Coast", null);
        Rows.sql("insert into site_mso (site_id, mso_id) values (?, ?)", coast, eastMso);
        Rows.sql("insert into site_title (title_id, site_id) values (?, ?)", title, coast);
        assertEquals(Arrays.asList(eastMso), preview.getMsos(title, null).stream().map(MSO::getId).collect(Collectors.toList()));
    }
}
