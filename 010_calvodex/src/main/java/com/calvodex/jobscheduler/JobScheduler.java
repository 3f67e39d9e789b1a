package com.calvodex.jobscheduler;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The job scheduler of this server, started with the server (SDServer). It starts only when the
 * program names the executors of its job modules (JobModuleToExecutor has rows,
 * JobSchedulerUtil.isJobSchedulerEnabledToStart); until then it does not run, and the callers that
 * ask run their jobs' work in their own thread. Running, it takes the jobs queued in this server
 * (JobQueue) and, each refill interval while that queue is below its refill threshold, the jobs
 * waiting in JobDetails (TO_QUEUE), and runs each through its module's executor on a pool of threads
 * sized by JobSchedulerConfig. A job done is deleted; a failed one waits again (TO_QUEUE) until it has
 * failed more than the retry count, then is deleted; one still running after the executor timeout is
 * interrupted, told so, and deleted.
 */
public class JobScheduler {

    private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());
    private static final long DISPATCH_INTERVAL_MS = 1000;

    private static volatile boolean running = false;
    private static ThreadPoolExecutor workers;
    private static final Map<Long, Integer> FAILURES = new ConcurrentHashMap<>();
    private static final Map<Future<?>, RunningJob> RUNNING = new ConcurrentHashMap<>();

    public static boolean isJobSchedulerRunning() {
        return running;
    }

    /** Starts the scheduler when the job modules have executors; whether it runs. */
    public static synchronized boolean start() {
        if (running || !JobSchedulerUtil.isJobSchedulerEnabledToStart()) {
            return running;
        }
        try {
            // the jobs that a stopped server left queued or running wait again
            JobSchedulerUtil.updateInQueueJobStatusAsToQueue();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The job scheduler does not start: its jobs could not be read", e);
            return false;
        }
        workers = new ThreadPoolExecutor(JobSchedulerUtil.getCoreThreadPoolSize(), JobSchedulerUtil.getMaxThreadPoolSize(),
                JobSchedulerUtil.getThreadKeepAliveTimeInMilliSeconds(), TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(JobSchedulerUtil.getRunnableJobQueueSize()), daemon("JobScheduler-worker"));
        ScheduledExecutorService dispatcher = Executors.newSingleThreadScheduledExecutor(daemon("JobScheduler"));
        dispatcher.scheduleWithFixedDelay(JobScheduler::refill, 0, JobSchedulerUtil.getJobRefillInterval(), TimeUnit.MILLISECONDS);
        dispatcher.scheduleWithFixedDelay(JobScheduler::dispatch, 0, DISPATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
        running = true;
        LOGGER.log(Level.INFO, "Job scheduler started");
        return true;
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Queues the jobs waiting in JobDetails, oldest first, while the queue is below its refill threshold. */
    private static void refill() {
        try {
            if (JobQueue.size() >= JobSchedulerUtil.getJobInfoQueueSize() * JobSchedulerUtil.getJobInfoQueueThreasholdPercentageToRefill() / 100) {
                return;
            }
            DataObject jobs = JobSchedulerUtil.getJobDOFromDBByOptimalBatchByJobStatus(JobSchedulerStatusEnum.TO_QUEUE);
            Iterator<?> rows = jobs.getRows("JobDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                JobInfoObject job = new JobInfoObject();
                job.setJobId((Long) row.get("JOBID"));
                try {
                    DataObject jobDO = PersistenceImpl.getInstance().constructDataObject();
                    jobDO.addRow(row);
                    job = JobSchedulerUtil.fillAndGetJobInfoObjectFromDO(job, jobDO);
                    job.setHelpdeskAndUser((Long) row.get("HELPDESKID"), (Long) row.get("USERID"));
                    JobSchedulerUtil.updateJobStatus(job.getJobId(), JobSchedulerStatusEnum.IN_QUEUE);
                    JobQueue.add(job);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Job " + job.getJobId() + " could not be queued", e);
                    job.setErrorInfo(String.valueOf(e));
                    retryOrDrop(job);
                }
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception while refilling the job queue", e);
        }
    }

    /** Ends the jobs past their timeout, then hands queued jobs to the workers while they have room. */
    private static void dispatch() {
        try {
            long now = System.currentTimeMillis();
            RUNNING.forEach((future, runningJob) -> {
                if (future.isDone()) {
                    RUNNING.remove(future);
                } else if (now > runningJob.deadline && runningJob.settled.compareAndSet(false, true)) {
                    RUNNING.remove(future);
                    future.cancel(true);
                    runningJob.timedOut();
                }
            });
            JobInfoObject job;
            while (workers.getQueue().remainingCapacity() > 0 && (job = JobQueue.poll()) != null) {
                RunningJob runningJob;
                try {
                    JobExecutor executor = JobExecutorDecider.decideJobExecutor(job);
                    if (job.getJobInputObjectStore() == null) {
                        executor.loadJobInputObjectStore(job);
                    }
                    JobSchedulerUtil.updateJobStatus(job.getJobId(), JobSchedulerStatusEnum.IN_PROGRESS);
                    runningJob = new RunningJob(job, executor, now + JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() * 1000);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Job " + job.getJobId() + " could not be started", e);
                    job.setErrorInfo(String.valueOf(e));
                    retryOrDrop(job);
                    continue;
                }
                RUNNING.put(workers.submit(runningJob::run), runningJob);
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception while dispatching jobs", e);
        }
    }

    /** A failed job waits again until it has failed more than the retry count; then it is deleted. */
    private static void retryOrDrop(JobInfoObject job) {
        try {
            if (FAILURES.merge(job.getJobId(), 1, Integer::sum) <= JobSchedulerUtil.getMaxJobRetryCount()) {
                JobSchedulerUtil.updateJobStatus(job.getJobId(), JobSchedulerStatusEnum.TO_QUEUE);
            } else {
                LOGGER.log(Level.SEVERE, "Job {0} dropped after its retries: {1}", new Object[] {job.getJobId(), job.getErrorInfo()});
                drop(job);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while requeuing job " + job.getJobId(), e);
        }
    }

    private static void drop(JobInfoObject job) throws Exception {
        FAILURES.remove(job.getJobId());
        JobSchedulerUtil.deleteCompletedJobsFromDB(job.getJobId());
    }

    /** A job handed to the workers, settled once: done, failed or timed out. */
    private static final class RunningJob {
        private final JobInfoObject job;
        private final JobExecutor executor;
        private final long deadline;
        private final AtomicBoolean settled = new AtomicBoolean(false);

        private RunningJob(JobInfoObject job, JobExecutor executor, long deadline) {
            this.job = job;
            this.executor = executor;
            this.deadline = deadline;
        }

        /** Runs the job in the help desk and as the user that queued it (the default help desk if none), as a request runs. */
        private void run() {
            try {
                MDHThreadLocal.setThreadLocal(job.getHelpdeskId() != null ? job.getHelpdeskId() : MDHSettings.getInstance().getDefaultHelpdeskId(), job.getUserId());
                executor.execute();
                if (settled.compareAndSet(false, true)) {
                    drop(job);
                }
            } catch (Exception e) {
                if (settled.compareAndSet(false, true)) {
                    LOGGER.log(Level.SEVERE, "Job " + job.getJobId() + " failed", e);
                    job.setErrorInfo(String.valueOf(e));
                    try {
                        executor.onJobExecutionFailure(e);
                    } catch (Exception handlerException) {
                        LOGGER.log(Level.SEVERE, "Exception in the failure handling of job " + job.getJobId(), handlerException);
                    }
                    retryOrDrop(job);
                }
            }
        }

        private void timedOut() {
            LOGGER.log(Level.SEVERE, "Job {0} timed out", job.getJobId());
            try {
                executor.onJobExecutionTimeOut(new TimeoutException("Job " + job.getJobId() + " ran past its timeout"));
                drop(job);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in the timeout handling of job " + job.getJobId(), e);
            }
        }
    }
}
