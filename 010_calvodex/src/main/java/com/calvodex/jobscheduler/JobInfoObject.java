/*
 * Holds one job between queueing and running: JobQueue or the scheduler's refill fills it, the
 * dispatcher picks its executor and loads its input store when that is absent, and a worker runs
 * it in the stored help desk and as the stored user, keeping any error for the retry log.
 */
package com.calvodex.jobscheduler;

/**
 * A job as the scheduler holds it: its JobDetails id, module, executor, input and last error, and the
 * help desk and user of the thread that queued it, which its run takes.
 */
public class JobInfoObject {

    private Long jobId;
    private String moduleName;
    private String jobExecutorClass;
    private JobInput jobInput;
    /**
     * May be null; dispatch then asks the job's executor to load it before the job runs.
     */
    private JobInputObjectStore jobInputObjectStore;
    /**
     * The text of the last failure, logged when the job is dropped after its retries.
     */
    private String errorInfo;
    private Long helpdeskId;
    private Long userId;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setJobExecutorClass(String jobExecutorClass) {
        this.jobExecutorClass = jobExecutorClass;
    }

    public void setJobInput(JobInput jobInput) {
        this.jobInput = jobInput;
    }

    public void setJobInputObjectStore(JobInputObjectStore jobInputObjectStore) {
        this.jobInputObjectStore = jobInputObjectStore;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getJobExecutorClass() {
        return jobExecutorClass;
    }

    public JobInput getJobInput() {
        return jobInput;
    }

    public JobInputObjectStore getJobInputObjectStore() {
        return jobInputObjectStore;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public Long getHelpdeskId() {
        return helpdeskId;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Set as a pair because the worker puts both back into its thread; a null help desk runs in
     * the default help desk.
     */
    public void setHelpdeskAndUser(Long helpdeskId, Long userId) {
        this.helpdeskId = helpdeskId;
        this.userId = userId;
    }
}
