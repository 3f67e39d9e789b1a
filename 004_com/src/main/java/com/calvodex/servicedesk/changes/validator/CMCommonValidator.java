package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * The validator of a change's stages that have none of their own (ChangeValidator's fallback), which no file of the
 * tree held: the template's fields are checked by ChangeValidator itself; a stage adds no rule of its own here.
 */
public class CMCommonValidator extends CMBaseValidator {

    private static final CMCommonValidator INSTANCE = new CMCommonValidator();

    public static CMCommonValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    }

    /**
     * Prepares a change's references before the framework looks them up: the common stages keep none of their own
     * (no stage's reference field is in the tree), so they are the framework's as given.
     */
    public void preProcessBeanForRefEntityID(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    }
}
