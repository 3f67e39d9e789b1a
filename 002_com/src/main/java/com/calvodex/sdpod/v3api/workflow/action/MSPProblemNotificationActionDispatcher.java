/*
 * Narrows and extends problem notification recipients to the problem's account. The account ID is
 * read from the "account" object of the problem being processed. Each user passes through an
 * eligibility check before an address is added. Account manager and point-of-contact org roles are
 * turned into that account's users before the parent class handles the role list. Before the
 * parent class sends anything, the account is stored as the thread-local account.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MSPProblemNotificationActionDispatcher extends ProblemNotificationActionDispatcher {

    private static Logger logger = Logger.getLogger(MSPProblemNotificationActionDispatcher.class.getName());

    public MSPProblemNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails) {
        super(workFlowExecutionIO, actionDetails);
    }

    public MSPProblemNotificationActionDispatcher(
            WorkFlowExecutionIO workFlowExecutionIO, String module,
            JSONObject jsonFromExternalScript) throws JSONException {
        super(workFlowExecutionIO, module, jsonFromExternalScript);
    }

    @Override
    protected void appendUserAddress(Long userId,
                                     WorkFlowConfig.NotificationModeType mode,
                                     NotificationActionDetail notificationActionOutput,
                                     NotificationAddressType addressType) throws Exception {
        // Users who are not eligible for problem mail on this account are logged and skipped, so
        // no address is added for them. Every address added through this class, including those
        // for the role users below, goes through this check.
        Long probAccountId = this.entityDOHolder.getNewEntityObject().getJSONObject("account").getLong("id");
        if (!MSPDeskUtil.getInstance().isUserEligibleForMail(userId, probAccountId, "problem")) {
            logger.log(Level.INFO, " Excluding notification for User with ID {0} of unauthorized account for problem with ID {1} ", new Object[]{userId, probAccountId});
        } else {
            super.appendUserAddress(userId, mode, notificationActionOutput, addressType);
        }
    }

    @Override
    protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {

        Long probAccountId = this.entityDOHolder.getNewEntityObject().getJSONObject("account").getLong("id");
        // The thread-local account is set before delegating so that the parent class's sending
        // runs with the problem's account. This class does not reset it afterwards.
        AccountUtil.getInstance().setThreadLocalAccount(probAccountId);   // mail sending part
        super.sendNotification(inputNotificationActionDetail);
    }


    /**
     * This method appends the users based on the type of the orgroles mapped to notifications.
     *
     * @param orgRoleIds orgRole IDs to be handled
     * @param mode Mode of Notification TO or CC
     * @param notificationDetails notifiaction Action Details
     * @param addressType Address Type EMAIL/SMS
     * @throws Exception
     */
    @Override
    public void getAddressesForOrgRoles(List orgRoleIds,
                                        WorkFlowConfig.NotificationModeType mode,
                                        NotificationActionDetail notificationDetails,
                                        NotificationAddressType addressType) throws Exception {
        // A null or empty role list skips the account-role lookups, but the parent class is still
        // called afterwards.
        if (orgRoleIds != null && !orgRoleIds.isEmpty()) {

            Long accountMangerRoleID = MSPDeskUtil.getInstance().getAccountManagersRoleId();
            Long pocRoleID = MSPDeskUtil.getInstance().getPointOfContactRoleId();
            Long accountId = this.entityDOHolder.getNewEntityObject().getJSONObject("account").getLong("id");

            // List.contains compares with equals, so a role only matches when the list holds a
            // Long with the same value. Each account manager is added through the overridden
            // appendUserAddress, so the eligibility filter still applies to them.
            if (orgRoleIds.contains(accountMangerRoleID)) {
                Hashtable accManagers = AccountUtil.getInstance().getAccManagersForAccount(accountId);
                Set<Long> accManagersids = accManagers.keySet();

                for (Long userId : accManagersids) {
                    this.appendUserAddress(userId, mode, notificationDetails, addressType);
                    notificationDetails.setNotificationDisplayType("PR_GEN");
                }

            }

            if (orgRoleIds.contains(pocRoleID)) {
                // There is one point of contact per account. That user is passed through the same
                // eligibility check and gets the same display type.
                Long pocUserId = AccountUtil.getInstance().getPointOfContactForAccount(accountId);
                this.appendUserAddress(pocUserId, mode, notificationDetails, addressType);
                notificationDetails.setNotificationDisplayType("PR_GEN");
            }
        }

        // The full role list, including the two account roles, is still handed to the parent class
        // after the account users have been added.
        super.getAddressesForOrgRoles(orgRoleIds, mode, notificationDetails, addressType);

    }
}
