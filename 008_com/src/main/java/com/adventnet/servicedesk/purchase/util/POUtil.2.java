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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

	private static Logger logger = Logger.getLogger(POUtil.class.getName());
	
    public void sendTOApprove(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,String module, Long approverId) throws Exception {
    	
    	if(req == null) {
    		Locale locale = ResourcesUtil.getInstance().getLocale(approverId);
    		new SDResourceBundle(locale);
    	} else {
    		new SDResourceBundle(req);
    	}
        reasonForStatusChange = reasonForStatusChange.replace("%", "&#37;");
        reasonForStatusChange = URLDecoder.decode(reasonForStatusChange, "UTF-8");
        Long modificationDate = new Long(System.currentTimeMillis());
        Long approvalId = null;
        Long levelId = getLevelId(poID, approvalLevel);
        if("sendApprovalNotification".equals(module) && !isNotifyEnabled && levelId != null) {
        	JSONObject inputJson = new JSONObject();
        	inputJson.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
        	inputJson.put("action_taken_on", System.currentTimeMillis());
        	
        	String url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId;
        	NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
        	JSONObject levelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, EntityOperation.GET, null, navInfo, true, null);
        	JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
            for (int i = 0; i < approvalJSONArray.length(); i++) {
                JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
                approvalId = approvalJSON.getLong("id");
                
                url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId;
                SDPAPIUtil.invokeUpdateAPI("approval", approvalId, url, inputJson, userID, true, true, false, false, null, false);
            }
            
            url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId;
            SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, inputJson, userID, true, true, false, false, null, false);
        	JSONObject newPOBean = new JSONObject();
    		EntityBeanObject status=SDPAPIUtil.getEntityBeanObject("purchase_status",PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
			newPOBean.put("status", status);
            SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, newPOBean, userID, true, true, false, true, null, false);
        }
           
        if(isNotifyEnabled && notifyto != null) {
            String apiurl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+"send_notification";
            String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification", getPurchaseOrderDetails(poID));
            
            JSONObject approvalJson = new JSONObject();
            JSONObject notification = new JSONObject();
            mailSubject = notificationContent[0];
            String description = notificationContent[1];
            if(reasonForStatusChange != null && reasonForStatusChange.length() > 0) {
                description = description.replaceAll("\\$Comment", reasonForStatusChange.replace("$", "&#36;"));
            } else {
                description = description.replaceAll("\\$Comment", "");
            }
            notification.put("title", mailSubject);
            notification.put("description", description);
            approvalJson.put("approval", new JSONObject().put("notification", notification));
            
            APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation("approval", null, apiurl, EntityOperation.UPDATE, approvalJson, userID, "send_notification", null, true, true, true, true, null);
            JSONObject approvalResult = apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
            if(!approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() || !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {
            	throw new Exception("Sending approval mail notification failed");
            }
        }
    }
    
    public String isPOPartiallyReceived(Long poID) throws Exception{
    	String partiallyReceived = "false";
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"), poID,0);
		sql.setCriteria(c);
		String[] column11 = { "PURCHASEORDERITEMID" };
		Join join1 = new Join("PurchaseOrderItem","PurchaseLot", column11,column11, 1);
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
		DataObject poitemDO = DataAccessUtil.getInstance().get(sql);
		if (poitemDO.containsTable("PurchaseOrderItem")) {
			Iterator iterate = poitemDO.getRows("PurchaseOrderItem");
			while (iterate.hasNext()) {
				Row lRow = (Row) iterate.next();
				Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), lRow.get("PURCHASEORDERITEMID"),0));
				if(purLot != null) {
					partiallyReceived="true";
				}
			}
		}
	return partiallyReceived;
    }
    

    public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel) throws Exception {
    	return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled,approvalLevel, null, null);
    }
    
    public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel, Long approvalId) throws Exception {
        return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel,approvalId,null);
    }
    
    public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel, Long approvalId, String mode) throws Exception {
        new SDResourceBundle(req);
        Long modificationDate = new Long(System.currentTimeMillis());
        PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
        String operation="U";
        if("Approved".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus)) {
            if(approvalId == null || approvalId == 0) {
                approvalId = getApprovalIdForHeader(poID, approvalLevel, userID);
            }
            Long levelId = getLevelId(poID, approvalLevel);
            JSONObject inputJson = new JSONObject();
            JSONObject approval = new JSONObject();
            approval.put("comments", reasonForStatusChange);
            inputJson.put("approval", approval);
            HashMap transientObj = new HashMap();
            transientObj.put("isNotifyEnabled", isNotifyEnabled);
            if(isNotifyEnabled) {
                transientObj.put("mailSubject", mailSubject);
            }
            if("Approved".equals(purchaseOrderStatus)) {
                String url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"approve";
                SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputJson, userID, "approve", null, false, false, false, false, transientObj);
                if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                	Long l=approvalLevel;
                	approvalLevel+=1;
                	sendTOApprove(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol,isNotifyEnabled,approvalLevel,"sendApprovalNotification");
                }
            } else if("Rejected".equals(purchaseOrderStatus)) {
                String url = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"reject";
                SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, inputJson, userID, "reject", null, false, false, false, false, transientObj);
            }
        } else {
        if("Closed".equals(purchaseOrderStatus)) {
    		Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(poID);
    		Long[] requestIDs = getRequestIds(requestDetails);
    		if(requestIDs != null) {
    			for (int i = 0; i < requestIDs.length; i++) {
    				Long requestId = requestIDs[i];
    				PurchaseApprovalForm formObj = new PurchaseApprovalForm();
    				formObj.setRequestId(requestId);
    				formObj.setMailIds(new PurchaseRepository().getPRRequesterMailID(requestId));
    				formObj.setEnableMailNotify(true);
    				purchaseFactory.updatePRStatus(formObj, "Closed");
    			}
    		}
        }
        }
        DataObject poDO = getPODataObject(poID);
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        Long statusId = (Long) poRow.get("STATUSID");
        Long vendorId = (Long) poRow.get("VENDORID");
        String statusName = getStatusName(statusId);      
            
        Vector pohistory = new Vector(1);
        
        if(!ServiceDeskUtil.getInstance().isAssetBuild()&& "ZIA".equals(mode)) {
        	operation="zia";
        }
  	
        if(!purchaseOrderStatus.equals("Approved") && !purchaseOrderStatus.equals("Rejected")) {

           	purchaseFactory.addToHistoryIfApplicable(pohistory, null, null, "STATUSID", purchaseOrderStatus, statusName, operation);

        	notifyPOAction(req, purchaseOrderStatus, poID, mailSubject, reasonForStatusChange, userID, notifyto, poDO, isNotifyEnabled, pohistory);
        }
        if (!purchaseOrderStatus.equals(statusName)) {
            Long statID = null;
            if (!purchaseOrderStatus.equals("Approved")) {
                statID = new PurchaseRepository().getStatusID(purchaseOrderStatus);
            }
            if (statID != null) {
                poRow.set("STATUSID", statID);
              
                if ("Canceled".equals(purchaseOrderStatus)) {

                    poRow.set("COMMENTS", userID + ":::" + modificationDate + ":::" + reasonForStatusChange + ":::ae.purchase.order.listview.tooltip.canceled.state");
                }
                else if ("Ordered".equals(purchaseOrderStatus)) {
                    poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.ordered.state");
                    poRow.set("ORDEREDDATE", modificationDate);  
                }
                else if ("Items Received".equals(purchaseOrderStatus)) {
                 poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.received.state");
                }
                else if ("Partially Received".equals(purchaseOrderStatus)) {
                  poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.partiallyreceived.state"); 
                }
                else if ("Payment Done".equals(purchaseOrderStatus))
                {
                  poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.payment.state"); 
                }
                else if ("Payment Done".equals(purchaseOrderStatus))
                 {
                  poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.payment.state");
                }
                else if ("Invoice Received".equals(purchaseOrderStatus))
                {
                poRow.set("COMMENTS", modificationDate + ":::ae.purchase.order.listview.tooltip.invoice.state"); 
                }
                else if ("Pending Approval".equals(purchaseOrderStatus))
                {
                 poRow.set("COMMENTS", System.currentTimeMillis()+":::ae.purchase.listview.tooltip.pendingapproval.case4");
                }
                else if("Closed".equals(purchaseOrderStatus))
                {
                    poRow.set("COMMENTS",null);
                }

            }
        }
        
        if (purchaseOrderStatus.equals("Pending Approval")||purchaseOrderStatus.equals("Approved")||purchaseOrderStatus.equals("Partially Received")||purchaseOrderStatus.equals("Ordered")) {
			logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED for PO Status Change");
			poRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
		}
        
        poDO.updateRow(poRow);
        sendNotificationToAssociatedTechnicians(purchaseOrderStatus, poID, reasonForStatusChange);
        return ResourcesUtil.getInstance().update(poDO);
    }


    public void notifyPOAction(HttpServletRequest req, String purchaseOrderStatus, Long poID, String mailSubject, String reasonForStatusChange, Long userID, String notifyto, DataObject poDO, boolean isNotifyEnabled, Vector pohistory) throws Exception {
    	
		
		Long notificationId = null;
		NotificationFactory notifFactory = NotificationFactory.getInstance();
		String[] notificationContent = null;

		DataObject notifyDetails = this.getPONotificationDetails(new PurchaseRepository().getStatusID(purchaseOrderStatus));
		if ((isNotifyEnabled && notifyDetails != null && notifyDetails.containsTable("POStatusNotification"))	|| (isNotifyEnabled && ("Payment Done".equals(purchaseOrderStatus) || "Invoice Received".equals(purchaseOrderStatus)))) {
			
			if(notifyDetails != null && notifyDetails.containsTable("POStatusNotification")) {
			
			Row notifyRow = notifyDetails.getFirstRow("POStatusNotification");
			DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID")); // No I18N
			String notificationType = null;

			if (notifyDO != null
					&& notifyDO.containsTable("NotificationContent")) {
				Row rowObj = notifyDO.getFirstRow("NotificationContent");
				notificationType = (String) rowObj.get("NOTIFICATIONTYPE");

			}
			if (notifyRow.get("MAILIDS") != null) {
				if (notifyto == null) {
					notifyto = (String) notifyRow.get("MAILIDS");
				} else {
					notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
				}
			}
			if (!"".equals(notificationType) && notificationType != null) {
				notificationContent = notifFactory.getNotificationContent(notificationType,getPurchaseOrderDetails(poID));
			}
			}
			SDResourceBundle bnd = new SDResourceBundle(userID);
			if (notifyto != null) {
				String protocol = ServiceDeskUtil.getInstance().getScheme();
				String webUrl = ServiceDeskUtil.getInstance()
						.getSDWebUrl();
				boolean hasCustomLogo = hasCustomLogo();
				String pologo = "AcmeLogo.gif";
				if (hasCustomLogo) {
					pologo = "CompanyLogo.gif";
				}
				HashMap inlineImages = new LinkedHashMap(1);
				inlineImages.put("COMPANYLOGO", SDDataManager.getInstance()
				.getRootDir()
				+ "custom" + File.separator + "customimages" + File.separator + pologo);
				HashMap customparam = new LinkedHashMap();
				customparam.put("COMPANYLOGO", "cid:COMPANYLOGO");
				customparam.put("CUSTOM_DESCRIPTION", reasonForStatusChange);
				customparam.put("HIDE_APPROVE_TAG_START", "<!--");
				customparam.put("HIDE_APPROVE_TAG_END", "-->");
				customparam.put("ENTEREMAIL", bnd.getString("sdp.emailcheck.mailjserror"));
				customparam.put("INVALIDEMAILJSERROR", bnd.getString("sdp.common.notify.invalidemailjserror"));
				if (!"Approved".equals(purchaseOrderStatus)
						&& !"Canceled".equals(purchaseOrderStatus)
						&& !"Rejected".equals(purchaseOrderStatus)
						&& !"Ordered".equals(purchaseOrderStatus)
						&& !"Closed".equals(purchaseOrderStatus) && !"Payment Done".equals(purchaseOrderStatus) && !"Invoice Received".equals(purchaseOrderStatus)){
					String messageId = notifFactory
							.sendMailNotification(notifyto,	mailSubject, getPrintPreviewHTML(poDO, poID,SDDataManager.getInstance().getRootDir()
									+ "custom" + File.separator + "customtemplate" + File.separator	+ "poprintpreview.html", customparam, req).toString(), null, "text/html", null, null, inlineImages);
					if (messageId != null) {
						notificationId = notifFactory.populateNotificationTable(null, userID,mailSubject, reasonForStatusChange, null, messageId, notifyto, null, null, null);
					}
				} else {
					String mailContent = null;
					String url = protocol + "://" + webUrl
					+ "/PurchaseOrder.do?module=view&poID=" + poID
					+ "&amp;sectionLoad=false&PORTALID="+MDHThreadLocal.getHelpdesk();
					if (notificationContent != null) {
						if (mailSubject == null) {
							mailSubject = notificationContent[0];
							if ("Approved".equals(purchaseOrderStatus)
									|| "Canceled".equals(purchaseOrderStatus)
									|| "Rejected".equals(purchaseOrderStatus)) {
								mailSubject = mailSubject
								.replaceAll("\\$Link", protocol + "://" + webUrl
										+ "/PurchaseOrder.do?module=view&poID=" + poID
										+"&amp;sectionLoad=false&PORTALID="+MDHThreadLocal.getHelpdesk());
							}
						}
						mailContent = notificationContent[1];
					}
					if (mailContent != null && ("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus)|| "Rejected".equals(purchaseOrderStatus) || "Closed".equals(purchaseOrderStatus))	) {
						mailContent = mailContent.replaceAll("\\$Comment", reasonForStatusChange.replace("$", "&#36;")).replaceAll("\\$Link", url);
					} else {
						mailContent = reasonForStatusChange.toString();
						mailContent += "<BR><BR>"+ bnd.getString("sdp.puchase.POStatusChange.mailNotifMessage") +" <BR>";
						mailContent += "<a href=\"" + url + "\">" + url + "</a>";
					}
					inlineImages = null;
					String messageId = null;
					try {
						messageId = notifFactory.sendMailNotification(notifyto,	mailSubject, mailContent, null, "text/html", null, null, inlineImages);
					}catch(Exception ex){
						logger.log(Level.SEVERE, "Error while sending mail Notification. ");
						ex.printStackTrace();
					}
					if (messageId != null) {
						notificationId = notifFactory.populateNotificationTable(null, userID,mailSubject, mailContent, null, messageId, notifyto, null, null, null);
					}
				}
			}
		}
		if (!purchaseOrderStatus.equals("Approved") && !purchaseOrderStatus.equals("Rejected")) {
		Long modificationDate = new Long(System.currentTimeMillis());
		new PurchaseFactory("PurchaseOrder").updateHistoryInformation(poID, userID, notificationId, pohistory, modificationDate,reasonForStatusChange);
		}
    }
    

}
