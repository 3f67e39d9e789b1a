/*
 * Holds the inputs of one AI module training as a mutable builder: each setter stores its value
 * and returns this same instance, so calls chain, as AITrainingUtil.handleTrainingJob chains job,
 * module, action, user and operation. Nothing is checked on set, and every field starts null
 * (false for updateSchedule) until a caller fills it. AIFileUtil.writeDataIntoFile reads the
 * module's action and the data list to write the corpus file.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import java.util.List;
import org.json.JSONObject;

/**
 * What a training of an AI module is given (ZiaOperationHandler.trainData): the module and action, create or
 * update, the model to update, the data set (its requests, the file written from them and the records it spans),
 * the customized labels of a user's data set. Its setters return it.
 */
public class TrainingParameter {

    /**
     * Must be set before AIFileUtil.writeDataIntoFile, which reads getAimodule().getAction() to
     * name the file and so throws NullPointerException when it is null.
     */
    private ZiaPredictionModule aimodule;
    private String actionName;
    /**
     * AITrainingUtil passes the operation it was given through unchanged; only "create" makes it
     * report the training to the technicians' space after trainData.
     */
    private String operation;
    private String algorithm;
    private String modelID;
    private Long userID;
    private TrainingJob job;
    /**
     * A boxed Long, so it stays null, not zero, until setRowCount is called.
     */
    private Long rowCount;
    /**
     * Raw List: AIFileUtil casts every element to AIWorkOrder, so any other element type fails
     * there with ClassCastException, and a null list fails its loop.
     */
    private List dataList;
    private String corpusPath;
    private Long firstRecord;
    private Long lastRecord;
    private JSONObject label1JSON;
    private JSONObject label2JSON;
    private JSONObject customDataset;
    private JSONObject customDatasetDiff;
    /**
     * Primitive, so false unless setUpdateSchedule(true) is called.
     */
    private boolean updateSchedule;

    public ZiaPredictionModule getAimodule() {
        return aimodule;
    }

    public TrainingParameter setAimodule(ZiaPredictionModule aimodule) {
        this.aimodule = aimodule;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public TrainingParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public TrainingParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public TrainingParameter setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public TrainingParameter setModelID(String modelID) {
        this.modelID = modelID;
        return this;
    }

    public TrainingParameter setUserID(Long userID) {
        this.userID = userID;
        return this;
    }

    public TrainingParameter setJob(TrainingJob job) {
        this.job = job;
        return this;
    }

    public Long getRowCount() {
        return rowCount;
    }

    public TrainingParameter setRowCount(Long rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    public List getDataList() {
        return dataList;
    }

    public TrainingParameter setDataList(List dataList) {
        this.dataList = dataList;
        return this;
    }

    public TrainingParameter setCorpusPath(String corpusPath) {
        this.corpusPath = corpusPath;
        return this;
    }

    public TrainingParameter setFirstRecord(Long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    public TrainingParameter setLastRecord(Long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }

    public JSONObject getLabel1JSON() {
        return label1JSON;
    }

    public TrainingParameter setLabel1JSON(JSONObject label1JSON) {
        this.label1JSON = label1JSON;
        return this;
    }

    public JSONObject getLabel2JSON() {
        return label2JSON;
    }

    public TrainingParameter setLabel2JSON(JSONObject label2JSON) {
        this.label2JSON = label2JSON;
        return this;
    }

    public TrainingParameter setCustomDataset(JSONObject customDataset) {
        this.customDataset = customDataset;
        return this;
    }

    public TrainingParameter setCustomDatasetDiff(JSONObject customDatasetDiff) {
        this.customDatasetDiff = customDatasetDiff;
        return this;
    }

    public TrainingParameter setUpdateSchedule(boolean updateSchedule) {
        this.updateSchedule = updateSchedule;
        return this;
    }
}
