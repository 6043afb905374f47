package com.sysavio.marvin.scheduler;

import com.ericsson.cms.scheduler.IRecoveryService;
import com.ericsson.cms.scheduler.ISchedulerCallback;
import com.sysavio.cms.rules.service.category.IEventHandlerJob;
import com.sysavio.marvin.event.MessageHelper;
import com.sysavio.neptune.util.InjectionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * ISchedulerCallback implementation for the Marvin ruleset scheduled jobs.
 *
 */
public class RuleSetSchedulerCallback implements ISchedulerCallback {

	private static final String EVENT_HANDLER_JOB_LOOKUP_NAME = "cms/EventHandlerJob/local";
	private static final Logger logger = Logger.getLogger(RuleSetSchedulerCallback.class);
	private static final String ASSOCIATED_ENTITY_TYPE_RULESET = "ruleset";

	@Override
	public void performAction(long jobId, String associatedEntityType,
			Set<Long> associatedEntityIds, String filterName,
			Date filterValue, Date execDate, IRecoveryService rs) {

		logger.info("performAction() called with jobId : " + jobId + ", associatedEntityType : " 
			+ associatedEntityType + ", associatedEntityIds : " + associatedEntityIds + ", filterName : " 
			+ filterName + ", filterValue : " + filterValue + ", execDate : " + execDate );
		
		// Other entity types are only logged and never marked done.
		if (ASSOCIATED_ENTITY_TYPE_RULESET.equals(associatedEntityType)) {
			List<Long> associatedEntityIdsList = new ArrayList<Long>();
			// A null id set throws here, outside both try blocks.
			associatedEntityIdsList.addAll(associatedEntityIds);
			
			// marshall the associated RuleSet Ids so they can be read back as integers.
			String ruleSetIds = MessageHelper.marshallList(associatedEntityIdsList);
			try {
				// call eventhandler job to run the scheduled rulesets
				List<Integer> rsIds = MessageHelper.unmarshallListInts(ruleSetIds);
				IEventHandlerJob job = (IEventHandlerJob) InjectionUtil.injectInstance(EVENT_HANDLER_JOB_LOOKUP_NAME);
				// For example, jobId 42 with an execDate of 1000 ms gives "jobs42|1000"; a null
				// execDate throws here and is caught, so no rules run.
				String correlationId = "jobs" + jobId + "|" + execDate.getTime();
				job.runRules(rsIds, null, correlationId);
			} catch (Exception e) {
				logger.error("Exception occurred while running rules.", e);
				// The recovery entry is left open, so the run is not taken as done.
				return;
			}

			// Reached only when the rules ran, so only such a run is marked done.
			TransactionManager transactionManager = null;
			boolean begun = false;
			try {
				transactionManager = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
				transactionManager.begin();
				begun = true;

				rs.markDone();
				
				transactionManager.commit();
			} catch (Exception e) {
				logger.error(e);
				// The transaction begun here is rolled back, so it is not left on this thread.
				try {
					if (begun && transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
						transactionManager.rollback();
					}
				} catch (Exception rollbackFailure) {
					logger.error(rollbackFailure);
				}
			}
		} else {
			logger.warn("Associated entityType other than ruleset is not handled by RuleSetSchedulerCallback.");
		}
	}
}
