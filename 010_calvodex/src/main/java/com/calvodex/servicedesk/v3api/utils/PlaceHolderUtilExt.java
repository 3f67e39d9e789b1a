/*
 * Answers each placeholder by looking up ids in the service desk tables and shaping them for the
 * field that asks. List lookups gather the id of every matching row (ids) and map each through
 * toValue into a JSON array, while single lookups map one id. toValue alone decides the shape:
 * records of the field's referenced entity, or bare ids. Each lookup logs its failure and returns
 * null instead of throwing.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The service desk build's placeholder values (PlaceHolderUtil.getInstance loads it by name): the
 * support groups of the signed-in technician (Queue_Technician), the request statuses by their kind
 * (StatusDefinition: pending, pending with the timer running, completed, and the named ones) and the
 * approval statuses (ApprovalStatusDefinition). A field that refers to an entity gets its records,
 * any other use gets the ids.
 */
public class PlaceHolderUtilExt extends PlaceHolderUtil
{
    private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtilExt.class.getName());

    @Override
    public Object getGroupsForUser(Field field)
    {
        try {
            Long userId = SDPAPIUtil.getLoggedInUser();
            // The signed-in user's id is matched against TECHNICIANID, so each row is one group
            // the technician belongs to.
            DataObject groups = DBUtilities.getInstance().getRows("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, 0));
            return toValues(field, ids(groups, "Queue_Technician", "QUEUEID"));
        } catch (Exception e) {
            // A failure here, including one in finding the signed-in user, gives null rather than
            // an empty array.
            LOGGER.log(Level.SEVERE, "Exception while fetching the groups of the user", e);
            return null;
        }
    }

    @Override
    public Object getPendingStatuses(Field field)
    {
        return statuses(field, new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));
    }

    @Override
    public Object getAllTimerRunningStatuses(Field field)
    {
        // Running means pending and not stopping the clock, so a pending status with
        // STATUSSTOPCLOCK set is left out.
        return statuses(field, new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0)
                .and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0)));
    }

    @Override
    public Object getCompletedStatuses(Field field)
    {
        // Every status that is not pending counts as completed.
        return statuses(field, new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0));
    }

    @Override
    public Object getCancelledStatus(Field field) { return status(field, "Cancelled"); }

    @Override
    public Object getOpenStatus(Field field) { return status(field, "Open"); }

    @Override
    public Object getOnholdStatus(Field field) { return status(field, "Onhold"); }

    @Override
    public Object getClosedStatus(Field field) { return status(field, "Closed"); }

    @Override
    public Object getApprovedStatus(Field field) { return approvalStatus(field, "Approved"); }

    @Override
    public Object getPendingApprovalStatus(Field field) { return approvalStatus(field, "Pending Approval"); }

    /**
     * The rejected placeholder resolves to the approval status named "Denied".
     */
    @Override
    public Object getRejectedStatus(Field field) { return approvalStatus(field, "Denied"); }

    /** The statuses that meet the criteria, as records of the field's entity (or their ids). */
    private Object statuses(Field field, Criteria criteria)
    {
        try {
            DataObject statuses = DBUtilities.getInstance().getRows("StatusDefinition", criteria);
            return toValues(field, ids(statuses, "StatusDefinition", "STATUSID"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching statuses", e);
            return null;
        }
    }

    /** The status of the internal name; null when there is none. */
    private Object status(Field field, String internalName)
    {
        try {
            // The STATUSID of a matching row, or null when no status has that internal name;
            // toValue then passes the null on.
            Long id = (Long) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, 0), "STATUSID");
            return toValue(field, id);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the status " + internalName, e);
            return null;
        }
    }

    private Object approvalStatus(Field field, String name)
    {
        try {
            // The approval status id is found by its name.
            return toValue(field, MultiLevelApprovalUtil.getApprStatusId(name));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the approval status " + name, e);
            return null;
        }
    }

    private static List<Long> ids(DataObject dataObject, String table, String column) throws Exception
    {
        List<Long> ids = new ArrayList<>();
        // With no rows matched the table may be absent, so the list stays empty and toValues
        // returns an empty array.
        if (dataObject.containsTable(table)) {
            Iterator<?> rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                // The column's values are taken as Long; each row adds one id, in the data
                // object's order.
                ids.add((Long) ((Row) rows.next()).get(column));
            }
        }
        return ids;
    }

    private static Object toValues(Field field, List<Long> ids) throws Exception
    {
        JSONArray values = new JSONArray();
        for (Long id : ids) {
            values.put(toValue(field, id));
        }
        return values;
    }

    private static Object toValue(Field field, Long id) throws Exception
    {
        Entity refEntity = field == null ? null : field.getRefEntity();
        // A null id stays null. Without a field, or for a field with no referenced entity, the
        // bare id is returned: id 2 gives 2. For a field that refers to an entity, id 2 gives that
        // entity's temp record for 2.
        return id == null || refEntity == null ? id : EntityBeanUtil.getTempObject(refEntity, id);
    }
}
