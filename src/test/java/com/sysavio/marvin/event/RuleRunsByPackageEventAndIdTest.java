/*
 * Saves rule sets of each package type through the rule manager, runs them with the rule-execution
 * bean and checks what each package produces: messages, licence ids, priority, work orders and
 * title changes. Each rule set is scoped by a marker, so only the title stored with that marker in
 * /Fields/Name passes its filter, which keeps the tests apart. saved records ids in SAVED, and
 * texts keeps only messages from those sets or with rule set id 0. Several static helpers here are
 * reused by other test classes in this package.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static com.sysavio.marvin.event.ConditionEvaluationTest.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.LogicalOperator;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.RuleExecutionException;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.Titles;
import com.sysavio.marvin.udt.ActionMessage;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.Priority;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.marvin.udt.ValidationMessage;
import com.sysavio.marvin.udt.ValidationMessageType;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.routing.SoapRouter;
import com.sysavio.workflow.message.IMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rule sets saved through the rule manager and run by the rule-execution bean: per package (with
 * the results of the validation, licensing, prioritization, processing and normalization actions),
 * per event, and given by id or as objects.
 */
public class RuleRunsByPackageEventAndIdTest {

    /**
     * Runs once before this class's tests. Message lists are filtered through texts, but the
     * priority, change and licence checks read results directly and rely on no other enabled set
     * acting on these titles.
     */
    @BeforeClass
    public static void onlyThisClassesRuleSets() throws Exception {
        RuleSets.disableAll();
    }

    /**
     * Package prefix of the action classes; actions are named as class.method(parameter types).
     */
    static final String ACTIONS = "com.sysavio.marvin.actions.";
    static final String INFO = ACTIONS + "ValidationActions.raiseInfo(String)";
    static final String UPPER_CASE = ACTIONS
            + "NormalizationActions.toUpperCase(String, String, String, Boolean, EvaluatorResults, Title)";

    /** A rule set whose title filter lets only titles named by the marker through. */
    static TreRuleSet scoped(String marker, String name, String packageName, TreEvent event, TreStandardRule... rules)
            throws Exception {
        TreRuleSet ruleSet = ruleSet(name, packageName, event, rules);
        // Replaces the root of the filter built by ruleSet, so getFilter must not return null
        // here.
        ruleSet.getFilter().setRootNode(new ExpValue(is("PACKAGE/TITLE", "/Fields/Name", LogicalOperator.EQUAL, marker)));
        return ruleSet;
    }

    /** Ids of the rule sets these tests saved; rule sets other tests leave in a package are not theirs. */
    static final Set<Integer> SAVED = Collections.synchronizedSet(new HashSet<Integer>());

    static TreRuleSet saved(TreRuleSet ruleSet) throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet saved = ruleManager.saveRuleSet(ruleSet);
        // Records the id from the set returned by the save.
        SAVED.add(saved.getRuleSetId());
        return saved;
    }

    /** Gives the rule set its place in its package, as the editor's XML does (the element order_). */
    static TreRuleSet ordered(int order, TreRuleSet ruleSet) throws Exception {
        // Sets order_ by reflection; throws NoSuchFieldException if TreRuleSet declares no such
        // field.
        Field field = TreRuleSet.class.getDeclaredField("order_");
        field.setAccessible(true);
        field.set(ruleSet, order);
        return ruleSet;
    }

    static TreStandardRule info(String message) {
        // A rule with a null condition, which these tests expect to fire every time.
        return rule(null, action(INFO, "message", message));
    }

    static TreAction upperCaseTitle() {
        // Upper-cases the title text of the title itself, not of matched rows (forMatched false).
        return action(UPPER_CASE, "sectionType", "PACKAGE/TITLE", "rootxpath", "", "xpath", "/Fields/Title/Text",
                "forMatched", "false", "matchedItems", "", "title", "");
    }

    static Title stored(String marker) throws Exception {
        // The marker goes into /Fields/Name, so only this test's scoped sets pass the title; the
        // release year 1995 is what the "old" rule compares against 2000.
        return Titles.stored(Titles.title(marker, "/Fields/Name", marker, "/Fields/Title/Text", "The Heat",
                "/Fields/ReleaseYear", "1995"));
    }

    /** @return the texts of the messages raised by rule sets of these tests (saved or unsaved) */
    static List<String> texts(RuleResults results) {
        List<String> texts = new ArrayList<String>();
        for (ActionMessage message : results.getMessages()) {
            // Id 0 is what messages from unsaved rule sets are expected to carry; any other id
            // must be one saved through saved.
            if (message.getRuleSetId() == 0 || SAVED.contains(message.getRuleSetId())) {
                texts.add(message.getMessage());
            }
        }
        return texts;
    }

    static String titleText(Title title) {
        return title.getAssets("TITLE").get(0).getAllFieldsForXpath(Arrays.asList("TITLE"), "/Fields/Title/Text").get(0)
                .getValue();
    }

    @Test
    public void eachPackageGivesBackWhatItsActionsDid() throws Exception {
        String marker = "packages";
        // Rule 1 fires because 1995 < 2000, raising "old" then "info". Rule 2 does not, the title
        // text being "The Heat". Rule 3 has no condition and raises "always". Hence ["old",
        // "info", "always"].
        TreRuleSet validation = scoped(marker, "validation", "VALIDATION", TreEvent.INGEST,
                rule(and(new ExpValue(is("PACKAGE/TITLE", "/Fields/ReleaseYear", LogicalOperator.LESSTHAN, "2000"))),
                        action(ACTIONS + "ValidationActions.raiseWarning(String)", "message", "old"), action(INFO, "message", "info")),
                rule(and(new ExpValue(is("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISEMPTY))),
                        action(ACTIONS + "ValidationActions.raiseError(String)", "message", "untitled")),
                rule(null, action(ACTIONS + "ValidationActions.raiseError(String)", "message", "always")));
        // Checked below through the results' email-notify map, keyed by rule set id.
        validation.setIsEmailNotify(true);
        validation = saved(validation);
        // The licence row is inserted directly, and its generated id is passed to the action as
        // text.
        Integer licence = Rows.insert("insert into content_license (name) values (?) returning id", "Cinema window");
        saved(scoped(marker, "licence", "LICENSING", TreEvent.INGEST, rule(null,
                action(ACTIONS + "LicensingActions.targetToLicense(Long, Title, RuleResults)", "licenseId", licence.toString(), "title", "",
                        "ruleResults", ""))));
        saved(scoped(marker, "priority", "PRIORITIZATION", TreEvent.INGEST,
                rule(null, action(ACTIONS + "PrioritizationActions.setPriority(String)", "priority", "HIGH"))));
        saved(scoped(marker, "work order", "PROCESSING", TreEvent.INGEST,
                rule(null, action(ACTIONS + "ProcessingActions.startWorkOrder(String, Title)", "templateName", "transcode",
                        "title", ""))));
        saved(scoped(marker, "upper case", "NORMALIZATION", TreEvent.INGEST, rule(null, upperCaseTitle())));
        Title title = stored(marker);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        RuleResults validated = engine.runValidateRuler(title);
        assertEquals(Arrays.asList("old", "info", "always"), texts(validated));
        ValidationMessage warning = (ValidationMessage) validated.getMessages().get(0);
        assertEquals(ValidationMessageType.Warning, warning.getMessageType());
        // Indexes the unfiltered message list, so positions 0 and 2 assume that only this set's
        // messages appear.
        assertEquals(ValidationMessageType.Error, ((ValidationMessage) validated.getMessages().get(2)).getMessageType());
        assertEquals(validation.getRuleSetId().intValue(), warning.getRuleSetId());
        assertTrue(validated.ranRuleType("VALIDATION"));
        assertEquals(Boolean.TRUE, validated.getRuleSetEmailNotifyMap().get(validation.getRuleSetId()));

        assertTrue(engine.runRuler(title, new TrePackage("LICENSING")).getLicenseIds().contains(licence.longValue()));
        assertEquals(Priority.HIGH, engine.runPrioritizationRuler(title).getPriority());

        // Counts the messages sent so far, so only those sent by this run are searched below.
        int sent = SoapRouter.getSentMessages().size();
        RuleResults processed = engine.runProcessContentRuler(title);
        assertTrue(processed.getTemplateNames().contains("transcode"));
        assertEquals(Collections.singletonList("Kicked off transcode template for titleId " + title.getId() + "."),
                texts(processed));
        String workOrders = "";
        for (IMessage workOrder : SoapRouter.getSentMessages().subList(sent, SoapRouter.getSentMessages().size())) {
            workOrders += workOrder.getPayload();
        }
        // The sent payload must name the template and the title id.
        assertTrue(workOrders, workOrders.contains("\"_template\">transcode<") && workOrders.contains(">" + title.getId() + "<"));

        RuleResults normalized = engine.runNationalizeRuler(title);
        assertTrue(normalized.isModified());
        assertEquals("THE HEAT", titleText(normalized.getTitle()));
        NormalizationActionChange change = normalized.getChanges().get(0);
        assertEquals(Arrays.asList("/Fields/Title/Text", "The Heat", "THE HEAT"),
                Arrays.asList(change.getXpath(), change.getFrom(), change.getTo()));
        // A title with another marker passes none of these filters, so no licensing ran.
        assertFalse(engine.runValidateRuler(stored("another title")).ranRuleType("LICENSING"));
    }

    @Test
    public void eventsRestrictTheRuleSetsThatRun() throws Exception {
        String marker = "events";
        saved(scoped(marker, "ingest", "PROCESSING", TreEvent.INGEST, info("ingest")));
        saved(scoped(marker, "targeted", "PROCESSING", TreEvent.TARGETED, info("targeted")));
        saved(scoped(marker, "normalized", "NORMALIZATION", TreEvent.NORMALIZED, info("normalized")));
        Title title = stored(marker);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        // An event picks the sets of that event. A null event, as the next lines expect, runs both
        // PROCESSING sets but not the NORMALIZATION one, which runs only through the normalization
        // calls and only for NORMALIZED.
        assertEquals(Arrays.asList("ingest"), texts(engine.runRuler(title, TreEvent.INGEST)));
        assertEquals(Arrays.asList("targeted"), texts(engine.runRuler(title, TreEvent.TARGETED, new TrePackage("PROCESSING"))));
        assertEquals(Arrays.asList("ingest", "targeted"), texts(engine.runRuler(title, (TreEvent) null)));
        assertEquals(Arrays.asList("normalized"), texts(engine.runNationalizeRuler(title, TreEvent.NORMALIZED)));
        assertEquals(Collections.emptyList(), texts(engine.runNationalizeRuler(title, TreEvent.INGEST)));
        assertEquals(Arrays.asList("normalized"), texts(engine.runNormalizeRule(title, TreEvent.NORMALIZED, null)));
    }

    @Test
    public void givenRuleSetsRunByIdInTheirOrderOrAsObjects() throws Exception {
        String marker = "given";
        // Orders 1, 2 and 0 are set before saving, so the saved sets keep them.
        TreRuleSet first = saved(ordered(1, scoped(marker, "first", "VALIDATION", TreEvent.INGEST, info("first"))));
        TreRuleSet second = saved(ordered(2, scoped(marker, "second", "PROCESSING", TreEvent.INGEST, info("second"))));
        TreRuleSet disabled = ordered(0, scoped(marker, "disabled", "VALIDATION", TreEvent.INGEST, info("disabled")));
        disabled.setEnabled(false);
        disabled = saved(disabled);
        Title title = stored(marker);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        // Ids are given out of order, with the disabled set and an id of -1. The results follow
        // order_ (first, second), skip the disabled set although its order 0 is lowest, and ignore
        // -1.
        RuleResults results = engine.runRuler(title,
                Arrays.asList(second.getRuleSetId(), disabled.getRuleSetId(), first.getRuleSetId(), -1));
        assertEquals(Arrays.asList("first", "second"), texts(results));
        assertTrue(results.ranRuleType("PROCESSING") && results.ranRuleType("VALIDATION"));

        TreRuleSet unsaved = scoped(marker, "unsaved", "PRIORITIZATION", TreEvent.INGEST,
                rule(null, action(ACTIONS + "PrioritizationActions.setPriority(String)", "priority", "LOW")));
        // An unsaved set passed as an object runs and sets the priority.
        assertEquals(Priority.LOW, engine.runRuler(title, Collections.singletonList(unsaved)).getPriority());

        TreMsoOverrrideRuleSet override = RuleSets.msoOverride(scoped(marker, "override", "MSOOVERRIDE", TreEvent.INGEST, info("override")));
        try {
            // Mixing the unsaved set with an MSO override set fails, with the EJBException
            // wrapping a RuleExecutionException.
            engine.runRuler(title, Arrays.asList(unsaved, override));
            fail();
        } catch (EJBException e) {
            assertTrue(e.getCause() instanceof RuleExecutionException);
        }
    }
}
