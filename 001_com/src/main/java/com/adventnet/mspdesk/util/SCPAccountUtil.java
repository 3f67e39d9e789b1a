/*
 * Adds sub-accounts to the base account utility: AccountDefinition rows linked to a parent account
 * through SubAccountToAccMapping, with portal-level inactive flags, industry, time zone and annual
 * revenue. Several account operations first call isSubAccount, which reads a cached id-to-name
 * map, and then either handle the sub-account here or defer to the parent class. Lookup maps are
 * built lazily by a query, stored through SCPCacheUtil under a key paired with a table list, and
 * returned from the cache. Changing a sub-account's status clears the cache for SUBACCOUNT_TABLE
 * after the update. Callers share one instance obtained from getInstance.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.SCPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.setup.form.SCPAccountDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SCPAccountUtil extends AccountUtil {

	private static Logger logger = Logger.getLogger(SCPAccountUtil.class.getName());

	/**
	 * Table list passed with the ALL_SUB_ACCOUNTS, ALL_ACTIVE_SUB_ACCOUNTS and
	 * SUBACCOUNT_ACCOUNT_MAP cache keys; it is also the list handed to removeCachedData after
	 * sub-account status changes.
	 */
	private static final List<String> SUBACCOUNT_TABLE = new ArrayList<>();

	/**
	 * Portal sub-account maps depend on both AccountDefinition and PortalAccounts, so both tables
	 * are listed with their cache keys.
	 */
	private static final List<String> PORTAL_SUBACCOUNT_TABLE = new ArrayList<>();

	private static final List<String> INDUSTRY_TABLE = new ArrayList<>();

	static {
		SUBACCOUNT_TABLE.add("AccountDefinition");
		INDUSTRY_TABLE.add("IndustryDefinition");
		PORTAL_SUBACCOUNT_TABLE.add("AccountDefinition");
		PORTAL_SUBACCOUNT_TABLE.add("PortalAccounts");
	}

	/**
	 * Lazy holder: the JVM creates the instance when ObjectHolder is first initialized, on the
	 * first getInstance call, without explicit locking.
	 */
	private static class ObjectHolder {
		public static SCPAccountUtil instance = new SCPAccountUtil();
	}

	/**
	 * To get instance of the class
	 * 
	 * @return SCPAccountUtil
	 */
	public static SCPAccountUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Requesters get the parent class's per-user account map; any other user type, or a null
	 * userId, gets the full account map from getAllAccounts(). The referConfigId argument does not
	 * affect the result.
	 */
	public Map getAllAccounts(Long userId, int referConfigId) throws Exception {
		if (userId != null && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			return super.getAllAccounts(userId);
		}
		return getAllAccounts();
	}

	@Override
	public Map getAllAccounts() throws Exception {
		return getAllAccounts(false);
	}

	/**
	 * Defaults to active accounts only.
	 */
	public Map getAllAccounts_ReadOnly(Long userId) throws Exception {
		return getAllAccounts_ReadOnly(userId, true);
	}

	@Override
	public Map getAllAccounts_ReadOnly(Long userId, boolean getOnlyActiveAccounts) throws Exception {
		if ("Requester"
				.equals(ServiceDeskUtil.getInstance().getUserType(userId))) {
			return super.getAllAccounts_ReadOnly(userId, getOnlyActiveAccounts);
		}
		return getAllAccounts_ReadOnly(getOnlyActiveAccounts);
	}

	/**
	 * getAccountActiveCriteria filters on PortalAccounts.INACTIVE, so the query needs that table
	 * joined; the check keeps a second identical join from being added when it is already there.
	 */
	public void addJoinsForAccountActiveCriteria(SelectQuery selectQuery) {
		if(!selectQuery.getTableList().contains(Table.getTable("PortalAccounts"))) {
			selectQuery.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" },
					new String[] { "ACCOUNTID" }, Join.INNER_JOIN));
		}
	}

	@Override
	public Criteria getAccountActiveCriteria(boolean isActive) {
		// The flag is stored inverted, so isActive=true matches rows whose INACTIVE equals false.
		// Callers must have run addJoinsForAccountActiveCriteria on the query first.
		return new Criteria(Column.getColumn("PortalAccounts", "INACTIVE"), !isActive, 0);
	}

	/**
	 * Reads the INACTIVE column of the current DataSet row and inverts it; a row with
	 * INACTIVE=false counts as active.
	 */
	protected boolean isAccountActiveForGetActiveAccountsCache( final DataSet dataSet  ) throws SQLException {
		return !dataSet.getAsBoolean("INACTIVE");
	}

	protected void updateAccountActiveStatus(UpdateQuery updateQuery, boolean isActive) {
		// Writes the inverted flag, so isActive=true stores INACTIVE=false.
		updateQuery.setUpdateColumn("INACTIVE", !isActive);
	}

	@Override
	public Long getRequesterAccount(Long userId) throws Exception {
		// Returns the single ACCOUNTID mapped to the user in RequesterAccountMapping, read through
		// DBUtilities.getResultObject.
		Criteria requesterIdCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, 0);
		return (Long) DBUtilities.getInstance()
                .getResultObject("RequesterAccountMapping", requesterIdCrit, "ACCOUNTID");
	}
	
	/**
	 * Same lookup as getRequesterAccount, but reads the SUBACCOUNTID column of the same mapping
	 * row.
	 */
	public Long getRequesterSubAccount(Long userId) throws Exception {
		Criteria requesterIdCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, 0);
		return (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping", requesterIdCrit,
				"SUBACCOUNTID");
	}

	@Override
	public DataObject addAccount(AccountDefForm form, Long userID, String ciTypeId, HttpServletRequest request,
			Boolean hasAttachments) throws Exception {
		boolean isSubAccount = false;
		// Only the exact string "true" in the subAccount request parameter selects the sub-account
		// path; a null request or any other value creates a normal account in the parent class.
		if (request != null && request.getParameter("subAccount") != null
				&& "true".equals(request.getParameter("subAccount"))) {
			isSubAccount = true;
		}

		if (!isSubAccount) {
			return super.addAccount(form, userID, ciTypeId, request, hasAttachments);
		}

		// The sub-account path needs the SCP form type; any other AccountDefForm subclass fails
		// here with ClassCastException.
		SCPAccountDefForm f = (SCPAccountDefForm) form;
		return addSubAccount(f, userID, ciTypeId, request, hasAttachments);
	}

	/**
	 * The map comes from getAllTechnician called with -1, so the returned technicians do not
	 * depend on the account ids, the user or the sorting flag.
	 */
	public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId, boolean needsSorting) throws Exception {
		return ServiceDeskUtil.getInstance().getAllTechnician(Long.valueOf(-1L));
	}

	/**
	 * Key set of the same technician map used by getAccountTechs, copied into a new list.
	 */
	public List<Long> getAccountTechIds(Long[] accountIds, Long userId) throws Exception {
		return new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician(Long.valueOf(-1L)).keySet());
	}

	/**
	 * Builds, without running it, a query for SDUser rows inner-joined to RequesterAccountMapping
	 * and restricted to the given ACCOUNTID, giving the requesters mapped to that account.
	 */
	public SelectQuery getSelectQuery(Long accountId) {

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDUser"));
		sq.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[] { "USERID" }, new String[] { "USERID" },
				Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, 0));
		return sq;
	}

	public DataObject addSubAccount(SCPAccountDefForm form, Long userID, String ciTypeId, HttpServletRequest request,
			Boolean hasAttachments) throws Exception {

		// CI details are copied from the request only when one exists, so callers without a
		// request still create the sub-account from the form alone.
		if (request != null) {
			super.setCIDetails(request, form, null, ciTypeId);
		}

		// addAccountInfo inserts the organization and returns a DataObject whose SDOrganization
		// row carries the generated ORG_ID, which becomes the sub-account id.
		DataObject addedCatg = super.addAccountInfo(form, userID);
		Long subaccountId = (Long) addedCatg.getRow("SDOrganization").get("ORG_ID");

		// The form's item id is set to the new id before handleAccount runs, so later steps see
		// the id of the sub-account just created.
		form.setItemID(subaccountId.toString());

		// handleAccount gets a fresh, empty DataObject rather than the insert result, together
		// with the "add" mode.
		addedCatg = ResourcesUtil.getInstance().constructDataObject();
		return handleAccount(form, subaccountId, request, addedCatg, hasAttachments, "add");
	}

	@Override
	public DataObject getAccountDetails(Long accountID, boolean additionalFields) throws Exception {
		// An id of 0 yields null rather than a lookup; a null id fails here on unboxing.
		if (accountID.longValue() == 0L) {
			return null;
		}

		// Sub-account ids are resolved from the cached map; other ids go to the parent class,
		// which honours additionalFields, while the sub-account path does not use that flag.
		boolean isSubAccount = isSubAccount(accountID);
		if (!isSubAccount) {
			return super.getAccountDetails(accountID, additionalFields);
		}
		return getSubAccountDetails(accountID);
	}

	/**
	 * Loads a sub-account's AccountDefinition row together with its SDOrganization row and the
	 * optional contact and postal address rows, which are LEFT joined so a sub-account without
	 * them is still returned.
	 */
	private DataObject getSubAccountDetails(Long subAccountID) throws Exception {
		Table tb = Table.getTable("AccountDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
		String[] baseTableColumns3 = { "ORG_ID" };
		String[] referencedTableColumns3 = { "ORG_ID" };
		Join join3 = new Join("AccountDefinition", "SDOrganization", baseTableColumns3, referencedTableColumns3,
				Join.INNER_JOIN);
		sqImpl.addJoin(join3);

		Join j1 = new Join("SDOrganization", "SDOrgContactInfo", new String[] { "ORG_ID" }, new String[] { "ORG_ID" },
				Join.LEFT_JOIN);
		sqImpl.addJoin(j1);

		Join j2 = new Join("SDOrgContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
				new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(j2);

		Join j3 = new Join("SDOrganization", "SDOrgPostalAddr", new String[] { "ORG_ID" }, new String[] { "ORG_ID" },
				Join.LEFT_JOIN);
		sqImpl.addJoin(j3);

		Join j4 = new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[] { "POSTALADDR_ID" },
				new String[] { "POSTALADDR_ID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(j4);
		
		Join j5 = new Join("AccountDefinition", "PortalAccounts", baseTableColumns3,
				new String[] { "ACCOUNTID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(j5);

		sqImpl.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "*"));
		sqImpl.addSelectColumn(Column.getColumn("AaaPostalAddress", "*"));

		Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), subAccountID, 0);
		sqImpl.setCriteria(criteria);

		// additional fields are joined only when their table is defined
		TableDefinition accAddDef = MetaDataUtil.getTableDefinitionByName("AccountAdditionalFields");
		// When MetaDataUtil finds no definition for AccountAdditionalFields, the query runs
		// without that join and the result carries no additional-field rows.
		if (accAddDef != null) {
			Join j6 = new Join("AccountDefinition", "AccountAdditionalFields", baseTableColumns3,
					new String[] { "INSTANCE_ID" }, Join.LEFT_JOIN);
			sqImpl.addJoin(j6);
			sqImpl.addSelectColumn(Column.getColumn("AccountAdditionalFields", "*"));
		}

		DataObject depDO = DataAccessUtil.getInstance().get(sqImpl);
		// Missing data is reported by throwing a ServiceDeskException carrying the
		// ER_NO_DATA_EXISTS error code rather than by returning an empty DataObject.
		if (depDO.isEmpty() && !depDO.containsTable("SDOrganization")) {
			ServiceDeskException sde = new ServiceDeskException("Sub Account does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}

		return depDO;
	}

	@Override
	public String getAccountName(Long accountID) throws Exception {
		// Sub-account names come from the cached sub-account map; other ids are resolved by the
		// parent class.
		if (isSubAccount(accountID)) {
			return getSubAccountName(accountID);
		}
		return super.getAccountName(accountID);
	}

	public boolean isSubAccount(Long accountID) throws Exception {
		// Membership in the cached map of all sub-accounts, active and inactive, decides the
		// result; the map holds every AccountDefinition row that has a SubAccountToAccMapping
		// entry.
		return getAllSubAccounts().containsKey(accountID);
	}

	public Long getSubAccID(String name) throws Exception {
		// Matches the name case-insensitively against the portal sub-account map, active and
		// inactive alike; a null name throws NullPointerException and an unknown name returns
		// null.
		Long subAccountId =(Long)AccountUtil.getInstance().getValueKeyMapInLowerCase(getPortalSubAccounts(false)).get(name.toLowerCase());
		if(subAccountId != null) {
			return subAccountId;
		}
		return null;
	}

	public String getSubAccountName(Long accountID) throws Exception {
		// Returns null when the id is not a sub-account.
		HashMap subaccountsMap = getAllSubAccounts();
		return (String) subaccountsMap.get(accountID);
	}

	public HashMap getAllSubAccounts() throws Exception {
		return getAllSubAccounts(false);
	}

	/**
	 * On a cache miss both variants are built in one query and cached together, so a later call
	 * with the other flag is served from the cache. The result is cast to LinkedHashMap, so its
	 * iteration follows the ORG_NAME sort of the query.
	 */
	public HashMap getAllSubAccounts(boolean getOnlyActiveSubAcc) throws Exception {
		HashMap allSubAccountsMap  = null;
		if(getOnlyActiveSubAcc) {
			allSubAccountsMap = (LinkedHashMap)SCPCacheUtil.getFromCache("ALL_ACTIVE_SUB_ACCOUNTS",SUBACCOUNT_TABLE,true);
		} else {
			allSubAccountsMap = (LinkedHashMap)SCPCacheUtil.getFromCache("ALL_SUB_ACCOUNTS",SUBACCOUNT_TABLE,true);
		}
		// Only null is treated as a miss here; an empty cached map is returned as is.
		if(allSubAccountsMap == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
			Column accountNameColumn = Column.getColumn("AccountDefinition", "ORG_NAME");
			query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
			query.addJoin(new Join("AccountDefinition","PortalAccounts",new String[]{"ORG_ID"},new String[] {"ACCOUNTID"},Join.LEFT_JOIN));
			// The inner join to SubAccountToAccMapping keeps only accounts that have a parent
			// mapping, which is what separates sub-accounts from top-level accounts in
			// AccountDefinition.
			query.addJoin(new Join("AccountDefinition","SubAccountToAccMapping",new String[]{"ORG_ID"},new String[] {"SUBACCOUNTID"},Join.INNER_JOIN));
			query.addSortColumn(new SortColumn(accountNameColumn, true));
			DataObject dObject = ResourcesUtil.getInstance().get(query);
			Iterator subAccountRows = dObject.getRows("AccountDefinition");
			HashMap allSubAccts = new LinkedHashMap();
			HashMap allActiveSubAccts = new LinkedHashMap();
			while(subAccountRows.hasNext()){
				Row subAccountRow = (Row)subAccountRows.next();
				Long subAccountId = (Long)subAccountRow.get("ORG_ID");
				String subAccountName = (String)subAccountRow.get("ORG_NAME");
				allSubAccts.put(subAccountId, subAccountName);
				// INACTIVE is unboxed directly, so a row with a null INACTIVE value throws
				// NullPointerException here.
				boolean isInactive = (Boolean)subAccountRow.get("INACTIVE");
				if(!isInactive){
					allActiveSubAccts.put(subAccountId, subAccountName);
				}
			}
			SCPCacheUtil.addToCache("ALL_SUB_ACCOUNTS",allSubAccts,SUBACCOUNT_TABLE);
			SCPCacheUtil.addToCache("ALL_ACTIVE_SUB_ACCOUNTS",allActiveSubAccts,SUBACCOUNT_TABLE);

			// The map returned comes from a second cache read after the put, not the locally built
			// map.
			if(getOnlyActiveSubAcc) {
				allSubAccountsMap = (LinkedHashMap)SCPCacheUtil.getFromCache("ALL_ACTIVE_SUB_ACCOUNTS",SUBACCOUNT_TABLE,true);
			} else {
				allSubAccountsMap = (LinkedHashMap)SCPCacheUtil.getFromCache("ALL_SUB_ACCOUNTS",SUBACCOUNT_TABLE,true);
			}
		}
		return allSubAccountsMap;
	}

	/**
	 * Uncached query for the sub-accounts whose mapping points at the given parent, returned as an
	 * id-to-name map in query order. A null parent returns null, and a parent with no sub-accounts
	 * returns an empty map.
	 */
	public HashMap getAllSubAccounts(Long parent_acc_Id) throws Exception {
		if(parent_acc_Id != null) {

			SelectQuery accQuery = new SelectQueryImpl(Table.getTable("AccountDefinition"));
			accQuery.addJoin(new Join("AccountDefinition","PortalAccounts",new String[]{"ORG_ID"},new String[] {"ACCOUNTID"},Join.LEFT_JOIN));
			accQuery.addJoin(new Join("AccountDefinition","SubAccountToAccMapping",new String[]{"ORG_ID"},new String[] {"SUBACCOUNTID"},Join.INNER_JOIN));
			accQuery.setCriteria(new Criteria(Column.getColumn("SubAccountToAccMapping", "ACCOUNTID"),parent_acc_Id,0));
			accQuery.addSelectColumn(Column.getColumn("AccountDefinition", "*"));

			DataObject dataObj = ResourcesUtil.getInstance().get(accQuery);
			Iterator iter = dataObj.getRows("AccountDefinition");
			HashMap subAccounts = new LinkedHashMap();
			while(iter.hasNext()) {
				Row subAccountRow = (Row)iter.next();
				Long subAccountId = (Long)subAccountRow.get("ORG_ID");
				String subAccountName = (String)subAccountRow.get("ORG_NAME");
				subAccounts.put(subAccountId, subAccountName);
			}
			return subAccounts;
		}
		return null;
	}

	/**
	 * Cached map from each sub-account id to its parent account id, built from every
	 * SubAccountToAccMapping row.
	 */
	public HashMap getSubAcc_ParentAccMapping() throws Exception {
		HashMap subAcc_accMap = (LinkedHashMap)SCPCacheUtil.getFromCache("SUBACCOUNT_ACCOUNT_MAP",SUBACCOUNT_TABLE,true);
		// An empty cached map counts as a miss, so when no mappings exist the query is rerun on
		// every call.
		if(subAcc_accMap == null || subAcc_accMap.isEmpty()) {

			subAcc_accMap = new LinkedHashMap();
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubAccountToAccMapping"));
			query.addJoin(new Join("SubAccountToAccMapping","PortalAccounts",new String[]{"SUBACCOUNTID"},new String[] {"ACCOUNTID"},Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("SubAccountToAccMapping", "*"));
			DataObject dObject = ResourcesUtil.getInstance().get(query);
			Iterator subAccountRows = dObject.getRows("SubAccountToAccMapping");
			while(subAccountRows.hasNext()){
				Row subAccountRow = (Row)subAccountRows.next();
				Long subAccountId = (Long)subAccountRow.get("SUBACCOUNTID");
				Long parentAccID = (Long)subAccountRow.get("ACCOUNTID");
				subAcc_accMap.put(subAccountId, parentAccID);
			}
			SCPCacheUtil.addToCache("SUBACCOUNT_ACCOUNT_MAP",subAcc_accMap,SUBACCOUNT_TABLE);
		}
		return subAcc_accMap;
	}

	/**
	 * Returns 0 when the id has no parent mapping. The mapping is read twice through
	 * getSubAcc_ParentAccMapping, each read going to the cache.
	 */
	public Long getParentAccountID(Long subaccountID) throws Exception {
		Long parent_accID = 0L;
		if(getSubAcc_ParentAccMapping().containsKey(subaccountID)){
			parent_accID = new Long(getSubAcc_ParentAccMapping().get(subaccountID).toString());
		}
		return parent_accID;
	}

	/**
	 * Returns an empty string when the id has no parent mapping; otherwise the parent name is
	 * resolved across portals by the parent class.
	 */
	public String getParentAccountName(Long subaccountID) throws Exception {
		String parent_accName = "";
		if(getSubAcc_ParentAccMapping().containsKey(subaccountID)){
			Long parent_accID = new Long(getSubAcc_ParentAccMapping().get(subaccountID).toString());
			parent_accName = super.getAccNameAcrossPortal(parent_accID);
		}
		return parent_accName;
	}

	/**
	 * Builds the label-to-value map for a sub-account's detail view. For example, a sub-account
	 * with no time zone, industry 7 and revenue 5000.0 yields "-" for the time zone, the name
	 * mapped to 7 in getAllIndustry, and "5000.0".
	 */
	public LinkedHashMap setSCPDefaultDetails(Long subaccountID, DataObject accDO) throws Exception {
		LinkedHashMap<String,String> defDetails = new LinkedHashMap<String,String>();

		// The "Account Name" entry, the parent's name, is added first and only for sub-accounts,
		// so it leads the insertion-ordered map.
		if(isSubAccount(subaccountID)) {
			defDetails.put("Account Name",getParentAccountName(subaccountID));
		}

		if(accDO.containsTable("AccountDefinition")){
			Row mspRow = accDO.getRow("AccountDefinition");
			// Each field defaults to "-" so that a null column still produces an entry.
			String timeZone = "-";
			String industry = "-";
			String annual_revenue = "-";

			if(mspRow.get("TIMEZONEID")!=null) {
				HashMap timeZoneMap = ServiceDeskUtil.getInstance().getAllTimeZones();
				timeZone = (String)timeZoneMap.get(mspRow.get("TIMEZONEID"));
			}
			if(mspRow.get("INDUSTRYID")!=null){
				industry = (String)getAllIndustry().get(mspRow.get("INDUSTRYID"));
			}
			if(mspRow.get("ANNUAL_REVENUE") != null){
				annual_revenue = mspRow.get("ANNUAL_REVENUE").toString();
			}
			// Values are HTML-encoded before they go into the map.
			defDetails.put("sdp.msp.timezone",XSSEncoder.getInstance().encodeHTML(timeZone));
			defDetails.put("scp.account.industry",XSSEncoder.getInstance().encodeHTML(industry));
			defDetails.put("sdp.msp.annualrevenue",XSSEncoder.getInstance().encodeHTML(annual_revenue));
		}
		return defDetails;
	}

	@Override
	public DataObject updateAccount(AccountDefForm form, Long accountID, String ciTypeId, HttpServletRequest request,
			Boolean hasAttachments) throws Exception {

		if (!isSubAccount(accountID)) {
			return super.updateAccount(form, accountID, ciTypeId, request, hasAttachments);
		}

		// The current sub-account DataObject is loaded first so that updateAccountInfo applies the
		// form's changes to the existing rows; handleAccount then runs in "update" mode with that
		// result.
		DataObject sub_accDO = getAccountDetails(accountID);
		DataObject updatedDO = super.updateAccountInfo(form, sub_accDO, request);
		SCPAccountDefForm f = (SCPAccountDefForm) form;

		return handleAccount(f, accountID, request, updatedDO, hasAttachments, "update");
	}

	public void markAccountAsInactive(Long accountID) throws Exception {
		if(isSubAccount(accountID)) {
			deactivateSubAccount(new Long[]{accountID});
		}else {
			super.markAccountAsInactive(new Long[]{accountID});
		}
	}

	/**
	 * Sets INACTIVE to true for every id in one update, then clears the sub-account cache so the
	 * next read rebuilds the maps. Exceptions are logged and not rethrown, and a failed update
	 * skips the cache clearing.
	 */
	public void deactivateSubAccount(Long[] accountIds) throws Exception {
		try {
			changeSubAccountsStatus(accountIds,Boolean.TRUE);
			CacheManager.getCacheRepository().removeCachedData(SUBACCOUNT_TABLE);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in marking accounts as inactive: "+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void markAccountAsActive(Long accountID) throws Exception {
		if(isSubAccount(accountID)) {
			markSubAccountAsActive(new Long[]{accountID});
		}else {
			super.markAccountAsActive(new Long[]{accountID});
		}
	}

	/**
	 * Mirror of deactivateSubAccount: sets INACTIVE to false, clears the cache, and logs instead
	 * of throwing on failure.
	 */
	public void markSubAccountAsActive(Long[] accountIds) throws Exception {
		try {
			changeSubAccountsStatus(accountIds,Boolean.FALSE);
			CacheManager.getCacheRepository().removeCachedData(SUBACCOUNT_TABLE);
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE,"Exception in marking accounts as active: {0}",ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Writes status directly to AccountDefinition.INACTIVE for all given ids, so Boolean.TRUE
	 * deactivates. The cache is not touched here; the two callers above clear it afterwards.
	 */
	public void changeSubAccountsStatus(Long[] accountIds,Boolean status) throws Exception{
		UpdateQueryImpl updateqry = new UpdateQueryImpl("AccountDefinition");
		Criteria crit = new Criteria(Column.getColumn("AccountDefinition","ORG_ID"), accountIds , 8);
		updateqry.setCriteria(crit);
		updateqry.setUpdateColumn("INACTIVE", status);
		ResourcesUtil.getInstance().update(updateqry);
	}

	/**
	 * Cached id-to-name map of inactive sub-accounts, read from AccountDefinition rows that have a
	 * parent mapping and INACTIVE equal to true. The cache key is paired with a list holding only
	 * AccountDefinition.
	 */
	public HashMap getInactiveSubAccountsMap() throws Exception {
		List tables = new ArrayList();
		tables.add("AccountDefinition");
		HashMap inactiveSubAccMap = (HashMap)SCPCacheUtil.getFromCache("INACTIVE_SUB_ACCOUNT_LIST",tables,true);
		// An empty map counts as a miss, so while no sub-account is inactive the query runs on
		// every call.
		if(inactiveSubAccMap == null || inactiveSubAccMap.isEmpty()) {
			inactiveSubAccMap = new HashMap();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SubAccountToAccMapping"));
			sq.addSelectColumn(Column.getColumn("SubAccountToAccMapping", "*"));
			sq.addJoin(new Join("SubAccountToAccMapping","AccountDefinition",new String[]{"SUBACCOUNTID"},new String[] {"ORG_ID"},Join.INNER_JOIN));
			sq.addJoin(new Join("AccountDefinition","PortalAccounts",new String[]{"ORG_ID"},new String[] {"ACCOUNTID"},Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));

			Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"),Boolean.TRUE,0);
			sq.setCriteria(criteria);

			DataObject inactiveDO = DataAccessUtil.getInstance().get(sq);

			Iterator inactiveRows = inactiveDO.getRows("AccountDefinition");
			while(inactiveRows.hasNext()){
				Row inactiveRow = (Row)inactiveRows.next();
				Long accountId = (Long)inactiveRow.get("ORG_ID");
				String accountName = (String)inactiveRow.get("ORG_NAME");
				inactiveSubAccMap.put(accountId, accountName);
			}
			SCPCacheUtil.addToCache("INACTIVE_SUB_ACCOUNT_LIST",inactiveSubAccMap,tables);
		}
		return inactiveSubAccMap;
	}

	/**
	 * Copies the ids of the inactive sub-account map into a new list; the order follows HashMap
	 * iteration.
	 */
	public List getInActiveSubAccountList() throws Exception {
		HashMap inactiveSubAccountsMap = getInactiveSubAccountsMap();
		List<Long> inactiveSubAccList = new ArrayList(inactiveSubAccountsMap.keySet());
		return inactiveSubAccList;
	}

	@Override
	public boolean isInactiveAccount(Long accountID) throws Exception {
		if(isSubAccount(accountID)) {
			return isSubAccountInactive(accountID);
		}
		return super.isInactiveAccount(accountID);
	}

	/**
	 * Always returns false, so no account is treated as archived by this class.
	 */
	public boolean isArchivedAccount(Long accountId) {
		return false;
	}

	/**
	 * A linear contains over the inactive id list decides the result; the id must be a Long equal
	 * to a stored ORG_ID to match.
	 */
	public boolean isSubAccountInactive(Long sub_accID) throws Exception {
		List inactiveSubAccList = getInActiveSubAccountList();
		if(!inactiveSubAccList.isEmpty() && inactiveSubAccList!=null && inactiveSubAccList.contains(sub_accID)){
			return true;
		}
		return false;
	}

	@Override
	protected String getAccountNameFromForm(AccountDefForm f) throws Exception {
		String name = ((SCPAccountDefForm) f).getSubAccountName();
		if (name != null && !name.equals("")) {
			return name;
		}
		return super.getAccountNameFromForm(f);
	}

	/**
	 * Fills the SCP-only columns of a new account. When a sub-account name is present it also adds
	 * a SubAccountToAccMapping row linking the new ORG_ID to the parent account found by the
	 * form's account name.
	 */
	protected DataObject setSCPAccountDetails(AccountDefForm f, DataObject serverDO) throws Exception {
		SCPAccountDefForm form =(SCPAccountDefForm)f;
		String name = form.getSubAccountName();
		String timeZone = form.getTimeZone();
		String industry = form.getIndustry();
		Double annualRevenue = form.getAnnualRevenue();
		String table = "AccountDefinition";

		if(name!=null && !name.equals("") ){
			String parent_AccName = form.getAccountName();
			// The parent is looked up case-insensitively across portals by the parent class; the
			// returned id is written into the mapping row as given.
			Long parent_accID = super.getAccountIdAcrossPortalInLowerCase(parent_AccName);
			Row subAccMappingRow = new Row("SubAccountToAccMapping");
			subAccMappingRow.set("ACCOUNTID",parent_accID);
			subAccMappingRow.set("SUBACCOUNTID",serverDO.getFirstValue(table, "ORG_ID"));
			serverDO.addRow(subAccMappingRow);
		}
		// Blank values and the literal "null" leave the column unset. Other time zone and industry
		// strings are parsed with new Long, so non-numeric text throws NumberFormatException.
		if(timeZone !=null && !timeZone.trim().equals("") && !timeZone.equals("null")) {
			serverDO.set(table,"TIMEZONEID",new Long(timeZone));
		}
		if(industry !=null && !industry.trim().equals("")  && !industry.equals("null")){
			serverDO.set(table,"INDUSTRYID",new Long(industry));
		}
		if(annualRevenue !=null){
			serverDO.set(table,"ANNUAL_REVENUE",annualRevenue);
		}
		return serverDO;
	}

	/**
	 * Applies form values to an existing account row, where "-1" means "leave unchanged". For
	 * example, a time zone of "12" sets 12, "" or "null" clears it to null, and "-1" skips both
	 * branches so the stored value stays.
	 */
	protected DataObject updateSCPAccountDetails(DataObject serverDO,AccountDefForm f) throws Exception {
		SCPAccountDefForm form =(SCPAccountDefForm)f;
		String timeZone = form.getTimeZone();
		String industry = form.getIndustry();
		Double annualRevenue = form.getAnnualRevenue();
		String table = "AccountDefinition";

		if(timeZone !=null  && !timeZone.equals("") && !timeZone.equals("null") && !timeZone.equals("-1")) {
			serverDO.set(table,"TIMEZONEID",new Long(timeZone));
		} else if ((timeZone == null || "".equals(timeZone) || "null".equals(timeZone)) && !"-1".equals(timeZone)) {
			serverDO.set(table, "TIMEZONEID", null);
		}
		if (industry != null && !industry.equals("") && !industry.equals("null") && !industry.equals("-1")) {
			serverDO.set(table, "INDUSTRYID", new Long(industry));
		} else if ((industry == null || "".equals(industry) || "null".equals(industry)) && !"-1".equals(industry)) {
			serverDO.set(table, "INDUSTRYID", null);
		}
		// A non-null revenue is written as is; a null revenue sets the column to 0.0.
		if (annualRevenue != null && !annualRevenue.equals("") && !annualRevenue.equals("null")) {
			serverDO.set(table, "ANNUAL_REVENUE", annualRevenue);
		} else if ((annualRevenue == null || (f.getBulkUpdateButton() == null && "".equals(annualRevenue))
				|| "null".equals(annualRevenue))) {
			serverDO.set(table, "ANNUAL_REVENUE", 0.0);
		}
		return serverDO;
	}

	/**
	 * Cached id-to-name map of industries sorted by INDUSTRY_NAME; an empty cached map counts as a
	 * miss and triggers a requery.
	 */
	public LinkedHashMap getAllIndustry() throws Exception {

		LinkedHashMap allIndustry = (LinkedHashMap)SCPCacheUtil.getFromCache("INDUSTRY_LIST",INDUSTRY_TABLE,true);

		if (allIndustry == null || allIndustry.isEmpty()) {

			allIndustry = new LinkedHashMap();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("IndustryDefinition"));
			sql.addSelectColumn(Column.getColumn("IndustryDefinition", "*"));

			SortColumn sc = new SortColumn(Column.getColumn("IndustryDefinition", "INDUSTRY_NAME"), true);
			sql.addSortColumn(sc);

			DataObject industryDO = DataAccessUtil.getInstance().get(sql);
			Iterator industryIte = industryDO.getRows("IndustryDefinition");
			while (industryIte.hasNext()) {
				Row industryRow = (Row) industryIte.next();

				// The id is read with getOriginalValue, the value the row had when loaded, while
				// the name uses get.
				Long industryID = (Long) industryRow.getOriginalValue("INDUSTRYID");
				String industryName = (String) industryRow.get("INDUSTRY_NAME");

				allIndustry.put(industryID, industryName);
			}
			SCPCacheUtil.addToCache("INDUSTRY_LIST", allIndustry, INDUSTRY_TABLE);
		}
		return allIndustry;
	}

	public AccountDefForm getAccountDefForm() throws Exception {
		// Callers that need a blank form get the SCP subtype, which the casts in this class depend
		// on.
		SCPAccountDefForm f = new SCPAccountDefForm();
		return f;
	}

	@Override
	public void deleteAccountDependencies(Long accId, Boolean fromAPI) throws Exception {
		logger.log(Level.INFO, "Deleting Account Dependencies->" + accId);
		try {
			// fromAPI=true means the caller owns the transaction, so this method neither begins,
			// commits nor rolls it back. The recursive sub-account deletions pass true so they run
			// inside the transaction begun here.
			if (!fromAPI) {
				ResourcesUtil.getInstance().getUserTransaction().begin();
			}

			Criteria crit = null;
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			HashMap subAccsMap = null;
			// For a parent account the sub-account ids are collected before anything is deleted,
			// while the mapping rows that find them still exist.
			if(!isSubAccount(accId)) {
				subAccsMap = getAllSubAccounts(accId);
			}
			else{
				// Only a sub-account has its add and delete history entries in AccountHistory
				// removed.
				Criteria subHistCrit = new Criteria(Column.getColumn("AccountHistory", "SUBACCOUNTID"), accId, 0);
				subHistCrit = subHistCrit.and(new Criteria(Column.getColumn("AccountHistory", "OPERATION"), new String[] {"subaccount_delete", "subaccount_add"}, 9));
				logger.log(Level.INFO,"Deleting subaccount related history");
				MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(subHistCrit);
			}

			// The portal mapping row is deleted only for the helpdesk taken from MDHThreadLocal.
			Criteria c1 = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accId, 0);
			c1 = c1.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), helpdeskID, 0));
			logger.log(Level.INFO,"Deleting portal account");
			MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c1);

			super.deleteAccountAttachments(accId, helpdeskID);

			c1 = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accId, 0);
			logger.log(Level.INFO,"Deleting account");
			MSPDeskUtil.getInstance().getMSPPersistenceRemote().delete(c1);
			
			// Each sub-account is deleted through AccountUtil.getInstance(), so the subclass that
			// instance resolves to runs the deletion.
			if(subAccsMap != null && !subAccsMap.isEmpty()){
				for(Object subaccIdObj : subAccsMap.keySet()){
					AccountUtil.getInstance().deleteAccountDependencies(Long.valueOf(subaccIdObj.toString()), true);
				}
			}

			if (!fromAPI) {
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
		} catch (Exception e) {
			if (!fromAPI) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in deleting account: " + e.getMessage());
			markAccountAsInactive(accId);
			throw e;
		}
	}

	@Override
	public SelectQuery getAccountsListViewSelectQuery() throws Exception {
		SelectQuery query = super.getAccountsListViewSelectQuery();
		query.addJoin(new Join("AccountDefinition", "IndustryDefinition", new String[] { "INDUSTRYID" },
				new String[] { "INDUSTRYID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AccountDefinition", "TimeZoneDefinition", new String[] { "TIMEZONEID" },
				new String[] { "TIMEZONEID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("IndustryDefinition", "INDUSTRY_NAME", "INDUSTRY"));
		query.addSelectColumn(Column.getColumn("TimeZoneDefinition", "DISPLAYNAME", "TIMEZONE"));
		return query;
	}

	@Override
	public Criteria getAccountsListViewSearchCriteria(String keyword) throws Exception {

		Criteria criteria = super.getAccountsListViewSearchCriteria(keyword);
		criteria = criteria.or(new Criteria(Column.getColumn("IndustryDefinition", "INDUSTRY_NAME"), keyword,
				2, false));
		criteria = criteria.or(new Criteria(Column.getColumn("TimeZoneDefinition", "DISPLAYNAME"), keyword,
				2, false));

		return criteria;
	}
	
	/**
	 * Returns true when the name, compared in lower case, belongs to a top-level portal account or
	 * a sub-account whose id differs from accID. Matching the account being edited is not a
	 * duplicate. accID must parse as a long, or Long.valueOf throws NumberFormatException.
	 */
	public boolean checkDuplicateAccName(String accountName, String accID) throws Exception {
		Long accountID = Long.valueOf(accID);
		HashMap allAccounts = getAllPortalAccounts();
		allAccounts.putAll(getAllSubAccounts());
		HashMap allAccountsLowerCase = getValueKeyMapInLowerCase(allAccounts);
		boolean isDuplicate = false;
		if (allAccountsLowerCase.containsKey(accountName.toLowerCase())) {
			Long idFromMap = (Long)allAccountsLowerCase.get(accountName.toLowerCase());
		    if (!accountID.equals("0") && accountID.equals(idFromMap)) {
				isDuplicate = false;
		    } else {
				isDuplicate = true;
		    }
		}
		return isDuplicate;
	}
	
	/**
	 * Cached sub-account maps for the portal. The active variant keeps only sub-accounts that are
	 * themselves active and whose parent is in the portal's active accounts map. Both variants are
	 * built together on a miss, and an empty cached map counts as a miss.
	 */
	public HashMap getPortalSubAccounts(boolean getOnlyActiveSubAcc) throws Exception {
		HashMap subAccountsMap=new LinkedHashMap();
		if(getOnlyActiveSubAcc) {
			subAccountsMap = (LinkedHashMap) SCPCacheUtil.getFromCache("PORTAL_ACTIVE_SUB_ACCOUNTS",PORTAL_SUBACCOUNT_TABLE,true);
		} else {
			subAccountsMap = (LinkedHashMap) SCPCacheUtil.getFromCache("PORTAL_SUB_ACCOUNTS",PORTAL_SUBACCOUNT_TABLE,true);
		}
		if(subAccountsMap == null || subAccountsMap.isEmpty()) {
			Map portalAccs = getAllAccounts(false);
			Map portalActiveAccs = getAllAccounts(true);
			portalAccs.keySet();
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubAccountToAccMapping"));
			query.addSelectColumn(Column.getColumn("SubAccountToAccMapping", "*"));
			query.addJoin(new Join("SubAccountToAccMapping", "AccountDefinition", new String[] {"SUBACCOUNTID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
			query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, Join.LEFT_JOIN));
			Column accountNameColumn = Column.getColumn("AccountDefinition", "ORG_NAME");
			query.addSortColumn(new SortColumn(accountNameColumn, true));
			
			DataObject dObject = ResourcesUtil.getInstance().get(query);
			Iterator subAccountRows = dObject.getRows("AccountDefinition");
			HashMap allSubAccts = new LinkedHashMap();
			HashMap allActiveSubAccts = new LinkedHashMap();
			while(subAccountRows.hasNext()){
				Row subAccountRow = (Row)subAccountRows.next();
				Long subAccountId = (Long)subAccountRow.get("ORG_ID");
				String subAccountName = (String)subAccountRow.get("ORG_NAME");
				allSubAccts.put(subAccountId, subAccountName);
				boolean isInactive = (Boolean)subAccountRow.get("INACTIVE");
				// The parent id is found per row by filtering the fetched SubAccountToAccMapping
				// rows on this sub-account's id; a sub-account without a mapping row would fail
				// here on toString of null.
				Long parent_accID = Long.valueOf(dObject.getValue("SubAccountToAccMapping", "ACCOUNTID",
						new Criteria(Column.getColumn("SubAccountToAccMapping", "SUBACCOUNTID"), subAccountId, 0))
						.toString());
				// a sub account is active only if its parent account is active too
				if(!isInactive) {
					if (portalActiveAccs.containsKey(parent_accID)) {
						allActiveSubAccts.put(subAccountId, subAccountName);
					} 
				}
			}
			// The returned map is read back from the cache after both puts, as in
			// getAllSubAccounts.
			SCPCacheUtil.addToCache("PORTAL_SUB_ACCOUNTS",allSubAccts,PORTAL_SUBACCOUNT_TABLE);
			SCPCacheUtil.addToCache("PORTAL_ACTIVE_SUB_ACCOUNTS",allActiveSubAccts,PORTAL_SUBACCOUNT_TABLE);
			if(getOnlyActiveSubAcc) {
				subAccountsMap = (LinkedHashMap) SCPCacheUtil.getFromCache("PORTAL_ACTIVE_SUB_ACCOUNTS",PORTAL_SUBACCOUNT_TABLE,true);
			} else {
				subAccountsMap = (LinkedHashMap) SCPCacheUtil.getFromCache("PORTAL_SUB_ACCOUNTS",PORTAL_SUBACCOUNT_TABLE,true);
			}
		}
		return subAccountsMap;
	}

	
	@Override
	public void setAccAttrInRequest(HttpServletRequest request) throws Exception {
		// Adds the time zone map and the cached industry map as request attributes, after the
		// parent class has set its own attributes.
		super.setAccAttrInRequest(request);
		request.setAttribute("timeZoneArrayList", ServiceDeskUtil.getInstance().getAllTimeZones());
		request.setAttribute("industryArrayList", getAllIndustry());
	}
	
	public String getSubAccountNameFromDO(DataObject dataObject) throws Exception {
		// Returns an empty string when the DataObject is empty, has no WorkOrderAccountMapping
		// row, or that row has no SUBACCOUNTID; an id missing from the sub-account map yields
		// null.
		String subAccName = "";
		Long subAccID = null;
		if (!dataObject.isEmpty()) {
			if (dataObject.containsTable("WorkOrderAccountMapping")) {
				subAccID = (Long) dataObject.getRow("WorkOrderAccountMapping").get("SUBACCOUNTID");
			}
			if (subAccID != null) {
				subAccName = getSubAccountName(subAccID);
			}
		}
		return subAccName;
	}
	
	public JSONObject getSubAccountJSON(Long subAccID) throws Exception {
		// Returns null for a null id or one that is not a sub-account; otherwise an object with
		// "id" and "name".
		JSONObject subAccJson = null;
		if (subAccID != null && isSubAccount(subAccID)) {
			subAccJson = new JSONObject();
			subAccJson.put("id", subAccID);
			subAccJson.put("name", getSubAccountName(subAccID));
		}
		return subAccJson;
	}
	
	public Criteria addSCPCriteria(Criteria crit) throws Exception {
		// Unless the RequesterFeatures ContactSearch setting equals "all" in any case, the
		// criteria are narrowed with a condition on AccountDefinition.ORG_ID using the MSP
		// organization. It is ANDed onto crit, or becomes the whole criteria when crit is null.
		boolean showOrgAccount = false;
		String contactSearch = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequesterFeatures", "ContactSearch");
		if(contactSearch != null && contactSearch.equalsIgnoreCase("all")) {
			showOrgAccount = true;
		}
		if(!showOrgAccount) {
			Criteria orgCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), AccountUtil.getInstance().getMSPOrganization(), 1);
			if (crit != null) {
				crit = crit.and(orgCrit);
			}
			else {
				crit = orgCrit;
			}
		}
		return crit;
	}
}
