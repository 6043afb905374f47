/*
 * Tests the change records a normalization run produces and the normalized item composed from
 * them. A rule set of two rules is saved, and the rules are conditioned on opposite values of the
 * provider field. Running it on a matching title should record exactly the first rule's two
 * actions, with the rule set's id and name, the rule's id, and the field values before and after.
 * The same rule set is then run on a second title that matches neither rule, to show an unmodified
 * item with no changes.
 */
package com.sysavio.marvin.actions;

import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.actions.Normalizations.CLASS;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD;
import static com.sysavio.marvin.actions.Normalizations.field;
import static com.sysavio.marvin.actions.Normalizations.group;
import static com.sysavio.marvin.actions.Normalizations.onField;
import static com.sysavio.marvin.actions.Normalizations.run;
import static com.sysavio.marvin.actions.Normalizations.saveRuleSet;
import static com.sysavio.marvin.actions.Normalizations.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.sysavio.cms.rules.service.RuleResultsBuilder;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.metadatamanager.model.Group.GroupType;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.util.NormalizationChange;
import com.sysavio.watchpoint.pmm.util.NormalizedItem;

import java.util.List;

import org.junit.Test;

/**
 * The records of the changes a normalization run makes, and the normalized item composed from
 * them for the title's next steps.
 */
public class NormalizationChangeRecordsTest {

    @Test
    public void eachChangeIsRecordedAndComposedIntoTheNormalizedItem() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Title/Text", "Movie"),
                field("/Fields/Provider", "prov"))));
        int ruleSetId = saveRuleSet(
                rule(condition("PACKAGE/TITLE", "/Fields/Provider", LogicalOperator.EQUAL, "prov"),
                        onField("change" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Title/Text", false, "value", "New"),
                        onField("addField" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Director", false, "value", "Ann")),
                rule(condition("PACKAGE/TITLE", "/Fields/Provider", LogicalOperator.EQUAL, "other"),
                        onField("change" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Name", false, "value", "never")));
        // The rule id is read back from the stored rule set, because the rule built in the test
        // has none until it is saved.
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet ruleSet = ruleManager.getRuleSet(ruleSetId);
        int ruleId = ruleSet.getRules().get(0).getRuleId();

        RuleResults results = run(title, ruleSetId);

        List<NormalizationActionChange> changes = results.getChanges();
        // Two changes are expected: the second rule compares the provider with "other", so its
        // action never runs.
        assertEquals(2, changes.size());
        NormalizationActionChange change = changes.get(0);
        assertEquals(ruleSetId, change.getRuleSetId());
        assertEquals(ruleSet.getRuleName(), change.getRuleSetName());
        assertEquals(ruleId, change.getRuleId());
        assertEquals("normalizationChangeLabel", change.getActionDisplayNameKey());
        assertEquals(CLASS + "change" + ONE_FIELD, change.getAction());
        assertEquals("PACKAGE/TITLE", change.getSectionType());
        assertEquals("/Fields/Title/Text", change.getXpath());
        // from holds the value the field had before the change.
        assertEquals("Movie", change.getFrom());
        assertEquals("New", change.getTo());
        NormalizationActionChange added = changes.get(1);
        assertEquals("normalizationAddFieldLabel", added.getActionDisplayNameKey());
        assertEquals("/Fields/Director", added.getXpath());
        // A newly added field has no earlier value, so from is null.
        assertEquals(null, added.getFrom());
        assertEquals("Ann", added.getTo());

        NormalizedItem item = RuleResultsBuilder.composeNormalizedItem(results);
        // The composed item refers to the very same Title object, not a copy.
        assertSame(title, item.getTitle());
        assertTrue(item.isModified());
        assertEquals(2, item.getChanges().size());
        NormalizationChange normalized = item.getChanges().get(0);
        assertEquals(ruleSetId, normalized.getRuleSetId());
        assertEquals(ruleId, normalized.getRuleId());
        assertEquals(ruleSet.getRuleName(), normalized.getRuleSetName());

        // The same rule set id is reused on a new title whose provider is "someone else". Neither
        // condition holds, so nothing is modified or recorded.
        NormalizedItem untouched = RuleResultsBuilder.composeNormalizedItem(run(stored(group(GroupType.PACKAGE,
                group(GroupType.TITLE, field("/Fields/Provider", "someone else")))), ruleSetId));
        assertFalse(untouched.isModified());
        assertEquals(0, untouched.getChanges().size());
    }
}
