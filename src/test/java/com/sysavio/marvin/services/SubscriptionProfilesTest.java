/*
 * Checks the subscription-profile provider against rule sets saved through the rule manager. Each
 * test builds NORMALIZATION rule sets whose rules carry enhancement actions naming a profile id
 * and a field, saves them and stores titles. It then asks the provider which profile ids apply to
 * a title, or which rule sets use a profile. The assertions show that a profile is reported for a
 * title only when the rule set's title-name condition, event, sites, filter and enabled state all
 * let it through.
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
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.me.service.MEManager;
import com.ericsson.cms.me.service.dto.MEProfile;
import com.ericsson.cms.me.service.dto.MEProfileField;
import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementField;
import com.ericsson.rules.fieldprovider.metadataenhancement.IMetadataEnhancementProvider;
import com.ericsson.rules.fieldprovider.metadataenhancement.ISubscriptionProfile;
import com.ericsson.rules.fieldprovider.metadataenhancement.ISubscriptionProfileProvider;
import com.ericsson.rules.fieldprovider.metadataenhancement.RuleSetSubscriptionProfile;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.udt.DataTypes;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class SubscriptionProfilesTest {

    @BeforeClass
    public static void onlyThisClassesRuleSets() throws Exception {
        RuleSets.disableAll();
    }

    /** An enhancement action: copies the profile's field into the title's genre. */
    private static TreAction enhancement(long profileId, String fieldIdentifier) {
        // Parameters are name/value pairs in order. The profile id travels as a decimal string in
        // sectionType and the field identifier in xpath, and these two values are what the
        // provider's answers are checked against: enhancement(7001, "genre") gives sectionType
        // "7001" and xpath "genre".
        return action("com.sysavio.marvin.actions.NormalizationActions.copyOverride(FieldType, String, String, String, Boolean, "
                + "String, String, String, Boolean, EvaluatorResults, TitleExt)", "fieldType", "ENHANCEMENT", "sectionType",
                String.valueOf(profileId), "rootxpath", "", "xpath", fieldIdentifier, "forMatched", "false", "sectionTypeRhs",
                "PACKAGE/TITLE", "rootxpathRhs", "", "xpathRhs", "/Fields/Genre", "forMatchedRhs", "false", "matchedItems", null,
                "titleExt", null);
    }

    /** A NORMALIZATION rule set with one rule per title name: its enhancement actions apply when the title has that name. */
    private static TreRuleSet enhancing(String name, TreEvent event, Object... titleNamesAndActions) throws Exception {
        TreRuleSet ruleSet = ruleSet(name, "NORMALIZATION", event);
        // The varargs are read in pairs, name then action: ("Blue", a, "Red", b) yields two rules,
        // at i = 0 and i = 2. An odd length fails with ArrayIndexOutOfBoundsException at the last
        // name, and a wrong type in either slot fails the cast with ClassCastException.
        for (int i = 0; i < titleNamesAndActions.length; i += 2) {
            // Each condition tests /Fields/Title/Text for equality, so a rule applies only to a
            // title stored under exactly that name.
            ruleSet.getRules().add(rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL,
                    (String) titleNamesAndActions[i])), (TreAction) titleNamesAndActions[i + 1]));
        }
        return ruleSet;
    }

    /**
     * Takes the id from the object saveRuleSet returns; the tests use it to query by rule set and
     * to compare against ShallowRuleSet and RuleSetSubscriptionProfile ids.
     */
    private static int save(TreRuleSet ruleSet) throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        return ruleManager.saveRuleSet(ruleSet).getRuleSetId();
    }

    private static ISubscriptionProfileProvider profiles() throws Exception {
        return Container.lookup("cms/SubscriptionProfileProvider/local");
    }

    @Test
    public void profilesOfATitleAndRuleSetsOfAProfile() throws Exception {
        MEManager feed = Container.lookup("cms/MEManager/localbean");
        IMetadataEnhancementField genre = new MEProfileField("genre", "Genre", DataTypes.STRING);
        // Registers profile 7001 with its single genre field. 7002 is not registered here and is
        // used only in the Red rule's action.
        feed.addSubscriptionProfile(new MEProfile(7001L, "Genres", new HashSet<>(Arrays.asList(genre))));
        int id = save(enhancing("Genres for blue titles", TreEvent.INGEST, "Blue", enhancement(7001, "genre"), "Red",
                enhancement(7002, "genre")));
        // Only a title named Blue is stored, so the Red rule never matches and 7002 must be
        // absent. Asking with TARGETED excludes 7001 because the rule set was saved for INGEST.
        Title blue = stored("Blue");

        assertTrue(profiles().getSubscriptionProfiles(blue).contains(7001L));
        assertFalse(profiles().getSubscriptionProfiles(blue).contains(7002L));
        assertTrue(profiles().getSubscriptionProfiles(blue, TreEvent.INGEST).contains(7001L));
        assertFalse(profiles().getSubscriptionProfiles(blue, TreEvent.TARGETED).contains(7001L));
        // Compared as sets, so the order of the returned collection does not matter.
        assertEquals(new HashSet<>(Arrays.asList(7001L)), new HashSet<>(profiles().getSubscriptionProfilesByRuleSet(blue, id)));

        // Copied into a list so that the single user can be read by index.
        List<RuleSetSubscriptionProfile> users = new ArrayList<>(profiles().getAllRulesUsingThisProfile(7001L));
        assertEquals(1, users.size());
        assertEquals(id, users.get(0).getRuleSetId().intValue());
        assertEquals("NORMALIZATION", users.get(0).getPackageName());
        assertEquals(Arrays.asList("genre"), users.get(0).getFieldIdentifiers());

        IMetadataEnhancementProvider me = Container.lookup("cms/MEManager/local");
        // findFirst().get() throws NoSuchElementException if no listed profile has id 7001. The
        // overload taking a profile object returns ShallowRuleSet values rather than
        // RuleSetSubscriptionProfile.
        ISubscriptionProfile profile = me.getSubscriptionProfiles().stream().filter(p -> p.getId() == 7001L).findFirst().get();
        Collection<ShallowRuleSet> byProfile = profiles().getAllRulesUsingThisProfile(profile);
        assertEquals(1, byProfile.size());
        assertEquals(id, byProfile.iterator().next().getRuleSetId().intValue());
    }

    @Test
    public void profilesFollowTheRuleSetsSitesFilterStateAndEvent() throws Exception {
        // port is created as DISTRIBUTION with coastSite as its third argument, and inland with
        // null, which the assertions below treat as port lying inside the logical Coast site.
        int coastSite = Rows.site("LOGICAL", "Coast", null);
        int port = Rows.site("DISTRIBUTION", "Port", coastSite);
        int inlandSite = Rows.site("DISTRIBUTION", "Inland", null);
        // Four rule sets, one profile each, all matching the name Green: 7101 is tied to Coast,
        // 7102 is global, 7103 is disabled and runs on INGEST, and 7104 is filtered to titles
        // named Other. Each assertion below isolates one of site, enabled state, filter and event.
        TreRuleSet onCoast = enhancing("Coast genres", TreEvent.TARGETED, "Green", enhancement(7101, "genre"));
        // The rule set refers to Coast through a Site carrying only its id; with runOnGlobal false
        // it is tied to that site alone.
        Site coast = new Site();
        coast.setId(coastSite);
        onCoast.setSites(new HashSet<>(Arrays.asList(coast)));
        onCoast.setRunOnGlobal(false);
        save(onCoast);
        save(enhancing("Global genres", TreEvent.TARGETED, "Green", enhancement(7102, "genre")));
        TreRuleSet disabled = enhancing("Disabled genres", TreEvent.INGEST, "Green", enhancement(7103, "genre"));
        disabled.setEnabled(false);
        int disabledId = save(disabled);
        TreRuleSet filtered = enhancing("Genres of other titles", TreEvent.TARGETED, "Green", enhancement(7104, "genre"));
        filtered.setFilter(new TitleFilter(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL, "Other"))));
        save(filtered);
        // Two titles share the name Green. Only greenOnPort gets a site_title row linking it to
        // port, which the site-less lookup further down relies on to pick 7101 for it.
        Title green = stored("Green");
        Title greenOnPort = stored("Green");
        Rows.sql("insert into site_title (title_id, site_id) values (?, ?)", greenOnPort.getId(), port);

        // A site inside a logical site of the rule set counts; a global rule set runs only without a site.
        Collection<Long> onPort = profiles().getSubscriptionProfilesBySite(green, port);
        assertTrue(onPort.contains(7101L));
        assertFalse(onPort.contains(7102L));
        Collection<Long> inland = profiles().getSubscriptionProfilesBySite(green, inlandSite);
        assertFalse(inland.contains(7101L) || inland.contains(7102L));
        Collection<Long> global = profiles().getSubscriptionProfilesBySite(green, null);
        assertTrue(global.contains(7102L));
        // 7104's filter needs the name Other, so it is left out for Green even though its rule
        // condition matches.
        assertFalse(global.contains(7101L) || global.contains(7104L));
        // Without a site given, the title's own distribution site decides.
        Collection<Long> ofTitleOnPort = profiles().getSubscriptionProfiles(greenOnPort);
        assertTrue(ofTitleOnPort.contains(7101L));
        assertFalse(ofTitleOnPort.contains(7102L));

        // A disabled rule set counts only when asked for by its id.
        assertFalse(profiles().getSubscriptionProfiles(green).contains(7103L));
        // 7103 is reported here although its rule set is disabled, because its id selects it.
        assertEquals(new HashSet<>(Arrays.asList(7103L)), new HashSet<>(profiles().getSubscriptionProfilesByRuleSet(green, disabledId)));

        // The event is optional: without one, every active rule set counts.
        Collection<Long> anyEvent = profiles().getSubscriptionProfiles(green, null);
        assertTrue(anyEvent.contains(7102L));
        // 7103 stays out for being disabled and 7104 for its filter, even with no event narrowing
        // the search.
        assertFalse(anyEvent.contains(7103L) || anyEvent.contains(7104L));
    }

    @Test
    public void ruleSetsOfAProfileByItsFields() throws Exception {
        // Both rule sets use profile 7201. twoFields gets a second action on the same rule, so one
        // rule set names both genre and mood. No title named Any is stored; these lookups take
        // only a profile.
        TreRuleSet twoFields = enhancing("Genre and mood", TreEvent.INGEST, "Any", enhancement(7201, "genre"));
        twoFields.getRules().get(0).getActions().add(enhancement(7201, "mood"));
        int twoFieldsId = save(twoFields);
        int moodId = save(enhancing("Mood only", TreEvent.INGEST, "Any", enhancement(7201, "mood")));

        // Two users, in save order: index 0 is twoFields, whose identifiers are compared as a set
        // so their order does not matter, and index 1 is the mood-only rule set.
        List<RuleSetSubscriptionProfile> users = new ArrayList<>(profiles().getAllRulesUsingThisProfile(7201L));
        assertEquals(2, users.size());
        assertEquals(twoFieldsId, users.get(0).getRuleSetId().intValue());
        assertEquals(new HashSet<>(Arrays.asList("genre", "mood")), new HashSet<>(users.get(0).getFieldIdentifiers()));
        assertEquals(Arrays.asList("mood"), users.get(1).getFieldIdentifiers());

        Set<IMetadataEnhancementField> genreOnly = new HashSet<>(Arrays.asList(new MEProfileField("genre", "Genre", DataTypes.STRING)));
        // Passing a profile object narrows by its fields. Genre alone matches only twoFields,
        // while mood matches both rule sets in save order, and that order is checked because ids
        // keeps it and the comparison is with a list.
        assertEquals(Arrays.asList(twoFieldsId), ids(profiles().getAllRulesUsingThisProfile(new MEProfile(7201L, "Moods", genreOnly))));
        Set<IMetadataEnhancementField> moodOnly = new HashSet<>(Arrays.asList(new MEProfileField("mood", "Mood", DataTypes.STRING)));
        assertEquals(Arrays.asList(twoFieldsId, moodId), ids(profiles().getAllRulesUsingThisProfile(new MEProfile(7201L, "Moods", moodOnly))));
        // A profile with no fields is used by no rule set.
        assertTrue(profiles().getAllRulesUsingThisProfile(new MEProfile(7201L, "Empty", new HashSet<>())).isEmpty());
    }

    /**
     * Keeps the collection's iteration order, so the list comparisons also check the order of the
     * rule sets.
     */
    private static List<Integer> ids(Collection<ShallowRuleSet> ruleSets) {
        return ruleSets.stream().map(ShallowRuleSet::getRuleSetId).collect(Collectors.toList());
    }
}
