/*
 * Checks that when a condition matches rows of a repeated group, the rule's normalization actions
 * work on those rows in turn, and each sees what earlier actions added. run builds an unsaved
 * one-rule NORMALIZATION rule set and hands it to the engine with the title. onMatched builds
 * actions that act on matched rows, and values lists the resulting fields with their indexed
 * xpaths.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static com.sysavio.marvin.event.ConditionEvaluationTest.complex;
import static com.sysavio.marvin.event.ConditionEvaluationTest.indexed;
import static com.sysavio.marvin.event.ConditionEvaluationTest.is;
import static com.sysavio.marvin.event.RuleRunsByPackageEventAndIdTest.ACTIONS;
import static org.junit.Assert.assertEquals;

import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.LogicalOperator;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.Titles;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rows of repeated groups a condition matched, as the engine hands them to the actions of the
 * rule: fields an action adds to a matched row are seen by the next action of the rule.
 */
public class MatchedRowsForActionsTest {

    static final String T = "PACKAGE/TITLE";
    static final String RATING = "/Fields/Rating/RatingValues/RatingValue";

    /**
     * Parameters follow the method's signature: sectionType, rootxpath, xpath, forMatched, then
     * valuePair, then matchedItems and title. addField takes a value, so it gets ("value", v);
     * toUpperCase has no value parameter, so none is passed.
     */
    static TreAction onMatched(String method, String rootxpath, String xpath, String... valuePair) {
        List<String> pairs = new ArrayList<String>(Arrays.asList("sectionType", T, "rootxpath", rootxpath, "xpath", xpath,
                "forMatched", "true"));
        pairs.addAll(Arrays.asList(valuePair));
        pairs.addAll(Arrays.asList("matchedItems", "", "title", ""));
        return action(ACTIONS + "NormalizationActions." + method, pairs.toArray(new String[0]));
    }

    static List<String> values(Title title, String xpath) {
        List<String> values = new ArrayList<String>();
        for (Field field : title.getAssets("TITLE").get(0).getAllFieldsForXpath(Arrays.asList("TITLE"), xpath)) {
            // For example "/Fields[1]/Actor[2]/@role=support".
            values.add(field.getTtvXPathWithIndices() + "=" + field.getValue());
        }
        return values;
    }

    static Title run(Title title, com.ericsson.cms.criteria.Predicate condition, TreAction... actions) throws Exception {
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");
        // Returns the title from the results rather than the one passed in.
        return engine.runRuler(title, Collections.singletonList(ruleSet("matched rows", "NORMALIZATION", TreEvent.INGEST,
                rule(new ExpValue(condition), actions)))).getTitle();
    }

    @Test
    public void fieldsAddedToMatchedRowsOfADeepGroupReachTheNextAction() throws Exception {
        Title title = Titles.title("matched rows");
        Asset asset = title.getAssets("TITLE").get(0);
        // Going by the expected xpaths, the indices number Fields, Rating, RatingValues,
        // RatingValue and the leaf: row 1 has Value PG and System x, and row 2 has only Value R.
        asset.addField(indexed(RATING + "/Value", "PG", 1, 1, 1, 1, 1));
        asset.addField(indexed(RATING + "/System", "x", 1, 1, 1, 1, 1));
        asset.addField(indexed(RATING + "/Value", "R", 1, 1, 1, 2, 1));
        String add = "addField(String, String, String, Boolean, String, EvaluatorResults, Title)";
        String upper = "toUpperCase(String, String, String, Boolean, EvaluatorResults, Title)";

        run(title, complex(T, RATING, is(T, RATING + "/Value", LogicalOperator.IN, "PG", "R")),
                onMatched(add, RATING, RATING + "/System", "value", "mpaa"), onMatched(upper, RATING, RATING + "/System"));

        // Both rows match IN (PG, R). addField gives row 2 the System "mpaa" it lacked and leaves
        // row 1's "x", then toUpperCase capitalises both, the added one included.
        assertEquals(Arrays.asList("/Fields[1]/Rating[1]/RatingValues[1]/RatingValue[1]/System[1]=X",
                "/Fields[1]/Rating[1]/RatingValues[1]/RatingValue[2]/System[1]=MPAA"), values(title, RATING + "/System"));
    }

    @Test
    public void anAttributeAddedToAMatchedRowCountsForTheNextAction() throws Exception {
        Title title = Titles.title("matched rows");
        Asset asset = title.getAssets("TITLE").get(0);
        asset.addField(indexed("/Fields/Actor/Name", "Ann", 1, 1, 1));
        asset.addField(indexed("/Fields/Actor/Name", "Bob", 1, 2, 1));
        String add = "addField(String, String, String, Boolean, String, EvaluatorResults, Title)";

        run(title, complex(T, "/Fields/Actor", is(T, "/Fields/Actor/Name", LogicalOperator.EQUAL, "Bob")),
                onMatched(add, "/Fields/Actor", "/Fields/Actor/@role", "value", "support"),
                onMatched(add, "/Fields/Actor", "/Fields/Actor/@role", "value", "extra"));

        // Only Bob's row (Actor[2]) matches. The first addField sets @role to "support", and the
        // second leaves it because the row now has that attribute; Ann's row gets none.
        assertEquals(Arrays.asList("/Fields[1]/Actor[2]/@role=support"), values(title, "/Fields/Actor/@role"));
    }
}
