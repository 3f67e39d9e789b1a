package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends asset expiry or warranty expiry reminders. Each user gets a mail per asset, technicians
 * get one summary table, and then the status of every listed resource is marked as notified.
 */
public class AssetNotificationUtil {

	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;

	/**
	 * Only "Notify_Asset_Expiry" and "Notify_Asset_Warranty_Expiry" set the user text and the
	 * template criterion. Any other type leaves them empty. notifyUser only controls the per-user
	 * mails.
	 */
	public void checkAndSendNotification(String notifType, boolean notifyUser) throws Exception {
		
		logger.log(Level.INFO," inside checkAndSendNotification");
		ArrayList<String> fields = new ArrayList<String>();
		// "$table" is filled once with every row at the end. The cell template is reused for each
		// header and data cell through its "field_name" placeholder.
		String assetData="<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		String table="<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData = "";
		ArrayList<HashMap<String, Object>> assetsList = null;

		try {
			// A failed lookup is logged and leaves assetsList null, so nothing is sent and no
			// status changes.
			assetsList = getAssetListForNotification(notifType);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to get asset list for "+notifType,e);
			try{
				ServiceDeskUtil.getInstance().populateErrorLog("Asset",e.getMessage(),"");	
			}catch(Exception se){
				logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification "+notifType,se);
			}
		}
		
		if (assetsList != null && assetsList.size() > 0) {

			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent")); 
			sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
			sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},1));   
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
			// Header cells come from this ordered result and so does the fields list. Data cells
			// are built from the same fields list, so columns stay aligned with headers.
			sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
			Criteria cri=new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"),true,0);
			String mesgToUser = "";
			String subToUser = "";
			String concernedColumn = "";
			String mesgToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType,"CONTENT");
			String subToTechnician = NotificationFactory.getInstance().getNotificationConfigEntry(notifType,"SUBJECT");
			
			
			if("Notify_Asset_Expiry".equals(notifType)){
				
				mesgToUser = "The asset ";
				subToUser = " expiry reminder";
				concernedColumn = "Expiry Date";
				cri=cri.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Notify_Asset_Expiry",0));
				
				
			}else if ("Notify_Asset_Warranty_Expiry".equals(notifType)){
				
				subToUser = " warranty expiry reminder";
				mesgToUser = "Warranty for the asset ";
				concernedColumn = "Warranty Expiry";
				cri=cri.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"),"Notify_Asset_Warranty_Expiry",0));
				
			}
			
			try {
				
				sql.setCriteria(cri);
				DataObject dob=DataAccessUtil.getInstance().get(sql);

				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr=dob.getRows("NotificationTemplateFields");
					
					while(itr.hasNext()){

						Row row=(Row)itr.next();
						String field=(String)row.get("FIELDNAME");
						String displayName = "";
						// Names of fields starting with "udf_" are shown as stored. All others are
						// treated as resource bundle keys for the current user.
						if(field.startsWith("udf_")){
							displayName = (String)row.get("DISPLAYNAME");
						}
						else{
							displayName = bnd.getString((String)row.get("DISPLAYNAME"));
						}
						fields.add(field);
						populateData+=StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name");	
					}
					
					// The header row is wrapped once here. Data rows are appended after it in the
					// loop below.
					populateData = "<tr>"+populateData+"</tr>";
				}
				
				String assetBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ViewWSDetails.do?wsId=";
				String contractBaseURL = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ContractDef.do?contractMode=viewContract&contractID=";
				// An empty result means no technician recipients. In that case no table rows are
				// built, no summary is sent, and the status update is skipped.
				String technicianMailIds = getInstance().fetchEmailIdsToNotify(notifType);
								
				for (int i=0; i<assetsList.size(); i++) {

					HashMap<String,Object> details=assetsList.get(i);
					logger.log(Level.INFO, "Resource Details "+details);
 					
					String resourceName = (String) details.get("resourceName");
					Long resourceId = (Long) details.get("resourceId");
					Long ciId = (Long) details.get("ciId");
					Long endTime = (Long) details.get("endTime");
					String userName = (String) details.get("userName");
					Long userId = (Long) details.get("RecipientID");
					String userMailId = (String) details.get("userMailId");
					DateFormat dateFormat = DateFormat.getDateInstance();
					// endTime must be present. A null here throws outside the per-asset try, and
					// the outer catch ends the whole run.
					String leaseEndDate = dateFormat.format(new Date(endTime));
					
					// A failed user mail is logged only. The remaining assets and the technician
					// summary still go ahead.
					try {
						if (notifyUser) {
							// "-" marks a user without a mail address.
							if (!"-".equals(userMailId)){								
								String content = "Dear " + XSSEncoder.getInstance().encodeHTML(userName) + ",<br>&nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; &nbsp;&nbsp;&nbsp; " + mesgToUser + "<b>"+ XSSEncoder.getInstance().encodeHTML(resourceName) + "</b> expires on " + leaseEndDate+".This is just a reminder, kindly do not reply to this mail. <br>Regards<br>IT Department";
								String messageId = NotificationFactory.getInstance().sendMailNotification(userMailId, (resourceName + subToUser), content,null,"text/html");
								NotificationFactory.getInstance().populateNotificationTable(userId, null, (resourceName + subToUser), content, notifType,messageId,userMailId,null);							
							}
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while trying to send "+notifType+" notification.", e);
						try{
							ServiceDeskUtil.getInstance().populateErrorLog("Asset",e.getMessage(),"");						
						}catch(Exception se){
							logger.log(Level.SEVERE,"Exception while trying to populateErrorLog on failing to send "+notifType+" notificatoin.",se);
						}
					}
						
					if(!"".equals(technicianMailIds)){
						
						String userLandLineNumber = (String) details.get("userLandLineNumber");	 
						String userMobileNumber = (String) details.get("userMobileNumber");
						// The landline is used unless it is "-", in which case the mobile number
						// is used.
						String contactNumber = (!"-".equals(userLandLineNumber)) ? userLandLineNumber : userMobileNumber;
						String siteName = (String) details.get("siteName");
						String deptName = (String) details.get("deptName");
						JSONArray contractDetails = new JSONArray();
						StringBuffer contract = new StringBuffer();
						if(details.get("contractDetails") != null){
							contractDetails = (JSONArray) details.get("contractDetails");					
							int numOfContracts = contractDetails.length();
							for(int i1=0; i1<numOfContracts; i1+=1) {
								JSONObject contractTemp = contractDetails.getJSONObject(i1);
								String customContractID = contractTemp.get("contractCustomID").toString();
								String contractExpiryDate = contractTemp.get("contractExpiryDate").toString();
								Long contractID = contractTemp.getLong("contractID");
								String contractweburl = contractBaseURL + contractID;
								// Produces lines such as "1. <link> / date", with "<hr>" only
								// between entries, so two contracts give one separator.
								contract.append((i1 + 1) + ". <a href = \"" +contractweburl+ "\">"  + XSSEncoder.getInstance().encodeHTML(customContractID) + " </a> / " + contractExpiryDate);	
								if(i1 < numOfContracts - 1) {
									contract.append("<hr>");
								}
							}
						}
						else {
							contract.append("-");
						}
							
						int count = i + 1;
						long currentTime = System.currentTimeMillis();
						Date dateTest = new Date(currentTime);
						Date datTest1 = new Date(endTime);
						int daysDiff = AssetUtil.getInstance().printDiff(dateTest, datTest1,null,null);
						String status = "";
						
						// A difference of 0 days reads as today and 1 as tomorrow. Anything else
						// is shown as the count, for example "5 days".
						if(daysDiff == 0){
							 status = "Expiring today";
						}
						else if(daysDiff == 1) {
							 status = "Expiring tommorrow";
						}
						else {
							 status = (daysDiff+" days");
						}
										
						String ciweburl = assetBaseURL + resourceId + "&"; 
						HashMap<String, String> field_map = new HashMap<String, String>();
						String leaseStartDate = null;
						
						if(details.get("acquisition_date") != null) {
							leaseStartDate = dateFormat.format(new Date((Long)details.get("acquisition_date")));
						}
						else {
							leaseStartDate = "-";
						}
						
						field_map.put("endTime", leaseEndDate);
						field_map.put("contract", contract.toString());
						field_map.put("status", status);
						// Free text is HTML-encoded before it goes into the mail. Links are built
						// from numeric ids only.
						field_map.put("resource_name", "<a href = \"" + ciweburl + "\">" + XSSEncoder.getInstance().encodeHTML(resourceName) + " </a>");
						field_map.put("acquisition_date", leaseStartDate);
						field_map.put("contactNumber", XSSEncoder.getInstance().encodeHTML(contactNumber));
						populateData = populateData + "<tr>";
						
						for(String field : fields){
												
							// Lookup order is the computed values first, then the raw asset
							// detail, then "-". A key that is present with a null value also gives
							// "-".
							if(field_map.containsKey(field)){															
								populateData+=StringUtil.getInstance().replaceNotificationVariable(table,field_map.get(field),"field_name");
							}
							else{
								
								if(details.containsKey(field)){							
																								
									if(details.get(field)!=null) {
										Object fieldValue = details.get(field);
										if(fieldValue instanceof String) {
											fieldValue = XSSEncoder.getInstance().encodeHTML((String) fieldValue);
										}
										populateData+=StringUtil.getInstance().replaceNotificationVariable(table,fieldValue,"field_name");	
									}
									else {
										populateData+=StringUtil.getInstance().replaceNotificationVariable(table,"-","field_name");
									}
									
								}
								else{
									populateData+=StringUtil.getInstance().replaceNotificationVariable(table,"-","field_name"); 
								}
							}				
						}
						populateData = populateData+"</tr>";
					}
					
				}
					
				assetData=StringUtil.getInstance().replaceNotificationVariable(assetData, populateData,"table");
			

				if(!"".equals(technicianMailIds)){
				
							// The same table goes into the "Expired Assets" placeholder of both
							// subject and content.
							subToTechnician = StringUtil.getInstance().replaceNotificationVariable(subToTechnician, assetData,"Expired Assets");
							mesgToTechnician = StringUtil.getInstance().replaceNotificationVariable(mesgToTechnician, assetData,"Expired Assets");
							
	
							try {
								
								String messageId = NotificationFactory.getInstance().sendMailNotification(technicianMailIds, subToTechnician, mesgToTechnician, null,"text/html");
								// Status is marked right after the send call, before messageId is
								// checked, so a null messageId still marks the assets. If sending
								// throws, the status is left unchanged.
								modifyAssetNotificationStatus(assetsList,notifType);
								
								if (messageId != null) {
									NotificationFactory.getInstance().populateNotificationTable(null, null, subToTechnician, mesgToTechnician, notifType, messageId, technicianMailIds, null);	            	                            
								}
								
								else {
	                            	logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sent"+notifType);						
	            				}
						
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to send "+notifType+" notify technicians",e);							
							}

					}
				
			} catch (Exception fe) {
				logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify "+notifType+" notification. ",fe);
			}
		}
	}
	
	private void assetNotificationStatusBulkUpdation(ArrayList<Long> resourceIds,String column) throws Exception{
		
		// Existing status rows for these ids get the column set to true here. Ids with no status
		// row are inserted with the flag below, so every listed resource ends up flagged.
		UpdateQuery uq = new UpdateQueryImpl("AssetNotificationsStatus");
		uq.setUpdateColumn(column,true);								
		uq.setCriteria(new Criteria(Column.getColumn("AssetNotificationsStatus","RESOURCEID"),resourceIds.toArray(),8));
		ResourcesUtil.getInstance().update(uq);
		// Resources that have no status row yet get a new one
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sq.addJoin(new Join("Resources", "AssetNotificationsStatus",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
		// After the join, a null status RESOURCEID selects resources that have no status row yet.
		Criteria cr = new Criteria(Column.getColumn("AssetNotificationsStatus","RESOURCEID"),null,0);
		cr = cr.and(new Criteria(Column.getColumn("Resources","RESOURCEID"),resourceIds.toArray(),8));
		sq.setCriteria(cr);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		
		if (dObj != null && dObj.containsTable("Resources")) {
			Iterator it = dObj.getRows("Resources");
			DataObject statusObject=DataAccessUtil.getInstance().constructDataObject();
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long resourceId =	(Long) row.get("RESOURCEID");
				Row statusRow = new Row("AssetNotificationsStatus");
				statusRow.set("RESOURCEID", resourceId);
				statusRow.set(column,true);
				statusObject.addRow(statusRow);
			}
			// Rows are added only when at least one new status row was built.
			if(statusObject != null && statusObject.containsTable("AssetNotificationsStatus")){
				DataAccessUtil.getInstance().add(statusObject);				
			}
		}
		
	}
	
	private void modifyAssetNotificationStatus(ArrayList<HashMap<String, Object>> assetsList,String notifType) throws Exception{
		
		ArrayList<Long>  resourceIds = new ArrayList<Long>();
		Long resId;
		int count = 0;
		
		String column = "";
		
		// Any other type leaves the column name empty.
		if("Notify_Asset_Expiry".equals(notifType)){
			
			column = "ASSETEXPIRYNOTIFICATIONSTATUS";
						
		}else if ("Notify_Asset_Warranty_Expiry".equals(notifType)){
			
			column = "WARRANTYEXPIRYNOTIFICATIONSTATUS";
			
		}
		
		for (int i=0; i<assetsList.size(); i++) {
			
			HashMap<String,Object> assetMap = assetsList.get(i);
			resId = null;
			// Entries with no resourceId, or a null one, are skipped and not counted toward a
			// batch.
			if(assetMap.containsKey("resourceId")){
				resId = (Long) assetMap.get("resourceId"); 
			
				if(resId != null){
					resourceIds.add(resId);
					count++;
				}				
			}

			// Status is updated in batches of 50 resources
			if(count == 50){

				count = 0;
				// The list is cleared after each batch. For example, 120 ids are written as 50, 50
				// and then the remaining 20 after the loop.
				assetNotificationStatusBulkUpdation(resourceIds,column);
				resourceIds.clear();			
				
			}
		}
		
		// Flushes the last partial batch. Nothing is written when the count was an exact multiple
		// of 50 or no ids were found.
		if (resourceIds != null && resourceIds.size() != 0){

			assetNotificationStatusBulkUpdation(resourceIds,column);
		
		}

		
	}
}
