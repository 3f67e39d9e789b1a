package com.calvodex.servicedesk.sdpai.builder;

/** What a training run's history (AIUtil.createHistory) records: the AI module, its job, the records trained on, by whom. */
public class TrainingHistoryParameter {

    private Long moduleId;
    private Long jobId;
    private Long firstRecord;
    private Long lastRecord;
    private Long recordCount;
    private String operation;
    private Long userId;

    public Long getModuleId() {
        return moduleId;
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getFirstRecord() {
        return firstRecord;
    }

    public Long getLastRecord() {
        return lastRecord;
    }

    public Long getRecordCount() {
        return recordCount;
    }

    public String getOperation() {
        return operation;
    }

    public Long getUserId() {
        return userId;
    }
}
