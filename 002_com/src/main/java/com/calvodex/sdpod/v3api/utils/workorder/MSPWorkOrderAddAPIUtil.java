package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MSP version of work-order add handling. It adds site validation, deriving the account from the
 * site, status-change operations after insert, and an account-reason history diff.
 */
public class MSPWorkOrderAddAPIUtil extends WorkOrderAddAPIUtil {
    private static Logger logger = Logger.getLogger(MSPWorkOrderAddAPIUtil.class.getName());

    public MSPWorkOrderAddAPIUtil () throws Exception {
        super();
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
     * initialisation makes that build happen once and thread-safely.
     */
    private static class ObjectHolder {
        public static MSPWorkOrderAddAPIUtil instance;
        static {
            try {
                // A class registered under "WORKORDERADDAPI_UTIL" takes precedence, and the cast
                // requires it to be this class or a subclass. This class is used only when that
                // lookup returns null.
                instance = (MSPWorkOrderAddAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL",null);
                if(instance == null){
                    instance = new MSPWorkOrderAddAPIUtil();
                }
            }catch (Exception e){
                // If creation fails, instance stays null and getInstance returns null for the life
                // of the class.
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAddAPIUtil:",e);
            }
        }
    }

    public static MSPWorkOrderAddAPIUtil getInstance() {
        return ObjectHolder.instance;
    }

    @Override
    public void setAddRequestPreDefaultValues(WorkOrder woBean) throws Exception {
        super.setAddRequestPreDefaultValues(woBean);
        MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;
        // Requester users skip site-name validation altogether.
        if (!ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {
            validateSiteName(woBean);
        }

        /**
         * if only site is provided in the incoming request, its corresponding account-id is fetched and used.
         * specifying site and account is redundant. This redundancy is resolved here.
         */
        if ((mspWoBean.has("site") || mspWoBean.getSiteID() != null) && (!mspWoBean.has("account"))) {
            // An account given explicitly in the request is never overwritten by the site's
            // account.
            Long siteAccount = AccountUtil.getInstance().getAccountForSite(mspWoBean.getSiteID());
            mspWoBean.setAccountID(siteAccount);
        }
    }

    /**
     * validation of the site value set in the request.
     * The site must be mapped with the account of the requester.
     * @param woBean WorkOrder bean object where the final object's fields are filled and used for JSON-object generation
     * @throws Exception when the validation fails.
     */
    public void validateSiteName(WorkOrder woBean) throws Exception {
        MSPWorkOrder mspWoBean = (MSPWorkOrder) woBean;   // site is specific to MSP
        if (mspWoBean.getSiteName() != null) {
            HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
            // The name is checked only when a requester is set and that requester is not a
            // technician.
            if (woBean.getRequesterID() != null && !hdSdUtil.isTechnicianCheck(woBean.getRequesterID())) {
                Long accId = AccountUtil.getInstance().getRequesterAccount(woBean.getRequesterID());  // account of the requester
                Map<Long, String> siteMap = AccountUtil.getInstance().getSitesForAccount(accId);
                String siteName = mspWoBean.getSiteName();
                Long siteId = null;

                // If the bean's current site ID already belongs to the requester's account, the
                // given name is not compared at all.
                if (siteMap.containsKey(woBean.getSiteID())) {  // site filled by default.. no need for name-check
                    return;
                } else {
                    for (Map.Entry<Long, String> entry: siteMap.entrySet()) {
                        // Names match case-insensitively. If two sites differ only by case, the
                        // map's iteration order decides which one is taken.
                        if (siteName.equalsIgnoreCase(entry.getValue())) {
                            siteId = entry.getKey();
                            break;
                        }
                    }
                }

                if (siteId != null) {    // non-null when given site is found in the possible site-list of that account
                    woBean.setSiteID(siteId);
                } else {
                    // Raised when the name matches none of the requester's account sites; the
                    // bean's site ID is left unchanged.
                    throw new SDPAPIException("sdp.api.v3.validation.account.site.name.invalid", 20004);
                }
            }
        }
    }

    @Override
    public void invokePostDBHandlingForAdd(WorkOrder woBean, DataObject woDO, EntityEvent event) throws Exception {
        super.invokePostDBHandlingForAdd(woBean, woDO, event);
        // Status-change operations run only after the base post-insert handling has finished.
        MSPWorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation(woBean, event);
    }

    @Override
    protected void assignRequesterSite(WorkOrder woBean, Boolean isRequester) throws Exception {
        MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
        Long accountID = mspWOBean.getAccountID();
        Long requesterID = mspWOBean.getRequesterID();

        // For a technician requester with an account set, use the account's default site if the user can access it, else the first accessible site.
        if (accountID != null && ServiceDeskUtil.getInstance().isTechnicianCheck(requesterID)) {
            Long accountDefaultSite = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
            Map userSites = AccountUtil.getInstance().getSitesForAccount(accountID, requesterID);
            // A null default site or one the user cannot access falls through to the loop. The
            // loop takes the first key in map iteration order, and an empty map leaves the site ID
            // unchanged.
            if (userSites.containsKey(accountDefaultSite)) {
                mspWOBean.setSiteID(accountDefaultSite);
            } else {
                for (Object key : userSites.keySet()) {
                    mspWOBean.setSiteID((Long) key);
                    break;
                }
            }
        } else {
            // A missing account or a non-technician requester uses the base site assignment.
            super.assignRequesterSite(woBean, isRequester);
        }
    }

    public boolean getIsAccMngr() throws Exception {
        // True when the current user holds the SDAccountManager role.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager");
    }

    /**
     * The account-reason shall be appended to history diff as well.
     * any other Tech-specific history shall be added here.
     */
    @Override
    public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
        DataObject historyDO =  super.handleHistoryForAdd(woDO, woTransObj);
        Row historyRow = historyDO.getRow("WorkOrderHistory");
        JSONObject accountReasonObj = (JSONObject) APIContext.getAPIRequest().getTransientValue("MSP_REQUEST_ACCOUNT_REASON");
        // A diff row is added only when the current API request carries a non-empty account-reason
        // object. Its old value is "" and its new value is the object's JSON text.
        if (accountReasonObj != null && !accountReasonObj.isEmpty()) {
            historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "REQUEST_ACCOUNT_REASON", "", accountReasonObj.toString()));
        }
        return historyDO;
    }
}
