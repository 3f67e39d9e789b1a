package com.adventnet.mspdesk.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The MSP edition's customer accounts: the accounts a user may work with. The edition comes with
 * the MSP licence, which this program does not have (as MSPFactory's account util), so there is no
 * instance to hand out.
 */
public abstract class AccountUtil {

    public static AccountUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The accounts, id to name, that the user may work with. */
    public abstract Map getAllAccounts(Long userId) throws Exception;

    /** The id of the account of that name, added when there is none. */
    public abstract Long getOrCreateAccount(String accountName) throws Exception;

    /** The id of the account of that name, or null. */
    public abstract Long getMSPAccountId(String accountName) throws Exception;

    /** The ids of the accounts that the user may work with. */
    public abstract ArrayList getUserAccounts(Long userId) throws Exception;

    /** The account fields that the administrator chose to show in the API. */
    public abstract LinkedHashSet getConfiguredAccFieldsForAPI() throws Exception;

    /** The account of the site; null for a deleted site. */
    public abstract Long getAccountForSite(Long siteId) throws Exception;

    /** The account that a deleted site lay under. */
    public abstract Long getAccountForDeletedSite(Long siteId) throws Exception;

    public abstract String getAccountName(Long accountId) throws Exception;

    /** Whether the account was made inactive (its records are then not edited). */
    public abstract boolean isInactiveAccount(Long accountId) throws Exception;

    /** The ids of the accounts that the signed-in user may work with. */
    public abstract ArrayList getUserAccounts() throws Exception;

    /** The ids of the accounts that the user may work with, as kept (not to be changed). */
    public abstract java.util.Set getUserAccounts_ReadOnly(Long userId) throws Exception;

    /** Every account, id to name, as kept (not to be changed). */
    public abstract Map getAllAccounts_ReadOnly() throws Exception;

    /** The account of the service provider itself (the MSP organization). */
    public abstract Long getMSPOrganization() throws Exception;

    /** The account of the change. */
    public abstract Long getAccountForChange(Long changeId) throws Exception;

    /** Sets the account on the thread, for what is done for it next (a notice's mail). */
    public abstract void setThreadLocalAccount(Long accountId) throws Exception;

    /** The account managers of the account, user id to name. */
    public abstract java.util.Hashtable getAccManagersForAccount(Long accountId) throws Exception;

    /** The user who is the account's point of contact. */
    public abstract Long getPointOfContactForAccount(Long accountId) throws Exception;

    /** The account of the requester. */
    public abstract Long getRequesterAccount(Long userId) throws Exception;

    /** The account's sites, id to name. */
    public abstract Map<Long, String> getSitesForAccount(Long accountId) throws Exception;

    /** The account's sites that the user may work with, id to name. */
    public abstract Map<Long, String> getSitesForAccount(Long accountId, Long userId) throws Exception;

    /** The site that the account's records take when none is given. */
    public abstract Long getDefaultSiteForAccount(Long accountId) throws Exception;

    /** The accounts, id to name, that the user may work with, as kept (not to be changed). */
    public abstract Map getAllAccounts_ReadOnly(Long userId) throws Exception;

    /** Every account, id to name. */
    public abstract java.util.HashMap<Long, String> getAllAccounts() throws Exception;

    /** The account of each of the sites, site id to account id. */
    public abstract Map<Long, Long> getAccountsForSites(Long[] siteIds) throws Exception;

    /** The sites of the accounts, id to name (of the user's when one is given; deleted ones too when asked). */
    public abstract Map<Long, String> getSitesForAccounts(Long[] accountIds, Long userId, boolean withDeleted) throws Exception;

    /** The sites of each of the accounts, account id to site ids (of the user's when one is given), of the site type. */
    public abstract Map<Long, ArrayList<Long>> getAccountSiteMap(Long[] accountIds, Long userId, int siteType) throws Exception;

    /** The account of every site, site id to account id. */
    public abstract Map<Long, Long> getSiteAccountMap() throws Exception;
}
