/*
 * Checks that rule sets naming custom rule classes from the plug-in jar run those rules with their
 * parameters, and that a rule which cannot be loaded or given its parameters fails the run. Rule
 * sets come from helpers in RuleRunsByPackageEventAndIdTest. scoped lets through only titles whose
 * /Fields/Name is "plug-in", saved stores a set and records its id, and texts keeps messages whose
 * rule set id is 0 or recorded. Every custom rule built here raises the warning "long name" when
 * it fires, so message lists are compared with that text.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.ACTIONS;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.saved;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.scoped;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.texts;
import static com.sysavio.marvin.event.SitesNormalizationTestsAndMsoOverrideTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.RuleExecutionException;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Titles;
import com.sysavio.marvin.services.customrules.CustomRuleLoadException;
import com.sysavio.marvin.services.customrules.RuleNotFoundException;
import com.sysavio.marvin.udt.NormalizationActionChange;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreCustomRule;
import com.sysavio.marvin.udt.TreCustomRuleParameter;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Arrays;
import java.util.Collections;

import javax.ejb.EJBException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Custom rules loaded from the plug-in jar (made of the com.example.rules test classes) run with their parameters.
 */
public class CustomRulePluginTest {

    /**
     * Runs once before this class's tests; the first test reads the normalization change at index
     * 0, which assumes no rule set outside this class changes the title.
     */
    @BeforeClass
    public static void onlyThisClassesRuleSets() throws Exception {
        RuleSets.disableAll();
    }

    /**
     * Keys and values alternate, so custom("X", "length", "6", "ignoreSpaces", "true") gets
     * length=6 then ignoreSpaces=true, in that order; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    static TreCustomRule custom(String className, String... keysAndValues) {
        TreCustomRule rule = new TreCustomRule();
        rule.setClassName(className);
        rule.setParameters(new java.util.ArrayList<TreCustomRuleParameter>());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            rule.getParameters().add(new TreCustomRuleParameter(keysAndValues[i], keysAndValues[i + 1]));
        }
        // Each rule gets one raiseWarning action with the message "long name", which is what the
        // validation assertions look for; the list is mutable like the parameter list above.
        rule.setActions(new java.util.ArrayList<>(Collections.singletonList(
                action(ACTIONS + "ValidationActions.raiseWarning(String)", "message", "long name"))));
        return rule;
    }

    /**
     * Replaces the rule list of the given set in place and returns that same object.
     */
    static TreRuleSet withRules(TreRuleSet ruleSet, TreCustomRule... rules) {
        ruleSet.setRules(new java.util.ArrayList<>(Arrays.asList(rules)));
        return ruleSet;
    }

    /**
     * The /Fields/Name value matches the "plug-in" marker of scoped, so this class's rule sets let
     * the title through; the given name becomes the title text.
     */
    static Title stored(String name) throws Exception {
        return Titles.stored(Titles.title(name, "/Fields/Name", "plug-in", "/Fields/Title/Text", name));
    }

    @Test
    public void customValidationAndNormalizationRulesRunWithTheirParameters() throws Exception {
        TreRuleSet validation = saved(withRules(scoped("plug-in", "long names", "VALIDATION", TreEvent.INGEST),
                custom("com.example.rules.NameLongerThan", "length", "6", "ignoreSpaces", "true")));
        TreRuleSet normalization = saved(withRules(scoped("plug-in", "provider", "NORMALIZATION", TreEvent.INGEST),
                custom("com.example.rules.SetFieldValue", "xpath", "/Fields/Provider", "value", "Studio")));
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        // The expectations have the length-6, space-ignoring rule fire for "The Long Heat" and not
        // for "Hot Day".
        assertEquals(Arrays.asList("long name"), texts(engine.runValidateRuler(stored("The Long Heat"))));
        assertEquals(Collections.emptyList(), texts(engine.runValidateRuler(stored("Hot Day"))));

        RuleResults normalized = engine.runNationalizeRuler(stored("Heat"));
        assertTrue(normalized.isModified());
        assertEquals("Studio", text(normalized.getTitle(), "/Fields/Provider"));
        NormalizationActionChange change = normalized.getChanges().get(0);
        // One list compares rule set id, rule id, old value and new value at once; the old value
        // is null because the stored title had no /Fields/Provider before.
        assertEquals(Arrays.asList(normalization.getRuleSetId(), normalization.getRules().get(0).getRuleId(), null, "Studio"),
                Arrays.asList(change.getRuleSetId(), change.getRuleId(), change.getFrom(), change.getTo()));
        // The message's rule set id is an int, hence intValue on the saved set's Integer id.
        assertEquals(validation.getRuleSetId().intValue(), engine.runValidateRuler(stored("The Long Heat")).getMessages().get(0)
                .getRuleSetId());

        Title unsavedRun = stored("The Long Heat");
        TreRuleSet unsaved = withRules(scoped("plug-in", "unsaved", "VALIDATION", TreEvent.INGEST),
                custom("com.example.rules.NameLongerThan", "length", "5", "ignoreSpaces", "false"));
        // The set is passed as an object without saving, so texts keeps its message only if it
        // carries rule set id 0.
        assertEquals(Arrays.asList("long name"), texts(engine.runRuler(unsavedRun, Collections.singletonList(unsaved))));
    }

    @Test
    public void customRulesThatCannotBeLoadedOrGivenTheirParametersFailTheRun() throws Exception {
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");
        Title title = stored("The Long Heat");
        // Three faulty rules: a class not in the jar, the right parameters in swapped order, and a
        // missing ignoreSpaces parameter; each must fail the run.
        for (TreCustomRule wrong : Arrays.asList(custom("com.example.rules.NoSuchRule"),
                custom("com.example.rules.NameLongerThan", "ignoreSpaces", "true", "length", "5"),
                custom("com.example.rules.NameLongerThan", "length", "5"))) {
            try {
                engine.runRuler(title, Collections.singletonList(withRules(scoped("plug-in", "wrong", "VALIDATION", TreEvent.INGEST), wrong)));
                // fail throws an AssertionError, which the EJBException catch does not take, so a
                // run that succeeds fails the test.
                fail();
            } catch (EJBException e) {
                assertTrue(e.getCause() instanceof RuleExecutionException);
                Throwable cause = e.getCause().getCause();
                // The cause is the assertion message, so a failure shows what was actually thrown,
                // or null.
                assertTrue(String.valueOf(cause), cause instanceof RuleNotFoundException || cause instanceof CustomRuleLoadException);
            }
        }
    }
}
