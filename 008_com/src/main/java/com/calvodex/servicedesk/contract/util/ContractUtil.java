/*
 * Reads and writes maintenance contracts and their linked rows: categories, statuses, parent and
 * child links, renewals, notification settings, escalation users and covered assets. Category and
 * status lookups filter DataObjects kept in the cache repository, so repeated name and id lookups
 * do not query again. A CSV import row enters through addOrUpdateContract. It builds a
 * ContractDefForm, resolves or creates the category and vendor, and then calls updateContract when
 * a contract with the same name, custom ID and expiry exists, or addContract otherwise. Both
 * writers round dates to whole days, set the status from the current time, save in a user
 * transaction and call setContractFormValues to fill the request for the view.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Callers share one instance through getInstance. The constructor is protected, so a registered
 * subclass can be returned in its place.
 */
public class ContractUtil {

	/**
	 * Single instance handed out by getInstance; it stays null until the first call.
	 */
	private static ContractUtil util = null;

	private DBUtilities dbUtils;

	/**
	 * Static, but assigned in the constructor, so logging in any method works only after
	 * getInstance has built the instance.
	 */
	private static Logger logger;
	/**
	 * Helper singletons set in the constructor. assetUtil resolves asset names and the vendor
	 * list; sdUtil supplies organization names, custom field handling and logged-in user lookups.
	 */
	private AssetUtil assetUtil = null;
	private ServiceDeskUtil sdUtil = null;
	/**
	 * Splits comma-separated id lists from the form into Vectors of strings through makeVector.
	 */
	private StringUtil strUtil = new StringUtil();
 	/**
 	 * Used for single-value lookups of user first names and resource names in getEditNotifyUsers
 	 * and getAssets.
 	 */
 	private DBUtilities dbUtil = null;
	/**
	 * Supplies the user list that the error paths of addContract and updateContract put back on
	 * the request.
	 */
	private SoftwareUtil sutil = new SoftwareUtil();

	/**
	 * Sets the static logger first so later steps can log, then fetches the helper singletons. Any
	 * failure in those lookups propagates out of getInstance.
	 */
	protected ContractUtil() throws Exception {
		logger = Logger.getLogger(ContractUtil.class.getName());
		init();
		sdUtil = ServiceDeskUtil.getInstance();
		assetUtil = AssetUtil.getInstance();
		dbUtil = DBUtilities.getInstance();
	}

	private void init() throws Exception {
		dbUtils = DBUtilities.getInstance();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. A class registered
	 * under CONTRACT_UTIL is preferred, and a plain ContractUtil is created only when that lookup
	 * yields null. Once set, the same object is returned on every later call.
	 */
	public synchronized static ContractUtil getInstance() throws Exception {
		if (util == null) {
			util = (ContractUtil) ServiceDeskUtil.getUtilClassInstance("CONTRACT_UTIL", null);
			if(util == null) {
				util = new ContractUtil();
			}
		}
		return util;
	}

	/**
	 * Maps category id to name for rows whose DELETED flag is false. It filters the cached
	 * DataObject in memory instead of querying, and the LinkedHashMap keeps the cached row order
	 * for drop-down lists.
	 */
	public HashMap<Long,String> getAllActiveCategory() throws Exception{
		DataObject categoryDO = getAllCategoryDO();
		HashMap<Long,String> categoryHash = new LinkedHashMap<Long,String>();
		Criteria criteria = new Criteria(Column.getColumn("ContractCategory", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		Iterator it=categoryDO.getRows("ContractCategory", criteria);
		while(it.hasNext()){
			Row row=(Row)it.next();
			categoryHash.put((Long)row.get("CATEGORYID"),(String)row.get("CATEGORYNAME"));
		}
		return categoryHash;
	}

	/**
	 * Same as getAllActiveCategory, but categories flagged as deleted are kept, so contracts that
	 * still use them can show a name.
	 */
	public HashMap<Long,String> getAllCategory() throws Exception{
		DataObject categoryDO = getAllCategoryDO();
		HashMap<Long,String> categoryHash = new LinkedHashMap<Long,String>();
		Iterator it=categoryDO.getRows("ContractCategory");
		while(it.hasNext()){
			Row row=(Row)it.next();
			categoryHash.put((Long)row.get("CATEGORYID"),(String)row.get("CATEGORYNAME"));
		}
		return categoryHash;
	}

	/**
	 * Loads every ContractCategory row and keeps it in the cache under ALLCATEGORIES, tied to the
	 * ContractCategory table list. When the cache returns nothing, the table is queried again and
	 * re-cached.
	 */
	public DataObject getAllCategoryDO() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("ContractCategory");
		DataObject categoryDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ALLCATEGORIES", tableNames, true);
		if(categoryDO == null){
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ContractCategory"));
			sq.addSelectColumn(new Column("ContractCategory", "*"));
			categoryDO=DataAccessUtil.getInstance().get(sq);
			CacheManager.getCacheRepository().addToCache("ALLCATEGORIES", categoryDO, tableNames);
		}
		return categoryDO;
	}

	/**
	 * Passing null applies no exclusion, so every eligible parent is listed.
	 */
	public HashMap getParentContracts() throws Exception{
		return getParentContracts(null);
	}

	/**
	 * Lists contracts that can be chosen as a parent. The left join to SubContract on
	 * CHILDCONTRACTID leaves that column null only for contracts that are not already a child. The
	 * criteria also require a status other than Expired and ISMAINCONTRACT true. A non-null
	 * contractID is excluded, so a contract cannot pick itself.
	 */
	public HashMap getParentContracts(Long contractID) throws Exception{
		HashMap parentHash = new LinkedHashMap();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractId = {"CONTRACTID"};
		String[] childId = {"CHILDCONTRACTID"};
		// The Expired id is resolved by exact name from the cached status rows.
		Long statusID = getStatusID("Expired");
		Join join_subContract = new Join("MaintenanceContract", "SubContract",contractId,childId,Join.LEFT_JOIN);
		sq.addJoin(join_subContract);
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		Criteria childCriteria = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"), null, QueryConstants.EQUAL);
		Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract","STATUSID"), statusID, QueryConstants.NOT_EQUAL);
		Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"), new Boolean(true), QueryConstants.EQUAL);
		Criteria criteria = childCriteria.and(expireCriteria);
		criteria = criteria.and(mainCriteria);
		if(contractID!=null){
			Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), contractID, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(sameCriteria);
		}
		sq.setCriteria(criteria);
		DataObject parentDO =DataAccessUtil.getInstance().get(sq);
		if(parentDO.containsTable("MaintenanceContract")){
			Iterator it=parentDO.getRows("MaintenanceContract");
			while(it.hasNext()){
				Row row=(Row)it.next();
				// The label joins custom ID and name; for example, custom ID C-12 and name
				// Printers give "C-12: Printers".
				parentHash.put((Long)row.get("CONTRACTID"),(String)row.get("CUSTOMCONTRACTID")+": "+(String)row.get("CONTRACTNAME"));
			}
		}
		return parentHash;
	}

	/**
	 * Builds the renewal-history query for a contract but does not run it. A first query finds any
	 * renewal row where the contract is the old or the new side and takes NEWCONTRACTID from the
	 * first such row. The returned query selects every contract renewed into that id, plus that
	 * contract itself, with renewal date and renewer name.
	 */
	public SelectQuery getRenewdDetail(Long contractID) throws Exception {
		SelectQuery sqRenewed = new SelectQueryImpl(new Table("RenewedContract"));
		sqRenewed.addSelectColumn(new Column("RenewedContract", "*"));
		Criteria crRenewed = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), contractID, QueryConstants.EQUAL);
		crRenewed = crRenewed.or(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), contractID, QueryConstants.EQUAL));
		sqRenewed.setCriteria(crRenewed);
		DataObject renewedDO =DataAccessUtil.getInstance().get(sqRenewed);
		Long newContractID=null;
		if(renewedDO.containsTable("RenewedContract")){
			Row renewedRow =  renewedDO.getFirstRow("RenewedContract");
			newContractID =(Long) renewedRow.get("NEWCONTRACTID");
		}
		// With no renewal row the id becomes -1, and the returned query then selects rows whose
		// NEWCONTRACTID or CONTRACTID equals -1.
		if(newContractID == null){
			newContractID=-1L;
		}

		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractId = {"CONTRACTID"};
		String[] oldID = {"OLDCONTRACTID"};
		String[] renewedBy = {"RENEWEDBY"};
		String[] user_id = {"USER_ID"};
		// Left joins keep the newest contract in the result even though it has no RenewedContract
		// row as the old side. They also keep rows whose renewer is not found in AaaUser.
		Join renewJoin = new Join("MaintenanceContract","RenewedContract",contractId,oldID,Join.LEFT_JOIN);
		sq.addJoin(renewJoin);
		Join userJoin = new Join("RenewedContract","AaaUser",renewedBy,user_id,Join.LEFT_JOIN);
		sq.addJoin(userJoin);
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "COMMENTS"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TOTALPRICE"));
		sq.addSelectColumn(new Column("RenewedContract", "RENEWEDDATE"));
		sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
		// The false flag gives descending CONTRACTID order, so the latest contract comes first.
		sq.addSortColumn(new SortColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"),false));
		Criteria cr =new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), newContractID, QueryConstants.EQUAL);
		cr = cr.or(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), newContractID, QueryConstants.EQUAL));
		sq.setCriteria(cr);
		return sq;
	}

	/**
	 * Builds the query for the child contracts of contractID with their status and category names;
	 * the caller runs it. The left joins to ContractStatus and ContractCategory keep a child
	 * listed even when either lookup row is missing.
	 */
	public SelectQuery getChildDetail(Long contractID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractId = {"CONTRACTID"};
		String[] childId = {"CHILDCONTRACTID"};
		String[] statusId = {"STATUSID"};
		String[] mainStatusId = {"STATUSID"};
		String[] categoryId = {"CATEGORYID"};
		Join join_subContract = new Join("MaintenanceContract", "SubContract",contractId,childId,Join.LEFT_JOIN);
		Join statusJoin = new Join("MaintenanceContract","ContractStatus",mainStatusId,statusId,Join.LEFT_JOIN);
		Join join_category = new Join("MaintenanceContract", "ContractCategory", categoryId, categoryId, Join.LEFT_JOIN);
		sq.addJoin(statusJoin);
		sq.addJoin(join_subContract);
		sq.addJoin(join_category);
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
		sq.addSelectColumn(Column.getColumn("ContractCategory", "CATEGORYNAME"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "COMMENTS"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
		sq.addSelectColumn(Column.getColumn("ContractStatus", "STATUSNAME"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
		Criteria criteria = new Criteria(Column.getColumn("SubContract","PARENTCONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		return sq;
	}


	/**
	 * Loads one contract with its assets, escalation users and custom fields, and converts the
	 * values to display strings in the COProp hashtable. It puts that table, the attachments,
	 * vendor contact details and custom field values on the request and returns true. When the
	 * contract is not found or any step throws, it adds a localized failure message and returns
	 * false.
	 */
	public boolean setContractFormValues(Long contractID, HttpServletRequest request,Vector udfVector) throws Exception{
		Hashtable coHash = new Hashtable();
		try{
			Criteria c = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
			SelectQueryImpl sqi =  getMCSelectQuery(c);
			// Because getMCSelectQuery inner-joins EscalateToMediator, a contract without a
			// mediator row is reported here as not found.
			DataObject editContractDO = DataAccessUtil.getInstance().get(sqi);
			logger.log(Level.FINE," contractID "+contractID);
			logger.log(Level.FINE," Criteria "+c);
			logger.log(Level.FINE," editContractDO "+editContractDO);

			if(editContractDO.containsTable("MaintenanceContract")){
				//Getting Values from MaintenanceContract row
				Row editContractRow = editContractDO.getFirstRow("MaintenanceContract");
				getNotifyUsers((Long)editContractRow.get("ESCALATETOID"));
				String contractName=(String)editContractRow.get("CONTRACTNAME");
				String supportDetails=(String)editContractRow.get("SUPPORT");
				String comments=(String)editContractRow.get("COMMENTS");
				Long status=(Long)editContractRow.get("STATUSID");
				Long escalateBefore=(Long)editContractRow.get("ESCALATEBEFORE");
				Long vendorID=(Long)editContractRow.get("MAINTENANCEVENDOR");
				Long categoryID=(Long)editContractRow.get("CATEGORYID");
				Long creID=(Long)editContractRow.get("CREATEDBY");
				Long createdTime=(Long)editContractRow.get("CREATEDDATE");
				Long fromLong =(Long)editContractRow.get("FROMDATE");
				Long toLong =(Long)editContractRow.get("TODATE");
				Double totalPrice =(Double)editContractRow.get("TOTALPRICE");
				Boolean isRenewed = (Boolean) editContractRow.get("ISRENEWED");
				String custContractID =(String)editContractRow.get("CUSTOMCONTRACTID");

				//creating assetList
				Hashtable assetList = new Hashtable();
				// ContractDetails rows come from a left join, so a contract with no assets gets an
				// empty ASSETSLIST.
				if(editContractDO.containsTable("ContractDetails")){
					Iterator it=editContractDO.getRows("ContractDetails");
					while(it.hasNext()){
						Row cdRow=(Row)it.next();
						Long assetID=(Long)cdRow.get("RESOURCEID");
						assetList.put(assetID,assetUtil.getAssetName(assetID));
					}
				}

				//Setting values for assetList
				logger.log(Level.FINE," assetList "+assetList);
				coHash.put("ASSETSLIST",assetList);

				//Getting Values from EscalateToN
				Hashtable escHash = (Hashtable)getNotifyUsers((Long)editContractRow.get("ESCALATETOID"));
				logger.log(Level.FINE," escHash "+escHash);
				coHash.put("ESCTO",escHash);

				//Setting Values for Attachment Hashtable
				Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Contract",contractID);
				request.setAttribute("attDetails",attDetails);

				//Setting vendor contact details
				Hashtable vendorDetails = getVendorContactDetails(vendorID);
				request.setAttribute("vendorContactDetails",vendorDetails);

				escalateBefore=new Long(escalateBefore/(24*60*60));
				coHash.put("CONTRACTID",contractID.toString());
				coHash.put("CUSTCONTRACTID",custContractID);
				coHash.put("CONTRACTNAME",contractName);
				coHash.put("SUPPORTDETAILS",supportDetails);
				coHash.put("STATUS", getStatusName(status));
				coHash.put("COMMENTS",comments);

				// Notification day settings are read by a separate query. BEFOREDAYS and NOTIFIED
				// are parallel arrays: index i in each describes the same settings row.
				SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationSettings"));
				sq.addSelectColumn(new Column("ContractNotificationSettings", "*"));
				Criteria cr = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL);
				sq.setCriteria(cr);
				DataObject notifyDaysDO =DataAccessUtil.getInstance().get(sq);
				if(!notifyDaysDO.isEmpty()){
					if(notifyDaysDO.containsTable("ContractNotificationSettings")){
						// Both arrays are sized from the row count, so the iterator fills every
						// slot once.
						Long beforeDays[] = new Long[notifyDaysDO.size("ContractNotificationSettings")];
						Boolean notified[] = new Boolean[notifyDaysDO.size("ContractNotificationSettings")];
						int i=0;
						Iterator it=notifyDaysDO.getRows("ContractNotificationSettings");
						while(it.hasNext()){
						Row row = (Row) it.next();
						beforeDays[i] = (Long) row.get("DAYS");
						notified[i] = (Boolean) row.get("ISSENT");
						i++;
						}
						coHash.put("BEFOREDAYS",beforeDays);
						coHash.put("NOTIFIED",notified);
					}
				}
				coHash.put("NOTIFYMAILS",getNotificationMailIds(contractID));
				coHash.put("VENDORID",vendorID.toString());
				coHash.put("VENDORNAME",sdUtil.getOrganizationName(vendorID));
				coHash.put("CATEGORYNAME", getContractCategoryName(categoryID));
				coHash.put("CREATEDBY",creID.toString());
				coHash.put("TOTALPRICE", ServiceDeskUtil.getDouble2DecStr(totalPrice));
				// Each date is formatted for the current user id, with N/A passed as the fallback
				// text.
				coHash.put("CREATEDDATE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),createdTime,"N/A"));
				coHash.put("FROMDATE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),fromLong,"N/A"));
				coHash.put("TODATE",ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),toLong,"N/A"));

				// getParentContractDetails returns null when there is no parent and one entry
				// otherwise, so PARENTID and PARENTNAME are set at most once.
				HashMap parentHash = getParentContractDetails(contractID);
				if(parentHash!=null){
					Set set = parentHash.entrySet();
					Iterator i = set.iterator();
					while(i.hasNext()){
						Map.Entry me = (Map.Entry)i.next();
						coHash.put("PARENTID",(Long)me.getKey());
						coHash.put("PARENTNAME",(String)me.getValue());
					}
				}
				SDResourceBundle bnd = new SDResourceBundle(request);
				// isRenewed is unboxed here, so a null ISRENEWED value ends in the catch block and
				// the method returns false.
				if(isRenewed) {
					coHash.put("ISRENEWED",bnd.getString("sdp.admin.settings.yes"));
				}
				else {
					coHash.put("ISRENEWED",bnd.getString("sdp.admin.settings.no"));
				}
				request.setAttribute("COProp",coHash);

				//Setting Values for UDF TreeMap
				if(udfVector.size() > 0 ) {
					TreeMap udfTreeMap = new TreeMap(new CompareImpl());
					udfTreeMap = sdUtil.getUDFColumValues("Contract_Fields",udfVector,contractID);
					logger.log(Level.FINE," UDF TreeMap ------> "+udfTreeMap);
					request.setAttribute("UDFViewProp",udfTreeMap);
				}
				// addContract and updateContract check a request parameter of this same name to
				// decide whether custom fields are loaded with their values.
				request.setAttribute("cID",contractID);
				return true;
			}
			else {
				String msg = ((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.notFindFailure"));
				logger.log(Level.SEVERE,msg);
				ServiceDeskUtil.addFailureMessage(request,msg,false);
			}
		}
		catch(Exception e){
			String message =((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.failure23"));
			message+=contractID;
			logger.log(Level.SEVERE,message,e);
			ServiceDeskUtil.addFailureMessage(request,message,true);
		}
		return false;
	}

	/**
	 * Returns user id to first name for every user in escalation group escalateToID; the inner
	 * join keeps only users that have an EscalateToN row. Hashtable rejects null values, so a user
	 * without a first name makes put throw.
	 */
	public Hashtable getNotifyUsers(Long escalateToID) throws Exception{
		Hashtable hash = new Hashtable();
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
		Criteria   criteria = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escalateToID,QueryConstants.EQUAL);
		String[] userIdCol = {"USER_ID"};
		String[] escalateUserIdCol = {"USERID"};
		Join    join = new Join("AaaUser","EscalateToN", userIdCol, escalateUserIdCol, Join.INNER_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn (Column.getColumn("AaaUser","FIRST_NAME"));
		sqi.addSelectColumn (Column.getColumn("AaaUser","USER_ID"));
		sqi.setCriteria(criteria);
		DataObject escalateToNDO = DataAccessUtil.getInstance().get(sqi);
		Iterator it=escalateToNDO.getRows("AaaUser");
		while(it.hasNext()){
			Row row=(Row)it.next();
			hash.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
		}
		logger.log(Level.FINE," hash "+hash);
		return hash;
	}

	/**
	 * Each element must be a numeric string. It is parsed to look up the first name, one query per
	 * user, while the map key keeps the original string. An empty vector gives an empty map.
	 */
	public Hashtable getEditNotifyUsers(Vector userVector)throws Exception{
		Hashtable hash = new Hashtable();
		int size=userVector.size();
		for(int i=0;i < size ;i++){
			String name=(String)dbUtil.getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"), (new Long((String)userVector.get(i))), QueryConstants.EQUAL),"FIRST_NAME");
			hash.put(userVector.get(i),name);
		}
		return hash;
	}

	/**
	 * Same per-item lookup as getEditNotifyUsers, but against Resources: each id string maps to
	 * its RESOURCENAME.
	 */
	public Hashtable getAssets(Vector assetVector)throws Exception{
		Hashtable hash = new Hashtable();
		int size=assetVector.size();
		for(int i=0;i < size ;i++){
			String name=(String)dbUtil.getResultObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"), (new Long((String)assetVector.get(i))), QueryConstants.EQUAL),"RESOURCENAME");
			hash.put(assetVector.get(i),name);
		}
		return hash;
	}

	/**
	 * Cached like getAllCategoryDO, under ALLCONTRACTSTATUS, with rows sorted by STATUSID
	 * ascending when loaded.
	 */
	public DataObject getContractStatusDO() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("ContractStatus");
		DataObject contractStatusDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ALLCONTRACTSTATUS", tableNames, true);
		if(contractStatusDO == null){
			SelectQueryImpl sq = new SelectQueryImpl(new Table("ContractStatus"));
			sq.addSelectColumn(new Column("ContractStatus", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("ContractStatus","STATUSID"),true);
			sq.addSortColumn(sc);
			contractStatusDO=DataAccessUtil.getInstance().get(sq);
			CacheManager.getCacheRepository().addToCache("ALLCONTRACTSTATUS", contractStatusDO, tableNames);	
		}
		return contractStatusDO;
	}

	/**
	 * Keys are STATUSID values, ordered by CompareImpl.
	 */
	public TreeMap getAllContractStatus() throws Exception {
		TreeMap hash = new TreeMap(new CompareImpl());
		DataObject ctDO = getContractStatusDO();
		Iterator it=ctDO.getRows("ContractStatus");
		while(it.hasNext()){
			Row row=(Row)it.next();
			hash.put(row.get("STATUSID"),(String)row.get("STATUSNAME"));
		}
		logger.log(Level.FINE," getAllContractStatus "+hash);
		return hash;
	}

	/**
	 * Filters the cached status rows in memory instead of querying, and returns STATUSNAME from
	 * the first row with that id.
	 */
	public String getStatusName(Long statusID) throws Exception{
		String statusName = null;
		DataObject ctDO =getContractStatusDO().getDataObject("ContractStatus",new Criteria(Column.getColumn("ContractStatus", "STATUSID"),statusID,QueryConstants.EQUAL));
		statusName=(String)ctDO.getFirstValue("ContractStatus","STATUSNAME");
		logger.log(Level.FINE," getStatusName "+statusName);
		return statusName;
	}

	/**
	 * Reverse of getStatusName: an exact name match against the cached rows. The writers below use
	 * it with Expired, Active and Yet to be Active.
	 */
	public Long getStatusID(String statusName) throws Exception{
		Long statusID = null;
		DataObject ctDO =getContractStatusDO().getDataObject("ContractStatus",new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"),statusName,QueryConstants.EQUAL));
		statusID=(Long)ctDO.getFirstValue("ContractStatus","STATUSID");
		logger.log(Level.FINE," getStatusID "+statusID);
		return statusID;
	}

	/**
	 * Builds the query that loads a contract together with the rows saved alongside it; the caller
	 * supplies the filter. Left joins keep contracts that have no assets, escalation users or
	 * custom field row. The inner join requires the EscalateToMediator row that addContract
	 * creates for every contract.
	 */
	public SelectQueryImpl getMCSelectQuery(Criteria criteria){
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractIdCol = {"CONTRACTID"};
		String[] detailsIdCol = {"CONTRACTID"};
		Join    join1 = new Join("MaintenanceContract","ContractDetails", contractIdCol, detailsIdCol, Join.LEFT_JOIN);
		sqi.addJoin(join1);
		String[] escalateIdCol = {"ESCALATETOID"};
		String[] escalateRefCol = {"ESCALATETOID"};
		Join    join2 = new Join("MaintenanceContract","EscalateToMediator", escalateIdCol, escalateRefCol, Join.INNER_JOIN);
		sqi.addJoin(join2);
		String[] escalateUserCol = {"ESCALATETOID"};
		Join    join3 = new Join("EscalateToMediator","EscalateToN", escalateRefCol, escalateUserCol, Join.LEFT_JOIN);
		sqi.addJoin(join3);
		String[] fieldsIdCol = {"CONTRACTID"};
		Join    join4 = new Join("MaintenanceContract","Contract_Fields", contractIdCol, fieldsIdCol, Join.LEFT_JOIN);
		sqi.addJoin(join4);

		sqi.addSelectColumn (Column.getColumn("MaintenanceContract","*"));
		sqi.addSelectColumn (Column.getColumn("ContractDetails","*"));
		sqi.addSelectColumn (Column.getColumn("Contract_Fields","*"));
		sqi.addSelectColumn (Column.getColumn("EscalateToN","*"));
		sqi.addSelectColumn (Column.getColumn("EscalateToMediator","*"));
		sqi.setCriteria(criteria);
		return sqi;
	}

	/**
	 * Returns MAILID from the first row, which holds the whole notification list as one string. An
	 * empty string comes back when no row exists, and also when the query throws, since the
	 * exception is only printed.
	 */
	public String getNotificationMailIds(Long contractID){
		String mailIds = "";
		try{

			SelectQuery mailSq = new SelectQueryImpl(new Table("ContractNotificationMailIds"));
			mailSq.addSelectColumn(new Column("ContractNotificationMailIds", "*"));
			Criteria mailCr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"), contractID, QueryConstants.EQUAL);
			mailSq.setCriteria(mailCr);
			DataObject notifyMailDO =DataAccessUtil.getInstance().get(mailSq);
			if(notifyMailDO.containsTable("ContractNotificationMailIds")){
				Row NotifyMailRow = (Row)notifyMailDO.getFirstRow("ContractNotificationMailIds");
				mailIds=(String)NotifyMailRow.get("MAILID");
		}}catch(Exception e){
			e.printStackTrace();
		}
		return mailIds;
	}

	/**
	 * Returns the vendor of the given contract, or null when no such contract exists.
	 */
	public Long getParentVendor(Long parentID) throws Exception{
		Long vendorID = null;
		SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
		sq.addSelectColumn(new Column("MaintenanceContract","MAINTENANCEVENDOR"));
		sq.addSelectColumn(new Column("MaintenanceContract","CONTRACTID"));
		Criteria cr =new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),parentID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject parentDO = DataAccessUtil.getInstance().get(sq);
		if(parentDO.containsTable("MaintenanceContract")){
			Row parentRow = parentDO.getFirstRow("MaintenanceContract");
			vendorID = (Long)parentRow.get("MAINTENANCEVENDOR");
		}
		return vendorID;
	}

	/**
	 * True when the contract appears as OLDCONTRACTID, that is, it has already been renewed into a
	 * newer contract.
	 */
	public Boolean isOldContract(Long contractID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
		sq.addSelectColumn(new Column("RenewedContract","OLDCONTRACTID"));
		Criteria cr = new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject oldDO = DataAccessUtil.getInstance().get(sq);
		return oldDO.containsTable("RenewedContract");
	}

	/**
	 * True when at least one SubContract row names this contract as parent.
	 */
	public Boolean isParentContract(Long contractID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
		sq.addSelectColumn(new Column("SubContract","*"));
		Criteria cr = new Criteria(Column.getColumn("SubContract","PARENTCONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject parentDO = DataAccessUtil.getInstance().get(sq);
		return parentDO.containsTable("SubContract");
	}

	/**
	 * Returns null, not an empty array, when there are no children, so every caller tests for null
	 * first. The array follows the DataObject's row order.
	 */
	public Long[] getChildContractIDs(Long parentID)throws Exception{
		Long[] childIDs = null;
		SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
		sq.addSelectColumn(new Column("SubContract","*"));
		Criteria cr = new Criteria(Column.getColumn("SubContract","PARENTCONTRACTID"),parentID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject parentDO = DataAccessUtil.getInstance().get(sq);
		if(parentDO.containsTable("SubContract")){
			int i=0;
			childIDs = new Long[parentDO.size("SubContract")];
			Iterator childRows = parentDO.getRows("SubContract");
			while(childRows.hasNext()){
				Row childRow = (Row) childRows.next();
				childIDs[i] = (Long)childRow.get("CHILDCONTRACTID");
				i++;
			}
		}
		return childIDs;
	}

	/**
	 * Runs one UPDATE with an IN list right away, outside any DataObject. updateContract calls it
	 * inside its transaction when the parent ends up Expired.
	 */
	public void updateChildAsExpired(Long[] childIDs) throws Exception{
		Long statusID = getStatusID("Expired");
		UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
		uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),childIDs,QueryConstants.IN));
		uq.setUpdateColumn("STATUSID",statusID);
		ResourcesUtil.getInstance().update(uq);
	}

	/**
	 * Clears ISMAINCONTRACT on all the given children in one statement. updateContract calls it
	 * before its transaction begins.
	 */
	public void updateChildAsNonMain(Long[] childIDs) throws Exception{
		UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
		uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),childIDs,QueryConstants.IN));
		uq.setUpdateColumn("ISMAINCONTRACT",false);
		ResourcesUtil.getInstance().update(uq);
	}

	/**
	 * Joins each contract to SubContract on PARENTCONTRACTID, so filtering on CHILDCONTRACTID
	 * leaves the child's parent row. Returns true only when that parent's status equals the
	 * Expired id; a child with no parent gives false.
	 */
	public Boolean isParentContractExpired(Long childID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
		String[] contractID = {"CONTRACTID"};
		String[] parentContractID = {"PARENTCONTRACTID"};
		Join joinChild = new Join("MaintenanceContract","SubContract",contractID,parentContractID,Join.LEFT_JOIN);
		sq.addJoin(joinChild);
		sq.addSelectColumn(new Column("MaintenanceContract","*"));
		Criteria cr = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"),childID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject childDO = DataAccessUtil.getInstance().get(sq);
		if(childDO.containsTable("MaintenanceContract")){
			Row childRow = childDO.getFirstRow("MaintenanceContract");
			Long parentStatus = (Long) childRow.get("STATUSID");
			if(parentStatus.equals(getStatusID("Expired"))){
				return true;
			}
			else return false;
		}
		else return false;
	}

	/**
	 * Finds the single parent through getParentContractDetails and reports whether that parent has
	 * been renewed. A contract without a parent gives false.
	 */
	public Boolean isParentContractRenewed(Long childID) throws Exception{
		HashMap parentHash = getParentContractDetails(childID);
		Long parentID = null;
		if(parentHash!=null){
			Set set = parentHash.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext()){
				Map.Entry me = (Map.Entry)i.next();
				parentID = (Long)me.getKey();
			}
		}
		if(parentID!=null){
			return isOldContract(parentID);
		}
		else return false;
	}

	/**
	 * Uses the same parent join as isParentContractExpired. Returns null, not an empty map, when
	 * there is no parent. Otherwise it returns one entry from the first row, mapping the id to
	 * "CUSTOMCONTRACTID: CONTRACTNAME".
	 */
	public HashMap getParentContractDetails(Long childID) throws Exception{
		HashMap parentHash = new LinkedHashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
		String[] contractID = {"CONTRACTID"};
		String[] parentContractID = {"PARENTCONTRACTID"};
		Join joinChild = new Join("MaintenanceContract","SubContract",contractID,parentContractID,Join.LEFT_JOIN);
		sq.addJoin(joinChild);
		sq.addSelectColumn(new Column("MaintenanceContract","*"));
		Criteria cr = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"),childID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject parentDO = DataAccessUtil.getInstance().get(sq);
		if(parentDO.containsTable("MaintenanceContract")){
			Row parentRow = parentDO.getFirstRow("MaintenanceContract");
			parentHash.put((Long)parentRow.get("CONTRACTID"),(String)parentRow.get("CUSTOMCONTRACTID")+": "+ (String)parentRow.get("CONTRACTNAME"));
			return parentHash;
		}
		else return null;
	}


	/**
	 * Reads the name from the cached category rows. Returns null when the returned DataObject has
	 * no ContractCategory table.
	 */
	public String getContractCategoryName(Long categoryId) throws Exception{
		String categoryName = null;
		DataObject categoryDO = getcontractTypeDetails(categoryId);
		if(categoryDO.containsTable("ContractCategory")){
			Row categoryRow = categoryDO.getFirstRow("ContractCategory");
			categoryName = (String) categoryRow.get("CATEGORYNAME");
		}
		return categoryName;
	}

	/**
	 * True when the contract appears as CHILDCONTRACTID in SubContract.
	 */
	public Boolean isChildContract(Long contractID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("SubContract"));
		sq.addSelectColumn(new Column("SubContract","*"));
		Criteria cr = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject parentDO = DataAccessUtil.getInstance().get(sq);
		return parentDO.containsTable("SubContract");
	}

	/**
	 * Gives false when the contract is not found; otherwise returns the stored ISMAINCONTRACT
	 * value.
	 */
	public Boolean isMainContract(Long contractID)throws Exception{
		Boolean mainContract = false;
		SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
		sq.addSelectColumn(new Column("MaintenanceContract","CONTRACTID"));
		sq.addSelectColumn(new Column("MaintenanceContract","ISMAINCONTRACT"));
		Criteria cr = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject contractDO = DataAccessUtil.getInstance().get(sq);
		if(contractDO.containsTable("MaintenanceContract")){
			Row contractRow = contractDO.getFirstRow("MaintenanceContract");
			mainContract = (Boolean)contractRow.get("ISMAINCONTRACT");
		}
		return mainContract;
	}

	/**
	 * Sets the vendor on every given child in one statement. updateContract calls it so that
	 * children follow the parent's vendor.
	 */
	public void updateChildVendor(Long[] childIDs,Long vendorID) throws Exception{
		UpdateQuery uq = new UpdateQueryImpl("MaintenanceContract");
		uq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),childIDs,QueryConstants.IN));
		uq.setUpdateColumn("MAINTENANCEVENDOR",vendorID);
		ResourcesUtil.getInstance().update(uq);
	}


	/**
	 * Returns true when any renewal row involving the contract has OLDCONTRACTID less than or
	 * equal to contractID. Trace: contract 20 renewed from 15 has a row with old 15 and new 20; 20
	 * compared with 15 is positive, so the result is true. Contract 15 in that same row compares
	 * equal, so it also gets true. With no renewal row the result is false, and updateContract may
	 * then change ISRENEWED.
	 */
	public Boolean hasOldContract(Long contractID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
		sq.addSelectColumn(new Column("RenewedContract","*"));
		Criteria cr = new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"),contractID,QueryConstants.EQUAL);
		cr = cr.or(new Criteria(Column.getColumn("RenewedContract","NEWCONTRACTID"),contractID,QueryConstants.EQUAL));
		sq.setCriteria(cr);
		DataObject renewDO = DataAccessUtil.getInstance().get(sq);
		Boolean oldAvailable = false;
		if(renewDO.containsTable("RenewedContract")){
			Iterator renewRows = renewDO.getRows("RenewedContract");
			while(renewRows.hasNext()){
				Row renewRow = (Row) renewRows.next();
				Long oldID = (Long)renewRow.get("OLDCONTRACTID");
				if(contractID.compareTo(oldID)>=0){
					oldAvailable = true;
					break;
				}
			}
			return oldAvailable;
		}
		else return false;
	}

	/**
	 * Returns the contracts that contractID could take as children. These are other main contracts
	 * with the same vendor that are not already anyone's child and are not linked to contractID by
	 * a renewal row in either direction. The left join leaves the RenewedContract columns null for
	 * contracts never renewed, so each renewal test accepts null or an id other than contractID.
	 */
	public DataObject eligibleToBecomeChild(Long contractID) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		String[] contractId = {"CONTRACTID"};
		String[] childId = {"CHILDCONTRACTID"};
		String[] renewedId = {"OLDCONTRACTID"};
		Long vendorID = getParentVendor(contractID);
		Join join_subContract = new Join("MaintenanceContract","SubContract",contractId,childId,Join.LEFT_JOIN);
		sq.addJoin(join_subContract);
		Join join_renewContract = new Join("MaintenanceContract","RenewedContract",contractId,renewedId,Join.LEFT_JOIN);
		sq.addJoin(join_renewContract);
		sq.addSelectColumn(new Column("MaintenanceContract","*"));
		sq.addSelectColumn(new Column("SubContract","*"));
		sq.addSelectColumn(new Column("RenewedContract","*"));
		Criteria cr = new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),contractID,QueryConstants.NOT_EQUAL);
		cr = cr.and(new Criteria(Column.getColumn("MaintenanceContract","ISMAINCONTRACT"),new Boolean(true),QueryConstants.EQUAL));
		// vendorID is contractID's own vendor, found through getParentVendor.
		cr = cr.and(new Criteria(Column.getColumn("MaintenanceContract","MAINTENANCEVENDOR"),vendorID,QueryConstants.EQUAL));
		cr = cr.and(new Criteria(Column.getColumn("SubContract","PARENTCONTRACTID"),null,QueryConstants.EQUAL));
		Criteria newCriteria = new Criteria(Column.getColumn("RenewedContract","NEWCONTRACTID"),null,QueryConstants.EQUAL);
		newCriteria = newCriteria.or(new Criteria(Column.getColumn("RenewedContract","NEWCONTRACTID"),contractID,QueryConstants.NOT_EQUAL));
		Criteria oldCriteria = new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"),null,QueryConstants.EQUAL);
		oldCriteria = oldCriteria.or(new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"),contractID,QueryConstants.NOT_EQUAL));
		Criteria renewCriteria = newCriteria.and(oldCriteria);
		cr = cr.and(renewCriteria);
		sq.setCriteria(cr);
		DataObject availChildDO = DataAccessUtil.getInstance().get(sq);
		return availChildDO;
	}

	/**
	 * childIDs must be numeric strings. One SubContract row per child is collected in a single
	 * DataObject and written with one add call.
	 */
	public void addAsSubContract(Long parentID,String[] childIDs)throws Exception{
		DataObject subContractDO = DataAccessUtil.getInstance().constructDataObject();
		for(int i=0;i<childIDs.length;i++){
			Row subContractRow = new Row("SubContract");
			subContractRow.set("PARENTCONTRACTID",parentID);
			subContractRow.set("CHILDCONTRACTID",new Long(childIDs[i]));
			subContractDO.addRow(subContractRow);
		}
		ResourcesUtil.getInstance().add(subContractDO);
	}

	/**
	 * Builds the paged asset picker query for a contract; the caller runs it. Each row shows a
	 * resource with its owner, department, site, contract membership, purchase order, service tag,
	 * asset tag, serial number and barcode. Results can be filtered by product type, product and a
	 * search string, and assets already chosen are left out.
	 */
	public SelectQuery getContractAssets(Long productType,Long product,String searchString,Long contractID,Long[] selectedAssets) throws Exception{

		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));

		String[] resourceID = {"RESOURCEID"};
		String[] usedID = {"USERID"};
		String[] user_id = {"USER_ID"};
		String[] deptID = {"DEPTID"};
		String[] siteID = {"SITEID"};
		String[] org_ID = {"ORG_ID"};
		String[] workstationID = {"WORKSTATIONID"};

		// Every join is a left join, so a resource appears even without an owner, location,
		// purchase lot or barcode. One resource can still produce several rows, for example one
		// per contract it belongs to.
		Join join_owner = new Join("Resources","ResourceOwner",resourceID,resourceID,Join.LEFT_JOIN);
		sq.addJoin(join_owner);

		Join join_location = new Join("Resources","ResourceLocation",resourceID,resourceID,Join.LEFT_JOIN);
		sq.addJoin(join_location);

		Join join_details = new Join("Resources","ContractDetails",resourceID,resourceID,Join.LEFT_JOIN);
		sq.addJoin(join_details);

		Join join_user = new Join("ResourceOwner","AaaUser",usedID,user_id,Join.LEFT_JOIN);
		sq.addJoin(join_user);

		Join join_dept = new Join("ResourceOwner","DepartmentDefinition",deptID,deptID,Join.LEFT_JOIN);
		sq.addJoin(join_dept);

		Join join_siteDef  = new Join("ResourceLocation","SiteDefinition",siteID,siteID,Join.LEFT_JOIN);
		sq.addJoin(join_siteDef);

		Join join_sdOrg = new Join("SiteDefinition","SDOrganization",siteID,org_ID,Join.LEFT_JOIN);
		sq.addJoin(join_sdOrg);

		Join join_sysInfo = new Join("Resources","SystemInfo",resourceID,workstationID,Join.LEFT_JOIN);
		sq.addJoin(join_sysInfo);

		String[] componentID = {"COMPONENTID"};
		Join joinCoponentDef = new Join("Resources","ComponentDefinition",componentID,componentID,Join.LEFT_JOIN);
		sq.addJoin(joinCoponentDef);

		String[] componentTypeID = {"COMPONENTTYPEID"};
		Join joinComponent =  new Join("ComponentDefinition","ComponentType",componentTypeID,componentTypeID,Join.LEFT_JOIN);
		sq.addJoin(joinComponent);

		String[] purchaseLotID = {"PURCHASELOTID"};
		Join joinPurchaseLot = new Join("Resources","PurchaseLot",purchaseLotID,purchaseLotID,Join.LEFT_JOIN);
		sq.addJoin(joinPurchaseLot);

		String[] purchaseItemID = {"PURCHASEORDERITEMID"};
		Join joinPurchaseExt = new Join("PurchaseLot","PurchaseOrderItem",purchaseItemID,purchaseItemID,Join.LEFT_JOIN);
		sq.addJoin(joinPurchaseExt);

		String[] purchaseID = {"PURCHASEORDERID"};
		Join joinPurchase =  new Join("PurchaseOrderItem","PurchaseOrder",purchaseID,purchaseID,Join.LEFT_JOIN);
		sq.addJoin(joinPurchase);

		String[] barcodeId = {"BARCODEID"};
		Join barcode_Join =  new Join("Resources","Barcodes",barcodeId,barcodeId,Join.LEFT_JOIN);
		sq.addJoin(barcode_Join);

		Column resourceId = Column.getColumn("Resources","RESOURCEID");
		// RESOURCENAME is selected as a maximum so it is valid beside the GROUP BY on RESOURCEID.
		// Its name and aliases are reset so the sort and readers still refer to it as
		// RESOURCENAME.
		Column resourceName = Column.getColumn("Resources","RESOURCENAME").maximum();
		resourceName.setColumnName("RESOURCENAME");
		resourceName.setColumnAlias("RESOURCENAME");
		resourceName.setTableAlias("Resources");		
		Column user = Column.getColumn("AaaUser","FIRST_NAME","User");
		Column department = Column.getColumn("DepartmentDefinition","DEPTNAME","Department");
		Column site = Column.getColumn("SDOrganization","NAME","Site");
		Column isInContract = Column.getColumn("ContractDetails","CONTRACTID","IsInContract");
		Column poCustomID = Column.getColumn("PurchaseOrder","POCUSTOMID","PO");
		Column serviceTag = Column.getColumn("SystemInfo","SERVICETAG","ServiceTag");
		Column assetTag = Column.getColumn("Resources","ASSETTAG","AssetTag");
		Column serialNumber = Column.getColumn("Resources","SERIALNO","SerialNumber");
		Column barcode = Column.getColumn("Barcodes","BARCODE","Barcode");
		Column componentId = Column.getColumn("ComponentDefinition","COMPONENTID");
		Column componentTypeId = Column.getColumn("ComponentType","COMPONENTTYPEID");

		sq.addSelectColumn(resourceId);
		sq.addSelectColumn(resourceName);
		sq.addSelectColumn(user);
		sq.addSelectColumn(department);
		sq.addSelectColumn(site);
		sq.addSelectColumn(isInContract);
		sq.addSelectColumn(poCustomID);
		sq.addSelectColumn(serviceTag);
		sq.addSelectColumn(assetTag);
		sq.addSelectColumn(serialNumber);
		sq.addSelectColumn(barcode);
		sq.addSelectColumn(componentId);
		sq.addSelectColumn(componentTypeId);

		List list = new ArrayList(2);
		list.add (Column.getColumn("Resources","RESOURCEID"));
		// Grouping by RESOURCEID collapses the duplicate rows from the joins into one row per
		// resource.
		GroupByClause gbc = new GroupByClause (list);
		sq.setGroupByClause (gbc);

		sq.addSortColumn(new SortColumn(resourceName,true));

		Criteria criteria = null;

		if(productType != null){
			criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productType, QueryConstants.EQUAL,false);
		}
		if(product != null){
			Criteria criteriaProduct = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), product, QueryConstants.EQUAL,false);
			if(criteria != null){
				criteria = criteria.and(criteriaProduct);
			}
			else{
				criteria = criteriaProduct;
			}
		}

		if(searchString != null && !searchString.equals("null") && !searchString.equals("")){
			// The search value is wrapped in * on both sides and OR-ed across component name,
			// component type name, resource name and serial number.
			Criteria criteriaSearch = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), "*"+searchString+"*", QueryConstants.LIKE,false);
			criteriaSearch = criteriaSearch.or(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), "*"+searchString+"*", QueryConstants.LIKE,false));
			criteriaSearch = criteriaSearch.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*"+searchString+"*", QueryConstants.LIKE,false));
			criteriaSearch = criteriaSearch.or(new Criteria(Column.getColumn("Resources", "SERIALNO"), "*"+searchString+"*", QueryConstants.LIKE,false));
			criteria = criteriaSearch;
		}
		// For an existing contract, its current assets are excluded. When getContractedAssets
		// returns null, for a new contract or one with no assets, the ids already selected on the
		// form are excluded instead.
		if ((contractID != null) && (getContractedAssets(contractID)!=null)){
			Criteria contractCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), getContractedAssets(contractID), QueryConstants.NOT_IN);
			if(criteria != null){
				criteria = criteria.and(contractCriteria);
			}
			else{
				criteria = contractCriteria;
			}
		}	
		else if (selectedAssets!=null){
			Criteria contractCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), selectedAssets, QueryConstants.NOT_IN);
			if(criteria != null){
				criteria = criteria.and(contractCriteria);
			}
			else{
				criteria = contractCriteria;
			}
		}

		if(criteria != null){
			sq.setCriteria(criteria);
		}
		// The range limits the result to one page of 25 rows.
		sq.setRange(new Range(0,25));    
		// After getModifiedQuery returns the adjusted query, every select column is swapped for
		// its max-aggregate form so that all columns are valid under the GROUP BY.
		sq=(SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
		List colsList=sq.getSelectColumns();
		Iterator itr=colsList.iterator();
		while(itr.hasNext()){
			Column c=(Column)itr.next();
			sq.removeSelectColumn(c);
			Column maxColumn=ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
			sq.addSelectColumn(maxColumn);
		}
		return sq;
	}

	/**
	 * Returns null, not an empty array, when the contract covers no assets. getContractAssets
	 * relies on this to skip the NOT_IN filter.
	 */
	public Long[] getContractedAssets(Long contractID) throws Exception{
		Long[] assetIDs = null;
		SelectQuery sq = new SelectQueryImpl(new Table("ContractDetails"));
		sq.addSelectColumn(new Column("ContractDetails","*"));
		Criteria cr = new Criteria(Column.getColumn("ContractDetails","CONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject assetDO = DataAccessUtil.getInstance().get(sq);

		if(assetDO.containsTable("ContractDetails")){
			int i=0;
			assetIDs = new Long[assetDO.size("ContractDetails")];
			Iterator assetRows = assetDO.getRows("ContractDetails");
			while(assetRows.hasNext()){
				Row assetRow = (Row) assetRows.next();
				assetIDs[i] = (Long)assetRow.get("RESOURCEID");
				i++;
			}
		}
		return assetIDs;
	}

	/**
	 * Deletes each contract-asset link with its own delete call. assetIDs must be numeric strings;
	 * a bad one stops the loop after the earlier links are already gone.
	 */
	public void removeSelectedAssets(Long contractID,String[] assetIDs) throws Exception{
		for(int i=0;i<assetIDs.length;i++){
			Criteria criteria = new Criteria(Column.getColumn("ContractDetails","RESOURCEID"),new Long(assetIDs[i]),QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ContractDetails","CONTRACTID"),contractID,QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(criteria);
		}
	}


	/**
	 * Adds a category and returns its generated CATEGORYID as a string. Failures do not throw:
	 * they go to the system log and come back as text starting with "Error : ".
	 * addOrUpdateContract passes the result to Long.valueOf, where such text raises a
	 * NumberFormatException.
	 */
	public String addContractType(Long createdBy,String contractType,String contractTypeDesc)throws Exception{
		try{

			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			StringBuffer typeBuf = new StringBuffer();

			Row contractTypeRow = new Row("ContractCategory");
			contractTypeRow.set("CREATEDBY",createdBy);
			contractTypeRow.set("CATEGORYNAME",contractType);
			contractTypeRow.set("DESCRIPTION",contractTypeDesc);
			dObj.addRow(contractTypeRow);

			typeBuf.append("Contract Type: \"" +contractType+ "\", ");
			typeBuf.append("Type Description: \""+contractTypeDesc +"\"");

			// The returned DataObject carries the generated CATEGORYID that is read below.
			dObj = ResourcesUtil.getInstance().add(dObj);

			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Contract Type",typeBuf.toString(),"",2, 1); 

			if(dObj.containsTable("ContractCategory")){
				Iterator userRows = dObj.getRows("ContractCategory");
				if(userRows.hasNext()){
					contractTypeRow =(Row) userRows.next();
					return contractTypeRow.get("CATEGORYID").toString();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Contract Type","Error while adding Contract Type.",e.toString(),1,1); 
			return "Error : "+e.getMessage();    	
		}
		// Reached only when the added DataObject has no ContractCategory row.
		return "Error : Unable to Add Contract Type "+contractType;
	}

	/**
	 * Deletes a category only when no contract refers to it. Returns "success", the exception
	 * message when the delete fails, or a FAILURE text when the category is in use.
	 */
	public String deleteContractType(Long contractTypeId)throws Exception{    	
		String message = "success";
		if(!isTypeInUse(contractTypeId)){
			try{
				Criteria cr = new Criteria(Column.getColumn("ContractCategory","CATEGORYID"),contractTypeId,QueryConstants.EQUAL);
				ResourcesUtil.getInstance().delete(cr);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Contract Type","Id: \""+contractTypeId+"\" deleted.","",2, 3);
			}
			catch(Exception e){
				e.printStackTrace();
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Contract Type","Error while deleting Contract Type.",e.toString(),1,3);
				return e.getMessage();    			
			}
			return message;
		}
		else{
			return "FAILURE :Contract Type is being used by a module. Hence cannot delete it.";
		}
	} 

	/**
	 * Renames a category and updates its description. Returns "success" even when no row has that
	 * id, because the update and the audit log entry are then skipped. Failures come back as text
	 * starting with "Error : ".
	 */
	public String updateContractType(Long contractTypeId,String contractType,String contractTypeDesc)throws Exception{
		try{
			Criteria c = new Criteria(Column.getColumn("ContractCategory", "CATEGORYID"), contractTypeId, QueryConstants.EQUAL);
			StringBuffer typeBuf = new StringBuffer();    		
			DataObject dObj = DataAccessUtil.getInstance().get("ContractCategory", c);
			if(dObj.containsTable("ContractCategory")){
				Row contractTypeRow = dObj.getRow("ContractCategory");
				contractTypeRow.set("CATEGORYNAME",contractType);
				contractTypeRow.set("DESCRIPTION",contractTypeDesc);
				dObj.updateRow(contractTypeRow);
				ResourcesUtil.getInstance().update(dObj);
				typeBuf.append("Contract Type: \""+ contractType+ "\", ");
				typeBuf.append("Contract Type Description: \""+contractTypeDesc +"\"");
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Contract Type",typeBuf.toString(),"",2, 2);
			}
			return "success";
		}
		catch(Exception e){
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Contract Type","Error while updating Contract Type.",e.toString(),1,2); 
			return "Error : "+e.getMessage();
		}
	}

	/**
	 * Iterates every cached category row, deleted ones included.
	 */
	public Iterator getAllContractTypeDetails() throws Exception {
		DataObject typeDO = getAllCategoryDO();
		return typeDO.getRows("ContractCategory");
	}

	/**
	 * Puts the cached row with that id into a new DataObject and returns it only if it then
	 * contains the ContractCategory table.
	 */
	public DataObject getcontractTypeDetails(Long contractTypeId) throws Exception {
		DataObject typeDO = getAllCategoryDO();
		Criteria criteria = new Criteria(Column.getColumn("ContractCategory","CATEGORYID"),contractTypeId,QueryConstants.EQUAL);
		Row typeRow = typeDO.getRow("ContractCategory",criteria);
		DataObject contractTypeDO = DataAccessUtil.getInstance().constructDataObject();
		contractTypeDO.addRow(typeRow);
		if(contractTypeDO.containsTable("ContractCategory")){
			return contractTypeDO;
		}
		return null;
	}

	/**
	 * Returns the contract that parentID was renewed into, or null if it was never renewed.
	 * addContract uses this so that a renewed child is linked to the renewed parent.
	 */
	public Long getRenewedParent(Long parentID) throws Exception{
		Long renewedParentID = null;
		SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
		sq.addSelectColumn(new Column("RenewedContract","*"));
		Criteria cr = new Criteria(Column.getColumn("RenewedContract","OLDCONTRACTID"),parentID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject oldDO = DataAccessUtil.getInstance().get(sq);
		if(oldDO.containsTable("RenewedContract")){
			Row oldRow = oldDO.getFirstRow("RenewedContract");
			renewedParentID = (Long)oldRow.get("NEWCONTRACTID");
		}
		return renewedParentID;
	}

	/**
	 * True when any contract uses the category; deleteContractType refuses to delete in that case.
	 */
	public Boolean isTypeInUse(Long contractTypeID)throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("MaintenanceContract"));
		sq.addSelectColumn(new Column("MaintenanceContract","*"));
		Criteria cr = new Criteria(Column.getColumn("MaintenanceContract","CATEGORYID"),contractTypeID,QueryConstants.EQUAL);
		sq.setCriteria(cr);
		DataObject typeDO = DataAccessUtil.getInstance().get(sq);
		return typeDO.containsTable("MaintenanceContract");
	}

    /**
     * Imports one CSV row. csvData maps CSV column headers to values, and the request parameter
     * named after each form field holds the header chosen for it, so a value is read as
     * csvData.get(request.getParameter(field)). Required fields are checked first, then category
     * and vendor are resolved or created. Optional fields fall back to the existing contract's
     * values, and custom fields are set by reflection. The form then goes to updateContract or
     * addContract with the Import marker. Every problem is thrown as an Exception carrying a
     * message.
     */
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, 
        HttpServletRequest request, ImportContractForm f) throws Exception {
      ContractDefForm contForm = new ContractDefForm();
      String dateformat = "dd MMM yyyy, HH:mm:ss";
      SDResourceBundle bnd = new SDResourceBundle(request);
      String custContractID = (String)csvData.get(request.getParameter("custContractID"));
      String contractName = (String)csvData.get(request.getParameter("contractName"));
      String contractType = (String)csvData.get(request.getParameter("categoryID"));
      String vendorName = (String)csvData.get(request.getParameter("vendorID"));
      String fromDate = (String)csvData.get(request.getParameter("fromDate"));
      String toDate = (String)csvData.get(request.getParameter("toDate"));
      String comments = null;
      String supportDetails = null;
      String totalPrice = null;
      String assetNames = null;
      String serviceTags = null;
      String ipAddresss = null;
      
      // Required fields are checked in this order, and the first missing one stops the import.
      if (custContractID == null || custContractID.trim().equals("") || custContractID == "-1")
        throw new Exception(bnd.getString("sdp.contract.import.idEmpty"));
      
      if (contractName == null || contractName.trim().equals("") || contractName == "-1") {
        throw new Exception(bnd.getString("sdp.contract.import.nameEmpty"));
      } else if (contractType == null || contractType.trim().equals("") || contractType == "-1") {
        throw new Exception(bnd.getString("sdp.contract.import.typeEmpty"));
      } else if (vendorName == null || vendorName.trim().equals("") || vendorName == "-1") {
        throw new Exception(bnd.getString("sdp.contract.import.vendorEmpty"));
      } else if (fromDate == null || fromDate.trim().equals("") || fromDate == "-1") {
        throw new Exception(bnd.getString("sdp.contract.import.fromEmpty"));
      } else if (toDate == null || toDate.trim().equals("") || toDate == "-1") {
        throw new Exception(bnd.getString("sdp.contract.import.toEmpty"));
      }
      contForm.setCustContractID(custContractID);
      contForm.setContractName(contractName);
      Long toDateLong = null;
      if ((toDate != null) && (!toDate.trim().equals("")) && (dateformat != null) && (toDate != "-1")) {
        // A value holding only two-digit day, three-letter month and four-digit year gets midnight
        // appended so it matches dateformat.
        if (toDate.trim().matches("^[0-9]{2}\\s[a-zA-Z]{3}\\s[0-9]{4}$")) {
          toDate = toDate + ", 00:00:00";
        }
        try {
          GregorianCalendar cal = new GregorianCalendar(Locale.US);
          SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
          cal.setTime(sdf.parse(toDate));
          // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, so the expiry
          // becomes 23:59:59 of that day. addContract and updateContract store the expiry the same
          // way, and getContractID needs this exact value to find an existing contract.
          cal.set(11, 23);
          cal.set(12, 59);
          cal.set(13, 59);
          sdf = new SimpleDateFormat(dateformat);
          toDate = sdf.format(cal.getTime());
          toDateLong = new Long(DateTime.dateInLong(toDate, dateformat));
          contForm.setToDate(String.valueOf(toDateLong));
        } catch (Exception e) {
          e.printStackTrace();
          throw new Exception("Date parsing error : " + e.getMessage());
        }
      }
      // A contract with the same name, custom ID and stored expiry is updated; otherwise a new one
      // is added. Changing any of these three values in the CSV therefore creates a new contract.
      Long contractID = getContractID(custContractID, contractName, toDateLong);
      Row contractRow = null;
      // contractRow supplies the fallbacks for comments, support details and price below.
      if (contractID != null)
        contractRow = getContractDetails(contractID);
      Long categoryID = null;
      try {
        if ((contractType != null) && (!contractType.trim().equals("")) && (contractType != "-1")) {
          SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ContractCategory"));
          sqImpl.addSelectColumn(Column.getColumn("ContractCategory", "*"));
          Criteria cri = new Criteria(Column.getColumn("ContractCategory", "CATEGORYNAME"), contractType, 0, false);
          sqImpl.setCriteria(cri);
          DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
          if (dObj.containsTable("ContractCategory")) {
            categoryID = (Long)dObj.getFirstRow("ContractCategory").get("CATEGORYID");
          }
          // An unknown category is created during the import, but only for users with the SDAdmin
          // role. addContractType returns the new id as a string.
          if (categoryID == null) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
              throw new Exception(bnd.getString("sdp.contract.import.addType.permission"));
            }
            Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            categoryID = Long.valueOf(addContractType(userID, contractType, "-"));
          }
          contForm.setCategoryID(categoryID.toString());
        }
      } catch (Exception ex) {
        throw new Exception(ex.getMessage());
      }
      
      String selectedAssets = null;
      // Asset names are comma-separated. Each name is resolved first by exact name through
      // AssetUtil, then by a LIKE pattern of the name followed by a dot and anything. Names that
      // resolve to nothing are skipped without error. selectedAssets ends up as ids each followed
      // by a comma, for example "101,205,".
      if (csvColumns.contains("assetName"))
        if ((csvData.get(request.getParameter("assetName")) != null) && (csvData.get(request.getParameter("assetName")) != "")){
          assetNames = (String)csvData.get(request.getParameter("assetName"));
	      if ((assetNames != null) && (!assetNames.trim().equals("")) && (assetNames != "-1")) {
	        StringTokenizer assetName = new StringTokenizer(assetNames, ",");
	        int i = 0;
	        while (assetName.hasMoreTokens()) {
	          String name = assetName.nextToken();
	          name = name.trim();
	          Long assetID = AssetUtil.getInstance().getResourceID(name);
	          if (assetID == null) {
	        	  assetID = getResourceIDBySimpleName(name+".*");
	          }
	          if (assetID != null) {
	            if (i == 0) {
	              selectedAssets = assetID.toString() + ",";
	            } else {
	              selectedAssets = selectedAssets + assetID.toString() + ",";
	            }
	            i++;
	          }
	        }
	      }
        }
      // Service tags are used only when no asset was resolved from names; each tag maps to a
      // workstation id.
      if (csvColumns.contains("serviceTag")) {
    	  if((csvData.get(request.getParameter("serviceTag")) != null) && selectedAssets == null) {
              serviceTags = (String)csvData.get(request.getParameter("serviceTag"));
              if ((serviceTags != null) && (!serviceTags.trim().equals("")) && (serviceTags != "-1")) {
                StringTokenizer serviceTag = new StringTokenizer(serviceTags, ",");
                int i = 0;
                while (serviceTag.hasMoreTokens()) {
                  Long assetID = AssetUtil.getInstance().getWorkStationIdWithServiceTag(serviceTag.nextToken().trim());
                  if (assetID != null) {
                    if (i == 0) {
                      selectedAssets = assetID.toString() + ",";
                    } else {
                      selectedAssets = selectedAssets + assetID.toString() + ",";
                    }
                    i++;
                  }
                }
              }
            }
      }
      if (selectedAssets != null) {
        contForm.setSelectedAsset(selectedAssets);
      } else {
        contForm.setSelectedAsset(null);
      }
      Long vendorID = null;
      try {
        // The vendor is matched by organization name among organizations that have a
        // VendorDefinition row.
        if ((vendorName != null) && (!vendorName.trim().equals("")) && (vendorName != "-1")) {
          SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("VendorDefinition"));
          sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
          String[] vId = { "VENDORID" };
          String[] orgId = { "ORG_ID" };
          Join join = new Join("VendorDefinition", "SDOrganization", vId, orgId, 1);
          sqImpl.addJoin(join);
          Criteria cri = new Criteria(Column.getColumn("SDOrganization", "NAME"), vendorName, 2, false);
          sqImpl.setCriteria(cri);
          DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
          if (dObj.containsTable("SDOrganization")) {
            vendorID = (Long)dObj.getFirstRow("SDOrganization").get("ORG_ID");
          }
          // An unknown vendor is created only for users holding the AddingNewVendor role. The
          // organization and vendor rows go into one DataObject, the vendor row taking ORG_ID from
          // the organization row plus the base currency. The id is then read back from the added
          // DataObject.
          if (vendorID == null) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewVendor")) {
              throw new Exception(bnd.getString("sdp.contract.import.addVendor.permission"));
            }
            dObj = ResourcesUtil.getInstance().constructDataObject();
            Row org = new Row("SDOrganization");
            org.set("NAME", vendorName);
            org.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            org.set("DESCRIPTION", "-");
            dObj.addRow(org);
            Row vrow = new Row("VendorDefinition");
            vrow.set("VENDORID", org.get("ORG_ID"));
            vrow.set("CURRENCYID", new CurrencyUtil().getBaseCurrencyID());
            dObj.addRow(vrow);
            dObj = ResourcesUtil.getInstance().add(dObj);
            if (dObj.containsTable("SDOrganization")) {
              vendorID = (Long)dObj.getFirstRow("SDOrganization").get("ORG_ID");
            }
          }
          contForm.setVendorID(vendorID.toString());
        }
      } catch (Exception ex) {
        throw new Exception(ex.getMessage());
      }
      Long fromDateLong = null;
      // A start date without a time gets midnight appended and is stored as parsed, with no
      // end-of-day adjustment.
      if ((fromDate != null) && (!fromDate.trim().equals("")) && (dateformat != null) && (fromDate != "-1")) {
        if (fromDate.trim().matches("^[0-9]{2}\\s[a-zA-Z]{3}\\s[0-9]{4}$")) {
          fromDate = fromDate + ", 00:00:00";
        }
        try {
          SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
          fromDateLong = new Long(sdf.parse(fromDate).getTime());
          contForm.setFromDate(String.valueOf(fromDateLong));
        } catch (Exception e) {
          e.printStackTrace();
          throw new Exception("Date parsing error : " + e.getMessage());
        }
      }
      // A start later than the expiry aborts the import.
      if ((fromDateLong != null) && (toDateLong != null) && (fromDateLong.longValue() > toDateLong.longValue())) {
        throw new Exception(bnd.getString("sdp.contract.import.fromDate.toDate.error"));
      }
      if ((csvColumns.contains("comments")) && (csvData.get(request.getParameter("comments")) != null)) {
        comments = (String)csvData.get(request.getParameter("comments"));
      }
      // For each optional text field, a non-blank CSV value wins, then the existing contract's
      // value, then an empty string.
      if ((comments != null) && (!comments.trim().equals("")) && (comments != "-1")) {
        contForm.setComments(comments);
      } else if ((contractRow != null) && (contractRow.get("COMMENTS") != null)) {
        contForm.setComments((String)contractRow.get("COMMENTS"));
      } else {
        contForm.setComments("");
      }
      if ((csvColumns.contains("supportDetails")) && (csvData.get(request.getParameter("supportDetails")) != null)) {
        supportDetails = (String)csvData.get(request.getParameter("supportDetails"));
      }
      if ((supportDetails != null) && (!supportDetails.trim().equals("")) && (supportDetails != "-1")) {
        contForm.setSupportDetails(supportDetails);
      } else if ((contractRow != null) && (contractRow.get("SUPPORT") != null)) {
        contForm.setSupportDetails((String)contractRow.get("SUPPORT"));
      } else {
        contForm.setSupportDetails("");
      }
      if ((csvColumns.contains("totalPrice")) && (csvData.get(request.getParameter("totalPrice")) != null)) {
        totalPrice = (String)csvData.get(request.getParameter("totalPrice"));
      }
      // The price is only checked to be numeric, and the original text is what goes on the form.
      // Without a value, the existing price is kept, or "00" is used for a new contract.
      if ((totalPrice != null) && (!totalPrice.trim().equals("")) && (totalPrice != "-1")) {
        Double price = null;
        try {
          price = Double.valueOf(totalPrice);
        } catch (NumberFormatException e) {
          throw new Exception("Cost can't be a String!!! " + e.getMessage());
        }
        contForm.setTotalPrice(totalPrice);
      } else if ((contractRow != null) && (contractRow.get("TOTALPRICE") != null)) {
        contForm.setTotalPrice(contractRow.get("TOTALPRICE").toString());
      } else {
        contForm.setTotalPrice("00");
      }
      // Custom field setters are looked up on the superclass of f's class but invoked on contForm,
      // so contForm must be an instance of that superclass. The one-element param_values array is
      // reused for every call.
      Class c = f.getClass().getSuperclass();
      Class[] param_types = { Class.forName("java.lang.String") };
      Object[] param_values = new Object[1];
      String udfChar = "UDF_CHAR";
      String udfLong = "UDF_LONG";
      String udfDate = "UDF_DATE";
      String udfCost = "UDF_COST";
      // Text fields UDF_CHAR1 to UDF_CHAR12 are set only when the mapped CSV value is non-blank.
      for (int i = 1; i <= 12; i++) {
        if (request.getParameter(udfChar + i) != null) {
          param_values[0] = csvData.get(request.getParameter(udfChar + i));
          if ((param_values[0] != null) && (!param_values[0].toString().trim().equals("")))
            c.getDeclaredMethod("set" + udfChar + i, param_types).invoke(contForm, param_values);
        }
      }
      // For numeric fields UDF_LONG1 to UDF_LONG4, a missing value or one that fails to parse is
      // logged at INFO and skipped, without failing the import.
      for (int i = 1; i <= 4; i++) {
        if (request.getParameter(udfLong + i) != null) {
          param_values[0] = null;
          try {
            Long tmpLong = new Long(csvData.get(request.getParameter(udfLong + i)).toString().trim());
            
            param_values[0] = tmpLong.toString();
          } catch (Exception e) {
            logger.log(Level.INFO, " Number parsing error : " + e.getMessage());
          }
          if (param_values[0] != null) {
            c.getDeclaredMethod("set" + udfLong + i, param_types).invoke(contForm, param_values);
          }
        }
      }
      Long dateValue = null;
      Object tmpDateString = null;
      // Date fields UDF_DATE1 to UDF_DATE4 are parsed with dateformat but without the date-only
      // padding, so each value must include a time. A parse failure aborts the import, and a
      // result of zero or less is not set.
      for (int i = 1; i <= 4; i++) {
        if (request.getParameter(udfDate + i) != null) {
          param_values[0] = null;
          tmpDateString = csvData.get(request.getParameter(udfDate + i));
          if ((tmpDateString != null) && (!tmpDateString.toString().trim().equals("")) && (dateformat != null) && (!tmpDateString.toString().trim().equals("-1")))
            try {
              SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
              dateValue = new Long(sdf.parse(tmpDateString.toString()).getTime());
              if (dateValue.longValue() > 0L) {
                param_values[0] = dateValue.toString();
              } else {
                param_values[0] = null;
              }
            } catch (Exception e) {
              e.printStackTrace();
              throw new Exception("Date parsing error : " + e.getMessage());
            }
          if (param_values[0] != null) {
            c.getDeclaredMethod("set" + udfDate + i, param_types).invoke(contForm, param_values);
          }
        }
      }
      // Updating needs the ModifyContract permission and adding needs CreateContract. The check
      // comes after the lookups above, so a category or vendor created there is already saved when
      // the check fails.
      if (contractID != null) {
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyContract")) {
          throw new Exception(bnd.getString("sdp.contract.import.updateContract.permission"));
        }
        contForm.setContractID(contractID.toString());
        updateContract(contForm, request, "Import");
      } else {
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateContract")) {
          throw new Exception(bnd.getString("sdp.contract.import.addContract.permission"));
        }
        addContract(contForm, request, "Import");
      }
    }

	/**
	 * Matches name and custom ID with the case-sensitive flag off, and the expiry by its exact
	 * millisecond value. Returns the first match's id, or null.
	 */
	public Long getContractID(String custContractID,String contractName,Long expiryDate) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), contractName, QueryConstants.EQUAL,false);
		cri = cri.and(new Criteria(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"), custContractID, QueryConstants.EQUAL,false));
		cri = cri.and(new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), expiryDate, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get("MaintenanceContract",cri);
		if(dObj.containsTable("MaintenanceContract")){
			Row row = dObj.getFirstRow("MaintenanceContract");
			return (Long)row.get("CONTRACTID");
		}
		return null;
	}

	/**
	 * Saves an edited contract from the form or from an import. The existing contract is loaded
	 * with getMCSelectQuery, and its row and related rows are changed inside that DataObject. Some
	 * related tables are cleared by immediate deletes before the transaction starts. The returned
	 * string names the next view. Failures after the load are rolled back and reported instead of
	 * thrown, while a missing category or custom ID throws.
	 */
	public String updateContract(ContractDefForm f,HttpServletRequest request,String updateFrom) throws Exception{
		logger.log(Level.INFO," Update Contract ");
		Long contractID = new Long(f.getContractID());
		String contractName = f.getContractName();
		String comments = f.getComments();
		String fromDate = f.getFromDate();
		String toDate = f.getToDate();
		String supportDetails = f.getSupportDetails();
		String selected = f.getSelected();
		if(selected == null)
			selected = "";
		Vector userVector=strUtil.makeVector(selected,",");
		// The total price must parse as a number; a failure here throws before anything is
		// written.
		Double totalPrice = new Double(f.getTotalPrice());

		String custContractID = f.getCustContractID();

		// Import passes epoch millisecond strings, which become yyyy-MM-dd so both sources share
		// the parsing below.
		if (updateFrom.equals("Import")) {
		    toDate = DateTime.longdateToString(Long.valueOf(toDate), "yyyy-MM-dd");
		    fromDate = DateTime.longdateToString(Long.valueOf(fromDate), "yyyy-MM-dd");
		}
		// The expiry becomes 23:59:59 and the start 00:00:01 of their days. Both are re-formatted
		// as yyyy-MM-dd HH:mm:ss strings for the status test and converted to milliseconds for
		// storage.
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		cal.setTime(format.parse(toDate));
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);

		GregorianCalendar calFrom = new GregorianCalendar(Locale.US);
		calFrom.setTime(format.parse(fromDate));
		calFrom.set(Calendar.HOUR_OF_DAY,00);
		calFrom.set(Calendar.MINUTE,00);
		calFrom.set(Calendar.SECOND,01);

		format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		toDate =format.format(cal.getTime());
		fromDate =format.format(calFrom.getTime());

        Long fromLong = new Long(DateTime.dateInLong(fromDate, "yyyy-MM-dd HH:mm:ss"));
		Long toLong = new Long(DateTime.dateInLong(toDate, "yyyy-MM-dd HH:mm:ss"));

		String selectedAsset =f.getSelectedAsset();
		if(selectedAsset == null)
			selectedAsset = "";

		Vector assetVector=strUtil.makeVector(selectedAsset,",");

		Vector udfVector=null;
		// With a cID parameter, the custom field definitions are loaded with the contract's
		// current values; otherwise only the definitions are loaded.
		if(request.getParameter("cID") != null && !request.getParameter("cID").equals("")){
			udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields", request.getParameter("cID"));
		}else{
			udfVector = sdUtil.getUserDefinedFields("Contract_Fields");
		}

		sdUtil.getLoggedInUserID(request);

		// curTimeStr is compared as a string with the formatted dates, so its leading yyyy-MM-dd
		// part decides the order. addContract appends a time to it and parses it as yyyy-MM-dd
		// HH:mm:ss.
		String curTimeStr = DateTime.dateString();
		logger.log(Level.FINE," curTimeStr "+curTimeStr);

		String days[] = null;
		Long escalateBefore = null;
		ArrayList notifyDays = new ArrayList();

		String beforeDays = request.getParameter("beforeDays");

		// beforeDays is a comma list of days before expiry, and the largest value sets
		// ESCALATEBEFORE in seconds. For "30,7,15" the maximum 30 gives 30 × 86400 = 2592000, and
		// the rows are later saved in descending order: 30, 15, 7.
		if(beforeDays != null && !beforeDays.equals("")){
			days = beforeDays.split(",");
			Long day = Long.valueOf(days[0]);
			for(int k=0;k<days.length;k++)
			{
				notifyDays.add(k,Long.valueOf(days[k]));
				if(Long.valueOf(days[k]) > day) {
					day = Long.valueOf(days[k]);
				}
			}
			escalateBefore = new Long(day*24*60*60);
		}

		Long vendorID = new Long(f.getVendorID());

		String parentIDStr = f.getParentID();
		Long parentID = null;
		if(parentIDStr != null && !parentIDStr.equals("")){
			parentID = Long.valueOf(parentIDStr);
		}

		// Category and custom ID are both required; without either, the method throws a localized
		// message instead of saving.
		if(f.getCategoryID()!=null && !"".equals(f.getCategoryID())){
			if(custContractID != null && !"".equals(custContractID)) {
				Long categoryID = new Long(f.getCategoryID());

				try {
					Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
					SelectQueryImpl sqi = getMCSelectQuery(criteria);

					DataObject contractDO = DataAccessUtil.getInstance().get(sqi);
					logger.log(Level.FINE," contractDO for update "+contractDO);

					if(contractDO.containsTable("MaintenanceContract")){

						Row contractRow = contractDO.getFirstRow("MaintenanceContract");
						Long escalateToID = (Long)contractRow.get("ESCALATETOID");
						// The old escalation user rows are dropped from the loaded DataObject and
						// rebuilt from the form's list, so saving replaces the recipients while
						// the ESCALATETOID stays the same.
						contractDO.deleteRows("EscalateToN",new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, QueryConstants.EQUAL));
						logger.log(Level.FINE," contractDO ---> After delete EscalateToN "+contractDO);
						logger.log(Level.FINE," userVector "+userVector);

						for(int i = 0; i < userVector.size();i++){
							logger.log(Level.FINE," USER_ID "+(String)userVector.get(i));
							Row escalateToNRow = new Row("EscalateToN");
							escalateToNRow.set("ESCALATETOID", escalateToID);
							escalateToNRow.set("USERID", new Long((String)userVector.get(i)));
							contractDO.addRow(escalateToNRow);
						}

						// The parent link is deleted at once, before the transaction begins. It is
						// added back to contractDO only when a parent is chosen.
						Criteria subCriteria = new Criteria(Column.getColumn("SubContract","CHILDCONTRACTID"),contractID,QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(subCriteria);

						if(parentID != null){
							Row subContractRow = new Row("SubContract");
							subContractRow.set("PARENTCONTRACTID",parentID);
							subContractRow.set("CHILDCONTRACTID",contractID);
							contractDO.addRow(subContractRow);
						}

						//updating mail notification list
						String notifyMails = f.getNotifyMailIds();
						// A non-null mail list replaces the stored one: the old rows are deleted
						// at once, and the whole comma string is saved as one row.
						if(notifyMails!=null){
							//Deleting all the previous mailIds
							Criteria mailCr = new Criteria(Column.getColumn("ContractNotificationMailIds", "CONTRACTID"), contractID, QueryConstants.EQUAL);
							ResourcesUtil.getInstance().delete(mailCr);
							//adding the new mailIds
							Row notifyMailRow1 = new Row("ContractNotificationMailIds");
							notifyMailRow1.set("CONTRACTID", contractID);
							notifyMailRow1.set("MAILID", notifyMails);
							contractDO.addRow(notifyMailRow1);
						}

						//updating all notification day alert
						if(days != null){
							Collections.sort(notifyDays);
							Collections.reverse(notifyDays);
							Criteria notifyCr = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL);
							Criteria cri = notifyCr.and(new Criteria(Column.getColumn("ContractNotificationSettings", "ISSENT"), Boolean.valueOf(false), QueryConstants.EQUAL));
							ResourcesUtil.getInstance().delete(cri);
							for(int i=0;i<days.length;i++)
							{
								Row notifyDaysRow = new Row("ContractNotificationSettings");
								notifyDaysRow.set("CONTRACTID", contractID);
								notifyDaysRow.set("DAYS",notifyDays.get(i));
								notifyDaysRow.set("ISSENT",Boolean.valueOf(false));
								contractDO.addRow(notifyDaysRow);
							}
							logger.log(Level.FINE," Going to reset ISESCALATED ");
							contractRow.set("ISESCALATED",Boolean.FALSE);
						}
						logger.log(Level.FINE," escalateToNDO ---> contractDO "+contractDO);

						contractRow.set("CONTRACTNAME",contractName);
						contractRow.set("CUSTOMCONTRACTID",custContractID);
						contractRow.set("COMMENTS",comments);
						contractRow.set("SUPPORT",supportDetails);
						contractRow.set("MAINTENANCEVENDOR",vendorID);
						contractRow.set("CATEGORYID",categoryID);
						// Zero seconds when no notification days were given.
						if(escalateBefore == null){
							escalateBefore = 0L;
						}
						contractRow.set("ESCALATEBEFORE",escalateBefore);
						contractRow.set("ESCALATETOID",escalateToID);
						contractRow.set("FROMDATE",fromLong);
						contractRow.set("TODATE",toLong);
						contractRow.set("TOTALPRICE", ServiceDeskUtil.getDouble2Dec(totalPrice));
						// ISRENEWED follows the checkbox only while hasOldContract finds no
						// renewal history for this contract.
						if(!hasOldContract(contractID)){
							if(f.getRenewCheckbox() != null) {
								contractRow.set("ISRENEWED",new Boolean(true));
							}
							else {
								contractRow.set("ISRENEWED",new Boolean(false));
							}
						}

						Long status = null;
						Long[] childIDs = getChildContractIDs(contractID);
						// Expired when the current date string sorts after the expiry string. An
						// expired contract that has been renewed loses ISMAINCONTRACT, and so do
						// its children, through an update that runs before the transaction.
						if(curTimeStr.compareTo(toDate)>0){
							status = getStatusID("Expired");
							if(isOldContract(contractID)) {
								contractRow.set("ISMAINCONTRACT",new Boolean(false));
								if(childIDs!=null){
									updateChildAsNonMain(childIDs);
								}
							}
						}
						else if (curTimeStr.compareTo(fromDate)<0 && curTimeStr.compareTo(fromDate) != -9) {
							status = getStatusID("Yet to be Active");
						}
						else{
							status = getStatusID("Active");
						}

						logger.log(Level.FINE," curTimeStr "+curTimeStr);
						logger.log(Level.FINE," fromDate "+fromDate);
						logger.log(Level.FINE," toDate "+toDate);
						logger.log(Level.FINE," status "+status);

						contractRow.set("STATUSID",status);
						contractDO.updateRow(contractRow);
						logger.log(Level.FINE," contractRow ---> contractDO "+contractDO);

						// A form save replaces the asset list by first removing all
						// ContractDetails rows. An import removes only the row for each imported
						// asset before adding it back, so imported assets are merged with the
						// existing ones.
						if("Form".equals(updateFrom) )
						{
							contractDO.deleteRows("ContractDetails",new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID, QueryConstants.EQUAL));
							logger.log(Level.FINE," contractDO ---> After delete ContractDetails "+contractDO);
						}
						logger.log(Level.FINE," assetVector "+assetVector);

						if (assetVector!=null){
							for(int j = 0; j < assetVector.size();j++){
								if("Import".equals(updateFrom))
								{
									Criteria cri = new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID, QueryConstants.EQUAL);
									cri = cri.and(Column.getColumn("ContractDetails","RESOURCEID"),new Long((String)assetVector.get(j)),QueryConstants.EQUAL); 
									contractDO.deleteRows("ContractDetails",cri);
								}
								logger.log(Level.FINE," ASSETID " + (String)assetVector.get(j));
								Row contractDetailsRow = new Row("ContractDetails");
								contractDetailsRow.set("CONTRACTID",contractID);
								contractDetailsRow.set("RESOURCEID",new Long((String)assetVector.get(j)));
								contractDO.addRow(contractDetailsRow);
							}
						}
						// Form saves write custom fields only when some are defined. Imports
						// always go through addAdditionalFields, which reads the setters on f's
						// superclass.
						if(udfVector.size() > 0 && updateFrom.equals("Form")){
							contractDO = sdUtil.insertUDFProps(f,contractDO,contractRow.get("CONTRACTID"),udfVector,"Contract_Fields",false);
						} else if(updateFrom.equals("Import")) {
							CommonAssetUtil.getInstance().addAdditionalFields("Contract_Fields", "CONTRACTID", f, contractRow.get("CONTRACTID"), contractDO, false, f.getClass().getSuperclass());
						}

						// The transaction covers the contract save, the children's vendor and
						// expiry updates, and the attachment changes. The deletes and the non-main
						// update above ran before it began.
						ResourcesUtil.getInstance().getUserTransaction().begin();
						ResourcesUtil.getInstance().update(contractDO);
						if(childIDs!=null){
							updateChildVendor(childIDs, vendorID);
						}

						// Children of an expired parent are marked Expired too.
						if(status.equals(getStatusID("Expired"))){
							if(childIDs!=null){
								updateChildAsExpired(childIDs);
							}
						}

						//Delete selected files
						String []toBeDeleted = request.getParameterValues("toBeDeleted");
						Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Contract",contractID);
						if(toBeDeleted!=null){
							for(int cn=0;cn < toBeDeleted.length;cn++) {
								String attId= toBeDeleted[cn];
								if(attDetails.containsKey(new Long(attId))) AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
							}
						}
						// attach and attSize are parallel arrays. Each name and each size is
						// joined with a trailing comma, so attSize needs at least as many entries
						// as attach.
						if(request.getParameter("attach") != null ) {
							String attachments[] = request.getParameterValues("attach");
							String attachSize[] = request.getParameterValues("attSize");
							logger.log(Level.FINE,"attachments : " + attachments + "  "+attachments.length);
							logger.log(Level.FINE,"attachSize : " + attachSize + "  "+attachSize.length);
							String atts = "";
							String sizes = "";
							String desc = "";
							for(int i=0;i<attachments.length;i++) {
								logger.log(Level.FINE, " "+attachments[i]+" "+attachSize[i]);
								atts = atts + attachments[i] + ",";
								sizes = sizes + attachSize[i] + ",";
							}
							logger.log(Level.INFO,"file attachments : " + atts);
							AttachmentUtil.getInstance().addAttachments(atts, sizes, "Contract", (Long)request.getSession().getAttribute("userID"),contractID,System.currentTimeMillis());
						}

						ResourcesUtil.getInstance().getUserTransaction().commit();

						String Smsg = ((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.success"));
						ServiceDeskUtil.addSuccessMessage(request,Smsg);
						// After the commit the view data is reloaded. viewContract is returned
						// when that works and contractListView when it fails.
						if(setContractFormValues(contractID, request,udfVector))
						{
							return "viewContract";  
						}
						else
						{
							return "contractListView";
						}
					}
					else {
						String msg = ((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.failure"));
						logger.log(Level.SEVERE,msg);
						ServiceDeskUtil.addFailureMessage(request,msg,false);
						return "viewContract";
					}
				} 
				catch(DataAccessException dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, update contract.");
					logger.log(Level.SEVERE," Excpetion while trying to update contract.",dae);
					if("Form".equals(updateFrom))
					{
						DataObject users = (DataObject) sutil.getUsersList();
						if(users.containsTable("AaaUser"))
							request.setAttribute("columnNames1", users.getRows("AaaUser"));
						Hashtable dummyHash = getEditNotifyUsers(userVector);
						ServiceDeskUtil.getAsArrayList(dummyHash,request,"columnNames2");
						HashMap allVendor = assetUtil.getAllVendor();
						ServiceDeskUtil.getAsArrayList(allVendor,request,"vendorList");
						ServiceDeskUtil.getAsArrayList(getParentContracts(),request,"parentList");
						HashMap allCategory = getAllActiveCategory();
						ServiceDeskUtil.getAsArrayList(allCategory,request,"categoryList");
						TreeMap allStatus = getAllContractStatus();
						ServiceDeskUtil.getAsArrayListTM(allStatus,request,"statusArrayList");
						Hashtable assetList = getAssets(assetVector);
						ServiceDeskUtil.getAsArrayList(assetList,request,"selAssetArrayList");
						request.setAttribute("cID",contractID);
						Hashtable ht=new Hashtable();
						SDResourceBundle bnd = new SDResourceBundle(request);
						ht.put("ER_DUP_ENTRY",bnd.getString("sdp.contracts.duplicatecont.message"));
						ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.contracts.dependvalue.message"));
						ht.put("ER_BAD_NULL_ERROR",bnd.getString("sdp.contracts.nullvalue.message"));
						ht.put("Default_Message",bnd.getString("sdp.contracts.databaseexception"));
						sdUtil.handleException(dae.getErrorCode(),request,ht);
						return "success";
					}
					else
					{
						return "viewContract";
					}	
				}
				catch(Exception e){
					ServiceDeskUtil.rollback("Exception while rolling back transaction, update contract.");
					if("Form".equals(updateFrom))
					{
						String message =((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.failure1"));
						logger.log(Level.SEVERE,message,e);
						ServiceDeskUtil.addFailureMessage(request,message,true);
						DataObject users = (DataObject) sutil.getUsersList();
						if(users.containsTable("AaaUser"))
							request.setAttribute("columnNames1", users.getRows("AaaUser"));
						Hashtable dummyHash = getEditNotifyUsers(userVector);
						ServiceDeskUtil.getAsArrayList(dummyHash,request,"columnNames2");
						HashMap allVendor = assetUtil.getAllVendor();
						ServiceDeskUtil.getAsArrayList(allVendor,request,"vendorList");
						ServiceDeskUtil.getAsArrayList(getParentContracts(),request,"parentList");
						HashMap allCategory = getAllActiveCategory();
						ServiceDeskUtil.getAsArrayList(allCategory,request,"categoryList");
						TreeMap allStatus = getAllContractStatus();
						ServiceDeskUtil.getAsArrayListTM(allStatus,request,"statusArrayList");
						Hashtable assetList = getAssets(assetVector);
						ServiceDeskUtil.getAsArrayList(assetList,request,"selAssetArrayList");
						request.setAttribute("cID",contractID);
						return "viewContract";
					}
					else
					{
						e.printStackTrace();
						return "viewContract";
					}
				}
			}else {
				throw new Exception(((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.import.idEmpty")));
			}
		} else {
			throw new Exception(((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.import.typeEmpty")));
		}
	}

	/**
	 * Creates a contract, optionally as the child of a parent or, when the contract mode is
	 * renewedCO, as the renewal of an older contract. All new rows are built in one DataObject and
	 * added in a transaction, together with copies of the renewed contract's attachments. The
	 * renewal links are written after the commit. Returns the next view name; failures after
	 * validation are rolled back and reported instead of thrown.
	 */
	public String addContract(ContractDefForm f,HttpServletRequest request,String addFrom) throws Exception{
		logger.log(Level.INFO," Add Contract ");
		String contractName = f.getContractName();
		String comments = f.getComments();
		String fromDate = f.getFromDate();
		String toDate = f.getToDate();
		String supportDetails = f.getSupportDetails();
		Double totalPrice = new Double(f.getTotalPrice());
		String custContractID = f.getCustContractID();

		String cMode = f.getContractMode();

		String selected = f.getSelected();
		if(selected == null)
			selected = "";
		Vector userVector=strUtil.makeVector(selected,",");

		// Imported dates arrive as epoch millis; convert them to yyyy-MM-dd.
		if (addFrom.equals("Import")) {
		    toDate = DateTime.longdateToString(Long.valueOf(toDate), "yyyy-MM-dd");
		    fromDate = DateTime.longdateToString(Long.valueOf(fromDate), "yyyy-MM-dd");
		}
		// Same day-bound rounding as updateContract: the expiry at 23:59:59 and the start at
		// 00:00:01.
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		cal.setTime(format.parse(toDate));
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);

		GregorianCalendar calFrom = new GregorianCalendar(Locale.US);
		calFrom.setTime(format.parse(fromDate));
		calFrom.set(Calendar.HOUR_OF_DAY,00);
		calFrom.set(Calendar.MINUTE,00);
		calFrom.set(Calendar.SECOND,01);

		format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		toDate =format.format(cal.getTime());
		fromDate =format.format(calFrom.getTime());

        Long fromLong = new Long(DateTime.dateInLong(fromDate, "yyyy-MM-dd HH:mm:ss"));
		Long toLong = new Long(DateTime.dateInLong(toDate, "yyyy-MM-dd HH:mm:ss"));

		String selectedAsset =f.getSelectedAsset();
		if(selectedAsset == null)
			selectedAsset = "";

		Vector assetVector=strUtil.makeVector(selectedAsset,",");

		String days[] = null;
		Long escalateBefore = null;
		ArrayList notifyDays = new ArrayList();
		// Notification days are parsed as in updateContract: the largest sets ESCALATEBEFORE in
		// seconds, and the rows are saved largest first.
		String beforeDays = request.getParameter("beforeDays");
		if(beforeDays != null && !beforeDays.equals("")){
			days = beforeDays.split(",");
			Long day = Long.valueOf(days[0]);
			for(int k=0;k<days.length;k++)
			{
				notifyDays.add(k,Long.valueOf(days[k]));
				if(Long.valueOf(days[k]) > day) {
					day = Long.valueOf(days[k]);
				}
			}
			escalateBefore = new Long(day*24*60*60);
		}

		Long vendorID = new Long(f.getVendorID());

		if(f.getCategoryID()!=null && !"".equals(f.getCategoryID())){
			if(custContractID != null && !"".equals(custContractID)) {
				Long categoryID = new Long(f.getCategoryID());

				Vector udfVector=null;
				if(request.getParameter("cID") != null && !request.getParameter("cID").equals("")){
					udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields", request.getParameter("cID"));
				}else{
					udfVector = sdUtil.getUserDefinedFields("Contract_Fields");
				}

				Long userID = sdUtil.getLoggedInUserID(request);

				String curTimeStr = DateTime.dateString();
				logger.log(Level.FINE," curTimeStr "+curTimeStr);

				try {

					DataObject contractDO = ResourcesUtil.getInstance().constructDataObject();

					// The mediator row is added first, and its ESCALATETOID value is read from it
					// for the contract row and for every escalation user row in the same
					// DataObject.
					Row escMediatorRow = new Row("EscalateToMediator");
					contractDO.addRow(escMediatorRow); 
					logger.log(Level.FINE," escMediatorRow ---> contractDO "+contractDO);

					Long createdTime = new Long(System.currentTimeMillis());

					Row contractRow = new Row("MaintenanceContract");
					contractRow.set("CONTRACTNAME",contractName);
					contractRow.set("CUSTOMCONTRACTID",custContractID);
					contractRow.set("COMMENTS",comments);
					contractRow.set("SUPPORT",supportDetails);
					contractRow.set("MAINTENANCEVENDOR",vendorID);
					contractRow.set("CATEGORYID",categoryID);
					if(escalateBefore == null){
						escalateBefore = 0L;
					}
					contractRow.set("ESCALATEBEFORE",escalateBefore);
					contractRow.set("ESCALATETOID",escMediatorRow.get("ESCALATETOID"));
					contractRow.set("CREATEDBY",userID);
					contractRow.set("CREATEDDATE",createdTime);
					contractRow.set("FROMDATE",fromLong);
					contractRow.set("TODATE",toLong);
					contractRow.set("TOTALPRICE",ServiceDeskUtil.getDouble2Dec(totalPrice));
					Long status = null;
					// Status is derived as in updateContract, by comparing the current date string
					// with the formatted start and expiry strings.
					if(curTimeStr.compareTo(toDate)>0)
					{
						status = getStatusID("Expired");
					}
					else if (curTimeStr.compareTo(fromDate)<0 && curTimeStr.compareTo(fromDate) != -9)
					{
						status = getStatusID("Yet to be Active");
					}
					else{
						status = getStatusID("Active");
					}

					String parentIDStr = f.getParentID();
					Long parentID = null;
					if(parentIDStr != null && !"".equals(parentIDStr)){
						parentID = Long.valueOf(parentIDStr);
					}

					if(parentID != null){
						Row subContractRow = new Row("SubContract");

						Long renewedParentID = null;
						// When renewing, a parent that has itself been renewed is replaced by the
						// contract it was renewed into, so the new contract sits under the current
						// parent.
						if(cMode != null && cMode.equals("renewedCO"))
							renewedParentID = getRenewedParent(parentID);

						if(renewedParentID != null) {
							subContractRow.set("PARENTCONTRACTID",renewedParentID);
						}
						else {
							subContractRow.set("PARENTCONTRACTID",parentID);
						}
						// CONTRACTID is read from the unsaved contract row. The mail, notification
						// and asset rows below reuse the same value in the same way.
						subContractRow.set("CHILDCONTRACTID",contractRow.get("CONTRACTID"));
						contractDO.addRow(subContractRow);
					}

					//Adding notification mail IDs
					String notifyMails = f.getNotifyMailIds();
					// Unlike updateContract, an empty mail list adds no row.
					if(notifyMails != null && !"".equals(notifyMails)){
						Row notifyMailRow = new Row("ContractNotificationMailIds");
						notifyMailRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
						notifyMailRow.set("MAILID", notifyMails);
						contractDO.addRow(notifyMailRow);
					}
					//Adding notification days before contract expiry
					if(days != null){
						Collections.sort(notifyDays);
						Collections.reverse(notifyDays);
						for(int i=0;i<days.length;i++){
							Row notifyDaysRow = new Row("ContractNotificationSettings");
							notifyDaysRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
							notifyDaysRow.set("DAYS",notifyDays.get(i));
							notifyDaysRow.set("ISSENT",Boolean.valueOf(false));
							contractDO.addRow(notifyDaysRow);
						}
					}

					logger.log(Level.FINE," curTimeStr "+curTimeStr);
					logger.log(Level.FINE," fromDate "+fromDate);
					logger.log(Level.FINE," toDate "+toDate);
					logger.log(Level.FINE," status "+status);

					contractRow.set("STATUSID",status);
					// ISRENEWED is set only when the checkbox was sent; otherwise it is not set
					// here.
					if(f.getRenewCheckbox() != null) {
						contractRow.set("ISRENEWED",new Boolean(true));
					}

					contractDO.addRow(contractRow);
					logger.log(Level.FINE," contractRow ---> contractDO "+contractDO);

					logger.log(Level.FINE," cMode "+cMode);
					// For a renewal, the old contract id comes from the form's contract id, or
					// else from the oldContractID parameter. The mode is cleared on the form,
					// while cMode keeps it for the later steps. The old contract is marked
					// escalated, and also non-main when already Expired, through an update that
					// runs before the transaction begins.
					if(cMode != null && cMode.equals("renewedCO")){
						f.setContractMode(null);

						Long oldContID = null;
						if(f.getContractID() != null )    
							oldContID = new Long(f.getContractID());
						else if(request.getParameter("oldContractID") != null)
							oldContID = new Long(request.getParameter("oldContractID"));

						Criteria c = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), oldContID, QueryConstants.EQUAL);
						SelectQueryImpl sqi =  getMCSelectQuery(c);
						DataObject oldContractDO = DataAccessUtil.getInstance().get(sqi);
						Row oldContractRow = oldContractDO.getFirstRow("MaintenanceContract");
						Long oldStatusID = (Long)oldContractRow.get("STATUSID");
						Long expireID = getStatusID("Expired");
						if(oldStatusID.equals(expireID)) {
							oldContractRow.set("ISMAINCONTRACT",new Boolean(false));
						}
						oldContractRow.set("ISESCALATED",new Boolean(true));
						oldContractDO.updateRow(oldContractRow);
						ResourcesUtil.getInstance().update(oldContractDO);
					}


					logger.log(Level.FINE," userVector "+userVector);

					for(int i = 0; i < userVector.size();i++){
						logger.log(Level.FINE," USER_ID "+(String)userVector.get(i));
						Row escalateToNRow = new Row("EscalateToN");
						escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
						escalateToNRow.set("USERID", new Long((String)userVector.get(i)));
						contractDO.addRow(escalateToNRow);
					}
					logger.log(Level.FINE," escalateToNRow ---> contractDO "+contractDO);

					logger.log(Level.FINE," assetVector "+assetVector);
					for(int j = 0; j < assetVector.size();j++){
						logger.log(Level.FINE," ASSETID " + (String)assetVector.get(j));
						Row contractDetailsRow = new Row("ContractDetails");
						contractDetailsRow.set("CONTRACTID",contractRow.get("CONTRACTID"));
						contractDetailsRow.set("RESOURCEID",new Long((String)assetVector.get(j)));
						logger.log(Level.FINE," contractDetailsRow "+contractDetailsRow);
						contractDO.addRow(contractDetailsRow);
					}
					logger.log(Level.FINE," contractDetailsRow ---> contractDO "+contractDO);

					// Custom fields are handled as in updateContract, with the insert flag set to
					// true.
					if(udfVector.size() > 0 && addFrom.equals("Form")){
						contractDO = sdUtil.insertUDFProps(f,contractDO,contractRow.get("CONTRACTID"),udfVector,"Contract_Fields",true);
					} else if(addFrom.equals("Import")) {
						CommonAssetUtil.getInstance().addAdditionalFields("Contract_Fields", "CONTRACTID", f, contractRow.get("CONTRACTID"), contractDO, true, f.getClass().getSuperclass());
					}
					logger.log(Level.FINE," contractDO "+contractDO);
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject addedContractDO = ResourcesUtil.getInstance().add(contractDO);				

					// Adding attachment when renewing contract.
					if(cMode != null && cMode.equals("renewedCO")){
						Long oldContID = null;
						if(f.getContractID() != null )    
							oldContID = new Long(f.getContractID());
						else if(request.getParameter("oldContractID") != null)
							oldContID = new Long(request.getParameter("oldContractID"));

						// Each attachment of the old contract is copied to the new one. A bin/..
						// segment is removed from the server home path, the stored path loses its
						// ../ parts, and the joined file is passed to handleAttachments with the
						// original authentication id and description.
						DataObject attachDO = getOldContractAttachmentDO(oldContID);
						if(attachDO.containsTable("SDeskAttachment")) {
							String appHomeDir = ServiceDeskUtil.getInstance().getServerHomeDir().replace(File.separator+"bin"+File.separator+"..", "");
		        			Entity entity = Entity.getByName("contract");
		        			Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
		        			Iterator rows = attachDO.getRows("SDeskAttachment");
		                    String filePath = null;
		        			while(rows.hasNext()) {
		        				Row row = (Row) rows.next();
		        				filePath = row.get("ATTACHMENTPATH").toString().replace(".."+File.separator, "");
		        				AttachmentUtil.getInstance().handleAttachments(new File(appHomeDir+filePath), (Long) row.get("AUTHENTICATIONID"), null, entity, (Long) contractRow.get("CONTRACTID"), attachmentField, (Long) request.getSession().getAttribute("userID"), row.get("DESCRIPTION") != null ? (String) row.get("DESCRIPTION") : null);
		        			}
		        		}
					}
					ResourcesUtil.getInstance().getUserTransaction().commit();
					// A failure to update the recent items list is only logged, because the
					// contract is already committed.
					try{
						Row conDetRow = addedContractDO.getRow("MaintenanceContract");
						sdUtil.updateRecentItemsList(conDetRow.get("CONTRACTID"), "Contract", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
					}
					catch(Exception scrilExp) {
						logger.log(Level.SEVERE, "Exception while updated recent item list for contract ", scrilExp);
					}
					// Renewal links are written after the commit, outside the transaction.
					if(cMode != null && cMode.equals("renewedCO")) {

						if(addedContractDO.containsTable("MaintenanceContract")){

							Long oldContID = null;
							if(f.getContractID() != null )    
								oldContID = new Long(f.getContractID());
							else if(request.getParameter("oldContractID") != null)
								oldContID = new Long(request.getParameter("oldContractID"));

							Row contRow = addedContractDO.getFirstRow("MaintenanceContract");
							Long newContID = (Long)contRow.get("CONTRACTID");

							// Re-point earlier renewals of the old contract to the new contract
							UpdateQuery uq = new UpdateQueryImpl("RenewedContract");
							// For example, if A was renewed into B, renewing B into C first
							// changes that row to A to C and then adds B to C, so every older
							// contract points at the latest one.
							uq.setCriteria(new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), oldContID, QueryConstants.EQUAL));          
							uq.setUpdateColumn("NEWCONTRACTID", newContID);
							ResourcesUtil.getInstance().update(uq);

							Row renewRow = new Row("RenewedContract");
							renewRow.set("NEWCONTRACTID",contractRow.get("CONTRACTID"));
							renewRow.set("OLDCONTRACTID",oldContID);
							// RENEWEDDATE is today's date at 00:00:01.
							String curTimeRenewStr = curTimeStr+" 00:00:01";
							Long curTimeStrLong = new Long(DateTime.dateInLong(curTimeRenewStr, "yyyy-MM-dd HH:mm:ss"));
							renewRow.set("RENEWEDDATE",curTimeStrLong);
							Long currentUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
							renewRow.set("RENEWEDBY",currentUser);
							DataObject renewDO = DataAccessUtil.getInstance().constructDataObject();
							renewDO.addRow(renewRow);
							ResourcesUtil.getInstance().add(renewDO);    			            			
						}
						String renSuc = ((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.renSuccess"));
						ServiceDeskUtil.addSuccessMessage(request,renSuc);
					}
					else {
						String addSuc = ((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.addSuccess"));
						ServiceDeskUtil.addSuccessMessage(request,addSuc);
					}
					Long contractID = (Long)contractRow.get("CONTRACTID");
					// Non-form callers always get viewContract. A form call falls back to
					// contractListView when the view data cannot be loaded.
					if(setContractFormValues(contractID, request,udfVector) || !addFrom.equals("Form"))
					{
						return "viewContract" ;
					}
					else{
						return "contractListView";
					}
				}
				catch(DataAccessException dae) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add contract.");
					if(addFrom.equals("Form"))
					{
						DataObject users = (DataObject) sutil.getUsersList();
						if(users.containsTable("AaaUser"))
							request.setAttribute("columnNames1", users.getRows("AaaUser"));
						Hashtable dummyHash = getEditNotifyUsers(userVector);
						ServiceDeskUtil.getAsArrayList(dummyHash,request,"columnNames2");
						HashMap allVendor = assetUtil.getAllVendor();
						ServiceDeskUtil.getAsArrayList(allVendor,request,"vendorList");
						ServiceDeskUtil.getAsArrayList(getParentContracts(),request,"parentList");
						HashMap allCategory = getAllActiveCategory();
						ServiceDeskUtil.getAsArrayList(allCategory,request,"categoryList");
						TreeMap allStatus = getAllContractStatus();
						ServiceDeskUtil.getAsArrayListTM(allStatus,request,"statusArrayList");
						Hashtable assetList = getAssets(assetVector);
						ServiceDeskUtil.getAsArrayList(assetList,request,"selAssetArrayList");
						Hashtable ht=new Hashtable();
						SDResourceBundle bnd = new SDResourceBundle(request);
						ht.put("ER_DUP_ENTRY",bnd.getString("sdp.contracts.duplicatecont.message"));
						ht.put("ER_NO_REFERENCED_ROW",bnd.getString("sdp.contracts.dependvalue.message"));
						ht.put("ER_BAD_NULL_ERROR",bnd.getString("sdp.contracts.nullvalue.message"));
						ht.put("Default_Message",bnd.getString("sdp.contracts.databaseexception"));
						sdUtil.handleException(dae.getErrorCode(),request,ht);
						return "success";
					}
					else
					{
						return "viewContract";
					}
				}
				catch(Exception e){
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add contract.");
					if(addFrom.equals("Form"))
					{
						String message =((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.conAct.addFailure"));
						logger.log(Level.SEVERE,message,e);
						ServiceDeskUtil.addFailureMessage(request,message,true);
						DataObject users = (DataObject) sutil.getUsersList();
						if(users.containsTable("AaaUser"))
							request.setAttribute("columnNames1", users.getRows("AaaUser"));
						Hashtable dummyHash = getEditNotifyUsers(userVector);
						ServiceDeskUtil.getAsArrayList(dummyHash,request,"columnNames2");
						HashMap allVendor = assetUtil.getAllVendor();
						ServiceDeskUtil.getAsArrayList(allVendor,request,"vendorList");
						ServiceDeskUtil.getAsArrayList(getParentContracts(),request,"parentList");
						HashMap allCategory = getAllActiveCategory();
						ServiceDeskUtil.getAsArrayList(allCategory,request,"categoryList");
						TreeMap allStatus = getAllContractStatus();
						ServiceDeskUtil.getAsArrayListTM(allStatus,request,"statusArrayList");
						Hashtable assetList = getAssets(assetVector);
						ServiceDeskUtil.getAsArrayList(assetList,request,"selAssetArrayList");
						return "viewContract";
					}
					else
					{
						e.printStackTrace();
						return "viewContract";
					}
				}
			}else {
				throw new Exception(((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.import.idEmpty")));
			}
		} else {
			throw new Exception(((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.contract.import.typeEmpty")));
		}
	}

	/**
	 * simpleName is used as the LIKE pattern exactly as given, so the caller adds any wildcard.
	 * Returns the first match's id, or null.
	 */
	public Long getResourceIDBySimpleName(String simpleName) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), simpleName, QueryConstants.LIKE);
		DataObject dObj = DataAccessUtil.getInstance().get("Resources",cri);
		if(dObj.containsTable("Resources")) {
			Row row = dObj.getFirstRow("Resources");
			return (Long)row.get("RESOURCEID");
		}
		return null;
	}

	/**
	 * Returns the plain MaintenanceContract row without joined tables, or null when the id is
	 * unknown.
	 */
	public Row getContractDetails(Long contractID) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get("MaintenanceContract",cri);
		if(dObj.containsTable("MaintenanceContract")) {
			return dObj.getFirstRow("MaintenanceContract");
		}
		return null;
	}

	/**
	 * Builds a map of contactPerson, phone and mailID for a vendor, each defaulting to "-". Only
	 * the first contact info row counts: its email is used, and for phone the landline, or the
	 * mobile when there is no landline. The contact person comes from the first VendorDefinition
	 * row.
	 */
	public Hashtable getVendorContactDetails(Long vendorID) throws Exception{
		logger.entering("ContractUtil","getVendorDetails",vendorID);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
		String[] org_id = {"ORG_ID"};
		String[] user_ID = {"USER_ID"};
		String[] contactinfo_id = {"CONTACTINFO_ID"};
		String[] vendor_id = {"VENDORID"};

		Join join_contactUser = new Join("SDOrganization","SDOrgContactUser",org_id,org_id,Join.LEFT_JOIN);
		sq.addJoin(join_contactUser);

		Join join_contactPerson = new Join("SDOrganization","VendorDefinition",org_id,vendor_id,Join.LEFT_JOIN);
		sq.addJoin(join_contactPerson);

		Join join_contactInfo = new Join("SDOrganization","SDOrgContactInfo",org_id,org_id,Join.LEFT_JOIN);
		sq.addJoin(join_contactInfo);

		Join join_aaaContactInfo = new Join("SDOrgContactInfo","AaaContactInfo",contactinfo_id,contactinfo_id,Join.LEFT_JOIN);
		sq.addJoin(join_aaaContactInfo);

		sq.addSelectColumn(Column.getColumn("SDOrganization","*"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition","*"));
		sq.addSelectColumn(Column.getColumn("SDOrgContactUser","*"));
		sq.addSelectColumn(Column.getColumn("SDOrgContactInfo","*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));

		Criteria criteria = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),vendorID,QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		DataObject vendorDO = DataAccessUtil.getInstance().get(sq);

		Hashtable contactHash = new Hashtable();
		String mailID = "-";
		String phone = "-";
		String contactPerson = "-";

		if(vendorDO.containsTable("AaaContactInfo")){
			Row contactRow = vendorDO.getFirstRow("AaaContactInfo");
			if(!"".equals(contactRow.get("EMAILID")) && contactRow.get("EMAILID") != null){
				mailID = (String)contactRow.get("EMAILID");
			}
			if(contactRow.get("LANDLINE") != null && !"".equals(contactRow.get("LANDLINE"))){
				phone = (String)contactRow.get("LANDLINE");
			}
			if("-".equals(phone) && contactRow.get("MOBILE") != null && !"".equals(contactRow.get("MOBILE"))){
				phone = (String)contactRow.get("MOBILE");
			}
		}

		if(vendorDO.containsTable("VendorDefinition")){
			Row vendorRow = vendorDO.getFirstRow("VendorDefinition");
			if(vendorRow.get("CONTACTPERSON") != null && !"".equals(vendorRow.get("CONTACTPERSON"))){
				contactPerson = (String)vendorRow.get("CONTACTPERSON");
			}
		}
		contactHash.put("contactPerson",contactPerson);
		contactHash.put("phone",phone);
		contactHash.put("mailID",mailID);

		return contactHash;
	}

	/**
	 * Loads an old contract's attachment links with their file rows. The left join keeps links
	 * whose attachment row is missing, and addContract reads the SDeskAttachment rows from the
	 * result.
	 */
	private DataObject getOldContractAttachmentDO(Long contractID) throws Exception{
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("ContractAttachment"));
		String[] attachID = {"ATTACHMENTID"};
		Join join_sdeskAttach = new Join("ContractAttachment","SDeskAttachment",attachID,attachID,Join.LEFT_JOIN);
		sq.addJoin(join_sdeskAttach);
		sq.addSelectColumn(Column.getColumn("ContractAttachment","*"));
		sq.addSelectColumn(Column.getColumn("SDeskAttachment","*"));
		Criteria criteria = new Criteria(Column.getColumn("ContractAttachment","CONTRACTID"),contractID,QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sq);	
    }

	/**
	 * Matches the exact name against the cached categories. The name must exist: a missing row
	 * leaves typeRow null, and its Long is then unboxed into the long return.
	 */
	public long getContractTypeId(String categoryName) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn("ContractCategory", "CATEGORYNAME"), categoryName, QueryConstants.EQUAL);

		Row typeRow = getAllCategoryDO().getRow("ContractCategory",criteria);

		return (Long) typeRow.get("CATEGORYID");
	}

	/**
	 * Selects the contracts of one category, with only id, category and status columns.
	 */
	public DataObject getContractDOForContractType(Long contractTypeId) throws Exception {

		SelectQueryImpl sql = new SelectQueryImpl(new Table("MaintenanceContract"));
		sql.addSelectColumn(new Column("MaintenanceContract", "CONTRACTID"));
		sql.addSelectColumn(new Column("MaintenanceContract", "CATEGORYID"));
		sql.addSelectColumn(new Column("MaintenanceContract", "STATUSID"));
		Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "CATEGORYID"),contractTypeId, QueryConstants.EQUAL);
		sql.setCriteria(criteria);

		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Marks the category deleted by sending an UPDATE with deleted set to true for the
	 * contract_type entity, instead of removing the row as deleteContractType does.
	 */
	public void updateContractTypeAsDeleted(Long contractTypeId) throws Exception {

		SDPAPIUtil.invokeAPICall("contract_type", contractTypeId, EntityOperation.UPDATE, new JSONObject().put("deleted", true), null, true, null);
	}
}
