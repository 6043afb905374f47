package com.sysavio.marvin.event;

import com.ericsson.cms.sites.core.entities.DistributionSite;
import com.ericsson.cms.sites.core.entities.LogicalSite;
import com.ericsson.cms.sites.core.entities.Site;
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

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * Listener on the Marvin Queue
 * to send events to the Rule Execution
 * Handler.
 *
 */
@MessageDriven(name="EventHandlerMDBean", activationConfig = { 
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/EventQueue"),
		@ActivationConfigProperty(propertyName = "acknowledgeMode", propertyValue = "Auto-acknowledge")
	})
@TransactionManagement(value = TransactionManagementType.BEAN)
public class EventHandlerMDBean implements MessageListener {
    /** Logger.*/
    private static final Logger logger = Logger.getLogger(EventHandlerMDBean.class);
    /** Max number of failures be allowed for any single run.*/
    private static final int MAX_FAILURES_TOLERATED = 25;
    /** Number of 'updates' to send notifications when processing in progress. Set between 0-1*/
    private static float STATUS_GRANULARITY = 0.10f;
    /** Holder for the last time we purged the old saved state rows from the DB. 
    Needs to be synchronized when we  update this to ensure only one thread is executing at a time.*/
    private static Date lastPurgeDate  = getOneHourAgo();
    /** queueConnection. */
    private QueueConnection queueConnection = null;
    /**
     * queueSession.
     */
    private QueueSession queueSession = null;
    /**
     * Reply session, separate from the queue session.
     */
    private QueueSession replySession = null;
    /** MessageDrivenContext. */
    @Resource
    private MessageDrivenContext context;

    /** titleSearchService.*/
    @EJB
    private ITitleSearchService titleSearchService;
    /** Rule Execution handler. */
    @EJB
    private IRuleExecutionHandler eventHandler;
    /** rule manager.*/
    @EJB
    private IRuleManager ruleManager;
    /** title persistence manager.*/
    @EJB
    private ITitleManager titleManager;
    /** Saves state of the rule processing.*/
    @EJB
    private IBulkActionInfoDao stateSaver;
    /** rule set cache. */
    @EJB
    private IRuleManagerCache ruleCache;
    
    // Opens one connection with two sessions. The first is transacted and is used only to build
    // reply messages; the second auto-acknowledges and sends them. If setup fails, the trace is
    // printed and the fields stay null, so any later reply to a non-null destination would fail.
    @PostConstruct
    public void initialize() {
    	// The factory is looked up through the bean context under the name "ConnectionFactory". A
    	// lookup failure here is thrown out of initialize, not caught.
    	QueueConnectionFactory queueFactory = (QueueConnectionFactory)context.lookup("ConnectionFactory");
        try {
	    	queueConnection = queueFactory.createQueueConnection();
            queueSession = queueConnection.createQueueSession(true, QueueSession.SESSION_TRANSACTED);
            replySession = queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }
    
    /**
     * Listener Method.
     * @param message -- incoming request message
     */
    public void onMessage(final Message message) {
    	// Every failure below, including ones thrown while replying, is logged and swallowed at
    	// the outer catch. The message is therefore never thrown back to the container.
    	try {
	        String eventType = message.getStringProperty("eventType");
	        String packageType = message.getStringProperty("packageType");
	        String ruleSetId = message.getStringProperty("ruleSetId");
	    
	        String titleId = message.getStringProperty("titleId");
	        String workflowReferenceId = message.getStringProperty("requestKey");
	        
	        // A list property that is absent stays null rather than empty. The null checks below
	        // rely on that.
	        List<Long> ruleSetIds = MessageHelper.unmarshallList(message.getStringProperty("ruleSetIds"));
	        List<Long> titleIds = MessageHelper.unmarshallList(message.getStringProperty("titleIds"));
	        
	        Destination returnDestination = message.getJMSReplyTo();
	        // This message's own id is the correlation id on every reply. It is also the key for
	        // the saved processing state.
	        String correlationId = message.getJMSMessageID();
	        
	        List<Long> failedTitles = new ArrayList<Long>();
	        
	        // The FAIL reply ends the request: nothing runs for it.
	        if (packageType != null && packageType.equalsIgnoreCase("TARGETING")) {
	        	String failMessage = "FAIL: Targeting is not supported in async call of rules.";
	        	reply(returnDestination, correlationId,
	                    false,  failMessage, 0);
	        	return;
	        }
	        
	        // Same as above: a request needs rule set ids or title ids.
	        if (ruleSetId == null && ruleSetIds == null && titleId == null && titleIds == null) {
	        	String failMessage = "FAIL: Must provide either ruleSetId(s) or titleId(s).";
	        	reply(returnDestination, correlationId,
	                    false,  failMessage, 0);
	        	return;
	        }
	
	        
	        try {
	            List<Integer> contentProcessingRuleSets = new ArrayList<Integer>();
	            List<Integer> otherRuleSets = new ArrayList<Integer>();
	            
	            getRulesets(eventType, packageType, ruleSetId, ruleSetIds, correlationId, returnDestination, 
	                    contentProcessingRuleSets, otherRuleSets);
	
	            // A saved state for this correlation id means an earlier delivery stopped part
	            // way. Recovery resumes from it instead of starting over.
	            BulkActionInfo previousState = stateSaver.getSavedState(correlationId, workflowReferenceId);
	            
	            if (previousState.moveOn()) {
	                logger.debug("I'm moving On. I'm seriously over you!");
	            } else if (previousState.hasPreviousState()) {
	                // In recovery the failure list continues from the saved one. Earlier failures
	                // therefore count toward both the final FAIL reply and the 25-failure limit.
	                failedTitles = previousState.getFailedTitles();
	                processCrashRecovery(returnDestination, correlationId, otherRuleSets, previousState);
	            } else {
	                processNormal(returnDestination, correlationId, contentProcessingRuleSets, otherRuleSets,
	                        titleId, titleIds, failedTitles, workflowReferenceId);
	            }
	            logger.debug("Done!");
	            if (failedTitles.size() != 0) {
	                String failMessage = "FAIL: The following title(s) failed during rule engine execution: " 
	                +  getFailedTitlesString(failedTitles) ;
	                reply(returnDestination, correlationId, false, failMessage, 0);
	            } else {
	            	reply(returnDestination, correlationId, true, "Done!", 100);
	            }
	        } catch (RuleAsyncExecutionException e) {
	            reply(returnDestination, correlationId, false, e.getMessage(), 0);
	            logger.error(e.getMessage(), e);
	        } catch (Exception e) {
                logger.error("Failed execution!", e);
                reply(returnDestination, correlationId,
                        false, "FAIL", 0);
	        } finally {
	            // Marks the state as finished on every path, including failures. A later
	            // redelivery then takes the moveOn branch and does not re-run the rules.
	            stateSaver.setFinishedSavedState(correlationId);
	        }
	        // Purging is skipped on redelivered messages, possibly so that saved state a recovery
	        // still needs is not purged while it runs.
	        if (!message.getJMSRedelivered()) {
	            purge();
	        }
        
    }
    catch (Exception e) {
		logger.error("Failed execution!", e);
        
	}

}

    /** A helper method to get 1 hour ago.
     * @return Date of 1 hour ago.
     */
	private static Date getOneHourAgo() {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.HOUR, -1);
		return cal.getTime();
	}

    /** Purge state information from previous runs older than 1 hour ago. */
    private void purge() {
    	// The lock is the class, not the Date object that is reassigned inside the block.
    	synchronized (EventHandlerMDBean.class) {
	    	// Purges at most about once per hour. For example, a purge at 10:00 blocks further
	    	// purges until after 11:00. At class load the date is already one hour back, so the
	    	// first purge runs almost immediately.
	    	if (lastPurgeDate.compareTo(getOneHourAgo()) < 0) {
	    		stateSaver.purgeSavedState();
	    		lastPurgeDate = new Date();
	    	}
    	}		
	}

    /**
     * Called when processing didn't finish.
     * @param returnDestination -- Where we should send response message.
     * @param correlationId -- Message Identifier
     * @param otherRuleSets -- non content processing
     * @param previousState -- previous Saved State.
     * @throws Exception exception.
     */
    private void processCrashRecovery(final Destination returnDestination, final String correlationId, 
            final List<Integer> otherRuleSets, final BulkActionInfo previousState) throws Exception {
        // Progress 1 marks the start. Chunk progress then climbs in steps of 10 up to 90, and 91
        // marks the content-processing phase.
        reply(returnDestination, correlationId,
                true, "Crash recovery: continuing proccessing rules for this request...", 1);
        Set<Map.Entry<Long, List<Integer>>> cpItems = previousState.getRuleSetSpecificItems().entrySet();
        
        List<Long> generalTitleIds = previousState.getGeneralProcessingTitleIds();

        List<List<Long>> splitTitles = splitTitleList(generalTitleIds);
        int complete = 0;
        for (List<Long> subTitleIds : splitTitles) {
            // Chunk k reports k*10 percent. Chunk 0 and anything at 100 or above are not reported,
            // so the percentages stay within 10 to 90.
            float p = STATUS_GRANULARITY * complete++;
            int progress = (int) (p * 100);
            if (progress < 100 && progress > 0) {
                reply(returnDestination, correlationId,
                    true, "processing ...", progress);
            }
            for (Long tId : subTitleIds) {
                // General titles still pending rerun only the non-content rule sets.
                // Content-processing work comes from the per-title saved items below.
                runNonCotentProcessingRules(tId, otherRuleSets, previousState.getFailedTitles(), correlationId);
            }
        }
        reply(returnDestination, correlationId,
                true, "processing content processing ...", 91);

        // Each entry maps a title to the content-processing rule sets it still has left. Each run
        // deletes its entry on success.
        for (Map.Entry<Long, List<Integer>> item : cpItems) {
            Long titleId = item.getKey();
            List<Integer> ruleSetIds = item.getValue();
            runCotentProcessingRules(titleId, ruleSetIds, previousState.getFailedTitles(), correlationId);
        }
    }

    /**
     * Called when we are gonna actually run this.
     * @param returnDestination -- where we are going to send response messages.
     * @param correlationId -- matching identifier
     * @param contentProcessingRuleSets -- List of rule sets that are content processing.
     * @param otherRuleSets -- List of rule sets non content processing.
     * @param titleId -- Title ID (String field)
     * @param titleIds -- List TItle ID
     * @param failedTitles -- List of failed Titles.
     * @param workflowReferenceId -- Workflow reference ID (the request key of the message)
     * @throws Exception j2ee exception
     */
    private void processNormal(final Destination returnDestination, final String correlationId, 
            final List<Integer> contentProcessingRuleSets, 
            final List<Integer> otherRuleSets, final String titleId, final List<Long> titleIds, 
            final List<Long> failedTitles, final String workflowReferenceId) throws Exception {
        reply(returnDestination, correlationId,
                true, "Starting to proccess rules for this request...", 1);
        logger.debug("Starting to proccess rules for this request...");

        // Exits before any title search, so an empty rule selection never touches the database or
        // saves state.
        if (otherRuleSets.size() ==  0 && contentProcessingRuleSets.size() == 0) {
            logger.info("No rule sets to run.");
            reply(returnDestination, correlationId, true, "No rule sets to run.", 100);
            return;
        }
        reply(returnDestination, correlationId,
                true, "Searching for titles...", 2);
        logger.debug("Searching for titles...");
        List<Integer> ruleSets = new ArrayList<Integer>(
                contentProcessingRuleSets.size() + otherRuleSets.size());
        ruleSets.addAll(contentProcessingRuleSets);
        ruleSets.addAll(otherRuleSets);
        List<Long> titles =  getTitles(titleId, titleIds, ruleSets);
        
        // State is saved before any title runs. A crash mid-run can then be resumed by
        // processCrashRecovery on redelivery.
        stateSaver.saveState(correlationId, workflowReferenceId, titles, 
                contentProcessingRuleSets, otherRuleSets.size() > 0);
        
        
        List<List<Long>> splitTitles = splitTitleList(titles);
        int complete = 0;
        
        logger.debug("Processing "+(titles == null ? 0 : titles.size()) + " titles...");
        
        for (List<Long> subTitleIds : splitTitles) {
            // Same progress scheme as crash recovery: chunk k of the roughly 10 chunks reports
            // k*10 percent.
            float p = STATUS_GRANULARITY * complete++;
            int progress = (int) (p * 100);
            if (progress < 100 && progress > 0) {
                reply(returnDestination, correlationId,
                    true, "processing...", progress);
            }
            for (Long tId : subTitleIds) {
                if (otherRuleSets.size() > 0) {
                    runNonCotentProcessingRules(tId, otherRuleSets, failedTitles, correlationId);
                }
                if (contentProcessingRuleSets.size() > 0) {
                    runCotentProcessingRules(tId, contentProcessingRuleSets, failedTitles, correlationId);
                }
            }
        }
    }

        /** Run rule sets that are not content processing. These rules are transactional and rollback if anything.
         * @param titleId -- Title ID
         * @param ruleSetIds -- List Rule set IDs
         * @param failedTitles -- List of failed Title IDs
         * @param correlationId -- Matching Processing ID.
         * @throws Exception j2ee exception
         */
        private void runNonCotentProcessingRules(final Long titleId, 
                final List<Integer> ruleSetIds,
                final List<Long> failedTitles, final String correlationId) throws Exception {
            // Each title gets its own transaction, so one failing title rolls back only its own
            // changes. If the lookup failed, tm is null and tm.begin below throws.
            TransactionManager tm = getCurrentTransaction();
            try {
                List<Integer> cprsIds = new ArrayList<Integer>(); 
                //@TODO need to set the transaction span a little smarter!
                tm.begin();
                // Loaded for update, because the title may be modified and saved within this same
                // transaction.
                Title title = titleManager.getForUpdate(titleId);
    
                RuleResults result = eventHandler.runRuler(title, ruleSetIds); 
                if (result.isModified()) {
                	
                	// This actions list is built but never passed to save.
                	List<TitleActions> actions = new ArrayList<TitleActions>();
                	if(result.ranRuleType("NORMALIZATION"))
                	{
                		actions.add(TitleActions.TITLE_NATIONALIZED_ACTION);
                	}
                	
                  titleManager.save(title, new TitleActionSource("Rules", null, "sys"));
                    // Gathers the PROCESSING rule sets triggered by NORMALIZED. They are recorded
                    // in state before commit so that they survive a crash between the commit and
                    // their run.
                    List<TreRuleSetCachable> cprs = ruleCache.getRuleSetsByPackage("PROCESSING");
                    for (TreRuleSetCachable rs : cprs) {
                        if (rs.getEvents().contains(TreEvent.NORMALIZED)) {
                            cprsIds.add(rs.getRuleSetId());
                        }
                    }
                    stateSaver.saveState(correlationId, titleId, cprsIds);
                }
                
                // Removes this title from the general pending list inside the same transaction.
                // The title's changes and its removal therefore commit or roll back together.
                stateSaver.deleteSavedStateGeneral(correlationId, titleId);
     
                tm.commit();
                
                // Runs after commit, in its own transaction. A failure there does not undo the
                // title changes saved above. The list is empty when the title was not modified.
                runCotentProcessingRules(titleId, cprsIds, failedTitles, correlationId);                
                
            } catch (TitlePersistenceException e) {
                tryRollback(tm);
                // A search failure is logged only and is not counted toward the failure limit or
                // the failed titles.
                if (e.getCause() instanceof SearchException) {
                    String errMsg = "There was a search exception. I hope it was because a title was deleted. "
                            + "Otherwise we might have done something bad.";
                    logger.warn(errMsg, e);
                } else {
                    handleRunRulesException(titleId, correlationId, e, failedTitles);
                }
            } catch (Exception ex) {
                tryRollback(tm);
                handleRunRulesException(titleId, correlationId, ex, failedTitles);
            }
        }
        
        /** Run content processing rule sets..
         * @param titleId -- Title ID
         * @param ruleSetIds  -- Rule Set IDs
         * @param failedTitles   -- Failed Titles
         * @param correlationId   -- Correlation ID
         * @throws Exception j2ee exception
         */
        private void runCotentProcessingRules(
                final Long titleId, final List<Integer> ruleSetIds,
                final List<Long> failedTitles, final String correlationId) throws Exception {
            TransactionManager tm = getCurrentTransaction();
            try {
                // All content-processing rule sets for one title share one transaction. One
                // failing rule set rolls back the others and their state deletions.
                tm.begin();
                Title title = titleManager.get(titleId);
                
                for (Integer ruleSetId : ruleSetIds) {
                    // Rule sets run one at a time, so each completed one can have its saved state
                    // removed individually.
                    eventHandler.runRuler(title, Arrays.asList(ruleSetId));
                    stateSaver.deleteSavedStateContentProcessing(correlationId, titleId, ruleSetId);
                }
                tm.commit();
            } catch (TitlePersistenceException e) {
                tryRollback(tm);
                if (e.getCause() instanceof SearchException) {
                    String errMsg = "There was a search exception. I hope it was because a title was deleted. "
                            + "Otherwise we might have done something bad.";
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
     * Handles any exception while running rules by adding it to the failure list etc. and then
     * determines if too many failures if were saturated for this run.
     * @param titleId the id of the title that failed
     * @param correlationId --the name of the package or rule set that caused the error.
     * @param cause --the Exception that was thrown.
     * @param failedTitles -- List of failed TItles
     * @throws RuleAsyncExecutionException If max failures is not yet reached, this exception is not thrown.
     */
    private void handleRunRulesException(final Long titleId,
            final String correlationId, final Exception cause, final List<Long> failedTitles) 
            throws RuleAsyncExecutionException {
        stateSaver.setTitleFailed(correlationId, titleId);
        failedTitles.add(titleId);
        // At 25 failures the whole run aborts, and the exception reaches onMessage as a FAIL
        // reply. Below that limit, the error is logged and processing moves on to the next title.
        if (failedTitles.size() >= MAX_FAILURES_TOLERATED) {
            String msg = "FAIL: Max failures tolerated reached. Failed titles: " 
                + getFailedTitlesString(failedTitles);
            throw new RuleAsyncExecutionException(msg, cause);
        }
        String msg = "Error while running rules. See stack trace for more info.";
        logger.error(msg, cause);
    }

    
    /** Helper method to print the failed list as a csv.
     * @param failures
     * @return String CSV list of the failed titles.
     */
    private String getFailedTitlesString(final List<Long> failures) {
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
     * Send a response.
      * @param returnDestination -- Where the message is going to
     * @param correlationId -- Matching JM message ID
     * @param success -- whether this was success ot not
     * @param message -- message payload for status.
     * @param percent -- Number between 0-100 representing percentages of job.
     * @throws JMSException if any error.
     */
    private void reply(final Destination returnDestination,
            final String correlationId, final boolean success, final String message,
            final int percent) throws JMSException {
        // With no JMSReplyTo on the request, all status replies are silently skipped.
        if (returnDestination != null) { 
	        // A new producer is created per reply and closed once the reply is sent.
	        MessageProducer messageProducer = replySession.createProducer(returnDestination);
	        try {
	            Message returnMessage = queueSession.createMessage();
	            returnMessage.setObjectProperty("status", message);
	            returnMessage.setIntProperty("percent", percent);
	            returnMessage.setBooleanProperty("success", success);
	            returnMessage.setJMSCorrelationID(correlationId);
	            messageProducer.send(returnMessage);
	        } finally {
	            messageProducer.close();
	        }
        }
    }

    /**
     * Helper method to go fetch titles.
     * @param titleId this will be a singleton list of 1 title.
     * @param titleIds  this may be null or there are multiple titles captured there.
     * @param ruleSetIds rule sets whose title filters are used when no title ids are given.
     * @return List of title ids
     * @throws Exception
     */
    private List<Long> getTitles(final String titleId, 
            final List<Long> titleIds, final Collection<Integer> ruleSetIds) throws Exception {
        List<Long> result = null;
        // Precedence is an explicit title id list, then a single title id, then a search through
        // the rule set filters. An empty explicit list is returned as-is, so no titles run.
        if (titleIds != null) {
            return titleIds;
        } 
        if (titleId != null) {
            List<Long> resultTitleIds = new ArrayList<Long>();
            // A title id that is not numeric throws NumberFormatException, which onMessage turns
            // into a generic FAIL reply.
            resultTitleIds.add(Long.parseLong(titleId));
            return resultTitleIds;
        }
        result = new ArrayList<Long>(getTitlesUsingTitleFilter(ruleSetIds));
        return result;
    }

    /**
     * Helper method to collect the ids of titles matching the title filters of the enabled rule sets.
     * @param ruleSetIds ids of the rule sets whose filters are used
     * @return set of matching title ids
     * @throws Exception 
     **/
    private Set<Long> getTitlesUsingTitleFilter(final Collection<Integer> ruleSetIds) throws Exception {
        
    	logger.debug("loading titles from database.");
    	
        // A set, so a title matched by several rule set filters runs only once.
        Set<Long> resultTitleIds = new HashSet<Long>();

        TransactionManager tm = getCurrentTransaction();
        try {
        	tm.begin();
            List<TreRuleSet> ruleSets = ruleManager.getRuleSets(ruleSetIds);
    
            for (TreRuleSet rs : ruleSets) {
                // Disabled rule sets contribute no titles, even when they were requested by id.
                if (rs.getEnabled()) {
                    boolean runOnGlobal = rs.isRunOnGlobal();
                    Set<Integer> sites = getSiteIds(rs.getSites());
                    // Global with sites limits the search to those distribution sites. Global with
                    // no sites searches all titles. Non-global searches only the site titles of
                    // its sites, which yields nothing when the set is empty.
                    if ((runOnGlobal) && (!sites.isEmpty())) {
                        resultTitleIds.addAll(
                                titleSearchService.geAllTitlesIds(rs.getFilter(), sites, SiteType.DISTRIBUTION_SITE)
                                );
                    } else if (runOnGlobal) {
                        resultTitleIds.addAll(titleSearchService.getTitleIds(rs.getFilter().getRootNode()));
                    } else {
                        resultTitleIds.addAll(titleSearchService.getSiteTitleIds(rs.getFilter().getRootNode(),
                        		sites,
        		                 SiteType.DISTRIBUTION_SITE));
                    }
                }
            }
            logger.debug("finished loading titles.");
            tm.commit();
        } catch (Exception e) {
            tryRollback(tm);
            throw e;
        }
        return resultTitleIds;
    }
    
    
    
    // Flattens a site set into distribution site ids. A null set gives an empty result.
    private Set<Integer> getSiteIds(final Set<Site> sites) {
        Set<Integer> results = new HashSet<Integer>();
        if (sites == null) {
        	return results;
        }
        addAllDistSiteIds(sites, results);

        return results;
    }

    // Logical sites are expanded recursively into their child sites. Site types other than these
    // two are ignored.
    private void addAllDistSiteIds(final Collection<Site> sites, final Set<Integer> siteIds) {
        for (Site site : sites) {
            if (site instanceof DistributionSite) {
                siteIds.add(site.getId());
            } else if (site instanceof LogicalSite) {
                addAllDistSiteIds(((LogicalSite)site).getSiteChildren(), siteIds);
            }
        }
    }

    
    /** Rollback a transaction manager which is used over and over.*/
    private void tryRollback(final TransactionManager tm) {
        // A rollback failure is only logged, so the original exception keeps propagating
        // unchanged.
        try {
            tm.rollback();
         } catch (Exception ex) {
             logger.warn("Tried to rollback but was unable to do so.");
         }
    }

    /** Given a List returns a series of List Titles that will be used to basically break things into chunks.
     * Each chunk covers STATUS_GRANULARITY of the list.
     * @param titles
     * @return
     */
    private List<List<Long>> splitTitleList(final List<Long> titles) {
        List<List<Long>> result = new ArrayList<List<Long>>(); 
        // Roughly ten slices, each covering up to 10 percent of the list. For example, 25 titles
        // give slices ending at 2, 5, 7, 10, 12, 15, 17, 20, 22 and 25.
        int total = titles.size();
        int m = 1;
        int start = 0;
        int end = 0;
        while (true) {
            start = end;
            float percent = STATUS_GRANULARITY * m;
            end = (int) Math.floor(total * percent);
            // Slices are views backed by the original list, not copies.
            result.add(titles.subList(start, Math.min(end, total)));
            // Float rounding can leave the tenth bound below total, so the loop keeps going until
            // end reaches total. An empty list yields one empty slice.
            if (end < total) {
                m++;
            } else {
                break;
            }
        }
        return result;
    }

    // Sorts the selected rule sets into the PROCESSING package and all others, keeping only those
    // that match the event type when one is given.
    private void getRulesets(
            final String eventType,
            final String packageType, 
            final String ruleSetId, 
            final List<Long> ruleSetIds, 
            final String correlationId,
            final Destination returnDestination,
            final List<Integer> contentProcessingRuleSets, 
            final List<Integer> otherRuleSets) throws Exception {
        TransactionManager tm = getCurrentTransaction();
        try {
            TreEvent et = null;
            if (eventType != null && !eventType.isEmpty()) {
                // An unknown event type throws IllegalArgumentException before the transaction
                // begins. The following rollback of a transaction that never started is logged as
                // a warning.
                et = TreEvent.valueOf(eventType);
                
            }
            tm.begin();
            Collection<TreRuleSetCachable> ruleSets = getRulesetsHelper(packageType, 
                    ruleSetId, ruleSetIds, correlationId, returnDestination);
            //@TODO need to set the transaction span a little smarter!
            for (TreRuleSetCachable rs : ruleSets) {
                if (et != null && !rs.getEvents().contains(et)) {
                	continue;
                }
                if (rs.getTpackage().getName().equals("PROCESSING")) {
                    contentProcessingRuleSets.add(rs.getRuleSetId());
                } else {
                    otherRuleSets.add(rs.getRuleSetId());
                }
            }
            
            tm.commit();
        } catch (Exception ex) {
            tryRollback(tm);
            throw ex;
        }
    }

    /** Helper method to handle JM message and get JMS response where needed.
     * @param packageType
     * @param ruleSetId
     * @param ruleSetIds
     * @param correlationId
     * @param returnDestination
     * @return
     * @throws RuleAsyncExecutionException
     * @throws JMSException
     */
    private Collection<TreRuleSetCachable> getRulesetsHelper(final String packageType, 
            final String ruleSetId, final List<Long> ruleSetIds, 
            final String correlationId, final Destination returnDestination) 
        throws RuleAsyncExecutionException, JMSException {
        
        Collection<TreRuleSetCachable> result = null;
        
        // Selection order is package, then id list, then single id, then the PROCESSING package by
        // default. A package selection ignores any ids and includes disabled rule sets.
        if (packageType != null) {
            result = ruleCache.getRuleSetsByPackage(packageType);
        } else if (ruleSetIds != null) {
            result = getRuleSetsById(ruleSetIds, returnDestination, correlationId);
        } else if (ruleSetId != null) {
        	result = getRuleSetsById(ruleSetId, returnDestination, correlationId);
        } else {
            result = ruleCache.getRuleSetsByPackage("PROCESSING");
        }
        // An empty result is an error only when ids were asked for explicitly. An empty package
        // simply leads to "No rule sets to run".
        if ((result == null || result.size() == 0) && 
                (ruleSetId != null || (ruleSetIds != null && (!ruleSetIds.isEmpty())))) {
            String msg = "There were no enabled rule sets to run";
            throw new RuleAsyncExecutionException(msg);
        }
        return result;
    }
    
    private Collection<TreRuleSetCachable> getRuleSetsById(final String ruleSetId, 
            final Destination returnDestination, final String correlationId)
    throws RuleAsyncExecutionException, JMSException {

        try {
            int ruleId = Integer.parseInt(ruleSetId);
            Collection<TreRuleSetCachable> ruleSets = new ArrayList<TreRuleSetCachable>();
            TreRuleSetCachable ruleSet = ruleCache.getRuleSet(ruleId);
            if (ruleSet.isEnabled()) {
                ruleSets.add(ruleSet);
            } else {
                reply(returnDestination, correlationId, true,
                    "Rule Set with Id: " + ruleSetId + " is not enabled.", 1);
            }
            return ruleSets;
        } catch (EJBException | NullPointerException ex) {
            // The cache answers null for an id it does not hold.
            String msg = "Unable to run rule. Rule Set with ID " + ruleSetId + " doesn't exist";
            throw new RuleAsyncExecutionException(msg);
        } catch (NumberFormatException ex) {
            String msg = "RuleSetId must be a valid java integer. Value recieved: " + ruleSetId;
            throw new RuleAsyncExecutionException(msg);
        } 
    }
    private Collection<TreRuleSetCachable> getRuleSetsById(final List<Long> ruleSetIds, 
            final Destination returnDestination, final String correlationId)
    throws RuleAsyncExecutionException, JMSException {
        Collection<TreRuleSetCachable> ruleSets = new ArrayList<TreRuleSetCachable>();
        for (Long ruleId : ruleSetIds) {
            try {
                // A Long beyond the int range fails this parse and is reported as an invalid
                // integer.
                int id = Integer.parseInt(ruleId.toString());
                TreRuleSetCachable ruleSet = ruleCache.getRuleSet(id);
                if (ruleSet.isEnabled()) {
                    ruleSets.add(ruleSet);
                } else {
                    reply(returnDestination, correlationId, true,
                        "Rule Set with Id: " + id + " is not enabled.", 1);
                }
            } catch (EJBException | NullPointerException ex) {
                // The cache answers null for an id it does not hold.
                String msg = "Unable to run rule. Rule Set with ID " + ruleId + " doesn't exist";
                throw new RuleAsyncExecutionException(msg);
            } catch (NumberFormatException ex) {
                String msg = "RuleSetId must be a valid java integer. Value recieved: " + ruleId;
                throw new RuleAsyncExecutionException(msg);
            } 
        }
        
        return ruleSets;
    }
    
    // Looks up the JNDI name "java:TransactionManager" on every call. On failure it logs and
    // returns null, and callers then fail on their first begin.
    private TransactionManager getCurrentTransaction() {
    	
        TransactionManager transactionManager = null;
		try {
			transactionManager = (TransactionManager) new InitialContext()
					.lookup("java:TransactionManager");
		} catch (Exception e) {
            logger.error("Failed to get current transaction manager", e);
		}
		return transactionManager;
	}

}
