package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * A change stage's validator, as ChangeValidator runs one per stage that the user gave data for
 * (ChangeODAPIUtil.getStageValidators; CMCommonValidator for a stage without its own), which no file of the tree held.
 */
public abstract class CMBaseValidator {

    /** Whether the data the user gave for the stage may be saved. */
    public abstract boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    /** Checks the changed fields of the stage before the entity's own field checks. */
    public abstract void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception;
}
