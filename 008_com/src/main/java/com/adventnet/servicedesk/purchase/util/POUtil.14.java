package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Purchase order utilities: invoice details, payment details and payment
 * escalation notifications, and lookups of totals and invoice data.
 */
public class POUtil {

    private static Logger logger = Logger.getLogger(POUtil.class.getName());
    
    /**
     * Saves an invoice for a PO together with a new payment notification. The logged-in user
     * becomes the notification owner.
     */
    public void addInvoiceDetails(HttpServletRequest request, String poID, String invoiceID, String receivedDate, String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception{
        DataObject invDobj = ResourcesUtil.getInstance().constructDataObject();
        Row invRow = new Row("InvoiceDetails");
        invRow.set("INVOICEID", invoiceID);
        invRow.set("COMMENTS", comments);
        invRow.set("PURCHASEORDERID",new Long(poID));
        long userID = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        if(receivedDate != null && (! receivedDate.trim().equals(""))){
            // Parsed leniently in the default time zone and stored as the millisecond instant of
            // local midnight. A malformed string throws ParseException before anything is saved.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(receivedDate);
            invRow.set("DATERECEIVED",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = new Row("POPaymentNotification");
        poPaymentNotifyRow.set("PURCHASEORDERID", new Long(poID));
        poPaymentNotifyRow.set("OPERATIONOWNERID", new Long(userID));
        // AMOUNTDUE starts as the full PO total. getPOTotalPrice returns an empty string when
        // there is no POVendorCurrency row, and new Double then throws before anything is saved.
        poPaymentNotifyRow.set("AMOUNTDUE", new Double(getPOTotalPrice(poID)));
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
        DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
        // The notification row is always created with the amount due and the due date; only the
        // escalation rows depend on the checkbox.
        if(isNotify != null && isNotify.equals("on") ){
            // A null notifyDays leaves ESCALATEBEFORE unset, while an empty string stores 0.
            if(notifyDays !=null){
                long escalateBefore = getNotifyDaysinLong(notifyDays);
            	poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            }
            Row escMediatorRow = new Row("EscalateToMediator");
            notifyDO.addRow(escMediatorRow);
            // The mediator row is not stored yet. Its ESCALATETOID is copied into the notification
            // row and every EscalateToN row, so the single add below saves them all linked to one
            // id.
            poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            // notifyList must not be null while notification is on, and each entry must parse as a
            // long user id.
            for(int i=0;i<notifyList.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyList[i]);
                Row escalateToNRow = new Row("EscalateToN");
                escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyList[i])));
                notifyDO.addRow(escalateToNRow);
            }
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(true));
        }
        notifyDO.addRow(poPaymentNotifyRow);
        // The notification rows are saved first, and POPAYMENTNOTIFYID is read from the row only
        // after that add. The invoice row is stored in a second add, so keep this order.
        notifyDO = ResourcesUtil.getInstance().add(notifyDO);
        invRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
        invDobj.addRow(invRow);
        
        invDobj = ResourcesUtil.getInstance().add(invDobj);
    }
    
   
  
    /**
     * Edits an existing invoice and its notification, so the invoice id must exist and already
     * have a notification row.
     */
    public void updateInvoiceDetails(String poID, String invoiceID, String invoiceDetailsID, String receivedDate, String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception{
        Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), invoiceDetailsID, 0);
        SelectQueryImpl sq = getInvoiceSelectQuery(cri);
        DataObject invDob = DataAccessUtil.getInstance().get(sq);
        Row invRow = invDob.getFirstRow("InvoiceDetails");
        invRow.set("INVOICEID", invoiceID);
        invRow.set("COMMENTS", comments);
        if(receivedDate != null && (! receivedDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(receivedDate);
            invRow.set("DATERECEIVED",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = invDob.getFirstRow("POPaymentNotification");
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
        if(isNotify != null && isNotify.equals("on") ){
            // A null notifyDays keeps the stored ESCALATEBEFORE, while an empty string overwrites
            // it with 0.
            if(notifyDays !=null){
                long escalateBefore = getNotifyDaysinLong(notifyDays);
            	poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            }
            Long escalateToID = (Long)poPaymentNotifyRow.get("ESCALATETOID");
            Row escMediatorRow =  null;
            if(escalateToID == null){
                escMediatorRow = new Row("EscalateToMediator");
                invDob.addRow(escMediatorRow);
            }else{
                 // An existing recipient list is deleted and rebuilt from notifyList, so the new
                 // list replaces the old one rather than merging with it. A user listed twice gets
                 // two rows.
                 invDob.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escalateToID,0));
            }
            for(int i=0;i<notifyList.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyList[i]);
                Row escalateToNRow = new Row("EscalateToN");
                 if(escalateToID == null){
                    escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                 }else{
                    escalateToNRow.set("ESCALATETOID", escalateToID);
                 }
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyList[i])));
                invDob.addRow(escalateToNRow);
            }
            // A mediator that already exists keeps its id; only a newly created one is linked
            // here.
            if(escalateToID == null){
            	poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));                
            }
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(true));
        }else{
            // Turning notification off clears only ISESCALATED. The mediator, its recipients and
            // ESCALATEBEFORE stay stored and are reused if notification is turned on again.
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(false));
        }
        invDob.updateRow(invRow);
        invDob.updateRow(poPaymentNotifyRow);
        ResourcesUtil.getInstance().update(invDob);

    }
    
    // Converts a number of days to seconds
    private long getNotifyDaysinLong(String notifyBefore){
    	long escalateBefore = 0;
    	if(notifyBefore!=null && (! notifyBefore.equals(""))){
            Long days = new Long(notifyBefore);
            // Days to seconds, e.g. "3" gives 259200. Null or empty gives 0, and text that is not
            // a whole number throws NumberFormatException.
            escalateBefore = new Long(days*24*60*60);
        }
    	return escalateBefore;
    }
    
    /**
     * Records a payment, a notification holding the remaining amount due, and optional escalation
     * recipients, then updates resource costs.
     */
    public void addPaymentDetails(HttpServletRequest request, String poID, String paymentDate, String comments,  String amountPaid, String paymentExchangeRate, String totalPrice, String[] notifyUsers, String notifyDays, String paymentDueDate, String notifyPOPaymnt) throws Exception {
        double dueAmount = 0;
        boolean isDue = false;
    	// Computed even when notification is off, but stored only when notifyPOPaymnt is "on".
    	long escalateBefore = getNotifyDaysinLong(notifyDays);
        long userID = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        if(amountPaid != null && totalPrice != null){
            double amntPaidD = Double.parseDouble(amountPaid);
            double totalPriceD = Double.parseDouble(totalPrice);
            if(amntPaidD < totalPriceD){
                DoubleFormat df = new DoubleFormat();
                // The due amount is total minus paid, e.g. 100 minus 62.5 gives 37.5. When the
                // paid amount is at or above the total, it stays 0.
                dueAmount = DoubleFormat.formatD(totalPriceD - amntPaidD,2,2);
                isDue = true;
            }
        }
       
        // The payment rows and the resource cost update run in one user transaction, which is
        // committed only after both finish.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        DataObject paymntDO = ResourcesUtil.getInstance().constructDataObject();
        
        Row payRow = new Row("PaymentDetails");
        payRow.set("COMMENTS",comments);
        payRow.set("PURCHASEORDERID",new Long(poID));
        // amountPaid and paymentExchangeRate must parse as numbers here; the null check above does
        // not cover these lines.
        payRow.set("AMOUNTPAID",com.adventnet.servicedesk.utils.ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
        payRow.set("EXCHANGERATE", new Double(paymentExchangeRate));
        if(paymentDate != null && (! paymentDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDate);
            payRow.set("PAYMENTDATE",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = new Row("POPaymentNotification");
        poPaymentNotifyRow.set("PURCHASEORDERID", new Long(poID)); 
        poPaymentNotifyRow.set("AMOUNTDUE", new Double(dueAmount));
        poPaymentNotifyRow.set("OPERATIONOWNERID",new Long(userID));
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
        if(notifyPOPaymnt != null && notifyPOPaymnt.equals("on") ){
            Row escMediatorRow = new Row("EscalateToMediator");
            paymntDO.addRow(escMediatorRow);
            poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
            for(int i=0;i<notifyUsers.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyUsers[i]);
                Row escalateToNRow = new Row("EscalateToN");
                escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyUsers[i])));
                paymntDO.addRow(escalateToNRow);
            }
            poPaymentNotifyRow.set("ISESCALATED", Boolean.TRUE);
        }
        // Both rows are saved in the same add, so the payment row takes its notification id from
        // the not yet saved notification row.
        payRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
        paymntDO.addRow(payRow);        
        paymntDO.addRow(poPaymentNotifyRow);
        paymntDO = ResourcesUtil.getInstance().add(paymntDO); 
        
        // update resource cost based on exchange rate
        updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);
        
        ResourcesUtil.getInstance().getUserTransaction().commit();
    }
    
    /**
     * Works like addPaymentDetails but on an existing payment, so the payment and its notification
     * must already exist.
     */
    public void updatePaymentDetails(String poID, String paymentDetailsID , String paymentDate, String comments, String amountPaid, String totalPrice,String[] notifyList,String notifyDays, String paymentDueDate, String notifyPOPaymnt, String paymentExchangeRate) throws Exception {
        // Matching on both the PO id and the payment id keeps a payment of another PO from being
        // edited through this one.
        Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PURCHASEORDERID"),poID,0);
        Criteria cri1 = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"),paymentDetailsID,0);
        cri = cri.and(cri1);
        ResourcesUtil.getInstance().getUserTransaction().begin();
        SelectQueryImpl sq = getPOPaymentSelectQuery(cri);
        DataObject paymntUpdDo = DataAccessUtil.getInstance().get(sq);
        double dueAmount = 0;
        boolean isDue = false;
        
        // The payment must exist under this PO; the first matching row is edited.
        Row payRow = paymntUpdDo.getFirstRow("PaymentDetails");
        payRow.set("COMMENTS",comments);
       
        if(amountPaid != null && totalPrice != null){
            double amntPaidD = Double.parseDouble(amountPaid);
            double totalPriceD = Double.parseDouble(totalPrice);
            if(amntPaidD < totalPriceD){
                DoubleFormat df = new DoubleFormat();
                dueAmount = DoubleFormat.formatD(totalPriceD - amntPaidD,2,2);
                isDue = true;
            }
        }
        
        payRow.set("AMOUNTPAID",com.adventnet.servicedesk.utils.ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
        payRow.set("EXCHANGERATE", new Double(paymentExchangeRate));
        if(paymentDate != null && (! paymentDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDate);
            payRow.set("PAYMENTDATE",new Long( date.getTime()));
        }
        
        Row poPaymentNotifyRow = paymntUpdDo.getFirstRow("POPaymentNotification");
        poPaymentNotifyRow.set("AMOUNTDUE", new Double(dueAmount));
        if(paymentDueDate != null && (! paymentDueDate.trim().equals(""))){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            Date date = sdf.parse(paymentDueDate);
            poPaymentNotifyRow.set("PAYMENTDUEDATE",new Long( date.getTime()));
        }
        
           
       if(notifyPOPaymnt != null && notifyPOPaymnt.equals("on") ){
            if(notifyDays !=null){
                long escalateBefore = getNotifyDaysinLong(notifyDays);
            	poPaymentNotifyRow.set("ESCALATEBEFORE", new Long(escalateBefore));
            }
            Long escalateToID = (Long)poPaymentNotifyRow.get("ESCALATETOID");
            Row escMediatorRow =  null;
            if(escalateToID == null){
            	escMediatorRow = new Row("EscalateToMediator");
                paymntUpdDo.addRow(escMediatorRow);
            }else{
            	paymntUpdDo.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escalateToID,0));
            }
            for(int i=0;i<notifyList.length;i++){
                logger.log(Level.INFO," USER_ID "+ notifyList[i]);
                Row escalateToNRow = new Row("EscalateToN");
                 if(escalateToID == null){
                    escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
                 }else{
                    escalateToNRow.set("ESCALATETOID", escalateToID);
                 }
                escalateToNRow.set("USERID", new Long(Long.parseLong(notifyList[i])));
                paymntUpdDo.addRow(escalateToNRow);
            }
            if(escalateToID == null){
            	poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));                
            }
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(true));
        }else{
            poPaymentNotifyRow.set("ISESCALATED", new Boolean(false));
        }

        paymntUpdDo.updateRow(payRow);
        paymntUpdDo.updateRow(poPaymentNotifyRow);
        
        ResourcesUtil.getInstance().update(paymntUpdDo);
        
        // update resource cost based on exchange rate
        updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);
        
        ResourcesUtil.getInstance().getUserTransaction().commit();
        
    }
    
    /**
     * Returns an empty string when the PO is not found or the query fails; errors are only
     * printed.
     */
    public String getPOCustomID(String poID){
        String poCustomID = "";
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
            sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
            Criteria cri1 = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),poID,0);
            sql.setCriteria(cri1);
            DataObject poDO = DataAccessUtil.getInstance().get(sql);
            if(poDO.containsTable("PurchaseOrder")){
                Row porow = poDO.getFirstRow("PurchaseOrder");
                poCustomID = porow.get("POCUSTOMID").toString();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return poCustomID;
    }
    
    /**
     * Returns the first matching TOTALPRICE as text, or an empty string when there is no row or
     * the query fails. Callers that parse it as a number must allow for that.
     */
    public String getPOTotalPrice(String poID){
        String totalPrice = "";
        try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));
            sql.addSelectColumn(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"));
            sql.addSelectColumn(Column.getColumn("POVendorCurrency", "TOTALPRICE"));
            Criteria cri1 = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"),poID,0);
            sql.setCriteria(cri1);
            DataObject poDO = DataAccessUtil.getInstance().get(sql);
            if(poDO.containsTable("POVendorCurrency")){
                Row porow = poDO.getFirstRow("POVendorCurrency");
                totalPrice = porow.get("TOTALPRICE").toString();
            }
        }catch(Exception ex){
            System.out.println("Exception while trying to get the Total price for a POID"+poID);
            ex.printStackTrace();
        }
        return totalPrice;
    }
    
    /**
     * Loads an invoice with its notification, mediator, recipients and owner login in one
     * DataObject, so callers can read or edit them together.
     */
    public SelectQueryImpl getInvoiceSelectQuery(Criteria criteria){
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("InvoiceDetails"));

        String[] joinCol11 = {"POPAYMENTNOTIFYID"};
        String[] joinCol12 = {"POPAYMENTNOTIFYID"};
        Join join = new Join("InvoiceDetails", "POPaymentNotification", joinCol11, joinCol12, 2);
        sq.addJoin(join);

        String[] joinCol21 = {"ESCALATETOID"};
        String[] joinCol22 = {"ESCALATETOID"};
        Join join2 = new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
        sq.addJoin(join2);

        String[] joinCol32 = {"ESCALATETOID"};
        // joinCol22 is reused as the source columns; both arrays hold ESCALATETOID.
        Join join3 = new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
        sq.addJoin(join3);

        String[] joinCol41 = {"OPERATIONOWNERID"};
        String[] joinCol42 = {"USER_ID"};
        Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,1);
        sq.addJoin(join4);

        
        sq.addSelectColumn(Column.getColumn("InvoiceDetails","*"));
        sq.addSelectColumn(Column.getColumn("POPaymentNotification","*"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sq.setCriteria(criteria);
        return sq;
    }
    
    /**
     * Returns display values for one invoice, with dates as yyyy-MM-dd and ESCALATEBEFORE in days.
     * Keys for a table that is not found are left out, and an unknown id yields an empty map.
     */
    public HashMap getInvoiceDetails(String invoiceDetailsID)throws Exception{
        ArrayList notiyfyUserIds = new ArrayList();
        HashMap invHash = new HashMap();
        Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), invoiceDetailsID, 0);
        SelectQueryImpl sq = this.getInvoiceSelectQuery(cri);
        com.adventnet.persistence.DataObject dob = DataAccessUtil.getInstance().get(sq);
        ContractUtil contractUtil = ContractUtil.getInstance();
        Hashtable hashEsca = new Hashtable();
    	StringUtil strUtil = new StringUtil();
        if(dob.containsTable("InvoiceDetails")){
            Row invoiceRows = dob.getFirstRow("InvoiceDetails");
            Long dateReceived = (Long)invoiceRows.get("DATERECEIVED");
            String invID = (String)invoiceRows.get("INVOICEID");
            String comments = (String)invoiceRows.get("COMMENTS");
            Long popayNotId = (Long)invoiceRows.get("POPAYMENTNOTIFYID");
            Long poID = (Long)invoiceRows.get("PURCHASEORDERID");
            String dateRec = "";
            if(dateReceived != null){
                // Uses the same pattern as the input parsing, so the value can be posted back
                // unchanged.
                dateRec = new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateReceived.longValue()));  
            }
            invHash.put("DATERECEIVED",dateRec);
            invHash.put("INVOICEID",invID);
            invHash.put("COMMENTS",comments);
            invHash.put("POPAYNOTID",popayNotId);
            invHash.put("POID",poID);
            invHash.put("INVOICEDETAILSID", invoiceRows.get("INVOICEDETAILSID").toString());
        }
        if(dob.containsTable("POPaymentNotification")){
            Row ponotifyRows = dob.getFirstRow("POPaymentNotification");
            boolean isEscalate = ((Boolean)ponotifyRows.get("ISESCALATED")).booleanValue();
            Long escalateBefore = (Long) ponotifyRows.get("ESCALATEBEFORE");
            Double amountDue = (Double)ponotifyRows.get("AMOUNTDUE");
            Long paymntDueDate = (Long)ponotifyRows.get("PAYMENTDUEDATE");
            
            String payDueDate = "";
            if(paymntDueDate != null){
                payDueDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymntDueDate.longValue()));
            }
            // stored in seconds, shown in days
            if(escalateBefore != null){
                // Integer division back to days, e.g. 259200 gives 3. Any remainder below a full
                // day is dropped.
                escalateBefore = new Long(escalateBefore.longValue()/86400);
                invHash.put("ESCALATEBEFORE",escalateBefore);
            }
            hashEsca = contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
            invHash.put("ESCALATEHASH",hashEsca);
            invHash.put("ISESCALATED",isEscalate);
            invHash.put("AMOUNTDUE",com.adventnet.servicedesk.utils.ServiceDeskUtil.getDouble2DecStr(amountDue));
            invHash.put("PAYMNTDUEDATE",payDueDate);
        }

    	return invHash;
    }
	
    
}
