/*
 * Handles a click on an in-app notification and redirects the user to the page it refers to. It
 * reads the notification type, module id and notification id from the request, marks the
 * notification read for the current user, and loads a URL template and a "common" flag for that
 * type. The template is then filled with the module id, or replaced outright for some types.
 * Before redirecting, a portal-specific notification can switch the user's default helpdesk and
 * set a PORTALID cookie. `getServiceNameForId` supplies cached service names for the integration
 * resync types.
 */
package com.calvodex.servicedesk.notification.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicNotificationAction {
	private static Logger logger = Logger.getLogger(DynamicNotificationAction.class.getName());

	public ActionForward redirectModuleUrl(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String notifyType = request.getParameter("notifyType");
		// `moduleId` and `dynamicNotifId` are parsed outside the try block, so a missing or
		// non-numeric parameter throws `NumberFormatException` straight out of the method.
		Long moduleId = new Long(request.getParameter("moduleId"));
		Long dynamicNotifId = new Long(request.getParameter("dynamicNotifId"));
		Long helpdeskid = null;
		Boolean openInIframe = false;
		// Types whose target page can be shown inside a frame; the list is consulted only when the
		// `openInIframe` parameter parses to true.
		String[] iframeNotifTypes = {"req-assign","notes-add","req-reply","req-edit","req-share","request-notes-mention","task-assign","task-comment-mention","task-comment-reply","prob-note-mention","req-requesting-cancel","req-cancelled"};
		Boolean isIframeSupported = false;
		if(request.getParameter("helpdeskid") != null) {
			helpdeskid  = new Long(request.getParameter("helpdeskid"));
		}
		if(request.getParameter("openInIframe") != null){
			openInIframe = Boolean.valueOf(request.getParameter("openInIframe"));
			if(openInIframe){
				// Membership test only, so the reverse scan order has no effect beyond stopping at
				// the first match.
				for(int i= iframeNotifTypes.length - 1; i> -1 ; i--){
					if(iframeNotifTypes[i].equals(notifyType)){
						isIframeSupported = true;
						break;
					}
				}
			}
		}
		String path = null;
		boolean isCommonNotification = Boolean.FALSE;
		try {
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			if(dynamicNotifId != null && userID != null) {

				//Mark Notification as read
				TechnicianSpaceUtil tsUtil = TechnicianSpaceUtil.getInstance();
				// The notification is marked read before the redirect path is worked out, so it is
				// marked even if a later step fails.
				tsUtil.markNotificationAsRead(dynamicNotifId, userID);

				//Get redirect url for actions
				Row rowObj = tsUtil.getRedirectUrlForNotification(notifyType);
				// Any exception from here on is printed by the catch below and leaves `path` at
				// its last value; if it is still null, the method returns null.
				path = (String) rowObj.get("MESSAGE_URL_KEY");
				isCommonNotification = Boolean.valueOf(rowObj.get("ISCOMMONNOTIFICATION").toString());

				SDResourceBundle bnd = new SDResourceBundle(request);
				if("tech-count".equals(notifyType) || "azure-tech-count".equals(notifyType)){
					// The two count types need a `helpdeskid` request parameter to fill the
					// template's second placeholder after the module id.
					path = bnd.getString(path, new Object[]{moduleId.toString(), helpdeskid.toString()});
				} else if ("req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()){
					path = "/ESM.do?type=users&viewType=list&changeTo=addeletedusers";
				}
				else if ("azure-req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()){
					path = "/ESM.do?type=users&viewType=list&changeTo=azuredeletedusers";
				} else if("network-path-down".equals(notifyType)){
					if(MDHSettings.getInstance().isMDHSetup()){
						path = "/ESM.do?type=attachmentSettings";
					}
					else{
						path = "/app#/admin/attachment-settings";
					}
				}
				else if("secondary-server-down".equals(notifyType) || "cache-server-down".equals(notifyType)){
					if(MDHSettings.getInstance().isMDHSetup()){
						path = "/ESM.do?type=loadbalancer";
					}
					else{
						path = "/app#/admin/loadbalancer";
					}
				}
				else if("integration-resync-completed".equals(notifyType) || "integration-resync-started".equals(notifyType) ||"integration-resync-failed".equals(notifyType)){
					Long serviceId = moduleId;
					String redirectServiceName = "";
					// For these types `moduleId` carries a service id; an unmatched name leaves
					// the path as "/app#/admin/".
					if("OpManager".equals(getServiceNameForId(serviceId))){
						redirectServiceName = "opmanager";
					}else if("Applications Manager".equals(getServiceNameForId(serviceId))){
						redirectServiceName = "appmanager";
					}
					path = "/app#/admin/"+redirectServiceName;
				}else if("audit-log-export".equals(notifyType)){
					// For audit log exports the module id is the exported file's id.
					path = "/servlet/ReportLinkServlet?fileID="+moduleId ;
				}
				else {
					// Default case: the template key is resolved through the resource bundle with
					// the module id as its only argument, for example moduleId 42 fills
					// placeholder {0} with "42".
					path = bnd.getString(path, new Object[]{moduleId.toString()});
				}

				// Approval parameters are appended with '&' after formatting. For requests the
				// approval id is added only when one is found, but PORTALID is always added.
				if("req-approval".equals(notifyType)) {
					// The bridge implementation is loaded by class name at run time.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					Long approvalId = sdpBridge.getApprovalIdForUser(moduleId);
					if(approvalId != null) {
						path = path+"&approval_id="+approvalId;
					 }
					 path = path+"&PORTALID="+MDHSettings.getInstance().getHelpdeskId(moduleId);

				} else if("PR-approval".equals(notifyType)) {
					path = path+"&approval_id="+tsUtil.getApprovalIdForUser(moduleId)+"&PORTALID="+MDHSettings.getInstance().getHelpdeskId(moduleId);
				}
			}
		} catch(Exception exp) {
			exp.printStackTrace();
		}
		if(path != null) {
			// A non-common notification belongs to its module's helpdesk. If that differs from the
			// thread's current helpdesk and the switch succeeds, a PORTALID cookie is set for path
			// "/" with max age -1, so it lasts only for the browser session.
			if (!isCommonNotification) {
				Long modId = moduleId.longValue();
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(modId);
				if(!Objects.equals(currentHelpdeskID, helpdeskID)) {
					boolean isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(request, AuthUtil.getUserCredential().getUserId(), helpdeskID);
					if(isPortalSwitched) {
						Cookie cookie = new Cookie("PORTALID", helpdeskID.toString());
						cookie.setPath("/");
						cookie.setMaxAge(-1);
						response.addCookie(cookie);
					}
				}
			}
			// These overrides run after the portal check and discard any template-derived path for
			// task and problem-note types.
			if("task-assign".equals(notifyType) || "task-comment-mention".equals(notifyType) || "task-comment-reply".equals(notifyType)){
				path = "/ui/tasks?mode=detail&from=notification&taskId=" + moduleId;
			}
			if("prob-note-mention".equals(notifyType)){
				path = "/ui/print?entity_id=" + moduleId + "&module=problem";
			}
			// Unlike the other checks, this one ignores case; it sends the user to a fixed
			// external billing page.
			if("platformai-insufficient-quota".equalsIgnoreCase(notifyType))
			{
			    path = "https://platform.openai.com/settings/organization/billing/overview";
			}
			// The frame parameters are added last, so they also land on the task override paths,
			// which already contain '?'.
			if(isIframeSupported){
				path = path + "&externalframe=true&previewSlider=true&noheader=true";
			}
			ActionForward af = new ActionForward(path, true);
			return af;
		}
		// Reached when no user id was found or the lookup failed before any path was set.
		return null;
	}
	/**
	 * Returns the service name for an id from a map of all rows in the Services table, or null for
	 * an unknown id. The map is built from the database on a cache miss and stored under
	 * "SERVICES_NAME_MAP".
	 */
	private String getServiceNameForId(Long serviceId) throws Exception {

		HashMap<Long, String> serviceIdNameMap = (HashMap<Long, String>) CacheUtil.getFromCache("SERVICES_NAME_MAP");
		if(serviceIdNameMap == null){
			serviceIdNameMap = new HashMap<Long, String>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Services"));
			selectQuery.addSelectColumn(Column.getColumn("Services","SERVICEID"));
			selectQuery.addSelectColumn(Column.getColumn("Services","SERVICENAME"));

			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			Iterator iterator = dataObject.getRows("Services");

			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				serviceIdNameMap.put((Long)row.get("SERVICEID"), (String)row.get("SERVICENAME"));
			}
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("Services");
			// The map is cached together with the name of the table it was built from.
			CacheUtil.addToCache("SERVICES_NAME_MAP",serviceIdNameMap, tableNames);
		}

		return serviceIdNameMap.get(serviceId);
	}

}
