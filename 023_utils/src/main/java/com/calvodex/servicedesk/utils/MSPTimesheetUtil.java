/*
 * Extends the general timesheet utility with two additions: a query that totals the current
 * technician's billable time within a start-time window, and extra task-account columns on the
 * technician view query. getTotalBillableTimeSpent builds the summing query and passes it to
 * getTimespent, which runs it and reads back the sum. A single lazily created instance is shared
 * through getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPTimesheetUtil extends TimesheetUtil
{

	private static Logger logger;
	private static MSPTimesheetUtil instance;

	static 
	{
		MSPTimesheetUtil.logger = Logger.getLogger(MSPTimesheetUtil.class.getName());
		MSPTimesheetUtil.instance = null;
	}

	/**
	 * Creates the instance on the first call, and every later call returns that same object.
	 */
	public static MSPTimesheetUtil getInstance()
	{
		if (MSPTimesheetUtil.instance == null)
		{
			MSPTimesheetUtil.instance = new MSPTimesheetUtil();
		}
		return MSPTimesheetUtil.instance;
	}

	/**
	 * Runs the query and keeps the value aliased "Timespent". If several rows come back, each row
	 * overwrites the map entry, so the last row wins. No rows or a null sum gives 0.
	 */
	public Long getTimespent(final SelectQuery query) throws Exception
	{
		Map timeSpentData=new HashMap();
		timeSpentData = (Map)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>()
				{
					@Override
					public Map transform(DataSet rs) throws SQLException 
					{	
						Map data = new HashMap();
						while(rs.next())
						{
							// The cast requires the driver to return this column as a Long.
							data.put("Timespent", (Long) rs.getValue("Timespent"));
						}
						return data;
					}
				});
		Long timespent = (Long)timeSpentData.get("Timespent");
		if(timespent==null)
		{
			return 0L;
		}
		return timespent;
	}
	
	public Long getTotalBillableTimeSpent(Long startTime,Long endTime) throws Exception{
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
        sq.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] { "CHARGEID" }, new String[] { "REQUESTCHARGEID"}, 2));
        // TS_STARTTIME is bounded on both sides by startTime and endTime, with the comparison
        // operators given as numeric codes.
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startTime, 4);
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endTime, 6));
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0));
        crit = crit.and(new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), Boolean.valueOf(true), 0));
        // The summation yields one aggregate value. Its alias must match the "Timespent" key that
        // getTimespent reads.
        Column timeSpent = new Column("ChargesTable", "TIMESPENT", "Timespent").summation();
        timeSpent.setColumnAlias("Timespent");
        sq.addSelectColumn(timeSpent);
        sq.setCriteria(crit);
		Long totalTime = null;
		// Any failure is logged and swallowed, so callers receive 0 rather than an exception.
		try {
			totalTime = getTimespent(sq);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occurred",e);
		}
		if(totalTime==null)
		{
			return 0L;
		}
		
		return totalTime;
		
	}
	
	@Override
	public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {

		// The join below relies on the parent query already containing TaskDetails.
		SelectQueryImpl sq = super.getSQLForTimesheetTechnicianView(startDate, endDate);
		sq.addJoin(new Join("TaskDetails", "TaskAccountMapping", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
		Column taskAccId = Column.getColumn("TaskAccountMapping", "TASKID", "Task AccountMappingId");
		sq.addSelectColumn(taskAccId);
		Column taskAccountId = Column.getColumn("TaskAccountMapping", "ACCOUNTID", "Task AccountId");
		sq.addSelectColumn(taskAccountId);
		ArrayList<Column> grpByColumns = new ArrayList<Column>();
		grpByColumns.add(taskAccId);
		grpByColumns.add(taskAccountId);
		// Both added columns are also grouped on, so each task/account pair forms its own group.
		sq.addGroupByColumns(grpByColumns);
		return sq;
	}
}
