package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * A solution's records: its status (SolutionStatus by name or by id), its rows (Solution with SolutionInfo and
 * Solution_Keywords), its hits, its openness to a non-login user and its pending approvers.
 */
public class SolutionDetailsUtil {

    private static class ObjectHolder {
        public static SolutionDetailsUtil instance = new SolutionDetailsUtil();
    }

    public static SolutionDetailsUtil getInstance() {
        return ObjectHolder.instance;
    }

    /** The id of the SolutionStatus of that name ("Approved", "UnApproved", "Rejected", "Expired"), or null. */
    public Long getSolutionStatusId(String statusName) throws Exception {
        Row row = DataAccessUtil.getInstance().get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), statusName, 0)).getFirstRow("SolutionStatus");
        return row == null ? null : (Long) row.get("STATUSID");
    }

    /** The status id of the solution, or null when there is no such solution. */
    public Long getSolutionStatusId(Long solutionId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0)).getFirstRow("Solution");
        return row == null ? null : (Long) row.get("STATUSID");
    }

    public String getSolutionStatusName(Long statusId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSID"), statusId, 0)).getFirstRow("SolutionStatus");
        return row == null ? null : (String) row.get("STATUSNAME");
    }

    /** Solution with its SolutionInfo and keywords, and its topic (KB_Topics) where it has one. */
    public SelectQuery getSolutionsSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 2));
        query.addJoin(new Join("Solution", "Solution_Keywords", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 1));
        query.addJoin(new Join("Solution", "KB_Topics", new String[]{"TOPICID"}, new String[]{"TOPICID"}, 1));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        query.addSelectColumn(Column.getColumn("Solution_Keywords", "*"));
        query.addSelectColumn(Column.getColumn("KB_Topics", "*"));
        return query;
    }

    /**
     * The popular solutions: the first count approved public solutions not in trash, by their hits
     * (SolutionInfo.NOOFHITS), ascending when asc, else the most viewed first.
     */
    public SelectQuery getPopularSolutionsSelectQuery(int count, boolean asc) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 2));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Solution", "STATUSID"), getSolutionStatusId("Approved"), 0)
                .and(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, 0))
                .and(new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0)));
        query.addSortColumn(new SortColumn(Column.getColumn("SolutionInfo", "NOOFHITS"), asc));
        query.setRange(new Range(1, count));
        return query;
    }

    /** The rows of the popular solutions (getPopularSolutionsSelectQuery); null when they can't be read. */
    public DataObject getPopularSolutions(int count, boolean asc) {
        try {
            return DataAccessUtil.getInstance().get(getPopularSolutionsSelectQuery(count, asc));
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(SolutionDetailsUtil.class.getName()).log(java.util.logging.Level.INFO, "Popular solutions not read", e);
            return null;
        }
    }

    /** The solution's rows (empty when there is no such solution). */
    public DataObject getSolutionDataObject(Long solutionId) throws Exception {
        SelectQuery query = getSolutionsSelectQuery();
        query.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0));
        return DataAccessUtil.getInstance().get(query);
    }

    /** One more view of the solution (SolutionInfo.NOOFHITS). */
    public void incrementHitCount(SolutionForm solForm) throws Exception {
        Long hits = solForm.getViewCount() == null ? 0L : solForm.getViewCount();
        UpdateQuery query = new UpdateQueryImpl("SolutionInfo");
        query.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solForm.getSolutionID(), 0));
        query.setUpdateColumn("NOOFHITS", hits + 1);
        DataAccessUtil.getInstance().update(query);
        solForm.setViewCount(hits + 1);
    }

    /** A non-login user reaches an approved public solution that is not in trash and is kept to no user group. */
    public boolean isSolutionAuthorizedForNonLogin(Long solutionId) throws Exception {
        DataObject dobj = getSolutionDataObject(solutionId);
        if (!dobj.containsTable("SolutionInfo")) {
            return false;
        }
        Row info = dobj.getFirstRow("SolutionInfo");
        return Boolean.TRUE.equals(info.get("ISPUBLIC")) && !Boolean.TRUE.equals(info.get("HAS_USER_GROUP")) && info.get("DELETEDTIME") == null
                && getSolutionStatusId("Approved") != null && getSolutionStatusId("Approved").equals(dobj.getFirstValue("Solution", "STATUSID"));
    }

    /** The approvers still to act on the solution are no longer asked (its status moved on without them). */
    public void deletePendingSolutionApprovers(Long solutionId) throws Exception {
        DeleteQuery query = new DeleteQueryImpl("SolutionApprover");
        query.setCriteria(new Criteria(Column.getColumn("SolutionApprover", "SOLUTIONID"), solutionId, 0)
                .and(new Criteria(Column.getColumn("SolutionApprover", "ACTIONTAKEN"), Boolean.FALSE, 0)));
        DataAccessUtil.getInstance().delete(query);
    }
}
