/*
 * Tests the normalization actions that set, add, duplicate, prefix, append and copy field values.
 * Each test stores a title, saves one rule set whose rules run in order, runs it, and checks the
 * fields of the title's assets. The order of actions within a rule matters, because a later action
 * reads the values an earlier one wrote. One test first inserts custom field definitions straight
 * into the database through the container's data source, so that it can test how adding values
 * depends on whether a field takes more than one value.
 */
package com.sysavio.marvin.actions;

import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD_TWO_VALUES;
import static com.sysavio.marvin.actions.Normalizations.TWO_FIELDS;
import static com.sysavio.marvin.actions.Normalizations.TWO_FIELDS_TYPED;
import static com.sysavio.marvin.actions.Normalizations.asset;
import static com.sysavio.marvin.actions.Normalizations.complex;
import static com.sysavio.marvin.actions.Normalizations.field;
import static com.sysavio.marvin.actions.Normalizations.fromTo;
import static com.sysavio.marvin.actions.Normalizations.group;
import static com.sysavio.marvin.actions.Normalizations.item;
import static com.sysavio.marvin.actions.Normalizations.onField;
import static com.sysavio.marvin.actions.Normalizations.positioned;
import static com.sysavio.marvin.actions.Normalizations.run;
import static com.sysavio.marvin.actions.Normalizations.saveRuleSet;
import static com.sysavio.marvin.actions.Normalizations.stored;
import static com.sysavio.marvin.actions.Normalizations.values;
import static org.junit.Assert.assertEquals;

import com.ericsson.cms.criteria.LogicalOperator;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.udt.TreAction;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.metadatamanager.model.Group.GroupType;
import com.sysavio.metadatamanager.model.Item.ItemType;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Normalization actions that set, add, duplicate and copy field values.
 */
public class NormalizationFieldActionsTest {

    /**
     * The first rule has no conditions. It overwrites Title/Text, creates the FileName field the
     * movie lacked, and writes today plus 3 days in yyyy-MM-dd to ReleaseDate. The next two rules
     * set roles on the actor their condition matched. The last rule prefixes "The " to the movie's
     * Name, turning "heat" into "The heat" while NameSort stays "heat".
     */
    @Test
    public void fieldIsSetAndCreatedWhereMissing() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Title/Text", "Movie"),
                field("/Fields/Actor/Name", "Ann", 1, 1, 1), field("/Fields/Actor/Name", "Bob", 1, 2, 1),
                item(ItemType.MOVIE, field("/Fields/Name", "heat"), field("/Fields/NameSort", "heat")))));
        int ruleSetId = saveRuleSet(rule(null,
                onField("change" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Title/Text", false, "value", "New"),
                onField("change" + ONE_FIELD, "PACKAGE/TITLE/MOVIE", "/Fields/Content/FileName", false, "value", "a.mpg"),
                onField("currentDatePlus" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/ReleaseDate", false, "value", "3")),
                rule(complex("PACKAGE/TITLE", "/Fields/Actor", "/Fields/Actor/Name", "Bob"), roleOfMatchedActor("extra")),
                rule(complex("PACKAGE/TITLE", "/Fields/Actor", "/Fields/Actor/Name", "Ann"), roleOfMatchedActor("cameo"),
                        roleOfMatchedActor("lead")),
                rule(condition("PACKAGE/TITLE/MOVIE", "", LogicalOperator.ISNOTEMPTY),
                        onField("prefix" + ONE_FIELD, "PACKAGE/TITLE/MOVIE", "/Fields/Name", true, "value", "The ")));

        run(title, ruleSetId);

        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("New"), values(titleAsset, "/Fields/Title/Text"));
        assertEquals(Arrays.asList("a.mpg"), values(asset(title, "MOVIE"), "/Fields/Content/FileName"));
        assertEquals(Arrays.asList("The heat"), values(asset(title, "MOVIE"), "/Fields/Name"));
        assertEquals(Arrays.asList("heat"), values(asset(title, "MOVIE"), "/Fields/NameSort"));
        // The expected date is computed after the run, from the test machine's clock.
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyy-MM-dd").format(inThreeDays.getTime())),
                values(titleAsset, "/Fields/ReleaseDate"));
        // Roles carry the Actor's two positions, so Ann is at (1,1) and Bob at (1,2).
        assertEquals(Arrays.asList("lead@1,1", "extra@1,2"), positioned(titleAsset, "/Fields/Actor/@role"));
    }

    /**
     * The nanoTime suffixes give fresh custom field names on each run, so the rows this test
     * inserts do not meet those of earlier runs in the same database.
     */
    @Test
    public void occurrencesAreAddedWithinTheSchemasCardinality() throws Exception {
        String multi = "Genre" + System.nanoTime();
        String single = "Mood" + System.nanoTime();
        // Genre is defined with "Y" and Mood with "N". The definitions must exist before the title
        // is stored and the rule set runs.
        defineCustomFields("PACKAGE/TITLE", multi, "Y", single, "N");
        String multiXpath = "/Fields/CustomFields/CustomField[@name=" + multi + "]/Value";
        String singleXpath = "/Fields/CustomFields/CustomField[@name=" + single + "]/Value";
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Title/Text", "Movie"),
                field("/Fields/Director", "Ann"), field(multiXpath, "drama", 1, 1, 1, 1),
                field(singleXpath, "calm", 1, 1, 2, 1), field("/Fields/Actor/Name", "Ann", 1, 1, 1),
                field("/Fields/Actor/Character", "Eve", 1, 1, 1), field("/Fields/Actor/Name", "Bob", 1, 2, 1))));
        TreAction characterOfMatchedActor = onField("addField" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Actor/Character", true,
                "value", "Zed");
        // Parameter 1 is set to the Actor xpath, as roleOfMatchedActor does.
        characterOfMatchedActor.getParams().get(1).setValue("/Fields/Actor");
        int ruleSetId = saveRuleSet(rule(complex("PACKAGE/TITLE", "/Fields/Actor", "/Fields/Actor/Name", "Ann"),
                characterOfMatchedActor),
                rule(null,
                onField("addField" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Director", false, "value", "Bob"),
                onField("addField" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Title/Text", false, "value", "Other"),
                onField("addField" + ONE_FIELD, "PACKAGE/TITLE", multiXpath, false, "value", "comedy"),
                onField("addField" + ONE_FIELD, "PACKAGE/TITLE", singleXpath, false, "value", "tense")));

        run(title, ruleSetId);

        Asset titleAsset = asset(title, "TITLE");
        // addField gives Director a second occurrence, "Bob" at (1,2). Title/Text keeps only
        // "Movie", so "Other" was not added.
        assertEquals(Arrays.asList("Ann@1,1", "Bob@1,2"), positioned(titleAsset, "/Fields/Director"));
        assertEquals(Arrays.asList("Movie"), values(titleAsset, "/Fields/Title/Text"));
        // The multi-valued field gains "comedy", but the single-valued field keeps only "calm".
        // Only Ann matched the condition, so "Zed" becomes her second Character at (1,1,2) and Bob
        // gets none.
        assertEquals(Arrays.asList("drama@1,1,1,1", "comedy@1,1,2,1"), positioned(titleAsset, multiXpath));
        assertEquals(Arrays.asList("calm"), values(titleAsset, singleXpath));
        assertEquals(Arrays.asList("Eve@1,1,1", "Zed@1,1,2"), positioned(titleAsset, "/Fields/Actor/Character"));
    }

    /**
     * Only Ann matches the condition, and each action adds a new occurrence after the last one.
     * "Dr. Ann" lands at 3 and "Ann Jr" at 4. Replacing "nn" with "nne" in "Ann" gives "Anne" at
     * 5. Ann and Bob keep their places and Bob is never duplicated.
     */
    @Test
    public void matchedValuesAreDuplicatedWithPrefixSuffixOrReplacement() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Director", "Ann", 1, 1),
                field("/Fields/Director", "Bob", 1, 2))));
        int ruleSetId = saveRuleSet(rule(condition("PACKAGE/TITLE", "/Fields/Director", LogicalOperator.EQUAL, "Ann"),
                matched(onField("duplicatePrefix" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Director", true, "value", "Dr. ")),
                matched(onField("duplicateAppend" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Director", true, "value", " Jr")),
                matched(onField("duplicateReplace" + ONE_FIELD_TWO_VALUES, "PACKAGE/TITLE", "/Fields/Director", true, "value",
                        "nn", "value2", "nne"))));

        run(title, ruleSetId);

        assertEquals(Arrays.asList("Ann@1,1", "Bob@1,2", "Dr. Ann@1,3", "Ann Jr@1,4", "Anne@1,5"),
                positioned(asset(title, "TITLE"), "/Fields/Director"));
    }

    /**
     * The actions run in the order listed. Title/Text is copied to Brief as "Movie" before the
     * series title "Saga" is prefixed, which gives "SagaMovie". Each movie's Name is copied into
     * its FILEs before "Prov" is prefixed, so the files hold "first", not "Provfirst". "42"
     * appended to "name" gives "name42". The last append reads from a POSTER the title does not
     * have, so Name stays "name42".
     */
    @Test
    public void valuesAreCopiedAppendedAndPrefixedIntoOtherFields() throws Exception {
        Title series = stored(group(GroupType.SERIES, field("/Fields/Summary/Short", "A saga"), field("/Fields/Title/Text", "Saga")));
        Group packageAsset = group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Title/Text", "Movie"),
                field("/Fields/Provider", "Prov"), field("/Fields/ProviderId", "42"), field("/Fields/Name", "name"),
                field("/Fields/Summary/Long", "Long story"),
                item(ItemType.MOVIE, field("/Fields/Name", "first"), field("/Fields/Provider", "Old"),
                        item(ItemType.FILE, field("/Fields/Content/FileName", "f1")), item(ItemType.FILE)),
                item(ItemType.MOVIE, field("/Fields/Name", "second"), item(ItemType.FILE))));
        // The series id has to be on the package before the package is stored.
        packageAsset.setSeriesDocumentId(series.getId());
        Title title = stored(packageAsset);
        int ruleSetId = saveRuleSet(rule(null,
                fromTo("copy" + TWO_FIELDS, null, "PACKAGE/TITLE", "/Fields/Title/Text", false, "PACKAGE/TITLE", "/Fields/Title/Brief", false),
                fromTo("copy" + TWO_FIELDS, null, "PACKAGE/TITLE/MOVIE", "/Fields/Name", false, "PACKAGE/TITLE/MOVIE/FILE",
                        "/Fields/Content/FileName", false),
                fromTo("copyNonPackage" + TWO_FIELDS_TYPED, "ASSET", "SERIES", "/Fields/Summary/Short", false, "PACKAGE/TITLE",
                        "/Fields/Summary/Short", false),
                fromTo("copyIncludeBlanks" + TWO_FIELDS_TYPED, "ASSET", "PACKAGE/TITLE", "/Fields/ReleaseYear", false,
                        "PACKAGE/TITLE/MOVIE", "/Fields/Provider", false),
                fromTo("copyOverride" + TWO_FIELDS_TYPED, "ASSET", "PACKAGE/TITLE", "/Fields/Summary/Long", false,
                        "PACKAGE/TITLE/MOVIE", "/Fields/Summary/Long", false),
                fromTo("appendField" + TWO_FIELDS, null, "PACKAGE/TITLE", "/Fields/ProviderId", false, "PACKAGE/TITLE",
                        "/Fields/Name", false),
                fromTo("prefixField" + TWO_FIELDS, null, "PACKAGE/TITLE", "/Fields/Provider", false, "PACKAGE/TITLE/MOVIE",
                        "/Fields/Name", false),
                fromTo("prefixNonPackage" + TWO_FIELDS_TYPED, "ASSET", "SERIES", "/Fields/Title/Text", false, "PACKAGE/TITLE",
                        "/Fields/Title/Text", false),
                fromTo("appendField" + TWO_FIELDS, null, "PACKAGE/TITLE/POSTER", "/Fields/Name", false, "PACKAGE/TITLE",
                        "/Fields/Name", false)));

        run(title, ruleSetId);

        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("Movie"), values(titleAsset, "/Fields/Title/Brief"));
        List<Asset> movies = title.getAssets("MOVIE");
        // The first movie has two FILE assets, so both get "first": f1 is overwritten and the
        // empty file is filled.
        assertEquals(Arrays.asList("first", "first"), fileNames(movies.get(0)));
        assertEquals(Arrays.asList("second"), fileNames(movies.get(1)));
        assertEquals(Arrays.asList("A saga"), values(titleAsset, "/Fields/Summary/Short"));
        // The source ReleaseYear is absent, so copying with blanks included leaves the first movie
        // with no Provider, where it had "Old".
        assertEquals(Arrays.asList(), values(movies.get(0), "/Fields/Provider"));
        assertEquals(Arrays.asList("Long story"), values(movies.get(1), "/Fields/Summary/Long"));
        assertEquals(Arrays.asList("name42"), values(titleAsset, "/Fields/Name"));
        assertEquals(Arrays.asList("Provfirst"), values(movies.get(0), "/Fields/Name"));
        assertEquals(Arrays.asList("SagaMovie"), values(titleAsset, "/Fields/Title/Text"));
    }

    /**
     * Collects the FileName values of every FILE under the movie in turn. A FILE without that
     * field adds nothing.
     */
    private static List<String> fileNames(Asset movie) {
        List<String> names = new ArrayList<String>();
        for (Asset file : movie.getAllAssetsOfType("FILE")) {
            names.addAll(values(file, "/Fields/Content/FileName"));
        }
        return names;
    }

    /** Makes the action work on the fields the rule's condition matched. */
    private static TreAction matched(TreAction action) {
        // Copies the value of parameter 2 into parameter 1 of the action.
        action.getParams().get(1).setValue(action.getParams().get(2).getValue());
        return action;
    }

    /** Sets the role of each actor the rule's condition matched. */
    private static TreAction roleOfMatchedActor(String role) {
        TreAction change = onField("change" + ONE_FIELD, "PACKAGE/TITLE", "/Fields/Actor/@role", true, "value", role);
        // Parameter 1 is set to the Actor xpath while the action writes @role.
        change.getParams().get(1).setValue("/Fields/Actor");
        return change;
    }

    /**
     * Defines a custom field group for the asset path with the given fields, each a name followed
     * by its multi-value flag.
     */
    private static void defineCustomFields(String assetPath, String... namesAndFlags) throws Exception {
        // Uses the container's non-JTA data source, and the connection is closed when the block
        // ends.
        DataSource dataSource = Container.lookup("openejb:Resource/rulesdsNonJta");
        try (Connection connection = dataSource.getConnection()) {
            long groupId;
            try (PreparedStatement insert = connection.prepareStatement(
                    "insert into custom_field_group (name, asset_path) values (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                // The group is named after the first field name, which is unique in each run.
                insert.setString(1, "group of " + namesAndFlags[0]);
                insert.setString(2, assetPath);
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    // The key generated for the new group becomes the group_id of every field row
                    // below.
                    keys.next();
                    groupId = keys.getLong(1);
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "insert into custom_field (group_id, name, multi_value) values (?, ?, ?)")) {
                // Reads names and flags in pairs, so an odd count fails on the last name. The
                // flags are stored as given, such as "Y" or "N".
                for (int i = 0; i < namesAndFlags.length; i += 2) {
                    insert.setLong(1, groupId);
                    insert.setString(2, namesAndFlags[i]);
                    insert.setString(3, namesAndFlags[i + 1]);
                    insert.executeUpdate();
                }
            }
        }
    }
}
