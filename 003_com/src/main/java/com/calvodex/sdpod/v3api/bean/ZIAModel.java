package com.calvodex.sdpod.v3api.bean;

/** A model the AI platform trained for a prediction module (AI_ZIAModel; entity "zia_model"). */
public class ZIAModel extends EntityBeanObject {

    public static final String MODEL_ID = "model_id";

    public String getModelId() {
        return optString(MODEL_ID, null);
    }
}
