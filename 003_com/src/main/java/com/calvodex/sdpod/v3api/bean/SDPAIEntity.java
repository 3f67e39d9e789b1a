package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The input and answer of an AI action on a request (entity "zia_action"): the request, its subject and content, the
 * action; the answer's predicted template or category; its scope (ZIAAPIUtil.getZiaSuggestionScope).
 */
public class SDPAIEntity extends EntityBeanObject {

    public void setWorkOrder(Long workOrderId) {
        put("workorder", workOrderId);
    }

    public Long getWorkOrder() {
        return getRefId("workorder");
    }

    public void setActionName(String actionName) {
        put("action_name", actionName);
    }

    public void setSubject(String subject) {
        put("subject", subject);
    }

    public void setContent(String content) {
        put("content", content);
    }

    public JSONObject getZiaScope() {
        return optJSONObject("zia_scope");
    }

    public Long getTemplate() {
        return getRefId("template");
    }

    public Long getCategory() {
        return getRefId("category");
    }

    /** A reference given as its id or as an object with an id; null when absent. */
    private Long getRefId(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        return value == null || JSONObject.NULL.equals(value) ? null : Long.valueOf(value.toString());
    }
}
