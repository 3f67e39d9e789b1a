/*
 * Lazily created shared validator whose approval, level, action, recommendation and reset checks
 * all do nothing by default, so no input is rejected. It rejects every stage id and disallows
 * empty comments for every operation.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

public class MLAModuleValidator {
    private static MLAModuleValidator mlaModuleValidator = null;

    /**
     * The instance is created on first use and reused afterwards.
     */
    public static MLAModuleValidator getInstance() {
        if (mlaModuleValidator == null) {
            mlaModuleValidator = new MLAModuleValidator();
        }
        return mlaModuleValidator;
    }

    public void validateApproval(Map<String, FieldDiff> differences, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        return;
    }

    public void validateApprovalLevel(Map<String, FieldDiff> differences, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        return;
    }

    public void validateApprovalActions(APIRequest apiRequest, JSONObject jobj) throws Exception {
        return;
    }

    public void validateSendForRecommendation(APIRequest apiRequest, String module, Long moduleId, Long stageId) throws Exception {
        return;
    }

    public void validateApprovalLevelActions(APIRequest apiRequest, JSONObject jobj) throws Exception {
        return;
    }

    public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
        return;
    }

    /**
     * Returns false for every stage id, including null.
     */
    public boolean validateStageId(Long stage_id) throws Exception {
        return false;
    }

    /**
     * Returns false for any operation name.
     */
    public boolean allowEmptyComments(String operation) throws Exception {
        return false;
    }
}
