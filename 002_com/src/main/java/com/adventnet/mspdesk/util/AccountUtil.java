package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.AccountDefForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The MSP edition's customer accounts: the accounts a user may work with. The edition comes with
 * the MSP licence, which this program does not have (as MSPFactory's account util), so there is no
 * instance to hand out. Its members refuse too: the customer portal edition's SCPAccountUtil, which builds
 * on it, hands the plain accounts on to them, and those are the MSP edition's.
 */
public abstract class AccountUtil {

    public static AccountUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The accounts, id to name, that the user may work with. */
    public Map getAllAccounts(Long userId) throws Exception {
        throw notLicensed();
    }

    /** The id of the account of that name, added when there is none. */
    public Long getOrCreateAccount(String accountName) throws Exception {
        throw notLicensed();
    }

    /** The id of the account of that name, or null. */
    public Long getMSPAccountId(String accountName) throws Exception {
        throw notLicensed();
    }

    /** The ids of the accounts that the user may work with. */
    public ArrayList getUserAccounts(Long userId) throws Exception {
        throw notLicensed();
    }

    /** The account fields that the administrator chose to show in the API. */
    public LinkedHashSet getConfiguredAccFieldsForAPI() throws Exception {
        throw notLicensed();
    }

    /** The account of the site; null for a deleted site. */
    public Long getAccountForSite(Long siteId) throws Exception {
        throw notLicensed();
    }

    /** The account that a deleted site lay under. */
    public Long getAccountForDeletedSite(Long siteId) throws Exception {
        throw notLicensed();
    }

    public String getAccountName(Long accountId) throws Exception {
        throw notLicensed();
    }

    /** Whether the account was made inactive (its records are then not edited). */
    public boolean isInactiveAccount(Long accountId) throws Exception {
        throw notLicensed();
    }

    static IllegalStateException notLicensed() {
        return new IllegalStateException("The MSP edition is not licensed");
    }

    /** The names of the map (id to name) in lower case, each to its id. */
    public HashMap getValueKeyMapInLowerCase(Map idToName) throws Exception {
        HashMap nameToId = new HashMap();
        for (Iterator it = idToName.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            nameToId.put(String.valueOf(entry.getValue()).toLowerCase(), entry.getKey());
        }
        return nameToId;
    }

    /** Every account, id to name (a map of the kind the caller takes). */
    public <T extends Map<Long, String>> T getAllAccounts() throws Exception {
        throw notLicensed();
    }

    public Map getAllAccounts(boolean getOnlyActiveAccounts) throws Exception {
        throw notLicensed();
    }

    public Map getAllAccounts_ReadOnly(Long userId, boolean getOnlyActiveAccounts) throws Exception {
        throw notLicensed();
    }

    public Map getAllAccounts_ReadOnly(boolean getOnlyActiveAccounts) throws Exception {
        throw notLicensed();
    }

    public HashMap getAllPortalAccounts() throws Exception {
        throw notLicensed();
    }

    public Criteria getAccountActiveCriteria(boolean isActive) {
        throw notLicensed();
    }

    public Long getRequesterAccount(Long userId) throws Exception {
        throw notLicensed();
    }

    public Long getMSPOrganization() throws Exception {
        throw notLicensed();
    }

    public String getAccNameAcrossPortal(Long accountId) throws Exception {
        throw notLicensed();
    }

    public Long getAccountIdAcrossPortalInLowerCase(String accountName) throws Exception {
        throw notLicensed();
    }

    public DataObject getAccountDetails(Long accountId) throws Exception {
        throw notLicensed();
    }

    public DataObject getAccountDetails(Long accountId, boolean additionalFields) throws Exception {
        throw notLicensed();
    }

    public DataObject addAccount(AccountDefForm form, Long userId, String ciTypeId, HttpServletRequest request, Boolean hasAttachments) throws Exception {
        throw notLicensed();
    }

    public DataObject addAccountInfo(AccountDefForm form, Long userId) throws Exception {
        throw notLicensed();
    }

    public void setCIDetails(HttpServletRequest request, AccountDefForm form, DataObject ciDO, String ciTypeId) throws Exception {
        throw notLicensed();
    }

    public DataObject handleAccount(AccountDefForm form, Long accountId, HttpServletRequest request, DataObject accountDO, Boolean hasAttachments, String operation) throws Exception {
        throw notLicensed();
    }

    public DataObject updateAccount(AccountDefForm form, Long accountId, String ciTypeId, HttpServletRequest request, Boolean hasAttachments) throws Exception {
        throw notLicensed();
    }

    public DataObject updateAccountInfo(AccountDefForm form, DataObject accountDO, HttpServletRequest request) throws Exception {
        throw notLicensed();
    }

    protected String getAccountNameFromForm(AccountDefForm form) throws Exception {
        throw notLicensed();
    }

    public void markAccountAsInactive(Long[] accountIds) throws Exception {
        throw notLicensed();
    }

    public void markAccountAsActive(Long[] accountIds) throws Exception {
        throw notLicensed();
    }

    public void deleteAccountDependencies(Long accountId, Boolean fromAPI) throws Exception {
        throw notLicensed();
    }

    public void deleteAccountAttachments(Long accountId, Long helpdeskId) throws Exception {
        throw notLicensed();
    }

    public SelectQuery getAccountsListViewSelectQuery() throws Exception {
        throw notLicensed();
    }

    public Criteria getAccountsListViewSearchCriteria(String keyword) throws Exception {
        throw notLicensed();
    }

    public void setAccAttrInRequest(HttpServletRequest request) throws Exception {
        throw notLicensed();
    }

    /** The accounts' additional fields for the business rules, as ServiceDeskUtil.getUserDefinedFields4BR. */
    public java.util.Vector getAccAddFieldForBR() throws Exception {
        throw notLicensed();
    }

    /** The accounts, id to name, that the sales representative looks after. */
    public Map getSalesRepAccounts(Long userId) throws Exception {
        throw notLicensed();
    }

    /** The accounts of the map as a JSON array. */
    public JSONArray convertMapToJSON(Map map, String keyName, String idName, String valueName) throws Exception {
        throw notLicensed();
    }

    /** The map's entries as a JSON array under that key (the topic groups of the customer portal). */
    public JSONArray convertMapToJSON(Map map, String keyName, boolean flag) throws Exception {
        throw notLicensed();
    }

    /** The ids of the accounts that the signed-in user may work with. */
    public ArrayList getUserAccounts() throws Exception {
        throw notLicensed();
    }

    /** The ids of the accounts that the user may work with, as kept (not to be changed). */
    public java.util.Set getUserAccounts_ReadOnly(Long userId) throws Exception {
        throw notLicensed();
    }

    /** Every account, id to name, as kept (not to be changed). */
    public Map getAllAccounts_ReadOnly() throws Exception {
        throw notLicensed();
    }

    /** The account of the change. */
    public Long getAccountForChange(Long changeId) throws Exception {
        throw notLicensed();
    }

    /** Sets the account on the thread, for what is done for it next (a notice's mail). */
    public void setThreadLocalAccount(Long accountId) throws Exception {
        throw notLicensed();
    }

    /** The account managers of the account, user id to name. */
    public java.util.Hashtable getAccManagersForAccount(Long accountId) throws Exception {
        throw notLicensed();
    }

    /** The user who is the account's point of contact. */
    public Long getPointOfContactForAccount(Long accountId) throws Exception {
        throw notLicensed();
    }

    /** The account's sites, id to name. */
    public Map<Long, String> getSitesForAccount(Long accountId) throws Exception {
        throw notLicensed();
    }

    /** The account's sites that the user may work with, id to name. */
    public Map<Long, String> getSitesForAccount(Long accountId, Long userId) throws Exception {
        throw notLicensed();
    }

    /** The site that the account's records take when none is given. */
    public Long getDefaultSiteForAccount(Long accountId) throws Exception {
        throw notLicensed();
    }

    /** The accounts, id to name, that the user may work with, as kept (not to be changed). */
    public Map getAllAccounts_ReadOnly(Long userId) throws Exception {
        throw notLicensed();
    }

    /** The account of each of the sites, site id to account id. */
    public Map<Long, Long> getAccountsForSites(Long[] siteIds) throws Exception {
        throw notLicensed();
    }

    /** The sites of the accounts, id to name (of the user's when one is given; deleted ones too when asked). */
    public Map<Long, String> getSitesForAccounts(Long[] accountIds, Long userId, boolean withDeleted) throws Exception {
        throw notLicensed();
    }

    /** The sites of each of the accounts, account id to site ids (of the user's when one is given), of the site type. */
    public Map<Long, ArrayList<Long>> getAccountSiteMap(Long[] accountIds, Long userId, int siteType) throws Exception {
        throw notLicensed();
    }

    /** The account of every site, site id to account id. */
    public Map<Long, Long> getSiteAccountMap() throws Exception {
        throw notLicensed();
    }

    /** Whether the account is the service provider's own (the MSP organization). */
    public boolean isMSPOrganization(Long accountId) throws Exception {
        return accountId != null && accountId.equals(getMSPOrganization());
    }

    /** The sites with their accounts' names, by site id. */
    public Map getSiteAccountList(Long userId, boolean activeOnly, String searchText, String selectedIds, boolean withAccountName) throws Exception {
        throw notLicensed();
    }

    /** The accounts with an outgoing mail server of their own and those without, for the mail settings page. */
    public org.json.JSONObject getOutgoingMailSeverAccountConfigJSON() throws Exception {
        throw notLicensed();
    }

    /** The sender name of the account's outgoing mails (null: the server's). */
    public void updateSenderName(Long accountId, String senderName) throws Exception {
        throw notLicensed();
    }

    /** The accounts' definitions (AccountDefinition). */
    public DataObject getAccountDefinitionDO() throws Exception {
        throw notLicensed();
    }
}
