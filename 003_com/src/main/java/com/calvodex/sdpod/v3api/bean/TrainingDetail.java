/*
 * Each setter stores its argument under one key of the run's bean, with the module and job given
 * as bare ids and the start time passed through the inherited date-time setter.
 */
package com.calvodex.sdpod.v3api.bean;

/** One training run of a job, its history (AI_TrainingDetail; entity "zia_training_detail"). */
public class TrainingDetail extends EntityBeanObject {

    public void setModuleId(Long moduleId) {
        put("module", moduleId);
    }

    public void setJob(Long jobId) {
        put("job", jobId);
    }

    public void setFirstRecord(Long firstRecord) {
        put("first_record", firstRecord);
    }

    public void setLastRecord(Long lastRecord) {
        put("last_record", lastRecord);
    }

    public void setRecordCount(Long recordCount) {
        put("record_count", recordCount);
    }

    public void setOperation(String operation) {
        put("operation", operation);
    }

    /**
     * Unlike the other setters, this takes a primitive long, so the start time can never be null,
     * and it goes through setDateTimeValue rather than put.
     */
    public void setStartTime(long startTime) {
        setDateTimeValue("start_time", startTime);
    }

    public void setStatus(String status) {
        put("status", status);
    }
}
