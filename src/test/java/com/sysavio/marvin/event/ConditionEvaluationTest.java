/*
 * Evaluates rule conditions through the engine bean on one stored fixture title and compares which
 * conditions hold. stored() builds the title; is, typed, complex, field, not and or build
 * predicates and expression trees. passing() turns label/condition pairs into one validation rule
 * set whose rules each raise their label, runs it with runRuler, and returns the sorted labels
 * raised. Later tests cover a rule set's title filter, enhancement fields, conditions that fail
 * the run, and the series and season sections of an episode.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.action;
import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.RuleSets.ruleSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.cms.criteria.ExpList;
import com.ericsson.cms.criteria.ExpNode;
import com.ericsson.cms.criteria.ExpValue;
import com.ericsson.cms.criteria.FieldType;
import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.criteria.Predicate;
import com.ericsson.cms.criteria.PredicateComplex;
import com.ericsson.cms.criteria.PredicateRightField;
import com.ericsson.cms.criteria.PredicateRightValue;
import com.ericsson.extended_interface.IRulesLicensingField;
import com.ericsson.extended_interface.IRulesLicensingProvider;
import com.ericsson.extended_interface.impl.RulesLicenseWrapper;
import com.ericsson.extended_interface.impl.RulesLicensingField;
import com.ericsson.cms.me.service.MEManager;
import com.ericsson.rules.fieldprovider.fieldvalue.LongFieldValue;
import com.ericsson.rules.fieldprovider.fieldvalue.StringFieldValue;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.RuleExecutionException;
import com.sysavio.cms.titlefilter.CriteriaMode;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.RuleSets;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.Titles;
import com.sysavio.marvin.engine.EvaluatorException;
import com.sysavio.marvin.engine.IllegalOperationException;
import com.sysavio.marvin.udt.ActionMessage;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.marvin.udt.TreStandardRule;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Field;
import com.sysavio.metadatamanager.model.Group;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Conditions of rules as the engine evaluates them on a stored title: each data type with the
 * operators the determinators map, NOT, AND/OR trees.
 */
public class ConditionEvaluationTest {

    /**
     * Runs once before any test. Rule sets that are looked up by event rather than passed in
     * explicitly, as in runNormalizeRule below, then come only from what this class saves.
     */
    @BeforeClass
    public static void onlyThisClassesRuleSets() throws Exception {
        RuleSets.disableAll();
    }

    /**
     * Section types: T addresses the title asset, M the movie asset beneath it.
     */
    private static final String T = "PACKAGE/TITLE";
    private static final String M = "PACKAGE/TITLE/MOVIE";

    /**
     * Builds and stores the shared fixture. /Fields/Language is given twice, making a two-value
     * list (en, fr) for the list operators. StarRating "abc" is deliberately non-numeric for the
     * unparsable checks. AirDate is today's date, formatted at call time, so EQUALTOTODAY holds on
     * any day the test runs.
     */
    static Title stored() throws Exception {
        Title title = Titles.title("conditions", "/Fields/Name", "conditions", "/Fields/Title/Text", "The Heat",
                "/Fields/Language", "en", "/Fields/Language", "fr", "/Fields/ReleaseYear", "1995",
                "/Fields/Price", "3.99", "/Fields/StarRating", "abc", "/Fields/ClosedCaptioning", "true",
                "/Fields/ReleaseDate", "2001-02-03T20:30:00", "/Fields/AirDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                "/Fields/LicensingWindow/End", "2001-02-03T08:00:00", "/Fields/CreationInfo/Studio/Code", "S1",
                "/Fields/EpisodeAirTime", "20:30:00", "/Fields/Categories/Category/Text", "Movies/Drama",
                "/Fields/SeasonNumber", "2", "/Fields/EpisodeNumber", "7", "/Fields/Genres/Genre/Value", "Drama");
        // The indexed fields go on the first TITLE asset, the one the T section addresses.
        Asset titleAsset = title.getAssets("TITLE").get(0);
        // A second genre value beside Drama. Only Drama is inserted into metadata_genre by one
        // test, so the field holds one valid and one invalid value.
        titleAsset.addField(indexed("/Fields/Genres/Genre/Value", "Nonsense", 1, 1, 2, 1));
        // The second index groups each actor's name with its role: (1,1) is Ann as lead, (1,2) is
        // Bob as support. The complex predicates rely on this grouping to tell "Bob supports" from
        // "Bob leads".
        titleAsset.addField(indexed("/Fields/Actor/Name", "Ann", 1, 1, 1));
        titleAsset.addField(indexed("/Fields/Actor/@role", "lead", 1, 1));
        titleAsset.addField(indexed("/Fields/Actor/Name", "Bob", 1, 2, 1));
        titleAsset.addField(indexed("/Fields/Actor/@role", "support", 1, 2));
        // PG under MPAA matches the metadata_rating row inserted in the field-tree test, which is
        // why ratingInvalid is not expected there.
        titleAsset.addField(indexed("/Fields/Rating/RatingValues/RatingValue/Value", "PG", 1, 1, 1, 1, 1));
        titleAsset.addField(indexed("/Fields/Rating/RatingValues/RatingValue/System", "MPAA", 1, 1, 1, 1, 1));
        // A create date is set so the PMM_TITLE createDate property is not empty.
        title.setCreateDate(new Date());
        // Movie asset at frame rate 25. Duration 01:00:00:12 is 3600 + 12/25 = 3600.48 seconds.
        // StartTimeCode 00:00:10:30 has 30 frames, more than the rate allows, so it is not a valid
        // time code.
        Titles.movie(title, "/Fields/Content/FrameRate", "25", "/Fields/Content/Duration", "01:00:00:12",
                "/Fields/Content/StartTimeCode", "00:00:10:30", "/Fields/NameSort", "Heat");
        return Titles.stored(title);
    }

    /**
     * Builds a field whose indices place its value among repeated XML elements.
     */
    static Field indexed(String xpath, String value, Integer... indices) {
        Field field = new Field(xpath, value);
        field.setIndices(Arrays.asList(indices));
        return field;
    }

    /**
     * Builds an ASSET predicate that compares the field at xpath in the given section with literal
     * values. A zero-value call suits operators such as ISEMPTY that take no operand.
     */
    static PredicateRightValue is(String section, String xpath, LogicalOperator operator, String... values) {
        return new PredicateRightValue(xpath, section, FieldType.ASSET, new ArrayList<String>(Arrays.asList(values)),
                operator, false);
    }

    /**
     * Sets the negation flag on the given object and returns that same object, so the caller's
     * predicate changes. This is why notAndOrTrees clones any predicate it reuses before negating
     * or sharing it.
     */
    static <P extends Predicate> P not(P predicate) {
        predicate.setNot(true);
        return predicate;
    }

    /**
     * Reuses and() to collect the nodes, then switches the list's operator to OR.
     */
    static ExpList or(ExpNode... nodes) {
        ExpList list = and(nodes);
        list.setOperator(ExpList.OR);
        return list;
    }

    /**
     * Runs one rule set, one rule per case (a label followed by its condition, a Predicate or an
     * ExpNode), through the engine bean on the title.
     * 
     * @return the labels of the rules whose conditions held
     */
    static Set<String> passing(Title title, Object... labelsAndConditions) throws Exception {
        // Arguments go in pairs, label then condition. An odd count makes the i + 1 access throw,
        // and a condition that is neither a Predicate nor an ExpNode fails the cast.
        List<TreStandardRule> rules = new ArrayList<TreStandardRule>();
        for (int i = 0; i < labelsAndConditions.length; i += 2) {
            Object condition = labelsAndConditions[i + 1];
            ExpNode node = condition instanceof Predicate ? new ExpValue((Predicate) condition) : (ExpNode) condition;
            rules.add(rule(node, action("com.sysavio.marvin.actions.ValidationActions.raiseInfo(String)", "message",
                    (String) labelsAndConditions[i])));
        }
        // All rules share one VALIDATION rule set for the INGEST event, so a single engine run
        // evaluates every case.
        TreRuleSet ruleSet = ruleSet("conditions", "VALIDATION", TreEvent.INGEST, rules.toArray(new TreStandardRule[0]));
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");
        Set<String> labels = new TreeSet<String>();
        // The rule set is passed in directly rather than saved. A TreeSet collapses repeated
        // labels and sorts them, so the comparison ignores the order in which rules fire.
        for (ActionMessage message : engine.runRuler(title, Collections.singletonList(ruleSet)).getMessages()) {
            labels.add(message.getMessage());
        }
        return labels;
    }

    /**
     * Returns a TreeSet so it compares equal to what passing() returns.
     */
    static Set<String> set(String... labels) {
        return new TreeSet<String>(Arrays.asList(labels));
    }

    /**
     * Expectations for "The Heat": EQUAL is case-sensitive unless ignore-case is set, so
     * eqOtherCase fails. CONTAINS "HEA" and LISTCONTAINS "FR" hold regardless of case. The length
     * is 8, so lengthLt fails. REGEX must match the whole value, so "Heat" alone fails. The
     * category Movies/Drama has tiers 1 and 2 but no tier 3. An absent field counts as empty.
     */
    @Test
    public void stringOperators() throws Exception {
        Title title = stored();
        PredicateRightValue ignoringCase = is(T, "/Fields/Title/Text", LogicalOperator.EQUAL, "the heat");
        ignoringCase.setIgnoreCase(true);
        assertEquals(set("eq", "eqIgnoringCase", "ne", "notEmpty", "contains", "doesNotContain", "in", "notIn", "lengthEq",
                "lengthGt", "regex", "startsWith", "endsWith", "listContains", "doesNotListContain", "tier1", "tier2",
                "missingIsEmpty"),
                passing(title, "eq", is(T, "/Fields/Title/Text", LogicalOperator.EQUAL, "The Heat"),
                        "eqOtherCase", is(T, "/Fields/Title/Text", LogicalOperator.EQUAL, "the heat"),
                        "eqIgnoringCase", ignoringCase,
                        "ne", is(T, "/Fields/Title/Text", LogicalOperator.NOTEQUAL, "Heat"),
                        "empty", is(T, "/Fields/Title/Text", LogicalOperator.ISEMPTY),
                        "notEmpty", is(T, "/Fields/Title/Text", LogicalOperator.ISNOTEMPTY),
                        "contains", is(T, "/Fields/Title/Text", LogicalOperator.CONTAINS, "HEA"),
                        "doesNotContain", is(T, "/Fields/Title/Text", LogicalOperator.DOESNOTCONTAIN, "cold"),
                        "in", is(T, "/Fields/Title/Text", LogicalOperator.IN, "Heat", "The Heat"),
                        "notIn", is(T, "/Fields/Title/Text", LogicalOperator.NOTIN, "Heat", "Cold"),
                        "lengthEq", is(T, "/Fields/Title/Text", LogicalOperator.LENGTHEQUALS, "8"),
                        "lengthLt", is(T, "/Fields/Title/Text", LogicalOperator.LENGTHLESSTHAN, "8"),
                        "lengthGt", is(T, "/Fields/Title/Text", LogicalOperator.LENGTHGREATERTHAN, "3"),
                        "regex", is(T, "/Fields/Title/Text", LogicalOperator.REGEX, "The .*"),
                        "regexPart", is(T, "/Fields/Title/Text", LogicalOperator.REGEX, "Heat"),
                        "startsWith", is(T, "/Fields/Title/Text", LogicalOperator.STARTSWITH, "The"),
                        "endsWith", is(T, "/Fields/Title/Text", LogicalOperator.ENDSWITH, "Heat"),
                        "listContains", is(T, "/Fields/Language", LogicalOperator.LISTCONTAINS, "FR"),
                        "doesNotListContain", is(T, "/Fields/Language", LogicalOperator.DOESNOTLISTCONTAIN, "de"),
                        "notListContains", not(is(T, "/Fields/Language", LogicalOperator.LISTCONTAINS, "fr")),
                        "tier1", is(T, "/Fields/Categories/Category/Text", LogicalOperator.TIER1EQUALS, "Movies"),
                        "tier2", is(T, "/Fields/Categories/Category/Text", LogicalOperator.TIER2EQUALS, "Drama"),
                        "tier3", is(T, "/Fields/Categories/Category/Text", LogicalOperator.TIER3EQUALS, "Drama"),
                        "unparsable", is(T, "/Fields/Title/Text", LogicalOperator.CONTAINSUNPARSABLE),
                        "missingIsEmpty", is(T, "/Fields/Title/Brief", LogicalOperator.ISEMPTY)));
    }

    /**
     * Expectations: dates compare by day, so 2001-02-03T20:30:00 equals 2001-02-03. TIMEEQUALS
     * compares only the time of day, 20:30:00. Equality on the unparsable StarRating is just
     * false, not an error. The 01:00:00:12 duration compares as 3600.48 seconds, so it is greater
     * than 3600 and IN holds through "3600.48". The 30-frame start time code fails ISVALIDTIMECODE
     * at 25 frames per second.
     */
    @Test
    public void numberBooleanDateTimeAndTimeCodeOperators() throws Exception {
        Title title = stored();
        assertEquals(set("int.eq", "int.lt", "int.lte", "int.in", "int.regex", "int.notEmpty", "float.eq", "float.gt",
                "float.in", "float.unparsable", "bool.eq", "bool.ne", "bool.missingEmpty", "date.eq", "date.gt",
                "date.gte", "date.beforeToday", "date.today", "date.timeEq", "date.timeGt", "time.eq", "time.gt",
                "time.in", "time.regex", "tc.eq", "tc.gtNpt", "tc.lt", "tc.in", "tc.valid"),
                passing(title, "int.eq", is(T, "/Fields/ReleaseYear", LogicalOperator.EQUAL, "1995"),
                        "int.ne", is(T, "/Fields/ReleaseYear", LogicalOperator.NOTEQUAL, "1995"),
                        "int.lt", is(T, "/Fields/ReleaseYear", LogicalOperator.LESSTHAN, "2000"),
                        "int.gt", is(T, "/Fields/ReleaseYear", LogicalOperator.GREATERTHAN, "2000"),
                        "int.lte", is(T, "/Fields/ReleaseYear", LogicalOperator.LESSTHANEQUAL, "1995"),
                        "int.gte", is(T, "/Fields/ReleaseYear", LogicalOperator.GREATERTHANEQUAL, "1996"),
                        "int.in", is(T, "/Fields/ReleaseYear", LogicalOperator.IN, "1990", "1995"),
                        "int.notIn", is(T, "/Fields/ReleaseYear", LogicalOperator.NOTIN, "1995"),
                        "int.regex", is(T, "/Fields/ReleaseYear", LogicalOperator.REGEX, "19\\d\\d"),
                        "int.notEmpty", is(T, "/Fields/ReleaseYear", LogicalOperator.ISNOTEMPTY),
                        "float.eq", is(T, "/Fields/Price", LogicalOperator.EQUAL, "3.99"),
                        "float.gt", is(T, "/Fields/Price", LogicalOperator.GREATERTHAN, "3.5"),
                        "float.lt", is(T, "/Fields/Price", LogicalOperator.LESSTHAN, "3.5"),
                        "float.in", is(T, "/Fields/Price", LogicalOperator.IN, "1.5", "3.99"),
                        "float.unparsable", is(T, "/Fields/StarRating", LogicalOperator.CONTAINSUNPARSABLE),
                        "float.unparsableEq", is(T, "/Fields/StarRating", LogicalOperator.EQUAL, "1"),
                        "bool.eq", is(T, "/Fields/ClosedCaptioning", LogicalOperator.EQUAL, "true"),
                        "bool.eqFalse", is(T, "/Fields/ClosedCaptioning", LogicalOperator.EQUAL, "false"),
                        "bool.ne", is(T, "/Fields/ClosedCaptioning", LogicalOperator.NOTEQUAL, "false"),
                        "bool.missingEmpty", is(T, "/Fields/Preview", LogicalOperator.ISEMPTY),
                        "bool.missingNotEmpty", is(T, "/Fields/Preview", LogicalOperator.ISNOTEMPTY),
                        "date.eq", is(T, "/Fields/ReleaseDate", LogicalOperator.EQUAL, "2001-02-03"),
                        "date.gt", is(T, "/Fields/ReleaseDate", LogicalOperator.GREATERTHAN, "2001-01-01"),
                        "date.lt", is(T, "/Fields/ReleaseDate", LogicalOperator.LESSTHAN, "2001-01-01"),
                        "date.gte", is(T, "/Fields/ReleaseDate", LogicalOperator.GREATERTHANEQUAL, "2001-02-03"),
                        "date.beforeToday", is(T, "/Fields/ReleaseDate", LogicalOperator.LESSTHANTODAY, "0"),
                        "date.afterToday", is(T, "/Fields/ReleaseDate", LogicalOperator.GREATERTHANTODAY, "0"),
                        "date.today", is(T, "/Fields/AirDate", LogicalOperator.EQUALTOTODAY),
                        "date.notToday", is(T, "/Fields/ReleaseDate", LogicalOperator.EQUALTOTODAY),
                        "date.timeEq", is(T, "/Fields/ReleaseDate", LogicalOperator.TIMEEQUALS, "20:30:00"),
                        "date.timeGt", is(T, "/Fields/ReleaseDate", LogicalOperator.TIMEGREATERTHAN, "12:00:00"),
                        "date.timeLt", is(T, "/Fields/ReleaseDate", LogicalOperator.TIMELESSTHAN, "12:00:00"),
                        "time.eq", is(T, "/Fields/EpisodeAirTime", LogicalOperator.EQUAL, "20:30:00"),
                        "time.gt", is(T, "/Fields/EpisodeAirTime", LogicalOperator.GREATERTHAN, "12:00:00"),
                        "time.lt", is(T, "/Fields/EpisodeAirTime", LogicalOperator.LESSTHAN, "12:00:00"),
                        "time.in", is(T, "/Fields/EpisodeAirTime", LogicalOperator.IN, "20:30:00", "21:00:00"),
                        "time.regex", is(T, "/Fields/EpisodeAirTime", LogicalOperator.REGEX, "20:.*"),
                        "tc.eq", is(M, "/Fields/Content/Duration", LogicalOperator.EQUAL, "01:00:00:12"),
                        "tc.gtNpt", is(M, "/Fields/Content/Duration", LogicalOperator.GREATERTHAN, "3600"),
                        "tc.lt", is(M, "/Fields/Content/Duration", LogicalOperator.LESSTHAN, "01:00:01:00"),
                        "tc.in", is(M, "/Fields/Content/Duration", LogicalOperator.IN, "3600", "3600.48"),
                        "tc.valid", is(M, "/Fields/Content/Duration", LogicalOperator.ISVALIDTIMECODE),
                        "tc.framesBeyondRate", is(M, "/Fields/Content/StartTimeCode", LogicalOperator.ISVALIDTIMECODE)));
    }

    /**
     * Truth values: old holds (1995 < 2000), english holds, german does not. Thus notOld is false
     * and andOne is false. orNone is false because both german and not(old) are false. nested is
     * (false or true) and true, which is true. An empty ExpList places no condition, so
     * noCondition passes. Clones keep not() from negating the shared predicates.
     */
    @Test
    public void notAndOrTrees() throws Exception {
        Title title = stored();
        PredicateRightValue old = is(T, "/Fields/ReleaseYear", LogicalOperator.LESSTHAN, "2000");
        PredicateRightValue english = is(T, "/Fields/Language", LogicalOperator.LISTCONTAINS, "en");
        PredicateRightValue german = is(T, "/Fields/Language", LogicalOperator.LISTCONTAINS, "de");
        assertEquals(set("notGerman", "andBoth", "orOne", "nested", "noCondition"),
                passing(title, "notOld", not(is(T, "/Fields/ReleaseYear", LogicalOperator.LESSTHAN, "2000")),
                        "notGerman", not(german.clone()),
                        "andBoth", and(new ExpValue(old), new ExpValue(english)),
                        "andOne", and(new ExpValue(old.clone()), new ExpValue(german.clone())),
                        "orOne", or(new ExpValue(german.clone()), new ExpValue(english.clone())),
                        "orNone", or(new ExpValue(german.clone()), new ExpValue(not(old.clone()))),
                        "nested", and(or(new ExpValue(german.clone()), new ExpValue(old.clone())), new ExpValue(english.clone())),
                        "noCondition", new ExpList()));
    }

    /**
     * The metadata rows give FIELDINVALID something to check against. Both genreInvalid and its
     * negation are expected to pass, because the genre field holds one valid value (Drama) and one
     * invalid value (Nonsense). namesSixLong counts "Ann" + "Bob" = 6 characters. An empty xpath
     * addresses the section as a whole. releasedOnWindowEndDay holds because EQUAL compares dates
     * by day, despite the different times.
     */
    @Test
    public void fieldTreesMultiFieldInvalidFieldsAndFieldToField() throws Exception {
        Rows.insert("insert into metadata_genre (genre) values (?)", "Drama");
        Rows.insert("insert into metadata_rating (rating, rating_system) values (?, ?)", "PG", "MPAA");
        Rows.insert("insert into metadata_studio (display_name, organization_name) values (?, ?)", "No code", "No code Inc");
        Title title = stored();
        // Both children must match within the same Actor instance: Bob's role is support, so
        // bobSupports holds and bobLeads does not.
        PredicateComplex bobSupports = complex(T, "/Fields/Actor", is(T, "/Fields/Actor/Name", LogicalOperator.EQUAL, "Bob"),
                is(T, "/Fields/Actor/@role", LogicalOperator.EQUAL, "support"));
        PredicateComplex bobLeads = complex(T, "/Fields/Actor", is(T, "/Fields/Actor/Name", LogicalOperator.EQUAL, "Bob"),
                is(T, "/Fields/Actor/@role", LogicalOperator.EQUAL, "lead"));
        assertEquals(set("twoActors", "namesSixLong", "bobSupports", "movieHasFields", "noPoster", "oneMovie", "longerThanItStarts",
                "episodeAfterSeason", "genreInvalid", "genreValid", "categoryInvalid", "releasedOnWindowEndDay", "studioCodeInvalid",
                "noMovieActorNamed"),
                passing(title, "twoActors", is(T, "/Fields/Actor", LogicalOperator.NUMINSTANCESEQUAL, "2"),
                        "moreThanTwoActors", is(T, "/Fields/Actor", LogicalOperator.NUMINSTANCESGREATERTHAN, "2"),
                        "namesSixLong", is(T, "/Fields/Actor/Name", LogicalOperator.TOTALLENGTHEQUALS, "6"),
                        "bobSupports", bobSupports,
                        "bobLeads", bobLeads,
                        "movieHasFields", is(M, "", LogicalOperator.ISNOTEMPTY),
                        "noPoster", is("PACKAGE/TITLE/POSTER", "", LogicalOperator.ISEMPTY),
                        "oneMovie", is(M, "", LogicalOperator.NUMINSTANCESEQUAL, "1"),
                        "movieNamed", complex(M, "", is(M, "/Fields/Name", LogicalOperator.EQUAL, "Heat")),
                        "noMovieActorNamed", complex(M, "/Fields/Actor", is(M, "/Fields/Actor/Name", LogicalOperator.ISEMPTY)),
                        "longerThanItStarts", field(M, "/Fields/Content/Duration", LogicalOperator.GREATERTHAN, M, "/Fields/Content/StartTimeCode"),
                        "releasedAtAirTime", field(T, "/Fields/ReleaseDate", LogicalOperator.TIMEEQUALS, T, "/Fields/AirDate"),
                        "releasedAtWindowStart", field(T, "/Fields/ReleaseDate", LogicalOperator.TIMEEQUALS, T, "/Fields/LicensingWindow/Start"),
                        "releasedOnWindowEndDay", field(T, "/Fields/ReleaseDate", LogicalOperator.EQUAL, T, "/Fields/LicensingWindow/End"),
                        "noEndTimeCode", is(M, "/Fields/Content/EndTimeCode", LogicalOperator.EQUAL, "00:00:10:30"),
                        "episodeAfterSeason", field(T, "/Fields/EpisodeNumber", LogicalOperator.GREATERTHAN, T, "/Fields/SeasonNumber"),
                        "episodeBeforeSeason", field(T, "/Fields/EpisodeNumber", LogicalOperator.LESSTHAN, T, "/Fields/SeasonNumber"),
                        "genreInvalid", is(T, "/Fields/Genres/Genre/Value", LogicalOperator.FIELDINVALID),
                        "genreValid", not(is(T, "/Fields/Genres/Genre/Value", LogicalOperator.FIELDINVALID)),
                        "ratingInvalid", is(T, "/Fields/Rating/RatingValues/RatingValue", LogicalOperator.FIELDINVALID),
                        "categoryInvalid", is(T, "/Fields/Categories/Category/Text", LogicalOperator.FIELDINVALID),
                        "studioCodeInvalid", is(T, "/Fields/CreationInfo/Studio/Code", LogicalOperator.FIELDINVALID)));
    }

    /**
     * The territory licence field holds two values, US and CA. EQUAL "CA" holds when one value
     * matches, and NUMINSTANCESEQUAL counts both. maxPlays is 5, so GREATERTHAN 3 holds. The
     * licence is attached to the stored title's id before the run, so it must exist when the
     * engine evaluates the LICENSE predicates.
     */
    @Test
    public void licenceAndTitlePropertyFields() throws Exception {
        Title title = stored();
        RulesLicenseWrapper licence = new RulesLicenseWrapper();
        RulesLicensingField territory = new RulesLicensingField("territory", IRulesLicensingField.DataType.STRING);
        licence.addFieldValue(territory, "US");
        licence.addFieldValue(territory, "CA");
        licence.addFieldValue(new RulesLicensingField("maxPlays", IRulesLicensingField.DataType.LONG), 5L);
        IRulesLicensingProvider licences = Container.lookup("cms/RulesLicensingProvider/local");
        licences.setLicense(title.getId(), null, licence);
        assertEquals(set("lic.territory", "lic.plays", "lic.twoTerritories", "title.id", "title.status", "title.created"),
                passing(title, "lic.territory", typed(FieldType.LICENSE, "territory", LogicalOperator.EQUAL, "CA"),
                        "lic.otherTerritory", typed(FieldType.LICENSE, "territory", LogicalOperator.EQUAL, "FR"),
                        "lic.plays", typed(FieldType.LICENSE, "maxPlays", LogicalOperator.GREATERTHAN, "3"),
                        "lic.twoTerritories", typed(FieldType.LICENSE, "territory", LogicalOperator.NUMINSTANCESEQUAL, "2"),
                        "title.id", typed(FieldType.PMM_TITLE, "id", LogicalOperator.EQUAL, title.getId().toString()),
                        "title.status", typed(FieldType.PMM_TITLE, "status", LogicalOperator.IN, "ACTIVE", "RETIRED"),
                        "title.created", typed(FieldType.PMM_TITLE, "createDate", LogicalOperator.ISNOTEMPTY),
                        "title.retired", typed(FieldType.PMM_TITLE, "retirementDate", LogicalOperator.LESSTHANTODAY, "0")));
    }

    /**
     * Builds a predicate with no section. The field names a licence field or a title property,
     * depending on type, instead of an asset xpath.
     */
    static PredicateRightValue typed(FieldType type, String field, LogicalOperator operator, String... values) {
        return new PredicateRightValue(field, null, type, new ArrayList<String>(Arrays.asList(values)), operator, false);
    }

    /**
     * Groups child predicates under one parent element. The bobSupports and bobLeads expectations
     * show the children are matched against the same instance of that element, not across
     * instances.
     */
    static PredicateComplex complex(String section, String xpath, Predicate... children) {
        PredicateComplex complex = new PredicateComplex();
        complex.setFieldLeftSectionType(section);
        complex.setFieldLeft(xpath);
        complex.setFieldTypeLhs(FieldType.ASSET);
        complex.setOperator(LogicalOperator.EQUAL);
        complex.getChildren().addAll(Arrays.asList(children));
        return complex;
    }

    /**
     * Compares one asset field with another asset field instead of with literal values, for
     * example EpisodeNumber 7 GREATERTHAN SeasonNumber 2.
     */
    static PredicateRightField field(String section, String xpath, LogicalOperator operator, String rightSection, String rightXpath) {
        PredicateRightField predicate = new PredicateRightField();
        predicate.setFieldLeftSectionType(section);
        predicate.setFieldLeft(xpath);
        predicate.setFieldTypeLhs(FieldType.ASSET);
        predicate.setOperator(operator);
        predicate.setFieldRightSectionType(rightSection);
        predicate.setFieldRight(rightXpath);
        predicate.setFieldTypeRhs(FieldType.ASSET);
        return predicate;
    }

    /**
     * Each rule set has an unconditional rule that raises its own name, so only the filters decide
     * which names appear. "matching" matches the title's Name. "other" fails both branches, since
     * the name is not "x" and 1995 is not after 2000. "series" has no filter root but series
     * criteria mode, which the expected single message shows the stored title does not meet.
     */
    @Test
    public void titleFilterOfARuleSet() throws Exception {
        Title title = stored();
        TreRuleSet matching = filtered("matching", new ExpValue(is(T, "/Fields/Name", LogicalOperator.EQUAL, "conditions")));
        TreRuleSet other = filtered("other", or(new ExpValue(is(T, "/Fields/Name", LogicalOperator.EQUAL, "x")),
                new ExpValue(is(T, "/Fields/ReleaseYear", LogicalOperator.GREATERTHAN, "2000"))));
        TreRuleSet series = filtered("series", null);
        series.getFilter().setCriteriaMode(CriteriaMode.SERIES);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");
        List<ActionMessage> messages = engine.runRuler(title, Arrays.asList(matching, other, series)).getMessages();
        assertEquals(1, messages.size());
        assertEquals("matching", messages.get(0).getMessage());
    }

    /**
     * A null condition gives a rule that always fires; the filter root node then decides whether
     * the whole rule set runs on a title.
     */
    static TreRuleSet filtered(String name, ExpNode filter) throws Exception {
        TreRuleSet ruleSet = ruleSet(name, "VALIDATION", TreEvent.INGEST,
                rule(null, action("com.sysavio.marvin.actions.ValidationActions.raiseInfo(String)", "message", name)));
        ruleSet.getFilter().setRootNode(filter);
        return ruleSet;
    }

    /**
     * Enhancement values are stored under request "request-1" and id 7, then read by predicates
     * whose section is "7". The rule set is saved, not passed in, so runNormalizeRule finds it by
     * event. Its filter limits it to this class's title. Running for NORMALIZED finds no rule set,
     * because this one was saved for INGEST.
     */
    @Test
    public void enhancementFieldsOfTheRequestARunIsGiven() throws Exception {
        Title title = stored();
        MEManager enhancements = Container.lookup("cms/MEManager/localbean");
        enhancements.addFieldValue("request-1", 7L, "mood", new StringFieldValue("dark"));
        enhancements.addFieldValue("request-1", 7L, "score", new LongFieldValue(8L));
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet ruleSet = ruleSet("enhanced", "NORMALIZATION", TreEvent.INGEST,
                rule(and(new ExpValue(enhancement("mood", LogicalOperator.EQUAL, "dark")),
                        new ExpValue(enhancement("score", LogicalOperator.GREATERTHAN, "5"))),
                        action("com.sysavio.marvin.actions.ValidationActions.raiseInfo(String)", "message", "dark and good")));
        ruleSet.getFilter().setRootNode(new ExpValue(is(T, "/Fields/Name", LogicalOperator.EQUAL, "conditions")));
        ruleManager.saveRuleSet(ruleSet);
        IRuleExecutionHandler engine = Container.lookup("cms/EventHandler/local");

        List<ActionMessage> messages = engine.runNormalizeRule(title, TreEvent.INGEST, "request-1").getMessages();
        assertEquals(1, messages.size());
        assertEquals("dark and good", messages.get(0).getMessage());
        assertTrue(engine.runNormalizeRule(title, TreEvent.NORMALIZED, "request-1").getMessages().isEmpty());
    }

    /**
     * The section "7" must match the 7L id used with addFieldValue; a different section would not
     * see these values.
     */
    static PredicateRightValue enhancement(String field, LogicalOperator operator, String value) {
        return new PredicateRightValue(field, "7", FieldType.ENHANCEMENT, new ArrayList<String>(Arrays.asList(value)), operator, false);
    }

    /**
     * Failures by kind: an ordering operator on a string and CONTAINS on a date raise
     * IllegalOperationException. An unknown asset field and an unknown title property raise
     * EvaluatorException, as do a class-id property compared with a name, EQUAL given two
     * operands, and a malformed date operand.
     */
    @Test
    public void conditionsTheEngineCannotEvaluateFailTheRun() throws Exception {
        Title title = stored();
        assertFails(title, IllegalOperationException.class, is(T, "/Fields/Title/Text", LogicalOperator.LESSTHAN, "x"));
        assertFails(title, IllegalOperationException.class, is(T, "/Fields/ReleaseDate", LogicalOperator.CONTAINS, "x"));
        assertFails(title, EvaluatorException.class, is(T, "/Fields/NoSuchField", LogicalOperator.EQUAL, "x"));
        assertFails(title, EvaluatorException.class, typed(FieldType.PMM_TITLE, "noSuchProperty", LogicalOperator.EQUAL, "x"));
        assertFails(title, EvaluatorException.class, typed(FieldType.PMM_TITLE, "contentClassId", LogicalOperator.EQUAL, "Movies"));
        assertFails(title, EvaluatorException.class, is(T, "/Fields/ReleaseYear", LogicalOperator.EQUAL, "1995", "1996"));
        assertFails(title, EvaluatorException.class, is(T, "/Fields/ReleaseDate", LogicalOperator.EQUAL, "2001-2"));
    }

    /**
     * The engine bean is expected to wrap the failure twice: EJBException, then
     * RuleExecutionException, then the given cause. fail() throws an AssertionError, which this
     * catch does not take, so a run that succeeds still fails the test. The field and operator
     * prefix the mismatch message to show which case broke.
     */
    static void assertFails(Title title, Class<? extends Exception> cause, Predicate condition) throws Exception {
        try {
            passing(title, "never", condition);
            fail("no failure for " + condition.getFieldLeft() + " " + condition.getOperator());
        } catch (EJBException e) {
            assertTrue(e.getCause() instanceof RuleExecutionException);
            assertEquals(condition.getFieldLeft() + " " + condition.getOperator(), cause, e.getCause().getCause().getClass());
        }
    }

    @Test
    public void fieldsOfTheSeriesAndSeasonOfAnEpisode() throws Exception {
        // Builds a series group with actors and a season child, then stores it as its own title.
        // The episode then points at the series title by document id and at the season by asset
        // id; season.getId() is read after the series title is stored.
        Group series = new Group();
        series.setType(Group.GroupType.SERIES);
        Titles.fields(series, "/Fields/Name", "Heat Series");
        series.addField(indexed("/Fields/Actor/Name", "Ann", 1, 1, 1));
        series.addField(indexed("/Fields/Actor/@role", "lead", 1, 1));
        series.addField(indexed("/Fields/Actor/Name", "Bob", 1, 2, 1));
        series.addField(indexed("/Fields/Actor/@role", "support", 1, 2));
        Group season = new Group();
        season.setType(Group.GroupType.SEASON);
        Titles.fields(season, "/Fields/SeasonNumber", "2");
        series.addChild(season);
        Title seriesTitle = new Title();
        seriesTitle.setName("Heat Series");
        seriesTitle.setAsset(series);
        seriesTitle = Titles.stored(seriesTitle);
        Title episode = Titles.title("episode", "/Fields/Name", "conditions", "/Fields/EpisodeNumber", "7");
        ((Group) episode.getAsset()).setSeriesDocumentId(seriesTitle.getId());
        ((Group) episode.getAsset()).setSeasonAssetId(season.getId());
        episode = Titles.stored(episode);

        // The SERIES and SERIES/SEASON sections read fields from the linked series and season
        // instead of the episode. Season 2 matches and 3 does not. The per-instance actor grouping
        // works as it does on the title.
        assertEquals(set("seriesName", "seasonNumber", "bobSupports"),
                passing(episode, "seriesName", is("SERIES", "/Fields/Name", LogicalOperator.EQUAL, "Heat Series"),
                        "seasonNumber", is("SERIES/SEASON", "/Fields/SeasonNumber", LogicalOperator.EQUAL, "2"),
                        "otherSeason", is("SERIES/SEASON", "/Fields/SeasonNumber", LogicalOperator.EQUAL, "3"),
                        "bobSupports", complex("SERIES", "/Fields/Actor", is("SERIES", "/Fields/Actor/Name", LogicalOperator.EQUAL, "Bob"),
                                is("SERIES", "/Fields/Actor/@role", LogicalOperator.EQUAL, "support")),
                        "bobLeads", complex("SERIES", "/Fields/Actor", is("SERIES", "/Fields/Actor/Name", LogicalOperator.EQUAL, "Bob"),
                                is("SERIES", "/Fields/Actor/@role", LogicalOperator.EQUAL, "lead"))));
    }
}
