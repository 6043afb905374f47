/*
 * Tests the normalization actions that add, copy, remove and keep assets. Each test first stores a
 * title built from nested group, item and field calls. It then saves a rule set of one or more
 * rules, runs that set on the title, and reads the resulting assets and fields back from the same
 * Title object. The trailing numbers given to field are the positions that positioned prints after
 * "@", so the assertions show how repeated fields are renumbered after a removal.
 */
package com.sysavio.marvin.actions;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.actions.Normalizations.CLASS;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD_NO_VALUE;
import static com.sysavio.marvin.actions.Normalizations.asset;
import static com.sysavio.marvin.actions.Normalizations.complex;
import static com.sysavio.marvin.actions.Normalizations.field;
import static com.sysavio.marvin.actions.Normalizations.group;
import static com.sysavio.marvin.actions.Normalizations.item;
import static com.sysavio.marvin.actions.Normalizations.onField;
import static com.sysavio.marvin.actions.Normalizations.positioned;
import static com.sysavio.marvin.actions.Normalizations.run;
import static com.sysavio.marvin.actions.Normalizations.saveRuleSet;
import static com.sysavio.marvin.actions.Normalizations.stored;
import static com.sysavio.marvin.actions.Normalizations.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.Group.GroupType;
import com.sysavio.metadatamanager.model.Item.ItemType;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Normalization actions on the assets of a title: add a child asset, copy the series' assets into
 * the package, remove assets or fields, keep only the matched assets.
 */
public class NormalizationAssetActionsTest {

    /**
     * The rule has no conditions, and its actions still run in order. The second action's section
     * type carries a NEW/ prefix, and the assertions show that it writes to the poster the first
     * action just added. It can only do so because it comes after addAsset.
     */
    @Test
    public void childAssetIsAddedAndTheNextActionFillsIt() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Title/Text", "Movie"))));
        int ruleSetId = saveRuleSet(rule(null,
                action(CLASS + "addAsset(String, boolean, EvaluatorResults, TitleExt)", "sectionType", "PACKAGE/TITLE/POSTER",
                        "forMatched", "false", "matchedItems", null, "titleExt", null),
                onField("change" + ONE_FIELD, "NEW/PACKAGE/TITLE/POSTER", "/Fields/Name", true, "value", "poster")));

        // The results must report both a modification and added assets.
        RuleResults results = run(title, ruleSetId);

        Asset poster = asset(title, "POSTER");
        assertEquals("PACKAGE/TITLE/POSTER", poster.getPath());
        assertEquals(Arrays.asList("poster"), values(poster, "/Fields/Name"));
        assertTrue(results.isModified() && results.isAddedAssets());
    }

    /**
     * The series is stored first so that it has an id for the package to point to through
     * setSeriesDocumentId.
     */
    @Test
    public void seriesAssetsAreCopiedIntoThePackage() throws Exception {
        Title series = stored(group(GroupType.SERIES, item(ItemType.POSTER, field("/Fields/Name", "series poster"))));
        Group packageAsset = group(GroupType.PACKAGE, group(GroupType.TITLE));
        packageAsset.setSeriesDocumentId(series.getId());
        Title title = stored(packageAsset);
        int ruleSetId = saveRuleSet(rule(null, action(CLASS + "copyAsset(String, Boolean, EvaluatorResults, TitleExt)",
                "sectionType", "SERIES/POSTER", "forMatched", "false", "matchedItems", null, "titleExt", null)));

        run(title, ruleSetId);

        Asset copy = asset(title, "POSTER");
        // The copy lands directly under PACKAGE, not under TITLE. The series still has exactly one
        // poster, so the asset is copied, not moved.
        assertEquals("PACKAGE/POSTER", copy.getPath());
        assertEquals(Arrays.asList("series poster"), values(copy, "/Fields/Name"));
        assertEquals(1, series.getAssets("POSTER").size());
    }

    @Test
    public void assetsAndRepeatedFieldsAreRemovedAndTheRestRenumbered() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE,
                field("/Fields/Actor/Name", "Ann", 1, 1, 1), field("/Fields/Actor/@role", "lead", 1, 1),
                field("/Fields/Actor/Name", "Bob", 1, 2, 1), field("/Fields/Actor/@role", "extra", 1, 2),
                field("/Fields/Actor/Name", "Cid", 1, 3, 1), field("/Fields/Actor/@role", "lead", 1, 3),
                field("/Fields/Actor/Name", "Dan", 1, 4, 1), field("/Fields/Actor/@role", "lead", 1, 4),
                item(ItemType.POSTER, field("/Fields/Name", "small")), item(ItemType.POSTER))));
        TreAction removeExtras = onField("remove" + ONE_FIELD_NO_VALUE, "PACKAGE/TITLE", "/Fields/Actor", true);
        // As in removeMatched, parameter 1 of the action is set to the Actor xpath.
        removeExtras.getParams().get(1).setValue("/Fields/Actor");
        int ruleSetId = saveRuleSet(rule(complex("PACKAGE/TITLE", "/Fields/Actor", "/Fields/Actor/@role", "extra"),
                removeExtras, onField("remove" + ONE_FIELD_NO_VALUE, "PACKAGE/TITLE/POSTER", "", false)));

        run(title, ruleSetId);

        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("Ann@1,1,1", "Cid@1,2,1", "Dan@1,3,1"), positioned(titleAsset, "/Fields/Actor/Name"));
        assertEquals(Arrays.asList("lead@1,1", "lead@1,2", "lead@1,3"), positioned(titleAsset, "/Fields/Actor/@role"));
        assertEquals(0, title.getAssets("POSTER").size());
    }

    /**
     * Two rules run in one set. In the first poster, "xx" at position 2 is removed and "fr" moves
     * from 3 to 2, while the second poster keeps 1 and 2. Bob is removed, so Cid moves from actor
     * 3 to actor 2. His Character occurrences (1,3,1) and (1,3,2) become (1,2,1) and (1,2,2),
     * while Ann's Eve stays at (1,1,1).
     */
    @Test
    public void removalRenumbersEachAssetsRepeatedFieldsOnly() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE,
                field("/Fields/Actor/Name", "Ann", 1, 1, 1), field("/Fields/Actor/Character", "Eve", 1, 1, 1),
                field("/Fields/Actor/Name", "Bob", 1, 2, 1),
                field("/Fields/Actor/Name", "Cid", 1, 3, 1), field("/Fields/Actor/Character", "Fay", 1, 3, 1),
                field("/Fields/Actor/Character/@lang", "fr", 1, 3, 1), field("/Fields/Actor/Character", "Gil", 1, 3, 2),
                item(ItemType.POSTER, field("/Fields/Language", "en", 1, 1), field("/Fields/Language", "xx", 1, 2),
                        field("/Fields/Language", "fr", 1, 3)),
                item(ItemType.POSTER, field("/Fields/Language", "de", 1, 1), field("/Fields/Language", "es", 1, 2)))));
        int ruleSetId = saveRuleSet(
                rule(condition("PACKAGE/TITLE/POSTER", "/Fields/Language", LogicalOperator.EQUAL, "xx"),
                        removeMatched("PACKAGE/TITLE/POSTER", "/Fields/Language")),
                rule(condition("PACKAGE/TITLE", "/Fields/Actor/Name", LogicalOperator.EQUAL, "Bob"),
                        removeMatched("PACKAGE/TITLE", "/Fields/Actor/Name")));

        run(title, ruleSetId);

        List<Asset> posters = title.getAssets("POSTER");
        assertEquals(Arrays.asList("en@1,1", "fr@1,2"), positioned(posters.get(0), "/Fields/Language"));
        assertEquals(Arrays.asList("de@1,1", "es@1,2"), positioned(posters.get(1), "/Fields/Language"));
        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("Ann@1,1,1", "Cid@1,2,1"), positioned(titleAsset, "/Fields/Actor/Name"));
        // The Character query also returns the @lang attribute beneath it, which is why "fr"
        // appears in this list with Fay's positions.
        assertEquals(Arrays.asList("Eve@1,1,1", "Fay@1,2,1", "fr@1,2,1", "Gil@1,2,2"),
                positioned(titleAsset, "/Fields/Actor/Character"));
    }

    /** Removes the fields the rule's condition matched. */
    private static TreAction removeMatched(String sectionType, String xpath) {
        // Parameter 1 of the action is set to the same xpath as the condition's field.
        TreAction remove = onField("remove" + ONE_FIELD_NO_VALUE, sectionType, xpath, true);
        remove.getParams().get(1).setValue(xpath);
        return remove;
    }

    /**
     * Only the second poster has a field, so it is the one the ISNOTEMPTY condition with an empty
     * xpath matches. removeAllOthers drops the other two posters. The MOVIE survives because only
     * the POSTER section type is given.
     */
    @Test
    public void onlyTheMatchedAssetsAreKept() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, item(ItemType.POSTER),
                item(ItemType.POSTER, field("/Fields/Name", "kept")), item(ItemType.POSTER), item(ItemType.MOVIE))));
        int ruleSetId = saveRuleSet(rule(condition("PACKAGE/TITLE/POSTER", "", LogicalOperator.ISNOTEMPTY),
                action(CLASS + "removeAllOthers(String, EvaluatorResults, Title)", "sectionType", "PACKAGE/TITLE/POSTER",
                        "matchedItems", null, "title", null)));

        run(title, ruleSetId);

        assertEquals(1, title.getAssets("POSTER").size());
        assertEquals(Arrays.asList("kept"), values(asset(title, "POSTER"), "/Fields/Name"));
        assertEquals(1, title.getAssets("MOVIE").size());
    }
}
