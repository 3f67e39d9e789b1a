/*
 * Keeps purchase records current on a schedule: it rewrites the list-view tooltip text of open
 * purchase requests and orders according to days elapsed, flags overdue orders and requests and
 * sends their notifications, mails users when an order's payment due date is reached, and deletes
 * URL encryption rows whose validity in days has run out. Each public entry point loads rows into
 * a DataObject, changes those rows in memory, then writes the object back through ResourcesUtil.
 * Tooltip text lives in the COMMENTS column as ":::"-separated parts ending in a resource key.
 * Failures are caught and logged inside each entry point rather than thrown to the caller.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseNotification
{
    /**
     * Shared by every method of the single instance.
     */
    private Logger logger = Logger.getLogger(PurchaseNotification.class.getName());
    /**
     * Created lazily by getInstance and reused for every later call.
     */
    private static PurchaseNotification purchaseNotification = null;
    /**
     * Receives the value returned by each sendNotification call in checkForExpiredPO; each send
     * replaces the previous value.
     */
    private Vector notificationIDs = new Vector();
    private Vector escalateToVector = new Vector();

    /**
     * Private, so instances come only from getInstance.
     */
    private PurchaseNotification() {
        logger.log(Level.INFO, "PurchaseNotification instantiated. ");
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PurchaseNotification getInstance() {
        if (purchaseNotification == null) {
            purchaseNotification = new PurchaseNotification();
        }
        return purchaseNotification;
    }

    /**
     * Loads purchase requests whose status is Open and that are not yet overdue-notified, has
     * processOpenPRs rewrite their COMMENTS tooltip, then saves the whole DataObject. Any
     * exception is logged and printed, not rethrown.
     */
    public void updatePRSummaryListComments() throws Exception {
    	logger.log(Level.INFO,">>>>>>>>> Inside updatePRSummaryListComments");
    	try{
	        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
            queryObj.addFields(new String[]{"request_id", "status_id", "createdby_id", "comments", "created_date", "date_required"});
            Compare compareObj = new Compare("status_id", new PurchaseRepository().getStatusID("Open"), 0);
            compareObj=compareObj.and("is_overdue_notified", Boolean.FALSE, 0);
            queryObj.addCriteria(compareObj);	        
	        DataObject dObj = new DOManager().getDataObject(queryObj);
            // When no request matches, the DataObject holds no PurchaseRequest table, so both the
            // processing and the write are skipped.
            if(dObj.containsTable("PurchaseRequest")){
                processOpenPRs(dObj);
                ResourcesUtil.getInstance().update(dObj);
            }
		}catch(Exception ex){
			logger.log(Level.INFO,">>>>>>>>>>>  Exception occured while checking for updatePOSummaryListComments");
			ex.printStackTrace();
		}
	}
    
    /**
     * Removes URLEncryptionDetails rows whose age in whole days exceeds their VALIDITY. Rows with
     * a negative validity are passed over in the loop. Any failure is logged and ends the run.
     */
    public void deleteExpiredNonLoginURLs() throws Exception {
    	logger.log(Level.INFO,">>>>>>>>> Inside deleteExpiredNonLoginURLs");
    	try{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("URLEncryptionDetails"));
            query.addSelectColumn(Column.getColumn("URLEncryptionDetails", "URLID"));
            query.addSelectColumn(Column.getColumn("URLEncryptionDetails", "CREATEDTIME"));
            query.addSelectColumn(Column.getColumn("URLEncryptionDetails", "VALIDITY"));
            query.setCriteria(new Criteria(Column.getColumn("URLEncryptionDetails", "VALIDITY"), -1l, 1));
    		DataObject dObj = DataAccessUtil.getInstance().get(query);
            if(dObj.containsTable("URLEncryptionDetails")){
            	// Measured against 23:59:59 today, so a row created at any time yesterday is
            	// exactly one day old.
            	Long today = getTodayDateLong();
            	Long dateDiff = null;
            	Row rowObj = null;
            	Long createdTime = null;
            	Long validity = null;
            	Iterator it = dObj.getRows("URLEncryptionDetails");
            	while(it.hasNext()){
            		rowObj = (Row)it.next();
            		// A null CREATEDTIME or VALIDITY throws when unboxed; the outer catch then
            		// abandons the remaining rows.
            		createdTime = (Long)rowObj.get("CREATEDTIME");
            		validity = (Long)rowObj.get("VALIDITY");
            		if(validity >= 0){
	            		// 1000*60*60*24 is 86,400,000 ms, so integer division gives whole days.
	            		// Example: created three days ago at 10:00, so today's 23:59:59 is 3 days
	            		// 14 hours later and dateDiff is 3; with VALIDITY 2 the row is deleted.
	            		dateDiff = (today-createdTime)/(1000*60*60*24);
	            		if(dateDiff > validity){
		            		// Each expired row is deleted at once, by its URLID, through the
		            		// persistence layer and not through dObj.
		            		Criteria cri = new Criteria(Column.getColumn("URLEncryptionDetails", "URLID"), (Long)rowObj.get("URLID"), 0);
		                    ResourcesUtil.getInstance().getPersistenceLite().delete(cri);
		            	}
            		}
            	}
            }
    	}
    	catch(Exception e){
            logger.log(Level.INFO,">>>>>>>>>>>  Exception occured while checking for deleteExpiredNonLoginURLs.");
            e.printStackTrace();
    	}
    }
    
    /**
     * Same flow as updatePRSummaryListComments, but for purchase orders: it selects Open orders
     * whose is_overdue flag is false, and processOpenPOs rewrites their COMMENTS.
     */
    public void updatePOSummaryListComments() throws Exception {
    	logger.log(Level.INFO,">>>>>>>>> Inside updatePOSummaryListComments");
    	try{
	        QueryGenerator queryObj = new QueryGenerator("purchaseOrder");
            queryObj.addFields(new String[]{"id", "status_id", "comments", "created_date", "date_required"});
            Compare compareObj = new Compare("status_id", new PurchaseRepository().getStatusID("Open"), 0);
            compareObj=compareObj.and("is_overdue", Boolean.FALSE, 0);
            queryObj.addCriteria(compareObj);	        
	        DataObject dObj = new DOManager().getDataObject(queryObj);
            // Without matching orders there is no PurchaseOrder table, and nothing is processed or
            // saved.
            if(dObj.containsTable("PurchaseOrder")){
                processOpenPOs(dObj);
                ResourcesUtil.getInstance().update(dObj);
            }
		}catch(Exception ex){
			logger.log(Level.INFO,">>>>>>>>>>>  Exception occured while checking for updatePOSummaryListComments");
			ex.printStackTrace();
		}
	}
    
	/**
	 * Filters the loaded rows to Open status again, then builds each order's tooltip from whole
	 * days since DATEORDERED. One day gives the case1 key. More days gives the day count plus the
	 * case2 key. On the same day COMMENTS stays unchanged, though updateRow still runs.
	 */
	private void processOpenPOs(DataObject dObj) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), new PurchaseRepository().getStatusID("Open"), 0);
		Row rowObj = null;
		Long createdDate = null;
		Long dateDiff = null;
		Long today = getTodayDateLong();
		Iterator it = dObj.getRows("PurchaseOrder", cri);
		while(it.hasNext()){
			rowObj = (Row)it.next();
			createdDate = (Long)rowObj.get("DATEORDERED");
			// Uses the end-of-today timestamp, so dateDiff is the number of calendar days since
			// the order date, e.g. ordered yesterday at 08:00, and 39 hours later the value is 1.
			dateDiff = (today-createdDate)/(1000*60*60*24);
			if(dateDiff == 1){
				// Only the text before the first ":::" survives, so an older day count or key is
				// dropped. A null COMMENTS throws here and stops the whole run.
				String ownerId = ((String)rowObj.get("COMMENTS")).split(":::")[0];
				rowObj.set("COMMENTS", ownerId+":::ae.purchase.order.listview.tooltip.open.state.moredays.case1");
			}
			else if(dateDiff > 1){
				String ownerId = ((String)rowObj.get("COMMENTS")).split(":::")[0];
                
				// Example: COMMENTS "42:::5:::…case2" becomes "42:::6:::…case2" one day later.
				rowObj.set("COMMENTS", ownerId+":::"+dateDiff+":::ae.purchase.order.listview.tooltip.open.state.moredays.case2");
			}
            dObj.updateRow(rowObj);
		}
	}
	
    /**
     * Same day-count logic as processOpenPOs for purchase requests, but the prefix is always the
     * CREATEDBY value, not the old comment. The keys are case2 for one day and case3 for more, and
     * a zero-day request keeps its comment.
     */
    private void processOpenPRs(DataObject dObj) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), new PurchaseRepository().getStatusID("Open"), 0);
		Row rowObj = null;
		Long createdDate = null;
		Long dateDiff = null;
		Long today = getTodayDateLong();
		Iterator it = dObj.getRows("PurchaseRequest", cri);
		while(it.hasNext()){
			rowObj = (Row)it.next();
			createdDate = (Long)rowObj.get("CREATEDDATE");
			dateDiff = (today-createdDate)/(1000*60*60*24);
			if(dateDiff == 1){
				rowObj.set("COMMENTS", rowObj.get("CREATEDBY")+":::ae.purchase.listview.tooltip.open.case2");
			}
			else if(dateDiff > 1){
				rowObj.set("COMMENTS", rowObj.get("CREATEDBY")+":::"+dateDiff+":::ae.purchase.listview.tooltip.open.case3");
			}
            dObj.updateRow(rowObj);
		}
	}
	
	/**
	 * Returns epoch milliseconds for 23:59:59 today in the JVM's default time zone. Calendar.set
	 * leaves the millisecond field alone, so the current milliseconds carry over. Every
	 * day-difference computation in this class divides by a day measured from this instant.
	 */
	public Long getTodayDateLong(){
		Calendar cal = new GregorianCalendar(Locale.US);   
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DATE), 23, 59 , 59); 
        return(cal.getTime().getTime());
	}
    /**
     * Runs in two phases. First, for each overdue order from getOpenPO, it may notify the order's
     * owner, then marks the order overdue-notified with an overdue tooltip and tags its linked
     * request. Second, for each overdue request from getOverduePRs, it may notify the technician
     * or creator, then marks the request. Each record has its own try, so one failure is logged to
     * the error log and the loop moves on.
     */
    public void checkForExpiredPO() {
        logger.log(Level.INFO, " inside checkForExpiredPO ");
        try {
            DataObject openPO = getOpenPO();
            if(openPO!=null && openPO.containsTable("PurchaseOrder")) {
                Iterator it = openPO.getRows("PurchaseOrder");
                POUtil putil = new POUtil();
                while (it.hasNext()) {
                    // The query joins purchase requests, so an order can have several rows; each
                    // row returned here is handled in turn.
                    Long poId =(Long) ((Row)it.next()).get("PURCHASEORDERID");
                    try {
                        DataObject poDetails = putil.getPurchaseOrderDetails(poId);
                        Long escalateToID  = (Long) poDetails.getFirstValue("PurchaseOrder", "OWNERID");
                            // The notification goes out only when asset notification for
                            // Purchase_Notification is enabled; the marking below happens either
                            // way.
                            if(ServiceDeskUtil.getInstance().getAssetNotification("Purchase_Notification")) {
                                try {
                                    notificationIDs = NotificationFactory.getInstance().sendNotification("Purchase_Notification",poDetails,escalateToID);
                                }
                                catch(Exception e) {
                                    logger.log(Level.SEVERE,"Exception while trying to work on PO overdue.",e);
                                    try {
                                        ServiceDeskUtil.getInstance().populateErrorLog("Purchase",e.getMessage(),"");
                                    }
                                    catch(Exception se) {
                                        logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the contracts to expire.",se);
                                    }
                                }                                
                            }                            
                        Row poOverDueRow = openPO.getRow("PurchaseOrder",new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poId, 0));
                        poOverDueRow.set("ISOVERDUENOTIFIED",Boolean.TRUE);
                        // The tooltip becomes the DATEREQUIRED millisecond value, then ":::", then
                        // the overdue key.
                        poOverDueRow.set("COMMENTS",poOverDueRow.get("DATEREQUIRED")+":::ae.purchase.order.listview.tooltip.overdue");
                        openPO.updateRow(poOverDueRow);
                        //Setting case 6 while the purchase order is overdue.
                        if(openPO.containsTable("PRPOAssociation")){
                        	Row rowObj = null;
                        	ArrayList requestIds = new ArrayList();
                        	Iterator itr = openPO.getRows("PRPOAssociation", new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), poId, 0));
                        	while(itr.hasNext()){
                        		rowObj = (Row)itr.next();
                        		requestIds.add((Long)rowObj.get("REQUESTID"));
                        	}
                        	if(requestIds.size() > 0){
	                        	// Looks up a request row by the collected REQUESTID values; case6
	                        	// marks a request whose purchase order is overdue.
	                        	Row prOverDueRow = openPO.getRow("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"), requestIds.toArray(),  8));
	                        	prOverDueRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case6");
	                        	openPO.updateRow(prOverDueRow);
                        	}
                        }                        
                        // Writes the whole openPO object, with all changes so far, after each
                        // order.
                        ResourcesUtil.getInstance().update(openPO);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to work on the over due purchase orders.",e);
                        try {
                            ServiceDeskUtil.getInstance().populateErrorLog("Purchase",e.getMessage(),"");
                        }
                        catch(Exception se) {
                            logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due purchase orders.",se);
                        }                        
                    }
                }
            }
            //Purchase Request.
            DataObject openPR = getOverduePRs();
            if(openPR!=null && openPR.containsTable("PurchaseRequest")) {
                Iterator it = openPR.getRows("PurchaseRequest");
                while (it.hasNext()) {
                    Long requestId =(Long) ((Row)it.next()).get("REQUESTID");
                    try {
	                    // When PROverdueNotification is disabled, no details are fetched and
	                    // nothing is sent, but the request is still marked below.
	                    if(NotificationFactory.getInstance().isNotificationEnabled("PROverdueNotification")){
	                        DataObject prDetails = new PurchaseRepository().getPurchaseRequestDetails(requestId);
	                        // Escalates to the assigned technician, or to the creator when there
	                        // is no technician; with neither, only an error is logged.
	                        Long escalateToID  = (Long)prDetails.getFirstValue("PurchaseRequest", "TECHNICIANID");
	                        if(escalateToID==null){
	                            escalateToID = (Long) prDetails.getFirstValue("PurchaseRequest", "CREATEDBY");
	                        }
                            try {
                                if(escalateToID!=null){
                                notificationIDs = NotificationFactory.getInstance().sendNotification("PROverdueNotification",prDetails,escalateToID);}
                                else
                                    logger.log(Level.SEVERE,"Cannot send PR overdue notification as because of no technician / createdby information is available");
                            }
                            catch(Exception e) {
                                logger.log(Level.SEVERE,"Exception while trying to work on the PR overdue.",e);
                                try {
                                    ServiceDeskUtil.getInstance().populateErrorLog("Purchase",e.getMessage(),"");
                                }
                                catch(Exception se) {
                                    logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the PR overdue.",se);
                                }                                
                            }
                        
                        }                        
                        // Setting ISOVERDUENOTIFIED excludes this request from later getOverduePRs
                        // results, so each overdue request is handled once.
                        Row prOverDueRow = openPR.getRow("PurchaseRequest",new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"),requestId, 0));
                        prOverDueRow.set("ISOVERDUENOTIFIED",Boolean.TRUE);
                        // Stores DATEREQUIRED with the case4 key, in the same "value:::key" form
                        // as the order tooltip.
                        prOverDueRow.set("COMMENTS",prOverDueRow.get("DATEREQUIRED")+":::ae.purchase.listview.tooltip.open.case4");
                        openPR.updateRow(prOverDueRow);
                        ResourcesUtil.getInstance().update(openPR);
                    }
                    catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception while trying to work on the over due purchase requests.",e);
                        try {
                            ServiceDeskUtil.getInstance().populateErrorLog("Purchase",e.getMessage(),"");
                        }
                        catch(Exception se) {
                            logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due purchase requests.",se);
                        }                        
                    }
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while trying to get the over due purchase orders/requests.",e);
            try {
                ServiceDeskUtil.getInstance().populateErrorLog("Purchase",e.getMessage(),"");
            }
            catch(Exception se) {
                logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the over due purchase orders/requests.",se);
            }            
        }
   }
    
    /**
     * Goes through payment-notification rows whose ISESCALATED is true. When a row's due date is
     * now or within its lead time, it mails every user linked to the row's escalation id. Each row
     * is written back after it is handled, and errors are logged without being rethrown.
     */
    public void checkForPaymentDueDate(){
        logger.log(Level.INFO,">>>>>>>>> Inside checkForPaymentDueDate ");
        try{
          POUtil putil =   new POUtil();
            
            Criteria cri =new Criteria(Column.getColumn("POPaymentNotification", "ISESCALATED"),true,0);
            SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("POPaymentNotification"));
            String [] joinCol21={"ESCALATETOID"};
            String [] joinCol22={"ESCALATETOID"};
            
            // POPaymentNotification joins EscalateToMediator, which joins EscalateToN, all on
            // ESCALATETOID, so each escalation's users are loaded into ponotifyDob.
            Join join2=new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
            sql.addJoin(join2);
            String [] joinCol32={"ESCALATETOID"};
            
            Join join3=new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
            sql.addJoin(join3);
            sql.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
            sql.addSelectColumn(Column.getColumn("EscalateToN", "*"));
            sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
            sql.setCriteria(cri);
            DataObject ponotifyDob=DataAccessUtil.getInstance().get(sql);
            
            // An empty result, with no rows in any table, skips all processing.
            if(!ponotifyDob.isEmpty()){
                Iterator payite = ponotifyDob.getRows("POPaymentNotification");
                while (payite.hasNext()) {
                    Row ponotRow = (Row) payite.next();
                        Long poID  = (Long) ponotRow.get("PURCHASEORDERID");
                        Long poPayNotID  = (Long) ponotRow.get("POPAYMENTNOTIFYID");
                        // ESCALATEBEFORE is multiplied by 1000, so it holds seconds. Example:
                        // 86400 gives 86,400,000 ms, and the mail is sent once the due date is no
                        // more than one day ahead. A null value throws when unboxed.
                        long notifyBefore  = (Long) ponotRow.get("ESCALATEBEFORE")*1000;
                        Long payDueDate = (Long) ponotRow.get("PAYMENTDUEDATE");
                        Long escalateToID  = (Long) ponotRow.get("ESCALATETOID");
                        long currentTime = System.currentTimeMillis();
                        Long totalTime = currentTime+notifyBefore;                 
                        // A due date already in the past also passes, since
                        // currentTime+notifyBefore is at least currentTime.
                        if (payDueDate<=(currentTime+notifyBefore)) {
                            logger.log(Level.INFO, "************ ");
                            logger.log(Level.INFO, "Payment due date expirted for the PO :"+poID);
                            logger.log(Level.INFO, "************ ");
                            if(escalateToID!=null) {
                                
                                try {
                                    Criteria notiCrit2 = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0);
                                    // Only EscalateToN rows for this row's escalation id are read
                                    // from the joined data.
                                    Iterator itEsc=ponotifyDob.getRows("EscalateToN", notiCrit2);
                                    while(itEsc.hasNext()){
                                        Row escRow = (Row)itEsc.next();
                                        Long userID = (Long)escRow.get("USERID");
                                        String notifyId = putil.getUserMailID(userID.toString());
                                        // Users with no mail address, or an empty one, are
                                        // skipped.
                                        if(notifyId !=null && !notifyId.equals("")){
                                            sendInvoiceExpiryNotifcationMail(notifyId,poID.toString());
                                        }
                                    }
                                } catch (Exception ex) {
                                    logger.log(Level.INFO,"Exception while trying to work on the invoice payments to expire.");
                                }
                                
                            }
                        }
                        ponotRow.set("ISESCALATED",Boolean.FALSE);
                        ponotifyDob.updateRow(ponotRow);
                        // Saves the whole DataObject after each row, not once at the end.
                        ResourcesUtil.getInstance().update(ponotifyDob);
                        
                }
            }
        }catch(Exception ex){
            logger.log(Level.INFO,">>>>>>>>>>>  Exception occured while checking for paymentduedate ");
            ex.printStackTrace();
        }
    }
    
    /**
     * Selects overdue purchase requests: REQUESTID, DATEREQUIRED and COMMENTS, joined to POStatus
     * on STATUSID so the status name can be tested. Only Open, Pending Approval and Approved
     * requests not yet overdue-notified qualify. DATEREQUIRED is tested both against null and
     * against the current time in milliseconds.
     */
    private DataObject getOverduePRs() throws Exception{		
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        sq.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));
        sq.addSelectColumn(Column.getColumn("PurchaseRequest", "DATEREQUIRED"));
        sq.addSelectColumn(Column.getColumn("PurchaseRequest", "COMMENTS"));
        String [] columns = {"STATUSID"};
        sq.addJoin(new Join("PurchaseRequest","POStatus",columns,columns,1));
        
        // Matches the status name against the set of three names.
        Criteria criteria=new Criteria(Column.getColumn("POStatus", "STATUSNAME"),new String[]{"Open", "Pending Approval", "Approved"},  8);
        criteria = criteria.and(new Criteria(Column.getColumn("PurchaseRequest","ISOVERDUENOTIFIED"),Boolean.FALSE, 0, false));
        
        Criteria cri = new Criteria(Column.getColumn("PurchaseRequest","DATEREQUIRED"),null, 1);
        cri = cri.and(Column.getColumn("PurchaseRequest", "DATEREQUIRED"), System.currentTimeMillis(), 7);
        criteria = criteria.and(cri);
        
        sq.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sq);
    }
    
    /**
     * Builds the overdue-order query for checkForExpiredPO. It joins PurchaseOrder through
     * PRPOAssociation to PurchaseRequest, and to POStatus for the status name. The linked request
     * rows are thus loaded with each order, which the case6 tagging needs.
     */
    private DataObject getOpenPO() throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrder","DATEREQUIRED"));
        
        sq.addSelectColumn(Column.getColumn("PRPOAssociation","*"));
        sq.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));
        sq.addSelectColumn(Column.getColumn("PurchaseRequest","COMMENTS"));
       
        String [] purchaseOrderId ={"PURCHASEORDERID"};
        Join prpoassociation =new Join("PurchaseOrder","PRPOAssociation",purchaseOrderId,purchaseOrderId,1);
        sq.addJoin(prpoassociation);
        String [] purchaseRequestId ={"REQUESTID"};
        Join purchaseRequest =new Join("PRPOAssociation","PurchaseRequest",purchaseRequestId,purchaseRequestId,1);
        sq.addJoin(purchaseRequest);
        
        String [] columns = {"STATUSID"};
        sq.addJoin(new Join("PurchaseOrder","POStatus",columns,columns,1));
        
        // Allows five status names: Pending Approval, Open, Approved, Partially Received and
        // Ordered.
        Criteria criteria=new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Pending Approval", 0);
        criteria = criteria.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Open",0));
        criteria = criteria.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Approved", 0));
        criteria = criteria.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Partially Received", 0));
        criteria = criteria.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Ordered", 0));
        // Leaves out orders already flagged, so each overdue order is notified once.
        criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder","ISOVERDUENOTIFIED"),Boolean.FALSE, 0, false));
        
        // The DATEREQUIRED conditions match those in getOverduePRs: one test against null, one
        // against the current time.
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),null, 1);
        cri = cri.and(Column.getColumn("PurchaseOrder", "DATEREQUIRED"), System.currentTimeMillis(), 7);
        criteria = criteria.and(cri);
        
        sq.setCriteria(criteria);
        DataObject openPO = DataAccessUtil.getInstance().get(sq);
        // Logs the whole result object at FINE level.
        logger.log(Level.FINE,  " open PO's "+openPO);
        
        return openPO;
    }
    
    /**
     * Find the difference in days between two dates.
     */
    public int printDiff(Date  date1, Date  date2, String fmt, TimeZone tz) {
        // Uses the given zone, or the default zone when tz is null, so each instant is read as a
        // local time.
        Calendar cal1= null, cal2 = null;
        if (tz == null) {
            cal1 = Calendar.getInstance();
            cal2 = Calendar.getInstance();
        } else {
        
        cal1 = Calendar.getInstance(tz);
        cal2 = Calendar.getInstance(tz);
            
        }
        cal1.setTime(date1);
        // Adding the zone and daylight-saving offsets in force at that instant turns epoch
        // milliseconds into local wall-clock milliseconds, so day boundaries fall at local
        // midnight.
        long ldate1 = date1.getTime() + cal1.get(cal1.ZONE_OFFSET) +  cal1.get(cal1.DST_OFFSET);
        cal2.setTime(date2);
        long ldate2 = date2.getTime() + cal2.get(cal2.ZONE_OFFSET) +  cal2.get(cal2.DST_OFFSET);
        // Get msec from each, and subtract.
        
        
        int hr1     = (int)( ldate1 / 3600000); //60*60*1000
        int hr2     = (int)( ldate2 / 3600000);
        // Whole local days since the epoch. The result counts midnights crossed: 23:30 Monday to
        // 00:30 Tuesday gives 1, while 00:30 to 23:30 on the same day gives 0. It is negative when
        // date2 is earlier.
        int days1 = (int)(hr1/24);
        int days2 = (int)(hr2/24);
        int dateDiff = days2 - days1;
        
        return dateDiff;
    } 

    /**
     * Sends one HTML mail to notifyTo with a link to the order's view page, and records it in the
     * notification table only when the mail layer returns a message id.
     */
    private void sendInvoiceExpiryNotifcationMail(String notifyTo, String poID) throws Exception{        
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        String mailContent="Payment due expired for the PO. Refer the below url";
        Long notificationId = null;
        mailContent += "<BR><BR> <BR>";
        String protocol = ServiceDeskUtil.getInstance().getScheme();
        String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
        String url = protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID+"&sectionLoad=false";
           mailContent = mailContent +"<a href=\""+url+"\">"+url+"</a>";
            String mailSubject = "Payment Overdue E-Mail";
            String inlineImages = null;
            Long userID = null;
            logger.log(Level.INFO, ">>>>>>>>>>> Sending email notification to the users "+notifyTo);            
            // A null messageId means no notification record is written.
            String messageId = notifFactory.sendMailNotification(notifyTo,mailSubject,mailContent,null,"text/html",null,null,inlineImages);
            if(messageId!=null){
                notificationId = notifFactory.populateNotificationTable(null,userID,mailSubject,mailContent,null,messageId,notifyTo,null,null,null);
            }
        }
}
