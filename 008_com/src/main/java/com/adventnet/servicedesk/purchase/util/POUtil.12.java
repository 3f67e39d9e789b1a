package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * These are helpers that send purchase request and purchase order status mails and add upgrade
 * licenses from purchase order form rows.
 */
public class POUtil {

    private static Logger logger = Logger.getLogger(POUtil.class.getName());

    /**
     * This returns the map's keys in its iteration order. An empty map gives null, not a
     * zero-length array.
     */
    public Long[] getRequestIds(Map<Long, Long> requestDetails) throws Exception {
        Long[] requestIds = null;
        if (requestDetails.size() > 0) {
            requestIds = new Long[requestDetails.size()];
            int index = 0;
            Iterator it = requestDetails.keySet().iterator();
            while (it.hasNext()) {
                requestIds[index++] = (Long) it.next();
            }
        }
        return requestIds;
    }

    /**
     * This builds and sends the mail for a purchase request status change. Recipients are the
     * MAILIDS of the first PRStatusNotification row, then the request's technician, then its
     * requester. Every exception is logged and not rethrown, so a mail problem never fails the
     * caller.
     */
    private void sendNotificationToPRUsers(Long statusID, Long userID, Long requestId) throws Exception {
        try {
            String notifyto = null;
            NotificationFactory notifFactory = NotificationFactory.getInstance();
            String[] notificationContent = null;
            DataObject notifyDetails = getPRNotificationDetails(statusID);
            // This stays enabled when no NotificationContent row is found. Only an explicit
            // ISENABLED value turns the mail off.
            Boolean isNotifyEnabled = true;
            // Only the first configured row for the status is used.
            if (notifyDetails != null && notifyDetails.containsTable("PRStatusNotification")) {
                Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
                DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
                String notificationType = null;
                if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                    Row rowObj = notifyDO.getFirstRow("NotificationContent");
                    isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
                    notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
                }
                if (isNotifyEnabled) {
                    if (notifyRow.get("MAILIDS") != null) {
                        if (notifyto == null) {
                            notifyto = (String) notifyRow.get("MAILIDS");
                        } else {
                            notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
                        }
                    }
                    if (!"".equals(notificationType) && notificationType != null) {
                        notificationContent = notifFactory.getNotificationContent(notificationType, new PurchaseRepository().getPurchaseRequestDetails(requestId));
                    }
                    String technicianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);
                    // A blank technician address is ignored rather than added as an empty entry.
                    if (technicianMailId != null && !technicianMailId.trim().equals("")) {
                        if (notifyto == null) {
                            notifyto = technicianMailId;
                        } else {
                            notifyto = notifyto + "," + technicianMailId;
                        }
                    }
                    String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(requestId);
                    if (prRequesterMailId != null && !prRequesterMailId.trim().equals("")) {
                        // The requester address is added only if it does not already occur as a
                        // substring of the list built so far. The MAILIDS and technician addresses
                        // are not checked this way.
                        if (notifyto != null && notifyto.indexOf(prRequesterMailId) < 0) {
                            notifyto = notifyto + "," + prRequesterMailId;
                        } else if (notifyto == null) {
                            notifyto = prRequesterMailId;
                        }
                    }
                    // The link in the body points to the purchase request view and uses the client
                    // request scheme.
                    if (notifyto != null) {
                        String url = SDClientUtil.getRequestScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseRequest.do?" + "task=viewPR&requestId=" + requestId + "&sectionLoad=false";

                        String messageId = null;
                        String mailSubject = notificationContent[0];
                        String mailContent = notificationContent[1];
                        HashMap inlineImages = null;

                        mailContent = mailContent.replaceAll("\\$Link", url);

                        // A send failure is logged here so the rest of the method still runs. No
                        // notification row is stored because messageId stays null.
                        try {
                            messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                            ex.printStackTrace();
                        }

                        // The notification table is written only for mail that the factory
                        // accepted.
                        if (messageId != null) {
                            notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending purchase request mail Notification. ");
            e.printStackTrace();
        }
    }

    /**
     * This builds and sends the mail for a purchase order status change. Recipients come only from
     * the MAILIDS of the first POStatusNotification row. Unlike the purchase request variant,
     * there is no outer catch, so lookup errors reach the caller. Only a failed send is logged and
     * swallowed.
     */
    private void sendNotificationToPOUsers(Long statusID, Long userID, Long poID) throws Exception {
        String notifyto = null;
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        String[] notificationContent = null;
        DataObject notifyDetails = getPONotificationDetails(statusID);
        Boolean isNotifyEnabled = true;
        if (notifyDetails != null && notifyDetails.containsTable("POStatusNotification")) {
            Row notifyRow = notifyDetails.getFirstRow("POStatusNotification");
            DataObject notifyDO = notifFactory.getNotificationDetails((Long) notifyRow.get("NOTIFICATIONCONTENTID"));
            String notificationType = null;
            if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean) rowObj.get("ISENABLED");
                notificationType = (String) rowObj.get("NOTIFICATIONTYPE");
            }
            if (isNotifyEnabled) {
                if (notifyRow.get("MAILIDS") != null) {
                    if (notifyto == null) {
                        notifyto = (String) notifyRow.get("MAILIDS");
                    } else {
                        notifyto = notifyto + "," + (String) notifyRow.get("MAILIDS");
                    }
                }
                // Content is fetched only for a non-empty notification type.
                if (!"".equals(notificationType) && notificationType != null) {
                    notificationContent = notifFactory.getNotificationContent(notificationType, getPurchaseOrderDetails(poID));
                }
                if (notifyto != null) {
                    String messageId = null;
                    String mailSubject = notificationContent[0];
                    String mailContent = notificationContent[1];
                    HashMap inlineImages = null;

                    try {
                        messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                        ex.printStackTrace();
                    }
                    if (messageId != null) {
                        notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                    }
                }
            }
        }
    }

    /**
     * Request parameter names are built from poExtId and rowIndex. For example, poExtId 7 and
     * rowIndex 2 read "licensedSoftware_7_2", "oldLicense_7_2", "licenseKey_7_2" and
     * "installAllowed_7_2". This returns null when no upgrade is requested for the row.
     */
    private DataObject addUpgradeLicenses(HttpServletRequest request, Long softwareId, Long rowIndex, Long poExtId, Double licenseCost, Object purchaselotId, String poCustomID, DataObject poDataObject, Long vendorID) throws Exception {
        String licensedSoftware = "licensedSoftware_" + poExtId + "_";
        String oldLicense = "oldLicense_" + poExtId + "_";
        String licenseKeyParam = "licenseKey_" + poExtId + "_";
        String installAllowed = "installAllowed_" + poExtId + "_";
        // -1 marks an absent licensedSoftware parameter, which fails the ">= 0" test below and
        // skips the upgrade.
        Long licensedSoftwareId = -1L;
        if (request.getParameter(licensedSoftware + rowIndex) != null) {
            licensedSoftwareId = Long.parseLong(request.getParameter(licensedSoftware + rowIndex));
        }
        if (licensedSoftwareId >= 0 && request.getParameter(oldLicense + rowIndex) != null && !"".equals(request.getParameter(oldLicense + rowIndex).trim())) {
            Long installationsAllowed = null;
            // Whenever oldLicense is given, installAllowed must be sent too, since it is trimmed
            // without a null check. A blank value leaves the installation count null.
            if (!request.getParameter(installAllowed + rowIndex).trim().equals("")) {
                installationsAllowed = Long.parseLong(request.getParameter(installAllowed + rowIndex));
            }
            Long oldLicenseId = Long.parseLong(request.getParameter(oldLicense + rowIndex));
            String newLicenseKey = request.getParameter(licenseKeyParam + rowIndex);
            SoftwareLicenseForm formObj = new SoftwareLicenseForm();
            formObj.setLicenseCategory("upgrade");
            formObj.setAlreadyPurchasedLicense(oldLicenseId);
            formObj.setLicenseKey(newLicenseKey);
            formObj.setComponentID(softwareId);
            formObj.setLicensedSoftware(licensedSoftwareId);
            formObj.setPurchaseCost(ServiceDeskUtil.getInstance().getDouble2Dec(licenseCost));
            formObj.setPurchaseLotId(purchaselotId);
            formObj.setPOCustomID(poCustomID);
            formObj.setVendorID(vendorID);
            // The same value is used as both the installation count and the CAL license count.
            formObj.setInstallationCount(installationsAllowed);
            formObj.setCalLicenseCount(installationsAllowed);
            Map downgradeSoftwares = new LinkedHashMap();
            List downgradeLicenseIds = CommonAssetUtil.getInstance().getDowngradeLicenseIds(oldLicenseId);
            // The old license is added to its own downgrade chain so that its key is read along
            // with theirs.
            downgradeLicenseIds.add(oldLicenseId);
            Map downgradeLicenseKeys = new SoftwareLicenseRepository().getLicenseKeys(downgradeLicenseIds);

            String tempLicenseKey = null;
            String upgradedFromSoftware = "upgradedFromSoftware_";
            String upgradedFromSoftwareLicense = "upgradedFromSoftware_license";
            Iterator it = downgradeLicenseKeys.keySet().iterator();

            while (it.hasNext()) {
                tempLicenseKey = (String) it.next();
                ArrayList<Long> tempLicenseIds = (ArrayList) downgradeLicenseKeys.get(tempLicenseKey);
                // The stored key "NA" stands for no key and is passed on as an empty string.
                tempLicenseKey = "NA".equals(tempLicenseKey) ? "" : tempLicenseKey;
                for (Long tempLicenseId : tempLicenseIds) {
                    // The keys depend only on licensedSoftwareId, so each pass writes the same
                    // three keys and the map holds the values of the last license id iterated.
                    downgradeSoftwares.put(licensedSoftwareId, tempLicenseKey);
                    downgradeSoftwares.put(upgradedFromSoftware + licensedSoftwareId, licensedSoftwareId);
                    downgradeSoftwares.put(upgradedFromSoftwareLicense + licensedSoftwareId, tempLicenseId);
                }
            }
            formObj.setDowngradeSoftwares(downgradeSoftwares);
            return new SoftwareLicenseFactory().addUpgradeSoftwareLicense(formObj);
        }
        return null;
    }

    /**
     * This collects the e-mail addresses of the owners of parent work orders linked to the
     * purchase order. It follows the owner through AaaUser and AaaUserContactInfo to
     * AaaContactInfo. It returns an empty list when nothing matches and null if the query throws.
     */
    private ArrayList<String> getAssociatedTechnicianEmailIds(Long poId){
         ArrayList<String> toReturn = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            String[] firstJoinColumn = {"WORKORDERID"};
            query.addJoin(new Join("WorkOrder", "WorkOrderStates", firstJoinColumn, firstJoinColumn, 1));                               // No I18N
            String[] secondJoinColumn1 = {"OWNERID"};
            String[] secondJoinColumn2 = {"USER_ID"};
            query.addJoin(new Join("WorkOrderStates", "AaaUser", secondJoinColumn1, secondJoinColumn2, 1));                               // No I18N
            String[] thirdJoinColumn = {"USER_ID"};
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", thirdJoinColumn, thirdJoinColumn, 1));                              // No I18N
            String[] fourthJoinColumn = {"CONTACTINFO_ID"};
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", fourthJoinColumn, fourthJoinColumn, 1));                       // No I18N
            query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));                                                                         // No I18N
            query.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));                                                                       // No I18N
            query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));                                                                               // No I18N
            query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));                                                                            // No I18N
            query.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));                                                             // No I18N
            query.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));                                                                 // No I18N
            query.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));                                                                        // No I18N
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));                                                     // No I18N
            subQuery.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"));                                                       // No I18N
            // The subquery supplies the work order ids linked to poId in WorkOrderToPurchaseOrder.
            subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","PURCHASEORDERID"),poId,0));               // No I18N
            DerivedColumn valueColumn = new DerivedColumn("WORKORDERID", subQuery);                                                                     // No I18N
            Criteria condition = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),Boolean.TRUE,0);                             // No I18N
            condition = condition.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),valueColumn,8));                        // No I18N
            query.setCriteria(condition);
            DataObject resDO = DataAccessUtil.getInstance().get(query);
            toReturn = new ArrayList<String>();
            // Only AaaContactInfo rows are read, because the other joined tables are selected just
            // to reach the address.
            if(resDO.containsTable("AaaContactInfo")){                                                                                                  // No I18N
                 Iterator<Row> itr = resDO.getRows("AaaContactInfo");                                                                                   // No I18N
                 while(itr.hasNext()){
                    Row tempRow = itr.next();
                    Object obj = tempRow.get("EMAILID");                                                                                              // No I18N
                    // Empty values and the literal text "null" are skipped, along with real nulls.
                    if(obj != null && !"null".equals(obj) && !"".equals(obj)){
                        toReturn.add((String)obj);
                    }
                }
            }
            logger.log(Level.FINE,"Associated Technicians EMail-IDs : "+toReturn);                                                                  // No I18N
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    /**
     * This mails the technicians of work orders linked to a purchase order when the order reaches
     * certain statuses. It only runs in a ServiceDesk build with the ServiceCatalog module
     * enabled. Otherwise it returns false without sending.
     */
    public boolean sendNotificationToAssociatedTechnicians(String poStatus,Long poID,String comment) {
         boolean toReturn = false;
         try{
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild() &&  ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
            String notifyto = null;
            String notificationName = null;
            // Only these five status strings map to a notification. Any other status gives an
            // empty name, and nothing is sent.
            if("Rejected".equals(poStatus)){                                                                                 // No I18N
                notificationName = "PORejectedNotificationForSRT";                                                          // No I18N
            }else if("Canceled".equals(poStatus)){                                                                         // No I18N
                notificationName = "POCanceledNotificationForSRT";                                                          // No I18N
            }else if("Items Received".equals(poStatus)){                                                                   // No I18N                        
                notificationName = "POReceivedNotificationForSRT";                                                          // No I18N
            }else if("Partially Received".equals(poStatus)){                                                               // No I18N
                notificationName = "POPartiallyReceivedNotificationForSRT";                                                 // No I18N
            }else if("Closed".equals(poStatus)){                                                                           // No I18N
                notificationName = "PRCloseNotification";                                                          	    // No I18N
            }else{
                notificationName ="";                                                                                       // No I18N
            }
            logger.log(Level.FINE,"Notification name is "+notificationName);                                                // No I18N
            if(!"".equals(notificationName)){                                                                               // No I18N
                String[] notificationContent = NotificationFactory.getInstance().getNotificationContent(notificationName, getPurchaseOrderDetails(poID));
                if(notificationContent != null){
                     String  webUrl     = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();         // No I18N
                     String actwoUrl = webUrl+"/WorkOrder.do?woMode=viewWO&woID=";          		                       // No I18N
                     String arcwoUrl = webUrl+"/SDArchiveWorkOrder.do?woMode=viewWO&woID=";          		               // No I18N
                     String requestIDs = "";                                                                                    // No I18N
                     // The close notification reads the purchase request link tables, and every
                     // other status reads the purchase order link tables. In both cases active
                     // work orders come first, then archived ones, each linked to its own view
                     // page.
                     if("PRCloseNotification".equals(notificationName)){                                                        // No I18N
                         SelectQuery qry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));                			// No I18N
                         qry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"));				                // No I18N
                         qry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "REQUESTID"));				                // No I18N
                         // In this branch the poID argument is compared with the REQUESTID column
                         // of the work-order link tables, not with a purchase order id.
                         qry.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), poID, 0));          // No I18N
                         SelectQuery arc_qry = new SelectQueryImpl(Table.getTable("Arc_WOToPurchaseRequests"));                			// No I18N
                         arc_qry.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "WORKORDERID"));				                // No I18N
                         arc_qry.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "REQUESTID"));				                // No I18N
                         arc_qry.setCriteria(new Criteria(Column.getColumn("Arc_WOToPurchaseRequests", "REQUESTID"), poID, 0));          // No I18N

                         DataObject wtpObj = DataAccessUtil.getInstance().get(qry);
                         if ((wtpObj != null) && (wtpObj.containsTable("WOToPurchaseRequests")))                       // No I18N
                         {
                                 Iterator wtpRows = wtpObj.getRows("WOToPurchaseRequests");                             // No I18N
                                 while (wtpRows.hasNext()) {
                                         Row wtp = (Row) wtpRows.next();
                                         // WORKORDERID is cast to Long, so a row with a null id
                                         // throws, and the outer catch makes the method return
                                         // false.
                                         String woIdStr = ((Long) wtp.get("WORKORDERID")).toString();       // No I18N
                                         String url = actwoUrl + woIdStr;
                                         requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                                 }
                         }
                         DataObject awtpObj = DataAccessUtil.getInstance().get(arc_qry);
                         if ((awtpObj != null) && (awtpObj.containsTable("Arc_WOToPurchaseRequests")))                       // No I18N
                         {
                                 Iterator awtpRows = awtpObj.getRows("Arc_WOToPurchaseRequests");                             // No I18N
                                 while (awtpRows.hasNext()) {
                                         Row awtp = (Row) awtpRows.next();
                                         String woIdStr = ((Long) awtp.get("WORKORDERID")).toString();       // No I18N
                                         String url = arcwoUrl + woIdStr;
                                         requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                                 }
                         }
                     }
                     else{
                     SelectQuery qry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));                 // No I18N
                     qry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));                  // No I18N
                     qry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));              // No I18N
                     qry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poID, 0));          // No I18N
                     SelectQuery arc_qry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToPurchaseOrder"));                			// No I18N
                     arc_qry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "WORKORDERID"));				                // No I18N
                     arc_qry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"));				                // No I18N
                     arc_qry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poID, 0));          // No I18N
                     DataObject wtpObj = DataAccessUtil.getInstance().get(qry);
                     if ((wtpObj != null) && (wtpObj.containsTable("WorkOrderToPurchaseOrder")))                       // No I18N
                     {
                             Iterator wtpRows = wtpObj.getRows("WorkOrderToPurchaseOrder");                             // No I18N
                             while (wtpRows.hasNext()) {
                                     Row wtp = (Row) wtpRows.next();
                                     String woIdStr = ((Long) wtp.get("WORKORDERID")).toString();       // No I18N
                                     String url = actwoUrl + woIdStr;
                                     requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                             }
                     }
                     DataObject awtpObj = DataAccessUtil.getInstance().get(arc_qry);
                     if ((awtpObj != null) && (awtpObj.containsTable("Arc_WorkOrderToPurchaseOrder")))                       // No I18N
                     {
                             Iterator awtpRows = awtpObj.getRows("Arc_WorkOrderToPurchaseOrder");                             // No I18N
                             while (awtpRows.hasNext()) {
                                     Row awtp = (Row) awtpRows.next();
                                     String woIdStr = ((Long) awtp.get("WORKORDERID")).toString();       // No I18N
                                     String url = arcwoUrl + woIdStr;
                                     requestIDs = requestIDs + "<a href=\"" + url + "\">" +  woIdStr +"</a>, ";
                             }
                     }
                    }
                     // Each link is appended with a trailing ", ", so the last two characters are
                     // dropped. For example "<a href=\"...=5\">5</a>, " ends as "...5</a>". An
                     // empty list is left as it is.
                     if (requestIDs.length() > 3 ) {
                         requestIDs = requestIDs.substring(0, requestIDs.length()-2);
                     }
                     String mailSubject                      = notificationContent[0];
                     String mailContent                      = notificationContent[1];
                     mailContent = mailContent.replaceAll("\\$RequestID",requestIDs);           // No I18N
                      if("Rejected".equals(poStatus) || "Canceled".equals(poStatus)){           // No I18N
                     // the comment is plain user text, so it is HTML-escaped and '$' and '\' must not be read as group references
                     mailContent = mailContent.replaceAll("\\$Comment",Matcher.quoteReplacement(escapeHtml(comment)));                // No I18N
                     }
                     // The purchase order link is substituted in both the subject and the body.
                     String poUrl = webUrl+"/PurchaseOrder.do?module=view&poID="+poID.toString()+"&sectionLoad=false";  // No I18N
                     mailSubject = mailSubject.replaceAll("\\$Link", poUrl);                    // No I18N
                     mailContent = mailContent.replaceAll("\\$Link", poUrl);                    // No I18N
                     ArrayList<String> emailIds =  getAssociatedTechnicianEmailIds(poID);
                     // The addresses are joined with commas in query order. Duplicates are not
                     // removed.
                     for(String emailID : emailIds){
                        if (notifyto == null) {
                            notifyto = emailID;
                        } else {
                            notifyto = notifyto + "," + emailID;                                // No I18N
                        }
                     }
                     String messageId                      = null;
                     // 0 stays as the marker for "no notification recorded" unless the table
                     // insert returns an id.
                     Long notificationId                   = 0L;
                     try {
                         HashMap  inlineImages = null;
                         messageId = NotificationFactory.getInstance().sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages); // No I18N
                     } catch (Exception ex) {
                         logger.log(Level.SEVERE, "Error while sending mail Notification. ");  // No I18N
                         ex.printStackTrace();
                     }

                     if (messageId != null) {
                         notificationId = NotificationFactory.getInstance().populateNotificationTable(null, ServiceDeskUtil.getInstance().getUserId(), mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                     }
                     // This returns true only when the mail was sent and a notification row was
                     // recorded with a non-zero id. A send failure leaves messageId null and
                     // notificationId at 0.
                     toReturn = (notificationId.longValue() != 0L);
                }
            }
        }
         }catch(Exception ex){
        ex.printStackTrace();
        }

        return  toReturn;
    }

    public int getPOReceivedState(Long poId) {
        return new PurchaseRepository().getPOReceivedState(poId);
    }

    /**
     * This escapes the five HTML-special characters one at a time. Because the output is never
     * rescanned, entities already added are not escaped again. For example "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". A null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;         // No I18N
                case '>': sb.append("&gt;"); break;         // No I18N
                case '&': sb.append("&amp;"); break;        // No I18N
                case '"': sb.append("&quot;"); break;       // No I18N
                case '\'': sb.append("&#39;"); break;       // No I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
