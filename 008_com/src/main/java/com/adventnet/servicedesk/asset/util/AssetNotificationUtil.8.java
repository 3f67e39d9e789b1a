package com.adventnet.servicedesk.asset.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetNotificationUtil
{

	/**
	 * Labels are localised for the user id current when this instance is created, not when a
	 * notification is sent.
	 */
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;
	
	/**
	 * Mails the loaned_to user of a new loan using the enabled "NewLoanNotification" template. The
	 * body gets a table with one row per loaned asset. Nothing happens when the template row is
	 * missing or disabled, when loanJSON is null or lacks loaned_to, or when the user has no
	 * email.
	 */
	public void notifyNewLoanInfo(JSONObject loanJSON) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "NewLoanNotification", 0);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		// Ascending ORDER_BY sets the column order of the mailed table. The fields list and the
		// header row both follow it.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
		// Only fields marked as selected on the template become columns. With none selected, no
		// header row is added and populateData stays empty.
		cri =  cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(cri);
		DataObject dob  = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		// $table is replaced by the header row plus the asset rows.
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		// One header cell, cloned per selected field with $field_name replaced by its display
		// name.
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData = "";		
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");
		field_map.put("operating_system", "os");
		field_map.put("warranty_expiry", "display_value");
		field_map.put("expiry_date", "display_value");
		if(dob.containsTable("NotificationContent")){
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			if(isEnabled){
				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						String displayName = "";
						// Custom "udf_" fields keep their stored display name as is, while every
						// other DISPLAYNAME is treated as a resource-bundle key and localised
						// through bnd.
						if(field.startsWith("udf_"))
							displayName = (String) row.get("DISPLAYNAME");
						else
							displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
					}
					// The header row cells and the fields list are filled in the same loop, so
					// column i of every asset row lines up with header cell i only while both keep
					// this ORDER_BY order.
					populateData = "<tr>" + populateData +"</tr>";
				}
				if(loanJSON != null && loanJSON.has("loaned_to")){
					// optLong yields 0 when "id" is absent, and that 0 is what the notification
					// history is keyed on.
					Long loanId = loanJSON.optLong("id");
					Long customLoanId = loanJSON.optLong("custom_id");			
					String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
					// optString returns "" for a missing email_id, so a recipient without an
					// address is skipped silently.
					if(!"".equals(emailId)){
						String mesgToUser = (String)assetNotificationRow.get("CONTENT");
						String subToUser = (String)assetNotificationRow.get("SUBJECT");
						// Every failure from here on is caught by the outer catch, so a bad loan
						// payload aborts only this mail and not the caller.
						try {
							// The name is HTML-encoded because it is inserted into an HTML mail
							// body.
							String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
							String from = loanJSON.optJSONObject("start_time").optString("display_value");
							String to = loanJSON.optJSONObject("extended_to").optString("display_value");
							JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
							for(int i = 0; i < assetArray.length(); i++){
								JSONObject resourceDetails = assetArray.optJSONObject(i).optJSONObject("asset");
								String name = XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
								JSONObject search_criteria = new JSONObject();
								search_criteria.put("field", "name");
								search_criteria.put("condition", "=");
								search_criteria.put("values", new JSONArray().put(name));					
								JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);
								JSONArray assetsJSON1 = null;
								// Workstations are searched through the "workstation" entity and
								// everything else through "asset". Both use an exact name match on
								// the encoded name.
								if(AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))){
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null,true, false);
								}else{
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
								}								 
								// Only the first search result is used, so assets sharing a name
								// all show the first match's values.
								JSONObject assetJSON = assetsJSON1.optJSONObject(0);
								// Each asset appends a row to populateData, after the header row
								// built above. field_map is passed along, and only these four
								// field names have an entry in it.
								populateData = populateData(fields, populateData, assetJSON, field_map);
							}
							// $table is filled once, after every asset row has been added, so the
							// mail carries one table: the header followed by one row per asset.
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");

							// "-" stays in the name placeholders when the user lookup throws or
							// returns null.
							String firstName = "-";
							String lastName = "-";
							String middleName = "-";
							JSONObject userJSON = null;
							// A failed user lookup is caught on its own so that the mail is still
							// sent with the default names.
							try {
								userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Exception while trying to get user details for :"+userId,e);
							}
							if(userJSON != null){
								firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
								middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
								lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
							}
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");

							try {
								String message = NotificationFactory.getInstance().sendMailNotification(emailId, subToUser, mesgToUser,null,"text/html");	
								// A null result means no mail was sent. In that case neither a
								// notification row nor a loan history entry is written.
								if(message != null){
									Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "NewLoanNotification", message, emailId, null, null, null, "Loan");
									// The loan history links to the notification only when
									// populateNotificationTable returned an id.
									if(notificationId != null){
										AssetLoanUtil.getInstance().updateNotificationHistory("NewLoanNotification", loanId, null, false, notificationId);
									}
								}else{
									logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
								}
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to send Notify_AssetLoan notify users",e);
							}

						} catch (Exception fe) {
							logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_AssetLoan notification. ",fe);
						}				
					}
				}
			}
		}		 			
	}

	/**
	 * Mails the loaned_to user about a loan extension using the "ExtendLoanNotification" template.
	 * The table lists only assets not yet returned, and $ExtendedTime is filled from extended_to.
	 */
	public void notifyExtendLoanInfo(JSONObject loanJSON) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ExtendLoanNotification", 0);
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
		cri =  cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
		sql.setCriteria(cri);
		DataObject dob  = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData = "";	
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");
		field_map.put("operating_system", "os");
		field_map.put("warranty_expiry", "display_value");
		field_map.put("expiry_date", "display_value");
		if(dob.containsTable("NotificationContent")){
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
			if(isEnabled){
				if(dob.containsTable("NotificationTemplateFields")){
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						String displayName = "";
						if(field.startsWith("udf_"))
							displayName = (String) row.get("DISPLAYNAME");
						else
							displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
					}
					populateData = "<tr>" + populateData +"</tr>";
				}
				if(loanJSON != null && loanJSON.has("loaned_to")){
					// getLong throws when "id" is missing, and this sits outside the inner try, so
					// the exception leaves the method. The new-loan path uses optLong and gets 0
					// instead.
					Long loanId = loanJSON.getLong("id");
					Long customLoanId = loanJSON.optLong("custom_id");			
					String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
					if(!"".equals(emailId)){
						String mesgToUser = (String)assetNotificationRow.get("CONTENT");
						String subToUser = (String)assetNotificationRow.get("SUBJECT");
						try {
							String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
							String to = loanJSON.optJSONObject("extended_to").optString("display_value");	
							// Unlike notifyNewLoanInfo, start_time and its display_value are read
							// strictly here. A missing key throws and is caught by the outer
							// catch, so no mail goes out.
							String from = loanJSON.getJSONObject("start_time").getString("display_value");
							JSONArray assetArray = loanJSON.optJSONArray("loaned_assets");
							// An empty loaned_assets array sends no mail at all. The new-loan path
							// still mails a table holding only the header row.
							if(assetArray.length() > 0){
								for(int i = 0; i < assetArray.length(); i++){
									JSONObject resourceDetails = assetArray.optJSONObject(i).optJSONObject("asset");
									String name = XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
									Boolean is_returned=assetArray.optJSONObject(i).optBoolean("is_returned");
									JSONObject search_criteria = new JSONObject();
									search_criteria.put("field", "name");
									search_criteria.put("condition", "=");
									search_criteria.put("values", new JSONArray().put(name));					
									JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);
									JSONArray assetsJSON1 = null;
									// Returned assets are left out of the extension mail
									if(!is_returned){
										if(AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))){
											assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null,true, false);
										}else{
											assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
										}														 
										JSONObject assetJSON = assetsJSON1.optJSONObject(0);
										populateData = populateData(fields, populateData, assetJSON, field_map);
									}								
								}
								assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loaned Assets");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user,"User");
								// The extended_to display value fills $ExtendedTime here, not $To
								// as in the new-loan mail.
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to,"ExtendedTime");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
		
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user,"User");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loaned Assets");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "ExtendedTime");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
								String firstName = "-";
								String lastName = "-";
								String middleName = "-";
								JSONObject userJSON = null;
								try {
									userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
								} catch (Exception e) {
									logger.log(Level.SEVERE, "Exception while trying to get user details for :"+userId,e);
								}
								if(userJSON != null){
									firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
									middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
									lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
								}
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
								mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
								subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");
								try {
									String message = NotificationFactory.getInstance().sendMailNotification(emailId, subToUser, mesgToUser,null,"text/html");	
									if(message != null){
										Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "ExtendLoanNotification", message, emailId, null, null, null, "Loan");
										if(notificationId != null){
											AssetLoanUtil.getInstance().updateNotificationHistory("ExtendLoanNotification", loanId, null, false, notificationId);
										}
									}else{
										logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
									}
								} catch (Exception e) {
									logger.log(Level.SEVERE,"Exception while trying to send Notify_Extend_Loan notify users",e);
								}
							}

						} catch (Exception fe) {
							logger.log(Level.SEVERE, "Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ",fe);
						}				
					}
				}
			}
		}
	}
	
}
