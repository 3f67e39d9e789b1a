package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A module's workflows as its worklogs ask of them (WorklogUtil), which no file of the tree held: whether a record's
 * workflow drives its stages. A release's is ReleaseWorkflowUtil's answer; the program keeps no workflow of a change
 * (ChangeDetails names none) or of another module, so theirs drive no stage.
 */
public class WorkflowUtil {

    private final String module;

    protected WorkflowUtil(String module) {
        this.module = module;
    }

    public static WorkflowUtil getInstance(String module) {
        return new WorkflowUtil(module);
    }

    public boolean isWFDrivenStageEnabled(EntityBeanObject record) throws Exception {
        return "release".equals(module) && record != null && ReleaseWorkflowUtil.getInstance().isWFDrivenStageEnabled(record);
    }
}
