/*
 * Rewrites encoded angle brackets in Notification.MESSAGEID in id windows, spread over scheduled
 * runs. executeTask suspends the task engine's transaction, then reads IS_MIGRATION_COMPLETED with
 * a default of "true", so a missing row counts as done. If it is not done, updateGlobalConfigRow
 * fills the shared maximumValue and minimumValue fields. It does this once from a native query, or
 * on later runs from the saved GlobalConfig values. invokeMessageidUpdate then walks down those
 * bounds and must run after them. Whatever the outcome, stopMIDMigrationSchedule suspends the
 * schedule and deletes the progress rows, and the suspended transaction is resumed in finally.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

	/**
	 * Turns "&lt;" and "&gt;" in Notification.MESSAGEID back into "<" and ">", 500 ids at a time
	 * from the highest id down. Progress is kept in GlobalConfig so a later run continues where
	 * this one stopped.
	 */
	public class UpdateMIDTask implements Task {
	
		Logger logger = Logger.getLogger(UpdateMIDTask.class.getName());
		
		/**
		 * Upper id of the next window; invokeMessageidUpdate lowers it after each batch and saves
		 * it as progress.
		 */
		private Long maximumValue;
		private Long minimumValue = null;
		
		public void executeTask(TaskContext taskContext) {
			Transaction txn = null;
			logger.log(Level.INFO, "Executing MIDMigrationTask in Thread-1 : {0}", new Object[]{Thread.currentThread().getName()});
			try{
				// The updates run outside the engine's default transaction, which is resumed in
				// finally even when the migration throws.
				txn = ResourcesUtil.getInstance().getUserTransaction().suspend();
				//Read the message id complete status from globalconfig table.
				boolean isMigrationCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_MIGRATION_COMPLETED", "MESSAGEID_MIGRATION", "true"));
				logger.log(Level.INFO, "Value obtained for messageid migration is::"+isMigrationCompleted);
				if(!isMigrationCompleted){
					//If return false migration for message id has to be done.
					isMigrationCompleted = updateGlobalConfigRow();
				}
				
				// Both branches stop the schedule; they differ only in whether the batch update
				// runs first.
				if(!isMigrationCompleted){
					logger.log(Level.INFO, "MESSAGEID Migration process is started.");
					//Call the batch update to perform messageid migration.
   				invokeMessageidUpdate();
					//Stop schedule
					stopMIDMigrationSchedule();
					logger.log(Level.INFO, "MESSAGEID Migration process is completed.");
				}
				else{
					//Stop schedule
					stopMIDMigrationSchedule();
					logger.log(Level.INFO, "MESSAGEID Migration process is completed.");
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try{
				if(txn != null){
					ResourcesUtil.getInstance().getUserTransaction().resume(txn);
					logger.log(Level.INFO,"WorkEngine's Default Transaction resumes.");    
				}
		    }
          catch(Exception ex){
           ex.printStackTrace();
          }
		 }
		}

		public void stopTask() {
		}
		
		private boolean updateGlobalConfigRow() throws Exception{
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			// A stored maxValue of "-1" means the bounds have not yet been computed.
			if("-1".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("maxValue", "NotificationID"))){
				try{
					conn = RelationalAPI.getInstance().getConnection();
					stmt = conn.createStatement();
					String query = "select max(notificationid), min(notificationid) from notification where messageid like '%&lt;%' or messageid like '%&gt;%';";
					rs = stmt.executeQuery(query);
					// The aggregate query yields one row, whose columns are null when no MESSAGEID
					// contains an encoded bracket.
					while(rs != null && rs.next()){
						String maxString = rs.getString(1);
						String minString = rs.getString(2);
						maximumValue = maxString != null ? Long.valueOf(maxString) : null;
						minimumValue = minString != null ? Long.valueOf(minString) : null;
					}
					logger.log(Level.INFO, "Maximum value obtained from native query is ::"+maximumValue+" and minimum value obtained from native query is ::"+minimumValue);
					// No matching rows means nothing to migrate, so true is returned and the
					// caller skips the batch update.
					if(maximumValue == null || minimumValue == null)
						return true;
					else{
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("maxValue", "NotificationID", String.valueOf(maximumValue));
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("minValue", "NotificationID", String.valueOf(minimumValue));
						return false;
					}
				}catch(Exception ex){
					logger.log(Level.INFO, "Exception while trying to update the globalconfig value");
					ex.printStackTrace();
				}finally{
					DBUtilities.closeQuietly(rs);
					DBUtilities.closeQuietly(stmt);
					DBUtilities.closeQuietly(conn);
				}
			}
			// When the bounds are already stored, the run resumes from the last saved maxValue
			// rather than re-querying.
			maximumValue = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("maxValue", "NotificationID"));
			minimumValue = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("minValue", "NotificationID"));
			logger.log(Level.INFO, "Maximum value ::"+maximumValue+" Minimum value::"+minimumValue);
			return false;
		}
		
		private void invokeMessageidUpdate(){
			Long min = 0l;
			boolean isFinished = false;
			// Windows are 500 ids wide. With max 1200 and min 100, the first window's lower id is
			// 700 and the next max is 699. The second window's lower id is 199 and the next max is
			// 198. Then 198-500 is not above 100, so the last window takes min 100 and sets
			// isFinished.
			while(!isFinished){
				try{
					UpdateQuery uquery = new UpdateQueryImpl("Notification");
					//Entity is the table where you have to do the updation.
					Criteria cri = new Criteria(new Column("Notification","MESSAGEID"), "&lt;", 10, false);
					cri = cri.or(new Criteria(new Column("Notification","MESSAGEID"),
					        "&gt;", 11,false));
					// The id window is ANDed with the MESSAGEID text criteria below, so each
					// UPDATE only touches rows inside the current window.
					Criteria cri1 = new Criteria(new Column("Notification", "NOTIFICATIONID"), maximumValue, 6);
					if(maximumValue-500 > minimumValue){
						min = maximumValue-500;
					}else{
						min = minimumValue;
						isFinished = true;
					}
					cri1 = cri1.and(new Criteria(new Column("Notification","NOTIFICATIONID"), min, 4));
					
					// The REPLACE calls are nested, inner for "&lt;" and outer for "&gt;", so a
					// single UPDATE fixes both kinds of text in one pass.
					Column columnObj = Column.createFunction("REPLACE",new Object[]{new Column("Notification","MESSAGEID"),"&lt;", "<"});
					columnObj = Column.createFunction("REPLACE",new Object[]{columnObj,"&gt;", ">"});
					columnObj.setType(1);
					uquery.setUpdateColumn("MESSAGEID", columnObj);
					cri = cri.and(cri1);
					uquery.setCriteria(cri);
					// A failed batch is only logged; the loop still advances maximumValue, so that
					// window is not retried.
					try{
						ResourcesUtil.getInstance().update(uquery);
					}catch(Exception ex){
						logger.log(Level.INFO, "Exception while trying to update notification rows having notificationid between ::"+maximumValue+" and"+min);
						ex.printStackTrace();
					}
					// After every batch the progress goes to GlobalConfig, so a stopped run
					// restarts just below the last processed window.
					maximumValue = min-1;
					updateMaxValue(isFinished, maximumValue);
				}catch(Exception ex){
					logger.log(Level.INFO, "Exception occured while updating the messageID in notification table with starting row:::"+maximumValue);
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * On the final batch only the completion flag is written; otherwise the next upper bound
		 * is saved as maxValue.
		 */
		private void updateMaxValue(boolean isFinished, Long nextMax){
			try{
				logger.log(Level.INFO,"Going to update the nextMax value as::"+nextMax+" with isFinished::"+isFinished);
				if(isFinished){
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_MIGRATION_COMPLETED", "MESSAGEID_MIGRATION", "true");
				}else{
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("maxValue", "NotificationID", String.valueOf(nextMax));
				}
			}catch(Exception ex){
				logger.log(Level.INFO, "Exception while trying to update nextMax value in globalconfig table");
				ex.printStackTrace();
			}
		}
		
		private void stopMIDMigrationSchedule() throws Exception{
			AdminUtil.getInstance().suspendTask("MIDMigrationTemplate");
			
			//Delete the globalconfig rows for messageid migration.
			String[] category = {"MESSAGEID_MIGRATION", "NotificationID"};
			// Deleting both categories removes the progress bounds and the completion flag. Later
			// reads of IS_MIGRATION_COMPLETED then fall back to the default "true".
			Criteria cri = new Criteria(new Column("GlobalConfig","CATEGORY"), category, 8);
			ResourcesUtil.getInstance().delete(cri);
			
			// Update Task_Input table to suspend the MIDMigrationSchedule
			Long scheduleId = getScheduleID("MIDMigrationSchedule");
			// If no schedule with that name exists, Task_Input is left unchanged.
			if(scheduleId != null){
				UpdateQuery uQuery = new UpdateQueryImpl("Task_Input");
				uQuery.setCriteria(new Criteria(new Column("Task_Input","SCHEDULE_ID"),scheduleId,0));
				uQuery.setUpdateColumn("ADMIN_STATUS",new Integer(4));
				ResourcesUtil.getInstance().update(uQuery);
			}
			logger.log(Level.INFO,"Operational Status of the MIDMigrationSchedule has been changed");
		}
		
		/**
		 * Returns the SCHEDULE_ID of the Schedule row named scheduleName, or null when no such row
		 * exists.
		 */
		private Long getScheduleID(String scheduleName) throws Exception{
			Long scheduleId = null;
			DataObject dObject = ResourcesUtil.getInstance().get("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_NAME"),scheduleName, 0));
			if(dObject.containsTable("Schedule")){
				scheduleId = (Long) dObject.getRow("Schedule").get("SCHEDULE_ID");
			}
			return scheduleId;
		}
	}
