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

/**
 * Builds and sends loan-extension notification mails for loaned assets, sending one mail per loan
 * id.
 */
public class AssetNotificationUtil {
	SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	private Logger logger = null;
	
	/**
	 * Each element of resources is expected to carry asset_loan (with loaned_to and start_time),
	 * asset and end_time. Nothing is sent unless the ExtendLoanNotification content exists and is
	 * enabled.
	 */
	public void notifyAssetLoanExtendInfo(final JSONArray resources) throws Exception {
		final SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("NotificationContent"));
		Criteria cri = new  Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),"ExtendLoanNotification",0);
		sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[] {"NOTIFICATIONCONTENTID"},1));
		sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"},1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		// Ascending ORDER_BY keeps the header cells in the same order as the fields list that
		// drives the data cells.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
		cri = cri.and(new  Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
		sql.setCriteria(cri);
		
		final DataObject dob=DataAccessUtil.getInstance().get(sql);
		final ArrayList<String> fields=new ArrayList<String>();
		final String assetData="<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
		final String table="<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
		String populateData="";
		// Handed with fields to populateData for every asset, so the header and data columns come
		// from the same field list.
		final HashMap<String, String> field_map = new HashMap<String, String>();
		field_map.put("acquisition_date", "display_value");
		field_map.put("operating_system", "os");
		field_map.put("warranty_expiry", "display_value");
		field_map.put("expiry_date", "display_value");
		
		if(dob.containsTable("NotificationContent"))
		{
			final Row assetNotificationRow=dob.getFirstRow("NotificationContent");
			final Boolean isEnabled=(Boolean) assetNotificationRow.get("ISENABLED");
			
			if(isEnabled)
			{
				if(dob.containsTable("NotificationTemplateFields"))
				{
					final Iterator itr=dob.getRows("NotificationTemplateFields");
					while(itr.hasNext())
					{
						final Row row=(Row)itr.next();
						final String field=(String)row.get("FIELDNAME");
						String displayName="";
						// User-defined fields keep their stored display name. Other fields treat
						// DISPLAYNAME as a resource bundle key.
						if(field.startsWith("udf_")){
							displayName=(String)row.get("DISPLAYNAME");
						}else{
							displayName=bnd.getString((String)row.get("DISPLAYNAME"));
						}
						fields.add(field);
						populateData += StringUtil.getInstance().replaceNotificationVariable(table, displayName,"field_name");	
					}
					// Every header cell goes into one row. With no selected fields, populateData
					// stays empty and no header row is built.
					populateData="<tr>"+populateData+"</tr>";
				}
				// group the loaned resources by loan id
				final JSONObject notifications = new JSONObject();
				// Resources are grouped by loan id so that all assets of one loan go into a single
				// mail. Entries with an empty email_id are dropped.
				if (resources.length() > 0) {
					for (int i = 0; i < resources.length(); i++) {		
						final JSONObject resLoanJSON = resources.optJSONObject(i);
						if (resLoanJSON != null && resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id")!=null) {
							final JSONObject loanJSON=resLoanJSON.optJSONObject("asset_loan");
							final String emailId=loanJSON.optJSONObject("loaned_to").optString("email_id");
							final String loanId = loanJSON.optString("id");
							if(!"".equals(emailId) && loanId!=null){
								JSONArray assets= new JSONArray();
								if(notifications.has(loanId)){
									assets= notifications.optJSONArray(loanId);
								}							
								assets.put(resLoanJSON);		
								notifications.put(loanId, assets);
							}
						}
					}
				}

				// Within a loan, the recipient, user id, custom id and times are overwritten by
				// each asset, so the last asset in the group supplies them.
				Iterator itr=notifications.keys();
				while (itr.hasNext()) {
					final String loanId = (String) itr.next();										
					String toAddress =null;
					Long userId =null;
					String to=null;
					String user=null;
					Long customLoanId = null;
					String from=null;					
					final JSONArray assetIds=new JSONArray();
					String mesgToUser=(String)assetNotificationRow.get("CONTENT");
					String subToUser=(String)assetNotificationRow.get("SUBJECT");					
					JSONObject loanJSON=null;
					// Starts from the header row and is passed through populateData once per asset
					// of this loan.
					String loanRows=populateData;
					
					final JSONArray assets=notifications.optJSONArray(loanId);
					if(assets.length()>0){
						for(int i=0;i<assets.length();i++){
							final JSONObject resLoanJSON=assets.optJSONObject(i);
							assetIds.put(resLoanJSON.optLong("id"));
							loanJSON=resLoanJSON.optJSONObject("asset_loan");
							user=XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
							toAddress=loanJSON.optJSONObject("loaned_to").optString("email_id");
							userId=loanJSON.optJSONObject("loaned_to").optLong("id");
							// The extended time is read from the resource's end_time, while the
							// start time comes from the loan.
							to=resLoanJSON.optJSONObject("end_time").optString("display_value");
							from=loanJSON.getJSONObject("start_time").getString("display_value");
							customLoanId=loanJSON.optLong("custom_id");
							
							final JSONObject resourceDetails =resLoanJSON.optJSONObject("asset");
							// The HTML-encoded name is also the value used to search for the
							// asset.
							final String name=XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
							final JSONObject search_criteria = new JSONObject();
							search_criteria.put("field", "name");
							search_criteria.put("condition", "=");
							search_criteria.put("values", new JSONArray().put(name));
							final JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);
							JSONArray assetsJSON1 = null;
							// Workstations and other assets are looked up through different
							// entities.
							if(AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))){
								assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null, true, false);
							}else{
								assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
							}
							// Only the first match is used. With no match this is null.
							JSONObject assetJSON = assetsJSON1.optJSONObject(0);
							
							loanRows = populateData(fields,loanRows,assetJSON,field_map);
						}
						String loanAssetData = StringUtil.getInstance().replaceNotificationVariable(assetData, loanRows, "table");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,customLoanId,"Loan");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,loanAssetData,"Loaned Assets");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,user,"User");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,to,"ExtendedTime"); 
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,from,"From");
										
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,customLoanId,"Loan");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,user,"User");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,loanAssetData,"Loaned Assets");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,to,"ExtendedTime"); 
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,from,"From");
						
						// "-" stays in the name placeholders when the user lookup fails or returns
						// nothing. A failed lookup is only logged, and the mail is still sent.
						String firstName="-";
						String lastName="-";
						String middleName="-";
						JSONObject userJSON = null;
						try {
							userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);						
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while trying to get user details for :" + userId, e);
						}

						if (userJSON != null) {
							firstName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"));
							middleName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("middle_name"));
							lastName = XSSEncoder.getInstance().encodeHTML(userJSON.optString("last_name"));
						}
						
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,firstName,"FirstName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,middleName,"MiddleName");
						mesgToUser=StringUtil.getInstance().replaceNotificationVariable(mesgToUser,lastName,"LastName");
						
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,firstName,"FirstName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,middleName,"MiddleName");
						subToUser=StringUtil.getInstance().replaceNotificationVariable(subToUser,lastName,"LastName");
						
						try 
						{
							// A null result means the mail was not sent. The notification and
							// history rows are written only when a message is returned.
							final String message =NotificationFactory.getInstance().sendMailNotification(toAddress,subToUser,mesgToUser,null,"text/html");
							if(message !=null)
							{
								Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId,null,subToUser,mesgToUser,"ReturnAssetNotification",message,user,null,null,null,"Loan");
								if(notificationId != null){
									// A non-numeric loan id throws here and lands in the catch
									// below, so the mail is sent but no history is recorded.
									AssetLoanUtil.getInstance().updateNotificationHistory("ExtendLoanNotification", new Long(loanId), assetIds, false,notificationId);
								}
							}
							else {
								logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
							}
						} catch (Exception e)
						{
							// A failure for one loan is logged and the loop moves on to the next
							// loan.
							logger.log(Level.SEVERE,"Exception while trying to send Notify_AssetLoan notify users",e);
						}
					}
				}

			}
		}
	
	}
}
