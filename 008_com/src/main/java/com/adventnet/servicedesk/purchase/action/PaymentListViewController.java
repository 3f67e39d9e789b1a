/*
 * Builds the query behind the list of payments recorded against a single purchase order, with the
 * order id taken from the request. fetchAndCacheSelectQuery turns that id into a filter and hands
 * it to getTransformerQuery. That method starts from PaymentDetails, joins the payment
 * notification row and then the owner's login, and picks the columns the view shows under fixed
 * aliases. getTitle supplies the product name as the view title.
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

public class PaymentListViewController extends SDTableRetrieverAction		
{
    private static Logger logger = Logger.getLogger(PaymentListViewController.class.getName());	

	/**
	 * The "poID" parameter is passed as a raw string into the criteria on
	 * PaymentDetails.PURCHASEORDERID, with no conversion and no check for a missing parameter.
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
	    String poID = viewCtx.getRequest().getParameter("poID");	  
	    Criteria cri = new Criteria (Column.getColumn("PaymentDetails","PURCHASEORDERID"),poID,0);    
	    SelectQueryImpl sq=getTransformerQuery(cri);
	    return sq;
	}	
	
	/**
	 * Returns a fresh query on each call, so criteria set on one result never leak into another
	 * request.
	 */
	private SelectQueryImpl getTransformerQuery(Criteria criteria)
	{
	    SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("PaymentDetails"));
	    
	    String[] joinCol11={"POPAYMENTNOTIFYID"};
	    String[] joinCol12={"POPAYMENTNOTIFYID"};        
	    // Links each payment to its notification through POPAYMENTNOTIFYID, the same column name
	    // on both sides.
	    Join join=new Join("PaymentDetails","POPaymentNotification",joinCol11,joinCol12,2);	  
	    sq.addJoin(join);
	    
	 
	    String[] joinCol41={"OPERATIONOWNERID"};
	    String[] joinCol42={"USER_ID"};
	    // This join starts from POPaymentNotification, the table the previous join brings in, and
	    // matches its OPERATIONOWNERID to AaaLogin.USER_ID.
	    Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,2);
	    sq.addJoin(join4);
	    	    
	    // The third argument is the alias the view uses to read each value, so renaming one means
	    // updating whatever reads that alias.
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDETAILSID","PaymentDetailsID"));	    
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDATE","PaymentDate"));
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","COMMENTS","Comments"));
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","PURCHASEORDERID","PurchaseOrderID"));
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","AMOUNTPAID","AmountPaid"));
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","POPAYMENTNOTIFYID","PoPaymentNotID"));
	    sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDETAILSID","PaymentDetailsID"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","POPAYMENTNOTIFYID"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","PURCHASEORDERID"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","AMOUNTDUE","DueAmount"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","ISESCALATED","IsEscalated"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","ESCALATEBEFORE","EscalateBefore"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","PAYMENTDUEDATE","PaymentDueDate"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","ESCALATETOID","EscalateToID"));
	    sq.addSelectColumn(Column.getColumn("POPaymentNotification","OPERATIONOWNERID","Owner"));
	    // The login name is reached only through the two joins, so it reports the notification's
	    // operation owner as "CreatedBy".
	    sq.addSelectColumn(Column.getColumn("AaaLogin","NAME","CreatedBy"));
	   	    	    	    
	    // The caller's criteria becomes the query's only condition.
	    sq.setCriteria(criteria);	    
	    return sq;
	}
	
	public String getTitle(ViewContext vc)
	{
	   return SDDataManager.getInstance().getProductName();
	}
	
}
