// Stand-in for the platform scheduler's job: a schedule rule, the entities it is about and the callback it runs.
package com.ericsson.cms.scheduler.entities;

import com.ericsson.cms.scheduler.ISchedulerCallback;

import java.io.Serializable;
import java.util.Set;

/**
 * Kept in table scheduler_job by the scheduler, which assigns the id.
 */
public class Job implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private ScheduleRule rule;
    private String associatedEntityType;
    private Set<Long> associatedEntities;
    private String associationDescription;
    private Class<? extends ISchedulerCallback> callbackClass;
    private boolean active;
    private boolean ignoreInvalidSchedule;

    public Job() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ScheduleRule getRule() {
        return rule;
    }

    public void setRule(ScheduleRule rule) {
        this.rule = rule;
    }

    public String getAssociatedEntityType() {
        return associatedEntityType;
    }

    public void setAssociatedEntityType(String associatedEntityType) {
        this.associatedEntityType = associatedEntityType;
    }

    public Set<Long> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(Set<Long> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }

    public void setAssociationDescription(String associationDescription) {
        this.associationDescription = associationDescription;
    }

    public Class<? extends ISchedulerCallback> getCallbackClass() {
        return callbackClass;
    }

    public void setCallbackClass(Class<? extends ISchedulerCallback> callbackClass) {
        this.callbackClass = callbackClass;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isIgnoreInvalidSchedule() {
        return ignoreInvalidSchedule;
    }

    /**
     * @param ignoreInvalidSchedule true to keep the job even when its rule is invalid (it then
     *            never runs) instead of refusing it
     */
    public void setIgnoreInvalidSchedule(boolean ignoreInvalidSchedule) {
        this.ignoreInvalidSchedule = ignoreInvalidSchedule;
    }
}
