/*
 * Checks that the custom-rule terminator rewrites stored plug-in rules from replacement files. A
 * VALIDATION rule set mixing standard rules with two TitleTooLong custom rules is saved. A
 * temporary product directory holding one valid and one truncated replacement file is then set in
 * a system property, and replaceCustomRules runs. Each custom rule is expected to become, in
 * place, the two standard rules of the replacement, with {max} filled from that rule's own max
 * parameter.
 */
package com.sysavio.marvin.services.customrules;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.cms.criteria.ret.RetOperand;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.udt.TreCustomRule;
import com.sysavio.marvin.udt.TreCustomRuleParameter;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRule;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CustomRuleReplacementTest {

    /**
     * System property naming the product directory; it is pointed at the temporary directory that
     * holds the replacement files.
     */
    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";

    /** Replaces the plug-in rule TitleTooLong by a condition and an error on the name's length. */
    private static final String REPLACEMENT = "<customRuleReplacement customRuleSignature=\"com.example.rules.TitleTooLong\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><rules>"
            + "<rule><conditions xsi:type=\"expList\"><node xsi:type=\"expValue\"><predicate xsi:type=\"predicateRightValue\">"
            + "<fieldLeft>/Fields/Title/Text</fieldLeft><fieldLeftSectionType>PACKAGE/TITLE</fieldLeftSectionType>"
            + "<fieldTypeLhs>ASSET</fieldTypeLhs><operator>LENGTHGREATERTHAN</operator><value>{max}</value>"
            + "</predicate></node></conditions>" + error("The name is longer than {max} characters") + "</rule>"
            + "<rule><conditions xsi:type=\"expList\"/>" + error("Names are kept to {max} characters") + "</rule>"
            + "</rules></customRuleReplacement>";

    /**
     * The message goes into the attribute unescaped, so {max} reaches the replacement unchanged;
     * the messages used here contain no quote, angle bracket or ampersand.
     */
    private static String error(String message) {
        return "<actions><action method=\"com.sysavio.marvin.actions.ValidationActions.raiseError(String)\"><params>"
                + "<param name=\"message\" value=\"" + message + "\"/></params></action></actions>";
    }

    /**
     * The className equals the replacement's customRuleSignature, and the parameter is named max
     * to fill the {max} placeholders. With max 40, the expected results are the length value 40
     * and the message "The name is longer than 40 characters". This rule's own raiseError message
     * does not appear among the asserted messages after replacement.
     */
    private static TreCustomRule titleTooLong(String max) {
        TreCustomRule rule = new TreCustomRule();
        rule.setClassName("com.example.rules.TitleTooLong");
        rule.setParameters(new ArrayList<>(Arrays.asList(new TreCustomRuleParameter("max", max))));
        rule.setActions(new ArrayList<>(Arrays.asList(action("com.sysavio.marvin.actions.ValidationActions.raiseError(String)",
                "message", "The name is too long"))));
        return rule;
    }

    private static TreStandardRule standard(String message) {
        return rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISEMPTY)),
                action("com.sysavio.marvin.actions.ValidationActions.raiseError(String)", "message", message));
    }

    /**
     * Casts down to the first right-hand value of a single-predicate condition. A rule whose root
     * is not an operand with a right-value predicate fails with ClassCastException, so it is
     * applied only to rules built from the replacement's first rule.
     */
    private static String lengthLimit(TreRule rule) {
        return ((PredicateRightValue) ((RetOperand) ((TreStandardRule) rule).getConditionAsTree().getRoot()).getPredicate())
                .getValue().get(0);
    }

    /**
     * Reads the first parameter of the first action, which for raiseError is message.
     */
    private static String message(TreRule rule) {
        return rule.getActions().get(0).getParams().get(0).getValue();
    }

    @Test
    public void customRulesOfStoredRuleSetsAreReplacedFileByFile() throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        // The rule order is standard, custom with 40, standard, custom with 60.
        TreRuleSet ruleSet = ruleSet("Name length", "VALIDATION", TreEvent.INGEST, standard("first"));
        ruleSet.getRules().addAll(Arrays.asList(titleTooLong("40"), standard("between"), titleTooLong("60")));
        int id = ruleManager.saveRuleSet(ruleSet).getRuleSetId();

        // The replacement files are placed under plugins/rules/ruleReplacements of a fresh
        // temporary product directory.
        Path product = Files.createTempDirectory("product");
        Path folder = Files.createDirectories(product.resolve("plugins/rules/ruleReplacements"));
        Path good = Files.write(folder.resolve("titleTooLong.xml"), REPLACEMENT.getBytes("UTF-8"));
        // A truncated document that cannot be parsed. It is expected to stay in place while the
        // good file's replacements still happen, so one failing file does not stop the others.
        Path bad = Files.write(folder.resolve("broken.xml"), "<customRuleReplacement".getBytes("UTF-8"));
        String productDir = System.getProperty(PRODUCT_DIR);
        // The property is switched only around the terminator call and restored in finally, so the
        // earlier value comes back even if the call throws.
        System.setProperty(PRODUCT_DIR, product.toString());
        try {
            ICustomRuleTerminator terminator = Container.lookup("cms/CustomRuleTerminator/local");
            terminator.replaceCustomRules();
        } finally {
            System.setProperty(PRODUCT_DIR, productDir);
        }

        List<TreRule> rules = ruleManager.getRuleSet(id).getRules();
        // Six rules: each custom rule becomes the replacement's two rules (1 + 2 + 1 + 2), and the
        // standard rules keep their places around them.
        assertEquals(6, rules.size());
        for (TreRule rule : rules) {
            assertTrue(rule instanceof TreStandardRule);
        }
        assertEquals("first", message(rules.get(0)));
        assertEquals("40", lengthLimit(rules.get(1)));
        assertEquals("The name is longer than 40 characters", message(rules.get(1)));
        assertEquals("Names are kept to 40 characters", message(rules.get(2)));
        assertEquals("between", message(rules.get(3)));
        assertEquals("60", lengthLimit(rules.get(4)));
        assertEquals("The name is longer than 60 characters", message(rules.get(4)));
        assertEquals("Names are kept to 60 characters", message(rules.get(5)));

        // the file done is marked upgraded; the one that failed stays to be tried at the next start
        assertTrue(new File(good + ".upgraded").exists());
        assertTrue(Files.exists(bad));
    }
}
