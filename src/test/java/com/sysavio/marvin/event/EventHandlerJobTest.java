/*
 * Checks two ways rule sets run without a request on the event queue. A rule set with a schedule
 * and a title filter runs once when its scheduler job comes due. The job bean runs given rule sets
 * on given titles, either synchronously or asynchronously with progress reported to a callback.
 * Both use the prefixing NORMALIZATION rule sets and title helpers of EventHandlerMDBeanTest, so a
 * run shows as a prefixed title name.
 */
package com.sysavio.marvin.event;

import static com.sysavio.marvin.RuleSets.and;
import static com.sysavio.marvin.RuleSets.condition;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.name;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.savePrefixing;
import static com.sysavio.marvin.event.EventHandlerMDBeanTest.storeTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.criteria.LogicalOperator;
import com.ericsson.cms.scheduler.IScheduler;
import com.ericsson.cms.scheduler.entities.Job;
import com.ericsson.cms.scheduler.entities.ScheduleRule;
import com.sysavio.cms.rules.service.category.EventHandlerCallback;
import com.sysavio.cms.rules.service.category.IEventHandlerJob;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.titlefilter.TitleFilter;
import com.sysavio.marvin.Container;
import com.sysavio.marvin.Rows;
import com.sysavio.marvin.scheduler.RuleSetSchedulerCallback;
import com.sysavio.marvin.udt.TreRuleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.openejb.OpenEJB;
import org.junit.Test;

public class EventHandlerJobTest {

    @Test
    public void scheduledRuleSetRunsOnTheTitlesOfItsFilterWhenItsJobIsDue() throws Exception {
        Long nightly = storeTitle("Nightly news");
        Long other = storeTitle("Morning show");
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet ruleSet = ruleManager.getRuleSet(savePrefixing("Scheduled: "));
        // Only the title whose text equals "Nightly news" passes the filter, so "Morning show"
        // should stay unprefixed.
        ruleSet.setFilter(new TitleFilter(and(condition("PACKAGE/TITLE", "/Fields/Title/Text", LogicalOperator.EQUAL, "Nightly news"))));
        ScheduleRule schedule = new ScheduleRule();
        // The start lies a second ahead, so the job comes due only after the save below.
        schedule.setStartDate(new Date(System.currentTimeMillis() + 1000));
        ruleSet.setScheduleRule(schedule);
        ruleManager.saveRuleSet(ruleSet);

        IScheduler scheduler = Container.lookup("cms/Scheduler/local");
        // Saving the scheduled rule set leaves a job associated with the entity type "ruleset" and
        // the set's id; the job's id later names its bulk-execution row.
        Job job = scheduler.getJobsByAssociatedEntity("ruleset", ruleSet.getRuleSetId()).get(0);
        // A single run: once it is done the job is no longer active.
        for (int i = 0; i < 100 && scheduler.getJobsByAssociatedEntity("ruleset", ruleSet.getRuleSetId()).get(0).isActive(); i++) {
            // At most 100 waits of 100 ms, about ten seconds, for the job to stop being active.
            Thread.sleep(100);
        }
        assertFalse(scheduler.getJobsByAssociatedEntity("ruleset", ruleSet.getRuleSetId()).get(0).isActive());
        assertEquals("Scheduled: Nightly news", name(nightly));
        assertEquals("Morning show", name(other));
        // Exactly one bulk-execution row has a correlation id beginning "jobs" + job id + "|", so
        // the due job ran once.
        assertEquals(1L, ((Number) Rows.sql("select count(*) from tre_bulkexecution where correlationid like ?",
                "jobs" + job.getId() + "|%")).longValue());

        // A run whose rules fail (here for want of a run time) is not marked done; one whose
        // recovery entry can't be marked done leaves no transaction on the thread.
        List<String> marked = new ArrayList<String>();
        // The last argument is called to mark the run done; with no run time given, the list
        // staying empty shows it was not called.
        new RuleSetSchedulerCallback().performAction(job.getId(), "ruleset", Collections.singleton(ruleSet.getRuleSetId().longValue()),
                null, null, null, () -> marked.add("done"));
        assertEquals(Collections.emptyList(), marked);
        // Here a run time is given but marking done throws; the check below asks the container's
        // transaction manager whether a transaction is still bound to this thread.
        new RuleSetSchedulerCallback().performAction(job.getId(), "ruleset", Collections.singleton(ruleSet.getRuleSetId().longValue()),
                null, null, new Date(), () -> {
                    throw new IllegalStateException("recovery store unavailable");
                });
        assertNull(OpenEJB.getTransactionManager().getTransaction());
    }

    @Test
    public void rulesRunOnGivenTitlesAndTheAsynchronousRunReportsItsProgress() throws Exception {
        IEventHandlerJob jobs = Container.lookup("cms/EventHandlerJob/local");
        int id = savePrefixing("Job: ");
        Long title = storeTitle("Weather");
        // runRules returns after the run, so the new name can be read at once.
        jobs.runRules(Arrays.asList(id), Arrays.asList(title), "sync-1");
        assertEquals("Job: Weather", name(title));

        // The rule set's job limit bounds how many titles a run works on.
        IRuleManager ruleManager = Container.lookup("cms/RuleManagerImpl/local");
        TreRuleSet limited = ruleManager.getRuleSet(savePrefixing("Limited: "));
        limited.setJobLimit(1);
        ruleManager.saveRuleSet(limited);
        Long firstOfTwo = storeTitle("News");
        Long secondOfTwo = storeTitle("Quiz");
        // With a job limit of 1 only the first listed title is worked on.
        jobs.runRules(Arrays.asList(limited.getRuleSetId()), Arrays.asList(firstOfTwo, secondOfTwo), "sync-2");
        assertEquals("Limited: News", name(firstOfTwo));
        assertEquals("Quiz", name(secondOfTwo));

        Long second = storeTitle("Sport");
        // Synchronized because the callback may be called from a thread other than the test's.
        List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        jobs.runRulesAsync(Arrays.asList(id), Arrays.asList(second), "async-1", new EventHandlerCallback() {
            @Override
            public void onMessage(String type, boolean result, String errMessage, int percent) {
                // One report per call, such as "async-1 true Done! 100": type, result, message and
                // percent.
                reports.add(type + " " + result + " " + errMessage + " " + percent);
            }
        });
        for (int i = 0; i < 100 && !reports.contains("async-1 true Done! 100"); i++) {
            Thread.sleep(100);
        }
        assertTrue(reports.toString(), reports.contains("async-1 true Done! 100"));
        // The first report is the start message at 1 percent.
        assertEquals("async-1 true Starting to proccess rules for this request... 1", reports.get(0));
        assertEquals("Job: Sport", name(second));
    }
}
