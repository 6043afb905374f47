// Stand-in for the platform's scheduler bean: keeps jobs in memory and, once a second, runs the callback of each due job.
package com.ericsson.cms.scheduler;

import com.ericsson.cms.scheduler.entities.Job;
import com.ericsson.cms.scheduler.entities.ScheduleRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

import org.apache.log4j.Logger;

/**
 * A job runs at the times of its rule (see {@link ScheduleRule}) while it is active. Runs missed
 * while inactive or late are folded into one run. The callback gets a recovery service whose
 * markDone() records the run as done; a job without repeats is then inactive.
 */
@Singleton(name = "Scheduler")
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class Scheduler implements IScheduler {
    private static final Logger logger = Logger.getLogger(Scheduler.class);

    private final Map<Long, Job> jobs = new HashMap<Long, Job>();
    /** Next due time per job id; no entry when the job has no run left. */
    private final Map<Long, Date> nextRuns = new HashMap<Long, Date>();
    /** Last due time that was run, per job id. */
    private final Map<Long, Date> lastRuns = new HashMap<Long, Date>();
    private long lastId;
    private ScheduledExecutorService timer;

    @PostConstruct
    public void start() {
        final ClassLoader loader = Scheduler.class.getClassLoader();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "rules-scheduler");
            t.setDaemon(true);
            t.setContextClassLoader(loader);
            return t;
        });
        timer.scheduleWithFixedDelay(this::runDueJobs, 1, 1, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        timer.shutdownNow();
    }

    @Override
    public synchronized List<Job> getJobsByAssociatedEntity(String associatedEntityType, Integer associatedEntityId) {
        List<Job> result = new ArrayList<Job>();
        for (Job job : jobs.values()) {
            if (associatedEntityType.equals(job.getAssociatedEntityType()) && job.getAssociatedEntities() != null
                    && job.getAssociatedEntities().contains(Long.valueOf(associatedEntityId))) {
                result.add(job);
            }
        }
        return result;
    }

    @Override
    public synchronized Job schedule(Job job) {
        ScheduleRule rule = job.getRule();
        boolean valid = rule != null && rule.getStartDate() != null
                && (rule.getEndDate() == null || !rule.getEndDate().before(rule.getStartDate()))
                && (rule.getRepeatInterval() == null || rule.getRepeatInterval() >= 0);
        if (!valid && !job.isIgnoreInvalidSchedule()) {
            throw new IllegalArgumentException("Invalid schedule for job " + job.getName());
        }
        if (job.getId() == null || !jobs.containsKey(job.getId())) {
            job.setId(++lastId);
        }
        jobs.put(job.getId(), job);
        // A replaced job goes on after the runs already made.
        Date next = valid ? firstRunAfter(rule, lastRuns.get(job.getId())) : null;
        setNextRun(job.getId(), next);
        return job;
    }

    @Override
    public synchronized void setActive(Long jobId, boolean active) {
        Job job = jobs.get(jobId);
        if (job != null) {
            job.setActive(active);
        }
    }

    @Override
    public synchronized void delete(Long jobId) {
        jobs.remove(jobId);
        nextRuns.remove(jobId);
        lastRuns.remove(jobId);
    }

    private void setNextRun(Long jobId, Date next) {
        if (next == null) {
            nextRuns.remove(jobId);
        } else {
            nextRuns.put(jobId, next);
        }
    }

    /**
     * @return the first time of the rule strictly after the given time (the start time when
     *         after is null), or null when there is none
     */
    private static Date firstRunAfter(ScheduleRule rule, Date after) {
        long start = rule.getStartDate().getTime();
        long interval = rule.getRepeatInterval() == null ? 0 : rule.getRepeatInterval() * 1000;
        long next;
        if (after == null || after.getTime() < start) {
            next = start;
        } else if (interval == 0) {
            return null;
        } else {
            next = start + ((after.getTime() - start) / interval + 1) * interval;
        }
        if (rule.getEndDate() != null && next > rule.getEndDate().getTime()) {
            return null;
        }
        return new Date(next);
    }

    /**
     * Timer task: takes the due runs, then calls their callbacks outside the lock.
     */
    private void runDueJobs() {
        Date now = new Date();
        List<Job> dueJobs = new ArrayList<Job>();
        List<Date> dueDates = new ArrayList<Date>();
        synchronized (this) {
            for (Job job : jobs.values()) {
                Date due = nextRuns.get(job.getId());
                if (job.isActive() && due != null && !due.after(now)) {
                    dueJobs.add(job);
                    dueDates.add(due);
                    lastRuns.put(job.getId(), due);
                    setNextRun(job.getId(), firstRunAfter(job.getRule(), now));
                }
            }
        }
        for (int i = 0; i < dueJobs.size(); i++) {
            run(dueJobs.get(i), dueDates.get(i));
        }
    }

    private void run(final Job job, final Date execDate) {
        IRecoveryService recovery = () -> markDone(job);
        try {
            ISchedulerCallback callback = job.getCallbackClass().getDeclaredConstructor().newInstance();
            callback.performAction(job.getId(), job.getAssociatedEntityType(), new HashSet<Long>(job.getAssociatedEntities()),
                    null, null, execDate, recovery);
        } catch (Throwable e) {
            // The timer thread must survive a failing callback.
            logger.error("Scheduled job " + job.getId() + " failed", e);
        }
    }

    /**
     * The run is done: a job without repeats has nothing left to do and becomes inactive.
     */
    private synchronized void markDone(Job job) {
        if (jobs.get(job.getId()) != job) {
            return; // deleted or replaced meanwhile
        }
        Long interval = job.getRule().getRepeatInterval();
        if (interval == null || interval == 0) {
            job.setActive(false);
        }
    }
}
