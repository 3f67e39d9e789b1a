package com.calvodex.sdpod.v3api.bean;

/** A template suggested for a request (ZIA_WOSuggestion; entity "zia_wo_suggestion", listed by "workorder"). */
public class ZIAWOSuggestion extends EntityBeanObject {

    public void setTemplate(Long templateId) {
        put("template", templateId);
    }

    public void setWorkorder(Long workOrderId) {
        put("workorder", workOrderId);
    }
}
