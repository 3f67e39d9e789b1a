package com.calvodex.jobscheduler;

/** The states of a job in JobDetails; each constant's id is its JobStatusDefinition row's, by name. */
public enum JobSchedulerStatusEnum {
    TO_QUEUE,
    IN_QUEUE,
    IN_PROGRESS;

    public Long statusId;

    JobSchedulerStatusEnum() {
        try {
            statusId = JobSchedulerUtil.getJobStatusId(name());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
