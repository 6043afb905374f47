package com.sysavio.marvin.services;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.ret.RetOperand;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.udt.ShallowRuleSet;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RuleManagerTest {

    private static TreRuleSet newValidation(String name) throws Exception {
        return ruleSet(name, "VALIDATION", TreEvent.INGEST,
                rule(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.ISEMPTY)),
                        action("validationErrorLabel", "message", "The title has no name")));
    }

    @Test
    public void savedRuleSetIsReadBackWholeAndCached() throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet saved = ruleManager.saveRuleSet(newValidation("Title must have a name"));
        assertNotNull(saved.getRuleSetId());

        TreRuleSet read = ruleManager.getRuleSet(saved.getRuleSetId());
        assertEquals("Title must have a name", read.getRuleName());
        assertEquals("VALIDATION", read.getTpackage().getName());
        assertEquals(Collections.singleton(TreEvent.INGEST), read.getEvents());
        TreStandardRule rule = (TreStandardRule) read.getRules().get(0);
        PredicateRightValue predicate = (PredicateRightValue) ((RetOperand) rule.getConditionAsTree().getRoot()).getPredicate();
        assertEquals("/Fields/Title/Text", predicate.getFieldLeft());
        assertEquals("The title has no name", rule.getActions().get(0).getParams().get(0).getValue());

        IRuleManagerCache cache = Container.lookup("cms/RuleManagerCache/local");
        assertEquals("Title must have a name", cache.getRuleSet(saved.getRuleSetId()).getRuleName());
    }
}
