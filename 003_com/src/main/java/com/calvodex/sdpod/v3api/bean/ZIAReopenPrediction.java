package com.calvodex.sdpod.v3api.bean;

/** Whether a requester's reply asks to reopen the request, as predicted (ZIA_ReopenPrediction; entity "zia_reopen_prediction"). */
public class ZIAReopenPrediction extends EntityBeanObject {

    public void setRequest(Long workOrderId) {
        put("request", workOrderId);
    }

    public void setMailContent(String content) {
        put("mail_content", content);
    }

    public void setPrediction(String prediction) {
        put("prediction", prediction);
    }

    public void setPerformedBy(Long userId) {
        put("performed_by", userId);
    }

    public void setActionDate(long actionDate) {
        setDateTimeValue("action_date", actionDate);
    }
}
