/*
 * Handles the purchase tab request and decides which page to forward to, based on two flags. The
 * first flag is whether purchase requests are enabled. The second is whether the user holds the
 * ViewPurchaseOrder permission. execute also records in request attributes which side of the
 * module to show ("assetRole") and any home-page status filter. getDisplayModel is a separate
 * entry point that maps a named status filter onto a PurchaseOrder criteria and returns the
 * matching table model.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class PurchaseOrderListAction extends Action
{
    private static Logger logger = Logger.getLogger(PurchaseOrderListAction.class.getName());

    /**
     * Every path except the two early forwards ends at "purchaseOrderListView", including the path
     * where an exception was caught and a failure message was added to the request.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.purchase"));
            SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            // This flag comes from a product-wide setting, not from a per-user check, although it
            // is named like a permission.
            boolean isUserPermittedForPR = ServiceDeskUtil.getInstance().isPurchaseRequestEnabled();
            boolean isUserPermittedForPO = sdAuthUtil.isUserPermitted(request, "ViewPurchaseOrder");
            // The page is refused only when purchase requests are off and the purchase order
            // module is also off. A user who lacks the PO permission still passes here if purchase
            // requests are enabled.
            if (!isUserPermittedForPR && !ServiceDeskUtil.getInstance().isPOModuleEnabled()) {
                return mapping.findForward("AuthError");
            }
            // With no "module" and no "task" parameter this is a first landing on the tab. If the
            // side or sides the user may see hold no records yet, the user is sent to the purchase
            // home page instead of an empty list.
            if (request.getParameter("module") == null && request.getParameter("task") == null) {
            	// When both flags hold, "assetRole" stays unset, and the home page is chosen only
            	// when neither requests nor orders exist.
            	if(isUserPermittedForPR && isUserPermittedForPO) {
                    PurchaseRepository repository = new PurchaseRepository();
                    if(!repository.hasPurchaseRequestCount() && !repository.hasPurchaseOrderCount())
                        return mapping.findForward("purchaseHomePage");
            	} else if(isUserPermittedForPR) {
        			PurchaseRepository repository = new PurchaseRepository();
        			request.setAttribute("assetRole", "PurchaseRequest");
                    if(!repository.hasPurchaseRequestCount())
                        return mapping.findForward("purchaseHomePage");
            	} else if(isUserPermittedForPO) {
            		PurchaseRepository repository = new PurchaseRepository();
            		request.setAttribute("assetRole", "PurchaseOrder");
            	    if(!repository.hasPurchaseOrderCount())
                        return mapping.findForward("purchaseHomePage");
                }
            } else {
            	// With an explicit module or task, the record counts are skipped and only
            	// "assetRole" is set. It is left unset when both sides are allowed and also when
            	// neither is.
            	if(isUserPermittedForPR && isUserPermittedForPO) {
            		//View Purchase Request and Purchase Order module
            	} else if(isUserPermittedForPR) {
        			request.setAttribute("assetRole", "PurchaseRequest");
        		} else if (isUserPermittedForPO) {
        			request.setAttribute("assetRole", "PurchaseOrder");	
        		}
            }
            // A status filter is forwarded to the list only for users with the PO permission, and
            // only when it is not empty.
            if (request.getParameter("status") != null && !"".equals(request.getParameter("status")) && isUserPermittedForPO) {
                request.setAttribute("homePageFilterRequest", request.getParameter("status"));
            }
            logger.log(Level.FINE," inside PurchaseOrderListAction start ...");        
        } catch(Exception e) {
            // The caught exception is logged at SEVERE and turned into a request failure message
            // with a localized text, so the list page can show it.
            String Emessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.puchase.POListAct.OPFail");
            logger.log(Level.SEVERE,Emessage,e);
            ServiceDeskUtil.addFailureMessage(request,Emessage,true);            
        }
        logger.log(Level.FINE," inside PurchaseOrderListAction end.");
        return mapping.findForward("purchaseOrderListView");
    }
    
    /**
     * Returns null for a null status. Any status string not matched below leaves the criteria
     * null, and null is then passed as-is to getPOListCVModel. The checks are independent ifs, but
     * the names are all distinct, so at most one of them assigns the criteria.
     */
    public CVTableModelImpl getDisplayModel(String status) throws Exception
   {
        POUtil poutil=new POUtil();
        Criteria criteria = null;
        if(status==null){
            return null;
        }
        if(status.equals("POPendingApproval")){
            // Each fixed status name is resolved to its STATUSID through POUtil, so the filter
            // follows that lookup and not a hard-coded id.
            Long statusID = poutil.getPOStatusId("Pending Approval");
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID,0);
        }
        if(status.equals("CanceledPOs")){
            Long statusID = poutil.getPOStatusId("Canceled");
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID,0);
        }
        if(status.equals("ApprovedPOPendingPurchase")){
            Long statusID = poutil.getPOStatusId("Approved");
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID,0);
        }
        if(status.equals("RejectedPOs")){
            Long statusID = poutil.getPOStatusId("Rejected");
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID,0);
        }
        if(status.equals("PartiallyReceivedPOs")){
            Long statusID = poutil.getPOStatusId("Partially Received");
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID,0);
        }
        if(status.equals("ClosedPOs")){
            Long statusID = poutil.getPOStatusId("Closed");
            criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID,0);
        }
        if(status.equals("OverduePOs")){
            // Combines POUtil's base criteria with a DATEREQUIRED comparison against the current
            // time (comparator 7).
            criteria = poutil.getCriteria();
            Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),new Long( System.currentTimeMillis()), 7);
            criteria=criteria.and(criteria1);
        }
        if(status.equals("PODueFor7days")){
            Calendar cal=Calendar.getInstance();
            // Calendar.getInstance is lenient, so a day past the month end rolls over. For
            // example, January 28 plus 7 is set as day 35, which becomes February 4. The time of
            // day is kept from now.
            cal.set(Calendar.DATE,(cal.get(Calendar.DATE)+7));
            long time=cal.getTimeInMillis();
            Long timeNow = System.currentTimeMillis();
            criteria=poutil.getCriteria();
            Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),new Long(time), 7);
            // DATEREQUIRED is bounded on two sides: against the date 7 days ahead with comparator
            // 7, and against the current time with comparator 4.
            criteria1= criteria1.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),timeNow,4));
            criteria=criteria.and(criteria1);
        }
        if(status.equals("PODueFor30days")){
            Calendar cal=Calendar.getInstance();
            // This works the same way as the 7-day window but with a 30-day offset. For example,
            // January 10 becomes day 40, which rolls to February 9.
            cal.set(Calendar.DATE,(cal.get(Calendar.DATE)+30));
            long day=cal.getTimeInMillis();
            Long timeNow = System.currentTimeMillis();
            criteria=poutil.getCriteria();
            Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),new Long(day), 7);
            criteria1= criteria1.and(new Criteria(Column.getColumn("PurchaseOrder","DATEREQUIRED"),timeNow,4));
            criteria=criteria.and(criteria1);
        }
        CVTableModelImpl model=(CVTableModelImpl) SelectQueryUtil.getInstance().getPOListCVModel(criteria);

        return model;
    }

}
