package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A problem as the v3 API gives it (entity "problem"), the bean its validator and util cast to. References are
 * {"id": …} objects (site, template, status, category, subcategory, item, group, technician, resolution,
 * workaround), times {"value": millis} objects, the associated assets, services and configuration items lists.
 */
public class Problem extends EntityBeanObject {

    /** The id of the record the field refers to; an id of 0 is no reference (null). */
    public Long getReferEntityID(String attributeName) {
        JSONObject ref = optJSONObject(attributeName);
        if (ref == null || !ref.has("id") || ref.isNull("id")) {
            return null;
        }
        long id = Long.parseLong(ref.get("id").toString());
        return id == 0L ? null : id;
    }

    private void setReferEntityID(String attributeName, Long id) {
        put(attributeName, id == null ? NULL : new JSONObject().put("id", String.valueOf(id)));
    }

    private JSONArray getList(String attributeName) {
        JSONArray list = optJSONArray(attributeName);
        return list == null ? new JSONArray() : list;
    }

    /** The problem's id (the name as its callers spell it). */
    public Long getProbelmID() {
        Object id = opt("id");
        return id == null || id == NULL ? null : Long.valueOf(id.toString());
    }

    public Long getSiteID() {
        return getReferEntityID("site");
    }

    public Long getTemplateID() {
        return getReferEntityID("template");
    }

    public Long getStatusID() {
        return getReferEntityID("status");
    }

    public Long getCategoryID() {
        return getReferEntityID("category");
    }

    public Long getSubCategoryID() {
        return getReferEntityID("subcategory");
    }

    public void setSubCategoryID(Long id) {
        setReferEntityID("subcategory", id);
    }

    public Long getItemID() {
        return getReferEntityID("item");
    }

    public void setItemID(Long id) {
        setReferEntityID("item", id);
    }

    public Long getGroupID() {
        return getReferEntityID("group");
    }

    public void setGroupID(Long id) {
        setReferEntityID("group", id);
    }

    public Long getTechnicianID() {
        return getReferEntityID("technician");
    }

    public void setTechnicianID(Long id) {
        setReferEntityID("technician", id);
    }

    public Long getResolutionID() {
        return getReferEntityID("resolution");
    }

    public Long getWorkaroundID() {
        return getReferEntityID("workaround");
    }

    public void setClosedTime(long closedTime) {
        put("closed_time", new JSONObject().put("value", String.valueOf(closedTime)));
    }

    public JSONArray getAsset() {
        return getList("assets");
    }

    public JSONArray getServices() {
        return getList("services");
    }

    public JSONArray getCI() {
        return getList("configuration_items");
    }

    /** The tasks of the problem's template chosen for it (their template task ids). */
    public JSONArray getProblemTemplateTaskIds() {
        return getList("problem_template_tasks");
    }
}
