package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil {

	  // Fetches the active users selected for the asset notification type, with their Id's and first names
	  public JSONArray getSelectedTechniciansForNotificationType(String assetNotificationName) throws java.rmi.RemoteException,Exception{
		String[] joinCol1={"ESCALATETOID"};
		String[] joinCol2={"ESCALATETOID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sq.addJoin(new Join("NotificationContent","EscalateToN",joinCol1,joinCol2,1));

		String[] joinCol4={"USERID"};
		String[] joinCol3={"USERID"};
		sq.addJoin(new Join("EscalateToN","SDUser",joinCol4,joinCol3,1));

		String[] joinCol5 = {"USER_ID"};
     	sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
        sq.addJoin(new Join("SDUser","AaaUser",joinCol3,joinCol5,1));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
    	sq.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
    	sq.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
    	sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
	    Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
	    Criteria excludeResignedMembersCriteria =new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE", 0);
        searchCri = searchCri.and(excludeResignedMembersCriteria);
	    
        // This filter is on AaaUser, so it relies on the SDUser-to-AaaUser join being present.
        searchCri=searchCri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
	    sq.setCriteria(searchCri);
        DataObject useridNamesDO=DataAccessUtil.getInstance().get(sq);
		JSONArray users=new JSONArray();
		if(useridNamesDO!=null){
			String firstname="";
			// Only the AaaUser rows are read, so each result is a user who passed every join and
			// filter above: the notification type match, ACTIVE status and the MDH user criteria.
			for(Iterator usernamesitr = useridNamesDO.getRows("AaaUser");usernamesitr.hasNext();){
				Row row=(Row)usernamesitr.next();
				firstname=(String)row.get("FIRST_NAME");
				// With org.json, a null first name leaves the "name" key out of that user's
				// object.
				users.put(new JSONObject().put("id", (Long)row.get("USER_ID")).put("name",firstname));
			}
		}
    	return users;
	  }
	  
	  //To Fetch EmailIDs for Asset Notification Type from the DB
	  public String getSelectedEmailIDsForNotificationType(String assetNotificationName) throws java.rmi.RemoteException, DataAccessException, Exception{
	    String resultString = "";
		Criteria searchCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), assetNotificationName, 2);
	    DataObject emailidsDO = DataAccessUtil.getInstance().get("NotificationContent", searchCri);
		// If several rows share the type, only the first is used. No row or a null EMAILIDS column
		// gives "".
		if(!emailidsDO.isEmpty()  && emailidsDO.containsTable("NotificationContent")){
	    	Row row = emailidsDO.getFirstRow("NotificationContent");
	    	if(row.get("EMAILIDS") != null){
	          resultString = (String)row.get("EMAILIDS");
	          resultString = resultString.replaceAll(","  , ", ");
	        }	
	    }
	    return resultString;
	  }
	  //Returns the notify before, notify after or frequency days for a notification type
	  public Long getExpiryDaysForNotificationType(String assetNotificationName,String notifyColumn)throws java.rmi.RemoteException,DataAccessException,Exception{
		  // This stays null when no row matches the type or the stored column value is null.
		  Long  result= null;
		  Criteria searchCri=new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), assetNotificationName, 2);
		  DataObject expiryDO=DataAccessUtil.getInstance().get("NotificationContent",searchCri);
		  if(!expiryDO.isEmpty()  && expiryDO.containsTable("NotificationContent")){
			  Row row = expiryDO.getFirstRow("NotificationContent");
			  // The name match ignores case. An unrecognised notifyColumn leaves the result null,
			  // and a null notifyColumn throws NullPointerException.
			  if(notifyColumn.equalsIgnoreCase("notifyBefore")){
				  result = (Long)row.get("ESCALATEBEFORE");
			  }
			  if(notifyColumn.equalsIgnoreCase("notifyAfter")){
				  result=(Long)row.get("ESCALATEAFTER");
			  }
			  if(notifyColumn.equalsIgnoreCase("notifyFrequency")){
				  result = (Long)row.get("FREQUENCY");
			  }
		  }
		  return result;
	  }
  
}
