package com.sysavio.marvin.event;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.Site;
import com.sysavio.cms.rules.service.category.EventHandlerCallback;
import com.sysavio.cms.rules.service.category.IEventHandlerJob;
import com.sysavio.cms.rules.service.category.IRuleExecutionHandler;
import com.sysavio.cms.rules.service.category.IRuleManager;
import com.sysavio.cms.rules.service.category.IRuleManagerCache;
import com.sysavio.cms.rules.service.category.TreRuleSetCachable;
import com.sysavio.cms.title.search.ITitleSearchService;
import com.sysavio.cms.title.search.entities.SiteType;
import com.sysavio.marvin.udt.RuleResults;
import com.sysavio.marvin.udt.TreEvent;
import com.sysavio.marvin.udt.TreRuleSet;
import com.sysavio.metadatamanager.exception.SearchException;
import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.watchpoint.pmm.core.TitlePersistenceException;
import com.sysavio.watchpoint.pmm.entities.Title;
import com.sysavio.watchpoint.pmm.entities.TitleActionSource;
import com.sysavio.watchpoint.pmm.title.ITitleManager;
import com.sysavio.watchpoint.pmm.title.TitleActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * EJB.
 * The worker for processing multiple titles.
 */
@Local
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class EventHandlerJob implements IEventHandlerJob {

    private static final Logger logger = Logger.getLogger(EventHandlerJob.class);

    /**
     * Once this many titles have failed in one request, handleRunRulesException throws and the
     * rest of the request is abandoned.
     */
    private static final int MAX_FAILURES_TOLERATED = 25;

    /**
     * The fraction of the title list in each progress chunk. At 0.10 a list is split into about
     * ten chunks, and each finished chunk adds 10 to the reported percentage.
     */
    private static float STATUS_GRANULARITY = 0.10F;

    /**
     * This starts one hour back, so the first purge() after the class loads already passes the age
     * check and purges.
     */
    private static Date lastPurgeDate = getOneHourAgo();

    private static final String SCHEDULER_PROPERTIES_GROUP_NAME = "com.ericsson.cms.scheduler";

    private static final String PROPERTY_NAME_DELAY_SENDING_REQUEST = "scheduler.createWorkOrders.throttling";

    /**
     * The delay is given in seconds; getWorkOrderDelayTimeInMilliSeconds multiplies it by 1000.
     */
    private static final int DEFAULT_DELAY_SENDING_REQUEST = 1;

    /**
     * Sync runner of rules.
     * This could take a while to complete.
     *
     * NOTE: the given rule sets might not be pure. If a title was normalized from any of the given rule sets, then it goes to the
     * CPs and finishes out the rest of the CPs for that title.
     *
     * @param ruleSetIds    The rule IDs
     * @param titleIds      If only RuleSets are given, then it loads all title based on the rule set filter.
     * @param correlationId The id associated with the request for logging
     * @throws Exception
     */
    @Override
    public void runRules(List<Integer> ruleSetIds, List<Long> titleIds, String correlationId)
            throws Exception {
        // The synchronous path sends no progress replies because it passes a null callback. It
        // also never marks the saved state finished, and any RuleAsyncExecutionException reaches
        // the caller unchanged.
        IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                "cms/BulkExecutionDao/local",
                IBulkActionInfoDao.class
        );
        List<Long> failedTitles = new ArrayList<>();
        List<Integer> contentProcessingRuleSets = new ArrayList<>();
        List<Integer> otherRuleSets = new ArrayList<>();
        // Both lists are filled here, so the crash-recovery and normal branches see the same split
        // of rule sets.
        getRulesets(ruleSetIds, contentProcessingRuleSets, otherRuleSets);

        BulkActionInfo previousState = stateSaver.getSavedState(correlationId);
        logger.info("EventHandlerJob: runRules");

        // Saved state under this correlation id decides the path: skip everything, resume the
        // recorded leftovers, or start fresh.
        if (previousState.moveOn()) {
            logger.info("EventHandlerJob: moveOn");
        } else if (previousState.hasPreviousState()) {
            logger.info("EventHandlerJob: hasprevious");
            // On resume, failures recorded by the crashed run are kept, so they still count toward
            // the failure limit.
            failedTitles = previousState.getFailedTitles();
            processCrashRecovery(null, correlationId, otherRuleSets, previousState);
        } else {
            logger.info("EventHandlerJob: runnormal");
            processNormal(null, correlationId, contentProcessingRuleSets, otherRuleSets, titleIds, failedTitles);
        }

        logger.info("Done!");

        // Purging happens at most once an hour across all instances, so calling it after every run
        // is cheap.
        purge();
    }

    /**
     * Runs the rules in an async way. This will spawn its own thread and execute.
     * This is the RuleWorkOrder path.
     * @param ruleSetIds    The rule IDs
     * @param titleIds      If only RuleSets are given, then it loads all title based on the rule set filter.
     * @param correlationId the unique id of the request
     * @param returnDestination The callback for the replies
     */
    public void runRulesAsync(final List<Integer> ruleSetIds, final List<Long> titleIds, final String correlationId, final EventHandlerCallback returnDestination ) {

        // The work runs on its own thread, so this method returns before any rule has run. All
        // results reach the caller only through returnDestination.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                        "cms/BulkExecutionDao/local",
                        IBulkActionInfoDao.class
                );

                try {
                    List<Long> failedTitles = new ArrayList<>();

                    try {
                        List<Integer> contentProcessingRuleSets = new ArrayList<>();
                        List<Integer> otherRuleSets = new ArrayList<>();
                        getRulesets(ruleSetIds, contentProcessingRuleSets, otherRuleSets);

                        // This uses the same three-way choice as runRules, but here the outcome is
                        // reported through reply().
                        BulkActionInfo previousState = stateSaver.getSavedState(correlationId);

                        if (previousState.moveOn()) {
                            logger.info("EventHandlerJob: moveOn");
                        } else if (previousState.hasPreviousState()) {
                            failedTitles = previousState.getFailedTitles();
                            processCrashRecovery(returnDestination, correlationId, otherRuleSets, previousState);
                        } else {
                            processNormal(returnDestination, correlationId, contentProcessingRuleSets, otherRuleSets, titleIds, failedTitles);
                        }

                        logger.info("Done!");

                        // Any failed title turns the final reply into a failure with percent 0 and
                        // lists the failed ids, even if most titles succeeded.
                        if (failedTitles.size() != 0) {
                            String failMessage = "FAIL: The following title(s) failed during rule engine execution: " + getFailedTitlesString(failedTitles);
                            reply(returnDestination, correlationId, false, failMessage, 0);
                        } else {
                            reply(returnDestination, correlationId, true, "Done!", 100);
                        }
                    } catch (RuleAsyncExecutionException e) {
                        reply(returnDestination, correlationId, false, e.getMessage(), 0);
                        logger.error(e.getMessage(), e);
                    } catch (Exception e) {
                        logger.error("Failed execution!", e);
                        reply(returnDestination, correlationId, false, "FAIL", 0);
                    } finally {
                        // This always runs, so a request that ends in failure is not resumed as
                        // crash recovery on a later call with the same correlation id.
                        stateSaver.setFinishedSavedState(correlationId);
                    }
                } catch (Exception e) {
                    logger.error("Failed execution!", e);
                }

                purge();
            }
        };

        (new Thread(r)).start();
    }

    /**
     * Helper for getting the date for one hour ago.
     * @return Date for one hour ago.
     */
    private static Date getOneHourAgo() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR, -1);
        return cal.getTime();
    }

    /**
     * Purges the saved states, at most once an hour. A good maintenance function.
     */
    private void purge() {
        // This check-and-update is one critical section so that concurrent jobs do not both purge
        // in the same hour.
        synchronized (lastPurgeDate) {
            // Purging happens only when the last purge is more than one hour old.
            if (lastPurgeDate.compareTo(getOneHourAgo()) < 0) {
                IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                        "cms/BulkExecutionDao/local",
                        IBulkActionInfoDao.class
                );
                stateSaver.purgeSavedState();

                lastPurgeDate = new Date();
            }
        }
    }

    /**
     * Process rules using crash recovery.
     * @param returnDestination the original message sender
     * @param correlationId     the unique id for the request
     * @param otherRuleSets     all the non-processing rule sets that are part of the request
     * @throws Exception
     */
    private void processCrashRecovery(EventHandlerCallback returnDestination, String correlationId,
                                      List<Integer> otherRuleSets, BulkActionInfo previousState)
            throws Exception {
        // The delay is read once per request; a configuration change takes effect on the next
        // request.
        int woDelayTime = getWorkOrderDelayTimeInMilliSeconds();
                /*
                    We are trying to recover from something so we let the caller know
                    who is recovering the call.
                 */
        reply(returnDestination, correlationId, true, "Crash recovery: continuing proccessing rules for this request...", 1);

    /*
        The previous run crashed. We need to spin through
        all the items that required processing. First run through the rules
        that are not normalizing any titles. Once we finish those, then
        we can start with the processing rules.
     */
        Set<Map.Entry<Long, List<Integer>>> cpItems = previousState.getRuleSetSpecificItems().entrySet();
        List<Long> generalTitleIds = previousState.getGeneralProcessingTitleIds();
        // Titles that still need general rules are re-chunked only for progress reporting; each
        // title is processed once.
        List<List<Long>> splitTitles = splitTitleList(generalTitleIds);
        int complete = 0;

        for (List<Long> subTitleIds : splitTitles) {
            /*
                Let the caller know where we are. This is more important than
                running the rules.
             */
            int progress = (int) (complete++ * STATUS_GRANULARITY * 100);
            if (progress < 100 && progress > 0) {
                reply(returnDestination, correlationId, true, "processing ...", progress);
            }

            for (Long tId : subTitleIds) {
                // This adds new failures to the list held by previousState, so they are counted
                // together with the failures from before the crash.
                runNonCotentProcessingRules(tId, otherRuleSets, previousState.getFailedTitles(), correlationId);
            }
        }

        // go through the processing rules. If that is not required, then 91% is the end.
        reply(returnDestination, correlationId, true, "processing content processing ...", 91);

        for (Map.Entry<Long, List<Integer>> item : cpItems) {
            Long titleId = item.getKey();
            List<Integer> ruleSetIds = item.getValue();
            // The throttle delay comes before each title's content-processing run, including the
            // first.
            if (woDelayTime != 0) {
                Thread.sleep(woDelayTime);
            }
            runCotentProcessingRules(titleId, ruleSetIds, previousState.getFailedTitles(), correlationId);
        }
    }


    /**
     * The normal run through the rules. Based on the reply destination, we send back
     * various responses. The correlation ID also helps map the request to the reply.
     * @param returnDestination the original message sender
     * @param correlationId     the unique id for the request
     * @param contentProcessingRuleSets     the content processing rule sets that are part of the request
     * @param otherRuleSets     all the non-processing rule sets that are part of the request
     * @param titleIds          the title IDs to process - used by the non-workorder call path
     * @param failedTitles      the titles that failed during processing. It fills failedTitles.
     * @throws Exception
     */
    private void processNormal(EventHandlerCallback returnDestination, String correlationId,
                               List<Integer> contentProcessingRuleSets, List<Integer> otherRuleSets,
                               List<Long> titleIds, List<Long> failedTitles) throws Exception {

        // The 1 and 2 percent replies come before the chunk progress, which starts at 10.
        reply(returnDestination, correlationId, true, "Starting to proccess rules for this request...", 1);
        logger.info("Starting to proccess rules for this request...");

                /*
                    Get the delay for the request. This slows down the
                    processing of titles.
                 */
        int woDelayTime = getWorkOrderDelayTimeInMilliSeconds();

        // Nothing to process, so stop here.
        if (otherRuleSets.size() == 0 && contentProcessingRuleSets.size() == 0) {
            logger.info("No rule sets to run.");
            reply(returnDestination, correlationId, true, "No rule sets to run.", 100);
            return;
        }

        reply(returnDestination, correlationId, true, "Searching for titles...", 2);
        logger.info("Searching for titles...");

                /* Combine all the rule sets*/
        List<Integer> ruleSets = new ArrayList<>(contentProcessingRuleSets.size() + otherRuleSets.size());
        ruleSets.addAll(contentProcessingRuleSets);
        ruleSets.addAll(otherRuleSets);

        // get the number of titles that need to be processed and determine if we have a limit on the rule
        IRuleManager ruleManager = InjectionUtil.injectInstance(
                "cms/RuleManagerImpl/local",
                IRuleManager.class
        );

        TreRuleSet ruleSetObj = null;
        List<TreRuleSet> ruleSetObjs = ruleManager.getRuleSets(ruleSets);
        if (ruleSetObjs.size() > 0) {
            ruleSetObj = ruleSetObjs.get(0);
        }

        // A null list means the caller gave only rule sets, so titles come from the rule set
        // filters. An empty list is used as it is.
        if (titleIds == null) {
            titleIds = new ArrayList<>(getTitlesUsingTitleFilter(ruleSets));
        }

        IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                "cms/BulkExecutionDao/local",
                IBulkActionInfoDao.class
        );

        // Example: 40 titles with a job limit of 25 keep only the first 25 ids. A job limit of 0
        // means no limit.
        int totalItems = titleIds.size();
        int jobLimit = 0;

        /*
            Do we have a limit? If so, check to see if the number
            of items/titles needing a search process is > limit
            if so, then reduce the count to the limit.
        */
        if (ruleSetObj != null && totalItems > 0) {

            jobLimit = ruleSetObj.getJobLimit();

                        /* If the total items needed to be processed is greater than the limit. */
            if (jobLimit != 0) {

                totalItems = (totalItems > jobLimit) ? jobLimit : totalItems;
                jobLimit = (jobLimit > totalItems) ? totalItems : jobLimit;

                List<Long> limitedTitleIds = new ArrayList<>();

                // This copies ids up to and including index jobLimit - 1, so the list is cut to
                // exactly jobLimit entries.
                for (int i = 0; i < titleIds.size(); i++) {
                    logger.info("Adding: " + titleIds.get(i) + " of " + jobLimit);
                    limitedTitleIds.add(titleIds.get(i));
                    if (i >= jobLimit - 1) {
                        break;
                    }
                }

                titleIds = limitedTitleIds;
            }
        }

        // State is saved before any title runs. The trimmed list is what crash recovery resumes
        // from.
        stateSaver.saveState(correlationId, titleIds, contentProcessingRuleSets, otherRuleSets.size() > 0);

        /*
            Split the titles into chunks so the progress can be reported
            to the caller.
        */
        List<List<Long>> splitTitles = splitTitleList(titleIds);
        int complete = 0;

        logger.info("Processing " + (titleIds == null ? 0 : titleIds.size()) + " titles...");

        // process titles
        int totalTitles = 0;

        for (List<Long> subTitleIds : splitTitles) {

            int progress = (int) (complete++ * STATUS_GRANULARITY * 100);
            if (progress < 100 && progress > 0) {
                reply(returnDestination, correlationId, true, "processing...", progress);
            }

            for (Long tId : subTitleIds) {

                // see if job limit (if any) is exceeded. If so, then exit.
                if (jobLimit != 0 && totalTitles >= jobLimit) {
                    return;
                }

                logger.info("Title Id Process:  " + tId + " - " + otherRuleSets.size());

                                // if we have rule sets, then execute them
                if (otherRuleSets.size() > 0) {
                    // General rules run first because they may normalize the title and add
                    // content-processing work to the saved state.
                    runNonCotentProcessingRules(tId, otherRuleSets, failedTitles, correlationId);
                }

                                // if we have processing rules, then lets process them
                if (contentProcessingRuleSets.size() > 0) {
                    // Only titles that get content processing are throttled; general-only requests
                    // run without a delay.
                    if (woDelayTime != 0) {
                        Thread.sleep(woDelayTime);
                    }
                    runCotentProcessingRules(tId, contentProcessingRuleSets, failedTitles, correlationId);
                }

                totalTitles++;
            }
        }
    }

    /**
     * Process the general processing titles.
     * @param titleId           the title id of the loaded title
     * @param ruleSetIds        the rulesets
     * @param failedTitles      the failed titles array.
     * @param correlationId     the unique id of the request
     * @throws Exception        just in case kicking off the processing rules has a failure.
     */
    private void runNonCotentProcessingRules(Long titleId, List<Integer> ruleSetIds, List<Long> failedTitles, String correlationId)
            throws Exception {

        // Two separate transactions are used. The first covers the general rules and the state
        // update, the second covers content processing, so a content-processing failure does not
        // undo the saved title.
        TransactionManager tm = getCurrentTransaction();

        IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                "cms/BulkExecutionDao/local",
                IBulkActionInfoDao.class
        );
        ITitleManager titleManager = InjectionUtil.injectInstance(
                "cms/TitleManagerProxy/local",
                ITitleManager.class
        );
        IRuleManagerCache ruleCache = InjectionUtil.injectInstance(
                "cms/RuleManagerCache/local",
                IRuleManagerCache.class
        );
        IRuleExecutionHandler eventHandler = InjectionUtil.injectInstance(
                "cms/EventHandler/local",
                IRuleExecutionHandler.class
        );

        try {
            List<Integer> cprsIds = new ArrayList<>();

                        /* Make sure we start a transaction. We will have more than one. One for
                           the normalization of the title and others for the processing by renditions. */
            tm.begin();

            // The title is loaded for update because the rules may modify it and it is saved in
            // this transaction.
            Title title = titleManager.getForUpdate(titleId);
            RuleResults result = eventHandler.runRuler(title, ruleSetIds);

            // If the title was modified, then save it and collect the processing rules for the normalized event
            boolean modified = result.isModified();
            if (modified) {
                List<TitleActions> actions = new ArrayList<>();
                // Only a normalization run adds this action to the list.
                if (result.ranRuleType("NORMALIZATION")) {
                    actions.add(TitleActions.TITLE_NATIONALIZED_ACTION);
                }
                titleManager.save(title, new TitleActionSource("Rules", null, "sys"));

                                // get all the CP rules which use the NORMALIZED EVENTS
                List<TreRuleSetCachable> cprs = ruleCache.getRuleSetsByPackage("PROCESSING");
                for (TreRuleSetCachable rs : cprs) {
                    if (rs.getEvents().contains(TreEvent.NORMALIZED)) {
                        cprsIds.add(rs.getRuleSetId());
                    }
                }
                // The pending content-processing rule sets are recorded in the same transaction
                // that clears the general entry below. After a crash, recovery then finds either
                // the general entry or the pending entries.
                stateSaver.saveState(correlationId, titleId, cprsIds);
            }

            stateSaver.deleteSavedStateGeneral(correlationId, titleId);

            // This commits both the changes to the title and the fact that the title has been processed/updated (for recovery purposes)
            tm.commit();

            // if the title was modified, then process it against the processing rules
            runCotentProcessingRules(titleId, cprsIds, failedTitles, correlationId);
        } catch (TitlePersistenceException e) {
            tryRollback(tm);
            // A search failure is only logged and not counted as a failed title, on the assumption
            // that the title was deleted.
            if (e.getCause() instanceof SearchException) {
                String errMsg = "There was a search exception. I hope it was because a title was deleted. Otherwise we might have done something bad.";
                logger.warn(errMsg, e);
            } else {
                // This may throw RuleAsyncExecutionException, which ends the whole request.
                handleRunRulesException(titleId, correlationId, e, failedTitles);
            }
        } catch (Exception ex) {
            tryRollback(tm);
            handleRunRulesException(titleId, correlationId, ex, failedTitles);
        }
    }

    /**
     * Process the Processing rules
     * @param titleId           the title id that needs to be processed
     * @param ruleSetIds        the rulesets
     * @param failedTitles      the array of failed titles (so far)
     * @param correlationId     the unique id of the request
     * @throws Exception
     */
    private void runCotentProcessingRules(Long titleId, List<Integer> ruleSetIds, List<Long> failedTitles, String correlationId) throws Exception {
        TransactionManager tm = getCurrentTransaction();
        IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                "cms/BulkExecutionDao/local",
                IBulkActionInfoDao.class
        );
        ITitleManager titleManager = InjectionUtil.injectInstance(
                "cms/TitleManagerProxy/local",
                ITitleManager.class
        );
        IRuleExecutionHandler eventHandler = InjectionUtil.injectInstance(
                "cms/EventHandler/local",
                IRuleExecutionHandler.class
        );

        try {
            tm.begin();
            // Each rule set runs separately so that its saved-state entry can be removed right
            // after it runs. A rollback brings back every entry removed in this transaction.
            Title title = titleManager.get(titleId);

            for (Integer ruleSetId : ruleSetIds) {
                eventHandler.runRuler(title, Arrays.asList(ruleSetId));
                // The entry is removed within the open transaction; it is gone for good only at
                // the commit.
                stateSaver.deleteSavedStateContentProcessing(correlationId, titleId, ruleSetId);
            }

            tm.commit();
        } catch (TitlePersistenceException e) {
            tryRollback(tm);
            if (e.getCause() instanceof SearchException) {
                String errMsg = "There was a search exception. I hope it was because a title was deleted. Otherwise we might have done something bad.";
                logger.warn(errMsg, e);
            } else {
                handleRunRulesException(titleId, correlationId, e, failedTitles);
            }
        } catch (Exception ex) {
            tryRollback(tm);
            handleRunRulesException(titleId, correlationId, ex, failedTitles);
        }
    }

    /**
     * Helper for handling general failures.
     * @param titleId           the title id that failed (so far)
     * @param correlationId     the unique id of the request
     * @param e                 the exception that caused the failure
     * @param failedTitles      the array of failed titles (so far) to add it to
     * @throws RuleAsyncExecutionException if 25 or more titles have failed.
     */
    private void handleRunRulesException(Long titleId, String correlationId, Exception e, List<Long> failedTitles) throws RuleAsyncExecutionException {
        // A failure is recorded in the saved state as well as the list, so crash recovery keeps
        // it.
        IBulkActionInfoDao stateSaver = InjectionUtil.injectInstance(
                "cms/BulkExecutionDao/local",
                IBulkActionInfoDao.class
        );
        // record that the title failed to be saved in the state for recovery purposes.
        stateSaver.setTitleFailed(correlationId, titleId);

        // add it to the list
        failedTitles.add(titleId);

        // if we reached MAX_FAILURES_TOLERATED, then just exit
        if (failedTitles.size() >= MAX_FAILURES_TOLERATED) {
            // The message lists every failed id, for example "FAIL: ... Failed titles: 12,34,56".
            String msg = "FAIL: Max failures tolerated reached. Failed titles: " + getFailedTitlesString(failedTitles);
            throw new RuleAsyncExecutionException(msg, e);
        }

        String msg = "Error while running rules. See stack trace for more info.";
        logger.error(msg, e);
    }

    /**
     * The actual list of titles.
     * This will be reported back to the caller of the message.
     * @param failures  All the failures for this request.
     * @return the concatenated list of IDs separated by ','.
     */
    private String getFailedTitlesString(List<Long> failures) {
        // Example: ids 12, 34 and 56 become "12,34,56". An empty list gives "".
        StringBuffer result = new StringBuffer();
        for (Long id : failures) {
            if (result.length() > 0) {
                result.append(",");
            }

            result.append(id);
        }

        return result.toString();
    }

    /**
     * Helper method for sending the reply to the caller.
     * @param callback      The reply destination
     * @param correlationId The unique ID to associate the task to the reply
     * @param success       Success/fail
     * @param message       The message to the caller.
     * @param percent       The status of the request. 0-100 for % complete
     * @throws JMSException
     */
    private void reply(EventHandlerCallback callback, String correlationId, boolean success, String message, int percent) throws JMSException {

        // A null callback, as used by runRules, makes every reply do nothing.
        if (callback != null) {
            callback.onMessage(correlationId, success, message, percent);
        }
    }

    /**
     * When a caller asks to execute the rules but doesn't give us a set of titles,
     * then we search based on the filters on those rulesets.
     * It is possible that more than 1 ruleset is given so the list contains all the titles returned.
     *
     * @param ruleSetIds the rulesets that have filters to use
     * @return the full set of titles. Empty if none.
     * @throws Exception when the search fails.
     */
    private Set<Long> getTitlesUsingTitleFilter(Collection<Integer> ruleSetIds) throws Exception {
        logger.info("loading titles from database.");
        // A set is used because several rule sets, or the master and site searches, can return the
        // same title; each id is kept once.
        Set<Long> resultTitleIds = new HashSet<>();
        TransactionManager tm = getCurrentTransaction();
        IRuleManager ruleManager = InjectionUtil.injectInstance(
                "cms/RuleManagerImpl/local",
                IRuleManager.class
        );
        ITitleSearchService titleSearchService = InjectionUtil.injectInstance(
                "cms/TitleSearchServiceProxy/local",
                ITitleSearchService.class
        );

        try {
            // we are opening a bigger transaction than we need to since we are loading the rule set and the titles involved.
            tm.begin();

            List<TreRuleSet> ruleSets = ruleManager.getRuleSets(ruleSetIds);

            for (TreRuleSet rs : ruleSets) {
                // Disabled rule sets add no titles, even when asked for by id.
                if (!rs.getEnabled()) {
                    continue;
                }

                boolean runOnGlobal = rs.isRunOnGlobal();
                Set<Integer> sites = getSiteIds(rs.getSites());

                // A global rule set with sites searches both master titles and the
                // distribution-site titles of those sites.
                if (runOnGlobal && !sites.isEmpty()) {

                    resultTitleIds.addAll(
                            titleSearchService.getMasterTitleIdsFromES(rs.getFilter().getRootNode())
                    );
                    resultTitleIds.addAll(
                            titleSearchService.getSiteTitleIdsfromES(
                                    rs.getFilter().getRootNode(),
                                    sites,
                                    SiteType.DISTRIBUTION_SITE
                            )
                    );
                } else if (runOnGlobal) {
                    resultTitleIds.addAll(
                            titleSearchService.getMasterTitleIdsFromES(rs.getFilter().getRootNode())
                    );
                } else {
                    // A non-global rule set with no sites still searches with an empty site set.
                    resultTitleIds.addAll(
                            titleSearchService.getSiteTitleIdsfromES(
                                    rs.getFilter().getRootNode(),
                                    sites,
                                    SiteType.DISTRIBUTION_SITE
                            )
                    );
                }
            }

            logger.info("finished loading titles.");
            tm.commit();
        } catch (Exception e) {
            tryRollback(tm);
            // The error is rethrown after rollback. In the async path it is caught and turned into
            // a plain "FAIL" reply.
            throw e;
        }

        return resultTitleIds;
    }

    /**
     * Helper for searching only by distribution sites.
     * @param sites the set of logical and distribution sites.
     * @return the distribution sites only.
     */
    private Set<Integer> getSiteIds(Set<Site> sites) {
        Set<Integer> results = new HashSet<>();
        // A null site set is treated as empty.
        if (sites == null) {
            return results;
        }

        addAllDistSiteIds(sites, results);

        return results;
    }

    /**
     * Helper for sorting out the distribution and logical sites.
     *
     * @param sites     the list of sites
     * @param siteIds   the distributions sites
     */
    private void addAllDistSiteIds(Collection<Site> sites, Set<Integer> siteIds) {
        for (Site site : sites) {
            // Only distribution site ids are kept. Logical sites are walked down to the
            // distribution sites they contain.
            if (site instanceof DistributionSite) {
                siteIds.add(site.getId());
            } else if (site instanceof LogicalSite) {
                addAllDistSiteIds(((LogicalSite) site).getSiteChildren(), siteIds);
            }
        }
    }

    /**
     * Helper for cleanly rolling back a transaction; failures to roll back are only logged.
     * @param tm    The transaction manager.
     */
    private void tryRollback(TransactionManager tm) {
        try {
            tm.rollback();
        } catch (Exception ex) {
            // A rollback failure is only logged, so the original error is still the one that gets
            // handled.
            logger.warn("Tried to rollback but was unable to do so.");
        }
    }

    /**
     * Splits the title list into chunks so we can keep track of progress :
     * .10 processing - each state is 10% of the total.
     *
     * @param titles    All the title IDs
     * @return A nested lists where the top list contains items where its count is 10% of the count
     * of the original list.
     */
    private List<List<Long>> splitTitleList(List<Long> titles) {
        // The sub-lists are views of titles, so titles must not change while the chunks are in
        // use.
        List<List<Long>> result = new ArrayList<>();

        int total = titles.size();

        int m = 1;
        int start = 0;
        int end = 0;

        while (true) {
            start = end;
            // Example: 5 titles give ends 0, 1, 1, 2, 2 and so on, so some chunks are empty. 0
            // titles give a single empty chunk.
            end = (int) Math.floor(total * STATUS_GRANULARITY * m);

            result.add(titles.subList(start, Math.min(end, total)));

            if (end >= total) {
                break;
            }

            m++;
        }

        return result;
    }

    /**
     * We treat content processing rules different from the other rule sets. So, we need to know which rules pertain to which list.
     *
     * @param ruleSetIds                    all the rule sets.
     * @param contentProcessingRuleSets     the array we will fill with Content Processing rules.
     * @param otherRuleSets                 the array we will fill with the rest of the rules.
     * @throws Exception
     */
    private void getRulesets(List<Integer> ruleSetIds, List<Integer> contentProcessingRuleSets, List<Integer> otherRuleSets) throws Exception {

        // sort out the rule sets: content processing and the other rule sets
        IRuleManagerCache ruleCache = InjectionUtil.injectInstance(
                "cms/RuleManagerCache/local",
                IRuleManagerCache.class
        );
        Collection<TreRuleSetCachable> ruleSets = ruleCache.getRuleSets(ruleSetIds);

        for (TreRuleSetCachable rs : ruleSets) {
            // The match is on the package name "PROCESSING"; every other package counts as a
            // non-content-processing rule set.
            if (rs.getTpackage().getName().equals("PROCESSING")) {
                contentProcessingRuleSets.add(rs.getRuleSetId());
            } else {
                otherRuleSets.add(rs.getRuleSetId());
            }

        }
    }


    /**
     * Ask the TM for the current TX it's working on.
     * @return the transaction manager.
     */
    private TransactionManager getCurrentTransaction() {
        // This returns null when the lookup fails; the caller then fails at begin(), inside its
        // own try block.
        TransactionManager transactionManager = null;

        try {
            transactionManager = (TransactionManager) new InitialContext()
                    .lookup("java:/TransactionManager");
        } catch (Exception e) {
            logger.error("Failed to get current transaction manager", e);
        }

        return transactionManager;
    }

    /**
     * Helper for getting the delay between work orders.
     * @return the delay in milliseconds; 1 second by default or as configured
     */
    public static int getWorkOrderDelayTimeInMilliSeconds() {
        IConfigurationService configService = InjectionUtil.injectInstance(
                "cms/ConfigurationService/local",
                IConfigurationService.class
        );

        int delayTimeInSeconds = DEFAULT_DELAY_SENDING_REQUEST;

        try {
            // The property is in seconds. A missing or non-numeric value falls back to 1 second,
            // which is 1000 ms.
            delayTimeInSeconds = Integer.parseInt(((String) configService.getProperties(SCHEDULER_PROPERTIES_GROUP_NAME).get(PROPERTY_NAME_DELAY_SENDING_REQUEST)).trim());
        } catch (Exception e) {
            logger.error("Failed to get workOrders Per Minute property. Using default value ", e);
        }
        return delayTimeInSeconds * 1000;
    }
}
