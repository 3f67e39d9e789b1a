/*
 * Repairs resources left with two ResourceStateHistory rows matching the same ENDTIME null
 * criterion, as a task engine job. executeTask calls handleDuplicateStateHistoryEntries.
 * Afterwards, whether or not that call failed, it clears the helpdesk thread-local and sets the
 * ASSET global config isMigrateStateHistoryData to true. For each affected resource, the helper
 * sets the thread-local helpdesk id and then does one of two things. It drops the first of the two
 * rows, or, when the current state's ownership rules disagree with whether an owner exists, it
 * closes both rows and moves the asset to In Store or In Use with a fresh history row.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrateStateHistoryTask implements Task {

	static Logger logger = Logger.getLogger(MigrateStateHistoryTask.class.getName());

	public void executeTask(TaskContext taskcontext)
			throws TaskExecutionException {
		logger.log(Level.INFO, "Executing MigrateStateHistoryTask in thread : {0}",
				new Object[] { Thread.currentThread().getName() });
		try {
			handleDuplicateStateHistoryEntries();
		} catch (Exception exp) {
			// Exceptions from the cleanup are logged here and not rethrown to the task engine.
			logger.log(Level.SEVERE, "Exception while modifying the corrupted asset state entries");
			exp.printStackTrace();
		}
		finally {
			logger.log(Level.INFO, "State history cleanup ends");
			// Cleared so the helpdesk id set per resource inside the loop does not stay on the
			// thread after the task.
			MDHThreadLocal.remove();
			try {
				// Written in the finally block, so the flag becomes true even when the cleanup
				// threw partway through.
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isMigrateStateHistoryData", "ASSET", "true");
			} catch (Exception e) {
				logger.log(Level.INFO,"Error while updating in globalconfig for MigrateStateHistoryTask "+e);
			}
		}
	}

	public void stopTask() throws TaskExecutionException {

	}
	
	/**
	 * Runs one grouped query to find candidate resources, then per resource reloads its history
	 * rows, checks there are exactly two, and either deletes one or rewrites state history and the
	 * resource's state; each change is persisted immediately through DataAccessUtil.
	 */
	private void handleDuplicateStateHistoryEntries() throws Exception
	{
		SelectQuery sq=new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
		// The selected value is the maximum RESOURCEID, but it is aliased and named
		// STATEHISTORYID, so the loop reads the resource id from the STATEHISTORYID key.
		Column col=Column.getColumn("ResourceStateHistory", "RESOURCEID").maximum();
		col.setColumnAlias("STATEHISTORYID");
		col.setColumnName("STATEHISTORYID");
		col.setTableAlias("ResourceStateHistory");
		sq.addSelectColumn(col);
		
		// Resources columns are selected as maxima so they can sit beside the grouped column; the
		// loop later looks up Resources rows by id in this same result to find each resource's
		// helpdesk.
		Column resCol=Column.getColumn("Resources", "RESOURCEID").maximum();
		resCol.setColumnAlias("RESOURCEID");
		resCol.setColumnName("RESOURCEID");
		resCol.setTableAlias("Resources");
		sq.addSelectColumn(resCol);
		
		Column resColumn=Column.getColumn("Resources", "HELPDESKID").maximum();
		resColumn.setColumnAlias("HELPDESKID");
		resColumn.setColumnName("HELPDESKID");
		resColumn.setTableAlias("Resources");
		sq.addSelectColumn(resColumn);
		
		sq.addJoin(new Join("ResourceStateHistory", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},2));
		
		Criteria cri=new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0);
		sq.setCriteria(cri);
		
		List list=new ArrayList(2);
		list.add(Column.getColumn("ResourceStateHistory", "RESOURCEID"));
		// Groups by resource with a condition on the count of STATEHISTORYID; the loop still
		// checks that exactly two rows match before changing anything.
		GroupByClause gbc=new GroupByClause(list,new Criteria(Column.getColumn("ResourceStateHistory", "STATEHISTORYID").count(),2, 4));
		sq.setGroupByClause(gbc);
		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// A null result or one without history rows means there is nothing to repair.
		if(dObj != null && dObj.containsTable("ResourceStateHistory")){
			Iterator it=dObj.getRows("ResourceStateHistory");
			
			while(it.hasNext())
			{
				Row row =(Row)it.next();
				Long resourceId=(Long)row.get("STATEHISTORYID");
				logger.log(Level.INFO, "Going  to modify the state history entries for resource ID : "+resourceId);
				
				// The helpdesk id is set before the per-resource queries and updates; when no
				// Resources row matches, the thread-local is cleared rather than keeping the
				// previous resource's helpdesk.
				Row resourceRow=dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0));
				if (resourceRow != null) {
					Long helpDeskId = (Long) resourceRow.get("HELPDESKID");
					MDHThreadLocal.setHelpdeskId(helpDeskId);
				} else {
					MDHThreadLocal.remove();
				}
				
				SelectQuery sql=new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
				sql.addSelectColumn(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"));
				sql.addSelectColumn(Column.getColumn("ResourceStateHistory", "RESOURCESTATEID"));
				sql.addSelectColumn(Column.getColumn("ResourceStateHistory", "PREVRESOURCESTATEID"));
				
				// Same ENDTIME criterion as the grouping query, narrowed to this one resource.
				Criteria crit=new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, 0);
				crit=crit.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
				sql.setCriteria(crit);
				
				DataObject stateObj=DataAccessUtil.getInstance().get(sql);
				logger.log(Level.INFO, "State object to be modified : "+stateObj);
				// Any other row count, such as one or three, leaves the resource untouched.
				if(stateObj.size("ResourceStateHistory")==2)
				{
					Iterator iter=stateObj.getRows("ResourceStateHistory");
					Row historyRow1=null;
					Row historyRow2=null;
					// With exactly two rows, the first lands in historyRow1 and the second in
					// historyRow2.
					while(iter.hasNext()){
						if(historyRow1==null){
							historyRow1=(Row)iter.next();
						}else{
							historyRow2=(Row)iter.next();
						}
					}
					
					// Exact duplicate case: the same current state and the same non-null previous
					// state, e.g. both rows are state 5 from state 3, so the first row is deleted
					// and the second kept. A null PREVRESOURCESTATEID on the first row sends the
					// pair to the else branch.
					if(((Long)historyRow1.get("RESOURCESTATEID")).equals((Long)historyRow2.get("RESOURCESTATEID")) && historyRow1.get("PREVRESOURCESTATEID")!=null && ((Long)historyRow1.get("PREVRESOURCESTATEID")).equals((Long)historyRow2.get("PREVRESOURCESTATEID"))){
							
						stateObj.deleteRow(historyRow1);
						DataAccessUtil.getInstance().update(stateObj);
						
					}else{
						// Loads the resource with its current state definition and any owner, so
						// the state's ownership rules can be checked against whether an owner row
						// exists.
						SelectQuery query=new SelectQueryImpl(Table.getTable("Resources"));
						query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
						query.addSelectColumn(Column.getColumn("Resources", "HELPDESKID"));
						query.addSelectColumn(Column.getColumn("ResourceState", "*"));
						query.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
						
						query.addJoin(new Join("Resources","ResourceOwner",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1));
						query.addJoin(new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},1));
						
						query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0));
						
						boolean stateMismatch=false;
						DataObject sqObj=DataAccessUtil.getInstance().get(query);
						Row stateRow=null;
						// If no ResourceState row came back, stateMismatch stays false and the
						// first history row is deleted below.
						if(sqObj.containsTable("ResourceState")){
							stateRow=sqObj.getFirstRow("ResourceState");
							boolean ownershipMandatory=(Boolean)stateRow.get("ISOWNERSHIPMANDATORY");
							boolean ownershipEnabled=(Boolean)stateRow.get("MAINTAINOWNERSHIP");
							// The state requires ownership but no owner exists: both rows get
							// ENDTIME now, a new row records the move from the current state to In
							// Store, and the resource itself is switched to In Store.
							if(ownershipMandatory && !sqObj.containsTable("ResourceOwner")){
								//Modify as in store asset
								stateMismatch=true;
								// Each System.currentTimeMillis call is separate, so the end and
								// start times can differ by a few milliseconds.
								historyRow1.set("ENDTIME", System.currentTimeMillis());
								historyRow2.set("ENDTIME", System.currentTimeMillis());
								
								Row resRow=sqObj.getFirstRow("Resources");
								
								
								Row resStateRow=new Row("ResourceStateHistory");
								resStateRow.set("RESOURCEID", resourceId);
								resStateRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
								resStateRow.set("PREVRESOURCESTATEID", (Long)stateRow.get("RESOURCESTATEID"));
								resStateRow.set("STARTTIME", System.currentTimeMillis());
								resStateRow.set("USERID", ServiceDeskUtil.getInstance().getSystemUser());
								
								stateObj.addRow(resStateRow);
								stateObj.updateRow(historyRow1);
								stateObj.updateRow(historyRow2);
								resRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Store"));
								sqObj.updateRow(resRow);
								// History changes are written before the resource row, as two
								// separate update calls.
								DataAccessUtil.getInstance().update(stateObj);
								DataAccessUtil.getInstance().update(sqObj);
								
								
							}else if(!ownershipEnabled && sqObj.containsTable("ResourceOwner")){
								//Mark as in use asset
								stateMismatch=true;
								// Reached when the state does not maintain ownership yet an owner
								// exists; the same close-and-append steps run with In Use as the
								// target state.
								historyRow1.set("ENDTIME", System.currentTimeMillis());
								historyRow2.set("ENDTIME", System.currentTimeMillis());
								
								Row resRow=sqObj.getFirstRow("Resources");
								
								
								Row resStateRow=new Row("ResourceStateHistory");
								resStateRow.set("RESOURCEID", resourceId);
								resStateRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Use"));
								resStateRow.set("PREVRESOURCESTATEID", (Long)stateRow.get("RESOURCESTATEID"));
								resStateRow.set("STARTTIME", System.currentTimeMillis());
								resStateRow.set("USERID", ServiceDeskUtil.getInstance().getSystemUser());
								
								stateObj.addRow(resStateRow);
								stateObj.updateRow(historyRow1);
								stateObj.updateRow(historyRow2);
								resRow.set("RESOURCESTATEID", CommonAssetUtil.getInstance().getAssetStateId("In Use"));
								sqObj.updateRow(resRow);
								DataAccessUtil.getInstance().update(stateObj);
								DataAccessUtil.getInstance().update(sqObj);
								
							}
						}
						// Covers both a consistent ownership check and a resource with no
						// ResourceState row; in either case only the first of the two rows is
						// removed.
						if(!stateMismatch){
							stateObj.deleteRow(historyRow1);
							DataAccessUtil.getInstance().update(stateObj);
						}
					}
				}
			}
			
		}
	}

}
