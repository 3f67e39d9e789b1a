package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The change module's workflow as ChangeValidator asks of it, which no file of the tree held: WorkflowUtil's for
 * "change" (the program keeps no workflow of a change, so none drives its stages), with whether a stage takes part.
 */
public class ChangeWorkflowUtil extends WorkflowUtil {

    private static final ChangeWorkflowUtil INSTANCE = new ChangeWorkflowUtil();

    private ChangeWorkflowUtil() {
        super("change");
    }

    public static ChangeWorkflowUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the stage takes part in the change (by its id, else its data): a workflow that drives the stages may
     * leave some out; without one every stage takes part.
     */
    public boolean isStageParticipating(Long changeId, String stageName, EntityBeanObject change) throws Exception {
        return !isWFDrivenStageEnabled(change);
    }
}
