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
 * Builds and sends asset notification messages, such as return-asset
 * notifications, and keeps notification template fields in step with UDF
 * column changes.
 */
public class AssetNotificationUtil {

    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
    private Logger logger = null;

    public void notifyReturnAssets(JSONArray resources) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "ReturnAssetNotification", 0);
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
        sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        // Sorting by ORDER_BY fixes the column order. The header cells built here and the data
        // cells built in populateData both follow this same list, so they line up column for
        // column.
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        cri = cri.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), true, 0));
        sql.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        ArrayList<String> fields = new ArrayList<String>();
        String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        String populateData = "";
        HashMap<String, String> field_map = new HashMap<String, String>();
        field_map.put("acquisition_date", "display_value");
        field_map.put("operating_system", "os");
        field_map.put("warranty_expiry", "display_value");
        field_map.put("expiry_date", "display_value");

        // Nothing is sent unless a ReturnAssetNotification content row exists and is enabled.
        if (dob.containsTable("NotificationContent")) {
            Row assetNotificationRow = dob.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
            if (isEnabled) {
                if (dob.containsTable("NotificationTemplateFields")) {
                    Iterator itr = dob.getRows("NotificationTemplateFields");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String field = (String) row.get("FIELDNAME");
                        String displayName = "";
                        // UDF display names are stored as literal aliases, kept in step by
                        // updateUdfFields. Other fields hold resource bundle keys and are resolved
                        // through bnd.
                        if (field.startsWith("udf_")) {
                            displayName = (String) row.get("DISPLAYNAME");
                        } else {
                            displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                        }
                        fields.add(field);
                        populateData += StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name");
                    }
                    // With no selected template fields, populateData stays "" and fields is empty,
                    // so asset rows have no cells.
                    populateData = "<tr>" + populateData + "</tr>";
                }
                JSONObject notifications = new JSONObject();
                ArrayList loanIds = new ArrayList();
                if (resources.length() > 0) {
                    for (int i = 0; i < resources.length(); i++) {
                        JSONObject resLoanJSON = resources.optJSONObject(i);
                        if (resLoanJSON != null) {
                            if (resLoanJSON.optJSONObject("asset_loan").optJSONObject("loaned_to").optString("email_id") != null) {
                                JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");
                                String emailId = loanJSON.optJSONObject("loaned_to").optString("email_id");
                                String user = loanJSON.optJSONObject("loaned_to").optString("name");
                                Long loanId = loanJSON.optLong("id");
                                Long customLoanId = loanJSON.optLong("custom_id");
                                // Entries with no email id are skipped, because optString gives ""
                                // for a missing key.
                                if (!emailId.isEmpty() && user != null) {
                                    JSONArray assets = new JSONArray();
                                    JSONArray loans = new JSONArray();
                                    // Loans are grouped by the loaned_to name, so each user gets
                                    // one mail listing all their assets. The entry is rebuilt with
                                    // the accumulated arrays on every pass.
                                    if (notifications.has(user)) {
                                        if (notifications.optJSONObject(user).has("assets")) {
                                            assets = notifications.optJSONObject(user).optJSONArray("assets");
                                        }
                                        if (notifications.optJSONObject(user).has("loans")) {
                                            loans = notifications.optJSONObject(user).optJSONArray("loans");
                                        }
                                    }
                                    assets.put(resLoanJSON);
                                    Boolean isAddLoan = true;
                                    // Several assets can share one loan, so a custom loan id is
                                    // added to this user's list only once. For example, custom ids
                                    // 5, 5 and 7 give [5, 7].
                                    for (int j = 0; j < loans.length(); j++) {
                                        if (customLoanId.equals(loans.optLong(j))) {
                                            isAddLoan = false;
                                        }
                                    }
                                    if (isAddLoan) {
                                        loans.put(customLoanId);
                                    }
                                    notifications.put(user, new JSONObject().put("assets", assets).put("loans", loans));
                                    // loanIds keeps each loan id once, whichever user it belongs
                                    // to.
                                    if (!loanIds.contains(loanId)) {
                                        loanIds.add(loanId);
                                    }
                                }
                            }
                        }
                    }
                }
                Iterator itr = notifications.keys();

                while (itr.hasNext()) {
                    String userName = (String) itr.next();
                    String toAddress = null;
                    Long userId = null;
                    String from = null;
                    String to = null;
                    JSONArray assetIds = new JSONArray();
                    // The raw CONTENT and SUBJECT are read again for each user, so one user's
                    // substitutions never carry into the next mail.
                    String mesgToUser = (String) assetNotificationRow.get("CONTENT");
                    String subToUser = (String) assetNotificationRow.get("SUBJECT");
                    JSONArray assets = notifications.optJSONObject(userName).optJSONArray("assets");
                    JSONArray loans = notifications.optJSONObject(userName).optJSONArray("loans");
                    // Rows of this user's assets, starting from the header row
                    String userRows = populateData;
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject resLoanJSON = assets.optJSONObject(i);
                        assetIds.put(resLoanJSON.optLong("id"));
                        JSONObject loanJSON = resLoanJSON.optJSONObject("asset_loan");

                        // userName is reassigned per asset to the HTML-encoded loaned_to name. The
                        // encoded form is what fills the User variable and is stored with the
                        // notification.
                        userName = XSSEncoder.getInstance().encodeHTML(loanJSON.optJSONObject("loaned_to").optString("name"));
                        toAddress = loanJSON.optJSONObject("loaned_to").optString("email_id");
                        userId = loanJSON.optJSONObject("loaned_to").optLong("id");
                        // toAddress, userId, From and To are overwritten on each pass. After the
                        // loop they hold the values of the last asset in this user's group.
                        from = resLoanJSON.optJSONObject("start_time").optString("display_value");
                        to = resLoanJSON.optJSONObject("end_time").optString("display_value");
                        JSONObject resourceDetails = resLoanJSON.optJSONObject("asset");

                        //Get asset/workstation details for listed assets
                        String name = XSSEncoder.getInstance().encodeHTML(resourceDetails.optString("name"));
                        JSONObject search_criteria = new JSONObject();
                        search_criteria.put("field", "name");
                        search_criteria.put("condition", "=");
                        search_criteria.put("values", new JSONArray().put(name));
                        JSONObject list_info = new JSONObject().put("search_criteria", search_criteria);

                        JSONArray assetsJSON1 = null;
                        // Workstations are fetched as the workstation entity, whose record carries
                        // the computer_system and workstation_udf_fields that populateData reads.
                        if (AssetUtil.getInstance().isWorkstation(resourceDetails.getLong("id"))) {
                            assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("workstation", list_info, null, true, false);
                        } else {
                            assetsJSON1 = SDPAPIUtil.getJSONArrayForEntity("asset", list_info, null, true, false);
                        }
                        // Only the first match of the name search fills the row.
                        JSONObject assetJSON = assetsJSON1.optJSONObject(0);

                        userRows = populateData(fields, userRows, assetJSON, field_map);
                    }
                    // The $table placeholder receives the header row followed by one row per
                    // asset.
                    String userAssetData = StringUtil.getInstance().replaceNotificationVariable(assetData, userRows, "table");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, loans, "Loan");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userAssetData, "Loaned Assets");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, userName, "User");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");

                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, loans, "Loan");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userName, "User");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, userAssetData, "Loaned Assets");

                    // Name parts default to "-" so the placeholders are still filled when the user
                    // lookup fails.
                    String firstName = "-";
                    String lastName = "-";
                    String middleName = "-";
                    JSONObject userJSON = null;
                    // A failed user lookup is logged and the mail is still sent.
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
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName, "FirstName");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName, "MiddleName");
                    mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName, "LastName");

                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName, "FirstName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName, "MiddleName");
                    subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName, "LastName");

                    // Send failures are caught per user, so the remaining users are still
                    // processed.
                    try {
                        String message = NotificationFactory.getInstance().sendMailNotification(toAddress, subToUser, mesgToUser, null, "text/html");
                        // A null message means no mail went out. No notification row or loan
                        // history is written in that case.
                        if (message != null) {
                            Long notificationId = NotificationFactory.getInstance().populateNotificationTable(userId, null, subToUser, mesgToUser, "ReturnAssetNotification", message, userName, null, null, null, "Loan");
                            if (notificationId != null) {
                                for (int i = 0; i < loanIds.size(); i++) {
                                    Long loanId = (Long) loanIds.get(i);
                                    AssetLoanUtil.getInstance().updateNotificationHistory("ReturnAssetNotification", loanId, assetIds, false, notificationId);
                                }
                            }
                        } else {
                            logger.log(Level.SEVERE, "Mail Box disabled for some mailIDs and so Message is not sentNotify_AssetLoan");
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to send Notify_AssetLoan notify users", e);
                    }

                }
            }
        }
    }

    /**
     *
     * Method to check whether a notification content matching the given type
     * has a frequency set
     *
     * @param notifyType
     * @return Boolean
     *
     */
    public Boolean isNotifyPeriodically(String notifyType) throws Exception {
        DataObject dObj = null;
        Criteria crit = null;
        Object object = null;

        // Returns true when at least one NotificationContent row matches both criteria, and false
        // when none does.
        crit = new Criteria(new Column("NotificationContent", "NOTIFICATIONTYPE"), notifyType, 2, false);
        crit = crit.and(new Criteria(new Column("NotificationContent", "FREQUENCY"), object, 1));
        dObj = DataAccessUtil.getInstance().get("NotificationContent", crit);
        if (dObj.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Appends one table row to template, with one HTML-encoded cell per entry of fields, in list
     * order. If an exception occurs, it is logged and the row is closed with only the cells added
     * so far.
     */
    public String populateData(ArrayList<String> fields, String template, JSONObject data, HashMap<String, String> field_map) throws Exception {
        template = "<tr>" + template;
        String table = "<td style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        String field = "";
        try {
            for (String field1 : fields) {
                field = field1;
                logger.log(Level.INFO, "Inside populateData. Field  is : " + field);
                Object value = null;
                if (field.equalsIgnoreCase("resource_name")) {
                    if (data.has("name") && data.get("name") != JSONObject.NULL) {
                        value = data.getString("name");
                    } else {
                        value = "-";
                    }
                } else if (field.equalsIgnoreCase("service_tag") || field.equalsIgnoreCase("system_manufacturer")) {
                    if (data.has("computer_system") && data.get("computer_system") != JSONObject.NULL) {
                        // service_tag and system_manufacturer live inside computer_system. opt
                        // yields null when absent, which later becomes "-".
                        value = data.getJSONObject("computer_system").opt(field);
                    } else {
                        value = "-";
                    }
                } else if (field.startsWith("udf_")) {
                    if (data.has("udf_fields") && data.get("udf_fields") != JSONObject.NULL && data.optJSONObject("udf_fields").has(field) && data.optJSONObject("udf_fields").get(field) != JSONObject.NULL) {
                        JSONObject udf_fields = data.optJSONObject("udf_fields");
                        // Date UDFs are objects, so only their display_value is shown.
                        if (field.startsWith("udf_date_")) {
                            value = udf_fields.getJSONObject(field).get("display_value");
                        } else {
                            value = udf_fields.get(field);
                        }
                    } else if (data.has("workstation_udf_fields") && data.get("workstation_udf_fields") != JSONObject.NULL && data.optJSONObject("workstation_udf_fields").has(field) && data.optJSONObject("workstation_udf_fields").get(field) != JSONObject.NULL) {
                        JSONObject workstation_udf_fields = data.optJSONObject("workstation_udf_fields");
                        if (field.startsWith("udf_date_")) {
                            value = workstation_udf_fields.getJSONObject(field).get("display_value");
                        } else {
                            value = workstation_udf_fields.get(field);
                        }
                    } else {
                        value = "-";
                    }
                } else {
                    if (data.has(field) && data.get(field) != JSONObject.NULL) {
                        if (data.get(field) instanceof JSONObject) {
                            JSONObject object_data = data.getJSONObject(field);
                            // field_map picks the key to show from a nested object. For example,
                            // operating_system shows os and the date fields show display_value.
                            // Other objects show name.
                            if (field_map.containsKey(field)) {
                                value = object_data.get(field_map.get(field));
                            } else {
                                value = object_data.get("name");
                            }
                        } else {
                            value = data.get(field);
                        }
                    } else {
                        value = "-";
                    }
                }

                // In org.json, JSONObject.NULL.equals(null) is true, so this also catches JSON
                // nulls read from nested objects. Missing, null and empty values all show as "-".
                if (value == null || value.equals(null) || value.equals("")) {
                    value = "-";
                }

                // Every value is HTML-encoded before it goes into the cell.
                template += StringUtil.getInstance().replaceNotificationVariable(table, XSSEncoder.getInstance().encodeHTML(String.valueOf(value)), "field_name");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception  populateData:", e);
        }
        template += "</tr>";
        return template;
    }

    /**
     * Deletes template fields for the removed columns of tableName, then drops Multi Line UDFs and
     * syncs the other display names with ColumnAliases. An empty removedColumns skips the delete.
     */
    public void updateUdfFields(String tableName, ArrayList removedColumns) throws Exception {
        if (removedColumns.size() > 0) {
            Criteria cr = new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0);
            cr = cr.and(new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), removedColumns.toArray(), 8));
            ResourcesUtil.getInstance().delete(cr);
        }

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));

        query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        DataObject dobject = DataAccessUtil.getInstance().get(query);

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
        sq.setCriteria(new Criteria(Column.getColumn("NotificationTemplateFields", "TABLENAME"), tableName, 0));
        sq.addSelectColumn(Column.getColumn("NotificationTemplateFields", "*"));
        // This is read after the delete above, so the rows just removed are not in dob1 and cannot
        // be written back by the update below.
        DataObject dob1 = DataAccessUtil.getInstance().get(sq);

        if (dobject.containsTable("ColumnAliases")) {
            Iterator udfItr = dobject.getRows("ColumnAliases");
            while (udfItr.hasNext()) {
                Row row = (Row) udfItr.next();
                String columnName = row.getString("COLUMNNAME");
                String field_type = row.getString("FIELD_TYPE");
                // Multi Line UDFs are dropped from the template fields entirely. Every other UDF
                // gets its DISPLAYNAME reset to the current alias.
                if (field_type.equalsIgnoreCase("Multi Line")) {
                    dob1.deleteRows("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
                } else {
                    dob1.set("NotificationTemplateFields", "DISPLAYNAME", row.getString("ALIASNAME"), new Criteria(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"), columnName, 0));
                }
            }
        }

        // One update persists all the deletions and renames made on dob1.
        ResourcesUtil.getInstance().update(dob1);
    }
}
