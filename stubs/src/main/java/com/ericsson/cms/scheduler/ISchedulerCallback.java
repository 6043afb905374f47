// Stand-in for the platform scheduler's callback contract: what a job runs when it is due.
package com.ericsson.cms.scheduler;

import java.util.Date;
import java.util.Set;

/**
 * Implemented by the class a job names; the scheduler makes one with the no-arg constructor
 * for each run.
 */
public interface ISchedulerCallback {

    /**
     * @param jobId the job that is due
     * @param associatedEntityType the job's associated entity type, e.g. "ruleset"
     * @param associatedEntityIds the ids of the job's associated entities
     * @param filterName the name of the job's run filter (jobs of this scheduler have none: null)
     * @param filterValue the value of that filter (null)
     * @param execDate the time the run was due
     * @param rs marks the run as done
     */
    void performAction(long jobId, String associatedEntityType, Set<Long> associatedEntityIds, String filterName,
            Date filterValue, Date execDate, IRecoveryService rs);
}
