/*
 * Turns a purchase-order list-view name into query Criteria on the PurchaseOrder table. Plain
 * status views look up their status id through getStatusID, which reads the POStatus table, and
 * match STATUSID against it. The date-based views combine getCriteria's OR of five active statuses
 * with comparisons on DATEREQUIRED against the current time. A null view name returns null, and so
 * does any name that matches none of the branches, so callers must be ready for no criteria at
 * all.
 */
package com.calvodex.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class POQueryUtil {

	private static Logger logger = Logger.getLogger(POQueryUtil.class.getName());

	public static Criteria getPOListViewCriteria(String status) throws Exception
	{
		Criteria criteria = null;
		// A null name returns null right away, before any equals call on it.
		if(status == null){
			return null;
		}
		// View names carry no spaces, while POStatus names do. For example, "PendingApproval" is
		// looked up as "Pending Approval", and "Received" maps to "Items Received".
		if(status.equals("PendingApproval")){
			Long statusID = getStatusID("Pending Approval");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if("Open".equals(status)){
			Long statusID = getStatusID("Open");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		
		else if(status.equals("Approved")){
			Long statusID = getStatusID("Approved");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("Rejected")){
			Long statusID = getStatusID("Rejected");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("PartiallyReceived")){
			Long statusID = getStatusID("Partially Received");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("Closed")){
			Long statusID = getStatusID("Closed");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("InvoiceReceived")){
			Long statusID = getStatusID("Invoice Received");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
        else if(status.equals("PaymentDone")){
			Long statusID = getStatusID("Payment Done");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("Ordered")){
			Long statusID = getStatusID("Ordered");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("Canceled")){
			Long statusID = getStatusID("Canceled");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("Received")){
			Long statusID = getStatusID("Items Received");
			criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusID,0);
		}
		else if(status.equals("Overdue")){
			// Overdue restricts the active statuses with one comparison of DATEREQUIRED against
			// the current time.
			criteria = getCriteria();
			Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), new Long(System.currentTimeMillis()),7);
			criteria = criteria.and(criteria1);
		}
		else if(status.equals("PODueFor7days")) {
			// Calendar rolls an overflowing day into the next month: on the 28th of a 30-day
			// month, 28 + 7 = 35 becomes the 5th of the following month, at the same time of day
			// as now.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + 7 ));
			long time = cal.getTimeInMillis();
			Long timeNow = System.currentTimeMillis();
			criteria = getCriteria();
			Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), new Long(time),7);
			// The window is bounded on both sides: one comparison against the date seven days
			// ahead, ANDed with one against the current time.
			criteria1 = criteria1.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), timeNow,4));
			criteria = criteria.and(criteria1);
		}
		else if(status.equals("PODueFor30days")) {
			Calendar cal = Calendar.getInstance();
			// Same as the seven-day window but 30 days ahead, so on the 15th of a 31-day month the
			// upper bound falls on the 14th of the next month.
			cal.set(Calendar.DATE, (cal.get(Calendar.DATE) + 30 ));
			long day = cal.getTimeInMillis();
			Long timeNow = System.currentTimeMillis();
			criteria = getCriteria();
			Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), new Long(day),7);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"), timeNow,4));
			criteria = criteria.and(criteria1);
		}

		return criteria;

	}

	/**
	 * Because the table is a local variable, each call reads every POStatus row and maps
	 * STATUSNAME to STATUSID. If two rows share a name, the one read later wins. A name missing
	 * from POStatus returns null, and the callers above pass that null into their criteria
	 * unchanged.
	 */
	public static Long getStatusID(String statusName) throws Exception
	{
		Hashtable<String,Long> statusTable = null;
		if (statusTable == null) {
			statusTable = new Hashtable<String,Long>(5);
			DataObject dobj = DataAccessUtil.getInstance().get("POStatus", (Criteria) null);
			Iterator it = dobj.getRows("POStatus");
			while(it.hasNext()) {
				Row srow = (Row) it.next();
				Long sId = (Long) srow.get("STATUSID");
				String sName = (String) srow.get("STATUSNAME");
				statusTable.put(sName, sId);
			}
		}
		if(statusTable != null && statusTable.containsKey(statusName)) {
			return statusTable.get(statusName);
		}
		return null;
	}

	/**
	 * Chains STATUSID matches for the five listed statuses with OR, so the result reads Approved
	 * OR Partially Received OR Pending Approval OR Ordered OR Open. The first status starts the
	 * chain and each later one is ORed onto it.
	 */
	private static Criteria getCriteria() throws Exception
	{
		Criteria criteria = null;
		String statusArr[] = {"Approved","Partially Received","Pending Approval","Ordered","Open"};
		for(int i=0; i<statusArr.length; i++) {
			Long statusId = getStatusID(statusArr[i]);
			if(criteria == null) {
				criteria = new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusId,0);
			}else {
				criteria = criteria.or(new Criteria(Column.getColumn("PurchaseOrder","STATUSID"), statusId,0));
			}	
		}
		logger.log(Level.FINE, "criteriassssssssss "+criteria);
		return criteria;
	}
}
