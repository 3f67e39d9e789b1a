package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The user groups (UserGroups) a user is in (UserGroupMembers), and the records kept to user groups: a
 * solution's groups (SolutionUGMapping, with SolutionInfo.HAS_USER_GROUP).
 */
public class UserGroupUtil {

    private static class ObjectHolder {
        public static UserGroupUtil instance = new UserGroupUtil();
    }

    public static UserGroupUtil getInstance() {
        return ObjectHolder.instance;
    }

    /** The user group's name; null for no such group. */
    public String getUserGroupName(Long userGroupId) throws Exception {
        return (String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), userGroupId, 0), "NAME");
    }

    /** The ids of the user's groups (empty for no user). */
    public ArrayList getUserGroupsForUser(Long userId) throws Exception {
        ArrayList groups = new ArrayList();
        if (userId == null) {
            return groups;
        }
        DataObject dobj = DataAccessUtil.getInstance().get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, 0));
        for (Iterator it = dobj.getRows("UserGroupMembers"); it.hasNext();) {
            groups.add(((Row) it.next()).get("USERGROUPID"));
        }
        return groups;
    }

    public ArrayList getUserGroupsForParticularUser(Long userId) throws Exception {
        return getUserGroupsForUser(userId);
    }

    public ArrayList getUserGroupsForLoggedInUser() throws Exception {
        return getUserGroupsForUser(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * The record's user groups after an "add" (the groups given join it) or an "edit" (the groups given
     * replace its own). The record's first row of the module's table holds its id: a "Solution".
     */
    public void handleUserGroups(DataObject recordDO, String[] userGroupIds, String operation, String module) throws Exception {
        if (!"Solution".equals(module)) {
            return;
        }
        Object solutionId = recordDO.getFirstValue("Solution", "SOLUTIONID");
        if ("edit".equals(operation)) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solutionId, 0));
        }
        DataObject mappings = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; userGroupIds != null && i < userGroupIds.length; i++) {
            Row row = new Row("SolutionUGMapping");
            row.set("SOLUTIONID", solutionId);
            row.set("USERGROUPID", Long.valueOf(userGroupIds[i]));
            mappings.addRow(row);
        }
        if (!mappings.isEmpty()) {
            DataAccessUtil.getInstance().add(mappings);
        }
        DataObject info = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solutionId, 0));
        if (info.containsTable("SolutionInfo")) {
            boolean hasGroups = !DataAccessUtil.getInstance().get("SolutionUGMapping", new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), solutionId, 0)).isEmpty();
            info.set("SolutionInfo", "HAS_USER_GROUP", hasGroups);
            DataAccessUtil.getInstance().update(info);
        }
    }
}
