// Stand-in for the platform scheduler's kinds of entity a job can be about.
package com.ericsson.cms.scheduler;

public enum ScheduleAssociatedEntityType {
    RULESET("ruleset");

    private final String entityType;

    ScheduleAssociatedEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * @return the type name stored on jobs and handed to their callbacks
     */
    public String getEntityType() {
        return entityType;
    }
}
