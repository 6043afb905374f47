// Stand-in for the platform scheduler's schedule rule: when a job first runs, how often it repeats, until when.
package com.ericsson.cms.scheduler.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * Runs at startDate, then every repeatInterval seconds (none when null or 0) while not after
 * endDate (no end when null). The scheduler keeps it with its job.
 */
public class ScheduleRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;
    private Long repeatInterval;

    public ScheduleRule() {
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @return seconds between runs; null or 0 for a single run
     */
    public Long getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(Long repeatInterval) {
        this.repeatInterval = repeatInterval;
    }
}
