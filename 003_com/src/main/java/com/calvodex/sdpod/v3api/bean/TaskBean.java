package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A task (of a request, project, milestone or a general one) as the v3 API gives it: the bean that the task's
 * handler and TaskUtil read. Times are {"value": millis} objects, the effort an {"days", "hours", "minutes"} object
 * and estimated_effort_ms its length in millis; the task's parent is named by associated_entity and referred to
 * under that name. The getters named by TaskUtil's closing rules (get + the rule's name) are read by reflection.
 */
public class TaskBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(TaskBean.class.getName());

    /** The id of the record the field refers to; an id of 0 is no reference (null). */
    public Long getReferEntityID(String attributeName) {
        JSONObject ref = optJSONObject(attributeName);
        if (ref == null || ref.isNull("id")) {
            return null;
        }
        long id = Long.parseLong(ref.get("id").toString());
        return id == 0L ? null : id;
    }

    /** Refers the field to the entity's record of the id (JSON null for none); a failure is logged and the field kept. */
    private void setReferEntityID(String attributeName, String entity, Long id) {
        if (id == null) {
            put(attributeName, NULL);
            return;
        }
        try {
            put(attributeName, EntityBeanUtil.getTempObject(entity, id));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    }

    private Long getTimeValue(String attributeName) {
        JSONObject time = optJSONObject(attributeName);
        return time == null || time.isNull("value") ? null : Long.valueOf(time.get("value").toString());
    }

    private Long getEffortPart(String part) {
        JSONObject effort = optJSONObject("estimated_effort");
        return effort == null || effort.isNull(part) ? null : Long.valueOf(effort.get(part).toString());
    }

    public Long getTaskID() {
        return getId();
    }

    public Long getSiteId() {
        return getReferEntityID("site");
    }

    public Long getGroupId() {
        return getReferEntityID("group");
    }

    /** Sets the group under the key given (group, or marked_group for a marked task). */
    public void setGroupId(Long groupId, String groupKeyName) {
        setReferEntityID(groupKeyName, "support_group", groupId);
    }

    public Long getOwnerId() {
        return getReferEntityID("owner");
    }

    /** Sets the owner under the key given (owner, or marked_owner for a marked task). */
    public void setOwnerId(Long ownerId, String ownerKeyName) {
        setReferEntityID(ownerKeyName, "technician", ownerId);
    }

    public JSONObject getOwner() {
        return optJSONObject("owner");
    }

    public JSONObject getGroup() {
        return optJSONObject("group");
    }

    public Long getStatusId() {
        return getReferEntityID("status");
    }

    public Long getPriorityId() {
        return getReferEntityID("priority");
    }

    public Long getTaskTypeId() {
        return getReferEntityID("type");
    }

    public Long getScheduledStartTime() {
        return getTimeValue("scheduled_start_time");
    }

    public Long getScheduledEndTime() {
        return getTimeValue("scheduled_end_time");
    }

    public Long getActualStartTime() {
        return getTimeValue("actual_start_time");
    }

    public Long getActualEndTime() {
        return getTimeValue("actual_end_time");
    }

    public Long getEstimatedDays() {
        return getEffortPart("days");
    }

    public Long getEstimatedHours() {
        return getEffortPart("hours");
    }

    public Long getEstimatedMinutes() {
        return getEffortPart("minutes");
    }

    /** The effort in millis (estimated_effort_ms, worked out from the days, hours and minutes). */
    public Long getEstimatedEffort() {
        return isNull("estimated_effort_ms") ? null : Long.valueOf(get("estimated_effort_ms").toString());
    }

    /** The effort as given (its days, hours and minutes), null when none of them is set. */
    public JSONObject getEstimatedEffortValue() {
        JSONObject effort = optJSONObject("estimated_effort");
        return effort == null || (effort.optLong("days") == 0 && effort.optLong("hours") == 0 && effort.optLong("minutes") == 0) ? null : effort;
    }

    /** The reminder's lead before the scheduled start in millis; 0 for none. */
    public Long getRemindBefore() {
        return optLong("remind_before");
    }

    public Object getAdditionalCost() {
        return isNull("additional_cost") ? null : get("additional_cost");
    }

    public String getDescription() {
        return isNull("description") ? null : optString("description");
    }

    public boolean getHasComment() {
        return optBoolean("has_comments");
    }

    public boolean getHasWorklog() {
        return optBoolean("has_worklogs");
    }

    /** The kind of the task's parent: request, project, milestone, general (or a module's name). */
    public String getAssociatedEntityName() {
        return isNull("associated_entity") ? null : optString("associated_entity");
    }

    /** The id of the task's parent, referred to under the parent's kind. */
    public Long getAssociatedEntityId() {
        String associatedEntity = getAssociatedEntityName();
        return associatedEntity == null ? null : getReferEntityID(associatedEntity);
    }

    /** Whether the task is done: its percentage of completion has reached 100. */
    public boolean isCompleted() {
        return optLong("percentage_completion") >= 100L;
    }
}
