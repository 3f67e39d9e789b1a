/*
 * Drives the mail form for notifying a workstation owner in two steps. When the form's submit
 * value is non-null, it sends the form's To, subject and description as mail and reports success
 * or failure as a request message. Otherwise, if a userId parameter is present, it looks up that
 * user and pre-fills To with the e-mail address from the first AaaContactInfo row. Every path
 * except the helpdesk-mode check forwards to "mail_sw_user".
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.NotifyWSOwnerForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NotifyWSOwnerAction extends Action {

    private static Logger logger = Logger.getLogger(NotifyWSOwnerAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
        if(!MDHSettings.getInstance().isITHelpdesk()){
            return mapping.findForward("AuthError");
        }
        // Here the tab label and messages are used exactly as the resource bundle returns them,
        // with no "&#39;" stripping.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        logger.log(Level.INFO, "Form passed is : "+form);
        NotifyWSOwnerForm uf = (NotifyWSOwnerForm) form;
        // A non-null submit marks a posted form and takes priority: userId is not read in that
        // case.
        if(uf.getSubmit()!=null) {
            String toAddress = uf.getTo();
            String title = uf.getSubject();
            String content = uf.getDesc();
            String messageID = null;
            try {
                // A non-null message ID means the mail was sent. A null return shows the problem
                // text as a failure without an exception.
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
                if(messageID!=null) {
                    String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifyWSOwnerAction.mailSentMsg"));
                    ServiceDeskUtil.addSuccessMessage(request, msg);
                }
                else {
                    String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifyWSOwnerAction.problemMsg"));
                    ServiceDeskUtil.addFailureMessage(request, msg,true);
                }
            }
            catch(ServiceDeskException sde) {
                logger.log(Level.SEVERE, "Exception : ", sde);
                // These texts are fixed English strings, not bundle lookups. They are keyed by the
                // error codes handed with the exception to AssetUtil.handleException.
                Hashtable ht                = new Hashtable();
                ht.put("ER_OUTGOING_MAILSERVER_NAME", "Outgoing mail server name is not configured properly. It could be null or empty.");
                ht.put("ER_GETTING_FROM_ADDRESS","Problem occured while fetching the from address for the notification to be sent. Default system account ServiceDesk would have been corrupted.");
                ht.put("ER_WRONGLY_FORMATTED_ADDRESS","Wrongly formatted e-mail address. Check for correct format.");
                ht.put("Default_Message","Problem while sending E-mail.");
                AssetUtil.handleException(sde.getErrorCode(), request,ht);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while sending e-mail notification : {0}",e);
                String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifyWSOwnerAction.problemMsg"));
                ServiceDeskUtil.addFailureMessage(request,msg,true);
            }
            return mapping.findForward("mail_sw_user");
        }
        String userId=request.getParameter("userId");
        logger.log(Level.INFO, "Workstation owner id : {0}",userId);
        // With neither submit nor userId, the page is forwarded with the form unchanged.
        if(userId!=null) {
            try {
                // A non-numeric userId makes new Long throw, which lands in the catch below.
                DataObject dObject= AssetUtil.getInstance().getUserInfo(new Long(userId));
                logger.log(Level.INFO, "Workstation owner info : {0}",dObject);
                // An empty result means no user record was found. A result without AaaContactInfo
                // means the user exists but has no contact data. Each case gets its own failure
                // message.
                if(dObject.isEmpty()) {
                    String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifyWSOwnerAction.noDataMsg"));
                    ServiceDeskUtil.addFailureMessage(request, msg,false);
                    return mapping.findForward("mail_sw_user");
                }
                if(!dObject.containsTable("AaaContactInfo")) {
                    String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifyWSOwnerAction.noOwnerMsg"));
                    ServiceDeskUtil.addFailureMessage(request,msg,false);
                    return mapping.findForward("mail_sw_user");
                }
                else {
                    // Only the first contact row is used, and its EMAILID is copied as is,
                    // including null.
                    Row row = dObject.getFirstRow("AaaContactInfo");
                    String mailId = (String)row.get("EMAILID");
                    uf.setTo(mailId);
                }

            }
            catch(Exception e) {
                // The localized fetch-problem text serves as both the log message and the failure
                // message shown to the user.
                String message=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifyWSOwnerAction.fetchProblemMsg"));
                logger.log(Level.SEVERE, message, e);
                ServiceDeskUtil.addFailureMessage(request,message,true);
            }
        }
        return mapping.findForward("mail_sw_user");
    }
}
