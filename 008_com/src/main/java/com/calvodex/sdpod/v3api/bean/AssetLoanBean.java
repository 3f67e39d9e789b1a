/*
 * Wraps an asset loan record held as JSON and reads and writes its keys directly. Department and
 * site references are written as temporary objects built by EntityBeanUtil, and they are read back
 * as JSON objects whose id getIDForRefEntity extracts. Start, end and extended times are read as
 * numbers through the inherited getDateTimeValue.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanBean  extends EntityBeanObject{
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(AssetLoanBean.class.getName());

    public void setDepartment(Long deptID) {

        if (deptID == null) {
            put("department", JSONObject.NULL);
        }
        // A failure while building the reference object is logged at SEVERE and swallowed, so the
        // caller gets no signal and the key keeps whatever it held before.
        try {
            put("department", EntityBeanUtil.getTempObject("department", deptID));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }

    }

    public void setSite(Long siteID) {

        if (siteID == null) {
            put("site", JSONObject.NULL);
        }
        try {
            put("site", EntityBeanUtil.getTempObject("site", siteID));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }

    }

    public void setComments(String comments) {
        put("comments", comments);
    }
    public void setExtendedTo(JSONObject extended_to) {
        put("extended_to", extended_to);
    }

    public JSONArray getLoanedAssets() {
        return optJSONArray("loaned_assets");
    }

    public JSONObject getLoanedToUser() {
        return optJSONObject("loaned_to");
    }

    public JSONObject getDepartment() {
        return optJSONObject("department");
    }

    /**
     * Declared as Object, but optJSONObject yields a JSONObject or null, which getSiteID passes on
     * to getIDForRefEntity.
     */
    public Object getSite() {
        return optJSONObject("site");
    }

    public JSONObject getLoanStart() throws Exception {
        return optJSONObject("start_time");
    }

    public JSONObject getLoanEnd() throws Exception {
        return optJSONObject("end_time");
    }

    public JSONObject getExtendedTo() throws Exception {
        return optJSONObject("extended_to");
    }

    public Long getUserID() {
        return getIDForRefEntity(getLoanedToUser());
    }

    public Long getDepartmentID() {
        return getIDForRefEntity(getDepartment());
    }

    public Long getSiteID() {

        return getIDForRefEntity(getSite());
    }

    public Long getLoanStartDateValue() {
        return getDateTimeValue("start_time");
    }

    public Long getLoanEndDateValue() {

        return getDateTimeValue("end_time");

    }

    public Long getExtendedToValue() {

        return getDateTimeValue("extended_to");

    }

    /**
     * Expects a JSONObject, otherwise the cast throws ClassCastException; a reference that has no
     * id yields 0, not null, because optLong defaults to 0.
     */
    public Long getIDForRefEntity(Object bean) {
        if (null == bean) {
            return null;
        }

        return ((JSONObject) bean).optLong("id");

    }

    public String getComments() {
        String comments = optString("comments");
        // An absent key and the text "null" both come back as an empty string, so callers get
        // neither null nor that literal.
        if (comments == null || "null".equals(comments)) {
            comments = "";
        }
        return comments;
    }

    public void setStatus(String status) {
        put("status",status);
    }
    public String getStatus() {
        return optString("status");
    }

    public void setCustomId(Long custom_id) {
        put("custom_id",custom_id);
    }

    public Long getCustomId() {
        // An absent custom_id reads as 0 through optLong rather than as null.
        return optLong("custom_id");
    }

}
