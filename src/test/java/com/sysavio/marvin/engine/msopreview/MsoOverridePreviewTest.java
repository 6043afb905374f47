package com.sysavio.marvin.engine.msopreview;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.PREFIX;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.name;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.storeTitle;
import static com.sysavio.marvin.services.RuleManagerTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.msopreview.IMsoOverridePreviewFacade;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MsoOverridePreviewTest {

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
        sql("insert into mso (id, mso_name) values (9301, 'West'), (9302, 'East')");
        int west = saveOverride("West: ", 9301);
        int east = saveOverride("East: ", 9302);
        Long title = storeTitle("Film");
        IMsoOverridePreviewFacade preview = Container.lookup("cms/MsoOverridePreviewFacade/local");

        List<Integer> listed = preview.getMsoOverrideRuleSets().stream().map(r -> r.getRuleSetId()).collect(Collectors.toList());
        assertTrue(listed.containsAll(Arrays.asList(west, east)));

        List<NormalizationActionChange> one = preview.runSingleMsoRuleSet(title, east, 9302);
        assertEquals("East: Film", one.get(one.size() - 1).getTo());
        List<NormalizationActionChange> all = preview.runAllMsoRuleSets(title, 9301);
        assertEquals(Arrays.asList("West: Film"), all.stream().map(NormalizationActionChange::getTo).collect(Collectors.toList()));
        assertEquals("Film", name(title));

        assertEquals(Arrays.asList(9301), preview.getMsos(null, west).stream().map(MSO::getId).collect(Collectors.toList()));
        sql("insert into site (id, site_type, name) values (9303, 'DISTRIBUTION', 'Coast')");
        sql("insert into site_mso (site_id, mso_id) values (9303, 9302)");
        sql("insert into site_title (title_id, site_id) values (" + title + ", 9303)");
        assertEquals(Arrays.asList(9302), preview.getMsos(title, null).stream().map(MSO::getId).collect(Collectors.toList()));
    }
}
