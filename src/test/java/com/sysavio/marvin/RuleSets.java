package com.sysavio.marvin;

import com.ericsson.cms.criteria.ExpList;
import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.cms.sites.core.entities.mediapath.MSO;
import com.sysavio.cms.rules.service.category.IPackageManager;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreActionParameterValue;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreMsoOverrrideRuleSet;
import com.sysavio.marvin.udt.TrePackage;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Builds rule sets the way the rules editor hands them to the rule manager.
 */
public final class RuleSets {

    private RuleSets() {
    }

    /**
     * @param pairs the parameter names and values of the action, in turn
     */
    public static TreAction action(String method, String... pairs) {
        TreAction action = new TreAction();
        action.setMethod(method);
        List<TreActionParameterValue> params = new ArrayList<TreActionParameterValue>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new TreActionParameterValue(pairs[i], pairs[i + 1]));
        }
        action.setParams(params);
        return action;
    }

    public static ExpValue condition(String sectionType, String xpath, LogicalOperator operator, String... values) {
        return new ExpValue(new PredicateRightValue(xpath, sectionType, FieldType.ASSET, new ArrayList<String>(Arrays.asList(values)),
                operator, false));
    }

    public static ExpList and(ExpNode... nodes) {
        ExpList list = new ExpList();
        for (ExpNode node : nodes) {
            list.getNodes().add(node);
        }
        return list;
    }

    public static TreStandardRule rule(ExpNode conditions, TreAction... actions) {
        TreStandardRule rule = new TreStandardRule();
        rule.setConditions(conditions);
        rule.setActions(new ArrayList<TreAction>(Arrays.asList(actions)));
        return rule;
    }

    private static int lastOrder;

    /**
     * A new rule set of the package, placed after the others as the editor places it (in the
     * rule set's XML, hence through its field).
     */
    public static TreRuleSet ruleSet(String name, String packageName, TreEvent event, TreStandardRule... rules) throws Exception {
        IPackageManager packages = Container.lookup("cms/PackageManagerImpl/local");
        TreRuleSet ruleSet = new TreRuleSet();
        ruleSet.setRuleName(name);
        ruleSet.setTpackage(packages.getPackageByNameFirstMatching(packageName));
        ruleSet.setEnabled(true);
        ruleSet.setRunOnGlobal(true);
        ruleSet.setEvents(new HashSet<TreEvent>(Arrays.asList(event)));
        ruleSet.setSites(new HashSet<>());
        ruleSet.setFilter(new TitleFilter());
        ruleSet.setRules(new ArrayList<>(Arrays.asList(rules)));
        Field order = TreRuleSet.class.getDeclaredField("order_");
        order.setAccessible(true);
        order.set(ruleSet, ++lastOrder);
        return ruleSet;
    }

    /**
     * The MSO-override rule set the editor makes of a rule set's values, for the given MSOs.
     */
    public static TreMsoOverrrideRuleSet msoOverride(TreRuleSet base, Integer... msoIds) {
        TreMsoOverrrideRuleSet override = new TreMsoOverrrideRuleSet();
        override.setRuleName(base.getRuleName());
        override.setTpackage(base.getTpackage());
        override.setEnabled(true);
        override.setRunOnGlobal(true);
        override.setEvents(base.getEvents());
        override.setSites(base.getSites());
        override.setFilter(base.getFilter());
        override.setRules(base.getRules());
        override.setMsos(new HashSet<MSO>());
        for (Integer msoId : msoIds) {
            MSO mso = new MSO();
            mso.setId(msoId);
            override.getMsos().add(mso);
        }
        return override;
    }

    /**
     * Disables every rule set that earlier tests of the run saved, so that a run of whole packages
     * meets only the rule sets of the test that starts it.
     */
    public static void disableAll() throws Exception {
        IPackageManager packages = Container.lookup("cms/PackageManagerImpl/local");
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        for (TrePackage trePackage : packages.getPackages()) {
            List<Integer> ids = new ArrayList<Integer>();
            for (TreRuleSet ruleSet : ruleManager.getRuleSetsByPackage(trePackage.getName())) {
                ids.add(ruleSet.getRuleSetId());
            }
            if (!ids.isEmpty()) {
                ruleManager.setRuleSetsEnabled(ids, false);
            }
        }
    }
}
