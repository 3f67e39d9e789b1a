/*
 * Handles the approve, reject and view links for a purchase request approval, with GET and POST
 * treated alike. A helpdesk that is retired or license-expired gets a fixed restricted-access
 * page. When login is required and nobody is signed in, the caller is redirected to the approval
 * login servlet. Otherwise the "operation" parameter is dispatched: showApprovalPage resolves and
 * validates the request, approver and level, and updateStatus records the decision through
 * PurchaseFactory. Callers that pass from=HOME get a JSON reply; all others get a small HTML
 * message page built by getResponseMessage.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public final class PRApprovalAction extends HttpServlet
{
    private static Logger logger = Logger.getLogger(PRApprovalAction.class.getName());

    public PRApprovalAction() throws Exception
    {
    }

    /**
     * Delegates so that a posted approval form and an emailed GET link follow exactly the same
     * path.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        doGet(req, res);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
    {

        // Set before any getWriter call, because the servlet API ignores a character encoding set
        // after the writer has been obtained.
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = null;
        try
        {
            pout = res.getWriter();
            // Throwing here sends control to the catch below, which renders the restricted-access
            // page instead of running the approval flow.
            if ( MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk() ) ) // No I18N
            {
                throw new Exception ("Restricted access helpdesk exception"); //No I18N
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Same markup as getResponseMessage, except that the script and style version argument
            // is a literal here rather than the build number.
            StringBuffer buf = new StringBuffer();
            String msg = "You are trying to access the restricted helpdesk";
            try
            {
                buf.append("<html>"); //No i18N
                buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
                buf.append("<script>var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
                buf.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico\"/>"); //No i18N
                buf.append("<script>includeSDPStyle('', '/style/style.css', '5500');</script>");
                buf.append("<div>");
                buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
                buf.append("<tr><td>&nbsp;</td></tr>");
                buf.append("<tr>");
                buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
                buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+msg+"</span></td>");
                buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
                buf.append("</tr>");
                buf.append("</table>");
                buf.append("</div>");
                buf.append("</html>");
            }
            catch(Exception exp)
            {
                logger.log(Level.INFO,"Exception occured while constructing the error message");
                exp.printStackTrace();
            }
            // The restricted page is written, and the method ends, only when the writer was
            // obtained; otherwise execution continues to the approval flow.
            if(pout != null)
            {
                pout.println(buf.toString());
                pout.close();
                return;
            }
        }


         String notApproveMsg = "";
         String closeTxt = "";
         // Anything other than exactly "HOME", including a missing parameter, becomes an empty
         // string, so the later from.equals calls cannot hit null and the HTML response is chosen.
         String from = req.getParameter("from");
         if(from == null || !from.equals("HOME")){
             from = "";
         }
         String successMsg = "";
         try {
            // Boolean.valueOf yields false for a missing config value, so login is enforced only
            // when RequiresLogin/ApprovalAction is explicitly "true". The full URL, including the
            // query string, is stored in the session as redirectUrl before redirecting.
            if (ServiceDeskUtil.getInstance().getUserId() == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) {
                String urlToRedirect=req.getRequestURL().append("?").append(req.getQueryString()).toString();
                req.getSession().setAttribute("redirectUrl", urlToRedirect);
                res.sendRedirect("/servlet/ApprovalAuthServlet");
                return;
            }
         } catch(Exception ex) {
             // A failure in the login check is only logged, and the request continues
             // unauthenticated.
             logger.log(Level.INFO, "Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}", ex); 
         }

         PrintWriter writer = null; 
         PrintWriter prOutAsJson = null;
         // Shared by the success and failure branches; each branch puts a single key into it,
         // either successmessage or failuremessage.
         JSONObject approvalRes = new JSONObject();
        try
        {
            if(CommonAssetUtil.getInstance().isRemoteServer()){
                RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp");
                rd.forward(req, res);
            }

            // notApproveMsg starts as the generic "cannot approve" text, so a failure before
            // showApprovalPage reassigns it still reports that text.
            SDResourceBundle bnd = new SDResourceBundle(req);
            notApproveMsg = bnd.getString("sdp.purchase.request.approve.errmsg"); // No I18N
            closeTxt = bnd.getString("sdp.common.close");
            res.setContentType("text/html"); //NO I18N
            writer = res.getWriter();
            String operation = req.getParameter("operation");
            String comments  = req.getParameter("description");
            Boolean isMandatecomment = POUtil.getInstance().isPurchaseApprovalCommentMandatory();

            // showApprovalPage returns null when the request may be acted on and an error text
            // otherwise; throwing that text routes it to the catch, which shows it to the user.
            if("get".equals(operation)) // No I18N
            {
                notApproveMsg = showApprovalPage(req, bnd, res); 
                if(notApproveMsg != null) 
                {
                    throw new Exception(notApproveMsg);
                }

                RequestDispatcher rd = req.getRequestDispatcher("/purchase/prprintview.jsp");
                rd.forward(req, res);
            }
            else if("approve".equals(operation)) // No I18N
            {
                notApproveMsg = showApprovalPage(req, bnd, res); 
                if(notApproveMsg != null) 
                {
                    throw new Exception(notApproveMsg);
                }
                // A comment is required on approval only when the purchase configuration makes it
                // mandatory, while rejection always requires a non-blank description. Either check
                // stops the request before any status change.
                if(isMandatecomment && comments.trim().length() == 0)
                {
                    throw new Exception(notApproveMsg);
                }
                // Only the literal "Approved" selects the approval mail subject; updateStatus
                // treats any other status as a rejection.
                updateStatus(req, bnd, "Approved");
            }
            else if ("reject".equals(operation)) // No I18N
            {
                notApproveMsg = showApprovalPage(req, bnd, res); 
                if(notApproveMsg != null) 
                {
                    throw new Exception(notApproveMsg);
                }
                if(comments.trim().length() == 0)
                {
                    throw new Exception(notApproveMsg);
                }
                updateStatus(req, bnd, "Rejected");
            }

            // An unknown or missing operation changes nothing yet still reaches this success
            // output. successMsg is never reassigned, so HOME callers receive
            // {"successmessage":""}.
            if(from.equals("HOME")){
                res.setContentType("application/json");
                prOutAsJson = res.getWriter();
                approvalRes.put("successmessage", successMsg);
                prOutAsJson.print(approvalRes);
                prOutAsJson.close();
            } else {
                if(writer != null)
                {
                    // The thank-you text comes from the resource bundle and is wrapped in the same
                    // page layout that is used for errors.
                    writer.println(getResponseMessage(bnd.getString("sdp.purchase.requests.approval.nonLogin.thankingmessage")));
                    writer.close();
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(from.equals("HOME")){
                try {
                    res.setContentType("application/json");
                    prOutAsJson = res.getWriter();
                    approvalRes.put("failuremessage", notApproveMsg);
                    prOutAsJson.print(approvalRes);
                    prOutAsJson.close();
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            } else {
                if(writer != null)
                {
                    try
                    {
                        // If building the page itself fails, the error is swallowed and the writer
                        // is still closed.
                        writer.println(getResponseMessage(notApproveMsg));
                    }
                    catch(Exception ne)
                    {
                    }
                    writer.close();
                }
            }
        }
    }

    /**
     * Wraps a message in a full HTML page and passes the current build number to the script and
     * style loaders. If appending fails, the trace is printed and whatever was built so far is
     * returned.
     */
    private String getResponseMessage(String message) throws Exception
    {

        StringBuffer buffer = new StringBuffer();
        try{
        buffer.append("<html>"); //No i18N
        buffer.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
        buffer.append("<script>var fromIframe='false';includeSDPScripts('', true, '"+SDDataManager.getInstance().getBuildNumber()+"','en');</script>");
        buffer.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico\"/>"); //No i18N
        buffer.append("<script>includeSDPStyle('', '/style/style.css', '"+SDDataManager.getInstance().getBuildNumber()+"');</script>");
        buffer.append("<div>");
        buffer.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");
        buffer.append("<tr><td>&nbsp;</td></tr>");
        buffer.append("<tr>");
        buffer.append("<td class=\"leftsideimage\">&nbsp;</td>");
        buffer.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+message+"</span></td>");
        buffer.append("<td class=\"rightsideimage\">&nbsp;</td>");
        buffer.append("</tr>");
        buffer.append("</table>");
        buffer.append("</div>");
        buffer.append("</html>");
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        return buffer.toString();
    }


    /**
     * Reads requestId, approverId and approvalLevel from the raw request parameters, not from the
     * attributes that showApprovalPage set, so the submitting form must carry them. A missing or
     * non-numeric value throws NumberFormatException, which doGet reports as a failure.
     */
    private void updateStatus(HttpServletRequest req, SDResourceBundle bnd, String status) throws Exception 
    {
        Long requestId = Long.valueOf(req.getParameter("requestId"));
        Long approverId = Long.valueOf(req.getParameter("approverId"));
        Long approvalLevel = Long.valueOf(req.getParameter("approvalLevel"));
        
        String oboApprIdStr = req.getParameter("oboApprId");
        Long oboApprId = null;
        // oboApprId is optional; both an absent value and the literal string "null" mean no
        // on-behalf approver.
        if(oboApprIdStr != null && !"null".equals(oboApprIdStr))
        {
            oboApprId = Long.parseLong(oboApprIdStr);
        }

        req.setAttribute("requestId", requestId);
        req.setAttribute("approverId", approverId);
        req.setAttribute("approvalLevel", approvalLevel);
        req.setAttribute("oboApprId", oboApprId);

        PurchaseApprovalForm formObj = new PurchaseApprovalForm();
        formObj.setRequestId(requestId);
        formObj.setApproverId(approverId);
        if(oboApprId != null)
        {
            formObj.setApprovalId(null);
        }
        formObj.setApprovalLevel(approvalLevel);
        formObj.setDescription(req.getParameter("description"));
        formObj.setMailIds(req.getParameter("mailIds")); 
        if("Approved".equals(status))
        {
            // The subject arguments are the request id and the approver's user name; for example,
            // request 12 and approver 7 fill both placeholders of the "approved by" subject.
            formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.approvedby.subject", new String []{requestId.toString(),ServiceDeskUtil.getInstance().getUserName(approverId)}));
        }
        else
        {
            formObj.setSubject(bnd.getString("sdp.purchase.request.changestatus.rejectedby.subject", new String []{requestId.toString(),ServiceDeskUtil.getInstance().getUserName(approverId)}));
        }

        // Mail notification is always turned on, and the comma-separated mailIds parameter
        // supplies the recipients.
        formObj.setEnableMailNotify(true); 

        new PurchaseFactory( "PurchaseRequest" ).updatePRStatus(formObj, status ); // No I18N
    }

    /**
     * Resolves the request id, approver, level and optional on-behalf approver from one of three
     * sources, in priority order: an encrypted guid, an approval_id lookup, or plain parameters.
     * It then stores them as request attributes, enforces login rules and validates the approval.
     * It returns null on success, after also setting the jsonObject and MAILIDS attributes, or an
     * error text. It also returns null after forwarding to AuthError.jsp.
     */
    private String showApprovalPage(HttpServletRequest req, SDResourceBundle bnd, HttpServletResponse res) throws Exception
    {

    	Long requestId = null;
    	Long approverId = null;
    	Long approvalLevel = null;
    	Long oboApproverId = null;
    	String guid = req.getParameter("guid");
    	// This thread-local flag is set before any repository lookup and is not reset within this
    	// method.
    	MDHThreadLocal.setUserSkipValidation(true);
    	if (guid != null && !"null".equals(guid))
        {
    		// The decrypted map is expected to contain requestId, apprId and level, and optionally
    		// oboApprId; a missing required key fails on toString.
    		Map params = SecurityUtil.getInstance().decryptParamValues(guid);
    		requestId = Long.parseLong(params.get("requestId").toString());
    		approverId = Long.parseLong(params.get("apprId").toString());
    		approvalLevel = Long.parseLong(params.get("level").toString());
    		String oboApprover = (String)params.get("oboApprId");
    		if(oboApprover != null && !oboApprover.equals("null"))
    		{
    			oboApproverId = Long.valueOf(oboApprover);
    		}
        }
    	else if(req.getParameter("approval_id")!=null && !"null".equals(req.getParameter("approval_id"))){
            String approval_id = req.getParameter("approval_id");
            String prId = req.getParameter("id");
            HashMap prApprovalData = getPRApprovalData(Long.valueOf(prId), Long.valueOf(approval_id));
            requestId = Long.parseLong(prId.toString());
    		approverId = Long.parseLong(prApprovalData.get("approverId").toString());
    		approvalLevel = Long.parseLong(prApprovalData.get("approvalLevel").toString());
    		String oboApprover = (String)prApprovalData.get("oboApprId");
    		if(oboApprover != null && !oboApprover.equals("null"))
    		{
    			oboApproverId = Long.valueOf(oboApprover);
    		}
            Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
            String from = req.getParameter("FROM");
            if(from != null && !"null".equals(from) && !"".equals(from)) {
                req.setAttribute("from", from);
            }
            // In this path the signed-in user must be the approver, whatever the global login
            // setting is; otherwise the user is sent to the authorization error page.
            if(loggedUserId==null || !loggedUserId.equals(approverId)) { // No i18N
                RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError"); 
                rd.forward(req, res);
                return null;
            }
    	}
    	else
    	{
    		// The fallback takes all three values straight from request parameters, and no
    		// on-behalf approver is set.
    		requestId = Long.valueOf(req.getParameter("requestId"));
    		approverId = Long.valueOf(req.getParameter("approverId"));
    		approvalLevel = Long.valueOf(req.getParameter("approvalLevel"));
    	}

        req.setAttribute("requestId", requestId);
        req.setAttribute("approverId", approverId);
        req.setAttribute("approvalLevel", approvalLevel);
        req.setAttribute("oboApprId", oboApproverId);

        //Do the approver Id validation with loggedinUserId
        Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
        Boolean isApprovalLoginEnabled   = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"));
        // These checks apply only when approval login is enabled. For example, with login enabled,
        // signed-in user 5 and approverId 7, the invalid-approver text is returned; with login
        // disabled, any caller passes.
        if(loggedInUserId != null && !loggedInUserId.equals(approverId) && isApprovalLoginEnabled)
        {
            logger.log(Level.INFO," Approver and loggedInUser are mismatched : ApproverId {0}   UserID {1}",new Object[]{approverId,loggedInUserId});
            return bnd.getString("sdp.auth.invalid.approver.loggedin");
        }
        else if(loggedInUserId == null && isApprovalLoginEnabled)
        {
            return bnd.getString("sdp.auth.approver.notloggedin");
        }
        PurchaseRequestRepository repository = new PurchaseRequestRepository();
        // The request's current status name is passed to validatePRApproval, and a non-null
        // "errormessage" in its result aborts the approval.
        JSONObject jsonObj = repository.getPurchaseRequestDetails(requestId, true, true, true, false, "purchaserequests", null, true);

        String statusName = jsonObj.getJSONObject("purchaserequests").getJSONObject("request_status").getString("name"); 
        String errorMessage = (String)repository.validatePRApproval(requestId,approvalLevel,approverId,statusName,bnd).get("errormessage");

        if(errorMessage != null)
        {
            return errorMessage;
        }

        jsonObj.put("isprintview",Boolean.TRUE); 

        // If any approver can see the Attachments of this Purchase Request
        ArrayList approverlist = AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseRequest(requestId);
        // Attachments are shown only when the resolved approver appears in the request's list of
        // approvers.
        Boolean canViewAttachForRequesters = approverlist.contains(approverId);
        jsonObj.put("canViewAttachForApprovers", canViewAttachForRequesters);
        req.setAttribute("jsonObject", jsonObj);
        updateEMailIds(req, requestId,approvalLevel);
        return null;
    }

    /**
     * Builds a comma-separated recipient list in the MAILIDS request attribute. It starts with the
     * level's not-yet-approved approvers, then appends the request owner and then the technician
     * when each is not already present.
     */
    private void updateEMailIds(HttpServletRequest req,Long requestId,Long approvalLevel) throws Exception
    {
        String approverNotifyto = null;
        List approverMailIds = new PurchaseRepository().getUnApprovedApproverMailIds(requestId,approvalLevel); //No I18N
        if(approverMailIds != null && approverMailIds.size() > 0)
        {
            int size = approverMailIds.size();
            for(int i=0;i< size;i++)
            {
                if(approverNotifyto == null)
                {
                    approverNotifyto = approverMailIds.get(i).toString() ;
                }
                else
                {
                    approverNotifyto += ","+approverMailIds.get(i).toString() ;
                }
            }
        }
        String ownerMailId = new PurchaseRequestRepository().getPROwnerMailID(requestId) ;
        // The presence test is a substring match. For example, with approvers "a@x,b@x", owner
        // "b@x" and technician "t@x", the result is "a@x,b@x,t@x"; an address that occurs inside a
        // longer address also counts as present.
        if(approverNotifyto != null && ownerMailId != null && approverNotifyto.indexOf(ownerMailId) < 0)
        {
            approverNotifyto += ","+ownerMailId;
        }
        else if (approverNotifyto == null)
        {
            approverNotifyto = ownerMailId;
        }
        String technincianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);

        if(approverNotifyto != null && technincianMailId != null && approverNotifyto.indexOf(technincianMailId) < 0)
        {
            approverNotifyto += ","+technincianMailId;
        }
        else if (approverNotifyto == null)
        {
            approverNotifyto = technincianMailId;
        }
        // With no approvers, owner or technician, the attribute is set to an empty string rather
        // than null.
        approverNotifyto = approverNotifyto == null? "" : approverNotifyto; //NO I18N
        req.setAttribute("MAILIDS", approverNotifyto);
    }  
    /**
     * Finds the PurchaseApprovalDetails row whose APPROVALID matches, taking its approver, its
     * on-behalf approver and its LEVELINFOID, and then reads APPROVALLEVEL from the LevelInfo row
     * with that id. Values that cannot be found stay null in the map.
     */
    private HashMap getPRApprovalData(Long prId,Long approvalId) throws Exception,Exception{
            HashMap<String,String> hm = new HashMap<String,String>();
            DataObject poData = new PurchaseRepository().getPRApprovalInfo(prId);
            Long levelInfoId = null;
            String approverId = null;
            String approvalLevel = null;
            Criteria cri = null;
            if(poData.containsTable("PurchaseApprovalDetails")){
                cri = new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"), approvalId, 0);
                Row approvalRow = poData.getRow("PurchaseApprovalDetails", cri);
                if(approvalRow != null){
                    approverId = ((Long)approvalRow.get("APPROVERID")).toString();
                    // String.valueOf turns a null on-behalf approver into the text "null", which
                    // showApprovalPage treats as "no on-behalf approver".
                    hm.put("oboApprId", String.valueOf(approvalRow.get("OBO_APPROVERID")));
                    levelInfoId = (Long)approvalRow.get("LEVELINFOID");
                }
            }
            if(poData.containsTable("LevelInfo")){
                // If no approval row matched, levelInfoId is still null here, and approvalLevel is
                // then set only if a LevelInfo row matches that criteria.
                cri = new Criteria(Column.getColumn("LevelInfo", "LEVELINFOID"), levelInfoId, 0);
                Row levelRow = poData.getRow("LevelInfo", cri);
                if(levelRow != null){
                    approvalLevel = ((Long)levelRow.get("APPROVALLEVEL")).toString();
                }
            }
            hm.put("approverId", approverId);
            hm.put("approvalLevel", approvalLevel);
            return hm;
    }
}
