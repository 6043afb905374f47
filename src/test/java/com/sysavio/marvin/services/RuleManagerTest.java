/*
 * Exercises the rule manager bean and the services around it: saving and reading rule sets, the
 * cache, revisions, text search, scheduled jobs, site and MSO links, deletion, and cache updates
 * sent over a Hazelcast topic. Each test builds rule sets with the RuleSets helpers and saves them
 * through IRuleManager from Container. It then checks the database copy, the RuleManagerCache copy
 * and the related services. Since rule sets of other tests stay in the database, list checks use
 * containment or keep only this test's ids through only. The order and the global flag are written
 * by reflection.
 */
package com.sysavio.marvin.services;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.cms.criteria.ret.RetOperand;
import com.ericsson.cms.scheduler.IScheduler;
import com.ericsson.cms.scheduler.entities.Job;
import com.ericsson.cms.scheduler.entities.ScheduleRule;
import com.ericsson.cms.sites.core.entities.Site;
import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.sysavio.cms.rules.service.RuleDeleteException;
import com.sysavio.cms.rules.service.audit.RulesetStatusAuditor;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.cms.rules.service.category.IRuleManagerRemote;
import com.sysavio.cms.rules.service.category.IRuleSetRevisionManager;
import com.sysavio.cms.rules.service.category.RuleSetsNotAssocWSiteExpception;
import com.sysavio.cms.rules.service.category.TreRuleSetCachable;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.engine.UpdateRulesCacheMessage;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;

import com.ericsson.neptune.clustermgmt.service.ClusterConstant;
import com.hazelcast.config.ClasspathXmlConfig;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

public class RuleManagerTest {

    /**
     * Builds a VALIDATION rule set on INGEST with one rule: when Title/Text is empty, it raises an
     * error with the message 'The title has no name'.
     */
    private static TreRuleSet newValidation(String name) throws Exception {
        return ruleSet(name, "VALIDATION", TreEvent.INGEST,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISEMPTY)),
                        action("com.sysavio.marvin.actions.ValidationActions.raiseError(String)", "message", "The title has no name")));
    }

    /**
     * The bean is looked up anew on each call.
     */
    private static IRuleManager ruleManager() throws Exception {
        return Container.lookup("cms/RuleManagerImpl/local");
    }

    private static List<Integer> ids(List<TreRuleSet> ruleSets) {
        return ruleSets.stream().map(TreRuleSet::getRuleSetId).collect(Collectors.toList());
    }

    /** The ids of the list that are among the given ones, in the list's order. */
    private static List<Integer> only(List<Integer> ids, Integer... mine) {
        // For example, ids [7, 3, 9] with mine 9 and 7 give [7, 9], and duplicates in ids are
        // kept.
        return ids.stream().filter(Arrays.asList(mine)::contains).collect(Collectors.toList());
    }

    private static List<Integer> shallowIds(java.util.Collection<ShallowRuleSet> ruleSets) {
        return ruleSets.stream().map(ShallowRuleSet::getRuleSetId).collect(Collectors.toList());
    }

    /** Sets the position the rules editor gives a rule set (the editor sends it in the rule set's XML). */
    private static void saveOrder(int ruleSetId, int order) throws Exception {
        TreRuleSet ruleSet = ruleManager().getRuleSet(ruleSetId);
        // The private field order_ is written by reflection, and saveRuleSetOrder then stores the
        // position.
        Field field = TreRuleSet.class.getDeclaredField("order_");
        field.setAccessible(true);
        field.set(ruleSet, order);
        ruleManager().saveRuleSetOrder(ruleSet);
    }

    @Test
    public void savedRuleSetIsReadBackWholeCachedSearchableAndRevised() throws Exception {
        TreRuleSet saved = ruleManager().saveRuleSet(newValidation("Title must have a moniker"));
        int id = saved.getRuleSetId();

        // Read back, the rule set keeps its name, package, event, the condition's field and the
        // action's message parameter.
        TreRuleSet read = ruleManager().getRuleSet(id);
        assertEquals("Title must have a moniker", read.getRuleName());
        assertEquals("VALIDATION", read.getTpackage().getName());
        assertEquals(Collections.singleton(TreEvent.INGEST), read.getEvents());
        TreStandardRule rule = (TreStandardRule) read.getRules().get(0);
        // The condition tree's root is a single operand whose predicate compares a field with a
        // right-hand value.
        PredicateRightValue predicate = (PredicateRightValue) ((RetOperand) rule.getConditionAsTree().getRoot()).getPredicate();
        assertEquals("/Fields/Title/Text", predicate.getFieldLeft());
        assertEquals("The title has no name", rule.getActions().get(0).getParams().get(0).getValue());

        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        // Saving also puts the rule set into the local cache.
        assertEquals("Title must have a moniker", cache.getRuleSet(id).getRuleName());

        // Search matches the package name regardless of case. With enabled true and the text
        // 'moniker titles' it finds the new rule set, with false it leaves it out, and with null
        // plus the text 'ingest', which only its event matches, it finds it.
        assertEquals(Arrays.asList(id), ids(ruleManager().getRuleSets("validation", true, "moniker titles")));
        assertTrue(ruleManager().getRuleSets("VALIDATION", false, null).stream().noneMatch(r -> r.getRuleSetId() == id));
        assertTrue(ids(ruleManager().getRuleSets("VALIDATION", null, "ingest")).contains(id));

        IRuleSetRevisionManager revisions = Container.lookup("cms/RuleSetRevisionManagerImpl/local");
        // A first save is revision 1, and that revision can be read back by number.
        assertEquals(1, revisions.getLatestRevision(id));
        assertEquals("Title must have a moniker", revisions.getRuleSetByRevision(1, id).getRuleName());

        // A rule set whose global flag was never set is saved as not global.
        TreRuleSet unflagged = newValidation("Unflagged");
        // The field is set to null by reflection, and the rule set read back reports false.
        Field global = TreRuleSet.class.getDeclaredField("runOnGlobal");
        global.setAccessible(true);
        global.set(unflagged, null);
        assertFalse(ruleManager().getRuleSet(ruleManager().saveRuleSet(unflagged).getRuleSetId()).isRunOnGlobal());
    }

    @Test
    public void uiUpdateAndImportWithUuid() throws Exception {
        TreRuleSet saved = ruleManager().saveRuleSet(newValidation("Before the update"));
        int id = saved.getRuleSetId();

        TreRuleSet edited = ruleManager().getRuleSet(id);
        edited.setRuleName("After the update");
        edited.setEnabled(false);
        edited.setUiUpdate(true);
        // With uiUpdate set, the second argument becomes the description of the new revision,
        // which is the second entry in the list.
        ruleManager().saveRuleSet(edited, "renamed");
        TreRuleSet read = ruleManager().getRuleSet(id);
        assertEquals("After the update", read.getRuleName());
        assertFalse(read.getEnabled());
        IRuleSetRevisionManager revisions = Container.lookup("cms/RuleSetRevisionManagerImpl/local");
        assertEquals("renamed", revisions.getRuleSetRevisions(id).get(1).getDescription());
        // Saved again unchanged, twice: no revision; a changed rule: one more.
        for (int i = 0; i < 2; i++) {
            TreRuleSet unchanged = ruleManager().getRuleSet(id);
            unchanged.setUiUpdate(true);
            ruleManager().saveRuleSet(unchanged);
        }
        // The two unchanged saves leave the latest revision at 2, and changing the action's
        // message makes it 3.
        assertEquals(2, revisions.getLatestRevision(id));
        TreRuleSet changed = ruleManager().getRuleSet(id);
        ((TreStandardRule) changed.getRules().get(0)).getActions().get(0).getParams().get(0).setValue("No name");
        changed.setUiUpdate(true);
        ruleManager().saveRuleSet(changed);
        assertEquals(3, revisions.getLatestRevision(id));
        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        assertEquals("After the update", cache.getRuleSet(id).getRuleName());
        // The remote interface reads the same updated name as the cache.
        IRuleManagerRemote remote = Container.lookup("cms/RuleManagerImpl/remote");
        assertEquals("After the update", remote.getRuleSet(id).getRuleName());

        // An import from another system: its id is not in this database, its uuid is kept.
        TreRuleSet imported = newValidation("Imported");
        imported.setRuleSetId(987654);
        UUID uuid = UUID.randomUUID();
        imported.setUuid(uuid);
        Integer importedId = ruleManager().saveRuleSet(imported).getRuleSetId();
        assertEquals("Imported", ruleManager().getRuleSet(importedId).getRuleName());
        // Exactly one rule set carries the uuid, the cache can be queried by the uuid string, and
        // getRuleSetsByName returns ids rather than rule sets.
        List<TreRuleSet> byUuid = ruleManager().getRuleSetsByUuid(uuid.toString());
        assertEquals(1, byUuid.size());
        assertEquals(importedId, byUuid.get(0).getRuleSetId());
        assertEquals(byUuid.get(0).getRuleSetId(), cache.getRuleSet(uuid.toString()).getRuleSetId());
        assertEquals(Arrays.asList(byUuid.get(0).getRuleSetId()), ruleManager().getRuleSetsByName("Imported"));
    }

    @Test
    public void scheduledRuleSetHasAJobFollowingItsStatus() throws Exception {
        // A PROCESSING rule set on SCHEDULE with a condition but no action, whose schedule starts
        // one day from now with a repeat interval of 86 400.
        TreRuleSet ruleSet = ruleSet("Nightly", "PROCESSING", TreEvent.SCHEDULE,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISNOTEMPTY))));
        ScheduleRule schedule = new ScheduleRule();
        schedule.setStartDate(new Date(System.currentTimeMillis() + 86_400_000L));
        schedule.setRepeatInterval(86_400L);
        ruleSet.setScheduleRule(schedule);
        int id = ruleManager().saveRuleSet(ruleSet).getRuleSetId();

        IScheduler scheduler = Container.lookup("cms/Scheduler/local");
        // Saving creates one active scheduler job, found by the entity type 'ruleset' and the rule
        // set id.
        List<Job> jobs = scheduler.getJobsByAssociatedEntity("ruleset", id);
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isActive());
        assertEquals(86_400L, ruleManager().getRuleSetWithSchedule(id).getScheduleRule().getRepeatInterval().longValue());
        assertTrue(shallowIds(ruleManager().getSchedulableRuleSets()).contains(id));

        // Disabling also deactivates the job, appends an audit entry of the form 'RuleSet
        // <name>:<id> {json}', and updates the cache.
        ruleManager().setRuleSetsEnabled(Arrays.asList(id), false);
        assertFalse(ruleManager().getRuleSet(id).getEnabled());
        assertFalse(scheduler.getJobsByAssociatedEntity("ruleset", id).get(0).isActive());
        List<String> audit = RulesetStatusAuditor.getInstance().getEntries();
        assertEquals("RuleSet Nightly:" + id + " {\"RuleSet\":{\"enable\":false}}", audit.get(audit.size() - 1));
        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        assertFalse(cache.getRuleSet(id).isEnabled());

        // Without a schedule the job goes.
        TreRuleSet unscheduled = ruleManager().getRuleSetWithSchedule(id);
        // Saving with a null schedule removes the job altogether.
        unscheduled.setScheduleRule(null);
        ruleManager().saveRuleSet(unscheduled);
        assertTrue(scheduler.getJobsByAssociatedEntity("ruleset", id).isEmpty());
    }

    @Test
    public void ruleSetsAreListedByPackageEventSiteAndOrder() throws Exception {
        // Region is a LOGICAL site, and City is a DISTRIBUTION site under it.
        int regionSite = Rows.site("LOGICAL", "Region", null);
        int citySite = Rows.site("DISTRIBUTION", "City", regionSite);
        TreRuleSet onRegion = ruleSet("On the region", "PRIORITIZATION", TreEvent.TARGETED,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISEMPTY))));
        Site region = new Site();
        region.setId(regionSite);
        onRegion.setSites(new HashSet<>(Arrays.asList(region)));
        onRegion.setRunOnGlobal(false);
        // The region rule set is site-bound and on TARGETED, while 'Everywhere' is global and on
        // INGEST.
        int regionId = ruleManager().saveRuleSet(onRegion).getRuleSetId();
        int globalId = ruleManager().saveRuleSet(ruleSet("Everywhere", "PRIORITIZATION", TreEvent.INGEST,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISEMPTY))))).getRuleSetId();

        // Orders 2 and 1 put the global rule set first in package listings.
        saveOrder(regionId, 2);
        saveOrder(globalId, 1);

        // The manager, cache and shallow listings all give the global rule set first, then the
        // region's, and the lower-case package name still matches.
        assertEquals(Arrays.asList(globalId, regionId), only(ids(ruleManager().getRuleSetsByPackage("prioritization")), globalId, regionId));
        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        assertEquals(Arrays.asList(globalId, regionId), only(cache.getRuleSetsByPackage("PRIORITIZATION").stream()
                .map(TreRuleSetCachable::getRuleSetId).collect(Collectors.toList()), globalId, regionId));
        assertEquals(Arrays.asList(globalId, regionId), only(shallowIds(ruleManager().getShallowRuleSetsByPackage("PRIORITIZATION")), globalId, regionId));
        // The global-only query leaves the site-bound rule set out, and the package-and-event
        // queries select by event: TARGETED gives the region's, global INGEST gives 'Everywhere'.
        assertEquals(Arrays.asList(globalId), only(ids(ruleManager().getGlobalRuleSetsByPackage("PRIORITIZATION")), globalId, regionId));
        assertEquals(Arrays.asList(regionId), only(ids(ruleManager().getRuleSetsByPackAndEvnt("PRIORITIZATION", "TARGETED")), globalId, regionId));
        assertTrue(ids(ruleManager().getRulesByEvent("TARGETED")).contains(regionId));
        assertEquals(Arrays.asList(globalId), only(ids(ruleManager().getGlobalRSByPackAndEvnt("PRIORITIZATION", "INGEST")), globalId, regionId));
        // A rule set on a parent site applies to its child sites.
        assertEquals(Arrays.asList(regionId), ids(ruleManager().getRuleSetBySitePackage(citySite, "PRIORITIZATION")));
        assertEquals(Arrays.asList(regionId), ids(ruleManager().getRuleSetBySitePackageEvent(citySite, "PRIORITIZATION", TreEvent.TARGETED)));
        // Listing by the region site itself returns only the rule set bound to it.
        assertEquals(Arrays.asList(regionId), shallowIds(ruleManager().getAllRuleSetsBySite(regionSite)));
        // The ids are sorted before comparing, and the expected list relies on the region rule
        // set, saved first, having the smaller id.
        assertEquals(Arrays.asList(regionId, globalId), ids(ruleManager().getRuleSets(Arrays.asList(regionId, globalId)))
                .stream().sorted().collect(Collectors.toList()));

        // Removing a site: refused for a rule set that is not on it, and nothing is changed.
        try {
            ruleManager().disassociateRuleSetsSite(Arrays.asList(regionId, globalId), regionSite);
            fail();
        } catch (RuleSetsNotAssocWSiteExpception expected) {
            // The exception lists the rule sets that are not on the site, here only the global
            // one.
            assertEquals(Arrays.asList(globalId), expected.getRuleSetIds());
        }
        // The region rule set keeps its site after the refusal, and removing the site from it
        // alone then succeeds.
        assertEquals(1, ruleManager().getRuleSet(regionId).getSites().size());
        ruleManager().disassociateRuleSetsSite(Arrays.asList(regionId), regionSite);
        assertTrue(ruleManager().getRuleSet(regionId).getSites().isEmpty());
    }

    @Test
    public void deleteIsRefusedWithTheReasonsAndOtherwiseRemovesEverything() throws Exception {
        int harbour = Rows.site("DISTRIBUTION", "Harbour", null);
        TreRuleSet onSite = newValidation("On a site");
        Site site = new Site();
        site.setId(harbour);
        onSite.setSites(new HashSet<>(Arrays.asList(site)));
        ScheduleRule schedule = new ScheduleRule();
        schedule.setStartDate(new Date(System.currentTimeMillis() + 86_400_000L));
        // A schedule starting a day ahead gives the site-bound rule set a scheduler job.
        onSite.setScheduleRule(schedule);
        int siteRuleSet = ruleManager().saveRuleSet(onSite).getRuleSetId();
        int plain = ruleManager().saveRuleSet(newValidation("Plain")).getRuleSetId();

        // With only the Scheduler_Delete permission, deleting the site-bound rule set is refused
        // with errSiteModifyNotAuthorized and the rule set id as the message. The property is
        // cleared in finally so it does not carry over to later tests.
        System.setProperty("authorization.permissions", "Scheduler_Delete");
        try {
            ruleManager().deleteRuleSets(Arrays.asList(plain, siteRuleSet));
            fail();
        } catch (RuleDeleteException expected) {
            assertEquals("errSiteModifyNotAuthorized", expected.getReasons().get(0).getErrorCode());
            assertEquals(String.valueOf(siteRuleSet), expected.getReasons().get(0).getMessage());
        } finally {
            System.clearProperty("authorization.permissions");
        }
        // The refused call kept nothing: the first rule set is still there, the second keeps its job.
        assertNotNull(ruleManager().getRuleSet(plain));
        IScheduler scheduler = Container.lookup("cms/Scheduler/local");
        assertTrue(scheduler.getJobsByAssociatedEntity("ruleset", siteRuleSet).get(0).isActive());

        // Without the property the same call succeeds, and the rule sets, the job, the cache
        // entries and the revisions (latest revision 0) are all gone.
        ruleManager().deleteRuleSets(Arrays.asList(plain, siteRuleSet));
        assertTrue(ruleManager().getRuleSets(Arrays.asList(plain, siteRuleSet)).isEmpty());
        assertTrue(scheduler.getJobsByAssociatedEntity("ruleset", siteRuleSet).isEmpty());
        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        assertNull(cache.getRuleSet(plain));
        IRuleSetRevisionManager revisions = Container.lookup("cms/RuleSetRevisionManagerImpl/local");
        assertEquals(0, revisions.getLatestRevision(plain));
    }

    @Test
    public void msoOverridesAreLinkedAndUnlinked() throws Exception {
        // The returning clause gives back the new mso row's id.
        int north = Rows.insert("insert into mso (mso_name) values (?) returning id", "Cable North");
        TreRuleSet base = ruleSet("Override for the north", "MSOOVERRIDE", TreEvent.TARGETED,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISNOTEMPTY))));
        // Linked to the north operator, the override is listed under that mso by the manager and
        // reports it in the cache's getMsos.
        TreMsoOverrrideRuleSet override = RuleSets.msoOverride(base, north);
        int id = ruleManager().saveRuleSet(override).getRuleSetId();

        assertEquals(Arrays.asList(id), shallowIds(ruleManager().getRuleSetsAssociatedMsos(north)));
        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        assertEquals(Collections.singleton(north), cache.getRuleSet(id).getMsos());

        // deleteMsoReference drops the operator's link, and the override stays with an empty mso
        // set.
        ruleManager().deleteMsoReference(north);
        assertTrue(ruleManager().getRuleSetsAssociatedMsos(north).isEmpty());
        assertTrue(((TreMsoOverrrideRuleSet) ruleManager().getRuleSet(id)).getMsos().isEmpty());
    }

    @Test
    public void fieldUseAndOutdatedSearchDocuments() throws Exception {
        // The condition reads /Fields/Provider and the prefix action writes /Fields/Summary/Short,
        // so both paths count as used, while a path in no rule does not.
        int id = ruleManager().saveRuleSet(ruleSet("Uses the rating", "NORMALIZATION", TreEvent.INGEST,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Provider", LogicalOperator.EQUAL, "Rating board")),
                        action("com.sysavio.marvin.actions.NormalizationActions.prefix(String, String, String, Boolean, String, EvaluatorResults, Title)",
                                "sectionType", "PACKAGE/TITLE", "rootxpath", "", "xpath", "/Fields/Summary/Short", "forMatched", "false",
                                "value", "Rated: ", "matchedItems", null, "title", null)))).getRuleSetId();
        assertTrue(ruleManager().isFieldUsedInRules("/Fields/Provider"));
        assertTrue(ruleManager().isFieldUsedInRules("/Fields/Summary/Short"));
        assertFalse(ruleManager().isFieldUsedInRules("/Fields/Nowhere/Value"));

        // Clearing the search vector and its document version makes the rule set outdated. The
        // batch update rebuilds them, after which the count is 0 and a search for 'rating' finds
        // it again.
        Rows.sql("update tre_ruleset set tsv_ruleset = null, ts_doc_version = null where rulesetid = ?", id);
        List<Integer> excluded = new ArrayList<>();
        assertTrue(ruleManager().getTextSearchOutdatedRuleSetCount(excluded) >= 1);
        ruleManager().batchUpdateOutdatedRuleSet(excluded);
        assertEquals(0L, ruleManager().getTextSearchOutdatedRuleSetCount(excluded).longValue());
        assertTrue(ids(ruleManager().getRuleSets("NORMALIZATION", true, "rating")).contains(id));
    }

    @Test
    public void cacheAnswersByPackageIdsAndAppliesChangesFromOtherMembers() throws Exception {
        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        int id = ruleManager().saveRuleSet(ruleSet("Licensing one", "LICENSING", TreEvent.INGEST,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISNOTEMPTY))))).getRuleSetId();
        assertTrue(cache.getRuleSetsByPackage("LICENSING").stream().anyMatch(r -> r.getRuleSetId() == id));
        assertEquals(Arrays.asList(id), cache.getRuleSets(Arrays.asList(id)).stream().map(TreRuleSetCachable::getRuleSetId).collect(Collectors.toList()));
        // The cache's per-package count equals the number of LICENSING rule sets the manager
        // lists.
        assertEquals(ruleManager().getRuleSetsByPackage("LICENSING").size(), cache.getPackageRuleSetCount("LICENSING").intValue());

        // A change another member of the cluster publishes: the rule set was renamed there.
        Rows.sql("update tre_ruleset set rulename = 'Renamed elsewhere' where rulesetid = ?", id);
        // A second Hazelcast member starts from the classpath cluster config, and its group name
        // can be overridden by the rules.cluster.group property, defaulting to the configured
        // name.
        Config config = new ClasspathXmlConfig(ClusterConstant.CLUSTER_CONFIG_PATH);
        config.getGroupConfig().setName(System.getProperty("rules.cluster.group", config.getGroupConfig().getName()));
        HazelcastInstance other = Hazelcast.newHazelcastInstance(config);
        try {
            UpdateRulesCacheMessage message = new UpdateRulesCacheMessage();
            message.setPackageToReload("LICENSING");
            // The sender field is set by reflection to the second member's address, so the message
            // comes from a member other than the container's.
            Field sender = UpdateRulesCacheMessage.class.getDeclaredField("sender");
            sender.setAccessible(true);
            sender.set(message, other.getCluster().getLocalMember().getSocketAddress());
            other.getTopic("DistributedRulesTopic").publish(message);
            // Hazelcast topics deliver asynchronously, so the loop polls up to 100 times at 100
            // ms, about 10 seconds, until the cache shows the new name.
            for (int i = 0; i < 100 && !"Renamed elsewhere".equals(cache.getRuleSet(id).getRuleName()); i++) {
                Thread.sleep(100);
            }
            assertEquals("Renamed elsewhere", cache.getRuleSet(id).getRuleName());
        } finally {
            // The extra member is shut down even when the assertion fails.
            other.shutdown();
        }

        TreRuleSet removed = ruleManager().getRuleSet(id);
        // updateCache with true removes the entry from both the single lookup and the package
        // list, and load() rereads the database and brings it back.
        cache.updateCache(removed, true);
        assertNull(cache.getRuleSet(id));
        assertTrue(cache.getRuleSetsByPackage("LICENSING").stream().noneMatch(r -> r.getRuleSetId() == id));
        cache.load();
        assertNotNull(cache.getRuleSet(id));
    }
}
