/*
 * Serves purchase-order approval links. A request with module=get works out which approver acts on
 * which PO at which level, puts the PO, attachment, recipient and organization details into
 * request attributes and forwards to a print-preview page. Any other module records an approve or
 * reject decision and answers with an HTML thank-you page, or with JSON for widget callers. The
 * approval context comes either from an encrypted dId payload, decrypted with byte keys from the
 * app parameter, or from an approval_id with an optional KEY looked up in ApprovalDetails.
 * Failures in the main flow become an HTML page that shows notApproveMsg, which each failing
 * branch sets before it throws.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * GET and POST share one doGet flow. Apart from the static logger the servlet keeps no fields, so
 * each request works only with local variables.
 */
public final class POApprovalAction extends HttpServlet
{
    private static Logger logger = Logger.getLogger(POApprovalAction.class.getName()); 
    public POApprovalAction() throws Exception
    {
      
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
    {
        // Decision form posts and link clicks follow the same path, so the module and
        // approval_status parameters, not the HTTP method, choose what happens.
        doGet(req, res);
    }
  
    public void doGet(HttpServletRequest req, HttpServletResponse res)
    {
        // The encoding is set before getWriter, because a servlet writer keeps the character
        // encoding that was in force when it was obtained.
        res.setCharacterEncoding("UTF-8");        
        PrintWriter pout = null;
        try
        {
        	pout = res.getWriter();
			// The retired or expired helpdesk case is raised as an exception on purpose, so the
			// catch below writes the restricted-access page and returns.
			if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
				throw new Exception("Restricted access helpdesk exception");
			}
        }catch(Exception e)
        {
        	e.printStackTrace();
        	StringBuffer buf = new StringBuffer();
        	String msg = "You are trying to access the restricted helpdesk";
        	try
            {
                buf.append("<html>");
                buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
                buf.append("<script>var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
                buf.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico\"/>");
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
        	}catch(Exception exp)
        	{
        		logger.log(Level.INFO,"Exception occured while constructing the error message");
        		exp.printStackTrace();
        	}
        	// The page is written and the method returns only when a writer was obtained; if
        	// getWriter itself threw, pout stays null and execution falls through to the flow
        	// below.
        	if(pout != null)
        	{
        		pout.println(buf.toString());
        		pout.close();
        		return;
        	}
        }
        try{
        	// For a view request from an anonymous user, when RequiresLogin is true for
        	// ApprovalAction, the full URL including the query is stored in the session as
        	// redirectUrl before the redirect. If the module parameter is missing, equals throws;
        	// the catch only logs it and the request carries on.
        	if(req.getParameter("module").equals("get") && ServiceDeskUtil.getInstance().getUserId() == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))){
        		String urlToRedirect = req.getRequestURL().append("?").append(req.getQueryString()).toString();
        		req.getSession().setAttribute("redirectUrl",urlToRedirect );
        		res.sendRedirect("/servlet/ApprovalAuthServlet");
        		return;
        	}
        }catch(Exception ex){
        	logger.log(Level.INFO,"Exception occurs while redirecting non login approval url to Authenticated servlet ## {0}",ex);
        }
        POUtil putil = new POUtil();
        String notApproveMsg = "";
        String closeTxt="";
        JSONObject approvalRes = new JSONObject();
        // fromWidget is normalised to "yes" or "no", and FROM=HOME forces "yes". This value
        // decides whether the decision branch writes JSON or HTML.
        String fromWidget = req.getParameter("fromWidget");
        if(fromWidget == null || !fromWidget.equals("yes")){
        	fromWidget = "no";
        }
        if(req.getParameter("FROM") != null && req.getParameter("FROM").equals("HOME")){
        	fromWidget = "yes";
        }
        try
        {
        	// The bundle is read first so that notApproveMsg already holds the localised default
        	// error before any later step can fail. If this lookup fails, the error page shows an
        	// empty message.
        	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);
        	notApproveMsg = bnd.getString("sdp.purchase.approve.errmsg");
        	closeTxt = bnd.getString("sdp.common.close");
             res.setContentType("text/html");
             pout = res.getWriter();
             String poId = null;
             String approverId = null;
             String partiallyReceived = null;
             String approvalLevel = null;
             Long oboApproverId = null;
             String fromModule = req.getParameter("FROM");
             String dId = req.getParameter("dId");
             String key = req.getParameter("KEY");
             MDHThreadLocal.setUserSkipValidation(true);
             // The literal text "null" counts as absent here and for KEY and approval_id, as well
             // as a real null.
             if(dId != null && !"null".equals(dId))
             {
            	 //without login(Approve from Inbox)
            	String[] keyData = req.getParameter("app").split("_");
     			int keySize = keyData.length;
     			byte[] keys = new byte[keySize];
     			for(int i = 0; i < keySize; i++){
     				keys[i] = new Byte(keyData[i]);
     			}                 
     			String reqUrl = null;
     			// More than 8 key bytes selects decrypt; 8 or fewer selects oldDecrypt.
     			if(keySize > 8){
     				reqUrl = new PurchaseRepository().decrypt(dId, keys);
     			}
     			else{
     				reqUrl = new PurchaseRepository().oldDecrypt(dId, keys);
     			}
     			// The decrypted text is a query string such as "poID=5&apprId=9&level=1", which
     			// gives poID "5", apprId "9" and level "1". Missing names leave the matching
     			// locals null.
     			Map params =getParameters(reqUrl);
     			poId = (String)params.get("poID");
     			approverId = (String)params.get("apprId");
     			partiallyReceived = (String)params.get("partially_rcvd");
     			approvalLevel = (String)params.get("level");
     			String oboApprover = (String)params.get("oboApprId");
     			if(oboApprover != null && !oboApprover.equals("null")){
     				oboApproverId =Long.valueOf(oboApprover);
     			}
             }
             else if(req.getParameter("approval_id") != null && !"null".equals(req.getParameter("approval_id"))){
            	 //For handling approve/reject in email as nonlogin
            	fromModule = "nonLogin";
            	// This path overrides FROM with "nonLogin". Both id and approval_id must parse as
            	// longs, or the flow ends on the error page.
            	String approval_id = req.getParameter("approval_id");
            	poId = req.getParameter("id");
            	// approval_id and KEY are stored as request attributes for the forwarded page.
            	req.setAttribute("approval_id", approval_id);
            	req.setAttribute("KEY", key);
            	HashMap poApprovalData = getPOApprovalData(Long.valueOf(poId), Long.valueOf(approval_id));
            	approverId = (String)poApprovalData.get("approverId");
            	String oboApprover = (String)poApprovalData.get("oboApprId");
            	// oboApprId is stored through String.valueOf, so a null column arrives as the text
            	// "null". If no ApprovalDetails row matched, the key is absent, this line throws,
            	// and the error page is shown.
            	if(!oboApprover.equals("null")){
            		oboApproverId = Long.valueOf(oboApprover);
            	}
            	approvalLevel = (String)poApprovalData.get("approvalLevel");
            	partiallyReceived = (String)poApprovalData.get("partiallyReceived");
            	// Without a key, the logged-in user id must equal the approval's approverId,
            	// compared as text. Otherwise the request is forwarded to the auth error page.
            	if(key == null || "null".equals(key)){
            		//without a key, only the logged in approver may proceed
            		Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
            		if(loggedUserId == null || !loggedUserId.toString().equals(approverId))
            		{
            	    			RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
            	    			rd.forward(req, res);
            	    			return;
            		}
            	}
            	else if(!isKeyOfApproval(key, Long.valueOf(approval_id)))
            	{
            		//the key must belong to the requested approval
            		RequestDispatcher rd = req.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
            		rd.forward(req, res);
            		return;
            	}
             }
             /*
              * Getting Details of the approver
             */
             req.setAttribute("POID",poId);
             req.setAttribute("approverId",approverId);
             req.setAttribute("approvalLevel",approvalLevel);
             req.setAttribute("oboApprId", oboApproverId);
             req.setAttribute("fromWidget",fromWidget);
             
             // The PO is loaded before the branch split, so an unparsable or missing poId fails
             // here on both paths.
             DataObject poDataObject = putil.getPODataObject(Long.valueOf(poId));
             boolean isPartial = false;
         	if(partiallyReceived!=null && partiallyReceived.equals("true")){
         		isPartial = true;
         	}
         	String attach="";
            // setAttachmentDetails fills parallel request arrays: attach, attPath, attachID,
            // att_desc and attKey. The loop indexes att_desc and attKey by the same j as attach,
            // so they must be at least as long as attach.
            putil.setAttachmentDetails(req,poId);
            String[] attachment = (String[])(String[])req.getAttribute("attach");
            String[] attachmentPath = (String[])(String[])req.getAttribute("attPath");
            String[] attachmentID = (String[])(String[])req.getAttribute("attachID");
            String[] attachmentDesc = (String[])(String[])req.getAttribute("att_desc");
            String[] attachmentKey = (String[])(String[])req.getAttribute("attKey");
            if(attachment != null)
            {
            	for(int j = 0; j < attachment.length;++j)
                {
                    // A description of exactly "()" is blanked; a null description is left as it
                    // is.
                    if(attachmentDesc[j] == null)
                    {
                        }else if(attachmentDesc[j].equals("()"))
                        {
                            attachmentDesc[j] = "";
                        }
                    // File names and descriptions are HTML-encoded. poId, approverId and the
                    // attachment key go into the download href as they are.
                    attach = attach+"<img src=\"/images/attachfileicon.gif\" border=\"0\" height=\"15\" hspace=\"5\" vspace=\"0\" width=\"12\">&nbsp;"+
                    "<a href=\"/PurchaseOrderFileUploader.up?task=fileDownloader&module=PurchaseOrder&poId=" +poId+"&id=" + approverId + "&attachKey=" + attachmentKey[j] + "\" class=\"gre\">"+
                    XSSEncoder.getInstance().encodeHTML(attachment[j])+"</a> " + XSSEncoder.getInstance().encodeHTML(attachmentDesc[j])+"<br>";
                }
            }
            // attach starts as "" and is never set to null, so ATTACHMENTS is always set, and is
            // empty when there are no attachments.
            if(attach != null)
            {
                req.setAttribute("ATTACHMENTS",attach);
            }
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            // With an email key there are two failures. First, nobody is logged in while
            // RequiresLogin is true. Second, the logged-in user is neither the approver nor the
            // key's approver. For example, approver 9, key approver 9 and logged-in user 12 gives
            // the invalid-approver message.
            if(key != null && !"null".equals(key)) {
            	// for email 
            	Long keyUser = getUserFromKey(key);
            	if(loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))) {
            		notApproveMsg = bnd.getString("sdp.auth.approver.notloggedin");
            		throw new Exception(bnd.getString("sdp.auth.approver.notloggedin"));
            	}
            	else if(loggedInUserId!=null && !loggedInUserId.equals(Long.valueOf(approverId)) && !loggedInUserId.equals(keyUser)) {
            		notApproveMsg = bnd.getString("sdp.auth.invalid.approver.loggedin");
            		throw new Exception(bnd.getString("sdp.auth.invalid.approver.loggedin"));
            	}
            }
            else if(loggedInUserId!=null && !loggedInUserId.equals(Long.valueOf(approverId)) && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))) {
            	notApproveMsg = bnd.getString("sdp.auth.invalid.approver.loggedin");
        		throw new Exception(bnd.getString("sdp.auth.invalid.approver.loggedin"));
        	}	
           if(req.getParameter("module").equals("get"))
           {
                  // The validation map carries an optional errorcode and a status.
                  HashMap<String, Object> validationResult=putil.validatePOApproval(Long.valueOf(approvalLevel), Long.valueOf(poId), Long.valueOf(approverId),oboApproverId);
                  
                  Integer errorCode = (Integer) validationResult.get("errorcode");
                  if (errorCode != null) 
                  {
                        // Codes 60007, 60000 and 60002 abort to the error page. The 60007 branch
                        // leaves notApproveMsg at its default, so the page shows the generic
                        // approve error rather than the thrown text. Code 60006 only sets
                        // APPROVER_EXCEEDS_LIMIT, and any other code is passed on with the status,
                        // so the preview still renders in those cases.
                        if(errorCode.intValue()==60007){
                               logger.log(Level.FINE, "PO Owner as Approver has disabled in Purchase Default Values.");
                               throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));                               
                        }else if(( errorCode.intValue() == 60000 ) || ( errorCode.intValue() == 60002)){
                               logger.log(Level.INFO, "Might be approver is approving PO by old Link");
                               notApproveMsg = bnd.getString("ae.purchase.approval.oldLinkMessage");
                               throw new Exception(bnd.getString("ae.purchase.approval.oldLinkMessage"));
                        }else if(errorCode.intValue()==60006){
                        	req.setAttribute("APPROVER_EXCEEDS_LIMIT","true");
                        }else
                        {
                        req.setAttribute("errorcode", errorCode);
                        req.setAttribute("approvalstatus", validationResult.get("status"));
                        }
                  }
                  
                  // The recipient list is the owner's mail first, then this level's approvers,
                  // joined by commas. For example, owner o with approvers b and c gives "o,b,c";
                  // with no owner mail it is just "b,c".
                  Row poRow = poDataObject.getFirstRow("PurchaseOrder");
                  String ownerMailId = null;
                  Object owner = poRow.get("OWNERID");
                  if(owner != null)
                  {
                	  ownerMailId = putil.getUserMailID(owner.toString());
                  }
                  ArrayList mailIds = putil.getPOApproverMailIDs(Long.valueOf(poId), Long.valueOf(approvalLevel));
                  if(mailIds.size() > 0)
                  {
                	  String notifyto = null;
                  	int size = mailIds.size();
                  	for(int i = 0 ; i < size ; i++)
                  	{	
                  		if(notifyto == null)
                  		{
                  			notifyto = mailIds.get(i).toString();
                  		}else
                  		{
                  			notifyto = notifyto+","+mailIds.get(i).toString();
                  		}
                  	}
                  	if(notifyto != null)
                  	{
                  		if(ownerMailId != null && !ownerMailId.trim().equals(""))
                  		{
                  			ownerMailId = ownerMailId+","+notifyto;
                  		}else
                  		{
                  			ownerMailId = notifyto;
                  		}
                  	}
                  }
                  // PO_OWNER_MAILIDS is set only when at least one address was found.
                  if(ownerMailId != null) 
                  {
                	  req.setAttribute("PO_OWNER_MAILIDS",ownerMailId);
                  }
                  String shippingAddress = (String)poRow.get("SHIPTO");
                  String billingAddress = (String)poRow.get("BILLTO");
                  req.setAttribute("shippingAddress",shippingAddress);
                  req.setAttribute("billingAddress",billingAddress);
                  req.setAttribute("pageFrom","mailView");
                  req.setAttribute("mode", "view");
                  req.setAttribute("currency",ServiceDeskUtil.getInstance().getDefaultCurrency());
                  // PO details are loaded in view mode for this approver after the address and
                  // currency attributes are in place.
                  putil.setPODetails(req,poId,null,"view",Long.valueOf(approverId));
                  putil.setAdditionalFields(req, "view");
                  Long orgID = ServiceDeskUtil.getInstance().getAvailableOrganization();
                  Hashtable org1 = ServiceDeskUtil.getInstance().getOrganizationDetails(orgID);
                  // Each organization value goes through checkEmptyValue before it is exposed to
                  // the page.
                  req.setAttribute("ORG_NAME",putil.checkEmptyValue(org1.get("NAME")));
                  req.setAttribute("ORG_ADDRESS",putil.checkEmptyValue(putil.getOrgAddress(org1,"##")));
                  req.setAttribute("EMAILID",putil.checkEmptyValue(org1.get("EMAILID")));
                  req.setAttribute("LOCATION",putil.checkEmptyValue(org1.get("CITY")));
                  req.setAttribute("LANDLINE",putil.checkEmptyValue(org1.get("LANDLINE")));
                  req.setAttribute("MOBILE",putil.checkEmptyValue(org1.get("MOBILE")));
                  req.setAttribute("FAX",putil.checkEmptyValue(org1.get("FAX")));
                  req.setAttribute("WEB_URL",putil.checkEmptyValue(org1.get("WEB_URL")));
                  req.setAttribute("showDashBoardAndMenu","true");
                  req.setAttribute("mailRecepientId",approverId);
                  // STATUSID is cast to Long and resolved to a display name, which selects the
                  // mail-subject block below.
                  Long poStatusID = (Long) poRow.get("STATUSID");
                  String poStatusName=putil.getStatusName(poStatusID);
                  req.setAttribute("DATA_ID",dId);
                  if(fromModule != null)
                  {
                	  req.setAttribute("FROM",fromModule);
                  }
                  // APPR_ID echoes the raw app parameter, and DATA_ID the raw dId.
                  req.setAttribute("APPR_ID",req.getParameter("app"));
                  req.setAttribute("APPROVEDBY",putil.getRequesterName(Long.valueOf(approverId)));
                  if("Pending Approval".equals(poStatusName)) {
                	  String protocol = req.getScheme();
                	  String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                      String mailSubjectApproved = NotificationFactory.getInstance().getNotificationContent("POApprovedNotification", putil.getPurchaseOrderDetails(new Long(poId)))[0].replaceAll("\\$Link",(protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poId) );
                      String mailSubjectRejected = NotificationFactory.getInstance().getNotificationContent("PORejectedNotification", putil.getPurchaseOrderDetails(new Long(poId)))[0].replaceAll("\\$Link",(protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poId) );
                      req.setAttribute("mailSubjectApproved", mailSubjectApproved);
                      req.setAttribute("mailSubjectRejected", mailSubjectRejected);
                  }
                  // After the forward the method still reaches pout.close() at the end of the try.
                  RequestDispatcher rd = req.getRequestDispatcher("/purchase/POPrintPreview.jsp");
                  rd.forward(req,res);
           } 
           else
           {
        	   
        		//approve	
        	Long approvalId= null; 
            // An approval id is looked up only for on-behalf approvals; otherwise null is passed
            // to updatePOStatus.
            if( oboApproverId != null ){
            	approvalId = POUtil.getInstance().getApprovalId(Long.valueOf(poId), Long.valueOf(approverId), oboApproverId);
             } 
                  
            // Recording a decision requires a logged-in user whenever RequiresLogin is true, even
            // if the key checks above passed.
            if(loggedInUserId == null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin","ApprovalAction"))) {
            	notApproveMsg = bnd.getString("sdp.auth.approver.notloggedin");
        		throw new Exception(bnd.getString("sdp.auth.approver.notloggedin"));
        	}	
               /*
                 * Modifying approvalStatus
                 */
            String currentStatusName=putil.getPurchaseOrderStatus(Long.valueOf(poId));                               
            Boolean isMandatecomment = putil.isPurchaseApprovalCommentMandatory();
            String comments =req.getParameter("description");
            
                if(!"Canceled".equals(currentStatusName)){
                    // approval_status and description must both be present, or trim throws and the
                    // error page is shown. "reject" after trimming rejects; any other value
                    // approves.
                    if("reject".equals(req.getParameter("approval_status").trim()))
                       {
                	   // A reject always needs a comment that is not blank; only whitespace counts
                	   // as blank.
                	   if(comments.trim().length()==0)
                       {
                   	    throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
                       }
                	   putil.updatePOStatus(Long.valueOf(poId), "Rejected", req,Long.valueOf(approverId),true,Long.valueOf(approvalLevel),approvalId);
                       }
               		  else
               			{
               	// An approval needs a comment only when comments are configured as mandatory.
               	if(isMandatecomment)
        	    {
        			if(comments.trim().length()==0)
        					{
        			    throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
        					}
        	    } 
               	// The permission check runs after the comment check and before the status change,
               	// so a refused approval changes nothing.
               	if(!putil.canApprovePO(poId, Long.valueOf(approverId)))
               	{
                             logger.log(Level.SEVERE, "Cannot approve the PO , Owner has not enough permission to approve the PO, check the http://localhost:8080/AssetDefaultConfigDef.do page");
                             throw new Exception(bnd.getString("sdp.purchase.cannot.approve.errormessage"));
               	}
               	putil.updatePOStatus(Long.valueOf(poId), "Approved", req,Long.valueOf(approverId),true,Long.valueOf(approvalLevel),approvalId);
               
               		 }
                }
                // Widget callers get a JSON object with successmessage, or with failuremessage for
                // a canceled PO, instead of HTML.
                if(fromWidget.equals("yes")){
                	PrintWriter poutAsJson = res.getWriter();
                	res.setContentType("application/json");
                	String msg = "";
                	if(!"Canceled".equals(currentStatusName))
                	{
                		msg = bnd.getString("ae.purchase.approval.nonLogin.thankingmessage");
                		approvalRes.put("successmessage", msg);
                	}
                	else {
                		msg = bnd.getString("sdp.purchase.status.canceled.information");
                		approvalRes.put("failuremessage", msg);
                	}
                	poutAsJson.print(approvalRes);
                	poutAsJson.close();
                	
                } else {
                    // The non-widget reply is a static HTML page that shows either the thank-you
                    // text or the canceled text.
                    StringBuffer buf = new StringBuffer();
                    buf.append("<html>");
                    buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
                    buf.append("<script>var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
                    buf.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico\"/>");
                    buf.append("<script>var isMSP='false';includeSDPStyle('', '/style/style.css', '5500');</script>");
                    buf.append("<div>");        
                    buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");        
                    buf.append("<tr><td>&nbsp;</td></tr>");
                    buf.append("<tr>");
                    buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
                    if(!"Canceled".equals(currentStatusName))
                      {
                        buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+bnd.getString("ae.purchase.approval.nonLogin.thankingmessage")+"</span></td>");
                       }
                    else
                        {
                        buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+bnd.getString("sdp.purchase.status.canceled.information")+"</span></td>");
                        }
                    buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
                    buf.append("</tr>");
                    buf.append("</table>");                        
                    buf.append("</div>");       
                                                
                    buf.append("</html>");
                    
                    pout.println(buf.toString());
                       
                }
           }
            // Closes the writer on every success path, including after the preview forward.
            pout.close();
         }
        catch(Exception e)
        {
        	 // The error page shows notApproveMsg: the bundle default unless a branch replaced it
        	 // before throwing.
        	 e.printStackTrace();
             StringBuffer buf = new StringBuffer();
            try{
                buf.append("<html>");
                buf.append("<script type=\"text/javascript\" src=\"/scripts/IncludeSDPScripts.js?6\"></script>");
                buf.append("<script>var fromIframe='false';includeSDPScripts('', true, '5500','en');</script>");
                buf.append("<link rel=\"SHORTCUT ICON\" href=\"/images/favicon.ico\"/>");
                buf.append("<script>includeSDPStyle('', '/style/style.css', '5500');</script>");
                buf.append("<div>");        
                buf.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"85px\">");        
                buf.append("<tr><td>&nbsp;</td></tr>");
                buf.append("<tr>");
                buf.append("<td class=\"leftsideimage\">&nbsp;</td>");
                buf.append("<td class=\"centersideimage\" align=\"center\"><span class=\"thankyou\">"+notApproveMsg+"</span></td>");
                buf.append("<td class=\"rightsideimage\">&nbsp;</td>");
                buf.append("</tr>");
                buf.append("</table>");                        
                buf.append("</div>");       
                                
                buf.append("</html>");
            }catch(Exception exp){
            	 System.out.println("Exception occured while constructing the error message");
            	 exp.printStackTrace();
            }
            // If no writer was ever obtained, nothing is written and the exception has only been
            // printed.
            if(pout != null)
            {
            	pout.println(buf.toString());
                pout.close();
            }
        }
    }
    
    /**
     * Splits on "&", then on "="; values are not URL-decoded. For example, "poID=5&level=2" gives
     * {poID=5, level=2}. A repeated name keeps its last value, a pair without "=" throws, and for
     * "a=b=c" only "b" is kept.
     */
    private Map getParameters(String url) throws Exception{
    	Map parameters = new LinkedHashMap();
    	String [] params = url.split("&");
    	for(String param : params){
    		String []temp = param.split("=");
    		parameters.put(temp[0], temp[1]);
    	}
    	return parameters;
    }
    
    
    /**
     * Looks up, for the given approval, the approver id, its level number and whether any item of
     * the PO already has a PurchaseLot row, all as strings. oboApprId is added only when the
     * approval row exists, and approvalLevel stays null when the level row is missing.
     */
    private HashMap getPOApprovalData(Long poId, Long approvalId) throws Exception {
    	HashMap<String, String> hm =new HashMap();
    	DataObject poData = new POUtil().getPOApprovalInfo(poId);
    	Long levelInfoId = null;
    	String approverId = null;
    	String approvalLevel = null;
    	String partiallyReceived = "false";
    	Criteria cri = null;
    	if(poData.containsTable("ApprovalDetails")){
    		// The approval row is located by APPROVALID inside the data loaded for the PO, not by
    		// a separate query.
    		cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),approvalId,0);
    		Row approvalRow = poData.getRow("ApprovalDetails", cri);
    		if(approvalRow != null){
    			approverId = ((Long)approvalRow.get("APPROVERID")).toString();
    			hm.put("oboApprId", String.valueOf(approvalRow.get("OBO_APPROVERID")));
    			levelInfoId =  (Long) approvalRow.get("approval_level_id");
    		}
    	}
    	if(poData.containsTable("ApprovalLevel")){
    		// If the approval row was missing, levelInfoId is still null when this criteria is
    		// built.
    		cri = new Criteria(Column.getColumn("ApprovalLevel", "id"),levelInfoId,0);
    		Row levelRow = poData.getRow("ApprovalLevel",cri);
    		if(levelRow != null){
    			// The level column is read as an Integer and turned into text; for example, level
    			// 2 gives "2", which callers later parse with Long.valueOf.
    			approvalLevel = Integer.toString(((Integer)levelRow.get("level")).intValue());
    		}
    	}
    	if(poData.containsTable("PurchaseOrderItem")){
    		Iterator rows = poData.getRows("PurchaseOrderItem");
    		// One PurchaseLot row for any item is enough to mark the whole PO as partially
    		// received.
    		while(rows.hasNext()){
    			Row row=(Row)rows.next();
    			Row purLot =poData.getRow("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),0));
    			if(purLot != null){
    				partiallyReceived = "true";
    			}
    		}
    	}
    	hm.put("approverId", approverId);
    	hm.put("approvalLevel", approvalLevel);
    	hm.put("partiallyReceived",partiallyReceived);
    	return hm;
    }
    
    /**
     * Returns the APPROVERID of the first ApprovalDetails row whose APPROVAL_KEY matches the given
     * key.
     */
    private Long getUserFromKey(String approvalKey) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails","APPROVAL_KEY"),approvalKey,0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return (Long)dObj.getFirstRow("ApprovalDetails").get("APPROVERID");
    }

    /**
     * Returns true when the query result contains ApprovalDetails rows for both this key and this
     * approval id, so a key that belongs to another approval gives false.
     */
    private boolean isKeyOfApproval(String approvalKey, Long approvalId) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		Criteria cri = new Criteria(Column.getColumn("ApprovalDetails","APPROVAL_KEY"),approvalKey,0);
		cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","APPROVALID"),approvalId,0));
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj != null && dObj.containsTable("ApprovalDetails");
    }

   
}
