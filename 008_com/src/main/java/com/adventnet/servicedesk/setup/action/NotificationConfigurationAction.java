/*
 * Shows and saves notification templates, which are a subject and content stored in
 * NotificationContent rows keyed by notification type. Without a mode and with a notifType
 * parameter, it checks permissions and loads the saved template into the form. It then puts
 * placeholder option lists and entity ids into request attributes and forwards to a content page.
 * With mode=update over POST, it checks permissions again, inserts or updates the row through
 * setNotificationConfiguration, and picks a forward from the type and its module. Requests
 * matching neither branch, and failures in the update branch, end at the success forward.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.NotificationConfigurationForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NotificationConfigurationAction extends Action
{
	private Logger logger = Logger.getLogger(NotificationConfigurationAction.class.getName());

	public ActionForward execute(ActionMapping mapping , ActionForm form , HttpServletRequest request , HttpServletResponse response) throws Exception
	{
		if(ServiceDeskUtil.getInstance().getUserType().equals("Technician"))
		{
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		}

		NotificationConfigurationForm f = (NotificationConfigurationForm) form;
        logger.log(Level.INFO, "Received Notification Configuration : {0}", f);
		// The type arrives both as this request parameter and as the form's own notifType. Later
		// checks use one or the other, so the two are expected to name the same type.
		String notifType = request.getParameter("notifType");
String onlyContentPage = request.getParameter("onlyContentPage");
logger.log(Level.INFO, "Notification type : {0} - only content page " + onlyContentPage, notifType);
		String mode = request.getParameter("mode");

				// View mode needs the mode parameter absent and a notifType present.
				if(mode == null && notifType != null)
		{
			// Under an MSP license, a user with the SDSiteAdmin role may only open types whose
			// name contains BusinessRule.
			if(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !notifType.contains("BusinessRule")) {
				return mapping.findForward("AuthError");
			}
			// Under an MDH setup, RequesterLogin_E-Mail is open to non-SDOrgAdmin users only on an
			// IT helpdesk. Notify_PortalOwner exists only under an MDH setup.
			if("RequesterLogin_E-Mail".equals(f.getNotifType()) && MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
			{
				if(!MDHSettings.getInstance().isITHelpdesk())
				{
					return mapping.findForward("AuthError");
				}
			}
			else if("Notify_PortalOwner".equals(f.getNotifType()) && !MDHSettings.getInstance().isMDHSetup())
							{
				return mapping.findForward("AuthError");
			}

			// The condition passes for every type outside the eight purchase-request types. It
			// passes for those eight only when purchase requests are enabled. When it fails, none
			// of the option or entity attributes are set, but the forward logic below still runs.
			if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() && ("PRPendingApprovalNotification".equals(notifType) || "PRApprovedNotification".equals(notifType) || "PRRejectedNotification".equals(notifType) || "PRCloseNotification".equals(notifType) || "PRCancelNotification".equals(notifType) || "PRReceivedNotification".equals(notifType)|| "PRPartiallyReceivedNotification".equals(notifType) || "PROverdueNotification".equals(notifType)) || !("PRPendingApprovalNotification".equals(notifType) || "PRApprovedNotification".equals(notifType) || "PRRejectedNotification".equals(notifType) || "PRCloseNotification".equals(notifType) || "PRCancelNotification".equals(notifType) || "PRReceivedNotification".equals(notifType)|| "PRPartiallyReceivedNotification".equals(notifType) || "PROverdueNotification".equals(notifType))) {
				try 
				{
					// Besides returning the display text, this call fills the form with the stored
					// subject and content. A failure is only logged, which leaves NotificationFor
					// unset.
					request.setAttribute("NotificationFor", getDisplayDescription(request, notifType, f));
				}
				catch (Exception e) {
				  logger.log(Level.SEVERE, "Exception while fetching notification content.", e);
				}
				// This first list holds the subject placeholders, with the "choose" entry at index
				// 0.
				ArrayList list = getOption(request, notifType, true);
				request.setAttribute("columnNames1", list);
				String notifyModule = ServiceDeskUtil.getNotificationModule(f.getNotifType());
				String module = notifyModule;
				// The Purchase module is narrowed by scanning the subject options: the first $PR
				// or $PO id found decides. If neither is present, the module stays Purchase.
				if("Purchase".equalsIgnoreCase(module)){
					for(int i=0; i<list.size(); i++){
						CommonListForm map = (CommonListForm)list.get(i);
						if(map.getId().equals("$PR")){
							module = "PurchaseRequest";
							break;	
						}
						else if(map.getId().equals("$PO")){
							module = "PurchaseOrder";
							break;
						}	
					}
				}
				// The returned list must hold at least two entries: the entity id, then the
				// modified entity id.
				ArrayList entityList = DelimiterUtil.getInstance().getModifiedEntity(module);
				String entityID = (String)entityList.get(0);
				String modEntity = (String)entityList.get(1);
				request.setAttribute("EntityId", entityID);
				request.setAttribute("ModifiedEntityId", modEntity);
				request.setAttribute("Notification_Module", notifyModule);
				try 
				{
					// If loading the content options fails, list still holds the subject options,
					// and those are what columnNames2 receives.
					list = getOption(request, notifType, false);
				}
				catch (Exception ee) {
				  logger.log(Level.SEVERE,"Exception while fetching notification content of type  : {0}",notifType);
					logger.log(Level.SEVERE,"Exception while fetching notification content of type  : ",ee);
				}
				request.setAttribute("columnNames2", list);
			}

			String urlStr="";
						// For business-rule types, element1 and element2 are carried on unchanged.
						// For example, 3 and 7 give ?element1=3&element2=7, and a missing
						// parameter gives the text null.
						if(notifType.startsWith("BusinessRule_EMail") || notifType.startsWith("BusinessRule_SMS"))
			{
				String element1 = request.getParameter("element1");
				String element2 = request.getParameter("element2");
				urlStr = "?element1="+element1+"&element2="+element2;
			}

			if(onlyContentPage != null && onlyContentPage.equals("yes"))
			{
								// A new ActionForward is built so that the query string can be
								// appended without changing the configured forward.
								ActionForward af = mapping.findForward("onlyContentPage");
				String path = af.getPath();
				if(notifType.startsWith("BusinessRule_EMail") || notifType.startsWith("BusinessRule_SMS"))
				{
					path = path + urlStr;
				}
logger.log(Level.INFO, "The path for business rule notification redirection " + path);
				ActionForward newAF = new ActionForward(path);
				return newAF;
			}
			else if("notifyLoanExpiry".equals(notifType) || "notifyProhibitedSWToUsers".equals(notifType) || "POPartiallyReceivedNotificationForSRT".equals(notifType) || "POReceivedNotificationForSRT".equals(notifType) || "POCanceledNotificationForSRT".equals(notifType) || "PORejectedNotificationForSRT".equals(notifType) || "POCanceledNotification".equals(notifType) || "PORejectedNotification".equals(notifType) || "POApprovedNotification".equals(notifType) || "POPendingApprovalNotification".equals(notifType) || "Purchase_Notification".equals(notifType) || "Contract_Notification".equals(notifType) || "AssignOwnerNotification".equals(notifType) || "NewLoanNotification".equals(notifType) || "ReturnAssetNotification".equals(notifType) || "ExtendLoanNotification".equals(notifType) ){
				request.setAttribute("isAssetNotifications", "yes");
				return mapping.findForward("notificationContent");
			}
		}

				else if(("update".equals(mode)))
		{
			// Saving is accepted only over POST; any other method gets AuthError.
			if( !"POST".equals(request.getMethod()) ){
				return mapping.findForward("AuthError");
			}
			try
			{
                logger.log(Level.INFO, "To be updated Notification Configuration : {0}", f);
				
				// The same MDH role rules as in view mode are checked again before anything is
				// saved.
				if("RequesterLogin_E-Mail".equals(f.getNotifType()) && MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))
				{
					if(!MDHSettings.getInstance().isITHelpdesk())
					{
						return mapping.findForward("AuthError");
					}
				}
				else if("Notify_PortalOwner".equals(f.getNotifType()) && !MDHSettings.getInstance().isMDHSetup())
				{
					return mapping.findForward("AuthError");
				}
				
				
				String notifType1 = f.getNotifType();
				// The last character of an Approval_Request type is read as its level. For
				// example, Approval_Request2 gives 2, and any level above 1 needs the
				// ServiceCatalog module. A non-digit last character throws NumberFormatException,
				// which the catch below logs before the request ends at success.
				if(notifType.startsWith("Approval_Request") && (Integer.parseInt(notifType.substring(notifType.length()-1)) > 1 && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")))
				{
					return mapping.findForward("AuthError");
				}
				// This is the same purchase-request gate as in view mode. When it fails, nothing
				// is saved, but a forward is still chosen.
				if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() && ("PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) || "PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1)|| "PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1)) || !("PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) || "PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1)|| "PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1))) {
				setNotificationConfiguration(f);
				}
				String notifyModule = ServiceDeskUtil.getNotificationModule(notifType1);
				request.setAttribute("Notification_Module", notifyModule);
				// The listed purchase, purchase-order, contract and software types, business-rule
				// types and the Loan and Asset modules go back to the content page with
				// updated=true. The Software, Purchase and Contract modules otherwise go to asset.
				// An SDOrgAdmin under an MDH setup gets a null forward, so Struts forwards
				// nowhere. Everything else goes to cancel.
				if("PROpenNotification".equals(notifType1) || "PRPendingApprovalNotification".equals(notifType1) || "PRApprovedNotification".equals(notifType1) || "PRRejectedNotification".equals(notifType1) || "PRCloseNotification".equals(notifType1) || "PRCancelNotification".equals(notifType1) || "PRReceivedNotification".equals(notifType1) || "PRPartiallyReceivedNotification".equals(notifType1) || "PROverdueNotification".equals(notifType1) || "notifyProhibitedSWToUsers".equals(notifType1) || "Purchase_Notification".equals(notifType1) || "POCanceledNotification".equals(notifType1) || "POApprovedNotification".equals(notifType1) || "PORejectedNotificationForSRT".equals(notifType1)|| "PORejectedNotification".equals(notifType1) || "POCanceledNotificationForSRT".equals(notifType1) || "POPendingApprovalNotification".equals(notifType1) || "POReceivedNotificationForSRT".equals(notifType1) || "POPartiallyReceivedNotificationForSRT".equals(notifType1) || "POCanceledNotificationForSRT".equals(notifType1) || "Contract_Notification".equals(notifType1) || notifType1.contains("BusinessRule_EMail") || notifType1.contains("BusinessRule_SMS") || "Loan".equals(notifyModule) || "Asset".equals(notifyModule)){
					request.setAttribute("updated", "true");
					return mapping.findForward("onlyContentPage");
				}else if("Software".equals(notifyModule) || "Purchase".equals(notifyModule) || "Contract".equals(notifyModule)){
					return mapping.findForward("asset");
				}
				else if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")) 
				{
					return null;
				}
				return mapping.findForward("cancel");
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception while fetching notification content.",e);
			}
		}
		return mapping.findForward("success");
	}

	/**
	 * Returns the NotificationContent rows whose type matches notifType. Callers treat an empty
	 * DataObject as "nothing saved yet".
	 */
	protected DataObject getNotificationConfiguration(String notifType) throws Exception
	{
		
		Criteria c = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, 0);
		DataObject dObject = DataAccessUtil.getInstance().get("NotificationContent", c);
		return dObject;
	}

	/*
	 * Fills the form with the saved notification subject and content
	 * for the given type, if any is saved.
	 */
	private DataObject getNotificationConfiguration(String notifType,NotificationConfigurationForm f) throws Exception
	{
		DataObject dObject = getNotificationConfiguration(notifType);
		if(f != null)
		{
			// The type is set even when nothing is saved, in which case the form keeps whatever
			// subject and content it already held.
			f.setNotifType(notifType);
			{
				if(!dObject.isEmpty())
				{
					Row r = dObject.getFirstRow("NotificationContent");
					f.setSubject((String)r.get("SUBJECT"));
					f.setContent((String)r.get("CONTENT"));
				}
			}
		}
		return dObject;
	}

	/**
	 * Inserts a NotificationContent row for the form's type if none exists, otherwise updates the
	 * first existing row. A null or empty type saves nothing. The subject must be non-null,
	 * because it is used without a check.
	 */
	protected void setNotificationConfiguration(NotificationConfigurationForm f) throws Exception
	{
		String notifType = f.getNotifType();
		if(notifType == null || notifType.equals(""))
		{
			return;
		}
		String subject = f.getSubject();
		
		String content = f.getContent();
		// Newlines in the subject become spaces and carriage returns are dropped, so "Hi\r\nthere"
		// is saved as "Hi there".
		subject = subject.replace("\n", " ");
		subject = subject.replace("\r", "");
		// Junk removal runs before HTML cleaning, so the cleaner sees the already-trimmed content.
		content=StringUtil.getInstance().removeJunkInNotification(content);
		content=StringUtil.getInstance().getCleanHTML(content);
		DataObject dObject = getNotificationConfiguration(notifType);
		if(dObject.isEmpty())
		{
			dObject = ResourcesUtil.getInstance().constructDataObject();
			// A new row sets only the type, subject and content columns.
			Row r = new Row("NotificationContent");
			r.set("NOTIFICATIONTYPE", notifType);
			r.set("SUBJECT", subject);
			r.set("CONTENT", content);
			dObject.addRow(r);
			ResourcesUtil.getInstance().add(dObject);
		}
		else
		{
			Row r = dObject.getFirstRow("NotificationContent");
			r.set("SUBJECT", subject);
			r.set("CONTENT", content);
			dObject.updateRow(r);
			ResourcesUtil.getInstance().update(dObject);
		}
	}
	/**
	 * Adds a "choose" entry with id "0" at the front of the parser's option list, shifting every
	 * real option up by one. The list returned by the parser is changed in place and returned.
	 */
	private ArrayList getOption(HttpServletRequest request,String notifType, boolean forSubject) throws Exception
	{
		ArrayList list = NotificationStringParser.getInstance().getOptionsForType(request, notifType, forSubject);
		CommonListForm clf = new CommonListForm();
		clf.setId("0");
		clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.notificationrules.customize.notify.template.choose"));
		list.add(0,clf);
		return list;

	}

	/**
	 * Looks up the type's row, filling the form as a side effect, and reads DISPLAYNAME as a
	 * resource-bundle key. For Approval_Request types, the last character is passed as the single
	 * message argument: Approval_Request3 passes "3". If the lookup throws, the raw key is
	 * returned.
	 */
	private String getDisplayDescription(HttpServletRequest request, String notifType, NotificationConfigurationForm f) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(request);
		DataObject notDO = getNotificationConfiguration(notifType, f);
		String i18nKey = (String)notDO.getFirstValue("NotificationContent","DISPLAYNAME");
		String value = i18nKey;
		try
		{
			if(notifType.startsWith("Approval_Request"))
			{
				String[] obj = new String[1];
				obj[0] = notifType.substring(notifType.length()-1);
				value = bnd.getString(i18nKey, obj);
			}
			else
			{
                value = bnd.getString(i18nKey);
			}
		}
		catch(Exception ex)
		{
			System.out.println("ERROR!. Value for key "+i18nKey+" not found");
		}
		return value;
	}
}
