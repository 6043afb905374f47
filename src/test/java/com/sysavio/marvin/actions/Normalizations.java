package com.sysavio.marvin.actions;

import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.PredicateComplex;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Titles;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.Item;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Titles, normalization rule sets and runs the way the modules around the engine make them: rule
 * sets are saved through the rule manager, titles stored through the title manager, and rule sets
 * run on a stored title through the rule-execution bean.
 */
final class Normalizations {

    static final String CLASS = "com.sysavio.marvin.actions.NormalizationActions.";

    /** Parameter types of the actions that take a section, a field and a value. */
    static final String ONE_FIELD = "(String, String, String, Boolean, String, EvaluatorResults, Title)";
    /** Parameter types of the actions that take a section, a field and a whole number. */
    static final String ONE_FIELD_LONG = "(String, String, String, Boolean, Long, EvaluatorResults, Title)";
    /** Parameter types of the actions that take a section, a field and two values. */
    static final String ONE_FIELD_TWO_VALUES = "(String, String, String, Boolean, String, String, EvaluatorResults, Title)";
    /** Parameter types of the actions that take a section and a field only. */
    static final String ONE_FIELD_NO_VALUE = "(String, String, String, Boolean, EvaluatorResults, Title)";
    /** Parameter types of the actions that take a source field and a target field. */
    static final String TWO_FIELDS = "(String, String, String, Boolean, String, String, String, Boolean, EvaluatorResults, Title)";
    /** Parameter types of the actions that take a field type, a source field and a target field. */
    static final String TWO_FIELDS_TYPED = "(FieldType, String, String, String, Boolean, String, String, String, Boolean, EvaluatorResults, TitleExt)";

    private static int ruleSets;

    private Normalizations() {
    }

    /**
     * An action on one field: sectionType, rootxpath, xpath, forMatched, then the named values,
     * then the matched items and the title.
     */
    static TreAction onField(String method, String sectionType, String xpath, boolean forMatched, String... values) {
        List<String> pairs = new ArrayList<String>(Arrays.asList("sectionType", sectionType, "rootxpath", "", "xpath", xpath,
                "forMatched", String.valueOf(forMatched)));
        pairs.addAll(Arrays.asList(values));
        pairs.addAll(Arrays.asList("matchedItems", null, "title", null));
        return RuleSets.action(CLASS + method, pairs.toArray(new String[0]));
    }

    /**
     * An action from a source field to a target field, each with sectionType, rootxpath, xpath and
     * forMatched; with a field type first when fieldType is not null.
     */
    static TreAction fromTo(String method, String fieldType, String sectionType, String xpath, boolean forMatched,
            String sectionTypeRhs, String xpathRhs, boolean forMatchedRhs) {
        List<String> pairs = new ArrayList<String>();
        if (fieldType != null) {
            pairs.addAll(Arrays.asList("fieldType", fieldType));
        }
        pairs.addAll(Arrays.asList("sectionType", sectionType, "rootxpath", "", "xpath", xpath, "forMatched",
                String.valueOf(forMatched), "sectionTypeRhs", sectionTypeRhs, "rootxpathRhs", "", "xpathRhs", xpathRhs,
                "forMatchedRhs", String.valueOf(forMatchedRhs), "matchedItems", null, fieldType != null ? "titleExt" : "title",
                null));
        return RuleSets.action(CLASS + method, pairs.toArray(new String[0]));
    }

    /**
     * A condition on every occurrence of a repeated element (sectionType, xpath) whose child field
     * equals the value; each occurrence that passes is recorded as matched.
     */
    static ExpValue complex(String sectionType, String xpath, String childXpath, String value) {
        PredicateComplex predicate = new PredicateComplex();
        predicate.setFieldLeftSectionType(sectionType);
        predicate.setFieldLeft(xpath);
        predicate.setFieldTypeLhs(FieldType.ASSET);
        predicate.setOperator(LogicalOperator.EQUAL);
        predicate.getChildren().add(new PredicateRightValue(childXpath, sectionType, FieldType.ASSET, Arrays.asList(value),
                LogicalOperator.EQUAL, false));
        return new ExpValue(predicate);
    }

    /**
     * Saves an enabled, global NORMALIZATION rule set through the rule manager.
     * 
     * @return its id
     */
    static int saveRuleSet(TreStandardRule... rules) throws Exception {
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        return ruleManager.saveRuleSet(RuleSets.ruleSet("Normalization " + (++ruleSets) + " " + System.nanoTime(),
                "NORMALIZATION", TreEvent.INGEST, rules)).getRuleSetId();
    }

    /**
     * Runs the one rule set on the title through the rule-execution bean.
     */
    static RuleResults run(Title title, int ruleSetId) throws Exception {
        IRuleExecutionHandler handler = Container.lookup("cms/EventHandler/local");
        return handler.runRuler(title, Arrays.asList(ruleSetId));
    }

    /**
     * Stores the title through the title manager and reads it back as the engine's callers do.
     */
    static Title stored(Asset root) throws Exception {
        Title title = new Title();
        title.setName("title " + System.nanoTime());
        title.setAsset(root);
        return Titles.stored(title);
    }

    static Group group(Group.GroupType type, Object... fieldsAndChildren) {
        Group group = new Group();
        group.setType(type);
        return fill(group, fieldsAndChildren);
    }

    static Item item(Item.ItemType type, Object... fieldsAndChildren) {
        Item item = new Item();
        item.setType(type);
        return fill(item, fieldsAndChildren);
    }

    private static <A extends Asset> A fill(A asset, Object... fieldsAndChildren) {
        for (Object o : fieldsAndChildren) {
            if (o instanceof Field) {
                asset.addField((Field) o);
            } else {
                asset.addChild((Asset) o);
            }
        }
        return asset;
    }

    /**
     * @param indices one position per element of the xpath; position 1 everywhere when none given
     */
    static Field field(String xpath, String value, Integer... indices) {
        Field field = new Field(xpath, value);
        if (indices.length > 0) {
            field.setIndices(new ArrayList<Integer>(Arrays.asList(indices)));
        }
        return field;
    }

    /**
     * @return the value of every field of the asset at or below xpath, in index order
     */
    static List<String> values(Asset asset, String xpath) {
        List<String> result = new ArrayList<String>();
        for (Field field : asset.getAllFieldsForXpath(Arrays.asList(asset.getAssetType()), xpath)) {
            result.add(field.getValue());
        }
        return result;
    }

    /**
     * @return the value and positions of every field of the asset at xpath, as "value@1,2,1"
     */
    static List<String> positioned(Asset asset, String xpath) {
        List<String> result = new ArrayList<String>();
        for (Field field : asset.getAllFieldsForXpath(Arrays.asList(asset.getAssetType()), xpath)) {
            StringBuilder sb = new StringBuilder(field.getValue()).append('@');
            for (int i = 0; i < field.getIndices().size(); i++) {
                sb.append(i == 0 ? "" : ",").append(field.getIndices().get(i));
            }
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * @return the first asset of the type in the title
     */
    static Asset asset(Title title, String type) {
        return title.getAssets(type).get(0);
    }
}
