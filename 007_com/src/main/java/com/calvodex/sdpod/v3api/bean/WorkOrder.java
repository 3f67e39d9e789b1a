package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request (work order) as the v3 API gives it, the bean that a request's job hands on; its value and reference
 * accessors are those that the editions' request beans (SCPWorkOrder) call, as the other beans hold them.
 * The request's fields (entity "request") are named as WorkOrderConstants names them: references are {"id": …}
 * objects, times {"value": millis} objects, the lengths of time (time_elapsed, onhold_time, …) millis, the
 * resolution a {"content", "submitted_by", "submitted_on", "resolution_attachments"} object and the additional
 * fields the udf_fields object.
 */
public class WorkOrder extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(WorkOrder.class.getName());

    public void setValue(String attributeName, Object value) {
        put(attributeName, value);
    }

    protected Boolean getBooleanValue(String attributeName) {
        return this.optBoolean(attributeName);
    }

    /** The id of the record the field refers to; an id of 0 is no reference (null). */
    public Long getReferEntityID(String attributeName) {
        JSONObject ref = optJSONObject(attributeName);
        if (ref == null) {
            return null;
        }
        Long id = ref.optLong("id");
        return Long.valueOf(0).equals(id) ? null : id;
    }

    /** Refers the field to the entity's record of the id (JSON null for none); a failure is logged and the field kept. */
    protected void setReferEntityID(String attributeName, String entity, Long id) {
        if (id == null) {
            put(attributeName, NULL);
        } else {
            try {
                put(attributeName, toReference(entity, id));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /** The entity's record of the id, as a reference holds it; a plain {"id": …} where no entity definition names it. */
    public static JSONObject toReference(String entity, Long id) throws Exception {
        return Entity.getByName(entity) != null ? EntityBeanUtil.getTempObject(entity, id) : new JSONObject().put("id", String.valueOf(id));
    }

    /** A length of time or a count, held as the text of its number as merge gives it; null for none. */
    private Long getLongValue(String attributeName) {
        Object value = opt(attributeName);
        return value == null || NULL.equals(value) || "".equals(value) ? null : Long.valueOf(value.toString());
    }

    private void setLongValue(String attributeName, Long value) {
        setValue(attributeName, value == null ? null : String.valueOf(value));
    }

    private String getStringValue(String attributeName) {
        return isNull(attributeName) ? null : optString(attributeName);
    }

    /** The resolution object, made when the request has none yet. */
    private JSONObject resolutionForUpdate() {
        JSONObject resolution = optJSONObject("resolution");
        if (resolution == null) {
            resolution = new JSONObject();
            setValue("resolution", resolution);
        }
        return resolution;
    }

    public Long getWorkOrderID() {
        return getId();
    }

    public void setWorkOrderID(Long workOrderID) {
        setId(workOrderID);
    }

    public String getSubject() {
        return getStringValue("subject");
    }

    public void setSubject(String subject) {
        setValue("subject", subject);
    }

    public String getDescription() {
        return getStringValue("description");
    }

    public void setDescription(String description) {
        setValue("description", description);
    }

    public Long getRequesterID() {
        return getReferEntityID("requester");
    }

    public void setRequesterID(Long requesterID) {
        setReferEntityID("requester", "user", requesterID);
    }

    /** The user the request was raised on behalf of. */
    public Long getOBOUserId() {
        return getReferEntityID("on_behalf_of");
    }

    public void setDepartmentID(Long departmentID) {
        setReferEntityID("department", "department", departmentID);
    }

    public Long getTechnicianID() {
        return getReferEntityID("technician");
    }

    public void setTechnicianID(Long technicianID) {
        setReferEntityID("technician", "technician", technicianID);
    }

    public Long getGroupID() {
        return getReferEntityID("group");
    }

    /** The customer account's contract that the request is billed to (the editions' "accountcontract"). */
    public Long getAccountcontractID() {
        return getReferEntityID("accountcontract");
    }

    public void setAccountcontractID(Long accountcontractID) {
        setReferEntityID("accountcontract", "accountcontract", accountcontractID);
    }

    /** Whether the request is billed to its account (the editions' "is_billable"). */
    public boolean getIsBillableRequest() {
        return getBooleanValue("is_billable");
    }

    public void setIsBillableRequest(boolean billable) {
        setValue("is_billable", billable);
    }

    public void setGroupID(Long groupID) {
        setReferEntityID("group", "support_group", groupID);
    }

    public Long getSiteID() {
        return getReferEntityID("site");
    }

    public void setSiteID(Long siteID) {
        setReferEntityID("site", "site", siteID);
    }

    public Long getStatusID() {
        return getReferEntityID("status");
    }

    public void setStatusID(Long statusID) {
        setReferEntityID("status", "status", statusID);
    }

    public Long getCategoryID() {
        return getReferEntityID("category");
    }

    public void setCategoryID(Long categoryID) {
        setReferEntityID("category", "category", categoryID);
    }

    public Long getTemplateID() {
        return getReferEntityID("template");
    }

    public void setTemplateID(Long templateID) {
        setReferEntityID("template", "request_template", templateID);
    }

    public Long getServiceCategoryID() {
        return getReferEntityID("service_category");
    }

    public void setServiceCategoryID(Long serviceCategoryID) {
        setReferEntityID("service_category", "service_category", serviceCategoryID);
    }

    public Long getSLAId() {
        return getReferEntityID("sla");
    }

    public Long getServiceSLAId() {
        return getReferEntityID("service_sla");
    }

    public void setServiceSLAId(Long serviceSLAId) {
        setReferEntityID("service_sla", "sla", serviceSLAId);
    }

    /** The approval status of the request (an approval_status record), null when none was asked for. */
    public Long getApprovalStatus() {
        return getReferEntityID("approval_status");
    }

    /** The workflow (flow_builder) that the request runs through. */
    public Long getFlowID() {
        return getReferEntityID("workflow");
    }

    /** The user filling in the service request's form. */
    public Long getEditorID() {
        return getReferEntityID("editor");
    }

    /** The run of the workflow (flow_instance) that the request is in. */
    public Long getFlowInstanceID() {
        return getReferEntityID("flow_instance");
    }

    /** The editor's editing state (WorkOrderAPIUtil.EDITOR_EDITING_STATUS's value), null for none. */
    public Integer getEditingStatus() {
        return isNull("editing_status") ? null : Integer.valueOf(get("editing_status").toString());
    }

    public void setEditingStatus(int editingStatus) {
        setValue("editing_status", editingStatus);
    }

    public boolean getIsEditingCompleted() {
        return getBooleanValue("is_editing_completed");
    }

    public void setIsEditingCompleted(boolean isEditingCompleted) {
        setValue("is_editing_completed", isEditingCompleted);
    }

    public boolean getIsServiceRequest() {
        return getBooleanValue("is_service_request");
    }

    public void setIsServiceRequest(boolean isServiceRequest) {
        setValue("is_service_request", isServiceRequest);
    }

    public void setIsRead(boolean isRead) {
        setValue("is_read", isRead);
    }

    public boolean getIsCancelRequested() {
        return getBooleanValue("cancel_requested");
    }

    public Long getCancelRequestedTime() {
        return getDateTimeValue("cancel_requested_time");
    }

    public void setCancelRequestedTime(long cancelRequestedTime) {
        setDateTimeValue("cancel_requested_time", cancelRequestedTime);
    }

    public Boolean getHasDependency() {
        return getBooleanValue("has_dependency");
    }

    public Long getCreatedTime() {
        return getDateTimeValue("created_time");
    }

    public void setCreatedTime(Long createdTime) {
        setDateTimeValue("created_time", createdTime);
    }

    public Long getLastUpdatedTime() {
        return getDateTimeValue("last_updated_time");
    }

    public void setAssignedTime(Long assignedTime) {
        setDateTimeValue("assigned_time", assignedTime);
    }

    public Long getRespondedTime() {
        return getDateTimeValue("responded_time");
    }

    public void setRespondedTime(Long respondedTime) {
        setDateTimeValue("responded_time", respondedTime);
    }

    public Long getResolvedTime() {
        return getDateTimeValue("resolved_time");
    }

    public void setResolvedTime(Long resolvedTime) {
        setDateTimeValue("resolved_time", resolvedTime);
    }

    public Long getCompletedTime() {
        return getDateTimeValue("completed_time");
    }

    public void setCompletedTime(Long completedTime) {
        setDateTimeValue("completed_time", completedTime);
    }

    public Long getDueByTime() {
        return getDateTimeValue("due_by_time");
    }

    public void setDueByTime(Long dueByTime) {
        setDateTimeValue("due_by_time", dueByTime);
    }

    public Long getFRDueByTime() {
        return getDateTimeValue("first_response_due_by_time");
    }

    public void setFRDueByTime(Long frDueByTime) {
        setDateTimeValue("first_response_due_by_time", frDueByTime);
    }

    public Long getOLADueTime() {
        return getDateTimeValue("ola_due_by_time");
    }

    public void setOLADueTime(Long olaDueTime) {
        setDateTimeValue("ola_due_by_time", olaDueTime);
    }

    /** The time spent on the request in millis (time_elapsed). */
    public Long getTimeSpentOnReq() {
        return getLongValue("time_elapsed");
    }

    public void setTimeSpentOnReq(Long timeSpentOnReq) {
        setLongValue("time_elapsed", timeSpentOnReq);
    }

    public Long getOnHoldTime() {
        return getLongValue("onhold_time");
    }

    public void setOnHoldTime(Long onHoldTime) {
        setLongValue("onhold_time", onHoldTime);
    }

    public Long getTotalUnassignedTime() {
        return getLongValue("total_unassigned_time");
    }

    public void setTotalUnassignedTime(Long totalUnassignedTime) {
        setLongValue("total_unassigned_time", totalUnassignedTime);
    }

    public Long getAgeAfterViolation() {
        return getLongValue("age_after_violation");
    }

    public void setAgeAfterViolation(Long ageAfterViolation) {
        setLongValue("age_after_violation", ageAfterViolation);
    }

    public Long getAgeAfterSLAResponseViolation() {
        return getLongValue("age_after_sla_response_violation");
    }

    public void setAgeAfterSLAResponseViolation(Long ageAfterSLAResponseViolation) {
        setLongValue("age_after_sla_response_violation", ageAfterSLAResponseViolation);
    }

    public Long getResponseTimeElapsed() {
        return getLongValue("response_time_elapsed");
    }

    public void setResponseTimeElapsed(Long responseTimeElapsed) {
        setLongValue("response_time_elapsed", responseTimeElapsed);
    }

    /** The resolution's text (the content of the resolution object), null for none. */
    public String getResolution() {
        JSONObject resolution = optJSONObject("resolution");
        return resolution == null || resolution.isNull("content") ? null : resolution.optString("content");
    }

    public void setResolutionContent(String content) {
        resolutionForUpdate().put("content", content);
    }

    public void setResolutionSubmittedBy(Long userID) {
        try {
            resolutionForUpdate().put("submitted_by", userID == null ? NULL : toReference("user", userID));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    }

    public void setResolutionSubmittedOn(long submittedOn) {
        resolutionForUpdate().put("submitted_on", new JSONObject().put("value", String.valueOf(submittedOn)));
    }

    public JSONArray getResolutionAttachments() {
        JSONObject resolution = optJSONObject("resolution");
        return resolution == null ? null : resolution.optJSONArray("resolution_attachments");
    }

    public String getStatusChangeComments() {
        return getStringValue("status_change_comments");
    }

    public void setStatusChangeComments(String comments) {
        setValue("status_change_comments", comments);
    }

    public String getUpdateReason() {
        return getStringValue("update_reason");
    }

    public void setUpdateReason(String updateReason) {
        setValue("update_reason", updateReason);
    }

    public JSONArray getEmailIdsToNotify() {
        return optJSONArray("email_ids_to_notify");
    }

    /** The request's additional fields (udf_fields), null for none. */
    public JSONObject getUDFFieldSection() {
        return optJSONObject("udf_fields");
    }

    public void setUDFFieldSection(JSONObject udfFields) {
        setValue("udf_fields", udfFields);
    }

    /** The schedule that takes the request off hold: the status to change to and when. */
    public JSONObject getOnHoldScheduler() {
        return optJSONObject("onhold_scheduler");
    }

    public JSONArray getAssociatedSolutionIds() {
        return optJSONArray("associated_solution_ids");
    }

    public JSONArray getAssets() {
        return optJSONArray("assets");
    }

    public void setAssets(JSONArray assets) {
        setValue("assets", assets);
    }

    public JSONArray getConfItems() {
        return optJSONArray("configuration_items");
    }

    public void setConfItems(JSONArray configurationItems) {
        setValue("configuration_items", configurationItems);
    }

    /** The mail addresses of the request's conversation (email_to, email_cc, email_bcc); an empty list for none. */
    private JSONArray getAddresses(String attributeName) {
        JSONArray addresses = optJSONArray(attributeName);
        return addresses == null ? new JSONArray() : addresses;
    }

    public JSONArray getEmailTO() {
        return getAddresses("email_to");
    }

    public void setEmailTO(JSONArray emailTO) {
        setValue("email_to", emailTO);
    }

    public JSONArray getEmailCC() {
        return getAddresses("email_cc");
    }

    public void setEmailCC(JSONArray emailCC) {
        setValue("email_cc", emailCC);
    }

    public JSONArray getEmailBCC() {
        return getAddresses("email_bcc");
    }

    public void setEmailBCC(JSONArray emailBCC) {
        setValue("email_bcc", emailBCC);
    }

    public void setAttachments(JSONArray attachments) {
        setValue("attachments", attachments);
    }

    /** The record the request is copied from (copied_from: its module and id), whose attachments the add copies. */
    public void setCopiedFromModule(String module) {
        copiedFromForUpdate().put("module", module);
    }

    public void setCopiedFromModuleId(Long id) {
        copiedFromForUpdate().put("id", id == null ? NULL : String.valueOf(id));
    }

    private JSONObject copiedFromForUpdate() {
        JSONObject copiedFrom = optJSONObject("copied_from");
        if (copiedFrom == null) {
            copiedFrom = new JSONObject();
            setValue("copied_from", copiedFrom);
        }
        return copiedFrom;
    }

    /** The note that goes with an assignment (assign_comments), added to the request's notes on update. */
    public JSONObject getAssignComments() {
        return optJSONObject("assign_comments");
    }

    /** The note that goes with an update (note_comments), added to the request's notes. */
    public JSONObject getNoteComments() {
        return optJSONObject("note_comments");
    }
}
