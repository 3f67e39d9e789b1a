package com.adventnet.servicedesk.cmdb.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON change-history feeds for configuration items and for users or departments from the
 * history tables and their detail rows.
 */
public class CMDBUtil
{
	private static Logger logger;
	
	/**
	 * Returns up to 15 history entries for the CI, or all of them for an API call, with operation
	 * times before the given time. The object is empty when nothing matches, and then holds no
	 * CIData or LastOperationTime. isAPICall must not be null, because it is unboxed.
	 */
	public JSONObject getCompletedCIHistory(Long operationTime, Long ciId, Boolean isAPICall) throws Exception 
	{
		JSONObject toReturn = new JSONObject();
		JSONArray jsnArray = new JSONArray();
		JSONObject jData;
		ArrayList<Long> operationTimes = new java.util.ArrayList<Long>();
		SelectQuery mainSql;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		// A null or zero time means start from the newest history.
		if (((operationTime == null) || (operationTime == 0L))) {
			operationTime = new Long(System.currentTimeMillis());
		} 
		
		// The first query picks only the operation times. That way the 15-row limit counts history
		// entries rather than joined detail rows. The second query then loads every detail row for
		// those times.
		SelectQuery subSql = new SelectQueryImpl(Table.getTable("CIHistory"));
		subSql.addSelectColumn(Column.getColumn("CIHistory", "HISTORYID"));
		subSql.addSelectColumn(Column.getColumn("CIHistory", "OPERATIONTIME"));
		Criteria cri = new Criteria(Column.getColumn("CIHistory", "CIID"), ciId, 0);
		cri = cri.and(new Criteria(Column.getColumn("CIHistory", "OPERATIONTIME"), operationTime, 7));
		subSql.setCriteria(cri);
		if (!isAPICall) {
			subSql.setRange(new Range(0, 15));
		}
		// The ascending flag is false, so the newest entry comes first.
		subSql.addSortColumn(new SortColumn(new Column("CIHistory", "OPERATIONTIME"), false));
		DataObject dObject = DataAccessUtil.getInstance().get(subSql);
		if ((dObject != null) && !dObject.isEmpty() && dObject.containsTable("CIHistory")) {
			Iterator itr = dObject.getRows("CIHistory");
			while (itr.hasNext()) {
				Row ciRow = (Row) itr.next();
				operationTimes.add((Long) ciRow.get("OPERATIONTIME"));
			}
		}
		mainSql = new SelectQueryImpl(Table.getTable("CIHistory"));
		mainSql.addSelectColumn(Column.getColumn("CIHistory", "*"));
		mainSql.addSelectColumn(Column.getColumn("CIHistoryDetails", "*"));
		String[] ciHistoryIds = {"HISTORYID"};
		Join ciHisJoin = new Join("CIHistory", "CIHistoryDetails", ciHistoryIds, ciHistoryIds, 1);
		mainSql.addJoin(ciHisJoin);
		Long[] times = operationTimes.toArray(new Long[operationTimes.size()]);
		Criteria mainCri = new Criteria(Column.getColumn("CIHistory", "OPERATIONTIME"), times, 8);
		mainCri = mainCri.and(new Criteria(Column.getColumn("CIHistory", "CIID"), ciId, 0));
		mainSql.setCriteria(mainCri);
		mainSql.addSortColumn(new SortColumn(new Column("CIHistory", "OPERATIONTIME"), false));
		DataObject dObj = DataAccessUtil.getInstance().get(mainSql);
		logger.log(Level.FINE,"CI History SelectQuery ==> "+RelationalAPI.getInstance().getSelectSQL(mainSql));
		if ((dObj != null) && !dObj.isEmpty() && dObj.containsTable("CIHistory")) {
			Iterator itr = dObj.getRows("CIHistory");
			// Numbers the data lines within one history entry. It is reset at the end of each
			// entry, so an entry with three detail rows gets the keys "0", "1" and "2".
			int count  = 0;
			while (itr.hasNext()) 
			{
				 jData = new JSONObject();
				 JSONObject jObj = new JSONObject();
				 JSONArray temp = new JSONArray();
				 Row ciRow = (Row) itr.next();
				 // After the loop this holds the last row read, which under the descending sort is
				 // the oldest time shown. It is returned as LastOperationTime so a caller can pass
				 // it back to get the next page.
				 operationTime = (Long) ciRow.get("OPERATIONTIME");
				 String field = null;
				 String operationName = null;
				 String current_value = null;
				 String previous_value = null;
				 Iterator itrtr = dObj.getRows("CIHistoryDetails", new Criteria(Column.getColumn("CIHistoryDetails", "HISTORYID"), (Long) ciRow.get("HISTORYID"), 0));
				 while (itrtr.hasNext()) 
				 {
					Row row = (Row) itrtr.next();
					String data = null;
			        Long operation = (Long) row.get("OPERATION");
			        // Operation 1 is reported as Added, 2 as Updated and 3 as Deleted. For any
			        // other code, data stays null and the diff repeats the values of the previous
			        // detail row.
			        if ((operation.longValue() == 1L)) {
			        data = (String) row.get("TABLENAME")+" "+bnd.getString("sdp.history.added")+" - "+(String) row.get("ADDITIONALINFO");
					// For these tables the additional info already reads as a full sentence, so
					// the table name and label are dropped.
					if ("VMHosts".equals((String) row.get("TABLENAME")) || "-".equals((String) row.get("TABLENAME")) || "VMInfo".equals((String) row.get("TABLENAME"))) {
			            data = (String) row.get("ADDITIONALINFO");
			       	 }
					// Marks an entry that records the creation of the CI itself.
					if ((row.get("ATTRIBUTE") != null) && "added".equals(row.get("ATTRIBUTE"))) {
						jObj.put("isCIAdded", true);
					}
					field=(String)row.get("TABLENAME");
					operationName="Added";
					current_value = (String) row.get("ADDITIONALINFO");
					previous_value="-";
			        }
			        else if ((operation.longValue() == 2L)) {
				        	String oldValue = (row.get("OLDVALUE") == "")? "-" : (String) row.get("OLDVALUE");
	                        String newValue = (String) row.get("NEWVALUE");
	                        // For Date conversion, both values must be "-" or numeric millisecond
	                        // text, or Long.valueOf throws. This conversion runs before the
	                        // empty-to-"-" step below.
	                        if("Date".equals((String) row.get("CONVERSIONTYPE"))) {
	                        	if(!"-".equals(newValue)) {
	                        		newValue = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(newValue));
	                        	}
	                        	if(!"-".equals(oldValue)) {
	                        		oldValue = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(oldValue));
	                        	}
	                        } 
	                        if (("".equals(newValue)) || (newValue == null)) {
	                            newValue = "-";
	                        }
	                        if ("".equals(oldValue)) {
	                            oldValue = "-";
	                        }
			            data = (String) row.get("ATTRIBUTE") + " " +bnd.getString("sdp.purchase.history.changedfrom") +" " + oldValue + " " + bnd.getString("sdp.project.history.to") + " " + newValue;
						field=(String)row.get("ATTRIBUTE");
						operationName="Updated";
						current_value = newValue;
						previous_value=oldValue;
			        } else if ((operation.longValue() == 3L)) {
			       	 data =(String) row.get("TABLENAME") + " " +bnd.getString("sdp.history.removed")+ " - "  + (String) row.get("ADDITIONALINFO");
			       	 if ("VMHosts".equals((String) row.get("TABLENAME")) || "VMInfo".equals((String) row.get("TABLENAME"))) {
			            data = (String) row.get("ADDITIONALINFO");
			       	 }
			       	 else if("QueueDefinition".equalsIgnoreCase((String) row.get("TABLENAME"))){
			       		// For this table the additional info holds a resource key, not display
			       		// text.
			       		String dataKey = (String) row.get("ADDITIONALINFO");
			       		  data=bnd.getString(dataKey);
			       	 }
			       	 field=(String)row.get("TABLENAME");
			       	 operationName="Deleted";
			       	 current_value = "-";
					 previous_value=(String)row.get("ADDITIONALINFO");
			        }
			        JSONObject dataDiff = new JSONObject();
		            dataDiff.put("field", field);
		            dataDiff.put("current_value", current_value);
					dataDiff.put("previous_value", previous_value);
					temp.put(dataDiff);
			        jData.put(String.valueOf(count), data);
					count++;
				}
				// These fields are set from detail rows, so operation reflects the last detail row
				// of the entry. With no detail rows it is null.
				jObj.put("operation", operationName);
				jObj.put("time", (Long) ciRow.get("OPERATIONTIME"));
				jObj.put("id", (Long) ciRow.get("HISTORYID"));
				jObj.put("operationTime", ServiceDeskUtil.getInstance().getTimeAsString((Long)ServiceDeskUtil.getInstance().getUserId(), (Long) ciRow.get("OPERATIONTIME"), (String)"N/A"));
				// The stored edit mode is used as a resource key.
				jObj.put("editMode",bnd.getString((String)ciRow.get("EDITMODE")));
				jObj.put("data", jData);
				jObj.put("diff", temp);
				Long userId = (Long) ciRow.get("USERID");
				String userName = ServiceDeskUtil.getInstance().getUserName(userId);
				jObj.put("userid", userId);
				if ((userName == null) || ("".equals(userName))) {
					userName = "System";
				}
				jObj.put("userName", userName);
				jObj.put("tempTime", (Long) ciRow.get("OPERATIONTIME"));
				jsnArray.put(jObj);
				count = 0;
			}
			toReturn.put("CIData", jsnArray);
			toReturn.put("LastOperationTime", operationTime);
		}
		return toReturn;
	}
	
	/**
	 * Returns every history entry of a user (isUser true) or a department (isUser false) before
	 * the given time, newest first. isUser must not be null. Role, site and support group changes
	 * come out as separate entries, each placed right after the entry of the history record they
	 * belong to.
	 */
	public JSONArray getUserDeptHistory(Long operationTime, Long id, Boolean isUser) throws Exception 
	{
		JSONArray jsnArray = new JSONArray();
		JSONObject jObj;
		ArrayList<Long> operationTimes = new java.util.ArrayList<Long>();
		SelectQuery mainSql;
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userID);

		// A null or zero time means start from the newest history.
		if (((operationTime == null) || (operationTime == 0L))) {
			operationTime = new Long(System.currentTimeMillis());
		} 
		
		// Unlike the CI history, no row limit is set here, so the split into two queries only
		// gathers the times.
		SelectQuery subSql = new SelectQueryImpl(Table.getTable("UserDeptHistory"));
		subSql.addSelectColumn(Column.getColumn("UserDeptHistory", "HISTORYID"));
		subSql.addSelectColumn(Column.getColumn("UserDeptHistory", "OPERATIONTIME"));
		Criteria cri = null;
		// The same id is matched against USERID or DEPTID, and both queries must use the same
		// column.
		if (isUser) {
			cri = new Criteria(Column.getColumn("UserDeptHistory", "USERID"), id, 0);
		} else {
			cri = new Criteria(Column.getColumn("UserDeptHistory", "DEPTID"), id, 0);
		}
		cri = cri.and(new Criteria(Column.getColumn("UserDeptHistory", "OPERATIONTIME"), operationTime, 7));
		subSql.setCriteria(cri);
		subSql.addSortColumn(new SortColumn(new Column("UserDeptHistory", "OPERATIONTIME"), false));
		DataObject dObject = DataAccessUtil.getInstance().get(subSql);
		if ((dObject != null) && !dObject.isEmpty() && dObject.containsTable("UserDeptHistory")) {
			Iterator itr = dObject.getRows("UserDeptHistory");
			while (itr.hasNext()) {
				Row ciRow = (Row) itr.next();
				operationTimes.add((Long) ciRow.get("OPERATIONTIME"));
			}
		}
		mainSql = new SelectQueryImpl(Table.getTable("UserDeptHistory"));
		mainSql.addSelectColumn(Column.getColumn("UserDeptHistory", "*"));
		mainSql.addSelectColumn(Column.getColumn("UserDeptHistoryDetails", "*"));
		String[] historyIds = {"HISTORYID"};
		Join ciHisJoin = new Join("UserDeptHistory", "UserDeptHistoryDetails", historyIds, historyIds, 1);
		mainSql.addJoin(ciHisJoin);
		Long[] times = operationTimes.toArray(new Long[operationTimes.size()]);
		Criteria mainCri = new Criteria(Column.getColumn("UserDeptHistory", "OPERATIONTIME"), times, 8);
		if (isUser) {
			mainCri = mainCri.and(new Criteria(Column.getColumn("UserDeptHistory", "USERID"), id, 0));
		} else {
			mainCri = mainCri.and(new Criteria(Column.getColumn("UserDeptHistory", "DEPTID"), id, 0));
		}
		mainSql.setCriteria(mainCri);
		mainSql.addSortColumn(new SortColumn(new Column("UserDeptHistory", "OPERATIONTIME"), false));
		DataObject dObj = DataAccessUtil.getInstance().get(mainSql);
		logger.log(Level.FINE,"User Department History SelectQuery ==> "+RelationalAPI.getInstance().getSelectSQL(mainSql));
		if ((dObj != null) && !dObj.isEmpty() && dObj.containsTable("UserDeptHistory")) {
			Iterator itr = dObj.getRows("UserDeptHistory");
			while (itr.hasNext()) 
			{
				JSONArray jArray = new JSONArray();
				jObj = new JSONObject();
				Row ciRow = (Row) itr.next();
				operationTime = (Long) ciRow.get("OPERATIONTIME");
				Criteria cri1 = new Criteria(Column.getColumn("UserDeptHistoryDetails", "HISTORYID"), (Long) ciRow.get("HISTORYID"), 0);
				// role, site and support group rows are reported separately by getUserScopeHistory
				cri1=cri1.and(new Criteria(Column.getColumn("UserDeptHistoryDetails", "TABLENAME"), new String[] {"SDAuthorizedRole", "Queue_Technician", "UserSiteMapping"}, 9));
				Iterator itrtr = dObj.getRows("UserDeptHistoryDetails", cri1);
				String operationName = null;
				String operationMode = null;
				String className = null;
				while (itrtr.hasNext()) 
				{
					 JSONObject jData=new JSONObject();
					Row row = (Row) itrtr.next();
					String current_value = null;
					String previous_value = null;
					String field = null;
			        Long operation = (Long) row.get("OPERATION");
			        // The renaming branches below do not match here, because the criteria above
			        // exclude those three tables. getUserScopeHistory carries the same mapping.
			        if ((operation.longValue() == 1L)) {
			        	current_value = (String) row.get("ADDITIONALINFO");
			        	operationName="Added";
			        	operationMode="CREATED";
			        	className="list-sprite icon-sm notes-icon2";
			        	previous_value="-";
			        	field=(String)row.get("TABLENAME");
			        	if("SDAuthorizedRole".equals(field)) {
		    				  field="Assigned Roles";
		    				  operationName="Role associated";
		    				  operationMode="ROLE_ADDED";
		    			  }
		    			  else if("UserSiteMapping".equals(field)) {
		    				  field="Associated Sites";
		    				  operationName="Site associated";
		    				  operationMode="SITE_ADDED";
		    			  }
		    			  else if("Queue_Technician".equals(field)) {
		    				  field="Associated Groups";
		    				  operationName="Support Group associated";
		    				  operationMode="SG_ADDED";
		    			  }
			        }
			        else if ((operation.longValue() == 2L)) {
			        	// For Date conversion, both values must be "-" or numeric millisecond
			        	// text, or Long.valueOf throws.
			        	previous_value = (row.get("OLDVALUE") == "")? "-" : (String) row.get("OLDVALUE");
			        	current_value =(String) row.get("NEWVALUE");
                        if("Date".equals((String) row.get("CONVERSIONTYPE"))) {
                        	if(!"-".equals(current_value)) {
                        		current_value = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(current_value));
                        	}
                        	if(!"-".equals(previous_value)) {
                        		previous_value = ServiceDeskUtil.getInstance().convertLongToDate(Long.valueOf(previous_value));
                        	}
                        } 
                        if (("".equals(current_value)) || (current_value == null)) {
                        	current_value = "-";
                        }
                        if ("".equals(previous_value)) {
                        	previous_value = "-";
                        }
			        	field=(String)row.get("ATTRIBUTE");
						operationName="Updated";
						operationMode="UPDATED";
						className="sdp-glyph sdp-glyph-edit2";
			        }
			        else if ((operation.longValue() == 3L)) {
						operationName="Deleted";
						operationMode="DELETED";
						previous_value=(String)row.get("ADDITIONALINFO");
						field=(String)row.get("TABLENAME");
						className="sdp-glyph sdp-glyph-edit2";
			        	 // For this table the additional info holds a resource key, not display
			        	 // text.
			        	 if("QueueDefinition".equalsIgnoreCase((String) row.get("TABLENAME"))){
				       		 String dataKey = (String) row.get("ADDITIONALINFO");
				       		 previous_value=bnd.getString(dataKey);
				       	 }
			        	 if("SDAuthorizedRole".equals(field)) {
			   				  field="Assigned Roles";
			   				  operationName="Role dissociated";
			   				  operationMode="ROLE_REMOVED";
			   				  // A dissociation reports the removed item as current_value, with no
			   				  // previous value.
			   				  current_value = previous_value;
			   				  previous_value = null;
			   			  }
			   			  else if("UserSiteMapping".equals(field)) {
			   				  field="Associated Sites";
			   				  operationName="Site dissociated";
			   				  operationMode="SITE_REMOVED";
			   				  current_value = previous_value;
			   				  previous_value = null;
			   			  }
			   			  else if("Queue_Technician".equals(field)) {
			   				  field="Associated Groups";
			   				  operationName="Support Group dissociated";
			   				  operationMode="SG_REMOVED";
			   				  current_value = previous_value;
			   				  previous_value = null;
			   			  }
			        }
			        jData.put("field", field);
		            jData.put("current_value", current_value);
					jData.put("previous_value", previous_value);
			        jArray.put(jData);
				}
				JSONObject time = new JSONObject();
				time.put("display_value", ServiceDeskUtil.getInstance().getTimeAsString((Long)ServiceDeskUtil.getInstance().getUserId(), (Long) ciRow.get("OPERATIONTIME"), (String)"N/A"));
				time.put("value", (Long) ciRow.get("OPERATIONTIME"));
				jObj.put("time", time);
				jObj.put("id", (Long) ciRow.get("HISTORYID"));
				jObj.put("editMode",bnd.getString((String)ciRow.get("EDITMODE")));
				// Mode, name and icon come from the last detail row of the record.
				jObj.put("operation", operationMode);
				jObj.put("operation_name", getI18NOperatioName(operationName, userID));
				jObj.put("className", className);
				jObj.put("client_time", getClientTimeObj(userID, (Long) ciRow.get("OPERATIONTIME")));
				
				if(!"CREATED".equals(operationMode) || (jArray != null && jArray.length() > 0)) {
					jObj.put("diff", jArray);
				}
				
				JSONObject updatedBy = new JSONObject();
				updatedBy.put("id", (Long) ciRow.get("UPDATEDBY"));
				updatedBy.put("name", ServiceDeskUtil.getInstance().getUserName((Long) ciRow.get("UPDATEDBY")));
				jObj.put("by", updatedBy);
				// A record whose details were all scope rows produces no entry of its own. Its
				// scope changes are still added by the call below.
				if(jArray.length() > 0) {
					jsnArray.put(jObj);
				}
				// Called for every history row, so scope entries follow the main entry of the same
				// record in the array.
				getUserScopeHistory(dObj, (Long) ciRow.get("HISTORYID"), jsnArray, ciRow, bnd, userID);
			}
		}
		return jsnArray;
	}
	
	// Adds one history entry per role, site or support group association change of the given history record.
	private void getUserScopeHistory(DataObject dObj, Long historyID, JSONArray jsnArray, Row ciRow,
			SDResourceBundle bnd, Long userID) throws Exception 
	{
		// Selects exactly the scope rows that getUserDeptHistory left out, so each detail row is
		// reported once.
		Criteria cri1 = new Criteria(Column.getColumn("UserDeptHistoryDetails", "HISTORYID"), historyID, 0);
		cri1=cri1.and(new Criteria(Column.getColumn("UserDeptHistoryDetails", "TABLENAME"), new String[] {"SDAuthorizedRole", "Queue_Technician", "UserSiteMapping"}, 8));
		Iterator itrtr = dObj.getRows("UserDeptHistoryDetails", cri1);
		// Declared outside the loop, so a row with an operation other than 1 or 3 reuses the mode
		// and name of the row before it. Only the values below are reset per row.
		String operationName = null;
		String operationMode = null;
		String className = null;
		while (itrtr.hasNext()) 
		{
			JSONArray jArray = new JSONArray();
			JSONObject jData = new JSONObject();
			Row row = (Row) itrtr.next();
			String current_value = null;
			String previous_value = null;
			String field = null;
	        Long operation = (Long) row.get("OPERATION");
	        // For an association, current_value holds the added item and previous_value is "-".
	        if ((operation.longValue() == 1L)) {
	        	current_value = (String) row.get("ADDITIONALINFO");
	        	className="sdp-glyph sdp-glyph-edit2";
	        	previous_value="-";
	        	field=(String)row.get("TABLENAME");
	        	if("SDAuthorizedRole".equals(field)) {
   				  	operationName="Role associated";
   				  	operationMode="ROLE_ADDED";
   			  	}
   			  	else if("UserSiteMapping".equals(field)) {
   				 	operationName="Site associated";
   				  	operationMode="SITE_ADDED";
   			  	}
   			  	else if("Queue_Technician".equals(field)) {
   				  	operationName="Support Group associated";
   				  	operationMode="SG_ADDED";
   			  	}
	        }
	        else if ((operation.longValue() == 3L)) {
				previous_value=(String)row.get("ADDITIONALINFO");
				field=(String)row.get("TABLENAME");
				className="sdp-glyph sdp-glyph-edit2";
	        	 if("SDAuthorizedRole".equals(field)) {
	   				  operationName="Role dissociated";
	   				  operationMode="ROLE_REMOVED";
	   				  // For a dissociation, the removed item moves to current_value and
	   				  // previous_value becomes null. This matches the main method.
	   				  current_value = previous_value;
	   				  previous_value = null;
	   			  }
	   			  else if("UserSiteMapping".equals(field)) {
	   				  operationName="Site dissociated";
	   				  operationMode="SITE_REMOVED";
	   				  current_value = previous_value;
	   				  previous_value = null;
	   			  }
	   			  else if("Queue_Technician".equals(field)) {
	   				  operationName="Support Group dissociated";
	   				  operationMode="SG_REMOVED";
	   				  current_value = previous_value;
	   				  previous_value = null;
	   			  }
	        }
	        // Scope entries carry no field name. The operation and operation_name fields tell
	        // which kind of association changed.
	        field=null;
	        jData.put("field", field);
            jData.put("current_value", current_value);
			jData.put("previous_value", previous_value);
	        jArray.put(jData);
	    	JSONObject time = new JSONObject();
			time.put("display_value", ServiceDeskUtil.getInstance().getTimeAsString((Long)ServiceDeskUtil.getInstance().getUserId(), (Long) ciRow.get("OPERATIONTIME"), (String)"N/A"));
			time.put("value", (Long) ciRow.get("OPERATIONTIME"));
			// Each scope row becomes its own entry, with the time, id, edit mode and updater of
			// the parent history record.
			JSONObject jObj=new JSONObject();
			jObj.put("time", time);
			jObj.put("id", (Long) ciRow.get("HISTORYID"));
			jObj.put("editMode",bnd.getString((String)ciRow.get("EDITMODE")));
			jObj.put("operation", operationMode);
			jObj.put("operation_name", getI18NOperatioName(operationName, userID));
			jObj.put("className", className);
			jObj.put("client_time", getClientTimeObj(userID, (Long) ciRow.get("OPERATIONTIME")));
			
			if(!"CREATED".equals(operationMode) || (jArray != null && jArray.length() > 0)) {
				jObj.put("diff", jArray);
			}
			
			JSONObject updatedBy = new JSONObject();
			updatedBy.put("id", (Long) ciRow.get("UPDATEDBY"));
			updatedBy.put("name", ServiceDeskUtil.getInstance().getUserName((Long) ciRow.get("UPDATEDBY")));
			jObj.put("by", updatedBy);
			jsnArray.put(jObj);
		}
	}
}
