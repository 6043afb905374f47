/*
 * Runs the rule sets attached to a scheduler job and then reports the job as done to the recovery
 * service. Only the entity type "ruleset" is handled: the ids go to EventHandlerJob.runRules with
 * a correlation id built from the job id and execution time, and then IRecoveryService.markDone
 * runs inside a JTA transaction started here. A failure while running the rules is logged and does
 * not stop markDone, so the job is still marked done after a rule error. Any other entity type is
 * only logged as a warning.
 */
package com.sysavio.marvin.scheduler;

import com.ericsson.cms.scheduler.IRecoveryService;
import com.ericsson.cms.scheduler.ISchedulerCallback;
import com.sysavio.marvin.event.EventHandlerJob;
import com.sysavio.marvin.event.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

public class RuleSetSchedulerCallback implements ISchedulerCallback {
    private static final Logger logger = Logger.getLogger(RuleSetSchedulerCallback.class);

    private static final String ASSOCIATED_ENTITY_TYPE_RULESET = "ruleset";
    /**
     * It run the ruleset.
     * @param jobId
     * @param associatedEntityType
     * @param associatedEntityIds
     * @param filterName
     * @param filterValue
     * @param execDate
     * @param rs
     */
    public void performAction(long jobId, String associatedEntityType, Set<Long> associatedEntityIds, String filterName, Date filterValue, Date execDate, IRecoveryService rs) {
        logger.info("performAction() called with jobId : " + jobId + ", associatedEntityType : " + associatedEntityType	+ ", associatedEntityIds : " + associatedEntityIds + ", filterName : " + filterName + ", filterValue : " + filterValue + ", execDate : " + execDate);
        if(ASSOCIATED_ENTITY_TYPE_RULESET.equals(associatedEntityType)){
        	// The id Set is copied to a list and marshalled to a string, then unmarshalled at 107
        	// as a List<Integer>, because runRules takes Integer ids while the scheduler supplies
        	// Longs.
        	List<Long> associatedEntityIdsList = new ArrayList<Long>();
        	associatedEntityIdsList.addAll(associatedEntityIds);
	        String ruleSetIds = MessageHelper.marshallList(associatedEntityIdsList);
	        TransactionManager transactionManager = null;
	        try{
	            List<Integer> rsIds = MessageHelper.unmarshallListInts(ruleSetIds);
	            EventHandlerJob job = new EventHandlerJob();
	            // Example: jobId 42 with an execDate of 1000 ms since the epoch gives
	            // "jobs42|1000". A null execDate throws here and is caught and logged like any
	            // rule failure.
	            String correlationId = "jobs" +String.valueOf(jobId) +"|" + execDate.getTime();
	            job.runRules(rsIds, null, correlationId);
	        }catch (Exception e){
	            logger.error("Exception occurred while running rules.", e);
	        }
	        // begun is set only after begin() succeeds, so a rollback is tried only for a
	        // transaction this method opened; a failed JNDI lookup leaves transactionManager null
	        // and begun false, and the rollback branch is skipped.
	        boolean begun = false;
	        try{
	            // markDone runs in its own container transaction, looked up from JNDI; a failure
	            // is logged and that transaction is rolled back.
	            transactionManager = (TransactionManager) new InitialContext().lookup( "java:/TransactionManager" );
	            transactionManager.begin();
	            begun = true;
	            rs.markDone();
	            transactionManager.commit();
	        }
	        catch (Exception e) {
	            logger.error(e);
	            try {
	                // The status check avoids calling rollback when the transaction has already
	                // ended, for example when the commit itself threw.
	                if (begun && transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
	                    transactionManager.rollback();
	                }
	            } catch (Exception rollbackFailure) {
	                logger.error(rollbackFailure);
	            }
	        }
        }
        else{
        	logger.warn("Associated entityType other than ruleset is not handled by RuleSetSchedulerCallback.");
        }
    }
}
