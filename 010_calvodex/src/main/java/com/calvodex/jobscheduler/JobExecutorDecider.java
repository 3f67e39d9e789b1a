package com.calvodex.jobscheduler;

/** Picks a job's executor: the class that its module names, made for the job. */
public class JobExecutorDecider {

    public static JobExecutor decideJobExecutor(JobInfoObject jobInfoObject) throws Exception {
        return (JobExecutor) Class.forName(jobInfoObject.getJobExecutorClass())
                .getConstructor(JobInfoObject.class).newInstance(jobInfoObject);
    }
}
