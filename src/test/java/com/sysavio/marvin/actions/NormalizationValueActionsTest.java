/*
 * Checks end to end that normalization actions change field values as expected. Each test builds a
 * PACKAGE with one TITLE group, and sometimes items below it, then stores it. It saves one rule
 * set whose actions are listed in order, runs that set on the stored title and reads the edited
 * values back from the same title object. Several actions often hit one field in turn, so each
 * expected value is the result of the whole chain of actions on that field.
 */
package com.sysavio.marvin.actions;

import static com.sysavio.marvin.RuleSets.rule;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD_LONG;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD_NO_VALUE;
import static com.sysavio.marvin.actions.Normalizations.ONE_FIELD_TWO_VALUES;
import static com.sysavio.marvin.actions.Normalizations.TWO_FIELDS;
import static com.sysavio.marvin.actions.Normalizations.asset;
import static com.sysavio.marvin.actions.Normalizations.field;
import static com.sysavio.marvin.actions.Normalizations.fromTo;
import static com.sysavio.marvin.actions.Normalizations.group;
import static com.sysavio.marvin.actions.Normalizations.item;
import static com.sysavio.marvin.actions.Normalizations.onField;
import static com.sysavio.marvin.actions.Normalizations.run;
import static com.sysavio.marvin.actions.Normalizations.saveRuleSet;
import static com.sysavio.marvin.actions.Normalizations.stored;
import static com.sysavio.marvin.actions.Normalizations.values;
import static org.junit.Assert.assertEquals;

import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.marvin.Container;
import com.sysavio.metadatamanager.model.Asset;
import com.sysavio.metadatamanager.model.Group.GroupType;
import com.sysavio.metadatamanager.model.Item.ItemType;
import com.sysavio.watchpoint.pmm.entities.Title;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Normalization actions that edit a field's value: text, numbers, dates, times, time codes and
 * category paths.
 */
public class NormalizationValueActionsTest {

    /**
     * Section path the actions address; appending "/MOVIE" and the like targets an item below the
     * TITLE group.
     */
    private static final String TITLE = "PACKAGE/TITLE";

    @Test
    public void textIsEdited() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/Title/Text", "Movie"),
                field("/Fields/Title/Brief", "Hello World"), field("/Fields/Summary/Short", "abcdef"),
                field("/Fields/Summary/Long", "The long story"), field("/Fields/Name", "name-2019"),
                field("/Fields/NameSort", "MiXeD"), field("/Fields/Provider", "Prov"), field("/Fields/ProviderId", "id"))));
        // Actions apply in list order. For example, Name "name-2019" becomes "name_2019" after
        // replace, and then the regex wraps the digits, giving "name_[2019]". Brief "Hello World"
        // minus its first 6 chars is "World", Summary/Short "abcdef" minus its last 2 is "abcd",
        // and Long truncated to 8 is "The long".
        int ruleSetId = saveRuleSet(rule(null,
                onField("prefix" + ONE_FIELD, TITLE, "/Fields/Title/Text", false, "value", "The "),
                onField("append" + ONE_FIELD, TITLE, "/Fields/Title/Text", false, "value", "!"),
                onField("removeFirstXChars" + ONE_FIELD_LONG, TITLE, "/Fields/Title/Brief", false, "value", "6"),
                onField("removeLastXChars" + ONE_FIELD_LONG, TITLE, "/Fields/Summary/Short", false, "value", "2"),
                onField("truncate" + ONE_FIELD_LONG, TITLE, "/Fields/Summary/Long", false, "value", "8"),
                onField("replace" + ONE_FIELD_TWO_VALUES, TITLE, "/Fields/Name", false, "value", "-", "value2", "_"),
                onField("replaceRegex" + ONE_FIELD_TWO_VALUES, TITLE, "/Fields/Name", false, "value", "(\\d+)", "value2", "[$1]"),
                onField("toUpperCase" + ONE_FIELD_NO_VALUE, TITLE, "/Fields/Provider", false),
                onField("toLowerCase" + ONE_FIELD_NO_VALUE, TITLE, "/Fields/NameSort", false),
                onField("removeFirstXChars" + ONE_FIELD_LONG, TITLE, "/Fields/ProviderId", false, "value", "3")));

        // The returned RuleResults is not used. The assertions read the title passed in, so the
        // run must change that object.
        run(title, ruleSetId);

        // asset returns the first asset of the given type, and this package holds only one TITLE
        // group.
        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("The Movie!"), values(titleAsset, "/Fields/Title/Text"));
        assertEquals(Arrays.asList("World"), values(titleAsset, "/Fields/Title/Brief"));
        assertEquals(Arrays.asList("abcd"), values(titleAsset, "/Fields/Summary/Short"));
        assertEquals(Arrays.asList("The long"), values(titleAsset, "/Fields/Summary/Long"));
        assertEquals(Arrays.asList("name_[2019]"), values(titleAsset, "/Fields/Name"));
        assertEquals(Arrays.asList("PROV"), values(titleAsset, "/Fields/Provider"));
        assertEquals(Arrays.asList("mixed"), values(titleAsset, "/Fields/NameSort"));
        // Removing 3 characters from the 2-character "id" is expected to leave no field at all,
        // not an empty string.
        assertEquals(Collections.emptyList(), values(titleAsset, "/Fields/ProviderId"));
    }

    @Test
    public void numbersAreCalculated() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/ReleaseYear", "2000"),
                field("/Fields/Price", "9.99"), field("/Fields/StarRating", "3.14159"), field("/Fields/SeasonNumber", "7"),
                field("/Fields/EpisodeNumber", "10"), field("/Fields/Name", "text"), field("/Fields/Content/FileSize", "5000000000"))));
        // Price chain: 9.99 - 0.99 = 9, then 9 / 4 = 2.25. The division by 0 after that is
        // expected to leave 2.25 unchanged rather than fail the run.
        int ruleSetId = saveRuleSet(rule(null,
                onField("add" + ONE_FIELD, TITLE, "/Fields/ReleaseYear", false, "value", "5"),
                onField("subtract" + ONE_FIELD, TITLE, "/Fields/Price", false, "value", "0.99"),
                onField("divide" + ONE_FIELD, TITLE, "/Fields/Price", false, "value", "4"),
                onField("divide" + ONE_FIELD, TITLE, "/Fields/Price", false, "value", "0"),
                onField("multiply" + ONE_FIELD, TITLE, "/Fields/SeasonNumber", false, "value", "3"),
                onField("divide" + ONE_FIELD, TITLE, "/Fields/EpisodeNumber", false, "value", "4"),
                onField("round" + ONE_FIELD_LONG, TITLE, "/Fields/StarRating", false, "value", "2"),
                onField("multiply" + ONE_FIELD, TITLE, "/Fields/Name", false, "value", "2"),
                onField("add" + ONE_FIELD, TITLE, "/Fields/Content/FileSize", false, "value", "1")));

        run(title, ruleSetId);

        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("2005"), values(titleAsset, "/Fields/ReleaseYear"));
        assertEquals(Arrays.asList("2.25"), values(titleAsset, "/Fields/Price"));
        assertEquals(Arrays.asList("21"), values(titleAsset, "/Fields/SeasonNumber"));
        // 10 / 4 gives "2", so division on a whole-number value is expected to stay whole.
        assertEquals(Arrays.asList("2"), values(titleAsset, "/Fields/EpisodeNumber"));
        assertEquals(Arrays.asList("3.14"), values(titleAsset, "/Fields/StarRating"));
        // Multiplying non-numeric text is expected to leave it as it was.
        assertEquals(Arrays.asList("text"), values(titleAsset, "/Fields/Name"));
        // 5000000000 is above the int maximum of 2147483647, so adding 1 must be done with at
        // least long range to give 5000000001.
        assertEquals(Arrays.asList("5000000001"), values(titleAsset, "/Fields/Content/FileSize"));
    }

    @Test
    public void datesTimesAndTimeCodesAreShiftedOrSet() throws Exception {
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field("/Fields/ReleaseDate", "2020-01-31T10:00:00"),
                field("/Fields/AirDate", "2020-03-01"), field("/Fields/SeasonNumber", "2"), field("/Fields/EpisodeNumber", "-3"),
                field("/Fields/LicensingWindow/Start", "2020-01-01T00:00:00"),
                field("/Fields/LicensingWindow/End", "2020-06-30T23:00:00"), field("/Fields/EpisodeAirTime", "23:30:00"),
                field("/Fields/RunTime", "01:00:00"),
                item(ItemType.MOVIE, field("/Fields/Content/FrameRate", "25"), field("/Fields/Content/Duration", "01:00:00:10"),
                        field("/Fields/Content/StartTimeCode", "10.5")))));
        // ReleaseDate: adding 1 day moves 2020-01-31 to 2020-02-01, then setTime replaces only the
        // time part. Start: subtracting a day gives 2019-12-31, then subtracting a year gives
        // 2018-12-31. AirDate takes its amounts from other fields: adding SeasonNumber 2 months
        // gives 2020-05-01, and subtracting EpisodeNumber -3 days adds 3, giving 2020-05-04.
        int ruleSetId = saveRuleSet(rule(null,
                onField("addDays" + ONE_FIELD_LONG, TITLE, "/Fields/ReleaseDate", false, "value", "1"),
                onField("addDays" + ONE_FIELD_LONG, TITLE, "/Fields/LicensingWindow/Start", false, "value", "-1"),
                onField("subtractYears" + ONE_FIELD_LONG, TITLE, "/Fields/LicensingWindow/Start", false, "value", "1"),
                fromTo("addMonths" + TWO_FIELDS, null, TITLE, "/Fields/AirDate", false, TITLE, "/Fields/SeasonNumber", false),
                fromTo("subtractDays" + TWO_FIELDS, null, TITLE, "/Fields/AirDate", false, TITLE, "/Fields/EpisodeNumber", false),
                onField("addTime" + ONE_FIELD, TITLE, "/Fields/LicensingWindow/End", false, "value", "01:30:00"),
                onField("setTime" + ONE_FIELD, TITLE, "/Fields/ReleaseDate", false, "value", "12:15:00"),
                onField("addHours" + ONE_FIELD_LONG, TITLE, "/Fields/EpisodeAirTime", false, "value", "1"),
                onField("subtractMinutes" + ONE_FIELD_LONG, TITLE, "/Fields/RunTime", false, "value", "90"),
                onField("addTimeCode" + ONE_FIELD, TITLE + "/MOVIE", "/Fields/Content/Duration", false, "value", "00:00:01:20"),
                onField("subtractTimeCode" + ONE_FIELD, TITLE + "/MOVIE", "/Fields/Content/StartTimeCode", false, "value", "2.25")));

        run(title, ruleSetId);

        Asset titleAsset = asset(title, "TITLE");
        assertEquals(Arrays.asList("2020-02-01T12:15:00"), values(titleAsset, "/Fields/ReleaseDate"));
        assertEquals(Arrays.asList("2018-12-31T00:00:00"), values(titleAsset, "/Fields/LicensingWindow/Start"));
        // The date-only input "2020-03-01" is expected back with a T00:00:00 time part.
        assertEquals(Arrays.asList("2020-05-04T00:00:00"), values(titleAsset, "/Fields/AirDate"));
        // 23:00 plus 01:30:00 crosses midnight, so the date rolls over to 2020-07-01.
        assertEquals(Arrays.asList("2020-07-01T00:30:00"), values(titleAsset, "/Fields/LicensingWindow/End"));
        // A plain time is not wrapped at 24 hours: 23:30 plus one hour reads 24:30:00.
        assertEquals(Arrays.asList("24:30:00"), values(titleAsset, "/Fields/EpisodeAirTime"));
        // 60 minutes minus 90 is expected to stop at 00:00:00, not go negative.
        assertEquals(Arrays.asList("00:00:00"), values(titleAsset, "/Fields/RunTime"));
        Asset movie = asset(title, "MOVIE");
        // At the movie's frame rate of 25, 10 + 20 frames = 30 frames = 1 second and 5 frames.
        // Carrying that second with the added one gives 01:00:02:05.
        assertEquals(Arrays.asList("01:00:02:05"), values(movie, "/Fields/Content/Duration"));
        // Decimal time codes subtract as plain numbers: 10.5 - 2.25 = 8.25.
        assertEquals(Arrays.asList("8.25"), values(movie, "/Fields/Content/StartTimeCode"));
    }

    @Test
    public void categoryPathsAreEdited() throws Exception {
        String category = "/Fields/Categories/Category/Text";
        // The indices give one position per xpath element. "Movies" sits at Category position 2, a
        // second category beside "A/B/C". The leading slash on the POSTER path and the trailing
        // slash on the BOXCOVER path test how the edges of a path are handled.
        Title title = stored(group(GroupType.PACKAGE, group(GroupType.TITLE, field(category, "A/B/C", 1, 1, 1, 1),
                field(category, "Movies", 1, 1, 2, 1), item(ItemType.MOVIE, field(category, "A/B/C")),
                item(ItemType.PREVIEW, field(category, "A/B/C")), item(ItemType.POSTER, field(category, "/A/B/C")),
                item(ItemType.BOXCOVER, field(category, "A/B/C/")))));
        // TITLE chain on A/B/C: insertBefore B gives A/X/B/C, then insertAfter gives A/X/B/Y/C.
        // replaceBefore B gives A/W/B/Y/C and replaceAfter B gives A/W/B/Z/C. removeBefore Z gives
        // A/W/Z/C and removeAfter W gives A/W/C. MOVIE chain: T/A/B/C, then T/A/B/C/D, then
        // U/A/B/C/D, then U/A/B/C/E, and replacing tier 3 gives U/A/V/C/E.
        int ruleSetId = saveRuleSet(rule(null,
                onField("insertBefore" + ONE_FIELD_TWO_VALUES, TITLE, category, false, "value", "B", "value2", "X"),
                onField("insertAfter" + ONE_FIELD_TWO_VALUES, TITLE, category, false, "value", "B", "value2", "Y"),
                onField("replaceBefore" + ONE_FIELD_TWO_VALUES, TITLE, category, false, "value", "B", "value2", "W"),
                onField("replaceAfter" + ONE_FIELD_TWO_VALUES, TITLE, category, false, "value", "B", "value2", "Z"),
                onField("removeBefore" + ONE_FIELD, TITLE, category, false, "value", "Z"),
                onField("removeAfter" + ONE_FIELD, TITLE, category, false, "value", "W"),
                onField("addTop" + ONE_FIELD, TITLE + "/MOVIE", category, false, "value", "T"),
                onField("addChild" + ONE_FIELD, TITLE + "/MOVIE", category, false, "value", "D"),
                onField("replaceTop" + ONE_FIELD, TITLE + "/MOVIE", category, false, "value", "U"),
                onField("replaceChild" + ONE_FIELD, TITLE + "/MOVIE", category, false, "value", "E"),
                onField("replaceTier3" + ONE_FIELD, TITLE + "/MOVIE", category, false, "value", "V"),
                onField("replaceParents" + ONE_FIELD, TITLE + "/PREVIEW", category, false, "value", "P"),
                onField("removeTop" + ONE_FIELD_NO_VALUE, TITLE + "/POSTER", category, false),
                onField("removeParents" + ONE_FIELD_NO_VALUE, TITLE + "/BOXCOVER", category, false)));

        // Runs the rule set through the bean's testNormalization instead of the run helper. As
        // with run, the results are read afterwards from the title passed in.
        IRuleExecutionHandler handler = Container.lookup("cms/EventHandler/local");
        handler.testNormalization(title, ruleSetId);

        // "Movies" holds none of the named elements, so the whole chain leaves it unchanged.
        assertEquals(Arrays.asList("A/W/C", "Movies"), values(asset(title, "TITLE"), category));
        assertEquals(Arrays.asList("U/A/V/C/E"), values(asset(title, "MOVIE"), category));
        // replaceParents swaps every element except the last for a single P, so A/B/C becomes P/C.
        assertEquals(Arrays.asList("P/C"), values(asset(title, "PREVIEW"), category));
        // The leading slash of "/A/B/C" does not count as an empty top element: removeTop drops A
        // and leaves B/C.
        assertEquals(Arrays.asList("B/C"), values(asset(title, "POSTER"), category));
        // The trailing slash of "A/B/C/" does not count as an empty last element: removeParents
        // keeps C.
        assertEquals(Arrays.asList("C"), values(asset(title, "BOXCOVER"), category));
    }
}
