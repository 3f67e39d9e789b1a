package com.calvodex.jobscheduler;

import java.util.concurrent.TimeoutException;

/**
 * What runs a job: the class that a job module names (JobModuleToExecutor's EXECUTORCLASS), made
 * for the job by JobExecutorDecider and run by the JobScheduler.
 */
public interface JobExecutor {

    /** Fills the job's object store (what a job read back from the database lacks) and returns the job. */
    JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception;

    void execute() throws Exception;

    void onJobExecutionTimeOut(TimeoutException toe) throws Exception;

    void onJobExecutionFailure(Exception e) throws Exception;
}
