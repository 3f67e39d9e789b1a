package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds queries for purchase order payments, invoices and closure settings, and shapes the
 * results for callers.
 */
public class POUtil {

    private static Logger logger;
    static {
        POUtil.logger = Logger.getLogger(POUtil.class.getName());
    }

    /**
     * Joins a payment to its notification, the escalation records and the owner's login, and
     * selects all columns of each. The caller supplies the filter.
     */
    public SelectQueryImpl getPOPaymentSelectQuery(final Criteria criteria) {
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
        final String[] joinCol11 = { "POPAYMENTNOTIFYID" };
        final String[] joinCol12 = { "POPAYMENTNOTIFYID" };
        final Join join = new Join("PaymentDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);
        final String[] joinCol13 = { "ESCALATETOID" };
        final String[] joinCol14 = { "ESCALATETOID" };
        final Join join2 = new Join("POPaymentNotification", "EscalateToMediator", joinCol13, joinCol14, 1);
        sq.addJoin(join2);
        final String[] joinCol15 = { "ESCALATETOID" };
        // joinCol14 and joinCol15 both name ESCALATETOID, so the mediator reaches EscalateToN
        // through the same column.
        final Join join3 = new Join("EscalateToMediator", "EscalateToN", joinCol14, joinCol15, 1);
        sq.addJoin(join3);
        final String[] joinCol16 = { "OPERATIONOWNERID" };
        final String[] joinCol17 = { "USER_ID" };
        final Join join4 = new Join("POPaymentNotification", "AaaLogin", joinCol16, joinCol17, 1);
        sq.addJoin(join4);
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "*"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * Returns one payment as a map of display-ready values. Amounts go through getDouble2DecStr
     * and dates are formatted as yyyy-MM-dd.
     */
    public HashMap getPOPaymentDetails(final String poPaymentID) throws Exception {
        final ArrayList poPayNotyId = new ArrayList();
        final HashMap paymntHash = new HashMap();
        final Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), (Object)poPaymentID, 0);
        final SelectQueryImpl sq = this.getPOPaymentSelectQuery(cri);
        DataObject paymntDO = DataAccessUtil.getInstance().get(sq);
        final ContractUtil contractUtil = ContractUtil.getInstance();
        Hashtable hashEsca = new Hashtable();
        final StringUtil strUtil = new StringUtil();
        // Keys from this table are added only when the query returned it, so callers must cope
        // with a map that lacks them.
        if (paymntDO.containsTable("PaymentDetails")) {
            final Row paymntRows = paymntDO.getFirstRow("PaymentDetails");
            final String comments = (String)paymntRows.get("COMMENTS");
            final Long paymentDate = (Long)paymntRows.get("PAYMENTDATE");
            final Long popayNotId = (Long)paymntRows.get("POPAYMENTNOTIFYID");
            final Long popayDetId = (Long)paymntRows.get("PAYMENTDETAILSID");
            final Double amountPaid = (Double)paymntRows.get("AMOUNTPAID");
            final Double exchangeRate = (Double)paymntRows.get("EXCHANGERATE");
            final Long poID = (Long)paymntRows.get("PURCHASEORDERID");
            String payDate = "";
            if (paymentDate != null) {
                // PAYMENTDATE holds epoch milliseconds. Formatting uses the JVM default time zone
                // and keeps only the day, so the time of day is dropped.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                final java.util.Date date = new java.util.Date(paymentDate);
                payDate = sdf.format(date);
            }
            paymntHash.put("AMOUNTPAID", ServiceDeskUtil.getDouble2DecStr(amountPaid));
            // String.valueOf on a null Double yields the text "null", not an empty string.
            paymntHash.put("EXCHANGERATE", String.valueOf(exchangeRate));
            paymntHash.put("PAYMENTDATE", payDate);
            paymntHash.put("COMMENTS", comments);
            paymntHash.put("POPAYNOTID", popayNotId);
            // PAYMENTDETAILSID is stored as a String, while POPAYNOTID and POID stay Long. Readers
            // of the map must cast each key to its own type.
            paymntHash.put("PAYMENTDETAILSID", popayDetId.toString());
            paymntHash.put("POID", poID);
        }
        // Likewise, the notification keys are added only when a notification row came back.
        if (paymntDO.containsTable("POPaymentNotification")) {
            final Row ponotifyRows = paymntDO.getFirstRow("POPaymentNotification");
            // The cast unboxes the value, so a null ISESCALATED throws NullPointerException here.
            final boolean isEscalate = (boolean)ponotifyRows.get("ISESCALATED");
            Long escalateBefore = (Long)ponotifyRows.get("ESCALATEBEFORE");
            final Double amountDue = (Double)ponotifyRows.get("AMOUNTDUE");
            final Long paymntDueDate = (Long)ponotifyRows.get("PAYMENTDUEDATE");
            String payDueDate = "";
            if (paymntDueDate != null) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                final java.util.Date date = new java.util.Date(paymntDueDate);
                payDueDate = sdf.format(date);
            }
            if (escalateBefore != null) {
                // seconds to days
                escalateBefore = new Long(escalateBefore / 86400L);
                // Integer division drops the remainder, so 172800 gives 2 and 129600 gives 1. The
                // key is left out when ESCALATEBEFORE is null.
                paymntHash.put("ESCALATEBEFORE", escalateBefore);
            }
            hashEsca = contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
            paymntHash.put("ESCALATEHASH", hashEsca);
            paymntHash.put("ISESCALATED", isEscalate);
            paymntHash.put("AMOUNTDUE", ServiceDeskUtil.getDouble2DecStr(amountDue));
            paymntHash.put("PAYMNTDUEDATE", payDueDate);
        }
        return paymntHash;
    }

    /**
     * Returns every invoice of the given purchase order with its notification, owner name,
     * department and site, under the aliases its readers use.
     */
    public DataObject getPOInvoiceDetails(final Long poID) throws Exception {
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("InvoiceDetails"));
        final String[] joinCol11 = { "POPAYMENTNOTIFYID" };
        final String[] joinCol12 = { "POPAYMENTNOTIFYID" };
        final Join join = new Join("InvoiceDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);
        final String[] joinCol13 = { "OPERATIONOWNERID" };
        final String[] joinCol14 = { "USERID" };
        final Join join2 = new Join("POPaymentNotification", "SDUser", joinCol13, joinCol14, 1);
        sq.addJoin(join2);
        final String[] joinCol15 = { "USER_ID" };
        // joinCol14 is reused here, so SDUser.USERID is matched against AaaUser.USER_ID.
        final Join join3 = new Join("SDUser", "AaaUser", joinCol14, joinCol15, 1);
        sq.addJoin(join3);
        final String[] joinCol16 = { "USERID" };
        final String[] joinCol17 = { "USERID" };
        final Join join4 = new Join("SDUser", "UserDepartment", joinCol16, joinCol17, 1);
        sq.addJoin(join4);
        final String[] joinCol18 = { "DEPTID" };
        final String[] joinCol19 = { "DEPTID" };
        final Join join5 = new Join("UserDepartment", "DepartmentDefinition", joinCol18, joinCol19, 1);
        sq.addJoin(join5);
        final String[] joinCol20 = { "SITEID" };
        final String[] joinCol21 = { "ORG_ID" };
        final Join join6 = new Join("DepartmentDefinition", "SDOrganization", joinCol20, joinCol21, 1);
        sq.addJoin(join6);
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID", "InvoiceDetailsID"));
        // The same ID is selected twice under two aliases, so each alias can be read as a separate
        // column of the result.
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID", "CheckBox"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEID", "InvoiceID"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "DATERECEIVED", "ReceivedDate"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "COMMENTS", "Comments"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("InvoiceDetails", "POPAYMENTNOTIFYID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "AMOUNTDUE", "DueAmount"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ISESCALATED", "IsEscalated"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATEBEFORE", "EscalateBefore"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PAYMENTDUEDATE", "PaymentDueDate"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATETOID", "EscalateToID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "OPERATIONOWNERID", "Owner"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "CreatedBy"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        final Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "PURCHASEORDERID"), (Object)poID, 0);
        sq.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Overload of getPOPaymentDetails(String). This one takes a purchase order ID and returns the
     * raw DataObject for every payment of that order. The String version returns a formatted map
     * for a single payment.
     */
    public DataObject getPOPaymentDetails(final Long poID) throws Exception {
        final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
        final String[] joinCol11 = { "POPAYMENTNOTIFYID" };
        final String[] joinCol12 = { "POPAYMENTNOTIFYID" };
        final Join join = new Join("PaymentDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);
        final String[] joinCol13 = { "OPERATIONOWNERID" };
        final String[] joinCol14 = { "USERID" };
        final Join join2 = new Join("POPaymentNotification", "SDUser", joinCol13, joinCol14, 1);
        sq.addJoin(join2);
        final String[] joinCol15 = { "USER_ID" };
        // joinCol14 is reused here, so SDUser.USERID is matched against AaaUser.USER_ID.
        final Join join3 = new Join("SDUser", "AaaUser", joinCol14, joinCol15, 1);
        sq.addJoin(join3);
        final String[] joinCol16 = { "USERID" };
        final String[] joinCol17 = { "USERID" };
        final Join join4 = new Join("SDUser", "UserDepartment", joinCol16, joinCol17, 1);
        sq.addJoin(join4);
        final String[] joinCol18 = { "DEPTID" };
        final String[] joinCol19 = { "DEPTID" };
        final Join join5 = new Join("UserDepartment", "DepartmentDefinition", joinCol18, joinCol19, 1);
        sq.addJoin(join5);
        final String[] joinCol20 = { "SITEID" };
        final String[] joinCol21 = { "ORG_ID" };
        final Join join6 = new Join("DepartmentDefinition", "SDOrganization", joinCol20, joinCol21, 1);
        sq.addJoin(join6);
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID", "PaymentDetailsID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PAYMENTDATE", "PaymentDate"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "COMMENTS", "Comments"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PURCHASEORDERID", "PurchaseOrderID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "AMOUNTPAID", "AmountPaid"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "POPAYMENTNOTIFYID", "PoPaymentNotID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID", "PaymentDetailsID"));
        sq.addSelectColumn(Column.getColumn("PaymentDetails", "EXCHANGERATE", "ExchangeRate"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "AMOUNTDUE", "DueAmount"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ISESCALATED", "IsEscalated"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATEBEFORE", "EscalateBefore"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PAYMENTDUEDATE", "PaymentDueDate"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATETOID", "EscalateToID"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification", "OPERATIONOWNERID", "Owner"));
        sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "CreatedBy"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        final Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PURCHASEORDERID"), (Object)poID, 0);
        sq.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sq);
    }

    public LinkedHashMap getFieldsForCloseSetUp_PO() throws Exception {
        final HashMap map = this.getUDFFieldNames_PO();
        final LinkedHashMap fields = new LinkedHashMap();
        final Iterator keys = map.keySet().iterator();
        final String module = "PurchaseOrder";
        while (keys.hasNext()) {
            final String key = (String)keys.next();
            // Each value holds the fields table name, the alias and a call string passing the
            // column name in single quotes. Entries follow the HashMap order of
            // getUDFFieldNames_PO.
            fields.put(key, new String[] { module + "_Fields", (String)map.get(key), "changeNotificationSelection('" + key + "')" });
        }
        POUtil.logger.log(Level.FINE, "The returned fields for PO closure rules : " + fields);
        return fields;
    }

    /**
     * The ColumnAliases rows for PurchaseOrder_Fields are cached under POUDFFIELDS. The database
     * is queried only on a cache miss.
     */
    public DataObject getPOAdditionalFieldsDO() {
        DataObject obj = null;
        try {
            final List table = new ArrayList(1);
            table.add("ColumnAliases");
            // The same key and table list are used when adding to the cache below. Both must stay
            // in step for later lookups to hit.
            obj = (DataObject) CacheManager.getCacheRepository().getFromCache("POUDFFIELDS", table, true);
            if (obj == null) {
                POUtil.logger.log(Level.INFO, "Going to add PO additional fields to cache.");
                final String tableName = "PurchaseOrder_Fields";
                final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), (Object)tableName, 0));
                obj = DataAccessUtil.getInstance().get(sql);
                CacheManager.getCacheRepository().addToCache("POUDFFIELDS", obj, (List)table);
            }
            else {
                POUtil.logger.log(Level.FINE, "Got PO additional fields from cache.");
            }
        }
        catch (Exception ex) {
            // On failure this logs and returns obj as it stands, which is null when the cache
            // lookup itself failed.
            POUtil.logger.log(Level.INFO, "Exception while getting the PO additional fileds DO", ex);
        }
        return obj;
    }

    /**
     * Maps each additional field column name to its alias.
     */
    public HashMap getUDFFieldNames_PO() throws Exception {
        final DataObject obj = this.getPOAdditionalFieldsDO();
        final Iterator iter = obj.getRows("ColumnAliases");
        final HashMap udfFields = new HashMap();
        while (iter.hasNext()) {
            final Row current = (Row)iter.next();
            final String temp = (String)current.get("COLUMNNAME");
            // Any column whose name contains UDF_COST is left out. It is then also missing from
            // the closure field list, the CSV and the mandatory check. A null COLUMNNAME throws
            // here.
            if (temp.indexOf("UDF_COST") == -1) {
                udfFields.put((String)current.get("COLUMNNAME"), (String)current.get("ALIASNAME"));
            }
        }
        return udfFields;
    }

    /**
     * Returns every closure field of the Purchase_Order module, mapped to "true" or "false".
     */
    public Properties getPOCloseMandatoryAdditionalFields() throws Exception {
        final String module = "Purchase_Order";
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
        sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), (Object)module, 0));
        final DataObject obj = DataAccessUtil.getInstance().get(sql);
        final Iterator iter = obj.getRows("Close_Mandatory");
        final Properties mandatory = new Properties();
        while (iter.hasNext()) {
            final Row current = (Row)iter.next();
            // A null MANDATORY throws NullPointerException on unboxing.
            final boolean mandatory2 = (boolean)current.get("MANDATORY");
            final String value = String.valueOf(mandatory2);
            // Properties rejects a null key. If two rows share a FIELD_NAME, the later row wins.
            mandatory.put((String)current.get("FIELD_NAME"), value);
        }
        POUtil.logger.log(Level.FINE, "The configured PO UDF manadatory fields : " + mandatory);
        return mandatory;
    }

    /**
     * Clears the mandatory flag for closure fields that no longer exist as additional fields, then
     * persists the rows.
     */
    public void checkForAdditionalFieldChange() throws Exception {
        // This call is outside the try, so a failure reading the field names propagates instead of
        // being logged.
        final HashMap addFieldList = this.getUDFFieldNames_PO();
        try {
            final String module = "Purchase_Order";
            final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
            sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
            Criteria crit = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), (Object)module, 0);
            sql.setCriteria(crit);
            DataObject manDo = DataAccessUtil.getInstance().get(sql);
            final Iterator iter = manDo.getRows("Close_Mandatory");
            while (iter.hasNext()) {
                final Row curRow = (Row)iter.next();
                final String fieldName = (String)curRow.get("FIELD_NAME");
                final boolean selected = (boolean)curRow.get("MANDATORY");
                // Only rows still marked mandatory whose field is no longer among the additional
                // fields are cleared. Rows that are already false stay false.
                if (selected && !addFieldList.containsKey(fieldName)) {
                    curRow.set("MANDATORY", Boolean.FALSE);
                }
                // Every row is marked for update, changed or not, so the update below writes back
                // all rows of the module.
                manDo.updateRow(curRow);
            }
            manDo = ResourcesUtil.getInstance().update(manDo);
        }
        catch (DataAccessException ex) {
            POUtil.logger.log(Level.INFO, "Exception :", (Throwable)ex);
        }
    }

    /**
     * Returns the additional field column names as a comma separated list. A DataAccessException
     * is logged and the string built so far is returned.
     */
    public String getPOAdditionalFieldsAsCSV() throws Exception {
        String addField = "";
        try {
            final HashMap addFieldMap = this.getUDFFieldNames_PO();
            final Iterator keys = addFieldMap.keySet().iterator();
            while (keys.hasNext()) {
                final String temp = (String)keys.next();
                // Each name is followed by a comma, and the last comma is cut off below. Keys a
                // and b give "a,b", and an empty map gives "".
                addField = addField + temp + ",";
            }
            if (addField != null && !addField.equals("")) {
                addField = addField.substring(0, addField.length() - 1);
            }
        }
        catch (DataAccessException e) {
            POUtil.logger.log(Level.INFO, "GetPOAdditionalFields Method Exception :", e);
        }
        return addField;
    }

    /**
     * Returns the closure fields whose flag is true as a comma separated list, in Properties
     * enumeration order.
     */
    public String getPOMandatoryFields() throws Exception {
        String selectedFields = "";
        try {
            final Properties props = this.getPOCloseMandatoryAdditionalFields();
            final Enumeration e = props.propertyNames();
            while (e.hasMoreElements()) {
                final String fieldName = (String)e.nextElement();
                // Values were written with String.valueOf(boolean), so they are exactly "true" or
                // "false".
                final boolean selected = Boolean.parseBoolean(props.getProperty(fieldName));
                if (selected) {
                    // Each selected name gets a trailing comma, and the last one is cut off below.
                    // No selected fields give "".
                    selectedFields = selectedFields + fieldName + ",";
                }
            }
            if (selectedFields != null && !selectedFields.equals("")) {
                selectedFields = selectedFields.substring(0, selectedFields.length() - 1);
            }
        }
        catch (DataAccessException e2) {
            POUtil.logger.log(Level.INFO, "getPOMandatoryFields Method Exception :", (Throwable)e2);
        }
        return selectedFields;
    }

    /**
     * Returns only the field names flagged mandatory, in the order the rows came back.
     */
    public ArrayList getPOCloseMandatoryFieldKeys() throws Exception {
        final String module = "Purchase_Order";
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
        sql.addSelectColumn(Column.getColumn("Close_Mandatory", "*"));
        Criteria cri = new Criteria(Column.getColumn("Close_Mandatory", "MODULE"), (Object)module, 0);
        // MANDATORY is filtered in the query here, whereas getPOMandatoryFields reads every row
        // and filters in Java. Both yield the same set of names.
        cri = cri.and(Column.getColumn("Close_Mandatory", "MANDATORY"), (Object)Boolean.TRUE, 0);
        sql.setCriteria(cri);
        final DataObject obj = DataAccessUtil.getInstance().get(sql);
        final Iterator iter = obj.getRows("Close_Mandatory");
        final ArrayList mandatory = new ArrayList();
        while (iter.hasNext()) {
            final Row current = (Row)iter.next();
            mandatory.add((String)current.get("FIELD_NAME"));
        }
        return mandatory;
    }

}
