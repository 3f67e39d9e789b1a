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
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds and sends asset-related notification emails, such as the assign and
 * de-assign owner notifications.
 */
public class AssetNotificationUtil
{

	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;
	/**
	 * Sends the de-assign mail for one asset to one user, using the DeAssignOwnerNotification
	 * template. Returns the id of the stored notification row, or null when the template is
	 * missing or disabled, a fetch fails, the user has no email_id, or the mail is not sent.
	 */
	public Long notifyDeAssignOwnerInfo(Long resourceId, Long userId) throws Exception{
		Long notificationId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		// This type string must match the one passed to populateNotificationTable below.
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"DeAssignOwnerNotification",0);
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		// Ascending ORDER_BY fixes the column order; the header cells and the fields list are
		// built in this same order, so the data rows line up with the headers.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		// Only template fields marked as selected become columns.
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		// $table is filled in once the header row and the data rows are built.
		String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"//No I18N
				+ "<tbody>$table</tbody></table>";	//No I18N
		// One header cell; $field_name takes the display name of each selected field.
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\">"//No I18N
				+ "<span style=\"font-weight: bold;\">$field_name</span><br></td>";	//No I18N

		String populateData = "";	//No I18N
		// Pairs some field names with the name handed to populateData for them; other fields have
		// no entry.
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");	//No I18N
		field_map.put("operating_system", "os");	//No I18N
		field_map.put("warranty_expiry", "display_value");	//No I18N
		field_map.put("expiry_date", "display_value");	//No I18N

		if(dob.containsTable("NotificationContent"))
		{
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled)
			{
				if(dob.containsTable("NotificationTemplateFields"))
				{
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while(itr.hasNext())
					{
						Row row= (Row) itr.next();
						String field =(String) row.get("FIELDNAME");
						String displayName = "";
						// udf_ fields keep their stored display name as is. For other fields,
						// DISPLAYNAME is a bundle key resolved through bnd.
						if(field.startsWith("udf_"))
						{
							displayName = (String) row.get("DISPLAYNAME");
						}
						else
						{
						displayName = bnd.getString((String) row.get("DISPLAYNAME"));

						}
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name");
					}
					// All header cells go in a single row. With no template field rows,
					// populateData stays "" and no header row is added.
					populateData = "<tr>" + populateData + "</tr>";
				}
				JSONObject assetJSON = null;
				JSONObject userJSON = null;
				try 
				{
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId,EntityOperation.GET,null, null, true, null);

					// Workstations are read through the workstation entity and all other assets
					// through the asset entity.
					if(AssetUtil.getInstance().isWorkstation(resourceId))
					{
						assetJSON= SDPAPIUtil.getJSONObjectForEntity("workstation",resourceId,EntityOperation.GET, null,null, true, null);		
					}
					else
					{
						assetJSON= SDPAPIUtil.getJSONObjectForEntity("asset", resourceId,EntityOperation.GET,null, null, true, null);	
					}
				}catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification",e);//No I18N
					try {
						ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
					}
					catch (Exception se) {
						logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan",se);//No I18N
					}
				}


				// Mail goes out only when both the user and the asset were loaded and the user has
				// an email_id. A failed fetch above leaves one of them null, so nothing is sent
				// and null is returned.
				if(assetJSON != null && userJSON !=null && userJSON.has("email_id") && userJSON.optString("email_id") != null)
				{ 
					// The asset's data row is appended after the header row, in the order of
					// fields.
					populateData = populateData(fields,populateData,assetJSON,field_map);
					assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails,populateData,"table");//No I18N

					String mesgToUser= (String) assetNotificationRow.get("CONTENT");
					String subToUser = (String) assetNotificationRow.get("SUBJECT");
					/* Notify the user with the asset details.
					 */
					try
					{
						String user_mail = userJSON.optString("email_id");
						// User values are HTML-encoded because they are placed into an HTML body
						// and subject. assetDetails is inserted as markup and is not encoded.
						String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));//No i18N
						String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";//No i18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails, "Assigned Assets");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails, "Assigned Assets");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");//No I18N
						String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name")); //No I18N
						String middleName =XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name")); //No I18N
						String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name")); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");//No I18N
						try
						{
							// A null result means no mail was sent. In that case no notification
							// row is written and notificationId stays null.
							String message = NotificationFactory.getInstance().sendMailNotification(user_mail, subToUser, mesgToUser, null , "text/html");//No I18N
							if(message != null) {
								// The row is stored with the recipient, the final subject and
								// body, and the "Loan" module.
								notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "DeAssignOwnerNotification", message, user_mail, null, null , null , "Loan");//No I18N
							}else {
								logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sent to Notify_AssetLoan");//No I18N
							}
						}catch (Exception e) {
							logger.log(Level.SEVERE,"Exception while trying to send Notify_Extend_Loan notify users",e);//No I18N
						}
					}catch (Exception fe) {
						logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ",fe);//No I18N
					}
				}		
		}
			}
		return notificationId;
	}
	
	/**
	 * Sends one AssignOwnerNotification mail that lists every asset in resourceIds, with one data
	 * row per id in array order. An empty array gives a table with only the header row. The return
	 * value follows the same rules as notifyDeAssignOwnerInfo.
	 */
	public Long notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception{
		Long notificationId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		// This type string must match the one passed to populateNotificationTable below.
		Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"AssignOwnerNotification",0);
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		// Ascending ORDER_BY keeps the header cells and the fields list in the same order, so the
		// data rows line up with the headers.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
		sql.setCriteria(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<String>();
		String assetDetails = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >"//No I18N
				+ "<tbody>$table</tbody></table>";	//No I18N
		String table = "<td style=\"text-align: Left; background:#f7f7f7;\">"//No I18N
				+ "<span style=\"font-weight: bold;\">$field_name</span><br></td>";	//No I18N
		String populateData = "";	//No I18N
		HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");	//No I18N
		field_map.put("operating_system", "os");	//No I18N
		field_map.put("warranty_expiry", "display_value");	//No I18N
		field_map.put("expiry_date", "display_value");		//No I18N

		if(dob.containsTable("NotificationContent"))
		{
			Row assetNotificationRow = dob.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if(isEnabled)
			{
				// The header row is built once. Each asset then adds its own row after it.
				if(dob.containsTable("NotificationTemplateFields"))
				{
					Iterator itr = dob.getRows("NotificationTemplateFields");
					while(itr.hasNext())
					{
						Row row= (Row) itr.next();
						String field =(String) row.get("FIELDNAME");
						String displayName = "";
						if(field.startsWith("udf_"))
						{
							displayName = (String) row.get("DISPLAYNAME");
						}
						else
						{
						displayName = bnd.getString((String) row.get("DISPLAYNAME"));

						}
						fields.add(field);
						populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table,displayName,"field_name");
					}
					populateData = "<tr>" + populateData + "</tr>";
				}
				JSONObject assetsJSON = null;
				JSONObject userJSON = null;
				try 
				{
					// The user is fetched once, before any asset. Assets are fetched only after
					// the user is known to have an email_id.
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user",userId,EntityOperation.GET,null, null, true, null);

				}catch(Exception e)
				{
					logger.log(Level.SEVERE, "Exception while trying to get asset list for assign owner notification",e);//No I18N
					try {
						ServiceDeskUtil.getInstance().populateErrorLog("Asset", e.getMessage(), "");
					}
					catch (Exception se) {
						logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, on failing to send notification Notify_AssetLoan",se);//No I18N
					}
				}



				if(userJSON !=null && userJSON.has("email_id") && userJSON.optString("email_id") != null)
				{ 
					
					// Each Long is unboxed to long, so the array must not hold null.
					for(long id:resourceIds) {
						try
						{
							// Workstations are read through the workstation entity and all other
							// assets through the asset entity.
							if(AssetUtil.getInstance().isWorkstation(id))
							{
								assetsJSON= SDPAPIUtil.getJSONObjectForEntity("workstation",id,EntityOperation.GET,null, null, true, null);			
							}
							else
							{
								assetsJSON= SDPAPIUtil.getJSONObjectForEntity("asset",id,EntityOperation.GET,null, null, true, null);		
							}

						}catch(Exception e)
						{
							logger.log(Level.SEVERE, "Exception while trying to get asset data for assign owner notification",e);
						}
						// populateData gets the text built so far and returns it with this asset's
						// row added, so rows accumulate across the loop.
						populateData = populateData(fields,populateData,assetsJSON,field_map);
					}
					// The table is filled once, after all asset rows are added.
					assetDetails = StringUtil.getInstance().replaceNotificationVariable(assetDetails,populateData,"table");

					String mesgToUser= (String) assetNotificationRow.get("CONTENT");
					String subToUser = (String) assetNotificationRow.get("SUBJECT");
					/* Notify the user with the asset details.
					 */
					try
					{
						String user_mail = userJSON.optString("email_id");
						// User values are HTML-encoded for the HTML mail. The asset table is
						// inserted as markup and is not encoded.
						String user = XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"));//No i18N
						String dept = userJSON.optJSONObject("department")!=null ? XSSEncoder.getInstance().encodeHTML(userJSON.optJSONObject("department").optString("name")) : "";//No i18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetDetails, "Assigned Assets");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");//No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, dept, "Department");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetDetails, "Assigned Assets");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, dept, "Department");//No I18N
						String firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name")); //No I18N
						String middleName =XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name")); //No I18N
						String lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name")); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName"); //No I18N
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");//No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName"); //No I18N
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");//No I18N
						try
						{
							// A null result means no mail was sent, so no notification row is
							// written and null is returned.
							String message = NotificationFactory.getInstance().sendMailNotification(user_mail, subToUser, mesgToUser, null , "text/html");//No I18N
							if(message != null) {
								notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "AssignOwnerNotification", message, user_mail, null, null , null , "Loan");//No I18N
							}else {
								logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");//No I18N
							}
						}catch (Exception e) {
							logger.log(Level.SEVERE,"Exception while trying to send Notify_Extend_Loan notify users",e);//No I18N
						}
					}catch (Exception fe) {
						logger.log(Level.SEVERE,"Exception while fetching EmailIDs to notify Notify_Extend_Loan notification. ",fe);//No I18N
					}
				}		
		}
			}
		return notificationId;
	}
	
}
