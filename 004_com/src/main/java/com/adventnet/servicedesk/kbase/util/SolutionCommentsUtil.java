package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * A solution's comment with its status change: the solution takes the status, and its history
 * (SolutionHistory) keeps the operation, who made it, when, and the comment.
 */
public class SolutionCommentsUtil {

    private static class ObjectHolder {
        public static SolutionCommentsUtil instance = new SolutionCommentsUtil();
    }

    public static SolutionCommentsUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * A null status leaves the solution's status as it is. isNotificationRequired tells whether the comment
     * is meant for the solution's owners and approvers (kept with the history row, NOTIFY).
     */
    public void updateSolutionCommentsandStatus(Long solutionId, Long statusId, String comments, String operation, Boolean isNotificationRequired) throws Exception {
        if (statusId != null) {
            UpdateQuery query = new UpdateQueryImpl("Solution");
            query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
            query.setUpdateColumn("STATUSID", statusId);
            DataAccessUtil.getInstance().update(query);
        }
        if (comments == null && statusId == null) {
            return;
        }
        Row history = new Row("SolutionHistory");
        history.set("SOLUTIONID", solutionId);
        history.set("OPERATION", operation == null ? "Edited" : operation);
        history.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        history.set("OPERATIONTIME", System.currentTimeMillis());
        history.set("COMMENTS", comments);
        history.set("STATUSID", statusId);
        history.set("NOTIFY", Boolean.TRUE.equals(isNotificationRequired));
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(history);
        DataAccessUtil.getInstance().add(dobj);
    }
}
