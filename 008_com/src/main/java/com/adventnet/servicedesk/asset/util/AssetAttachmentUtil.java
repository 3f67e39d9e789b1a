/*
 * Links stored attachments to the record they belong to, with the record's kind chosen by a module
 * name string. addModuleJoins extends an attachment select query with the join and id criteria for
 * one module. addModuleRow adds the matching link row for one attachment into a DataObject. Both
 * methods dispatch on the same case-sensitive module names, so a new module needs a branch in
 * each. For an unknown name, each method returns the query or DataObject unchanged. A single
 * shared instance is handed out through getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetAttachmentUtil implements AttachmentUtilInterface {
    /**
     * Holds the shared instance; it stays null until getInstance first runs.
     */
    public static AssetAttachmentUtil util = null;
    public static Logger logger = Logger.getLogger(AssetAttachmentUtil.class.getName());

    public AssetAttachmentUtil() throws Exception {
        logger.log(Level.INFO, " AssetAttachmentUtil ");
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static AssetAttachmentUtil getInstance() throws Exception {
        if (util == null) {
            util = new AssetAttachmentUtil();
        }
        return util;
    }

    /**
     * Adds to sql a join from SDeskAttachment to the module's link table, plus a criteria on that
     * table's owner id column with modID, then returns sql itself. The caller's query must
     * therefore already contain SDeskAttachment. Names are compared exactly, so "Software" matches
     * no branch and sql comes back untouched, and a null moduleName throws NullPointerException.
     * SystemLog is the one branch that returns a different query object.
     */
    public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID) {
        if (moduleName.equals("Contract")) {
            Join join = new Join("SDeskAttachment", "ContractAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.setCriteria(new Criteria(Column.getColumn("ContractAttachment", "CONTRACTID"), modID, 0));
            sql.addJoin(join);
        } else if (moduleName.equals("software")) {
            Join join = new Join("SDeskAttachment", "SoftwareAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.setCriteria(new Criteria(Column.getColumn("SoftwareAttachment", "SOFTWAREID"), modID, 0));
            sql.addJoin(join);

        } else if (moduleName.equals("PurchaseRequest")) {
            Join join = new Join("SDeskAttachment", "PRAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.setCriteria(new Criteria(Column.getColumn("PRAttachment", "REQUESTID"), modID, 0));
            sql.addJoin(join);
        } else if (moduleName.equals("Notifications") || moduleName.equals("PONotifications")) {
            Join attachmentJoin = new Join("SDeskAttachment", "Notify_Attachments",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.addJoin(attachmentJoin);
            Join notificationJoin = new Join("Notify_Attachments", "Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
            sql.addJoin(notificationJoin);
            sql.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), modID, 0));

        } else if (moduleName.equals("Resource")) {
            Join join = new Join("SDeskAttachment", "ResourceAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.addJoin(join);
            sql.setCriteria(new Criteria(Column.getColumn("ResourceAttachment", "RESOURCEID"), modID, 0));
        } else if (moduleName.equals("CMDB")) {
            Join join = new Join("SDeskAttachment", "DocumentAttachments",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.setCriteria(new Criteria(Column.getColumn("DocumentAttachments", "CIID"), modID, 0));
            sql.addJoin(join);
        } else if (moduleName.equals("User")) {
            Join join = new Join("SDeskAttachment", "UserAttachments",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.setCriteria(new Criteria(Column.getColumn("UserAttachments", "USERID"), modID, 0));
            sql.addJoin(join);
        } else if (moduleName.equals("PurchaseOrder")) {
            Join join = new Join("SDeskAttachment", "PurchaseOrderAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            sql.setCriteria(new Criteria(Column.getColumn("PurchaseOrderAttachment", "POID"), modID, 0));
            sql.addJoin(join);
        } else if (moduleName.equals("AccContDetail")) {
            logger.log(Level.INFO, "Getting for the Contract id:{0}", modID);
            Join join = new Join("SDeskAttachment", "AccContAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            Criteria crit = new Criteria(Column.getColumn("AccContAttachment", "CONTRACTID"), modID, 0);
            sql.addJoin(join);
            sql.setCriteria(crit);
        } else if (moduleName.equals("SystemLog")) {
            logger.log(Level.FINE, "Getting for systemLog viewer", modID);
            // The caller's sql is ignored here. A fresh query starts from ErrorLog and reaches
            // SDeskAttachment through ErrorLogAttachments, the reverse of the join direction used
            // by the other branches, and modID is matched against ERRORLOGID.
            SelectQuery modified_sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
            Join join = new Join("ErrorLog", "ErrorLogAttachments",
                    new String[]{"ERRORLOGID"}, new String[]{"ERRORLOGID"}, 2);
            modified_sql.addJoin(join);
            join = new Join("ErrorLogAttachments", "SDeskAttachment",
                    new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, 2);
            modified_sql.addJoin(join);
            modified_sql.setCriteria(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), modID, 0));
            return modified_sql;
        }
        return sql;
    }

    /**
     * Delegates with isDescAsAtachment set to false, so callers of this shorter form always get
     * the notification link row for Notifications and PONotifications.
     */
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId,
            Row attRow1, Long userID, Long time, String desc) throws Exception {
        return addModuleRow(attDO, moduleName, modId, attRow1, userID, time, desc, false);
    }

    /**
     * Builds a new row in the module's link table holding modId and the ATTACHMENTID read from
     * attRow1, adds it to attDO and returns that same attDO. attRow1 must already carry
     * ATTACHMENTID, and ATTACHMENTNAME for PurchaseRequest. SystemLog and unknown names add
     * nothing. userID and time are read only by the PurchaseRequest branch, and desc is read by no
     * branch.
     */
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId,
            Row attRow1, Long userID, Long time, String desc, boolean isDescAsAtachment) throws Exception {
        if (moduleName.equals("Contract")) {
            Row attRow = new Row("ContractAttachment");
            attRow.set("CONTRACTID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("software")) {
            Row attRow = new Row("SoftwareAttachment");
            attRow.set("SOFTWAREID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("PurchaseRequest")) {
            Row attRow = new Row("PRAttachment");
            attRow.set("REQUESTID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
            // Besides the link row, a purchase request gets a history entry recording who added
            // the attachment and when, plus a diff row that names the attachment as the current
            // ATTACHMENTNAME value.
            Row historyRow = new Row("PRHistory");
            historyRow.set("REQUESTID", modId);
            historyRow.set("OPERATIONOWNERID", userID);
            historyRow.set("OPERATIONTIME", time);
            historyRow.set("COMMENTS", "PR Attachment Added");
            attDO.addRow(historyRow);
            Row historyDiffRow = new Row("PRHistoryDiff");
            // HISTORYID is copied from the history row built just above, so that row has to exist
            // before the diff row is filled in for the two to be tied together.
            historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME", "ATTACHMENTNAME");
            historyDiffRow.set("CURRENT_VALUE", attRow1.get("ATTACHMENTNAME"));
            historyDiffRow.set("OPERATION", "C");
            attDO.addRow(historyDiffRow);
        } else if ((moduleName.equals("Notifications") || moduleName.equals("PONotifications")) && !isDescAsAtachment) {
            Row attRow = new Row("Notify_Attachments");
            attRow.set("NOTIFICATIONID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Resource")) {
            Row attRow = new Row("ResourceAttachment");
            attRow.set("RESOURCEID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("CMDB")) {
            Row attRow = new Row("DocumentAttachments");
            attRow.set("CIID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("User")) {
            Row attRow = new Row("UserAttachments");
            attRow.set("USERID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("PurchaseOrder")) {
            Row attRow = new Row("PurchaseOrderAttachment");
            attRow.set("POID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("AccContDetail")) {
            Row attRow = new Row("AccContAttachment");
            attRow.set("CONTRACTID", modId);
            attRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        }
        return attDO;
    }

    public void intimateChatAttachment(Long chat_InfoId, Long chatId, Long userID, String attachmentName, Long attachmentId, Long attach_size, Long server_time, String chat_message_time) throws Exception{
    }
    
}
