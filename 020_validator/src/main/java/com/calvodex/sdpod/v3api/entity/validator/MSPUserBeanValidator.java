/*
 * Checks and fills in user payloads for managed-service setups, for requesters (entity "user") and
 * technicians (entity "technician"), on top of the parent user validator. preProcess fills in
 * defaults and derived fields: an empty account, domain links, requester roles and technician
 * accounts. validateEntityForAdd and validateEntityForUpdate then run the parent checks followed
 * by commonValidation, which enforces the account, department, reporting and role rules for each
 * entity. validateAndPreProcess adds the rule for unapproved status on requester updates. Site
 * expansion for account admins stores three lookup maps in instance fields, and the recursive site
 * walk reads them, so those maps must be loaded before the walk starts.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Behaviour branches on the entity name: "user" gets the requester rules and "technician" gets the
 * technician rules. Any other entity gets only the shared account, department and reporting_to
 * checks.
 */
public class MSPUserBeanValidator extends UserBeanValidator {

    /**
     * Singleton helper that every key-existence check, role lookup and ID conversion in this class
     * goes through.
     */
    private final MSPUserAPIUtil userUtil;

    public MSPUserBeanValidator(Entity entity) {
        super(entity);
        userUtil = MSPUserAPIUtil.getInstance();
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The request comes from the static context rather than a parameter, and its operation and
        // entity name decide whether the status rule below applies.
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The parent checks run first, so the status forced below is the last change made to the
        // bean.
        super.validateAndPreProcess(oldBean, newBean);

        // Toggling unapproved status
        if(EntityOperation.UPDATE == apiRequest.operation && "user".equals(apiRequest.inputData.getEntity().getName())) {
            // Callers that pass this role check skip the unapproved-status guard entirely.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester")) {

                // Users allowed to modify unapproved requesters always activate the user on update
                newBean.put("org_user_status", "ACTIVE");
            } else {
                // A missing status yields null, which matches neither value, so the update goes
                // ahead.
                String oldUserStatus = oldBean.optString("org_user_status", null);
                if ("UNAPPROVED".equals(oldUserStatus) || "REGISTERED".equals(oldUserStatus)) {
                    throw new SDPAPIException("unapproved.contact.update.auth.error", 4002);
                }
            }
        }
    }

    /**
     * For "user" the parent's bulk handling is skipped entirely; every other entity delegates to
     * it unchanged.
     */
    @Override
    public void handleBulkOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
        // Bulk handling of the parent validator is skipped for requesters
        if (!apiRequest.entity.getName().equals("user")) {
            super.handleBulkOperation(newBean, oldBean, apiRequest);
        }
    }

    /**
     * Shared by add, which passes a null oldBean, and update. It throws SDPAPIException on the
     * first rule broken, naming the offending field.
     */
    protected void commonValidation(EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        boolean isAssociatedRolesExist = userUtil.jsonKeyExistCheck(newBean, "associated_roles");
        accountDepartmentValidation(newBean);
        if (userUtil.jsonKeyExistCheck(newBean, "reporting_to")) {
            // The reporting manager must be in the same account as the user being saved. For
            // example, a user in account 5 reporting to someone in account 7 is rejected on
            // reporting_to.
            Long reportToUserId = newBean.getJSONObject("reporting_to").getLong("id");
            Long reportToUserAccountId = AccountUtil.getInstance().getRequesterAccount(reportToUserId);
            Long currentUserAccountId = userUtil.getAccountIdFromUserBean(newBean);
            if (!currentUserAccountId.equals(reportToUserAccountId)) {
                throw new SDPAPIException(4001, "reporting_to");
            }
        }
        if("user".equals(entity.getName())) {
            if (isAssociatedRolesExist) {
                JSONArray inputRoles = newBean.getJSONArray("associated_roles");
                boolean isAssociatedRolesExistInOldBean = userUtil.jsonKeyExistCheck(oldBean, "associated_roles");
                // A login_name made only of spaces trims to empty and counts as no login.
                boolean isLoginEnabled = userUtil.jsonKeyExistCheck(newBean, "login_name") && !newBean.getString("login_name").trim().isEmpty();
                // Roles can be set only if the stored user already had roles or a login name is
                // being given. A requester getting roles for the first time without a login is
                // rejected on login_name.
                if (!isAssociatedRolesExistInOldBean && !isLoginEnabled) {
                    throw new SDPAPIException(4012, "login_name");
                }

                Long accountManagerId = userUtil.getRoleId("SDAccountManager");
                Long pointOfContactId = userUtil.getRoleId("SDPointOfContact");
                // Point of contact and account manager cannot both be assigned in one request.
                if (userUtil.isDataExistInInput(pointOfContactId, inputRoles) && userUtil.isDataExistInInput(accountManagerId, inputRoles)) {
                    throw new SDPAPIException(4001, "associated_roles");
                }

                // Whenever either manager role is present, requester_allowed_to_view may only hold
                // the account-request value; preProcessRequesterAllowedToView writes that same
                // value.
                if (userUtil.jsonKeyExistCheck(newBean, "requester_allowed_to_view") && userUtil.isRequesterPocOrAccountManager(inputRoles) && newBean.getInt("requester_allowed_to_view") != UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST) {
                    throw new SDPAPIException("sdp.msp.admin.requester.cannot.update.or.add.allowed.to.view.for.user", 4001, "requester_allowed_to_view");
                }
            }
        } else if ("technician".equals(entity.getName())) {
            // A technician must belong to the MSP organization account; any other account fails on
            // "account".
            Long accountId = userUtil.getAccountIdFromUserBean(newBean);
            if (!accountId.equals(AccountUtil.getInstance().getMSPOrganization())) {
                throw new SDPAPIException(4001, "account");
            }
            if (isAssociatedRolesExist) {
                // Allows at most one admin role. With inputs [A, B] both listed by getAdminRoles,
                // the count reaches 2 on B and throws.
                int adminRoleCount = 0;
                List<String> adminRoles = Arrays.asList(userUtil.getAdminRoles());
                JSONArray inputRoles = newBean.getJSONArray("associated_roles");
                for (int index = 0; index < inputRoles.length(); index++) {
                    String roleName = userUtil.getRoleName(inputRoles.getJSONObject(index).getLong("id"));
                    if (adminRoles.contains(roleName)) {
                        ++adminRoleCount;
                        if (adminRoleCount > 1) {
                            throw new SDPAPIException(4001, "associated_roles");
                        }
                    }
                }

                // A technician may not hold roles meant for requesters, with SDGuest as the only
                // exception.
                ArrayList<String> requesterRoles = userUtil.getAllowedRolesForRequester();
                for (int index = 0; index < inputRoles.length(); index++) {
                    String roleName = userUtil.getRoleName(inputRoles.getJSONObject(index).getLong("id"));
                    if (!roleName.equals("SDGuest") && requesterRoles.contains(roleName)) {
                        throw new SDPAPIException(4001, "associated_roles");
                    }
                }


                // Roles are expanded with the roles they imply, so a role that implies SDAdmin or
                // ViewAssociatedAccountData counts as that role below.
                ArrayList<String> arrayOfAssociatedRolesWithImpliedRoles = RoleUtils.getInstance().getImpliedRolesForList(inputRoles);
                HashSet<String> associatedRolesWithImpliedRoles = new HashSet<>(arrayOfAssociatedRolesWithImpliedRoles);

                // Without associated_accounts, this passes only when associated_sites is given and
                // isAssociatedSitesOtherThanDefaultSiteAvailable returns false; otherwise it fails
                // on associated_accounts.
                if (associatedRolesWithImpliedRoles.contains("ViewAssociatedAccountData") && !associatedRolesWithImpliedRoles.contains("SDAdmin")) {
                    boolean associatedSitesOtherThanDefaultSiteAvailable = userUtil.isAssociatedSitesOtherThanDefaultSiteAvailable(newBean);

                    if (!userUtil.jsonKeyExistCheck(newBean, "associated_accounts") && (!userUtil.jsonKeyExistCheck(newBean, "associated_sites") || associatedSitesOtherThanDefaultSiteAvailable)) {
                        throw new SDPAPIException(4012, "associated_accounts");
                    }
                } else if (!associatedRolesWithImpliedRoles.contains("SDAdmin") && !userUtil.jsonKeyExistCheck(newBean, "associated_sites")) {
                    throw new SDPAPIException(4012, "associated_sites");
                }
            } else if (!userUtil.jsonKeyExistCheck(newBean, "associated_sites")) {
                throw new SDPAPIException(4012, "associated_sites");
            }
        }
    }

    /**
     * Account and department must fit together. At least one must be present, a department the
     * caller gave must map to an account, and when the caller gave both, that account must match.
     * For example, department 12 in account 3 sent with account 4 fails on "account".
     */
    public void accountDepartmentValidation(EntityBeanObject newBean) throws Exception {
        // Only fields flagged as caller-supplied are cross-checked, so values filled in during
        // preprocessing skip the department-to-account checks below.
        boolean isAccountUserGiven = newBean.isUserGivenField("account");
        boolean isDepartmentUserGiven = newBean.isUserGivenField("department");
        boolean isAccountExist = userUtil.jsonKeyExistCheck(newBean, "account");
        boolean isDepartmentExist = userUtil.jsonKeyExistCheck(newBean, "department");
        if (!isAccountExist && !isDepartmentExist) {
            throw new SDPAPIException(4001, "department");
        }

        if (isDepartmentExist && isDepartmentUserGiven) {
            Long departmentId = new Long(newBean.getJSONObject("department").getLong("id"));
            if (userUtil.getAccountForDepartment(departmentId) == null) {
                throw new SDPAPIException(4001, "department");
            }
        }

        if (isDepartmentExist && isDepartmentUserGiven && isAccountExist && isAccountUserGiven) {
            Long accountId = new Long(newBean.getJSONObject("account").getLong("id"));
            Long departmentId = new Long(newBean.getJSONObject("department").getLong("id"));
            // getAccountForDepartment cannot return null here, because the earlier check under a
            // subset of these conditions would already have thrown.
            if (!userUtil.getAccountForDepartment(departmentId).equals(accountId)) {
                throw new SDPAPIException(4001, "account");
            }
        }
    }

    @Override
    protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        super.validateEntityForAdd(newBean, apiRequest);
        // On add, unapproved users must not carry a non-blank login name.
        boolean isLoginEnabled = userUtil.jsonKeyExistCheck(newBean, "login_name") && !newBean.getString("login_name").trim().isEmpty();
        if (userUtil.isUnApprovedUser(newBean) && isLoginEnabled) {
            throw new SDPAPIException(4001, "login_name");
        }

        // Payloads marked as coming from the mail API skip commonValidation unless they carry a
        // department. For example, dataFrom "MailAPI" with no department adds the user without the
        // shared checks.
        boolean isDataFromMailApi = userUtil.jsonKeyExistCheck(newBean, "dataFrom") && newBean.get("dataFrom").equals("MailAPI");

        // Unapproved users also skip commonValidation entirely on add.
        if(!userUtil.isUnApprovedUser(newBean) && ( !isDataFromMailApi || userUtil.jsonKeyExistCheck(newBean, "department"))) {
            commonValidation(newBean, null);
        }
    }

    public void validatingAssociatedRolesForUser(EntityBeanObject newBean) throws Exception {
    }

    @Override
    protected void validateEntityForUpdate(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
        // Unlike add, update always runs commonValidation, with the stored bean available for the
        // old-role check.
        super.validateEntityForUpdate(newBean, oldBean, apiRequest);
        commonValidation(newBean, oldBean);
    }

    /**
     * Applies only when the logged-in user is editing their own record. It throws whenever
     * compareJSONArray returns true for the new and old role lists.
     */
    protected void associatedRolesValidation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
        if (APIContext.getLoggedInUserId().equals(apiRequest.inputData.getEntityId())) {
            Boolean isValid = UserAPIUtil.getInstance().compareJSONArray(newBean.getAssociatedRoles(), oldBean.getAssociatedRoles());
            if (isValid) {
                throw new SDPAPIException("sdp.api.user.cannot.update.role.for.user", 4001, "associated_roles");
            }
        }
    }

    @Override
    protected void associatedSiteValidationBuildSpecific(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // Callers with the SDAccountAdmin role skip the parent's site validation.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
            super.associatedSiteValidationBuildSpecific(newBean, apiRequest);
        }
    }

    /**
     * Trims the candidate roles an account manager would be auto-granted, so optional roles the
     * input did not ask for are not added. The four report roles act as a group. If any one is
     * requested, all four stay as candidates; for example, asking only for ViewReports leaves the
     * other three to be added as well.
     */
    private void checkAndRemoveUnwantedRolesForCurrentAccManager(ArrayList<String> allRoles, JSONArray inputRoles) throws Exception {

        // Report Roles
        if (!userUtil.isDataExistInInput(userUtil.getRoleId("ViewReports"), inputRoles) && !userUtil.isDataExistInInput(userUtil.getRoleId("ModifyReports"), inputRoles) && !userUtil.isDataExistInInput(userUtil.getRoleId("CreateReports"), inputRoles) && !userUtil.isDataExistInInput(userUtil.getRoleId("DeleteReports"), inputRoles)) {
            allRoles.remove("ViewReports");
            allRoles.remove("CreateReports");
            allRoles.remove("ModifyReports");
            allRoles.remove("DeleteReports");
        }

        // View Changes
        if (!userUtil.isDataExistInInput(userUtil.getRoleId("ViewChanges"), inputRoles)) {
            allRoles.remove("ViewChanges");
        }

        // View Problems
        if (!userUtil.isDataExistInInput(userUtil.getRoleId("ViewProblems"), inputRoles)) {
            allRoles.remove("ViewProblems");
        }

        // View Worklog
        if (!userUtil.isDataExistInInput(userUtil.getRoleId("ViewWorkLog"), inputRoles)) {
            allRoles.remove("ViewWorkLog");
        }

        // View Workstation
        if (!userUtil.isDataExistInInput(userUtil.getRoleId("ViewInventoryWS"), inputRoles)) {
            allRoles.remove("ViewInventoryWS");
        }
    }

    @Override
    protected void preProcess(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // Order matters here: parent preprocessing, the empty-account default, department/account
        // resolution, domain mapping, then per-entity role or account derivation.
        super.preProcess(newBean, apiRequest);
        // A requester added without an account gets an explicit JSON null, so the key is always
        // present afterwards.
        if (EntityOperation.ADD == apiRequest.operation && !newBean.has("account") && "user".equals(apiRequest.inputData.getEntity().getName())) {
            newBean.put("account", JSONObject.NULL);
        }

        // Department and account resolution is skipped under an SCP license.
        if (!ServiceDeskUtil.isSCPLicense()) {
            userUtil.preProcessForDepartmentAndAccount(newBean, apiRequest);
        }

        preProcessAllDomainChanges(newBean);

        if ("user".equals(entity.getName())) {
            associateRolesToRequester(newBean);
            preProcessRequesterAllowedToView(newBean);
        } else if ("technician".equals(entity.getName())) {
            preProcessAccountChanges((UserBean)newBean);
        }
    }

    /**
     * Keeps the domain fields in step using the whole AllDomainInfo table, loaded once and cached.
     * The cache entry is registered against that table name. Input given as all_domain is turned
     * into ldap_id or domain, and input given as domain, ldap_id or domain_id is turned back into
     * all_domain.
     */
    protected void preProcessAllDomainChanges(EntityBeanObject newBean) throws Exception {
        DataObject allDomainInfoDo = (DataObject) CacheUtil.getFromCache("ALLDOMAININFO_DO");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
        sql.addSelectColumn(Column.getColumn("AllDomainInfo", "*"));
        if (allDomainInfoDo == null) {
            allDomainInfoDo = DataAccessUtil.getInstance().get(sql);
            ArrayList tableNames = new ArrayList();
            tableNames.add("AllDomainInfo");
            CacheUtil.addToCache("ALLDOMAININFO_DO", allDomainInfoDo, tableNames);
        }

        if (userUtil.dObjExistCheck(allDomainInfoDo, "AllDomainInfo")) {
            // optString returns an empty string when isFrom is missing, so the empty check covers
            // ordinary API input.
            String isFrom = newBean.optString("isFrom");
            if (isFrom == null || isFrom.equals("")) {
                // all_domain takes precedence when both all_domain and domain are sent.
                if (userUtil.jsonKeyExistCheck(newBean, "all_domain")) {
                    Long allDomainId = newBean.getJSONObject("all_domain").getLong("id");
                    DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "ID"), allDomainId, 0));
                    if (userUtil.dObjExistCheck(tempDo, "AllDomainInfo")) {
                        Long allDomainAdId = (Long) tempDo.getFirstValue("AllDomainInfo", "AD_ID");
                        Long allDomainLdapId = (Long) tempDo.getFirstValue("AllDomainInfo", "LDAP_ID");
                        // A row with an LDAP id sets ldap_id and leaves domain untouched; only
                        // rows without one get a domain object from AD_ID.
                        if (allDomainLdapId != null) {
                            newBean.put("ldap_id", String.valueOf(allDomainLdapId));
                        } else {
                            newBean.put("domain", EntityBeanUtil.getTempObject("domain", allDomainAdId));
                        }
                    }
                } else if (userUtil.jsonKeyExistCheck(newBean, "domain")) {
                    Long adId = newBean.getJSONObject("domain").getLong("id");
                    DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "AD_ID"), adId, 0));
                    if (userUtil.dObjExistCheck(tempDo, "AllDomainInfo")) {
                        Long allDomainId = (Long) tempDo.getFirstValue("AllDomainInfo", "ID");
                        newBean.put("all_domain", EntityBeanUtil.getTempObject("all_domain", allDomainId));
                    }
                }
            } else if (isFrom.equals("LDAP") && newBean.optString("ldap_id") != null) {
                String ldapId = newBean.getString("ldap_id");
                DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "LDAP_ID"), ldapId, 0));
                if (userUtil.dObjExistCheck(tempDo, "AllDomainInfo")) {
                    Long allDomainId = (Long) tempDo.getFirstValue("AllDomainInfo", "ID");
                    newBean.put("all_domain", EntityBeanUtil.getTempObject("all_domain", allDomainId));
                }
            } else if (isFrom.equals("AD") && newBean.optLong("domain_id") != 0L) {
                Long adId = newBean.getLong("domain_id");
                DataObject tempDo = allDomainInfoDo.getDataObject("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "AD_ID"), adId, 0));
                if (userUtil.dObjExistCheck(tempDo, "AllDomainInfo")) {
                    Long allDomainId = (Long) tempDo.getFirstValue("AllDomainInfo", "ID");
                    newBean.put("all_domain", EntityBeanUtil.getTempObject("all_domain", allDomainId));
                }
            }

        }
    }

    /**
     * Overwrites a caller-supplied requester_allowed_to_view with the account-request value when
     * the roles include point of contact or account manager; the field is only replaced when it
     * was sent.
     */
    protected void preProcessRequesterAllowedToView(EntityBeanObject newBean) throws Exception {
        if (userUtil.jsonKeyExistCheck(newBean, "associated_roles")) {
            JSONArray inputRoles = newBean.getJSONArray("associated_roles");
            if (userUtil.jsonKeyExistCheck(newBean, "requester_allowed_to_view") && userUtil.isRequesterPocOrAccountManager(inputRoles)) {
                newBean.put("requester_allowed_to_view", UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST);
            }
        }
    }

    /**
     * Replaces any given associated_accounts with the accounts that own the technician's
     * associated sites. For example, sites 10 and 11 both in account 3 give [{id: 3}].
     */
    protected void preProcessAccountChanges(UserBean newBean) throws Exception {

        Long[] associatedSiteIds = userUtil.convertJSONArrayOfIdToSet(newBean.getAssociatedSites()).toArray(new Long[0]);
        Map<Long, Long> accountsForAssociatedSites = AccountUtil.getInstance().getAccountsForSites(associatedSiteIds);
        JSONArray newAssociatedAccounts = userUtil.convertHashSetOfIdsToJsonArraysOfIds(accountsForAssociatedSites.keySet(), "account");
        newBean.put("associated_accounts", newAssociatedAccounts);
    }

    @Override
    public void preProcessSiteChanges(UserBean newBean) throws Exception {

        // When the global flag is off, sites are derived from roles here; when it is on, the
        // parent handles site changes alone.
        if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "FOLLOW_SDP_ROLE_SITE_BEHAVIOR")) {
            // A null site list becomes an empty array, so the copy and appends below have an array
            // to work on.
            if (newBean.isNull("associated_sites")) {
                newBean.put("associated_sites", new JSONArray());
            }
            // Copied through its string form so the appends below do not change the snapshot saved
            // as given_associated_sites.
            JSONArray givenAssociatedSites = new JSONArray(newBean.getAssociatedSites().toString());
            JSONArray associatedRoles = newBean.getAssociatedRoles();
            ArrayList<String> arrayOfAssociatedRolesWithImpliedRoles = RoleUtils.getInstance().getImpliedRolesForList(associatedRoles);
            HashSet<String> associatedRolesWithImpliedRoles = arrayOfAssociatedRolesWithImpliedRoles == null ? null : new HashSet<>(arrayOfAssociatedRolesWithImpliedRoles);
            JSONArray associatedSites = newBean.getAssociatedSites();
            Set<Long> sitesSet = null;
            // SDAdmin is given every active site plus -1, while ViewAssociatedAccountData is given
            // every site connected to its sites or accounts. Other roles leave sitesSet null and
            // add nothing.
            if (associatedRolesWithImpliedRoles != null && associatedRolesWithImpliedRoles.contains("SDAdmin")) {
                sitesSet = new HashSet<>(ServiceDeskUtil.getInstance().getAllActiveSites().keySet());
                sitesSet.add(-1L);
            } else if (associatedRolesWithImpliedRoles != null && associatedRolesWithImpliedRoles.contains("ViewAssociatedAccountData")) {
                sitesSet = preProcessSiteChangesForAccountAdmins(newBean);
            }

            if (sitesSet != null) {
                HashSet<Long> setOfAssociatedSiteIds = userUtil.convertJSONArrayOfIdToSet(associatedSites);
                Map<Long, Long> allReferredSitesMap = ServiceDeskUtil.getInstance().getPureReferedSites(7);
                // Sites that appear as keys in the referral map are never added automatically.
                sitesSet.removeAll(allReferredSitesMap.keySet());
                for (Long siteId : sitesSet) {
                    // A null id, which the account-admin path adds when -1 was given, becomes -1
                    // again before comparing and appending.
                    siteId = siteId == null ? -1L : siteId;
                    if (!setOfAssociatedSiteIds.contains(siteId)) {
                        EntityBeanObject temp = EntityBeanUtil.getTempObject("site", Long.valueOf(siteId.toString()));
                        associatedSites.put(temp);
                    }
                }
                newBean.setAssociatedSites(associatedSites);
            }

            if (userUtil.jsonKeyExistCheck(newBean, "associated_sites")) {
                // Parent site processing runs on the expanded list, and the caller's original list
                // is then stored next to it.
                super.preProcessSiteChanges(newBean);
            }
            newBean.put("given_associated_sites", givenAssociatedSites);
        }else{
            super.preProcessSiteChanges(newBean);
        }
    }

    /**
     * Filled by preProcessSiteChangesForAccountAdmins on each call and read by
     * findAllConnectedSiteIds; the walk returns nothing unless these were loaded first.
     */
    private Map<Long, ArrayList<Long>> accountSiteMap = null;
    private Map<Long, Long> siteAccountMap = null;
    private Map<Long, Long> siteToReferSiteMap = null;

    /**
     * Seeds the site walk with the sites of every account tied to the given sites and to any
     * associated_accounts. It then loads the lookup maps and returns every site reachable from
     * those seeds.
     */
    protected Set<Long> preProcessSiteChangesForAccountAdmins(UserBean newBean) throws Exception {
        JSONArray sitesJsonArray = newBean.getJSONArray("associated_sites");
        Long[] sitesArray = userUtil.convertJSONArrayOfIdToSet(sitesJsonArray).toArray(new Long[0]);
        Set<Long> accountIdsOfSetForGivenSites = new HashSet<>(AccountUtil.getInstance().getAccountsForSites(sitesArray).keySet());
        if (newBean.has("associated_accounts") && !newBean.isNull("associated_accounts") && newBean.getJSONArray("associated_accounts").length() > 0) {
            JSONArray associatedAccounts = newBean.getJSONArray("associated_accounts");
            Set<Long> setOfAssociatedAccounts = userUtil.convertJSONArrayOfIdToSet(associatedAccounts);
            accountIdsOfSetForGivenSites.addAll(setOfAssociatedAccounts);
        }

        Long[] accountIdsForGivenSites = accountIdsOfSetForGivenSites.toArray(new Long[0]);
        Map<Long, String> sitesForGivenAccounts = AccountUtil.getInstance().getSitesForAccounts(accountIdsForGivenSites, null, false);
        // Passing -1 in the sites adds a null seed, which the caller turns back into -1.
        if (userUtil.isDataExistInInput(-1L, sitesJsonArray)) {
            sitesForGivenAccounts.put(null, null);
        }

        Long[] allAccountIds = AccountUtil.getInstance().getAllAccounts().keySet().toArray(new Long[0]);
        accountSiteMap = AccountUtil.getInstance().getAccountSiteMap(allAccountIds, null, 0);
        siteAccountMap = AccountUtil.getInstance().getSiteAccountMap();
        siteToReferSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(7);

        HashSet<Long> processedSiteIds = new HashSet<Long>();
        findAllConnectedSiteIds(sitesForGivenAccounts.keySet(), processedSiteIds);
        return processedSiteIds;
    }

    // Recursively collects every site linked through referral or a shared account
    private void findAllConnectedSiteIds(Set<Long> siteIds, HashSet<Long> processedSiteIds) throws Exception {

        // If any map is unset, the walk returns without adding anything, leaving the result empty.
        if (siteIds == null || processedSiteIds == null || accountSiteMap == null || siteAccountMap == null || siteToReferSiteMap == null) return;
        for (Long currentSiteId : siteIds) {

            // Each site is marked visited before recursing, so loops such as two sites referring
            // to each other end. For example, site 10 refers to 20, and 20 shares account 3 with
            // 30, giving {10, 20, 30}.
            if (!processedSiteIds.contains(currentSiteId)) {

                Long parentSiteOfCurrentSiteId = siteToReferSiteMap.get(currentSiteId);
                ArrayList<Long> childSitesOfCurrentSiteId = SiteUtil.getInstance().getSitesForConfig(7, "refer", currentSiteId);
                Long currentSiteAccountId = siteAccountMap.get(currentSiteId);
                // A site with no known account contributes no sibling sites.
                ArrayList<Long> allSitesInCurrentSiteAccount = accountSiteMap.getOrDefault(currentSiteAccountId, new ArrayList<>());

                // The parent site is added only when the site has a referral entry.
                if (siteToReferSiteMap.containsKey(currentSiteId)) {
                    childSitesOfCurrentSiteId.add(parentSiteOfCurrentSiteId);
                }

                childSitesOfCurrentSiteId.addAll(allSitesInCurrentSiteAccount);
                HashSet<Long> mergedNonDuplicateListOfSiteIds = new HashSet<>(childSitesOfCurrentSiteId);
                processedSiteIds.add(currentSiteId);

                findAllConnectedSiteIds(mergedNonDuplicateListOfSiteIds, processedSiteIds);

            }

        }

    }

    /**
     * Runs only when a login name is present. An empty role list becomes SDGuest alone. Requesters
     * made point of contact or account manager are also given the other requester roles they lack,
     * except the opposite manager role and, for account managers, the optional roles they did not
     * request.
     */
    protected void associateRolesToRequester(EntityBeanObject newBean) throws Exception {
        if (newBean.has("login_name") && !newBean.isNull("login_name")) {

            if (!newBean.has("associated_roles") || newBean.isNull("associated_roles") || newBean.getJSONArray("associated_roles").length() == 0) {
                JSONArray roles = new JSONArray();
                roles.put(EntityBeanUtil.getTempObject("role", UserAPIUtil.getInstance().getRoleId("SDGuest")));
                newBean.put("associated_roles", roles);
            } else {
                JSONArray inputRoles = newBean.getJSONArray("associated_roles");
                if (userUtil.isRequesterPocOrAccountManager(inputRoles)) {
                    ArrayList<String> allRoleList = userUtil.getAllowedRolesForRequester();
                    // A point of contact cannot also be given account manager, and an account
                    // manager cannot also be given point of contact.
                    if (userUtil.isDataExistInInput(userUtil.getRoleId("SDPointOfContact"), inputRoles)) {
                        allRoleList.remove("SDAccountManager");
                    } else {
                        allRoleList.remove("SDPointOfContact");
                        checkAndRemoveUnwantedRolesForCurrentAccManager(allRoleList, inputRoles);
                    }

                    // Roles already in the input are taken off the candidate list so they are not
                    // appended twice.
                    for (int index = 0; index < inputRoles.length(); index++) {
                        JSONObject jObj = inputRoles.getJSONObject(index);
                        String roleName = userUtil.getRoleName(jObj.getLong("id"));
                        if (allRoleList.contains(roleName)) {
                            allRoleList.remove(roleName);
                        }
                    }

                    DataObject dObj = userUtil.getRoleDOFromCache();
                    if (dObj != null && dObj.containsTable("AaaRole")) {
                        // Candidate names are resolved through the cached role table and appended
                        // by ROLE_ID; if that cache is missing, nothing is appended.
                        Iterator itr = dObj.getRows("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), allRoleList.toArray(), 8));
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            inputRoles.put(EntityBeanUtil.getTempObject("role", row.getLong("ROLE_ID")));
                        }
                    }
                    // Only manager requesters reach this step; other non-empty role lists stay
                    // exactly as sent.
                    if(!userUtil.isDataExistInInput(userUtil.getRoleId("SDGuest"), inputRoles)) {
                        // SDGuest is always added as an additional role
                        inputRoles.put(EntityBeanUtil.getTempObject("role", UserAPIUtil.getInstance().getRoleId("SDGuest")));
                    }
                }
            }
        }
    }
}
