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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and sends loan expiry notifications for asset loans, using the LoanExpiryNotification
 * configuration.
 */
public class AssetNotificationUtil {
	
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

	private Logger logger = null;
	
	  /**
	   * Reads the LoanExpiryNotification settings and selected template fields, finds loans and
	   * loaned assets due for notice, then mails each loan's recipients and records in-app
	   * notifications. Nothing happens without a configuration row or when it is disabled.
	   */
	  public void checkAndSendLoanExpiryNotification() throws Exception {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
	        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "LoanExpiryNotification", 0);
	        sql.addJoin(new Join("NotificationContent","NotificationTemplate",new String[] {"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONCONTENTID"},1));
	        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields",new String[] {"TEMPLATEID"},new String[]{"TEMPLATEID"},1));
	        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields","*"));
	        sql.addSelectColumn(Column.getColumn("NotificationContent","*"));
	        // Sorting by ORDER_BY keeps the header cells and the fields list in the same order,
	        // which populateData relies on when filling each asset row.
	        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"),true));
	        cri=cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"),true,0));
	        sql.setCriteria(cri);
	        DataObject dob = DataAccessUtil.getInstance().get(sql);
	        ArrayList<String> fields = new ArrayList<String>();
	        // Header cell template. $field_name is replaced with each field's display label.
	        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
	        String populateData = "";
	        // Maps field names to the JSON key that holds their printable value.
	        HashMap<String, String> field_map = new HashMap<String, String>();
	    	field_map.put("acquisition_date", "display_value");
			field_map.put("operating_system", "os");
	    	field_map.put("warranty_expiry", "display_value");
	    	field_map.put("expiry_date", "display_value");
			field_map.put("loan_end", "display_value");
	        if(dob.containsTable("NotificationContent")){
	            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
	            Boolean isEnabled = (Boolean)assetNotificationRow.get("ISENABLED");
	            Long escalateBefore = (Long)assetNotificationRow.get("ESCALATEBEFORE");
	            Long escalateAfter = (Long)assetNotificationRow.get("ESCALATEAFTER");
	            if(isEnabled){
		            if(dob.containsTable("NotificationTemplateFields")){
		                Iterator itr = dob.getRows("NotificationTemplateFields");
		                while(itr.hasNext()){
		                    Row row = (Row)itr.next();
		                    String field = (String)row.get("FIELDNAME");
		                    String displayName = "";
		    				// udf_ field labels are shown as stored. Other labels are resource
		    				// keys translated through bnd.
		    				if (field.startsWith("udf_")) {
		    					displayName = (String) row.get("DISPLAYNAME");
		    				} else {
		    					displayName = bnd.getString((String) row.get("DISPLAYNAME"));
		    				}
		                    fields.add(field);
		                    populateData = populateData + StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
		                }
		                // The header cells are wrapped in one row. This stays empty when no
		                // template fields are selected.
		                populateData = "<tr>" + populateData + "</tr>";
		            }
		            String leaseExpiryTechs = fetchEmailIdsToNotify("LoanExpiryNotification");
		            Date now = new Date();
		            // Periodic mode anchors "today" to the last second of the day, so assets
		            // ending any time today are inside the window. Otherwise it anchors to
		            // midnight.
		            if(isNotifyPeriodically("LoanExpiryNotification")) {
		            	now.setHours(23);
		            	now.setMinutes(59);
		            	now.setSeconds(59);
		            }
		            else {
		            	now.setHours(0);
		            	now.setMinutes(0);
		            	now.setSeconds(0);
		            }
		            long todaysTime = now.getTime();
					// Drops the milliseconds so the boundaries fall on whole seconds. For example,
					// 86399999 becomes 86399000.
					todaysTime = todaysTime - (todaysTime % 1000);
		            // Adds one day so the window covers the whole last day. For example,
		            // ESCALATEBEFORE 3 gives 4 * 86400000 = 345600000 ms past todaysTime. The
		            // multiplication runs in long because escalateBefore is a Long.
		            escalateBefore =escalateBefore+1;
		            long escalationPeriodEndTime = todaysTime + Long.valueOf(escalateBefore * 24 * 60 * 60 * 1000);
					long escalationPeriodAfter = 0l;
					if(escalateAfter != null){
						// Lower bound of the extended_to window is escalateAfter days back. For
						// example, 2 days subtracts 172800000 ms. With no ESCALATEAFTER the window
						// starts today.
						escalationPeriodAfter = todaysTime - Long.valueOf(escalateAfter * 24 * 60 * 60 * 1000);
					}
					else{
						escalationPeriodAfter = todaysTime;
					}
					int start_index= 0;
					int totalCount = 0;
					JSONArray assetLoanIds = new JSONArray();
					JSONArray loans = new JSONArray();
					JSONObject list_info = new JSONObject();
					list_info.put("get_total_count", true);
					list_info.put("row_count",100);
					list_info.put("sort_field","id");
					list_info.put("sort_order","asc");
					JSONObject search_cri = new JSONObject().put("field","status").put("condition","=").put("values","On Loan").put("logical_operator","AND");
                    // Non-periodic mode only picks loans not yet escalated whose extended_to falls
                    // in the window. Periodic mode filters each asset's date further down instead.
                    if(!isNotifyPeriodically("LoanExpiryNotification")){
						JSONArray child_cri = new JSONArray();
						child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("values", "false").put("logical_operator", "AND"));
						child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));
						child_cri.put(new JSONObject().put("field", "extended_to").put("condition", "gte").put("values", new JSONArray().put(escalationPeriodAfter)).put("logical_operator", "AND"));
						search_cri.put("children", child_cri);
					}
					// Pages through on-loan loans 100 at a time, stopping when the response has no
					// asset_loans or has_more_rows is false.
					while (start_index <= totalCount){
						list_info.put("start_index",start_index);
						JSONObject resultJSON = AssetLoanUtil.getInstance().getAssetLoans(search_cri, list_info);
						JSONArray loansJSON = resultJSON.optJSONArray("asset_loans");
						if (loansJSON == null) {
							break;
						}
						for(int i=0; i<loansJSON.length();i++){
							JSONObject assetLoan = loansJSON.optJSONObject(i);
							Long loanId = assetLoan.getLong("id");
							if(loanId != null){
								assetLoanIds.put(loanId);
							}
							loans.put(assetLoan);
						}
						JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
						Boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
						if (!has_more_rows) {
							break;
						}
						start_index += 100;
					}

					JSONObject asset_list = new JSONObject();
					JSONArray loanResourceIds = new JSONArray();
                    // Skips the loaned-asset query when no loan matched, which leaves asset_list
                    // empty so no mail is sent.
                    if(assetLoanIds.length()>0) {
						JSONObject res_list_info = new JSONObject();
						res_list_info.put("get_total_count", true);
						res_list_info.put("row_count", 100);
						res_list_info.put("sort_field", "id");
						res_list_info.put("sort_order", "asc");
						JSONObject res_search_cri = new JSONObject().put("field", "is_returned").put("condition", "=").put("value", false).put("logical_operator", "AND");
						JSONArray res_child_cri = new JSONArray();
						if (!isNotifyPeriodically("LoanExpiryNotification")) {
							res_child_cri.put(new JSONObject().put("field", "is_escalated").put("condition", "=").put("value", false).put("logical_operator", "AND"));
							res_child_cri.put(new JSONObject().put("field", "end_time").put("condition", "lte").put("values", new JSONArray().put(escalationPeriodEndTime)).put("logical_operator", "AND"));
						}
						res_child_cri.put(new JSONObject().put("field", "asset_loan.id").put("condition", "=").put("values", assetLoanIds).put("logical_operator", "AND"));
						res_search_cri.put("children", res_child_cri);

						start_index = 0;
						totalCount = 0;
						// Pages 100 rows at a time. totalCount is refreshed from each response,
						// and the loop also stops once has_more_rows is false.
						while (start_index <= totalCount) {
							res_list_info.put("start_index", start_index);
							JSONObject resultJSON = AssetLoanUtil.getInstance().getLoanedAssets(res_search_cri, res_list_info);
							if (resultJSON == null) {
								break;
							}
							JSONArray assetArray = resultJSON.optJSONArray("loaned_assets");
							for (int i = 0; i < assetArray.length(); i++) {
								JSONObject assetLoan = assetArray.optJSONObject(i);
								Long assetId = assetLoan.optLong("id");
								if (assetId != null) {
									Boolean isAssetExpired = true;
									// periodic mode: notify only on days matching the configured frequency within the escalation window
			 					if(isNotifyPeriodically("LoanExpiryNotification")) {
										Long endTime = assetLoan.optJSONObject("end_time").optLong("value");
                   						isAssetExpired = false;
										Long escalatebefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
										Long frequency = (Long) assetNotificationRow.get("FREQUENCY");
										// This sets the shared escalateAfter to 0 the first time
										// it is null, so every later asset also sees 0.
										if (escalateAfter == null) {
											escalateAfter = 0l;
										}
										long endTimebefore = endTime + Long.valueOf(escalateAfter * 24 * 60 * 60 * 1000);
										long endTimeAfter = endTime - Long.valueOf(escalatebefore * 24 * 60 * 60 * 1000);
										long daysDiff = AssetUtil.getInstance().printDiff(new Date(todaysTime), new Date(endTime), null, null);
										// Periodic mode only: the asset qualifies when today lies
										// between ESCALATEBEFORE days before its end time and
										// escalateAfter days after it. The variable names are
										// reversed: endTimeAfter is the lower bound and
										// endTimebefore is the upper bound.
										if (todaysTime <= endTimebefore &&  todaysTime >= endTimeAfter) {
											// Asset matches on days where the day difference
											// modulo FREQUENCY equals ESCALATEBEFORE modulo
											// FREQUENCY, or on the exact end time. For example,
											// with ESCALATEBEFORE 7 and FREQUENCY 3, differences
											// 7, 4 and 1 match. A FREQUENCY of zero throws
											// ArithmeticException.
											long val = Math.abs(daysDiff % frequency);
											long val2 = escalatebefore % frequency;
											if (val == val2 || endTime == todaysTime) {
												isAssetExpired = true;
											}
										}
									}
									if (isAssetExpired) {
										loanResourceIds.put(assetId);
										String loanId = assetLoan.optJSONObject("asset_loan").optString("id");
										JSONArray assets = new JSONArray();
										// Groups the qualifying assets by their parent loan id
										// string so each loan gets a single mail listing all its
										// assets.
										if (asset_list.has(loanId)) {
											assets = asset_list.optJSONArray(loanId);
										}
										assets.put(assetLoan);
										asset_list.put(loanId, assets);
									}
								}
							}
							JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
							Boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
							totalCount = resultListJSON.optInt("total_count");
							if (!has_more_rows) {
								break;
							}
							start_index += 100;
						}
					}
					
					for(int i=0; i<loans.length(); i++){
						JSONObject loanJSON = loans.optJSONObject(i);
						// Names are HTML-encoded because they are inserted into an HTML mail body.
						String user = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
						Long createdBy = loanJSON.optJSONObject("created_by").optLong("id");
						Long userId = loanJSON.optJSONObject("loaned_to").optLong("id");
						String techMailID = loanJSON.optJSONObject("created_by").optString("email_id");
						String userMailID =loanJSON.optJSONObject("loaned_to").optString("email_id");
						String loanId = loanJSON.optString("id");
						Long customLoanId = loanJSON.optLong("custom_id");
						String from = loanJSON.getJSONObject("start_time").getString("display_value");
						String to = loanJSON.getJSONObject("extended_to").getString("display_value");
						String mailTo = "";
						// Recipients are the loanee plus the loan creator. If both addresses are
						// empty, the configured notification recipients are used.
						if(!"".equals(userMailID)){
							mailTo = userMailID;
							if(!"".equals(techMailID)){
								mailTo=mailTo.concat(",").concat(techMailID);
							}
						}
						else if(!"".equals(techMailID)){
							mailTo = techMailID;
						}
						if("".equals(mailTo)){
							mailTo=leaseExpiryTechs;
						}
						JSONArray assetArray = asset_list.optJSONArray(loanId);
						// Loans with no qualifying asset get no mail.
						if(assetArray!=null && assetArray.length()>0){
							String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
							// Each loan starts from the shared header row, and one row is appended
							// per asset.
							String populateLoanData = populateData;
							for(int asset=0; asset<assetArray.length(); asset++){
								JSONObject resourceDetails=assetArray.optJSONObject(asset);
								String end_time =resourceDetails.optJSONObject("end_time").optString("display_value");
								JSONObject resJSON = resourceDetails.optJSONObject("asset");
								String name = XSSEncoder.getInstance().encodeHTML(resJSON.optString("name"));
								JSONObject search_criteria = new JSONObject();
								search_criteria.put("field", "name");
								search_criteria.put("condition", "=");
								search_criteria.put("values", new JSONArray().put(name));
								JSONObject list_info1 = new JSONObject().put("search_criteria", search_criteria);
								JSONArray assetsJSON1 = null;
								if (AssetUtil.getInstance().isWorkstation(resJSON.getLong("id"))) {
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info1, null, true, false);
								} else {
									assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info1, null, true, false);
								}
								// Looks up the asset by its HTML-encoded name and uses only the
								// first match. end_time is added because it is not part of the
								// looked-up record.
								JSONObject assetJSON = assetsJSON1.optJSONObject(0);
								assetJSON.put("end_time", end_time);
								populateLoanData = populateData(fields, populateLoanData, assetJSON, field_map);
							}
							assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateLoanData, "table");
							String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "CONTENT");
							String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry("LoanExpiryNotification", "SUBJECT");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Loan Expired Assets");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customLoanId, "Loan");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user , "User");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from , "From");
							mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to , "To");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, assetData, "Loan Expired Assets");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customLoanId, "Loan");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from , "From");
							subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to , "To");
							// "-" remains in the mail when the user lookup fails or returns
							// nothing.
							String firstName = "-";
							String lastName = "-";
							String middleName = "-";
							JSONObject userJSON = null;
							try {
								userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to get user details for :"+userId,e);
							}
							if (userJSON != null) {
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
							// Send failures are caught per loan so the remaining loans are still
							// processed.
							try {
								String message = NotificationFactory.getInstance().sendMailNotification(null, mailTo, subToUser, mesgToUser, leaseExpiryTechs,
										"text/html", null, null, null, null, null, "Loan", new Long(loanId),true);
								// A null message means the mail was not sent, so no notification
								// history or in-app notification is recorded.
								if (message != null) {
									Long notificationId=NotificationFactory.getInstance().populateNotificationTable(null, null, subToUser, mesgToUser,
												"LoanExpiryNotification", message,mailTo,leaseExpiryTechs, null, null, "Loan");
									AssetLoanUtil.getInstance().updateNotificationHistory("LoanExpiryNotification",new Long(loanId),loanResourceIds,true,notificationId);
									DataObject notifDO = ResourcesUtil.getInstance().constructDataObject();
									Row notifyRow = new Row("DynamicNotifications");
									notifyRow.set("MODULEID", loanId);
									notifyRow.set("CUSTOMID", customLoanId);
									notifyRow.set("MODULE", "Loan");
									notifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
									notifyRow.set("NOTIFY_TYPE", "Loan-Expired");
									notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
									notifDO.addRow(notifyRow);
									Row users_notifyRow = new Row("UserNotifications");
									users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
									users_notifyRow.set("USERID",createdBy);
									users_notifyRow.set("ISREAD",false);
									notifDO.addRow(users_notifyRow);
									// Adds a second in-app notification only when the loanee is
									// not the creator, avoiding a duplicate row for the same user.
									if(!createdBy.equals(userId)) {
										users_notifyRow = new Row("UserNotifications");
										users_notifyRow.set("DYNAMICNOTIFICATIONID",notifyRow.get("DYNAMICNOTIFICATIONID"));
										users_notifyRow.set("USERID",userId);
										users_notifyRow.set("ISREAD",false);
										notifDO.addRow(users_notifyRow);
									}
									DataObject addedDO = ResourcesUtil.getInstance().add(notifDO);
									NotificationActionInvoker.getInstance().pushNotification(addedDO);
									// The user notification cache is updated only when the add
									// actually stored a DynamicNotifications row.
									if (addedDO.containsTable("DynamicNotifications")) {
										NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
									}
								}
								else{
									logger.log(Level.SEVERE,"Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
								}
							} catch (Exception e) {
								logger.log(Level.SEVERE,"Exception while trying to send Loan Expiry Notification to users",e);
							}
						}
					}
				}
	        }
	    }
	}
