/*
 * Adds account-aware handling to request notifications. Under an SCP license, every override
 * delegates straight to the parent class. Otherwise, getNotificationAddress moves the account
 * manager and point-of-contact role IDs from the org-role lists into the placeholder lists.
 * getPlaceHoldersAddresses then expands those IDs into the users of the request's account. While
 * the parent class sends, sendNotification places the request's account ID under key "1" of the
 * MSPThreadLocal map, and afterwards it puts back whatever value was there before.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestNotificationActionDispatcher extends RequestNotificationActionDispatcher {

    private static Logger logger = Logger.getLogger(MSPRequestNotificationActionDispatcher.class.getName());

    public MSPRequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public MSPRequestNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module,
                                                  JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    @Override
    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            super.sendNotification(inputNotificationActionDetail);
        } else {
            // The account ID is read as a string here because the MSPThreadLocal map stores the
            // account under key "1" as a String value.
            String accountId = this.entityDOHolder.getNewEntityObject().getJSONObject("account").getString("id");
            logger.log(Level.INFO, "Setting Account ID in MSPThreadLocal for sending notification. Account id : {0}", accountId);
            HashMap mspThreadLocalMap = MSPThreadLocal.get();
            String oldAccountId = (String) mspThreadLocalMap.get("1");
            mspThreadLocalMap.put("1", accountId);
            MSPThreadLocal.set(mspThreadLocalMap);
            // The finally block puts the previous value back even if sending throws, so later work
            // on this thread sees the earlier account, which may be null.
            try {
                super.sendNotification(inputNotificationActionDetail);
            } finally {
                mspThreadLocalMap.put("1", oldAccountId);
                MSPThreadLocal.set(mspThreadLocalMap);
                logger.log(Level.FINE, " Account ID reseted to {0} ", oldAccountId);
            }
        }
    }

    @Override
    protected NotificationActionDetail getNotificationAddress(NotificationActionDetail notificationActionDetail) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return super.getNotificationAddress(notificationActionDetail);
        } else {
            // All four lists are copied, so the edits below are made on new lists that are then
            // set back on the detail object.
            ArrayList toPlaceholdeList = new ArrayList(notificationActionDetail.getToPlaceHolderList());
            ArrayList toOrgrolesList = new ArrayList(notificationActionDetail.getToOrgRolesList());

            ArrayList ccPlaceholdeList = new ArrayList(notificationActionDetail.getCcPlaceHolderList());
            ArrayList ccOrgrolesList = new ArrayList(notificationActionDetail.getCcOrgRolesList());

            Long accountMangerRoleID = MSPDeskUtil.getInstance().getAccountManagersRoleId();
            Long pocRoleID = MSPDeskUtil.getInstance().getPointOfContactRoleId();

            // To transfer Account managers and Point of contact roles from Org list to place holder list, to handle them differenntly.

            if (toOrgrolesList.contains(accountMangerRoleID)) {
                // The argument is a Long, so ArrayList.remove(Object) is used and removes the
                // first element equal to the role ID, not an element at an index. For example,
                // with To org roles [5, 9] and account manager role 9, To org roles becomes [5]
                // and 9 is appended to the To placeholders.
                toOrgrolesList.remove(accountMangerRoleID);
                toPlaceholdeList.add(accountMangerRoleID);
            }

            if (ccOrgrolesList.contains(accountMangerRoleID)) {
                ccOrgrolesList.remove(accountMangerRoleID);
                ccPlaceholdeList.add(accountMangerRoleID);
            }

            if (toOrgrolesList.contains(pocRoleID)) {
                toOrgrolesList.remove(pocRoleID);
                toPlaceholdeList.add(pocRoleID);
            }

            if (ccOrgrolesList.contains(pocRoleID)) {
                ccOrgrolesList.remove(pocRoleID);
                ccPlaceholdeList.add(pocRoleID);
            }

            // The placeholder lists are set before the org-role lists. Both are set before the
            // parent class builds the addresses, so the moved role IDs reach
            // getPlaceHoldersAddresses.
            notificationActionDetail.setPlaceHolderList(toPlaceholdeList, ccPlaceholdeList);
            notificationActionDetail.setOrgRolesList(toOrgrolesList, ccOrgrolesList);

            super.getNotificationAddress(notificationActionDetail);
        }
        // The method returns the same detail object that was passed in, not the value returned by
        // the parent call.
        return notificationActionDetail;

    }

    @Override
    public void getPlaceHoldersAddresses(List placeHolders, WorkFlowConfig.NotificationModeType mode, NotificationActionDetail notificationDetails, NotificationAddressType addressType) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            super.getPlaceHoldersAddresses(placeHolders, mode, notificationDetails, addressType);
        } else {
            Long accountMangerRoleID = MSPDeskUtil.getInstance().getAccountManagersRoleId();
            Long pocRoleID = MSPDeskUtil.getInstance().getPointOfContactRoleId();
            // The account ID is read before the empty check, so the request must carry an
            // "account" object even when the placeholder list is empty.
            Long accountId = this.entityDOHolder.getNewEntityObject().getJSONObject("account").getLong("id");

            if (placeHolders != null && !placeHolders.isEmpty()) {
                if (placeHolders.contains(accountMangerRoleID)) {
                    Hashtable accManagers = AccountUtil.getInstance().getAccManagersForAccount(accountId);
                    Set<Long> accManagersids = accManagers.keySet();

                    for (Long userId : accManagersids) {
                        this.appendUserAddress(userId, mode, notificationDetails, addressType);

                        // The display type becomes REQREPLY if any added account manager is a
                        // requester. Nothing here sets it back, so one requester is enough to
                        // decide it.
                        if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                            notificationDetails.setNotificationDisplayType("REQREPLY");
                        }
                    }
                }

                if (placeHolders.contains(pocRoleID)) {
                    Long pocUserId = AccountUtil.getInstance().getPointOfContactForAccount(accountId);
                    this.appendUserAddress(pocUserId, mode, notificationDetails, addressType);

                    if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(pocUserId))) {
                        notificationDetails.setNotificationDisplayType("REQREPLY");
                    }
                }

                // The parent class only sees the placeholders when the list is non-empty. It
                // receives the role IDs too, because they were not removed from this list.
                super.getPlaceHoldersAddresses(placeHolders, mode, notificationDetails, addressType);
            }
        }
    }

}
