package com.adventnet.servicedesk.utils;

import java.util.List;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;

/**
 * The MSP edition's parts. Its desk util switches the thread's customer account while a workflow
 * notifies; the edition comes with the MSP licence, which this program does not have, so there is
 * none to hand out (its callers ask only under that licence).
 */
public class MSPFactory {

    /** What the MSP edition does for the account of a record. */
    public interface MSPDeskUtil extends MSPDeskUtilStub {
        /** Copies the integrations' plug-in settings (decrypted) for a file backup, a migration's or not (BackupUtil). */
        void backUpIntegrations(boolean isDBMigration) throws Exception;

        /** The report's title with the account and site its filter picks (an MSP report's). */
        String handleAccountSiteFilterInReportTitle(String reportTitle, String filterSiteID, String filterAccountID);

        /** Sets the record's account on the thread; the first element is the account it replaced. */
        List handleThreadLocalForWFNotification(String module, Object entityDOHolder) throws Exception;

        void setAccountInThreadLocal(String account);

        /** Whether the signed-in user may see every account's projects. */
        boolean checkAccessForViewAllProjects() throws Exception;

        /** The site that a scan's XML names for its workstation. */
        String getSiteFromXML(org.w3c.dom.Document scanDocument) throws Exception;

        /** Whether a directory import moves an existing user to the site the directory gives. */
        boolean overrideUserSite() throws Exception;

        /** The account's users, login name to user id. */
        java.util.Map<String, Long> getLoginNamesVsUserIdsForAccount(Long accountId) throws Exception;

        /** The notification's template as the account of the record (a comment's) has it. */
        com.calvodex.servicedesk.notification.form.NotificationContentForm modifyNotifyFormForMSP(com.calvodex.servicedesk.notification.form.NotificationContentForm notifyForm, com.calvodex.sdpod.v3api.bean.EntityBeanObject bean) throws Exception;

        /** Whether the reports integration records a renamed value (of an account's record) for the reporting service. */
        boolean checkZRStaticDO(long moduleId, String columnAlias, String oldValue, String newValue, String referToAlias, String referValue, long pkId) throws Exception;

        /** The account's sites that are not deleted, leaving out those listed. */
        com.adventnet.persistence.DataObject getNotDeletedSites(String[] sites) throws Exception;

        /** The survey rule's field for a column of the edition's tables (the SCP edition's). */
        String getColumnIdForSurveyCrit(String columnName) throws Exception;

        /** The column of a survey rule's edition field (the account, sub-account, support representative). */
        com.adventnet.ds.query.Column getSurveyRuleCrit(int fieldId) throws Exception;

        /** Joins the SCP edition's tables to the survey's request query. */
        void createSelectQueryForSCP(com.adventnet.ds.query.SelectQueryImpl query) throws Exception;

        /** The department that a site's new users go to until one is given them. */
        Long getUnassignedDepartmentForSite(Long siteId) throws Exception;

        /** The account of a mail: the account whose support address is among the addresses. */
        Long getAccountIdForEmailAddresses(String addresses) throws Exception;

        /** The account of a requester's address: the account whose configured domain it is of. */
        Long getAccountIdForRequester(String address) throws Exception;

        /** The account of the group whose mail address is among the addresses. */
        Long getAccountIdFromQueueMail(String addresses) throws Exception;
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The MSP edition's customer accounts: a user's account and the web address each is served at. */
    public interface AccountUtil {
        String getAccountBasedUrlForUserId(Long userId, boolean withProtocol) throws Exception;

        Long getRequesterAccount(Long userId) throws Exception;

        String getAccountBasedUrlForAccountID(Long accountId) throws Exception;

        Long getAccountForSite(Long siteId) throws Exception;

        String getAccountName(Long accountId) throws Exception;

        Long getMSPAccountId(String accountName) throws Exception;

        Long getOrCreateAccount(String accountName) throws Exception;

        Long getDefaultSiteForAccount(Long accountId) throws Exception;

        Long createSite(String siteName, Long accountId) throws Exception;

        Long getSiteId(String accountName, String siteName) throws Exception;

        /** The account of the MSP's own organisation (not a customer's). */
        Long getMSPOrganization() throws Exception;

        /** Whether the account is another account's sub-account. */
        boolean isSubAccount(Long accountId) throws Exception;

        /** The name of the account that the site is of. */
        String getAccountNameFromSite(Long siteId) throws Exception;
    }

    public static AccountUtil getAccountUtil() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The MSP edition's directory domains that several accounts share. */
    public interface MSPAssetUtil {
        boolean isSharedDomain(Long domainId) throws Exception;

        boolean isDomainSharedForAccount(Long domainId, Long accountId) throws Exception;

        Long getAccountForDomain(Long domainId) throws Exception;

        void deleteSharedDomainOUMapping(Object[] ouIds) throws Exception;

        void markSelectedSharedOus(Long domainId, long[] ouIds, String objectType) throws Exception;
    }

    public static MSPAssetUtil getMSPAssetUtil() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The MSP edition's CMDB: a CI's site among those of a customer account. */
    public interface MSPCMDBUtil {
        /** The id of the account's site of the name (created where the user may); null for a blank name. */
        Long getSiteIdForImport(String siteName, javax.servlet.http.HttpServletRequest request, String accountName) throws Exception;
    }

    public static MSPCMDBUtil getMSPCMDBUtil() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The MSP edition's billing: whether the signed-in user may see a request's total cost. */
    public interface MSPBillingUtil {
        boolean isAllowedToViewTotalCost() throws Exception;
    }

    public static MSPBillingUtil getMSPBillingUtil() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
