// Stand-in for the platform's scheduler bean: keeps jobs in the rules database and, once a second, runs the callback of each due job.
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
import javax.ejb.Startup;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.TransactionManager;

import org.apache.log4j.Logger;

/**
 * A job runs at the times of its rule (see {@link ScheduleRule}) while it is active. Runs missed
 * while inactive, late or stopped are folded into one run. The callback gets a recovery service
 * whose markDone() records the run as done in the caller's transaction; a job without repeats is
 * then inactive. Jobs are rows of table scheduler_job, read and written in the caller's
 * transaction; the timer takes its due runs in a transaction of its own.
 */
@Singleton(name = "Scheduler")
@Startup
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class Scheduler implements IScheduler {
    private static final Logger logger = Logger.getLogger(Scheduler.class);

    @PersistenceContext(unitName = "rulesds")
    private EntityManager entityManager;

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
    public List<Job> getJobsByAssociatedEntity(String associatedEntityType, Integer associatedEntityId) {
        return entityManager.createQuery("select j from Job j join j.associatedEntities e "
                + "where j.associatedEntityType = :type and e = :id order by j.id", Job.class)
                .setParameter("type", associatedEntityType).setParameter("id", Long.valueOf(associatedEntityId))
                .getResultList();
    }

    @Override
    public Job schedule(Job job) {
        if (!isValid(job.getRule()) && !job.isIgnoreInvalidSchedule()) {
            throw new IllegalArgumentException("Invalid schedule for job " + job.getName());
        }
        if (job.getId() == null || entityManager.find(Job.class, job.getId()) == null) {
            job.setId(null);
            entityManager.persist(job);
            return job;
        }
        // A replaced job keeps its last run, so it goes on after the runs already made.
        return entityManager.merge(job);
    }

    @Override
    public void setActive(Long jobId, boolean active) {
        Job job = entityManager.find(Job.class, jobId);
        if (job != null) {
            job.setActive(active);
        }
    }

    @Override
    public void delete(Long jobId) {
        Job job = entityManager.find(Job.class, jobId);
        if (job != null) {
            entityManager.remove(job);
        }
    }

    private static boolean isValid(ScheduleRule rule) {
        return rule != null && rule.getStartDate() != null
                && (rule.getEndDate() == null || !rule.getEndDate().before(rule.getStartDate()))
                && (rule.getRepeatInterval() == null || rule.getRepeatInterval() >= 0);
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
     * @return the next run of a job with a valid rule after its last run, or null when it has none
     */
    private static Date nextRun(Job job, Date lastRun) {
        return isValid(job.getRule()) ? firstRunAfter(job.getRule(), lastRun) : null;
    }

    /**
     * Timer task: takes the due runs (their last run is now) in a transaction, then calls their
     * callbacks after it is committed.
     */
    private void runDueJobs() {
        Date now = new Date();
        List<Job> dueJobs = new ArrayList<Job>();
        List<Date> dueDates = new ArrayList<Date>();
        try {
            TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
            tm.begin();
            try {
                Map<Long, Date> lastRuns = new HashMap<Long, Date>();
                for (Object row : entityManager.createNativeQuery("select id, last_run from scheduler_job where active").getResultList()) {
                    Object[] columns = (Object[]) row;
                    lastRuns.put(((Number) columns[0]).longValue(), (Date) columns[1]);
                }
                for (Job job : entityManager.createQuery("select j from Job j where j.active = true order by j.id", Job.class)
                        .getResultList()) {
                    Date due = nextRun(job, lastRuns.get(job.getId()));
                    if (due != null && !due.after(now)) {
                        entityManager.createNativeQuery("update scheduler_job set last_run = ?1 where id = ?2")
                                .setParameter(1, now).setParameter(2, job.getId()).executeUpdate();
                        dueJobs.add(job);
                        dueDates.add(due);
                    }
                }
                tm.commit();
            } catch (Exception e) {
                tm.rollback();
                throw e;
            }
        } catch (Throwable e) {
            // The timer thread must survive a failing tick.
            logger.error("Scheduler could not take its due jobs", e);
            return;
        }
        for (int i = 0; i < dueJobs.size(); i++) {
            run(dueJobs.get(i), dueDates.get(i), now);
        }
    }

    private void run(final Job job, final Date execDate, final Date takenAt) {
        IRecoveryService recovery = () -> markDone(job.getId(), takenAt);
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
     * The run is done: a job without repeats has nothing left to do and becomes inactive, unless
     * it was deleted or given a later start meanwhile.
     */
    private void markDone(Long jobId, Date takenAt) {
        Job job = entityManager.find(Job.class, jobId);
        if (job == null) {
            return;
        }
        Long interval = job.getRule().getRepeatInterval();
        if ((interval == null || interval == 0) && nextRun(job, takenAt) == null) {
            job.setActive(false);
        }
    }
}
