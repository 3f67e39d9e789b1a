/*
 * Runs the software-user notification page in two modes, chosen by the "action" request parameter.
 * In "view" mode it looks up the software by swId and fills the form's subject and body with a
 * localized prefix plus the software name. It then collects that software's users, optionally
 * narrowed by the wsId and userId parameters, and joins their e-mail addresses into the To field.
 * In "send" mode it mails the form's To, subject and description through NotificationFactory and
 * reports the outcome as a request message. Every path except the helpdesk-mode check and a failed
 * site-permission check forwards to "mail_sw_user".
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.NotifySWUserForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NotifySWUserAction extends Action {

    private static Logger logger = Logger.getLogger(NotifySWUserAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
        // This check runs before the form or any parameter is read, so an installation that is not
        // in IT helpdesk mode never reaches either branch.
        if(!MDHSettings.getInstance().isITHelpdesk()){
            return mapping.findForward("AuthError");
        }
        // The "&#39;" sequence is removed from the localized tab label, and the same stripping is
        // applied to every bundle message in this method.
        request.setAttribute("tabName",(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory")).replaceAll("&#39;", "")); 
        logger.log(Level.INFO, "Form passed is : "+form);
        NotifySWUserForm uf = (NotifySWUserForm) form;
        String swId = request.getParameter("swId");
        String action = request.getParameter("action");
        // The send branch is tested first and sends with whatever the form holds. swId is only
        // used afterwards, to put the software name back on the redisplayed page.
        if(action!=null && action.equalsIgnoreCase("send")) {
            String toAddress = uf.getTo();
            String title = uf.getSubject();
            String content = uf.getDesc();
            String messageID = null;
            try {
                // A non-null message ID counts as success. A null return shows the generic problem
                // text as a failure message instead of throwing.
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
                if(messageID!=null) {
                    String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.sentMsg")).replaceAll("&#39;", "");
                    ServiceDeskUtil.addSuccessMessage(request, msg);
                }
                else {
                    String msg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.problemMsg")).replaceAll("&#39;", "");
                    ServiceDeskUtil.addFailureMessage(request, msg,true);
                }
            }
            catch(ServiceDeskException sde) {
                logger.log(Level.SEVERE, "Exception : ", sde);
                Hashtable ht                = new Hashtable();
                String errMsg_1 = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.noConfigMsg")).replaceAll("&#39;", "");
                ht.put("ER_OUTGOING_MAILSERVER_NAME", errMsg_1);
                String errMsg_2 = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.fetchProblemMsg")).replaceAll("&#39;", "");
                ht.put("ER_GETTING_FROM_ADDRESS", errMsg_2);
                String errMsg_3 = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.eMailFormatMsg")).replaceAll("&#39;", "");
                ht.put("ER_WRONGLY_FORMATTED_ADDRESS", errMsg_3);
                String errMsg_4 = (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.problemMsg")).replaceAll("&#39;", "");
                ht.put("Default_Message", errMsg_4);
                AssetUtil.handleException(sde.getErrorCode(), request,ht);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while sending e-mail notification : {0}",e);
                String errMsg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.problemMsg")).replaceAll("&#39;", "");
                ServiceDeskUtil.addFailureMessage(request,errMsg,true);
            }
            request.setAttribute("swName", CommonAssetUtil.getInstance().getSoftwareName(Long.parseLong(swId)));
            return mapping.findForward("mail_sw_user");
        }else
            if(swId!=null && action!=null && action.equalsIgnoreCase("view")) {
            try {
                Long softwareId         = new Long(swId);
                DataObject dObject      = AssetUtil.getInstance().getSWName(new Long[] {softwareId});
                String swName           = null;
                // An empty result means no software has this id, so the failure message is shown
                // and the form is left unfilled.
                if(dObject.isEmpty()) {
                    String errMsg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.noSoftwareMsg")).replaceAll("&#39;", "");
                    ServiceDeskUtil.addFailureMessage(request, errMsg, false);
                    return mapping.findForward("mail_sw_user");
                }
                Row row = dObject.getFirstRow("SoftwareList");
                swName=(String) row.get("SOFTWARENAME");
                request.setAttribute("swName", swName);
                uf.setSwName(swName);
                // The localized prefix is joined directly to swName with no separator added, and
                // the same text becomes both the subject and the body.
                String notification=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.notifyMsg")).replaceAll("&#39;", "")+swName;
                uf.setSubject(notification);
                uf.setDesc(notification);
                Long workstationIds[] = null;
                // When wsId is absent, workstationIds stays null and is passed to getUsersOfSw as
                // null.
                if(request.getParameter("wsId")!=null) {
                    String[] tmp = request.getParameterValues("wsId");
                    workstationIds = new Long[tmp.length];
                    Boolean isSiteRestrictedUser  = ServiceDeskUtil.getInstance().isRestrictedAccess();
                    // For a site-restricted user, each workstation id must pass isUserAllowed for
                    // the current user. The first id that fails ends the whole request with
                    // "AuthError". Because of that early return, i always equals j and the array
                    // has no gaps.
                    for(int i=0,j=0;j<tmp.length;j++) {
                        if(isSiteRestrictedUser){
                            if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),new Long(tmp[j]))){
                                workstationIds[i++] = new Long(tmp[j]);
                            }else{
                                return mapping.findForward("AuthError");
                            }
                        }else{
                            workstationIds[i++] = new Long(tmp[j]);
                        }
                    }
                }
                Long userIds[] = null;
                // userId values are parsed like wsId but without the site check. A non-numeric
                // value throws NumberFormatException, which the catch below turns into the
                // fetch-users failure message.
                if(request.getParameter("userId")!=null) {
                    String[] tmp = request.getParameterValues("userId");
                    userIds = new Long[tmp.length];
                    for(int i=0,j=0;j<tmp.length;j++) {
                        userIds[i++] = new Long(tmp[j]);
                    }
                }
                dObject = AssetUtil.getInstance().getUsersOfSw(softwareId,workstationIds,userIds);
                logger.log(Level.INFO, "Software user info : {0}",dObject);
                // Without an AaaContactInfo table no users were found. This is shown as an info
                // message, not a failure, with the software name HTML-encoded before it is
                // appended.
                if(!dObject.containsTable("AaaContactInfo")) {
                    String infoMsg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.noUserMsg")).replaceAll("&#39;", "");
                    ServiceDeskUtil.addInfoMessage(request, infoMsg+XSSEncoder.getInstance().encodeHTML(swName));
                    return mapping.findForward("mail_sw_user");
                }
                Iterator iterator = dObject.getRows("AaaContactInfo");
                String toAddress = null;
                String eMailId = null;
                // Non-blank addresses are joined with ", " and null or whitespace-only ones are
                // skipped. For example, "a@x", null and "b@y" give "a@x, b@y". If none are usable,
                // toAddress stays null and To is set to null.
                while(iterator.hasNext()) {
                    Row row1 = (Row) iterator.next();
                    eMailId = (String)row1.get("EMAILID");
                    if(eMailId==null || eMailId.trim().equals("")) {
                        continue;
                    }
                    if(toAddress==null) {
                        toAddress = eMailId;
                    }
                    else {
                        toAddress = toAddress + ", "+eMailId;
                    }
                }//End of while(iterator.hasNext())
                uf.setTo(toAddress);
                logger.log(Level.INFO, "User form : {0}",uf);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching user mail info.", e);
                String errMsg=(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.notifySWUserAction.fetchUsersProblemMsg")).replaceAll("&#39;", "");
                ServiceDeskUtil.addFailureMessage(request, errMsg,true);
            }
        }
        return mapping.findForward("mail_sw_user");
    }
}
