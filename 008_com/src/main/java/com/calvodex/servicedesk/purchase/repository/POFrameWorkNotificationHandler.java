/*
 * Supplies purchase order list views with option values and search criteria. getAllowedValues
 * returns id/name pairs from the purchase status rows for the POStatus alias and passes every
 * other alias to DOManager. getCompareObject turns a filter_by value into status and date
 * conditions that it ANDs onto any existing criteria. Any other column becomes a wildcard text
 * match that it ORs onto the existing criteria.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.FrameworkNotification;
import com.calvodex.framework.sqlbuilder.ModuleDetails;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class POFrameWorkNotificationHandler implements FrameworkNotification{	
	 /*
	  * Query Handler to set the Allowed values
	  * @tableAlias - db table alias
	  */
	 public JSONArray getAllowedValues(String moduleName, String tableAlias) throws Exception
	 {
		 // Only the POStatus alias is built here, from the STATUSID and STATUSNAME columns of the
		 // status rows.
		 if("POStatus".equals(tableAlias)) {
			 DataObject dObj = new PurchaseRepository().getPOStatusDO();
			 Row rowObj = null;
	    	 JSONArray array = new JSONArray();
	    	 String id = "id", name = "name";
	    	 for(Iterator it = dObj.getRows("POStatus");it.hasNext();) {
	    		 rowObj = (Row) it.next();
	    		 JSONObject json = new JSONObject();
	    		 json.put(id, rowObj.get("STATUSID"));
	    		 json.put(name, rowObj.get("STATUSNAME"));	    		
	    		 array.put(json);
	    	 } 
	    	 return array;	 	    	 
	     }
		 return new DOManager().getJSONData(moduleName, tableAlias);
	 } 
	 
	@Override
	public Compare updateAdditionalCriteria(Compare compareObj,org.json.JSONObject listViewInputObj) throws Exception {
		// No extra criteria are applied, so the incoming criteria are returned as they are.
		return compareObj;
	} 
	 /*
	  * Query Handler to modify search condition
	  * @searchColumn - api column name
	  * @searchValue - filter type values
	  */
	 public Compare getCompareObject(Compare compareObj, String searchColumn,String searchValue) throws Exception {
		 // filter_by values are named views, and a null compareObj starts a new chain while an
		 // existing one is extended with and.
		 if("filter_by".equals(searchColumn)){
			 Long statusId = null;
			 // The same status list is reused by the overdue, 7-day and 30-day filters, each with
			 // comparison code 9.
			 String[] overDuesStatus = {"Items Received","Payment Done","Invoice Received","Rejected","Canceled","Closed"};
			 if("overdue".equals(searchValue)){
				 if(compareObj == null){
					 compareObj = new Compare("status_name", overDuesStatus, 9);
				 }
				 else {
					 compareObj = compareObj.and("status_name", overDuesStatus, 9);
				 }
				 
				 // Overdue adds two date_required conditions, one against 0 and one against the
				 // current time, under codes 5 and 7.
				 compareObj = compareObj.and("date_required", Long.valueOf(0), 5);
				 compareObj = compareObj.and("date_required", Long.valueOf(System.currentTimeMillis()), 7);			
			 }else if("duefor7days".equals(searchValue)){
				 Calendar cal = Calendar.getInstance();
				 // Calendar moves the date forward by 7 days, rolling over month ends, so that
				 // timestamp bounds date_required under code 7 while the current time uses code 4.
				 cal.set(Calendar.DATE, cal.get(Calendar.DATE)+7);
				 if(compareObj == null){
					 compareObj = new Compare("date_required", Long.valueOf(cal.getTimeInMillis()), 7);
				 }
				 else {
					 compareObj = compareObj.and("date_required", Long.valueOf(cal.getTimeInMillis()), 7);
				 }
				 compareObj = compareObj.and("date_required", Long.valueOf(System.currentTimeMillis()), 4);
				 compareObj = compareObj.and("status_name", overDuesStatus, 9);
			 }else if("allActivePOs".equals(searchValue) || "allMyActivePOs".equals(searchValue)){	
				 String[] inActiveStatus = {"Canceled","Closed"};
				 if(compareObj == null){
					 compareObj = new Compare("status_name", inActiveStatus, 9);
				 }
				 else {
					 compareObj = compareObj.and("status_name", inActiveStatus, 9);
				 }
				 if("allMyActivePOs".equals(searchValue)){
					 compareObj = compareObj.and("owner_id", ServiceDeskUtil.getInstance().getUserId(), 0);
				 }
				 
			 }else if("duefor30days".equals(searchValue)){
				 Calendar cal = Calendar.getInstance();
				 cal.set(Calendar.DATE, cal.get(Calendar.DATE)+30);
				 if(compareObj == null){
					 compareObj = new Compare("date_required", Long.valueOf(cal.getTimeInMillis()), 7);
				 }
				 else {
					 compareObj = compareObj.and("date_required", Long.valueOf(cal.getTimeInMillis()), 7);
				 }
				 compareObj = compareObj.and("date_required", Long.valueOf(System.currentTimeMillis()), 4);
				 compareObj = compareObj.and("status_name", overDuesStatus, 9);
			 }else if(!"all".equals(searchValue)){
				 // Any other value is looked up as a status name; an unknown name becomes id -1,
				 // so the criteria match no stored status id.
				 statusId = new PurchaseRepository().getStatusID(searchValue);
				 if(statusId == null){statusId = -1L;}
			 }else if("all".equals(searchValue)){
				 statusId = null;
			 }
			 else{
				 statusId = -1L;
			 }
			 // "all" leaves statusId null, so no status condition is added.
			 if(statusId != null){
				 if(compareObj != null){
					 compareObj = compareObj.and("status_id", statusId, 0);
				 }
				 else{
					 compareObj = new Compare("status_id", statusId, 0);
				 }
			 }
		 }else {			 
			 if(compareObj != null){		
				 // Other columns are matched against *value* under code 2 and ORed onto any
				 // existing criteria.
				 compareObj = compareObj.or(searchColumn, "*"+searchValue+"*", 2,false);
			 }else {
				 compareObj = new Compare(searchColumn, "*"+searchValue+"*", 2,false);
			 }
		 }
		 return compareObj;
	 }

	public void updatePermissions(ModuleDetails moduleObj, String baseTable, JSONObject jsonObj) throws Exception{
	}
}
