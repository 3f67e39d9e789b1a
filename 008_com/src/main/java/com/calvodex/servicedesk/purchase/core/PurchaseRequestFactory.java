/*
 * Carries out the business rules for purchase requests and their quotes. It creates and edits them
 * from JSON payloads, links them to service requests and purchase orders, adds catalogue products,
 * software and services that requested items name, and manages who is told when a request is
 * created. Most public operations report their outcome in a DataTransferObject whose statusCode
 * and message are filled in catch blocks, instead of throwing. Multi-step writes go through the
 * shared repository field: beginTransaction opens the save, commitTransaction ends it, and the
 * catch that follows calls rollbackTransaction. Add and update paths run in one order: build a
 * DataObject from the JSON, validate it, fill catalogue ids from item names, persist it together
 * with history rows, and send notifications only after the commit.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.InvalidDataException;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PRHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns one PurchaseRequestRepository, built in the constructor. The transaction a
 * method opens on it is closed by that same method, through a commit or through the rollback in
 * its catch blocks.
 */
public class PurchaseRequestFactory implements BusinessObject {

    /**
     * Shared by every method that writes. beginTransaction, update/add and commitTransaction must
     * all be called on this same object, because the catch blocks roll back through it. Some
     * association methods declare a local variable with the same name, and their writes go to that
     * fresh repository instead.
     */
    private PurchaseRequestRepository repository = null;
    /**
     * Static, so all instances log through one logger. It records post-commit steps that fail but
     * are ignored, and errors raised while notifying approvers.
     */
    private static Logger logger = Logger.getLogger(PurchaseRepository.class.getName());

    /**
     * Builds the repository that every method of this instance reuses.
     */
    public PurchaseRequestFactory() {
        this.repository = new PurchaseRequestRepository();
    }

    /**
     * Creates a purchase request from a JSON payload that must hold a "purchaserequests" object.
     * The order is: feature check, check of linked service requests, JSON to DataObject, UDF row,
     * validatePR in add mode (request id null), catalogue ids, and then, inside one transaction,
     * defaults, the work-order flag, history and the insert. Recent items, the new id and
     * notifications follow the commit and cannot undo it. Failures never escape: each exception
     * type becomes a status code and message in the returned DTO.
     */
    public PRDataTransferObject addPurchaseRequest(final JSONObject jsonObj) throws Exception {
        PRDataTransferObject dto = new PRDataTransferObject();
        try {
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                // Passing AUTHORIZATION_FAILURE as the error code means the ValidationException
                // catch below reports it under that status, not as a validation error.
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }
            // Used only to add history rows before the insert. Status ids are looked up later
            // through fresh instances.
            PurchaseRepository purchaseRepository = new PurchaseRepository();
            // Only service-desk builds check the service requests named in the payload. Other
            // builds skip validateServiceRequest entirely.
            if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                validateServiceRequest(jsonObj);
            }
            // DOManager turns the payload into a DataObject of new rows. Everything after this
            // works on that object, not on the JSON, except the UDF step, which reads the JSON
            // again.
            DataObject dObj = new DOManager().getDataObject(jsonObj);
            //UDF Input Start
            addPRUDFInformationInDO(jsonObj, dObj,true);
            //UDF Input End
            validatePR(null, dObj);
            // Products are matched first and services second. If an item name matches both a
            // product and a service, the service's CATEGORYID and PARTNO overwrite the product's,
            // while the product's COMPONENTID stays on the row.
            setProductDetails(dObj);
            setServiceDetails(dObj);
            // No transaction has been opened before this point, so a ValidationException thrown
            // above leaves nothing to roll back.
            if (dObj != null) {
                this.repository.beginTransaction();
                // Add mode (true). The DataObject returned by the repository replaces dObj, and
                // every later step uses the replacement.
                dObj = this.repository.updateDefaultInputs(dObj, true);
                // A request created from a work order carries a WOToPurchaseRequests row. Only
                // then is the bridge told about the work order.
                if(dObj.containsTable("WOToPurchaseRequests")) {
                // The bridge is loaded by class name at run time. If the class is missing or
                // cannot be built, the general Exception catch reports it and rolls back the open
                // transaction.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); // No I18N
                sdpBridge.updateHasPRForWorkOrder((Long) dObj.getFirstRow("WOToPurchaseRequests").get("WORKORDERID"), false);// No I18N
                }
                // History rows are added to the same DataObject before the insert, so they are
                // saved with the request in one add call.
                purchaseRepository.addHistory(dObj);
                dObj = this.repository.add(dObj);
                // The commit comes before the recent-item entry and the notifications. A failure
                // in those later steps therefore cannot remove the request.
                this.repository.commitTransaction();
                dto.setDataObject(dObj);
                // Errors in this block are printed and logged at INFO only. The request stays
                // saved, and the status set below is still SUCCESS.
                try {
                    if (dObj.containsTable("PurchaseRequest")) {
                        // updateRecentItem catches its own exceptions, so a failed recent-item
                        // entry does not stop the id from reaching the response.
                        updateRecentItem((Long) dObj.getFirstRow("PurchaseRequest").get("REQUESTID"));
                        dto.setRequestId((Long) dObj.getFirstRow("PurchaseRequest").get("REQUESTID"));
                        // The response JSON held by the DTO gets "addedRequestId", so the caller
                        // learns the generated id without reading the DataObject.
                        JSONObject responseJSON = dto.getResponseJSON();
                        responseJSON.put("addedRequestId", dto.getRequestId());
                        // With outgoing mail configured, a request saved as Pending Approval
                        // notifies its level-1 approvers through resendApprovalNotification. One
                        // saved as Open goes through updatePRStatus with mail enabled, but only
                        // when the PROpenNotification setting is on.
                        if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID") == new PurchaseRepository().getStatusID("Pending Approval")){
                                resendApprovalNotification(dObj);
                        }
                        else if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID") == new PurchaseRepository().getStatusID("Open") && NotificationFactory.getInstance().isNotificationEnabled("PROpenNotification")){
                            // The form carries just the request id and the mail flag.
                            // PurchaseFactory.updatePRStatus does the rest for the "Open" status.
                            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
                            formObj.setRequestId(dto.getRequestId());
                            formObj.setEnableMailNotify(true);
                            new PurchaseFactory("PurchaseRequest").updatePRStatus(formObj,"Open");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Ignored Error : " + e.getMessage());
                }
                // Reached whenever the commit succeeded, even if the post-commit block above
                // logged an ignored error.
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            }
        } catch (UnauthorizedAccessException uae) {
            // An access failure before the transaction needs no rollback. Only the status and
            // message are set.
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            this.repository.rollbackTransaction();
            // DataAccessException code 1004 is shown with the localized mandatory-field-empty
            // message. Any other code passes the exception's own message through.
            if (dae.getErrorCode() == 1004) {
                dto.statusCode = PRConstants.DATABASE_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.mandatory.isempty");
            } else {
                dto.statusCode = PRConstants.DATABASE_FAILURE;
                dto.message = dae.getMessage();
            }
        } catch (Exception exp) {
            // The catch-all maps anything else to GENERAL_FAILURE with the raw exception message,
            // then rolls back the repository transaction.
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            this.repository.rollbackTransaction();
        }
        return dto;
    }
    
    /**
     * Removes every approval level by sending an empty "approval_details" list through the normal
     * update path. Permission, site, status and approval-change checks all apply, exactly as for a
     * user edit.
     */
    public DataTransferObject deleteApprovalDetails(Long requestId) throws Exception {
    JSONObject approvalDetails = new JSONObject();
    approvalDetails.put("approval_details", new ArrayList());
    JSONObject inputData = new JSONObject();
    inputData.put("purchaserequests", approvalDetails);
    return updatePurchaseRequest(requestId, inputData);
    }
       
    /**
     * Only delegates. inputData must still be wrapped in "purchaserequests", because the UDF step
     * of updatePurchaseRequest reads that key with getJSONObject and fails without it.
     */
    public DataTransferObject addApprovalDetails(Long requestId, JSONObject inputData) throws Exception {
       return updatePurchaseRequest(requestId, inputData);
    }

    /**
     * Applies only when the payload lists "service_requests". Their ids are collected and
     * canAssociateSRToPR must accept them all, or creation is refused. For example,
     * [{"service_request_id":5},{"service_request_id":9}] yields the array {5, 9}.
     */
    private void validateServiceRequest(JSONObject jsonObj) throws Exception {
         // getJSONObject throws when "purchaserequests" is absent. That reaches the caller's
         // catch-all as GENERAL_FAILURE, not as a validation error.
         JSONObject tempJson=jsonObj.getJSONObject("purchaserequests");
          if (tempJson.has("service_requests")) {
                JSONArray tempJsonArray=tempJson.getJSONArray("service_requests");//No I18N
                // An empty array skips the check, so a request may be created with no linked
                // service requests.
                if(tempJsonArray!=null && tempJsonArray.length()>0){
                    Long[] serviceRequestIds=new Long[tempJsonArray.length()];
                    for(int i=0;i<tempJsonArray.length();i++){
                    // getLong throws if an entry lacks "service_request_id". No partial array is
                    // ever checked.
                    serviceRequestIds[i]=tempJsonArray.getJSONObject(i).getLong("service_request_id");
                    }
                   // A refusal is a ValidationException without an explicit error code, so
                   // addPurchaseRequest reports whatever code that constructor gives it.
                   if(!new PurchaseRequestRepository().canAssociateSRToPR(serviceRequestIds)){
                   throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr"));
                   }
                }
          }
  }
    
    /**
     * Puts the request into the current user's recent items, then links the new recent-item id to
     * the request with a PurchaseRequestRI row. Every exception is printed and swallowed, so
     * callers never see a failure here, despite the throws clause.
     */
    public void updateRecentItem(Long purchaseRequestId) throws Exception {
        try {
            // ServiceDeskUtil returns the updated RecentItems data. Its first row supplies the
            // ITEMID that the link row below needs.
            DataObject dObject = ServiceDeskUtil.getInstance().updateRecentItemsList(purchaseRequestId, "PurchaseRequest", ServiceDeskUtil.getInstance().getUserId());//No I18N
            if (dObject != null && dObject.containsTable("RecentItems")) {
                Long itemId = (Long) dObject.getFirstRow("RecentItems").get("ITEMID");
                // A fresh empty DataObject is used so that only the link row is inserted, not the
                // recent-item rows it was read from.
                dObject = repository.createNewEmptyDataObject();
                Row rowObj = new Row("PurchaseRequestRI");
                rowObj.set("REQUESTID", purchaseRequestId);
                rowObj.set("ITEMID", itemId);
                dObject.addRow(rowObj);
                repository.add(dObject);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Edits an existing request from a JSON diff. The order is: feature and site checks, DOManager
     * diff, validatePR in update mode, catalogue ids, service-request role check, rollback of
     * fields locked by an existing purchase order, and then one transaction for defaults, UDF
     * merge, history, level reset and update. Approval notices and clean-up of service requests
     * from other sites follow the commit. As in addPurchaseRequest, every failure is returned as a
     * status in the DTO.
     */
    public PRDataTransferObject updatePurchaseRequest(Long requestId, final JSONObject jsonObj) throws Exception {
        PRDataTransferObject dto = new PRDataTransferObject();
        try {

            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }

            // With restricted access, the site the request already has is checked. validateSite,
            // called later from validatePR, checks the site requested in the payload.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                Long siteId = this.repository.getPurchaseRequestSiteId(requestId);
                if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.nopermissions"), PRConstants.NO_SITE_PERMISSION);
                }
            }

            DataObject dObj = null;
            try {
                // A DataAccessException while loading the stored request is reported as
                // request-not-found with REQUEST_NOT_FOUND, not as a database failure.
                dObj = new DOManager().getModifiedData(requestId, jsonObj);
            } catch (DataAccessException de) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.iphone.requests.noRequest"), PRConstants.REQUEST_NOT_FOUND);
            }
            // A non-null request id puts validatePR into update mode. That adds the
            // closed/canceled status check and the approval-change rules.
            validatePR(requestId, dObj);
            setProductDetails(dObj);
            setServiceDetails(dObj);
            // Both variables are filled only in service-desk builds when the request has a site.
            // The list of service requests is captured before the update, for the site comparison
            // after the commit.
            Long siteId = null;
            Long[] serviceRequestIds = null;
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                siteId = (Long) dObj.getFirstRow("PurchaseRequest").get("SITEID");
                if (siteId != null) {
                    serviceRequestIds = this.repository.getAssociatedServiceRequests(requestId);
                    if (serviceRequestIds.length > 0) {
                        // A sited request that already has linked service requests may be edited
                        // only by a user holding the ViewRequests role.
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                            throw new ValidationException(bnd.getString("sdp.purchase.request.dissociate.sr.error.message"), PRConstants.NO_SITE_PERMISSION);
                        }
                    }
                }
            }
            // Once a purchase order exists, resetUnModifiedData puts locked columns back to their
            // stored values and undoes added or removed items and approval levels. The site
            // becomes locked too once any item has been received.
            if (this.repository.isPOAlreadyCreated(requestId)) {
                boolean isItemReceived=false;
                Long poId=new PurchaseRepository().getPurchaseOrderId(requestId);
                int itemReceivedStatus=new PurchaseRepository().getPOReceivedState(poId);
                // Any positive received state counts as received. Zero or a negative value leaves
                // the site editable.
                if(itemReceivedStatus>0) isItemReceived=true;
                else isItemReceived=false;
                resetUnModifiedData(dObj,isItemReceived);
            }
            // Everything from here to the commit is one transaction. The DataAccessException and
            // catch-all handlers roll it back.
            this.repository.beginTransaction();
            // Update mode (false). The returned DataObject replaces dObj, just as in the add path.
            dObj = this.repository.updateDefaultInputs(dObj, false);
            // UDF changes are merged into dObj inside the transaction, so they are saved by the
            // same update call.
            updatePRUDFInformationInDO(dObj, jsonObj);
            // Besides writing history rows, updateHistory returns the flag that decides whether
            // approval levels are reset here and approvers notified again after the commit.
            boolean resetLevelStatus=new PurchaseRepository().updateHistory(dObj);
            // When level rows are present, the request's COMMENTS is set to a resource key, and
            // the list view shows it as the pending-approval tooltip.
            if (dObj.containsTable("LevelInfo")) {
                Row row = dObj.getFirstRow("PurchaseRequest");
                row.set("COMMENTS", "ae.purchase.listview.tooltip.pendingapproval.case1");//No I18N
                dObj.updateRow(row);
            }
             // Levels are reset in memory before the update, so the cleared statuses are saved
             // together with the edit.
             if(resetLevelStatus){
             resetLevelDetails(dObj);
             }
            dObj = this.repository.update(dObj);
            // Nothing after this commit can undo the edit. The notification and dissociation below
            // handle their own failures.
            this.repository.commitTransaction();
            // Runs after the commit, so approvers are only notified about changes that were
            // actually saved.
            if(resetLevelStatus){
                resendApprovalNotification(dObj);
            }
            // The request's site is re-read after the update. Each previously linked service
            // request whose site differs from it is detached. For example, a request moved to site
            // 7, linked to requests at sites 7 and 3, keeps the first and detaches the second.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                Long serviceRequestSiteId = null;
                Long purchaseRequestSiteId = this.repository.getPurchaseRequestSiteId(requestId);
                if (purchaseRequestSiteId != null) {
                    List<Long> dissociateSRIds = new ArrayList<Long>();
                    for (Long serviceRequestId : serviceRequestIds) {
                        serviceRequestSiteId = this.repository.getServiceRequestSiteId(serviceRequestId);
                        if (serviceRequestId != null) {
                            if (!purchaseRequestSiteId.equals(serviceRequestSiteId)) {
                                dissociateSRIds.add(serviceRequestId);
                            }
                        }
                    }
                    if (dissociateSRIds.size() > 0) {
                        Long[] dissociateRequestId = new Long[dissociateSRIds.size()];
                        // dissociateSRsFromPR applies its own role and closed-status checks and
                        // returns a DTO. This method ignores that DTO's status.
                        dissociateSRsFromPR(requestId, dissociateSRIds.toArray(dissociateRequestId));
                    }
                }
            }
            // The returned DataObject is the one produced by repository.update, with the request
            // id set explicitly on the DTO.
            dto.setDataObject(dObj);
            dto.setRequestId(requestId);
            dto.statusCode = PRConstants.SUCCESS;
            dto.message = "success";
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (DataAccessException dae) {
            // Rollback comes first, then the status. Code 1015 gets the generic unknown-error
            // text, and every other code keeps the exception message.
            this.repository.rollbackTransaction();
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            if (dae.getErrorCode() == 1015) {
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.unknownerror");
            } else {
                dto.message = dae.getMessage();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            this.repository.rollbackTransaction();
        }
        return dto;
    }


    /**
     * Builds an approval form fixed at level 1 with mail enabled and sends the "Pending Approval"
     * notice through PurchaseFactory. Errors are logged at SEVERE and never reach the caller, so a
     * failed notice never fails the save it follows.
     */
    private void resendApprovalNotification(DataObject dObject) throws Exception {
        try
        {
            if(dObject.containsTable("PurchaseRequest"))
            {
            Row rowObj=dObject.getFirstRow("PurchaseRequest");
            PurchaseApprovalForm formObj = new PurchaseApprovalForm();
            formObj.setRequestId((Long)rowObj.get("REQUESTID"));
            // Level 1 is hard-coded, so notices always start from the first approval level,
            // whichever level changed.
            formObj.setApprovalLevel(1L);
            formObj.setEnableMailNotify(true);
            new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj,"Pending Approval");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error while sending notification to approvers : "+e.getMessage());
        }
    }
    
    /**
     * Appends attachment rows to an existing request. DOManager.getAppendDO builds the rows to
     * add, and the update runs in its own repository transaction. Access, database and other
     * failures map to status codes, and the latter two roll back.
     */
    public DataTransferObject addAttachments(Long requestId, final JSONObject jsonObj) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            // The append form adds to the stored request instead of replacing its data. Compare
            // deleteFileAttachments, which clears attachments through the update path.
            DataObject dObj = new DOManager().getAppendDO(requestId, jsonObj);
            this.repository.beginTransaction();
            dObj = this.repository.update(dObj);
            this.repository.commitTransaction();
            dto.statusCode = PRConstants.SUCCESS;
            dto.message = "success";
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = dae.getMessage();
            this.repository.rollbackTransaction();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            this.repository.rollbackTransaction();
        }
        return dto;
    }
    
    /**
     * Sets the request's approval levels back to "Yet to be notified", with no notify date, and clears their
     * approvers' decisions (status, date and comments).
     */
    public void resetLevelDetails(Long requestId) throws Exception {
        // Level ids are found through PRLevelInfo. Both bulk updates below are then keyed on those
        // ids, not on the request id.
        List levelIds = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultVector("PRLevelInfo", new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), requestId, 0), "LEVELINFOID");
        // Returning early when no levels exist avoids building IN criteria from an empty array.
        if (levelIds.isEmpty()) {
            return;
        }
        // Runs straight through DataAccessUtil, outside the repository's transaction calls, so it
        // is not undone by rollbackTransaction.
        UpdateQuery levels = new UpdateQueryImpl("LevelInfo");
        levels.setCriteria(new Criteria(Column.getColumn("LevelInfo", "LEVELINFOID"), levelIds.toArray(), QueryConstants.IN));
        levels.setUpdateColumn("LASTNOTIFYDATE", null);
        // The "Yet to be notified" status id is looked up once and applied to every level of the
        // request.
        levels.setUpdateColumn("LEVELSTATUSID", new PurchaseRepository().getLevelStatusId("Yet to be notified"));
        DataAccessUtil.getInstance().update(levels);
        // This update clears the approvers' COMMENTS column. The DataObject overload below clears
        // DESCRIPTION.
        UpdateQuery approvers = new UpdateQueryImpl("PurchaseApprovalDetails");
        approvers.setCriteria(new Criteria(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"), levelIds.toArray(), QueryConstants.IN));
        approvers.setUpdateColumn("APPROVAL_STATUS", null);
        approvers.setUpdateColumn("APPROVAL_DATE", null);
        approvers.setUpdateColumn("COMMENTS", null);
        DataAccessUtil.getInstance().update(approvers);
    }

    /**
     * Resets approval state in memory on the aliased "level_details" and "approvers" tables. It
     * changes existing levels only, and nothing is saved until the caller's repository.update. For
     * each level it clears the notify date, sets "Yet to be notified", and clears the status, date
     * and description of the first approver row found for that level.
     */
    private void resetLevelDetails(DataObject dObject) throws Exception {
        // When the DataObject carries no level rows, the method has nothing to reset and returns
        // without changes.
        if (dObject.containsTable("level_details")) {
            Iterator it = dObject.getRows("level_details");
            Long levelInfoId = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Rows with operation index 1 or 3 are skipped: rows being added or removed in
                // this edit. Only untouched or updated levels are reset.
                if (row.getOperationIndex() != 1 && row.getOperationIndex() != 3) {
                    levelInfoId = ((Long) row.get("LEVELINFOID"));
                    row.set("LASTNOTIFYDATE", null);
                    row.set("LEVELSTATUSID", new PurchaseRepository().getLevelStatusId("Yet to be notified"));
                    dObject.updateRow(row);
                    if (dObject.containsTable("approvers")) {
                        // getRow returns a single match, so a level with several approvers has
                        // only the first one's decision cleared.
                        Row approvalRow = dObject.getRow("approvers", new Criteria(Column.getColumn("approvers", "LEVELINFOID"), levelInfoId, 0));
                        if (approvalRow != null) {
                            approvalRow.set("APPROVAL_STATUS", null);
                            approvalRow.set("APPROVAL_DATE", null);
                            // Clears DESCRIPTION, the same column updateApprovalDetails writes the
                            // status-change reason into.
                            approvalRow.set("DESCRIPTION", null);
                            dObject.updateRow(approvalRow);
                        }
                    }
                }
            }
        }
    }

   /**
    * Records one approver's decision. It finds the PurchaseApprovalDetails row for the given
    * approver at the given approval level of the request, joining PRLevelInfo, LevelInfo and the
    * approval details on LEVELINFOID. Then it writes status, time and reason to that row.
    * Exceptions are printed and swallowed, so callers cannot tell whether a row was updated.
    */
   public void updateApprovalDetails(Long purchaseRequestId,Long purchaseOrderId,long approverStatus,long approverId,Long approvalLevel,String reasonForStatusChange) throws Exception {
        // One timestamp is taken before the query, so the stored approval date is the time of the
        // call, not of the save.
        Long modificationDate = new Long(System.currentTimeMillis());
        try {
            SelectQuery sql=null;
            String[] levelInfoId =new String[]{"LEVELINFOID"};
            if(purchaseRequestId!=null)
            {
            // The query starts from PRLevelInfo only when a request id is given, and the request
            // criterion is built under the same condition.
            sql = new SelectQueryImpl(Table.getTable("PRLevelInfo"));
             Join levelInfo = new Join("PRLevelInfo","LevelInfo",levelInfoId,levelInfoId,1);
            sql.addJoin(levelInfo);
            }
            // The second join needs the query built above. Every criterion below is added with
            // and() onto the request criterion.
            Join approvalDetails = new Join("LevelInfo","PurchaseApprovalDetails",levelInfoId,levelInfoId,1);
            sql.addJoin(approvalDetails);
            Criteria crit=null;
            if(purchaseRequestId!=null)crit = new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), purchaseRequestId, 0);
            crit=crit.and(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevel, 0);
            crit=crit.and(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), approverId, 0);
            sql.setCriteria(crit);
            // Only approval-detail columns are selected, so the DataObject returned holds just
            // those rows.
            sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
            DataObject dObject = this.repository.getDataObject(sql);
            if(dObject.containsTable("PurchaseApprovalDetails"))
            {
            // Only the first matching row is changed. With the three criteria that is the
            // approver's single entry at that level.
            Row approvalRow = dObject.getFirstRow("PurchaseApprovalDetails");
            approvalRow.set("APPROVAL_STATUS" ,approverStatus);
            approvalRow.set("APPROVAL_DATE",modificationDate);
            approvalRow.set("DESCRIPTION",reasonForStatusChange);
            dObject.addRow(approvalRow);
            this.repository.update(dObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes requests off a purchase order and shrinks the order to match. Both ModifyPR and
     * ModifyPurchaseOrder are needed, and the order must be Open or Pending Approval. Each
     * requested item lowers the quantity of the order item with the same name, and items that drop
     * to zero or below are deleted. After that come the association removal and a cost
     * recalculation.
     */
    public DataTransferObject removePurchaseRequestsFromPO(Long purchaseOrderId, Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            // Without both roles nothing is read or written. The DTO just gets
            // AUTHORIZATION_FAILURE and the no-permission message.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                PurchaseRepository purchaseRepository = new PurchaseRepository();
                String poStatus = purchaseRepository.getPOStatus(purchaseOrderId);
                // Any other order status is refused with a plain Exception, which the catch-all
                // reports as GENERAL_FAILURE before anything is changed.
                if (!"Open".equals(poStatus) && !"Pending Approval".equals(poStatus)) {
                    throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.prremoval.error")));
                }
                DataObject dObject = purchaseRepository.getProducts(requestIds, true);
                if (dObject.containsTable("requested_items")) {
                    //Removing the produts from the PO
                    DataObject productDO = purchaseRepository.getPOProducts(purchaseOrderId);
                    // Counted before any deletion, so it can be compared with the number of rows
                    // this loop deletes.
                    int totalPOProducts = productDO.size("PurchaseOrderItem");
                    Row rowObj = null, searchedRow = null;
                    Criteria criteria = null;
                    int removeProductCount = 0;
                    Iterator it = dObject.getRows("requested_items");
                    while (it.hasNext()) {
                        rowObj = (Row) it.next();
                        // Items are matched by exact ITEMNAME within this order. A requested item
                        // with no such order line is ignored.
                        criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), (String) rowObj.get("ITEMNAME"), 0);
                        criteria = criteria.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);
                        searchedRow = productDO.getRow("PurchaseOrderItem", criteria);
                        if (searchedRow != null) {
                            // For example, an order line of 5.0 with a requested 2.0 keeps 3.0. A
                            // requested 5.0 or more deletes the line and counts one removal.
                            Double remainingQuantity = (Double) searchedRow.get("QUANTITYORDERED") - (Double) rowObj.get("QUANTITY");
                            if (remainingQuantity > 0) {
                                searchedRow.set("QUANTITYORDERED", remainingQuantity);
                                productDO.updateRow(searchedRow);
                            } else {
                                productDO.deleteRow(searchedRow);
                                removeProductCount++;
                            }
                        }
                    }
                    // Refuses a removal that would delete every line of the order. Since it throws
                    // before the update, the order is left as it was.
                    if (totalPOProducts == removeProductCount) {
                        throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.removeprs.error.message")));
                    }
                    // Item changes are saved before the association is removed.
                    // removePurchaseRequest then runs its own repository transaction, and
                    // updatePOCostDetails reads the saved lines to recompute totals.
                    this.repository.update(productDO);
                    removePurchaseRequest(purchaseOrderId, requestIds, this.repository.getPOCustomID(purchaseOrderId));//NO I18N
                    updatePOCostDetails(purchaseOrderId);
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            // A database failure is reported with the unable-to-associate-to-PO message for
            // removals too.
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Detaches service requests from one purchase request. A closed request refuses. Otherwise the
     * user needs ModifyPR and ModifyRequests, and canAssociateSRToPR must accept the service
     * requests. The link rows are then deleted without notification, and a DETACH_PR event goes on
     * each service request and a DETACH event on the request.
     */
    public DataTransferObject dissociateSRsFromPR(Long requestId, Long[] serviceRequestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            // getPurchaseRequestStatus takes an array and returns the statuses. Any "Closed" among
            // them throws, and the catch-all reports it as GENERAL_FAILURE.
            if(Arrays.asList(new PurchaseRequestRepository().getPurchaseRequestStatus(new Long[]{requestId})).contains("Closed"))throw(new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.servicerequest.deassociate.failure.message")));
            new PurchaseRepository();
            // All three conditions share one else branch, so a refusal from canAssociateSRToPR is
            // reported as a missing permission too.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && new PurchaseRequestRepository().canAssociateSRToPR(serviceRequestIds)) {
                Criteria criteria = new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), requestId, 0);
                // One criterion removes the links between this request and all the given service
                // requests; comparator 8 is used with the id array.
                criteria = criteria.and(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestIds, 8);
                this.repository.deleteWithoutNotify(criteria);
                // History is written per service request after the delete, once on the service
                // request and once on the purchase request. Two ids produce four events.
                for (Long serviceRequestId : serviceRequestIds) {
                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);//No I18N
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", serviceRequestId);//No I18N
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Mirror of dissociateSRsFromPR for one service request and several purchase requests. If any
     * of the requests is closed, the whole batch is refused, and the history events are written
     * once per request.
     */
    public DataTransferObject dissociatePurchaseRequestsFromSR(Long serviceRequestId, Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
          if(Arrays.asList(new PurchaseRequestRepository().getPurchaseRequestStatus(requestIds)).contains("Closed"))throw(new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.servicerequest.deassociate.failure.message")));
            new PurchaseRepository();
            // Here canAssociateSRToPR is asked about the single service request, wrapped in an
            // array.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && new PurchaseRequestRepository().canAssociateSRToPR(new Long[]{serviceRequestId})) {
                Criteria criteria = new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), requestIds, 8);
                criteria = criteria.and(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestId, 0);
                this.repository.deleteWithoutNotify(criteria);
                for (Long requestId : requestIds) {
                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DETACH_PR", "PRID", String.valueOf(requestId), null);//No I18N
                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "DETACH", "SERVICEREQUESTID", serviceRequestId);//No I18N
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * True only when every requested id exists and passes the site filter. The rows found are
     * counted and compared with requestIds.length. With restricted access, a site the user is not
     * associated with returns false before any query.
     */
    private boolean isAllPRsFromSameSite(Long siteId, Long[] requestIds) throws Exception {
        Criteria siteCriteria = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));//No I18N
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));//No I18N
        // With no site given, no site filter is added here, so any existing request matches unless
        // the role rule below adds one.
        if (siteId != null) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                Vector associatedSites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
                if (associatedSites != null && associatedSites.size() > 0) {
                    if (!associatedSites.contains(siteId)) {
                        return false;
                    }
                }
            }
            siteCriteria = new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), siteId, 0);//No I18N
        }
        // Java reads this as (site given && SDAdmin) || "Resources not in any site". The second
        // role alone is enough to also accept requests without a site.
        if (siteId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            if (siteCriteria != null) {
                siteCriteria = siteCriteria.or(Column.getColumn("PurchaseRequest", "SITEID"), null, 0);//No I18N
            } else {
                siteCriteria = new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), null, 0);//No I18N
            }
        }
        // Comparator 8 is used with the id array to limit the query to the requested ids, combined
        // with the site filter when one was built.
        Criteria criteria = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestIds, 8);//No I18N
        if (siteCriteria != null) {
            criteria = criteria.and(siteCriteria);
        }
        query.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("PurchaseRequest")) {//No I18N
            // For ids {4, 5, 6} where only 4 and 6 are at the site, 2 rows come back, 2 ≠ 3, and
            // the answer is false. A repeated id also fails, since the database returns it only
            // once.
            return dObject.size("PurchaseRequest") == requestIds.length;
        }
        return false;
    }

    /**
     * Same counting test for service requests. The row count must equal serviceRequestIds.length.
     * The site criteria come from the purchase request's site, the user's sites under restricted
     * access, and the "Resources not in any site" role, and the id list is and-ed on last.
     */
    private boolean isAllSRsFromSameSite(Long purchaseRequestSiteId, Long[] serviceRequestIds) throws Exception {
        Criteria criteria = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));//No I18N
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));//No I18N
        if (purchaseRequestSiteId != null) {
            criteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), purchaseRequestSiteId, 0);//No I18N
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Vector associatedSites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
            if (associatedSites != null && associatedSites.size() > 0) {
                // When the user has associated sites, this assignment replaces the criterion built
                // above with one over all of those sites.
                criteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), associatedSites.toArray(), 8);
            }
            // The role also admits service requests that have no site.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                if (criteria != null) {
                    criteria = criteria.or(Column.getColumn("WorkOrder", "SITEID"), null, 0);//No I18N
                } else {
                    criteria = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);//No I18N
                }
            }
        }
        if (criteria != null) {
            criteria = criteria.and(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, 8);//No I18N
        } else {
            criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, 8);//No I18N
        }
        query.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        if (dObject.containsTable("WorkOrder")) {//No I18N
            return dObject.size("WorkOrder") == serviceRequestIds.length;
        }
        return false;
    }

    /**
     * Links service requests to one purchase request. The checks run in order: roles, same site
     * (isAllSRsFromSameSite), canAssociateSRToPR, canAssociatePRToSR. Ids already linked are then
     * dropped, the rest are inserted as WOToPurchaseRequests rows, and events are written on both
     * sides. Each refusal throws a localized Exception, reported as GENERAL_FAILURE.
     */
    public DataTransferObject associateServiceRequestsToPR(Long requestId, Long[] serviceRequestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
                // This local variable hides the field. The link rows below are added through this
                // fresh repository, outside the field's transaction calls.
                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                    Long purchaseRequestSiteId = repository.getPurchaseRequestSiteId(requestId);
                    if (isAllSRsFromSameSite(purchaseRequestSiteId, serviceRequestIds)) {
                        if (repository.canAssociateSRToPR(serviceRequestIds)) {
                            if (repository.canAssociatePRToSR(new Long[]{requestId})) {
                                //Check if the same SR is already associated with the same PR
                                QueryGenerator queryObj=new QueryGenerator("purchaseRequest", "purchase_orders"); //No I18N
                                // The purchaseRequest query module is asked for the
                                // service-request ids already linked to this request.
                                queryObj.addFields(new String[]{"po_service_request_id"}); //No I18N
                                queryObj.addCriteria(new Compare("request_id", requestId, 0)); //No I18N
                                DataObject dObj = new DOManager().getDataObject(queryObj);
                                if (dObj.containsTable("po_service_request")) {
                                // Arrays.asList is copied into an ArrayList because the fixed-size
                                // list it returns cannot remove elements. The (Long) cast makes
                                // remove(Object) drop the value instead of treating it as an
                                // index.
                                List<Long> sr_List=new ArrayList<Long>(Arrays.asList(serviceRequestIds));
                                Iterator it=dObj.getRows("po_service_request");
                                 while(it.hasNext()){
                                   // For example, {10, 11, 12} with 11 already linked leaves {10,
                                   // 12}.
                                   sr_List.remove((Long)((Row)it.next()).get("WORKORDERID"));
                                 }
                                 
                                serviceRequestIds=sr_List.toArray(new Long[0]);
                                                                // If every given id was already linked, the call
                                                                // fails with a warning instead of succeeding with
                                                                // nothing to add.
                                                                if(serviceRequestIds.length==0) throw(new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.invalid.servicerequestassociation.purchaserequest.message.warn")));
}

                                new PurchaseRepository();
                                DataObject dObject = repository.createNewEmptyDataObject();
                                for (Long serviceRequestId : serviceRequestIds) {
                                    Row rowObj = new Row("WOToPurchaseRequests");
                                    rowObj.set("REQUESTID", requestId);
                                    rowObj.set("WORKORDERID", serviceRequestId);
                                    dObject.addRow(rowObj);
                                }
                                // The links are added without notification. The history calls
                                // below make the change visible on both records.
                                repository.addWithoutNotify(dObject);
                                // Each new link writes ASSOCIATE_PR on the service request and a
                                // "C" event on the purchase request.
                                for (Long serviceRequestId : serviceRequestIds) {
                                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "ASSOCIATE_PR", "PRID", String.valueOf(requestId), null);//No I18N
                                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "C", "SERVICEREQUESTID", serviceRequestId);//No I18N
                                }
                                dto.statusCode = PRConstants.SUCCESS;
                                dto.message = "success";
                            } else {
                                throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associatesr.to.pr")));
                            }
                        } else {
                            throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr")));
                        }
                    } else {
                        throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.different.site.srs.to.pr", new String[]{ServiceDeskUtil.getInstance().getSiteName(purchaseRequestSiteId)})));
                    }
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.sr.to.pr");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Mirror of associateServiceRequestsToPR: one service request gains several purchase requests.
     * The sites of the purchase requests are checked with isAllPRsFromSameSite against the service
     * request's site, and purchase requests already linked are dropped before the insert.
     */
    public DataTransferObject associatePurchaseRequestsToSR(Long serviceRequestId, Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
                PurchaseRequestRepository repository = new PurchaseRequestRepository();
                    Long serviceRequestSiteId = repository.getServiceRequestSiteId(serviceRequestId);
                    // The refusal message below carries the service request's site name.
                    if (isAllPRsFromSameSite(serviceRequestSiteId, requestIds)) {
                        if (repository.canAssociateSRToPR(new Long[]{serviceRequestId})) {
                            if (repository.canAssociatePRToSR(requestIds)) {
                                //Check if the same SR is already associated with the same PR
                                QueryGenerator queryObj=new QueryGenerator("purchaseRequest", "purchase_orders"); //No I18N
                                // Requests already linked to this service request are fetched, so
                                // that the filtering step below can drop them.
                                queryObj.addFields(new String[]{"po_request_id"}); //No I18N
                                queryObj.addCriteria(new Compare("po_service_request_id", serviceRequestId, 0)); //No I18N
                                DataObject dObj = new DOManager().getDataObject(queryObj);
                                // Rows come back under the "purchase_orders" alias, and REQUESTID
                                // is read from them.
                                if (dObj.containsTable("purchase_orders")) {
                                // Copied into an ArrayList so removal works. remove(Object) drops
                                // matching ids, for example {3, 4} with 4 linked leaves {3}.
                                List<Long> pr_List=new ArrayList<Long>(Arrays.asList(requestIds));
                                Iterator it=dObj.getRows("purchase_orders");
                                 while(it.hasNext()){
                                   pr_List.remove((Long)((Row)it.next()).get("REQUESTID"));
                                 }
                                 
                                requestIds=pr_List.toArray(new Long[0]);
                                                                if(requestIds.length==0) throw(new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.invalid.requestassociation.purchaseorder.message.warn")));
}

                                new PurchaseRepository();
                                DataObject dObject = repository.createNewEmptyDataObject();
                                for (Long requestId : requestIds) {
                                    Row rowObj = new Row("WOToPurchaseRequests");
                                    rowObj.set("REQUESTID", requestId);
                                    rowObj.set("WORKORDERID", serviceRequestId);
                                    dObject.addRow(rowObj);
                                }
                                // Written through the local repository, without notification. The
                                // loop that follows adds the history events.
                                repository.addWithoutNotify(dObject);
                                for (Long requestId : requestIds) {
                                    WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "ASSOCIATE_PR", "PRID", String.valueOf(requestId), null);//No I18N
                                    WOToPOCommonUtil.getInstance().addEventToPRHistory(requestId, "C", "SERVICEREQUESTID", serviceRequestId);//No I18N
                                }
                                dto.statusCode = PRConstants.SUCCESS;
                                dto.message = "success";
                            } else {
                                throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associatesr.to.pr")));
                            }
                        } else {
                            throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.createpr.to.sr")));
                        }
                    } else {
                        throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.different.site.prs.to.sr", new String[]{ServiceDeskUtil.getInstance().getSiteName(serviceRequestSiteId)})));
                    }
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.pr.to.sr");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Adds requests' items to an existing purchase order. Both roles are needed, and canCreatePO
     * must accept the requests. Matching order lines, by exact ITEMNAME, grow by the requested
     * quantity. Other items become new lines with the next serial number, a category, the quantity
     * and the estimated cost as price. The update, the association and the cost recalculation then
     * share one transaction.
     */
    public DataTransferObject associatePurchaseRequestsToPO(Long purchaseOrderId, Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                // A refusal here is GENERAL_FAILURE with the cannot-associate message. The
                // requests are then neither linked nor added.
                if (this.repository.canCreatePO(requestIds)) {
                    PurchaseRepository purchaseRepository = new PurchaseRepository();
                    DataObject dObject = purchaseRepository.getProducts(requestIds, true);
                    if (dObject.containsTable("requested_items")) {
                        // The order's lines are loaded once and changed in memory. Each new line
                        // is added to this same DataObject, so later items see it.
                        DataObject productDO = purchaseRepository.getPOProducts(purchaseOrderId);
                        purchaseRepository.getPOVendor(purchaseOrderId);
                        Row rowObj = null, searchedRow = null;
                        Criteria criteria = null;
                        // The transaction starts before the loop and covers the item update, the
                        // association rows and the cost update.
                        this.repository.beginTransaction();
                        Iterator it = dObject.getRows("requested_items");
                        while (it.hasNext()) {
                            rowObj = (Row) it.next();
                            criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"), (String) rowObj.get("ITEMNAME"), 0);
                            criteria = criteria.and(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);
                            searchedRow = productDO.getRow("PurchaseOrderItem", criteria);
                            if (searchedRow != null) {
                                // Quantities are parsed from their string form, so any numeric
                                // type adds up. For example, 2.0 ordered and 3 requested give 5.0.
                                searchedRow.set("QUANTITYORDERED", Double.parseDouble(searchedRow.get("QUANTITYORDERED").toString()) + Double.parseDouble(rowObj.get("QUANTITY").toString()));
                                productDO.updateRow(searchedRow);
                            } else {
                                // Rows are sorted again on every new item, with the ascending flag
                                // false, so the first SERIALNO read is the highest, including
                                // lines added earlier in this loop. For example, serials 1, 2 and
                                // 3 give the next item 4, and the item after that 5.
                                productDO.sortRows("PurchaseOrderItem", new SortColumn[]{new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"), false)});
                                Long serialNumber = (Long) productDO.getFirstValue("PurchaseOrderItem", "SERIALNO");
                                searchedRow = new Row("PurchaseOrderItem");
                                searchedRow.set("PURCHASEORDERID", purchaseOrderId);
                                searchedRow.set("SERIALNO", serialNumber + 1);
                                searchedRow.set("ITEMNAME", (String) rowObj.get("ITEMNAME"));
                                // The category follows the requested item: Assets when it has a
                                // component id, Services when it has a service id, and Others
                                // otherwise.
                                if (rowObj.get("COMPONENTID") != null) {
                                    searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Assets"));
                                    searchedRow.set("COMPONENTID", (Long) rowObj.get("COMPONENTID"));
                                } else if (rowObj.get("SERVICEINFOID") != null) {
                                    searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Services"));
                                    searchedRow.set("SERVICEINFOID", (Long) rowObj.get("SERVICEINFOID"));
                                } else {
                                    searchedRow.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Others"));
                                }
                                searchedRow.set("DESCRIPTION", "");
                                searchedRow.set("QUANTITYORDERED", rowObj.get("QUANTITY"));
                                // The requested item's estimated cost becomes the new line's unit
                                // price.
                                searchedRow.set("PRICE", rowObj.get("ESTIMATED_COST"));
                                productDO.addRow(searchedRow);
                            }
                        }

                        this.repository.update(productDO);
                        // false marks this as an existing order, so associatePurchaseRequest also
                        // writes PO history rows.
                        associatePurchaseRequest(purchaseOrderId, requestIds, this.repository.getPOCustomID(purchaseOrderId),false);//NO I18N
                        // Totals are recomputed from the saved lines. This is skipped when the
                        // user lacks either role, since updatePOCostDetails checks them itself.
                        updatePOCostDetails(purchaseOrderId);
                        this.repository.commitTransaction();
                    }
                    // Reported when the requests have no items too. In that case the order and the
                    // links are left unchanged.
                    dto.statusCode = PRConstants.SUCCESS;
                    dto.message = "success";
                } else {
                    dto.statusCode = PRConstants.GENERAL_FAILURE;
                    dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.cannot.associate.to.po");
                }
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            this.repository.rollbackTransaction();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.requests.unable.to.associate.to.po");
        } catch (Exception exp) {
            exp.printStackTrace();
            this.repository.rollbackTransaction();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Clears a quote's attachments by sending an empty list under "quotes" through
     * updatePurchaseQuote. That path is refused once a purchase order exists for the quote.
     */
    public DataTransferObject deleteQuoteFileAttachments(Long quoteId) throws Exception {
        JSONObject inputjson = new JSONObject();
        JSONObject attachments = new JSONObject();
        attachments.put("attachments", new ArrayList());
        inputjson.put("quotes", attachments);
        return updatePurchaseQuote(quoteId, inputjson);
    }

    /**
     * Clears a request's attachments by sending an empty list through updatePurchaseRequest, so
     * every update rule applies, including the UDF step, which reads "purchaserequests".
     */
    public DataTransferObject deleteFileAttachments(Long requestId) throws Exception {
        JSONObject inputjson = new JSONObject();
        JSONObject attachments = new JSONObject();
        attachments.put("attachments", new ArrayList());
        inputjson.put("purchaserequests", attachments);
        return updatePurchaseRequest(requestId, inputjson);
    }

    /**
     * Deletes purchase requests in bulk. The DeletePR role and the feature must be on, and with
     * restricted access every request's site must be permitted. The links to service requests are
     * read first. After APIUtil reports success, recent items and dynamic notifications are
     * removed and DELETE_PR is written on each service request that was linked.
     */
    public DataTransferObject deletePR(Long[] requestIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeletePR") || !ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }

            // The first forbidden request stops the whole batch, and the message names its site or
            // the not-in-any-site label.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                for (Long requestId : requestIds) {
                    Long siteId = this.repository.getPurchaseRequestSiteId(requestId);
                    if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        dto.statusCode = PRConstants.NO_SITE_PERMISSION;
                        if (siteId != null) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                            if (siteName == null) {
                                siteName = siteId.toString();
                            }
                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletepr") + " '" + siteName + "'", PRConstants.NO_SITE_PERMISSION);
                        } else {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletepr") + " '" + bnd.getString("sdp.iphone.site.notInAnySite") + "'", PRConstants.NO_SITE_PERMISSION);
                        }
                    }
                }
            }
            // Links are captured before the delete so that the events below can still name each
            // service request afterwards.
            Map prToSRMap = new HashMap();
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                for (Long requestId : requestIds) {
                    Long[] serviceRequestIds = this.repository.getAssociatedServiceRequests(requestId);
                    prToSRMap.put(requestId, serviceRequestIds);
                }
            }
            // The DTO returned by APIUtil replaces the local one. Its statusCode decides which
            // clean-up runs.
            dto = new APIUtil().delete("purchaserequests", requestIds);
            if (dto.statusCode == PRConstants.SUCCESS) {
                ServiceDeskUtil.getInstance().deleteRecentItems("PurchaseRequest", requestIds);
                // Dynamic notifications are matched by the module name "Purchase-Request" together
                // with the deleted ids.
                Criteria criteria = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "Purchase-Request", 0);
                criteria = criteria.and(Column.getColumn("DynamicNotifications", "MODULEID"), requestIds, 8);
                this.repository.delete(criteria);
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    for (Long requestId : requestIds) {
                        Long[] serviceRequestIds = (Long[]) prToSRMap.get(requestId);
                        for (Long serviceRequestId : serviceRequestIds) {
                            WOToPOCommonUtil.getInstance().addEventToWOHistory(serviceRequestId, null, "DELETE_PR", "PRID", String.valueOf(requestId), null);//No I18N
                        }
                    }
                }
            } else if (dto.statusCode == PRConstants.DATABASE_FAILURE) {
                // A database failure keeps APIUtil's status but gets the localized delete-error
                // message.
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.delete.error.message");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            // A DataAccessException thrown in this method is reported with the
            // purchase-order-already-created warning.
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.po.already.created.warn");
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Adds missing catalogue entries for requested items, then renames the requested items to the
     * names they now match. Maps run from name to type id for productDetails and serviceDetails.
     * Products need SDAdmin or AddingNewProduct, services SDAdmin or AddingNewVendorService. Item
     * names are updated only when neither non-empty map was refused. Any failure gets one generic
     * localized message.
     */
    public DataTransferObject addProducts(Map productDetails, Map manufacturerDetails, Map modifiedProductDetails, Map requestDetails, Map categoryDetails, Map serviceDetails) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        Boolean isProductUpdate = false;
        Boolean isServiceUpdate = false;
        try {
            // Both id maps stay empty when their section is skipped. updateRequestedItemNames then
            // finds no ids for those names.
            Map<String, Long> productIds = new LinkedHashMap<>();
            if (!productDetails.isEmpty()) {
                List<Long> productTypeIds = new ArrayList<>();
                List<String> productNames = new ArrayList<>();
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewProduct")) {
                    String productName = null;
                    Iterator it = productDetails.keySet().iterator();
                    while (it.hasNext()) {
                        productName = (String) it.next();
                        productTypeIds.add((Long) productDetails.get(productName));
                        productNames.add(productName);
                    }

                    // Existing product ids are fetched first. The helpers below add new names to
                    // this map, so it ends up holding every product name.
                    productIds = this.repository.getProductIds(productNames);
                    // Product types that are software types need software catalogue rows as well
                    // as product rows.
                    List<Long> softwareTypeIds = this.repository.getSoftwareTypeIds(productTypeIds);
                    List<String> softwareProductNames = null;
                    if (softwareTypeIds != null && softwareTypeIds.size() > 0) {
                        Long productTypeId = null;
                        softwareProductNames = new ArrayList<>(softwareTypeIds.size());
                        it = productDetails.keySet().iterator();
                        while (it.hasNext()) {
                            productName = (String) it.next();
                            productTypeId = (Long) productDetails.get(productName);
                            if (softwareTypeIds.contains(productTypeId)) {
                                softwareProductNames.add(productName);
                            }
                        }

                        // Software names not yet in the software catalogue are created first with
                        // createNewSoftware, then linked as products.
                        List<String> softwareNames = this.repository.getSoftwareNotInRepository(softwareProductNames);
                        if (softwareNames.size() > 0) {
                            Map<String, Long> softwareDetails = createNewSoftware(softwareNames, manufacturerDetails);
                            addSoftwareProducts(productIds, softwareDetails, productDetails);
                        }

                        // After this loop, softwareNames holds the software product names that
                        // were already in the catalogue. For example, names [A, B, C] where only B
                        // was missing gives: remove B, add A, add C, leaving [A, C].
                        for (String softwareName : softwareProductNames) {
                            if (softwareNames.contains(softwareName)) {
                                softwareNames.remove(softwareName);
                            } else {
                                softwareNames.add(softwareName);
                            }
                        }

                        // Software already in the catalogue is looked up by name and linked to
                        // products where a link is missing.
                        if (softwareNames.size() > 0) {
                            Map<String, Long> softwareDetails = this.repository.getSoftwareIds(softwareNames);
                            addSoftwareProducts(productIds, softwareDetails, productDetails);
                        }
                    }

                    // Names that are still missing after the software steps become plain products.
                    // Software names handled above are already in productIds, so they are skipped.
                    addOtherProducts(productDetails, productIds);
                    isProductUpdate = true;
                }
            }
            Map<String, Long> serviceIds = new LinkedHashMap<>();
            // Service ids are read for the names, then addNewServices inserts the missing ones and
            // adds their new ids to the map.
            if (!serviceDetails.isEmpty() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewVendorService"))) {
                String serviceName = null;
                List<Long> serviceTypeIds = new ArrayList<>();
                List<String> serviceNames = new ArrayList<>();
                Iterator it = serviceDetails.keySet().iterator();
                while (it.hasNext()) {
                    serviceName = (String) it.next();
                    serviceTypeIds.add((Long) serviceDetails.get(serviceName));
                    serviceNames.add(serviceName);
                }
                serviceIds = VendorServicesUtil.getInstance().getServiceIds(serviceNames);
                addNewServices(serviceDetails, serviceIds);
                isServiceUpdate = true;
            }
            // When both maps were non-empty and both were refused, one combined message is given.
            // Otherwise the refused one gets its own message. Only when nothing was refused are
            // the item names updated.
            if (!productDetails.isEmpty() && !isProductUpdate && !serviceDetails.isEmpty() && !isServiceUpdate) {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewproductsandservices");
            } else if (!productDetails.isEmpty() && !isProductUpdate) {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewproducts");
            } else if (!serviceDetails.isEmpty() && !isServiceUpdate) {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewservices");
            } else {
                updateRequestedItemNames(requestDetails, modifiedProductDetails, productIds, categoryDetails, serviceIds);
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            // The localized message hides the database error text. Only the status separates
            // database failures from others.
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.request.unknownitemadd.commonerrormeesage");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.request.unknownitemadd.commonerrormeesage");
        }
        return dto;
    }

    /**
     * Renames requested items after the catalogue changed. Each key of modifiedProductDetails is
     * the new name, and its value is the item name now stored. For example, key "Laptop X" with
     * value "laptop", on request 42, renames request 42's "laptop" items. Catalogue ids and the
     * category are set in the same update.
     */
    private void updateRequestedItemNames(Map requestDetails, Map modifiedProductDetails, Map productIds, Map categoryDetails, Map serviceIds) throws Exception {
        String modifiedProduct = null;
        
        Iterator it = modifiedProductDetails.keySet().iterator();
        while (it.hasNext()) {
            modifiedProduct = (String) it.next();
            UpdateQuery query = new UpdateQueryImpl("PRRequestedItems");//No I18N
            query.setUpdateColumn("ITEMNAME", modifiedProduct);//No I18N
            // categoryDetails gives the category for the new name. Its category name decides which
            // catalogue id column is filled.
            Long itemCategoryID=(Long)categoryDetails.get(modifiedProduct);
       if("Assets".equals(new POUtil().getPurchaseCategory(itemCategoryID)))
                {
        query.setUpdateColumn("COMPONENTID", productIds.get(modifiedProduct));//No I18N
        // The component type is looked up from the product id just resolved for the new name.
        query.setUpdateColumn("COMPONENTTYPEID", AssetUtil.getInstance().getComponentTypeId((Long) productIds.get(modifiedProduct)));//No I18N
            } else if("Services".equals(new POUtil().getPurchaseCategory(itemCategoryID))) {
        query.setUpdateColumn("SERVICEINFOID", serviceIds.get(modifiedProduct));//No I18N
            }
        // CATEGORYID is set for every category, including ones that get no catalogue id.
        query.setUpdateColumn("CATEGORYID", itemCategoryID);//No I18N
        // The request detail is either one Long id or a List of ids. A list switches the criterion
        // to the array comparator 8.
        Object tempData = requestDetails.get(modifiedProduct);
            Criteria criteria = null;
            if (tempData instanceof List) {
                criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), ((List) tempData).toArray(), 8);//No I18N
            } else {
                criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), (Long) requestDetails.get(modifiedProduct), 0);//No I18N
            }
        // Only items still carrying the old name are changed, so other items on the same requests
        // are left alone.
        criteria = criteria.and(Column.getColumn("PRRequestedItems", "ITEMNAME"), (String) modifiedProductDetails.get(modifiedProduct), 0);//No I18N
        query.setCriteria(criteria);
        // Each rename is its own UpdateQuery, run through the repository one by one. Renames done
        // before a failure stay done.
        this.repository.update(query);
        }
    }

    /**
     * Inserts ComponentDefinition rows for product names with no id yet, then writes the generated
     * ids back into the caller's productIds map. In the IT help desk setup, new Workstation or
     * Server products also get a computer-group row.
     */
    private void addOtherProducts(Map<String, Long> productDetails, Map<String, Long> productIds) throws Exception {
        String productName = null;
        Long productTypeId = null;
        DataObject dObject = this.repository.createNewEmptyDataObject();

        // A case-insensitive copy, so that a name differing from an existing product only in
        // letter case counts as existing and is not inserted again.
        Map tempProductIds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (String itemName : productIds.keySet()) {
            tempProductIds.put(itemName, productIds.get(itemName));
        }

        Iterator it = productDetails.keySet().iterator();
        while (it.hasNext()) {
            productName = (String) it.next();
            // For example, with "Laptop" known, "laptop" is skipped and "Mouse" becomes a new row
            // with its type id.
            if (!tempProductIds.containsKey(productName)) {
                productTypeId = productDetails.get(productName);
                Row rowObj = new Row("ComponentDefinition");
                rowObj.set("COMPONENTNAME", productName);
                rowObj.set("COMPONENTTYPEID", productTypeId);
                dObject.addRow(rowObj);
            }
        }
        // Nothing is inserted when every name already exists. The containsTable check avoids an
        // empty add.
        if (dObject.containsTable("ComponentDefinition")) {
            dObject = this.repository.add(dObject);
            Row row = null;
            Iterator it1 = dObject.getRows("ComponentDefinition");
            while (it1.hasNext()) {
                row = (Row) it1.next();
                // The ids come from the DataObject returned by add, so the caller receives the
                // database-generated component ids.
                productIds.put((String) row.get("COMPONENTNAME"), (Long) row.get("COMPONENTID"));
                if(MDHSettings.getInstance().isITHelpdesk()){
                Long proId = (Long) row.get("COMPONENTID");
                Long productTypId = (Long) row.get("COMPONENTTYPEID");
                Long wsComponentId  = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
                Long serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
                // Only products whose type equals the Workstation or Server component type get the
                // Desktop computer group.
                if(productTypId != null && (productTypId.equals(wsComponentId) || productTypId.equals(serverComponentId))){
                        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
                        Row rowC = new Row("ComponentDefinitionComputer");
                        rowC.set("COMPONENTID", proId);
                        // Each computer-group row is added at once with DataAccessUtil, outside
                        // the repository's transaction calls.
                        rowC.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
                        dob.addRow(rowC);
                        DataAccessUtil.getInstance().add(dob);
                    } 
                }
            }
        }
    }

    /**
     * Inserts ServiceInfo rows for service names with no id yet, with their type id, and adds the
     * generated ids to the caller's serviceIds map. Unlike products, names are compared with exact
     * case.
     */
    private void addNewServices(Map<String, Long> serviceDetails, Map<String, Long> serviceIds) throws Exception {
        String serviceName = null;
        Long serviceTypeId = null;
        DataObject dObject = this.repository.createNewEmptyDataObject();
        Iterator it = serviceDetails.keySet().iterator();
        while (it.hasNext()) {
            serviceName = (String) it.next();
            // Existing names, exact case only, are skipped. "Backup" and "backup" are treated as
            // two services.
            if (!serviceIds.containsKey(serviceName)) {
                serviceTypeId = serviceDetails.get(serviceName);
                Row rowObj = new Row("ServiceInfo");
                rowObj.set("SERVICENAME", serviceName);
                rowObj.set("VENDORSERVICESTYPEID", serviceTypeId);
                dObject.addRow(rowObj);
            }
        }
        // Only the rows just inserted are read back, so existing entries in serviceIds are left
        // untouched.
        if (dObject.containsTable("ServiceInfo")) {
            dObject = this.repository.add(dObject);
            Row row = null;
            Iterator it1 = dObject.getRows("ServiceInfo");
            while (it1.hasNext()) {
                row = (Row) it1.next();
                serviceIds.put((String) row.get("SERVICENAME"), (Long) row.get("SERVICEINFOID"));
            }
        }
    }

    /**
     * Links software catalogue entries to products. A software name with no product gets a new
     * ComponentDefinition row plus a ComponentDefinitionSoftware link row. An existing product
     * gets a link only when that software has none yet. Component ids are then read from the link
     * rows and put into productIds.
     */
    private void addSoftwareProducts(Map<String, Long> productIds, Map<String, Long> softwareDetails, Map<String, Long> productDetails) throws Exception {
        String softwareName = null;
        DataObject dObject = this.repository.createNewEmptyDataObject();
        Iterator it = softwareDetails.keySet().iterator();
        while (it.hasNext()) {
            softwareName = (String) it.next();
            // For example, new software "Editor" with id 31 and no product yields one product row
            // and one link row pointing at it.
            if (!productIds.containsKey(softwareName)) {
                Row rowObj = new Row("ComponentDefinition");
                rowObj.set("COMPONENTNAME", softwareName);
                rowObj.set("COMPONENTTYPEID", productDetails.get(softwareName));
                dObject.addRow(rowObj);

                Row swObj = new Row("ComponentDefinitionSoftware");
                // The component id is taken from the new row as it stands before add, so the link
                // row carries the value the new row holds at this point.
                swObj.set("COMPONENTID", rowObj.get("COMPONENTID"));
                swObj.set("SOFTWAREID", softwareDetails.get(softwareName));
                dObject.addRow(swObj);
            } else {
                // An existing product is only linked when no link row exists for this software id.
                // An existing link is never duplicated.
                DataObject dObj = DataAccessUtil.getInstance().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareDetails.get(softwareName), 0));
                if (!dObj.containsTable("ComponentDefinitionSoftware")) {
                    Row swObj = new Row("ComponentDefinitionSoftware");
                    swObj.set("COMPONENTID", productIds.get(softwareName));
                    swObj.set("SOFTWAREID", softwareDetails.get(softwareName));
                    dObject.addRow(swObj);
                }
            }
        }
        // Saved only when there is at least one row to add.
        if (dObject.size("ComponentDefinition") > 0 || dObject.size("ComponentDefinitionSoftware") > 0) {
            this.repository.add(dObject);
        }
        Long componentId = null;
        Row rowObj = null;
        Iterator it1 = softwareDetails.keySet().iterator();
        while (it1.hasNext()) {
            softwareName = (String) it1.next();
            // The ids are read from this method's own DataObject. Software whose link already
            // existed has no row here, so its productIds entry keeps the value it had.
            rowObj = dObject.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), (Long) softwareDetails.get(softwareName), 0));
            if (rowObj != null) {
                componentId = (Long) rowObj.get("COMPONENTID");
                productIds.put(softwareName, componentId);
            }
        }
    }

    /**
     * Inserts SoftwareList rows for the given names as managed software in the Others category,
     * with a fixed description and the manufacturer from manufacturerDetails. Returns a
     * name-to-SOFTWAREID map. It runs in its own transaction on the shared repository, and on any
     * failure it rolls back and rethrows.
     */
    private Map<String, Long> createNewSoftware(List<String> softwareNames, Map<String, Long> manufacturerDetails) throws Exception {
        Map<String, Long> softwareDetails = new LinkedHashMap<>();
        try {
            // This transaction is committed inside the method, so the software exists even if
            // addProducts fails at a later step.
            this.repository.beginTransaction();
            DataObject dObject = this.repository.createNewEmptyDataObject();
            String description = "Added by purchase request.";
            Long manufacturerId = null;
            for (String softwareName : softwareNames) {
                Row row = new Row("SoftwareList");
                row.set("SOFTWARENAME", softwareName);
                // The type comes from CommonAssetUtil's software-type map, under the key
                // "Managed".
                row.set("SOFTWARETYPEID", CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"));
                manufacturerId = manufacturerDetails.get(softwareName);
                // One name without a manufacturer aborts the whole batch before any row is added.
                if (manufacturerId == null) {
                    throw new Exception("Manufacturer not found for the software '" + softwareName + "'");
                } else {
                    row.set("SWMANUFACTURERID", manufacturerId);
                    row.set("DESCRIPTION", description);
                    row.set("SOFTWARECATEGORYID", CommonAssetUtil.getInstance().getSoftwareCategoryId("Others"));
                    dObject.addRow(row);
                }
            }
            // The returned DataObject carries the generated SOFTWAREIDs that the loop below
            // collects.
            dObject = this.repository.add(dObject);
            this.repository.commitTransaction();
            if (dObject.containsTable("SoftwareList")) {
                Row rowObj = null;
                Iterator it = dObject.getRows("SoftwareList");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    softwareDetails.put((String) rowObj.get("SOFTWARENAME"), (Long) rowObj.get("SOFTWAREID"));
                }
            }
            return softwareDetails;
        } catch (Exception exp) {
            exp.printStackTrace();
            // Rolls back the transaction opened above and rethrows, so addProducts reports the
            // failure.
            this.repository.rollbackTransaction();
            throw exp;
        }
    }

    /**
     * Links requests to a purchase order with PRPOAssociation rows and records the change. Both
     * roles are required. History rows are tagged with the order's custom id, and PO history is
     * written unless the order is new. The rows are saved, and then every linked request's
     * COMMENTS is set to the open-state tooltip key. Errors are printed and rethrown to the
     * caller.
     */
    public void associatePurchaseRequest(Long purchaseOrderId, Long[] purchaseRequestIds, String poCustomId,boolean assoicatePRFromNewPO) throws Exception {
        try {
            // A missing role throws at once with the already-created warning message, so nothing
            // is linked.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.po.already.created.warn")));
            }
            // The association rows and every history row go into this one DataObject and are saved
            // by a single add.
            DataObject dObject = this.repository.createNewEmptyDataObject();
            for (Long purchaseRequestId : purchaseRequestIds) {
                Row rowObj = new Row("PRPOAssociation");
                rowObj.set("PURCHASEORDERID", purchaseOrderId);
                rowObj.set("REQUESTID", purchaseRequestId);
                dObject.addRow(rowObj);
            }
            // updateHistory adds PRHistory rows to dObject for the new associations. Its return
            // value is not needed here.
            new PurchaseRepository().updateHistory(dObject);
            if(dObject.containsTable("PRHistoryDiff")){
            final Iterator it = dObject.getRows("PRHistoryDiff");//No I18N
            while (it.hasNext()) {
            final Row historyRow = (Row) it.next();
            // Each history diff row is tagged with the order's custom id, so the request history
            // can show which order it joined.
            historyRow.set("RELATIVECOLUMN", "POCUSTOMID");
            historyRow.set("RELATIVECOLUMN_VALUE", poCustomId);
            dObject.updateRow(historyRow);
            }
            }
            // A caller creating a new order passes true and gets no PO history. Existing orders
            // record the association here.
            if(!assoicatePRFromNewPO){
            addPOHistory(dObject,purchaseOrderId,purchaseRequestIds,true);
            }
            dObject = this.repository.add(dObject);
            //Update the comments to PR listview(Tooltip).
            final Criteria cri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), purchaseRequestIds, 8);//NO I18N
            // The tooltip update runs through ResourcesUtil after the add, as a separate bulk
            // update for all linked requests.
            final UpdateQuery updateQuery = new UpdateQueryImpl("PurchaseRequest");//NO I18N
            updateQuery.setCriteria(cri);
            updateQuery.setUpdateColumn("COMMENTS", "ae.purchase.listview.tooltip.open.case5");//NO I18N
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Adds one POHistory row and one POHistoryDiff row per request to dObject, without saving.
     * Associations record the id as CURRENT_VALUE with operation "C", and detachments record it as
     * PREV_VALUE with "D". The operation owner is the current user.
     */
    private void addPOHistory(DataObject dObject,Long purchaseOrderId,final Long[] requestIds, boolean isRequestAssociated) throws Exception{
        // The diff rows read HISTORYID from this row before anything is saved, so they refer to
        // the history row they are added with.
        Row pohistory = new Row("POHistory");//No I18N
            pohistory.set("PURCHASEORDERID", purchaseOrderId);//No I18N
            pohistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());//No I18N
            pohistory.set("OPERATIONTIME", System.currentTimeMillis());//No I18N
            // The comment text is a fixed English string, not a resource key.
            if(isRequestAssociated){
            pohistory.set("COMMENTS","purchase request associated");//No I18N
            }
            else{
            pohistory.set("COMMENTS","purchase request detached");//No I18N
            }
            dObject.addRow(pohistory);
            // For example, associating requests {8, 9} adds one history row and two diff rows,
            // each with COLUMNNAME "REQUESTID".
            for(Long requestId : requestIds){
            Row pohistorydiff=new Row("POHistoryDiff");//No I18N
            pohistorydiff.set("HISTORYID", pohistory.get("HISTORYID"));//No I18N
            pohistorydiff.set("COLUMNNAME","REQUESTID");//No I18N
            if(isRequestAssociated){
            pohistorydiff.set("CURRENT_VALUE",requestId);//No I18N
            }
            else{
            pohistorydiff.set("PREV_VALUE",requestId);//No I18N
            }
            if(isRequestAssociated){
            pohistorydiff.set("OPERATION","C");//No I18N
            }
            else{
            pohistorydiff.set("OPERATION","D");//No I18N
            }
            dObject.addRow(pohistorydiff);
            }
    }
    
    /**
     * Only SDAdmin may change it. It turns the PROpenNotification setting on or off, and
     * addPurchaseRequest checks that setting before sending the open notice.
     */
    public DataTransferObject enablePRCreationNotification(Boolean isPRCreationNotificationEnabled) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                NotificationFactory.getInstance().setNotificationStatus("PROpenNotification", isPRCreationNotificationEnabled);
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Adds technicians as recipients of the PROpenNotification notice; SDAdmin only. There are
     * three cases: the notice already has a recipient group with members, it has a group id but no
     * member rows, or it has no group at all. In the last case a mediator row is created and its
     * id is written back to the notice. Technicians without an email address are skipped.
     */
    public DataTransferObject enablePRNotificationForTechnicians(Long[] technicianIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                // The notice's NotificationContent row is read. If it is missing, nothing is
                // changed and the method returns NO_DATA_FOUND.
                Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "PROpenNotification", 0);
                DataObject dObject = this.repository.getDataObject("NotificationContent", crit);
                if (dObject.containsTable("NotificationContent")) {
                    Row notificationRow = dObject.getFirstRow("NotificationContent");
                    String mailId = null;
                    // A group id means recipients are kept in EscalateToN rows under that id.
                    if (notificationRow.get("ESCALATETOID") != null) {
                        DataObject notifyDO = this.repository.getDataObject("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), (Long) notificationRow.get("ESCALATETOID"), 0));
                        // Existing members are loaded first, and the new rows are added to the
                        // same DataObject, so update saves them alongside the existing ones.
                        if (notifyDO.containsTable("EscalateToN")) {
                            for (Long technicianId : technicianIds) {
                                mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
                                // A technician without an email address is not added, but the
                                // audit loop below still logs the id.
                                if (mailId != null) {
                                    Row escalateRow = new Row("EscalateToN");
                                    escalateRow.set("ESCALATETOID", notificationRow.get("ESCALATETOID"));
                                    escalateRow.set("USERID", technicianId);
                                    notifyDO.addRow(escalateRow);
                                }
                            }
                            this.repository.update(notifyDO);
                        } else {
                            // The group id exists but has no member rows, so new rows go into a
                            // fresh DataObject and are inserted with add.
                            notifyDO = this.repository.createNewEmptyDataObject();
                            for (Long technicianId : technicianIds) {
                                mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
                                if (mailId != null) {
                                    Row escalateRow = new Row("EscalateToN");
                                    escalateRow.set("ESCALATETOID", notificationRow.get("ESCALATETOID"));
                                    escalateRow.set("USERID", technicianId);
                                    notifyDO.addRow(escalateRow);
                                }
                            }
                            this.repository.add(notifyDO);
                        }
                    } else {
                        // No group yet: a mediator row is created to obtain a group id, and member
                        // rows refer to it.
                        DataObject notifyDO = this.repository.createNewEmptyDataObject();
                        Row escalateMedRow = new Row("EscalateToMediator");
                        notifyDO.addRow(escalateMedRow);
                        for (Long technicianId : technicianIds) {
                            mailId = ServiceDeskUtil.getInstance().getUserEMailID(technicianId);
                            if (mailId != null) {
                                Row escalateRow = new Row("EscalateToN");
                                // The member rows take ESCALATETOID from the unsaved mediator row,
                                // so they share whatever id it is given when the rows are added.
                                escalateRow.set("ESCALATETOID", escalateMedRow.get("ESCALATETOID"));
                                escalateRow.set("USERID", technicianId);
                                notifyDO.addRow(escalateRow);
                            }
                        }
                        notifyDO = this.repository.add(notifyDO);
                        if (notifyDO.containsTable("EscalateToMediator")) {
                            escalateMedRow = notifyDO.getFirstRow("EscalateToMediator");
                            // The group id produced by the add is written into the notice row, so
                            // later calls take the group-exists path.
                            notificationRow.set("ESCALATETOID", escalateMedRow.get("ESCALATETOID"));
                            dObject.updateRow(notificationRow);
                            this.repository.update(dObject);
                        }
                    }
                    dto.statusCode = PRConstants.SUCCESS;
                    dto.message = "success";
                    // One audit entry is written for each id passed in, including technicians
                    // skipped for lack of an email address.
                    for (Long technicianId : technicianIds) {
                        ServiceDeskUtil.getInstance().populateErrorLog("Admin", "New purchase request creation notification is enabled for technician", "[Admin->Purchase Order->Purchase Request Settings] Added technician name is " + ServiceDeskUtil.getInstance().getUserName(technicianId));                   
                    }
                } else {
                    // Without the notice row nothing changes, and the DTO reports NO_DATA_FOUND.
                    dto.statusCode = PRConstants.NO_DATA_FOUND;
                    dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.norows.matched.toupdate");
                }
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Removes technicians from the PROpenNotification recipients; SDAdmin only. Their EscalateToN
     * rows are deleted by group id and user id, and each removal is logged. A notice with no
     * recipient group deletes nothing and still reports success.
     */
    public DataTransferObject disablePRNotificationForTechnicians(Long[] technicianIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                // The notice is read through NotificationFactory here. The enable path queries the
                // repository instead.
                DataObject dObject = NotificationFactory.getInstance().getNotificationDetails("PROpenNotification");
                if (dObject.containsTable("NotificationContent")) {
                    Row notificationRow = dObject.getFirstRow("NotificationContent");
                    if (notificationRow.get("ESCALATETOID") != null) {
                        Criteria deleteCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), (Long) notificationRow.get("ESCALATETOID"), 0);
                        // Comparator 8 is used with the technician id array, so one delete removes
                        // all the given users from the group.
                        deleteCriteria = deleteCriteria.and(Column.getColumn("EscalateToN", "USERID"), technicianIds, 8);
                        this.repository.delete(deleteCriteria);
                    }
                    dto.statusCode = PRConstants.SUCCESS;
                    dto.message = "success";
                    // Logged for every id passed in, whether or not a row was deleted.
                    for (Long technicianId : technicianIds) {
                        ServiceDeskUtil.getInstance().populateErrorLog("Admin", "New purchase request creation notification is disabled for technician", "[Admin->Purchase Order->Purchase Request Settings] Removed technician name is " + ServiceDeskUtil.getInstance().getUserName(technicianId));                  
                    }
                } else {
                    dto.statusCode = PRConstants.NO_DATA_FOUND;
                    dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.norows.matched.toupdate");
                }
            } else {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Detaches requests from an order inside its own transaction. It needs ViewPR and
     * ModifyPurchaseOrder. It deletes the association rows found for the requests and adds detach
     * history for the order, then saves both in one update. On failure it rolls back and rethrows.
     */
    public void removePurchaseRequest(Long purchaseOrderId, Long[] purchaseRequestIds, String poCustomId) throws Exception {
        try {
            // The role pair differs from associatePurchaseRequest, which needs ModifyPR instead of
            // ViewPR.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR") || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                throw (new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission")));
            }
            this.repository.beginTransaction();
            // Associations are looked up by the requests alone. Every association row returned is
            // deleted, without filtering on purchaseOrderId here.
            DataObject dObject = this.repository.getAssociatedPO(purchaseRequestIds);
            if (dObject.containsTable("PRPOAssociation")) {
                // Rows are copied to a list first so that deleting them does not change the
                // DataObject while its iterator is still being walked.
                List<Row> deletedRows = new ArrayList<>(dObject.size("PRPOAssociation"));
                Iterator it = dObject.getRows("PRPOAssociation");
                while (it.hasNext()) {
                    deletedRows.add((Row) it.next());
                }
                for (Row deletedRow : deletedRows) {
                    dObject.deleteRow(deletedRow);
                }
            }
             // The history rows are added to the same DataObject, so the deletions and the history
             // are saved by one update.
             addPOHistory(dObject,purchaseOrderId,purchaseRequestIds,false);
            dObject = this.repository.update(dObject);
            this.repository.commitTransaction();
        } catch (Exception exp) {
            exp.printStackTrace();
            // Rolls back this method's transaction, then rethrows so removePurchaseRequestsFromPO
            // reports the failure.
            this.repository.rollbackTransaction();
            throw exp;
        }
    }
    
        /**
         * Undoes parts of an edit that must not change once a purchase order exists, by walking
         * the pending operations of the DataObject. Updates (operation 2) get locked columns back
         * from their original values. Rows added to items or approval tables (operation 1) are
         * dropped, and rows removed from them (operation 3) are put back. Other columns stay
         * editable.
         */
        public void resetUnModifiedData(DataObject dObj,boolean isItemReceived) throws Exception{
        List<ActionInfo> changes = dObj.getOperations();
        if (changes != null && changes.size() > 0) {
            Row rowObj = null;
            String tName = null;
            for (ActionInfo action : changes) {
            // For example, an item quantity edited from 5 to 8 is set back to 5, while an edited
            // description on the request is kept.
            if (action.getOperation() == 2) {
            rowObj = (Row)action.getValue();
            tName = rowObj.getOriginalTableName();
            // Vendor, date required and cost center are always restored on the request row. The
            // site is restored only when items were received.
            if("PurchaseRequest".equals(tName)){
            rowObj.set("VENDORID",rowObj.getOriginalValue("VENDORID"));
            rowObj.set("DATEREQUIRED", rowObj.getOriginalValue("DATEREQUIRED"));
            rowObj.set("COSTCENTERID",rowObj.getOriginalValue("COSTCENTERID"));
            if(isItemReceived){
            rowObj.set("SITEID",rowObj.getOriginalValue("SITEID"));
            }
            }
            else if("PRRequestedItems".equals(tName)){
            // Item name, quantity and estimated cost are locked. Other item columns may still
            // change.
            rowObj.set("ITEMNAME",rowObj.getOriginalValue("ITEMNAME"));
            rowObj.set("QUANTITY",rowObj.getOriginalValue("QUANTITY"));
            rowObj.set("ESTIMATED_COST",rowObj.getOriginalValue("ESTIMATED_COST"));
            }
            // updateRow is called for every updated row, whichever table it belongs to, after its
            // locked columns were restored.
            dObj.updateRow(rowObj); 
            }
            if(action.getOperation()==1){
            rowObj=(Row)action.getValue();
            tName=rowObj.getOriginalTableName();
                // A new item, level or approver is dropped from the DataObject, so the update does
                // not insert it.
                if("PRRequestedItems".equals(tName) || "LevelInfo".equals(tName) || "PurchaseApprovalDetails".equals(tName)){
                dObj.deleteRow(rowObj);
                }
            }
            if(action.getOperation()==3){
            rowObj=(Row)action.getValue();
            tName=rowObj.getOriginalTableName();
                // PRLevelInfo is restored on removal but not dropped on insert, unlike the other
                // three tables.
                if("PRRequestedItems".equals(tName) || "LevelInfo".equals(tName) || "PRLevelInfo".equals(tName) ||  "PurchaseApprovalDetails".equals(tName)){
                // The removed row is added back and marked updated, so the update keeps it instead
                // of deleting it.
                dObj.addRow(rowObj);
                dObj.updateRow(rowObj); 
                }
            }
            }
        }
       }

    /**
     * Fills catalogue data on requested items whose name exactly matches a product: component id,
     * component type, part number and the Assets category. Unmatched items keep their values. The
     * full product list is loaded on each call.
     */
    private void setProductDetails(DataObject dObj) throws Exception {
        if (dObj.containsTable("PRRequestedItems")) {
            DataObject componentDO = CommonAssetUtil.getInstance().getAllProducts();
            Row rowObj = null, comRowObj = null;
            Iterator it = dObj.getRows("PRRequestedItems");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                // Matching uses an equality criterion on COMPONENTNAME, so item names must match
                // the product name as stored.
                comRowObj = componentDO.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), (String) rowObj.get("ITEMNAME"), 0));
                if (comRowObj != null) {
                    rowObj.set("COMPONENTID", (Long) comRowObj.get("COMPONENTID"));
                    rowObj.set("COMPONENTTYPEID", (Long) comRowObj.get("COMPONENTTYPEID"));
                    rowObj.set("PARTNO", (String) comRowObj.get("PARTNO"));
                    // The Assets category id is looked up again for each matched item.
                    rowObj.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Assets"));
                    dObj.updateRow(rowObj);
                }
            }
        }
    }

    /**
     * Same as setProductDetails but for services: a name match on SERVICENAME sets the service id,
     * part number and the Services category. Because it runs second, it wins when a name matches
     * both.
     */
    private void setServiceDetails(DataObject dObj) throws Exception {
        if (dObj.containsTable("PRRequestedItems")) {
            // The full ServiceInfo list is loaded once per call and searched in memory for each
            // item.
            DataObject componentDO = VendorServicesUtil.getInstance().getAllServicesInfo();
            Row rowObj = null, serviceRowObj = null;
            Iterator it = dObj.getRows("PRRequestedItems");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                serviceRowObj = componentDO.getRow("ServiceInfo", new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), (String) rowObj.get("ITEMNAME"), 0));
                if (serviceRowObj != null) {
                    rowObj.set("SERVICEINFOID", (Long) serviceRowObj.get("SERVICEINFOID"));
                    rowObj.set("PARTNO", (String) serviceRowObj.get("PARTNO"));
                    rowObj.set("CATEGORYID", new POUtil().getPurchaseCategoryId("Services"));
                    dObj.updateRow(rowObj);
                }
            }
        }
    }

    /**
     * Guards changes to approval levels and approvers against the request's current status, using
     * the pending operations. Approved or Rejected requests, and Pending Approval ones whose level
     * was already notified, may not lose levels or approvers. Rejected requests may not gain any.
     * A backup-approver duplicate is dropped instead of rejected.
     */
    private void validatePRApprovalDetails(DataObject dObj) throws Exception {
        PurchaseRepository repository = new PurchaseRepository();
        List<ActionInfo> changes = dObj.getOperations();
        if (changes != null && changes.size() > 0) {
            // The status is read from the request row in the DataObject being saved, and every
            // rule below compares against its name.
            Row prRow = dObj.getRow("PurchaseRequest");
            Long requestId = (Long) prRow.get("REQUESTID");
            Long statusId = (Long) prRow.get("STATUSID");
            String statusName = repository.getPOStatusName(statusId);
            Row rowObj = null;
            Long levelStatusId = null;
            String levelStatusName = null;
            Long approvalLevel = null;
            String modifiedLevelStatus = null;
            for (ActionInfo action : changes) {
                // Operation 3 entries are rows being removed, the same code validatePR uses to
                // detect deleted items.
                if (action.getOperation() == 3) {
                    rowObj = (Row) action.getValue();
                    String originalTableName = rowObj.getOriginalTableName();
                    // A removed level carries its own status, so that status is read from the row
                    // itself.
                    if ("LevelInfo".equals(originalTableName)) {
                        levelStatusId = (Long) rowObj.get("LEVELSTATUSID");
                        levelStatusName = repository.getPOApprovalStatusName(levelStatusId);
                        // For example, removing level 2 while "In Process" on a Pending Approval
                        // request is refused, and removing a "Yet to be notified" level is
                        // allowed.
                        if ("Approved".equals(statusName) || "Rejected".equals(statusName) || ("Pending Approval".equals(statusName) && !"Yet to be notified".equals(levelStatusName))) {
                            // The refusal applies only while level data is present in the
                            // DataObject. Otherwise the row is passed to deleteRow.
                            if (dObj.containsTable("LevelInfo") || dObj.containsTable("level_details")) { //NO I18N
                                approvalLevel = (Long) rowObj.get("APPROVALLEVEL");
                                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.Level.delete.err", new Object[]{approvalLevel, levelStatusName}), PRConstants.LEVEL_DELETION_NOT_ALLOWED);
                            } else {
                                dObj.deleteRow(rowObj);
                            }
                        } else {
                            dObj.deleteRow(rowObj);
                        }
                    } else if ("PurchaseApprovalDetails".equals(originalTableName)) {
                        // A removed approver's level status is read from the stored level.
                        Long leveInfoId = (Long) rowObj.get("LEVELINFOID");
                        levelStatusId = repository.getLevelStatuseId(leveInfoId);
                        modifiedLevelStatus = repository.getPOApprovalStatusName(levelStatusId);
                        levelStatusName = repository.getPOApprovalStatusName(levelStatusId);
                        if ("Approved".equals(statusName) || "Rejected".equals(statusName) || ("Pending Approval".equals(statusName) && !"Yet to be notified".equals(levelStatusName))) {
                            if (dObj.containsTable("LevelInfo") || dObj.containsTable("level_details")) { //NO I18N
                                // When a level is also being added, the insert message is shown
                                // instead of the approver-removal one.
                                if (isNewLevelAdded(changes)) {
                                    throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.Level.insert.err"), PRConstants.LEVEL_DELETION_NOT_ALLOWED);
                                } else {
                                    throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.LevelApprover.delete.err", new Object[]{levelStatusName}), PRConstants.APPROVER_DELETION_NOT_ALLOWED);
                                }
                            } else {
                                dObj.deleteRow(rowObj);
                            }
                        } else {
                            dObj.deleteRow(rowObj);
                        }
                    }
                }
                // Operation 1 entries are rows being added.
                if (action.getOperation() == 1) {
                    rowObj = (Row) action.getValue();
                    Long levelInfoId = null;
                    String originalTableName = rowObj.getOriginalTableName();
                    if ("LevelInfo".equals(originalTableName)) {
                        if ("Pending Approval".equals(statusName)) {
                            // modifiedLevelStatus is set only in the approver-removal branch, so
                            // this check relies on such a removal appearing earlier in the list.
                            // Otherwise it is null and the new level passes.
                            if ("Approved".equals(modifiedLevelStatus) || "In Process".equals(modifiedLevelStatus)) {
                                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.Level.insert.err"), PRConstants.LEVEL_DELETION_NOT_ALLOWED);
                            }
                        } else if ("Rejected".equals(statusName)) {
                            // A rejected request refuses any new level, whatever the level states
                            // are.
                            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.Level.insert.err"), PRConstants.LEVEL_DELETION_NOT_ALLOWED);
                        }
                    } else if ("PurchaseApprovalDetails".equals(originalTableName) && rowObj.get("LEVELINFOID") instanceof Long) {
                        // An added approver row that duplicates an on-behalf entry at the same
                        // level is dropped instead of refused.
                        if (isBackupApproverEntry(dObj, rowObj)) {
                            dObj.deleteRow(rowObj);
                        } else if ("Pending Approval".equals(statusName)) {
                            // Under Pending Approval, an approver may be added only to a level
                            // still "Yet to be notified".
                            levelInfoId = (Long) rowObj.get("LEVELINFOID");
                            levelStatusId = repository.getLevelStatuseId(levelInfoId);
                            levelStatusName = repository.getPOApprovalStatusName(levelStatusId);
                            if (levelStatusName != null && !levelStatusName.equals("Yet to be notified")) {
                                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.Level.insert.err"), PRConstants.LEVEL_DELETION_NOT_ALLOWED);
                            }
                        } else if ("Rejected".equals(statusName)) {
                            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.mlApprover.Level.insert.err"), PRConstants.LEVEL_DELETION_NOT_ALLOWED);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any pending operation adds a LevelInfo row. validatePRApprovalDetails uses it to
     * choose between the insert and removal messages.
     */
    private boolean isNewLevelAdded(List<ActionInfo> changes) throws Exception {
        Row rowObj = null;
        for (ActionInfo action : changes) {
            if (action.getOperation() == 1) {
                rowObj = (Row) action.getValue();
                String originalTableName = rowObj.getOriginalTableName();
                if ("LevelInfo".equals(originalTableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs every check for a request being saved, in order: site, requester, technician, vendor,
     * then for edits the status and approval-change rules, then the requested-item rules and the
     * approver checks. A null requestId means a new request. ValidationExceptions are rethrown,
     * and any other failure becomes one with UNKNOWN_ERROR.
     */
    private void validatePR(Long requestId, DataObject dObject) throws ValidationException {
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            // Every check reads the first PurchaseRequest row. A DataObject without one fails here
            // and surfaces as UNKNOWN_ERROR.
            Long siteId = (Long) dObject.getFirstRow("PurchaseRequest").get("SITEID");
            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
            // The site name is resolved once and passed on, so validateSite, validateRequester and
            // validateTechnician all use the same value.
            validateSite(siteId, siteName, bnd);
            validateRequester(dObject.getFirstRow("PurchaseRequest"), siteId, siteName, bnd);
            validateTechnician(dObject.getFirstRow("PurchaseRequest"), siteId, siteName, bnd);
            validateVendor((Long) dObject.getFirstRow("PurchaseRequest").get("VENDORID"), bnd);
            if (requestId != null) {
                // The stored status, not the one in the payload, decides whether the request is
                // closed or canceled.
                String currentstatusName=new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
                if ("Closed".equals(currentstatusName) || "Canceled".equals(currentstatusName)) {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.pr.closed.or.canceled.errormess",new Object[]{currentstatusName}),PRConstants.NO_OPERATION_ALLOWED);
                }
                // Approval-change rules apply to edits only. A new request has no earlier approval
                // state to protect.
                validatePRApprovalDetails(dObject);
            }
            // Items may appear under the alias "requested_items" or the table name
            // "PRRequestedItems", so both are checked.
            if (!dObject.containsTable("requested_items") && !dObject.containsTable("PRRequestedItems")) {
                // A new request without items is refused with NO_DATA_FOUND.
                if (requestId == null) {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                } else {
                    // On an edit with no item rows left, the edit is refused only if it removes
                    // existing items. An edit that never touched items passes.
                    List<ActionInfo> changes = dObject.getOperations();
                    if (changes != null && changes.size() > 0) {
                        Row rowObj = null;
                        String tName = null;
                        boolean isExistingItemsDeleted = false;
                        for (ActionInfo action : changes) {
                            // Operation 3 on a PRRequestedItems row marks an item being removed.
                            // One is enough to refuse the edit.
                            if (action.getOperation() == 3) {
                                if ("PRRequestedItems".equals(action.getValue().getOriginalTableName())) {
                                    isExistingItemsDeleted = true;
                                    break;
                                }
                            }
                        }
                        if (isExistingItemsDeleted) {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.error.processing.requestedItems.empty"), PRConstants.NO_DATA_FOUND);
                        }
                    }
                }
            }
            // Runs for both new requests and edits whenever the DataObject carries approver rows.
            validateApprovalDetails(dObject,bnd);
        } catch (ValidationException ve) {
            ve.printStackTrace();
            throw ve;
        } catch (Exception e) {
            e.printStackTrace();
            // Wraps the original message with UNKNOWN_ERROR so callers still see the cause.
            throw new ValidationException(e.getMessage(), PRConstants.UNKNOWN_ERROR);
        }
    }
    
    /**
     * Checks approvers when present: each must be a known user, none may repeat, and each one's
     * cost ceiling must cover the total estimated cost. Approvers missing from the ceiling data
     * are refused and listed in the message. A ceiling of zero or less means no limit. Unexpected
     * errors become a general approval-processing error.
     */
    private void validateApprovalDetails(DataObject dObject, SDResourceBundle bnd) throws Exception {
        if (dObject.containsTable("approvers") || dObject.containsTable("PurchaseApprovalDetails")) {
            try {
                // The table name is preferred over the "approvers" alias when both are present.
                String approverTableName = dObject.containsTable("PurchaseApprovalDetails") ? "PurchaseApprovalDetails" : "approvers";
                ArrayList<Long> approverIds = new ArrayList<>();
                Long approverId = null;
                String approverName = null;
                Iterator it = dObject.getRows(approverTableName);
                double totalAmount = 0;
                while (it.hasNext()) {
                    Row approvalDetailsRow = (Row) it.next();
                    // An on-behalf approver id wins over APPROVERID, so the duplicate and limit
                    // checks apply to the person acting.
                    approverId = (Long) approvalDetailsRow.get("OBO_APPROVERID");
                    if (approverId == null) {
                        approverId = (Long) approvalDetailsRow.get("APPROVERID");
                    }
                    approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
                    if (approverName == null) {
                        throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.approver",new Object[]{approverId}), PRConstants.APPROVER_NOT_FOUND);
                    }
                    // For example, the same user on two levels fails here with DUPLICATE_APPROVER.
                    if (approverIds.contains(approverId)) {
                        throw new ValidationException(bnd.getString("sdp.purchase.request.error.duplicate.approver.association",new Object[]{ServiceDeskUtil.getInstance().getUserName(approverId)}), PRConstants.DUPLICATE_APPROVER);
                    }
                    approverIds.add(approverId);
                }

                // Items are read from the table name if present, otherwise from the alias,
                // mirroring the approver choice above.
                String itemTableName = dObject.containsTable("PRRequestedItems") ? "PRRequestedItems" : "requested_items";
                Row rowObj = null;
                it = dObject.getRows(itemTableName);
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    // Total is the sum of cost times quantity. For example, 2 × 150.0 plus 1 ×
                    // 400.0 gives 700.0.
                    totalAmount += (Double) rowObj.get("ESTIMATED_COST") * (Double) rowObj.get("QUANTITY");
                }
                // Limits come back as JSON keyed by the approver id's string form, which the
                // checks below look up.
                JSONObject ceilingLimit = new PurchaseRepository().getApproverCeilinglimit(approverIds);
                // Fewer keys than approvers means some approvers have no ceiling entry. Their
                // names are gathered for the error.
                if (approverIds.size() != ceilingLimit.length()) {
                    StringBuffer approverBuffer = new StringBuffer();
                    boolean invalidId = false;
                    // Names are listed until a missing approver without a name is found. The
                    // buffer is then cleared and only ids are listed. For example, a named user
                    // followed by an unnamed id 42 leaves just "42".
                    for (Long techId : approverIds) {
                        if (!ceilingLimit.has(techId.toString())) {
                            String userName = ServiceDeskUtil.getInstance().getUserName(techId);
                            if (userName != null && !userName.isEmpty() && !invalidId) {
                                approverBuffer.append(userName);
                                if (approverIds.indexOf(techId) != approverIds.size() - 1) {
                                    approverBuffer.append(", ");
                                }
                            } else {
                                if (!invalidId) {
                                    invalidId = true;
                                    approverBuffer.delete(0, approverBuffer.capacity());
                                }
                                if (userName == null && invalidId) {
                                    approverBuffer.append(techId.toString());
                                    if (approverIds.indexOf(techId) != approverIds.size() - 1) {
                                        approverBuffer.append(", ");
                                    }
                                }
                            }
                        }
                    }
                    if (approverBuffer.length() > 0) {
                        throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidapprover", new Object[]{approverBuffer.toString()}), PRConstants.IMPROPER_ASSOCIATION);
                    }
                }
                // With the 700.0 total above, a limit of 500.0 refuses with
                // NO_APPROVAL_PERMISSION, while a limit of 0 or 800.0 passes.
                for (int i = 0; i < approverIds.size(); i++) {
                    double costLimit = Double.parseDouble(ceilingLimit.get(approverIds.get(i).toString()).toString());
                    if (costLimit > 0 && costLimit < totalAmount) {
                        throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.abovecostlimit"), PRConstants.NO_APPROVAL_PERMISSION);
                    }
                }
            } catch (ValidationException ve) {
                throw ve;
            } catch (Exception e) {
                e.printStackTrace();
                // The cause is printed before being replaced by the localized approval-processing
                // message.
                throw new ValidationException(bnd.getString("sdp.purchase.request.error.processing.approvalDetails"), PRConstants.GENERAL_FAILURE);
            }
        }
    }

    /**
     * Checks the request's technician when one is set. Activity is checked only for a new request
     * or a changed technician. The id must be among all technicians, and for a request with a
     * known site, the technician's Asset-module sites must include it.
     */
    private void validateTechnician(Row rowObj, Long siteId, String siteName, SDResourceBundle bnd) throws Exception {
        Long technicianId = (Long) rowObj.get("TECHNICIANID");
        if (technicianId != null) {
            // Operation index 1 is a new row, so every new request needs an active technician.
            if (rowObj.getOperationIndex() == 1 && (!this.repository.isActiveUser(technicianId))) {
                throw new ValidationException(bnd.getString("ae.purchase.technician.inactive"), PRConstants.INACTIVE_TECHNICIAN);
            } else if (rowObj.getOperationIndex() == 2) {
                if (!technicianId.equals(rowObj.getOriginalValue("TECHNICIANID"))) {
                    if (!this.repository.isActiveUser(technicianId)) {
                        throw (new ValidationException(bnd.getString("ae.purchase.technician.inactive"), PRConstants.INACTIVE_TECHNICIAN));
                    }
                }
            }
            // getAllTechnician(-1L) gives the full technician map, and the id must be one of its
            // keys.
            if (!(ServiceDeskUtil.getInstance().getAllTechnician(-1L).containsKey(technicianId))) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.technician"), PRConstants.TECHNICIAN_NOT_FOUND);
            }
            // The site check runs only when validatePR found both a site id and its name.
            if (siteId != null && siteName != null) {
                // For example, a request at site 4 with a technician whose Asset sites are {2, 3}
                // is refused with IMPROPER_ASSOCIATION.
                if (!ServiceDeskUtil.getInstance().getSites(technicianId, "Asset").contains(siteId)) {
                    String technicianName = ServiceDeskUtil.getInstance().getUserName(technicianId);
                    if (technicianName != null) {
                        throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester", new Object[]{technicianName, siteName}), PRConstants.IMPROPER_ASSOCIATION);
                    } else {
                        throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester", new Object[]{technicianId.toString(), siteName}), PRConstants.IMPROPER_ASSOCIATION);
                    }
                }
            }
        }
    }

    /**
     * Checks the requester when one is set. Activity is checked only for new requests or a changed
     * requester. For a request with a known site, the requester must exist and belong to exactly
     * that site.
     */
    private void validateRequester(Row rowObj, Long siteId, String siteName, SDResourceBundle bnd) throws Exception {
        Long requesterId = (Long) rowObj.get("REQUESTEDBY");
        if (requesterId != null) {
            // As for technicians, only new rows and changed requesters are checked for being
            // active.
            if ((rowObj.getOperationIndex() == 1) && (!this.repository.isActiveUser(requesterId))) {
                throw new ValidationException(bnd.getString("ae.purchase.requester.inactive"), PRConstants.INACTIVE_REQUESTER);
            } else if (rowObj.getOperationIndex() == 2) {
                if (!requesterId.equals(rowObj.getOriginalValue("REQUESTEDBY"))) {
                    if (!this.repository.isActiveUser(requesterId)) {
                        throw new ValidationException(bnd.getString("ae.purchase.requester.inactive"), PRConstants.INACTIVE_REQUESTER);
                    }
                }
            }
            if (siteId != null && siteName != null) {
                String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterId);
                // Unknown requesters are caught only when a site is set. Without a site, no name
                // lookup happens.
                if (requesterName == null) {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.requester"), PRConstants.NO_DATA_FOUND);
                } else if (!ServiceDeskUtil.getInstance().getUserSite(requesterId).equals(siteId)) {
                    if (requesterName != null) {
                        throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester", new Object[]{requesterName, siteName}), PRConstants.IMPROPER_ASSOCIATION);
                    } else {
                        throw new ValidationException(bnd.getString("ae.purchase.mlApprover.LevelApprover.invalidrequester", new Object[]{requesterId.toString(), siteName}), PRConstants.IMPROPER_ASSOCIATION);
                    }
                }
            }
        }
    }

    /**
     * A null vendor is allowed. Only a given id must be a key of the full vendor map.
     */
    private void validateVendor(Long vendorId, SDResourceBundle bnd) throws Exception {
        if (vendorId != null) {
            if (!CommonAssetUtil.getInstance().getAllVendor().containsKey(vendorId)) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.vendor"), PRConstants.VENDOR_NOT_FOUND);
            }
        }
    }

    /**
     * Refuses an unknown site id first. Then, under restricted access, it refuses a site the user
     * may not use, naming it or using the not-in-any-site label for a null site. Without
     * restricted access, only the unknown-site check applies.
     */
    private void validateSite(Long siteId, String siteName, SDResourceBundle bnd) throws Exception {
        // A site id whose name cannot be resolved counts as unknown: SITE_NOT_FOUND.
        if (siteId != null && siteName == null) {
            throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.site"), PRConstants.SITE_NOT_FOUND);
        } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // isSitePermittedForUser also receives null, so requests without a site are permitted
            // or refused by the same rule.
            if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
                if (siteId != null) {
                    if (siteName == null) {
                        siteName = siteId.toString();
                    }
                    throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.undersite") + " " + siteName, PRConstants.NO_SITE_PERMISSION);
                } else {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.pr.undersite") + " " + bnd.getString("sdp.iphone.site.notInAnySite"), PRConstants.NO_SITE_PERMISSION);
                }
            }
        }
    }

    /**
     * Same rules as validateSite, with the quote-specific message keys.
     */
    private void validateQuoteSite(Long requestId, Long siteId, String siteName, SDResourceBundle bnd) throws Exception {
        if (siteId != null && siteName == null) {
            throw new ValidationException(bnd.getString("sdp.purchase.request.error.no.site"), PRConstants.SITE_NOT_FOUND);
        } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
                if (siteId != null) {
                    if (siteName == null) {
                        siteName = siteId.toString();
                    }
                    throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.quote.undersite") + " " + siteName, PRConstants.NO_SITE_PERMISSION);
                } else {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.cannot.add.quote.undersite") + " " + bnd.getString("sdp.iphone.site.notInAnySite"), PRConstants.NO_SITE_PERMISSION);
                }
            }
        }
    }

    /**
     * Creates a quote from JSON. It checks the feature, validates the quote against its parent
     * request, and saves it with history in one transaction. The new id is returned as
     * "addedQuoteId". Code 1004 maps to the mandatory-field message, 1001 to QUOTE_ALREADY_EXISTS,
     * and other codes keep their own messages.
     */
    public PRDataTransferObject addPurchaseQuote(final JSONObject jsonObj) throws Exception {
        PRDataTransferObject dto = new PRDataTransferObject();
        try {
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }

            PurchaseRepository purchaseRepository = new PurchaseRepository();

            // There is no service-request check and no UDF step, unlike addPurchaseRequest.
            DataObject dObj = new DOManager().getDataObject(jsonObj);
            // A null quote id puts validateQuote into add mode, which requires product rows.
            validateQuote(null, dObj);
            if (dObj != null) {
                this.repository.beginTransaction();
                dObj = this.repository.updateDefaultInputs(dObj, true);
                // Quotes use updateHistory, where new requests use addHistory.
                purchaseRepository.updateHistory(dObj);
                dObj = this.repository.add(dObj);
                this.repository.commitTransaction();
                dto.setDataObject(dObj);
                try {
                    if (dObj.containsTable("PurchaseQuotes")) {
                        dto.setQuoteId((Long) dObj.getFirstRow("PurchaseQuotes").get("QUOTEID"));
                        JSONObject responseJSON = dto.getResponseJSON();
                        responseJSON.put("addedQuoteId", dto.getQuoteId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Ignored Error : " + e.getMessage());
                }
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            }
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            this.repository.rollbackTransaction();
            if (dae.getErrorCode() == 1004) {
                dto.statusCode = PRConstants.DATABASE_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.mandatory.isempty");
            } else if (dae.getErrorCode() == 1001) {
                // This code is reported with its own status, so clients can tell a duplicate quote
                // from other database errors.
                dto.statusCode = PRConstants.QUOTE_ALREADY_EXISTS;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.quote.already.exists.error");
            } else {
                dto.statusCode = PRConstants.DATABASE_FAILURE;
                dto.message = dae.getMessage();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            this.repository.rollbackTransaction();
        }
        return dto;
    }

    /**
     * Checks a quote before saving. The parent request's site must be allowed, any vendor must
     * exist, and the parent must exist and not be Closed, Canceled or Rejected. New quotes need
     * product rows, and edits may not remove all of them. Unexpected errors become UNKNOWN_ERROR.
     */
    private void validateQuote(Long quoteId, DataObject dObject) throws ValidationException {
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            //site permission
            Long requestId = (Long) dObject.getFirstRow("PurchaseQuotes").get("PURCHASEREQID");
            // The site comes from the parent purchase request, not from the quote.
            Long siteId = this.repository.getPurchaseRequestSiteId(requestId);
            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
            validateQuoteSite(requestId, siteId, siteName, bnd);
            // vendor
            validateVendor((Long) dObject.getFirstRow("PurchaseQuotes").get("VENDORID"), bnd);

            // requestId
            if (requestId == null) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.not.found"), PRConstants.REQUEST_NOT_FOUND);
            }
            // A status of null means the parent request could not be found.
            String currentstatusName = new PurchaseRequestRepository().getPurchaseRequestStatus(requestId);
            if (currentstatusName == null) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.not.found"), PRConstants.REQUEST_NOT_FOUND);
            }

            // Rejected is refused here as well, while validatePR refuses only Closed and Canceled
            // for request edits.
            if ("Closed".equals(currentstatusName) || "Canceled".equals(currentstatusName) || "Rejected".equals(currentstatusName)) {
                throw new ValidationException(bnd.getString("sdp.purchase.request.pr.closed.or.canceled.errormess", new Object[]{currentstatusName}), PRConstants.NO_OPERATION_ALLOWED);
            }
            // product details
            if (!dObject.containsTable("products") && !dObject.containsTable("QuoteProductDetails")) {
                // Products may appear under the alias "products" or the table
                // "QuoteProductDetails". With neither present, a new quote is refused at once.
                if (quoteId == null) {
                    throw new ValidationException(bnd.getString("sdp.purchase.request.quote.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                } else {
                    List<ActionInfo> changes = dObject.getOperations();
                    if (changes != null && changes.size() > 0) {
                        Row rowObj = null;
                        String tName = null;
                        boolean isExistingItemsDeleted = false;
                        for (ActionInfo action : changes) {
                            if (action.getOperation() == 3) {
                                if ("QuoteProductDetails".equals(action.getValue().getOriginalTableName())) {
                                    isExistingItemsDeleted = true;
                                    break;
                                }
                            }
                        }
                        if (isExistingItemsDeleted) {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.quote.error.processing.requestedItems"), PRConstants.NO_DATA_FOUND);
                        }
                    }
                }
            }

        } catch (ValidationException ve) {
            ve.printStackTrace();
            throw ve;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ValidationException(e.getMessage(), PRConstants.UNKNOWN_ERROR);
        }
    }

    /**
     * Edits a quote. Once a purchase order exists for the quote, it is refused with
     * NO_OPERATION_ALLOWED. Otherwise it builds the diff, runs validateQuote in edit mode, and
     * applies defaults and the update in one transaction. Code 1015 gets the generic unknown-error
     * text.
     */
    public PRDataTransferObject updatePurchaseQuote(Long quoteId, final JSONObject jsonObj) throws Exception {
        PRDataTransferObject dto = new PRDataTransferObject();
        try {
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }
            // This check runs before the diff is built, so an order-locked quote is never loaded.
            if (this.repository.isPOAlreadyCreatedForQuote(quoteId)) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.quote.pocreated.errormess"), PRConstants.NO_OPERATION_ALLOWED);
            } else {
                DataObject dObj = null;
                try {
                    // A DataAccessException while loading is reported as request-not-found, as in
                    // updatePurchaseRequest.
                    dObj = new DOManager().getModifiedData(quoteId, jsonObj);
                } catch (DataAccessException de) {
                    throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.iphone.requests.noRequest"), PRConstants.REQUEST_NOT_FOUND);
                }
                // Unlike updatePurchaseRequest, no history is written for quote edits.
                validateQuote(quoteId, dObj);
                this.repository.beginTransaction();
                dObj = this.repository.updateDefaultInputs(dObj, false);
                dObj = this.repository.update(dObj);
                this.repository.commitTransaction();
                dto.setDataObject(dObj);
                dto.setQuoteId(quoteId);
                dto.statusCode = PRConstants.SUCCESS;
                dto.message = "success";
            }
        } catch (UnauthorizedAccessException uae) {
            uae.printStackTrace();
            dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
            dto.message = uae.getMessage();
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (DataAccessException dae) {
            this.repository.rollbackTransaction();
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            if (dae.getErrorCode() == 1015) {
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.unknownerror");
            } else {
                dto.message = dae.getMessage();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
            this.repository.rollbackTransaction();
        }
        return dto;
    }

    /**
     * Deletes quotes. It needs ModifyPR and the feature, plus per-quote site permission under
     * restricted access. Quote rows are read before the delete. After APIUtil succeeds, an "R"
     * history entry with the quote number is written on each quote's parent request.
     */
    public DataTransferObject deleteQuote(Long[] quoteIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            // Deletion is gated by ModifyPR; there is no quote-specific delete role.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") || !ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE);
            }
            PurchaseRepository purchaseRepository = new PurchaseRepository();

            // The first quote at a forbidden site stops the batch, and its site or the
            // not-in-any-site label is named.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                for (Long quoteId : quoteIds) {
                    Long siteId = this.repository.getPurchaseQuoteSiteId(quoteId);
                    if (!new PurchaseRepository().isSitePermittedForUser(siteId)) {
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        dto.statusCode = PRConstants.NO_SITE_PERMISSION;
                        if (siteId != null) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                            if (siteName == null) {
                                siteName = siteId.toString();
                            }
                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletequote") + " '" + siteName + "'", PRConstants.NO_SITE_PERMISSION);
                        } else {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletequote") + " '" + bnd.getString("sdp.iphone.site.notInAnySite") + "'", PRConstants.NO_SITE_PERMISSION);
                        }
                    }
                }
            }

            //fetch the quote details before deletion to update the history later
            DataObject quoteDetails = purchaseRepository.getQuoteDetails(quoteIds);
            // APIUtil's DTO replaces the local one. Its status decides whether history is written.
            dto = new APIUtil().delete("quotes", quoteIds);
            if (dto.statusCode == 200) {
                DataObject dObject = this.repository.createNewEmptyDataObject();
                for (Long quoteId : quoteIds) {
                    // A quote missing from the details read before the delete gets no history
                    // entry.
                    Row rowObj = quoteDetails.getRow("PurchaseQuotes", new Criteria(Column.getColumn("PurchaseQuotes", "QUOTEID"), quoteId, 0));
                    if (rowObj != null) {
                        List<PRHistory> histories = new ArrayList<>();
                        PRHistory history = new PRHistory();
                        history.columnName = "QUOTEID";
                        history.currentValue = (String) rowObj.get("QUOTENUMBER");
                        // Operation "R" with the quote number as current value, under the "quote
                        // removed" comment.
                        history.operation = "R";
                        histories.add(history);
                        purchaseRepository.updateHistoryDetails(dObject, rowObj.get("PURCHASEREQID"), histories, "quote removed");
                    }
                }
                // Saved without notification, and only when at least one history row was built.
                if (dObject.size("PRHistory") > 0) {
                    this.repository.addWithoutNotify(dObject);
                }
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.vulnerability.error.dataaccessexception.msg");
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Run when a service request changes site. It detaches the linked purchase requests whose site
     * differs. When either site is null or 0, the link is kept. For example, a service request
     * moved to site 4, linked to requests at sites 4 and 9 and one without a site, detaches only
     * the one at 9.
     */
    public void dissociatePRsFromSR(Long serviceRequestId, Long siteId) throws Exception {
        // The links are read once at the start, and each linked request's site is read one by one.
        Long[] purchaseRequestIds = this.repository.getAssociatedPurchaseRequests(serviceRequestId);
        Long purchaseRequestSiteId = null;
        List<Long> dissociatePRIds = new ArrayList<>();
        for (Long purchaseRequestId : purchaseRequestIds) {
            purchaseRequestSiteId = this.repository.getPurchaseRequestSiteId(purchaseRequestId);
            // The zero checks compare the Long values after unboxing, so a site id of 0 is treated
            // like a missing site.
            if (siteId != null && siteId != 0 && purchaseRequestSiteId != null && purchaseRequestSiteId != 0) {
                if (!siteId.equals(purchaseRequestSiteId)) {
                    dissociatePRIds.add(purchaseRequestId);
                }
            }
        }
        if (dissociatePRIds.size() > 0) {
            Long[] prIDs = new Long[dissociatePRIds.size()];
            // The detach goes through dissociatePurchaseRequestsFromSR with its role and closed
            // checks. Its returned status is not read.
            dissociatePurchaseRequestsFromSR(serviceRequestId, dissociatePRIds.toArray(prIDs));
        }
    }

    /**
     * Loads one order with its vendor-currency row and all order lines in a single query, as the
     * input to updatePOCostDetails.
     */
    private DataObject getPOCostDetails(Long purchaseOrderId) throws Exception {
        SelectQueryImpl queryObj = new SelectQueryImpl(new Table("PurchaseOrder"));
        String[] poId ={"PURCHASEORDERID"};
        String[] poVendorCurrencyId = {"PURCHASEORDERID"};
        // Both join keys are PURCHASEORDERID, so the vendor currency and the lines are tied to the
        // order by its id.
        Join join = new Join("PurchaseOrder","POVendorCurrency",poId,poVendorCurrencyId,1);
        queryObj.addJoin(join);
        String[] poItemId ={"PURCHASEORDERID"};
        Join itemjoin = new Join("PurchaseOrder", "PurchaseOrderItem", poId, poItemId, 1);
        queryObj.addJoin(itemjoin);
        Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0);
        queryObj.setCriteria(c);
        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
        queryObj.addSelectColumn(Column.getColumn("POVendorCurrency", "*"));
        queryObj.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        return new PurchaseRepository().getDataObject(queryObj);
    }

    /**
     * Recomputes an order's totals after its lines change. Lines are priced, each with its own
     * tax. The discount is taken, sales and additional tax are added on the discounted subtotal,
     * and then shipping, the price adjustment and four UDF costs. Vendor-currency values are
     * stored as they are, and order values after dividing by the exchange rate.
     */
    private void updatePOCostDetails(Long purchaseOrderId) throws Exception {
        try {
            // Without both roles the method returns silently, and stored totals stay as they were.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder")) {
                DataObject poCostDetailsDO = getPOCostDetails(purchaseOrderId);
                Double totleItemPrice = 0.0, itemQuantity = 0.0, itemPrice = 0.0, itemTaxRate = 0.0, totalPrice = 0.0, discountValue = 0.0, salesTaxValue = 0.0, additionalTaxValue = 0.0;
                Double discountPercent = 0.0, salesTaxPercent = 0.0, additionalTaxPercent = 0.0, priceAdjust = 0.0, shippingCost = 0.0, udfCost1 = 0.0, udfCost2 = 0.0, udfCost3 = 0.0, udfCost4 = 0.0, discountedTotal = 0.0;
                // An order with no lines is left untouched.
                if (poCostDetailsDO.containsTable("PurchaseOrderItem")) {
                    Iterator itemItr = poCostDetailsDO.getRows("PurchaseOrderItem");
                    while (itemItr.hasNext()) {
                        Row itemRow = (Row) itemItr.next();
                        itemQuantity = (Double) itemRow.get("QUANTITYORDERED");
                        itemPrice = (Double) itemRow.get("PRICE");
                        itemTaxRate = (Double) itemRow.get("TAXRATE");
                        // Both branches add price × quantity plus its tax percentage. For example,
                        // 2 × 100.0 at 10% adds 220.0, and 1 × 50.0 untaxed adds 50.0, for 270.0
                        // in all.
                        if (totleItemPrice == 0.0) {
                            totleItemPrice = itemPrice * itemQuantity;
                            if (itemTaxRate != 0.0) {
                                totleItemPrice += totleItemPrice * (itemTaxRate / 100);
                            }
                        } else {
                            if (itemTaxRate != 0.0) {
                                totleItemPrice += (itemPrice * itemQuantity) + ((itemPrice * itemQuantity) * (itemTaxRate / 100));
                            } else {
                                totleItemPrice += itemPrice * itemQuantity;
                            }
                        }
                    }
                    // Percentages come from the order row. Shipping, the price adjustment and UDF
                    // costs come from the vendor-currency row.
                    Row poRow = poCostDetailsDO.getFirstRow("PurchaseOrder");
                    discountPercent = (Double) poRow.get("DISCOUNTPERCENT");
                    salesTaxPercent = (Double) poRow.get("SALESTAXPERCENT");
                    additionalTaxPercent = (Double) poRow.get("ADDITIONALTAXPERCENT");

                    Row poVendorCurrencyRow = poCostDetailsDO.getFirstRow("POVendorCurrency");
                    priceAdjust = (Double) poVendorCurrencyRow.get("PRICEADJUST");
                    shippingCost = (Double) poVendorCurrencyRow.get("SHIPPINGPRICE");

                    // A discount percentage wins over the fixed DISCOUNT. 10% of 270.0 gives 27.0,
                    // so the subtotal is 243.0.
                    if (discountPercent != 0.0) {
                        discountValue = totleItemPrice * (discountPercent / 100);
                    } else {
                        discountValue = (Double) poRow.get("DISCOUNT");
                    }
                    totalPrice = totleItemPrice - discountValue;
                    discountedTotal = totalPrice;
                    // Taxes use the discounted subtotal. 5% sales tax on 243.0 is 12.15.
                    if (salesTaxPercent != 0.0) {
                        salesTaxValue = discountedTotal * (salesTaxPercent / 100);
                    }
                    if (additionalTaxPercent != 0.0) {
                        additionalTaxValue = discountedTotal * (additionalTaxPercent / 100);
                    }
                    // For example, 243.0 + 12.15 + 0 additional tax + 20.0 shipping − 3.0
                    // adjustment gives 272.15, before the UDF costs.
                    totalPrice += salesTaxValue + additionalTaxValue + shippingCost + priceAdjust;
                    udfCost1 = (Double) poVendorCurrencyRow.get("UDF_COST1");
                    udfCost2 = (Double) poVendorCurrencyRow.get("UDF_COST2");
                    udfCost3 = (Double) poVendorCurrencyRow.get("UDF_COST3");
                    udfCost4 = (Double) poVendorCurrencyRow.get("UDF_COST4");

                    totalPrice += udfCost1 + udfCost2 + udfCost3 + udfCost4;
                    updatePoVendorCurrencyForPRActivity(purchaseOrderId, discountValue, salesTaxValue, additionalTaxValue, totalPrice);
                    // The order row gets the same figures divided by the vendor currency's
                    // exchange rate.
                    updatePurchaseOrderForPRActivity(purchaseOrderId, discountValue, salesTaxValue, additionalTaxValue, totalPrice, (Double)poVendorCurrencyRow.get("EXCHANGERATE"));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Stores the figures as computed, in the vendor's currency, on the order's POVendorCurrency
     * row.
     */
    private void updatePoVendorCurrencyForPRActivity(Long poId, Double discountValue, Double salesTaxValue, Double additionalTaxValue, Double totalPrice) throws Exception {
        UpdateQuery uQuery = new UpdateQueryImpl("POVendorCurrency");
        Criteria criteria = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, 0);
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("DISCOUNT", discountValue);
        uQuery.setUpdateColumn("SALESTAX", salesTaxValue);
        uQuery.setUpdateColumn("ADDITIONALTAX", additionalTaxValue);
        uQuery.setUpdateColumn("TOTALPRICE", totalPrice);
        ResourcesUtil.getInstance().update(uQuery);
    }
    
    /**
     * Stores the figures converted by the exchange rate on the PurchaseOrder row.
     */
    private void updatePurchaseOrderForPRActivity(Long poId, Double discountValue, Double salesTaxValue, Double additionalTaxValue, Double totalPrice, Double exchangeRate) throws Exception {
        UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrder");
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        uQuery.setCriteria(criteria);
        // For example, a total of 272.15 at an exchange rate of 2.0 is stored as 136.075.
        uQuery.setUpdateColumn("DISCOUNT", discountValue/exchangeRate);
        uQuery.setUpdateColumn("SALESTAX", salesTaxValue/exchangeRate);
        uQuery.setUpdateColumn("ADDITIONALTAX", additionalTaxValue/exchangeRate);
        uQuery.setUpdateColumn("TOTALPRICE", totalPrice/exchangeRate);
        ResourcesUtil.getInstance().update(uQuery);
    }
    
    /**
     * Adds the request's user-defined fields for a new request. Field metadata becomes
     * ColumnDetails whose input key is the lower-cased column name. Each value is read from the
     * "purchaserequests" JSON through getJsonData and validated. One UDF row, linked to the parent
     * request row, collects every value and is added to the DataObject.
     */
    private void addPRUDFInformationInDO(JSONObject jsonObj, DataObject dObj, boolean isAddOperation) throws Exception {
        // The "udf_fields" table details of the purchaseRequest module supply the table name, its
        // parent and whether it is dynamic.
        Map<String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");
        Map<String, ColumnDetails> columnDetails = new HashMap<String, ColumnDetails>();
        ColumnDetails columnObj = null;
        DataObject prAddnFieldsInfoDO = new PurchaseRequestRepository().getPRFieldsMetaDataDO();
        if (prAddnFieldsInfoDO != null && prAddnFieldsInfoDO.containsTable("ColumnAliases")) {
            Iterator iterator = prAddnFieldsInfoDO.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                columnObj = new ColumnDetails();
                columnObj.name = (String) row.get("COLUMNNAME");
                // The JSON key is the lower-cased column name. For example, column UDF_CHAR1 is
                // read from "udf_char1".
                columnObj.alias = columnObj.name.toLowerCase();
                columnObj.displayname = (String) row.get("ALIASNAME");
                columnObj.inputField = columnObj.alias;
                // A field whose admin label contains "Date", with that exact case, is handled as a
                // date.
                if (row.get("ADMINLABEL") != null && row.get("ADMINLABEL").toString().indexOf("Date") >= 0) {
                    columnObj.type = "date";
                }
                columnDetails.put(columnObj.alias, columnObj);
            }
        }
        Row rowObj = null;
        Object jsonData = null;
        if (columnDetails != null && columnDetails.size() > 0) {
            Iterator itr = columnDetails.keySet().iterator();
            while (itr.hasNext()) {
                columnObj = columnDetails.get((String) itr.next());
                if (columnObj.inputField != null) {
                    // getJsonData validates type, mandatory rules and regex, and throws
                    // InvalidDataException on bad input, which aborts the add.
                    jsonData = getJsonData(jsonObj.getJSONObject("purchaserequests"), columnObj, tableObj);
                    // Missing values are skipped for a fixed table. A dynamic table gets a row
                    // even for null values.
                    if (jsonData == null && !tableObj.isDynamicTable) {
                        continue;
                    }
                    // The row is created lazily, on the first value, so no UDF row is added when
                    // every field is empty.
                    if (rowObj == null) {
                        rowObj = new Row(tableObj.name);
                        Row parentRowObj = null;
                        TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
                        if (parentTableObj != null) {
                            if (dObj.containsTable(parentTableObj.name)) {
                                parentRowObj = dObj.getFirstRow(parentTableObj.name);
                            } else if (parentTableObj.alias != null && dObj.containsTable(parentTableObj.alias)) {
                                parentRowObj = dObj.getFirstRow(parentTableObj.alias);
                            }

                            if (parentRowObj != null) {
                                // The relationship columns give the parent's column first and the
                                // child's second. The child row's link column takes the parent
                                // row's value.
                                String[] relationshipCols = AQBManager.getInstance().getRelationshipColumns(tableDetails, tableObj);
                                rowObj.set(relationshipCols[1], parentRowObj.get(relationshipCols[0]));
                            }
                        }
                    }
                    rowObj.set(columnObj.name, jsonData);
                }
            }
            // The single UDF row is added once, after all columns are set.
            if (rowObj != null) {
                dObj.addRow(rowObj);
            }
        }
    }

    /**
     * Merges UDF edits into an update. It loads the request's stored PurchaseRequest_Fields row
     * and changes only the values that differ from the payload, or creates the row if missing. A
     * fixed-table row left with no data is deleted. The result is merged into dObj, so the
     * caller's update saves it.
     */
    private void updatePRUDFInformationInDO(DataObject dObj, JSONObject jsonObj) throws DataAccessException, Exception {
        Row rowObj = null;
        // Keyed by the REQUESTID of the request row being saved.
        DataObject prfieldsDO = DataAccessUtil.getInstance().get("PurchaseRequest_Fields", new Criteria(Column.getColumn("PurchaseRequest_Fields", "REQUESTID"), dObj.getFirstRow("PurchaseRequest").get("REQUESTID"), 0));
        if (!prfieldsDO.isEmpty() && prfieldsDO.containsTable("PurchaseRequest_Fields")) {
            rowObj = prfieldsDO.getFirstRow("PurchaseRequest_Fields");
        }
        ColumnDetails columnObj = null;
        DOManager doManager = new DOManager();
        Map<String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");
        Map<String, ColumnDetails> columnDetails = new HashMap<String, ColumnDetails>();
        DataObject prAddnFieldsInfoDO = new PurchaseRequestRepository().getPRFieldsMetaDataDO();
        if (prAddnFieldsInfoDO != null && prAddnFieldsInfoDO.containsTable("ColumnAliases")) {
            Iterator iterator = prAddnFieldsInfoDO.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                columnObj = new ColumnDetails();
                columnObj.name = (String) row.get("COLUMNNAME");
                columnObj.alias = columnObj.name.toLowerCase();
                columnObj.displayname = (String) row.get("ALIASNAME");
                columnObj.inputField = columnObj.alias;
                if (row.get("ADMINLABEL") != null && row.get("ADMINLABEL").toString().indexOf("Date") >= 0) {
                    columnObj.type = "date";
                }
                columnDetails.put(columnObj.alias, columnObj);
            }
        }
        Object jsonData = null;
        if (columnDetails != null && columnDetails.size() > 0) {
            Iterator itr = columnDetails.keySet().iterator();
            while (itr.hasNext()) {
                columnObj = columnDetails.get((String) itr.next());
                if (columnObj.inputField != null) {
                    // The payload must still hold "purchaserequests". Every metadata column is
                    // read, so omitting a field in the payload reads it as null.
                    jsonData = getJsonData(jsonObj.getJSONObject("purchaserequests"), columnObj, tableObj);
                    // A stored row means the request already has UDF data, which is compared
                    // column by column.
                    if (rowObj != null) {// rowObj!=null indicate, table has udf
                        // A value is set when exactly one side is null, so sending null clears a
                        // stored value.
                        if ((rowObj.get(columnObj.name) != null && jsonData == null) || (rowObj.get(columnObj.name) == null && jsonData != null)) {
                            rowObj.set(columnObj.name, jsonData);
                        } else if (rowObj.get(columnObj.name) instanceof Double && rowObj.get(columnObj.name) != null && jsonData != null) {
                            Double dbValue = Double.valueOf(rowObj.get(columnObj.name).toString());
                            Double inputValue = Double.valueOf(jsonData.toString());
                            if (dbValue.doubleValue() != inputValue.doubleValue()) {
                                rowObj.set(columnObj.name, jsonData);
                            }
                        } else if (rowObj.get(columnObj.name) != null && jsonData != null) {
                            // Other types compare by string form. "abc" against "abd" is set, and
                            // equal strings are left alone, keeping the diff small.
                            if (!rowObj.get(columnObj.name).toString().equals(jsonData.toString())) {
                                rowObj.set(columnObj.name, jsonData);
                            }
                        }
                    } else {
                        // Without a stored row, a fixed table gets a new row, linked to its
                        // parent, on the first column. Later columns take the comparison branch
                        // above.
                        if (rowObj == null && (!tableObj.isDynamicTable)) {
                            rowObj = new Row(tableObj.name);
                            Row parentRowObj = null;
                            TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
                            if (parentTableObj != null) {
                                if (dObj.containsTable(parentTableObj.name)) {
                                    parentRowObj = dObj.getFirstRow(parentTableObj.name);
                                } else if (parentTableObj.alias != null && dObj.containsTable(parentTableObj.alias)) {
                                    parentRowObj = dObj.getFirstRow(parentTableObj.alias);
                                }

                                if (parentRowObj != null) {
                                    String[] relationshipCols = AQBManager.getInstance().getRelationshipColumns(tableDetails, tableObj);
                                    rowObj.set(relationshipCols[1], parentRowObj.get(relationshipCols[0]));
                                }
                            }
                            rowObj.set(columnObj.name, jsonData);
                            prfieldsDO.addRow(rowObj);
                        }
                    }
                }
            }
            // updateRow keeps the row, deleteRow removes a fixed-table row whose columns are all
            // empty.
            if (rowObj != null) {
                boolean hasData = true;
                if (!tableObj.isDynamicTable && !doManager.hasData(rowObj)) {
                    hasData = false;
                }
                if (hasData) {
                    prfieldsDO.updateRow(rowObj);
                } else {
                    prfieldsDO.deleteRow(rowObj);
                }
            }
        }
        // Merging puts the UDF row into dObj, so repository.update in the caller saves it in the
        // same transaction.
        dObj.merge(prfieldsDO);
    }

    /**
     * Reads and checks one UDF value from the request JSON. It returns null when the field has no
     * input key. An object form is unwrapped for numeric columns, type mismatches throw
     * InvalidDataException, and non-nullable columns need a non-blank value. A configured regex
     * must match the value's string form.
     */
    private Object validateData(JSONObject json, ColumnDetails columnObj, TableDefinition tableDefObj, String tableAlias) throws Exception {
        ColumnDefinition columnDefObj = tableDefObj.getColumnDefinitionByName(columnObj.name);
        if (columnObj.inputField == null) {
            return null;
        }
        Object jsonData = null;
        Map<String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");
        // When the UDF table is configured as a subset, values are read from that nested object if
        // the JSON has one.
        if (tableObj != null && tableObj.createsubset && tableObj.subsetname != null) {
            if (json.has(tableObj.subsetname) && json.get(tableObj.subsetname) instanceof JSONObject) {
                json = json.getJSONObject(tableObj.subsetname);
            }
        }
        // The jsonname key, when present, overrides the value read from inputField.
        if (json.has(columnObj.inputField) && !json.isNull(columnObj.inputField)) {
            jsonData = json.get(columnObj.inputField);
        }
        if (json.has(columnObj.jsonname) && !json.isNull(columnObj.jsonname)) {
            jsonData = json.get(columnObj.jsonname);
        }
        if (jsonData != null) {
            // Object values for INTEGER or BIGINT columns are unwrapped when the column has a
            // subset, is a date, or the table is a subset.
            if (((columnObj.hasSubset || ("date".equals(columnObj.type))) || tableObj.createsubset) && jsonData instanceof JSONObject && ("INTEGER".equals(columnDefObj.getDataType()) || "BIGINT".equals(columnDefObj.getDataType()))) {
                JSONObject tempJson = (JSONObject) jsonData;
                // Non-date objects take "name", then "id", then "value" (subset tables only). The
                // last key present wins, so {"name":"X","id":7} yields 7.
                if (!"date".equals(columnObj.type)) {
                    if (tempJson.has("name")) {
                        jsonData = tempJson.get("name");
                        if (!(jsonData instanceof String)) {
                            throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + ":name]");
                        }
                    }
                    // An "id" must be an Integer or Long. Any other type throws.
                    if (tempJson.has("id")) {
                        jsonData = tempJson.get("id");
                        if (!(jsonData instanceof Integer || jsonData instanceof Long)) {
                            throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + ":id]");
                        }
                    }
                    if (tableObj.createsubset && tempJson.has("value")) {
                        jsonData = tempJson.get("value");
                        if (!(jsonData instanceof Integer || jsonData instanceof Long)) {
                            throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + ":id]");
                        }
                    }
                } else {
                    // Date objects take "display_value", then "value", with "value" winning when
                    // both are present.
                    if (tempJson.has("display_value")) {
                        jsonData = tempJson.get("display_value");
                        if (!(jsonData instanceof String)) {
                            throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + ":display_value]");
                        }
                    }
                    if (tempJson.has("value")) {
                        jsonData = tempJson.get("value");
                        if (!(jsonData instanceof Integer || jsonData instanceof Long)) {
                            throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + ":value]");
                        }
                    }
                }
            } else if (tableObj.createsubset && jsonData instanceof JSONObject && ("CHAR".equals(columnDefObj.getDataType()) || "BLOB".equals(columnDefObj.getDataType()))) {
                // For CHAR or BLOB columns of a subset table, the object's "value" is used as it
                // is.
                JSONObject tempJson = (JSONObject) jsonData;
                jsonData = tempJson.get("value");
            } else if (("CHAR".equals(columnDefObj.getDataType()) || "BLOB".equals(columnDefObj.getDataType())) && !(jsonData instanceof String)
                    || ("BIGINT".equals(columnDefObj.getDataType()) && (!(jsonData instanceof Long) && !(jsonData instanceof Integer)))
                    || ("INTEGER".equals(columnDefObj.getDataType()) && !(jsonData instanceof Integer))
                    || ("date".equals(columnObj.type) && !(jsonData instanceof Long))
                    || ("DOUBLE".equals(columnDefObj.getDataType()) && (!(jsonData instanceof Double) && !(jsonData instanceof Integer) && !(jsonData instanceof Long)))) {
                // Reached on type mismatch. For example, 12 for a CHAR column, 1.5 for an INTEGER
                // column, or a string for a date column. DOUBLE columns accept Integer, Long or
                // Double.
                throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + "]");
            }
        }
        // A blank string counts as missing for a mandatory column.
        if (!columnDefObj.isNullable()) {
            if (jsonData == null || jsonData.toString().trim().equals("")) {
                throw new InvalidDataException("No data available for the mandatory field [" + columnObj.inputField + "].");
            }
        }
        // The regex applies to the value's string form. A null value with a regex configured ends
        // in the regex-processing error below.
        if (columnObj.regex != null) {
            try {
                if (!jsonData.toString().matches(columnObj.regex)) {
                    throw new InvalidDataException("Invalid data added for the field [" + columnObj.inputField + "]");
                }
            } catch (InvalidDataException vexp) {
                throw vexp;
            } catch (Exception exp) {
                // Errors from the pattern itself are reported as a regex-processing error for the
                // field.
                exp.printStackTrace();
                throw new InvalidDataException("Error when processing the regex pattern defind for the field [" + columnObj.inputField + "]");
            }
        }
        return jsonData;
    }

    /**
     * Turns one JSON field into the value to store. One-to-many tables return null. Otherwise,
     * values needing lookup, such as date strings or names, are resolved. Dates are clamped to the
     * start or end of the day, plain numbers are parsed to the column's type, and blank strings
     * become null.
     */
    public Object getJsonData(JSONObject json, ColumnDetails columnObj, TableDetails tableObj) throws Exception {
        Object jsonData = null;
        DOManager doManager = new DOManager();
        // Only single-row tables are handled, so UDFs in one-to-many tables are never read here.
        if (!tableObj.one2many) {
            jsonData = validateData(json, columnObj, MetaDataUtil.getTableDefinitionByName(tableObj.name), tableObj.alias);
            // Lookup is needed when the value is non-blank, the column is numeric, and the value
            // is not a number or the column demands database validation.
            if ((jsonData != null && !"".equals(jsonData.toString().trim())) && doManager.isNumberColumn(tableObj, columnObj) && (!doManager.isNumberValue(jsonData) || columnObj.dbvalidation)) {
                //the column should always have reference , for ease column methods are reusing
                if (columnObj.type != null && columnObj.type.equals("date")) {
                    // Only the date part before the first space is kept. A value like "yyyy-MM-dd
                    // HH:mm" becomes that date at 00:00:00, or 23:59:59 for end dates, in the
                    // user's zone.
                    try {
                        // Date strings must use the yyyy-MM-dd format. A ParseException becomes an
                        // InvalidDataException naming the field.
                        if (columnObj.isenddate != null && columnObj.isenddate) {
                            jsonData = ServiceDeskUtil.getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(), jsonData.toString().split(" ")[0] + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                        } else {
                            jsonData = ServiceDeskUtil.getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(), jsonData.toString().split(" ")[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                        }
                    } catch (ParseException exp) {
                        throw new InvalidDataException("Date format for the field [" + columnObj.inputField + "] should be 'yyyy-MM-dd'.");
                    }
                } else {
                    // Other non-numeric values are resolved through DOManager's reference lookup
                    // for the column.
                    jsonData = doManager.fetchReferenceValue(tableObj, columnObj, jsonData);
                }
            } else if (jsonData != null && doManager.isNumberColumn(tableObj, columnObj)) { //number without reference
                // Numeric input without a lookup is parsed according to the column's database
                // type.
                String columnType = MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(columnObj.name).getDataType();
                if ("BIGINT".equals(columnType.toString())) {
                    // Epoch milliseconds for a BIGINT date column are moved to the start or end of
                    // their day, in the calendar's default zone.
                    if (columnObj.type != null && columnObj.type.equals("date")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(jsonData.toString()));
                        if (columnObj.isenddate) {
                            calendar.set(Calendar.SECOND, 59);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                        } else {
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.HOUR_OF_DAY, 00);
                        }
                        jsonData = calendar.getTimeInMillis();
                    } else {
                        // BIGINT values are parsed from their string form, so an Integer from the
                        // JSON becomes a Long.
                        jsonData = Long.parseLong(jsonData.toString());
                    }
                } else if ("DOUBLE".equals(columnType.toString())) {
                    jsonData = Double.parseDouble(jsonData.toString());
                } else if ("INTEGER".equals(columnType.toString())) {
                    jsonData = Integer.parseInt(jsonData.toString());
                }

            }
            // A blank result is stored as null, so an empty string clears a field.
            if ((jsonData != null && "".equals(jsonData.toString().trim()))) {
                jsonData = null;
            }
        }
        return jsonData;
    }

    /**
     * True when an "approvers" row at the same level has an on-behalf approver equal to this row's
     * approver, meaning the added row duplicates a backup entry that already exists.
     * validatePRApprovalDetails drops such rows instead of refusing them.
     */
    private boolean isBackupApproverEntry(DataObject dob, Row row) throws Exception {
        boolean backupApproverEntry = false;
        Long levelId = (Long) row.get("LEVELINFOID");
        Long approverId = (Long) row.get("APPROVERID");
        Iterator iter = dob.getRows("approvers");
        while (iter.hasNext()) {
            Row oldApprovals = (Row) iter.next();
            Long oldLevelId = (Long) oldApprovals.get("LEVELINFOID");
            Long oldApproverId = (Long) oldApprovals.get("OBO_APPROVERID");
            // All three must hold: the old row has an on-behalf id, it equals this APPROVERID, and
            // the level ids match.
            if (oldApproverId != null && oldApproverId.equals(approverId) && levelId.equals(oldLevelId)) {
                backupApproverEntry = true;
                break;
            }
        }
        return backupApproverEntry;
    }
}
