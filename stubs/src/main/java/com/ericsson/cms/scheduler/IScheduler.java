// Stand-in for the platform scheduler's contract: keeps jobs and runs their callbacks when due.
package com.ericsson.cms.scheduler;

import com.ericsson.cms.scheduler.entities.Job;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IScheduler {

    /**
     * @return the jobs of this entity type whose associated entities hold this id
     */
    List<Job> getJobsByAssociatedEntity(String associatedEntityType, Integer associatedEntityId);

    /**
     * Adds the job (no id or an unknown id: a new id is given) or replaces the job with its id.
     * The job keeps the active flag it is given.
     * 
     * @return the job as kept
     * @throws IllegalArgumentException when the rule is invalid and the job does not ignore that
     */
    Job schedule(Job job);

    void setActive(Long jobId, boolean active);

    void delete(Long jobId);
}
