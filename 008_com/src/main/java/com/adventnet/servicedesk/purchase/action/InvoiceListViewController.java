/*
 * Builds the select query for a list view of the invoices recorded against one purchase order,
 * named by the request parameter poID. Each invoice is joined to its payment notification, and the
 * notification's owner id is joined to AaaLogin so the owner's name appears as CreatedBy.
 * fetchAndCacheSelectQuery overrides the SDTableRetrieverAction hook to supply this query, and
 * getTitle supplies the view title.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class InvoiceListViewController extends SDTableRetrieverAction{

	private static Logger logger =Logger.getLogger(InvoiceListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception {

		// poID is taken from the request and compared as a string against PURCHASEORDERID;
		// getParameter already returns a String, so the cast changes nothing.
		String poID = (String)viewCtx.getRequest().getParameter("poID");
		Criteria cri = new Criteria(Column.getColumn("InvoiceDetails","PURCHASEORDERID"), poID, 0);
		SelectQueryImpl sq =getTransformerQuery(cri);
		return sq;

	}

	/**
	 * Builds the full query; the criteria passed in is its only filter.
	 */
	private SelectQueryImpl getTransformerQuery(Criteria criteria){
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("InvoiceDetails"));
		//Join
		String[] joinCol11 = {"POPAYMENTNOTIFYID"};
		String[] joinCol12 = {"POPAYMENTNOTIFYID"};
		// Each invoice row is joined to its payment notification on POPAYMENTNOTIFYID.
		Join join = new Join("InvoiceDetails","POPaymentNotification", joinCol11, joinCol12,2);
		sq.addJoin(join);
		//join
		String[] joinCol41 = {"OPERATIONOWNERID"};
		String[] joinCol42 = { "USER_ID" };
		// The notification's OPERATIONOWNERID is matched to AaaLogin.USER_ID, so the owner's login
		// name can be selected.
		Join join4 = new Join("POPaymentNotification", "AaaLogin", joinCol41,joinCol42,2);
		sq.addJoin(join4);

		//selectColumns
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID","InvoiceDetailsID"));
		// The same id column is selected a second time under another alias, one copy serving as
		// InvoiceDetailsID and one feeding the CheckBox column.
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID","CheckBox"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "INVOICEID","InvoiceID"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "DATERECEIVED","ReceivedDate"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "COMMENTS","Comments"));
		// Columns added without an alias keep their own names, so both tables' POPAYMENTNOTIFYID
		// and PURCHASEORDERID are in the result.
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "PURCHASEORDERID"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "POPAYMENTNOTIFYID"));

		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PURCHASEORDERID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "AMOUNTDUE","DueAmount"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ISESCALATED","IsEscalated"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATEBEFORE","EscalateBefore"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "PAYMENTDUEDATE","PaymentDueDate"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "ESCALATETOID","EscalateToID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "OPERATIONOWNERID","Owner"));
		// CreatedBy is the login name of the notification's operation owner, not of whoever
		// entered the invoice.
		sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME","CreatedBy"));
		sq.setCriteria(criteria);

		return sq;
	} 

	/**
	 * The title is always the product name, whatever the view context holds.
	 */
	public String getTitle(ViewContext vc) {              
		return SDDataManager.getInstance().getProductName();
	}
}
