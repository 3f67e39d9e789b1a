/*
 * Links work orders to the active account contract that covers their product, removes from an
 * account's product list any product already mapped to a contract whose dates overlap, keeps the
 * default service plan and its SLA mappings, and builds contract expiry and creation counts for
 * dashboards. The work-order paths resolve the account and product, skip inactive accounts, ask
 * getContractIdForProduct for a contract and, if one is found, insert a WorkorderToContract row.
 * The dashboard methods build one select of summed case expressions, each counting contracts whose
 * CLOSEDDATE or CREATEDDATE falls in a window computed from the clock at call time. A private
 * transformer then reads each result column by its position.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SCPWorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPBillingUtil extends MSPBillingUtil {
	private static Logger logger 	= Logger.getLogger(SCPBillingUtil.class.getName());

	/**
	 * The JVM initialises this holder class only when getInstance first reads it, so the single
	 * shared instance is built lazily and thread-safely without locking.
	 */
	private static class ObjectHolder{
		public static SCPBillingUtil instance = new SCPBillingUtil();
	}
	
	public static SCPBillingUtil getInstance() {
		return ObjectHolder.instance; 
	}
	
	/*
	 * Add Contract Id to a workorder
	 */
	
	public void addContractIdToWO(Long workOrderId) throws Exception{
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
		// The inactive check runs before the product lookup, so no product query is made for an
		// inactive account; the private overload repeats the check for the DataObject path.
		if(SCPAccountUtil.getInstance().isInactiveAccount(accountId)) {
			logger.log(Level.INFO, "Contract mapping not added for Work Order as the Account is inactive");
			return;
		}
		Long productId = (Long) SCPWorkOrderUtil.getInstance().getProduct4Workorder(workOrderId);
		addContractIdToWO(workOrderId, accountId, productId);
	}
	
	/**
	 * Reads the account and product from the caller's DataObject instead of querying the database
	 * for them.
	 */
	public void addContractIdToWO(Long workOrderID, DataObject dob) throws Exception{
		Long productID = null;
		Criteria workOrderIDCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), workOrderID, QueryConstants.EQUAL);
		Long accountID = (Long) dob.getValue("WorkOrderAccountMapping", "ACCOUNTID", workOrderIDCrit);
		
		// The product is optional: without a WorkOrder_Product table, productID stays null and the
		// contract lookup receives a null product.
		if(dob.containsTable("WorkOrder_Product")) {
			workOrderIDCrit = new Criteria(Column.getColumn("WorkOrder_Product", "WORKORDERID"), workOrderID, QueryConstants.EQUAL);
			productID = (Long) dob.getValue("WorkOrder_Product", "PRODUCT_ID", workOrderIDCrit);
		}
		workOrderIDCrit = null;
		addContractIdToWO(workOrderID, accountID, productID);
	}
	
	/**
	 * Shared core of both public overloads: it inserts at most one WorkorderToContract row, and
	 * when no contract matches it inserts nothing and raises no error.
	 */
	private void addContractIdToWO(Long workOrderID, Long accountID, Long productID) throws Exception{
		if(SCPAccountUtil.getInstance().isInactiveAccount(accountID)) {
			logger.log(Level.INFO, "Contract mapping not added for Work Order as the Account is inactive");	
			return;
		}
		Long contractID = getContractIdForProduct(productID, accountID);
		if(contractID != null){
			// A fresh DataObject holding only the mapping row means add() inserts just that row
			// and nothing else.
			DataObject woToContractDob = ResourcesUtil.getInstance().constructDataObject();
			Row woToContractRow = new Row("WorkorderToContract");
			woToContractRow.set("WORKORDERID", workOrderID);
			woToContractRow.set("CONTRACTID", contractID);
			woToContractDob.addRow(woToContractRow);
			ResourcesUtil.getInstance().add(woToContractDob);
		}
	}
	
	/*
	 * Gets the contract that is valid for the specific account for the product in the Product Association. 
	 */
	public Long getContractIdForProduct(Long productId, Long accountId) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
		sq.addJoin(new Join("AccountContract", "ContractToProductMapping", new String[] {"CONTRACTID"} , new String[] {"CONTRACTID"}, 1));
		// A contract must belong to this account and be flagged active before its product mapping
		// is considered.
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL));
		Criteria prodCrit = new Criteria(Column.getColumn("ContractToProductMapping", "PRODUCTID"), (Object)productId, QueryConstants.EQUAL);
		// The product condition is an OR, so a contract mapped to this product and a contract
		// whose mapped PRODUCTID is null both qualify.
		prodCrit = prodCrit.or(new Criteria(Column.getColumn("ContractToProductMapping", "PRODUCTID"), null, QueryConstants.EQUAL));
		crit = crit.and(prodCrit);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
		DataObject contractDO = DataAccessUtil.getInstance().get(sq);
		// If several contracts match, only the first AccountContract row in the DataObject is
		// used, and the query sets no ordering.
		if(contractDO != null && !(contractDO.isEmpty())){
			Row contractRow = contractDO.getRow("AccountContract");
			return (Long) contractRow.get("CONTRACTID");
		}
		return null;
	}
	
	public void associateContractOfProduct(Long workOrderId, Long newProductId, Long oldProductId, boolean fromV3API) throws Exception{
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(workOrderId);
		Long oldContractId = getContractIdForProduct(oldProductId, accountId);
		Long newContractId = getContractIdForProduct(newProductId, accountId);
		// Cases: both null does nothing; a non-null new id that differs from the old one is
		// associated, e.g. old 5 and new 8 associates 8; equal ids do nothing; a null new id with
		// a non-null old id disassociates the old one, e.g. old 5 and new null removes 5.
		if(oldContractId != null || newContractId != null)
		{
			if(newContractId != null)
			{
				if(!newContractId.equals(oldContractId))
				{
					DataObject chargesDO = getRequestChargesDO(workOrderId);
					AssociateContractForm f = new AssociateContractForm();
					f.setContractId(String.valueOf(newContractId));
					// Sets convertWorklogs to "on", so the association is asked to convert the
					// request's existing worklogs as well.
					f.setConvertWorklogs("on");
					// V3 API callers take the variant named without a transaction; all other
					// callers take associateContract.
					if(fromV3API)
					{
						associateContractWithoutTxn(workOrderId, f, chargesDO);
					}
					else
					{
						associateContract(workOrderId, f, chargesDO);
					}
				}
			}
			else
			{
				disAssociateContract(workOrderId,oldContractId);
			}
		}
	}
		
	public DataObject getOverLappedProductsDOForContract(Long accountId, Long startDate, Long endDate, Long contractId) throws Exception{
		// Starts from the inherited query for the account's contracts in the date range, then adds
		// each contract's product mappings.
		SelectQueryImpl sql = getContractsInBetweenSql(accountId, startDate, endDate);
		sql.addJoin(new Join("AccountContract", "ContractToProductMapping", new String[] {"CONTRACTID"} , new String[] {"CONTRACTID"}, 1));
		sql.addSelectColumn(Column.getColumn("ContractToProductMapping", "*"));
		if(contractId != null){
			// Calls and() on the base query's criteria, so it relies on getContractsInBetweenSql
			// having already set them.
			Criteria crit = sql.getCriteria();
			// Leaves out the given contract, so a contract's own product mappings are not counted
			// as overlaps with itself.
			crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.NOT_EQUAL));
			sql.setCriteria(crit);
		}
		return  DataAccessUtil.getInstance().get(sql);
	}
	
	public Map getAllowedProductsMapForContract(Long accountId, Long startDate, Long endDate, Long contractId) throws Exception{		
		// Calls the paged overload with no search term and zero for both paging values.
		return getAllowedProductsMapForContract(accountId, startDate, endDate, contractId, null, 0, 0);
	}
	
	public Map getAllowedProductsMapForContract(Long accountId, Long startDate, Long endDate, Long contractId, String searchTerm, int perPage, int pagesToSkip) throws Exception{	
		// Starts from the account's products, filtered and paged by searchTerm, perPage and
		// pagesToSkip, then removes any product claimed by an overlapping contract.
		Map map = SCPProductUtil.getInstance().getProductsAsHash(accountId, searchTerm, perPage, pagesToSkip);
		DataObject dob = getOverLappedProductsDOForContract(accountId, startDate, endDate, contractId);
		// With no overlapping contracts the full map is returned. When overlapping rows exist,
		// products they map are removed: products {1, 2, 3} with an overlap mapping 2 give {1, 3}.
		if(!(dob.isEmpty())){
			Boolean containsProdRows = dob.containsTable("ContractToProductMapping");
			if(containsProdRows){
				Iterator iter = dob.getRows("ContractToProductMapping");
				while(iter.hasNext()){
					Row prodRow = (Row) iter.next();
					Long prodId = (Long) prodRow.get("PRODUCTID");
					map.remove(prodId);
				}
				return map;
			}
		}
		else{
			return map;
		}
		// Reached when overlapping contracts exist but the result holds no
		// ContractToProductMapping table, in which case an empty map is returned instead of the
		// product list.
		return new HashMap();
	}
	
	public DataObject getDefaultServicePlanDO() throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServicePlan"));
		Criteria crit = new Criteria(Column.getColumn("ServicePlan","ISDEFAULT"), true, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		return (DataAccessUtil.getInstance().get(sq));
	}
	
	public Long getDefaultServicePlanId() throws Exception{
		DataObject dob = getDefaultServicePlanDO();
		if(dob != null && !(dob.isEmpty())){
			// Uses the first ServicePlan row flagged ISDEFAULT, or returns null when no plan
			// carries the flag.
			return (Long)dob.getRow("ServicePlan").get("SERVICEPLANID");
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.mspdesk.util.MSPBillingUtil#getQueryToBuildServicePlanDetails()
	 */
	@Override
	protected SelectQuery getQueryToBuildServicePlanDetails() {
		// Adds SLA joins to the inherited plan query, so updateServicePlanSlaMappingDetails can
		// read SLAServicePlanMapping rows and SLANAME from the same DataObject.
		SelectQuery sql = super.getQueryToBuildServicePlanDetails();
		sql.addJoin(new Join("ServicePlan", "SLAServicePlanMapping", new String[]{"SERVICEPLANID"} , new String[]{"SERVICEPLANID"}, 1));
		sql.addJoin(new Join("SLAServicePlanMapping", "SLADefinition", new String[]{"SLAID"} , new String[]{"SLAID"}, 1));
		sql.addSelectColumn(Column.getColumn("SLAServicePlanMapping","*"));
		sql.addSelectColumn(Column.getColumn("SLADefinition","SLAID"));
		sql.addSelectColumn(Column.getColumn("SLADefinition","SLANAME"));
		return sql;
	}
	
	protected void updateServicePlanSlaMappingDetails(ServicePlanDetails spDet, DataObject dob) throws Exception {
		Long servicePlanId = spDet.getServicePlanId();
		Criteria crit =  new Criteria(Column.getColumn("SLAServicePlanMapping","SERVICEPLANID"), servicePlanId, QueryConstants.EQUAL);
		// Only the mapping rows of this plan are read, because the DataObject can hold rows for
		// several plans.
		Iterator slaMappingRows = dob.getRows("SLAServicePlanMapping", crit);
		if(slaMappingRows.hasNext()) 
		{
			HashMap<Long, String> spSlaMapping = new HashMap<Long, String>();
			while(slaMappingRows.hasNext()) 
			{
				Row slaMappingRow = (Row) slaMappingRows.next();
				Long slaId = (Long) slaMappingRow.get("SLAID");
				// Passing the mapping row makes getValue return the SLANAME of the SLADefinition
				// row joined to it.
				String slaName = (String) dob.getValue("SLADefinition", "SLANAME", slaMappingRow);
				spSlaMapping.put(slaId, slaName);
			}
			spDet.setMappedSlaMap(spSlaMapping);
		}
		else {
			// A plan with no SLA mappings gets null rather than an empty map.
			spDet.setMappedSlaMap(null);
		}		
	}

	/**
	 * When the requested plan exists, clears ISDEFAULT on the current default and sets it on the
	 * new plan. Merging both DataObjects lets one update() write the two changes together.
	 */
	public void markAsDefaultSP(Long servicePlanId) throws Exception {	
		DataObject newDefaultSPDo = getServicePlanDetailsDo(servicePlanId);
		if(!(newDefaultSPDo.isEmpty()))
		{
			DataObject oldDefaultSPDo = getDefaultServicePlanDO();
			// Assumes a current default plan exists, since getRow is called without checking for
			// one.
			Row spRow = oldDefaultSPDo.getRow("ServicePlan");
			spRow.set("ISDEFAULT", false);
			oldDefaultSPDo.updateRow(spRow);
			spRow = newDefaultSPDo.getRow("ServicePlan");
			spRow.set("ISDEFAULT", true);
			newDefaultSPDo.updateRow(spRow);
			oldDefaultSPDo.merge(newDefaultSPDo);
			ResourcesUtil.getInstance().update(oldDefaultSPDo);
		}
	}
	
	public JSONObject getContractsJson(Long accountId) throws Exception{
		HashMap contractsMap = getAllContractsForAccount(accountId);
		// Wraps the inherited account contract map as JSON, using its keys as the JSON field
		// names.
		return new JSONObject(contractsMap);
	}
	
	public Long getApplicableContractForWorkOrder(Long accountId, Long workOrderId) throws Exception{
		// Uses the same product-based lookup as addContractIdToWO, but skips the inactive-account
		// check and inserts nothing.
		Long productId = (Long)SCPWorkOrderUtil.getInstance().getProduct4Workorder(workOrderId);
		return getContractIdForProduct(productId, accountId);
	}
	
	public ArrayList getContractExpDetailsForDashBoard(boolean getAllBUData) throws Exception {
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
		sq.addJoin(new Join("AccountContract", "HelpDeskDetails", new String[] {"HELPDESKID"} , new String[] {"ID"}, Join.INNER_JOIN));
		
		Criteria crit = null;
		// With getAllBUData, the keys of the accessible-portal map are matched as helpdesk ids;
		// otherwise only the helpdesk of the current thread is used.
		if(getAllBUData) {
			Map allowedPortals = MDHSettings.getInstance().getAccessiblePortals();
			Set<Long> allowedKeySet = allowedPortals.keySet();
			crit = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), allowedKeySet.toArray(),QueryConstants.IN);
		} else {
			crit = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		}
		sq.setCriteria(crit);
		// The display name is both the first select column and the GROUP BY key, so each result
		// row gives the counts for one helpdesk.
		Column col = new Column("HelpDeskDetails","DISPLAYNAME");
		sq.addSelectColumn(col);
		Calendar calendar = Calendar.getInstance();
		// Now is read once, and all four windows start or end at this instant.
		Long currDate = calendar.getTimeInMillis();
		
		//expiring Today
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		CaseExpression ce = new CaseExpression("Today");
		Long filterDate = calendar.getTime().getTime();
		crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), currDate,QueryConstants.GREATER_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), filterDate,QueryConstants.LESS_EQUAL));
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());

		//Expiring in Next 7 days
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ce = new CaseExpression("Next7Days");
		calendar.add(Calendar.DATE, 7);
		filterDate = calendar.getTime().getTime();
		crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), currDate,QueryConstants.GREATER_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), filterDate,QueryConstants.LESS_THAN));
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());

		//Expiring in Next 30 days
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ce = new CaseExpression("Next30Days");
		calendar.add(Calendar.DATE, 30);
		filterDate = calendar.getTime().getTime();
		crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), currDate,QueryConstants.GREATER_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), filterDate,QueryConstants.LESS_THAN));
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());

		//Expired in Last 30 days
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ce = new CaseExpression("Last30Days");
		calendar.add(Calendar.DATE, -30);
		filterDate = calendar.getTime().getTime();
		crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), currDate,QueryConstants.LESS_EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), filterDate,QueryConstants.GREATER_THAN));
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());

		ArrayList list = new ArrayList();
		list.add(col);
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);
		// The case expressions were added in the order Today, 7, 30 and past 30 days, and the
		// transformer relies on that order.
		ArrayList expDetailsList = getContractExpiryDetails(sq);
		return expDetailsList;
	}
	
	/**
	 * Reads the columns by position: 1 is the helpdesk name and 2 to 5 are the windows in the
	 * order they were added. Reordering addSelectColumn calls would mislabel the counts.
	 */
	private ArrayList getContractExpiryDetails(SelectQuery query) throws Exception {
		Map contractExpData = new HashMap();
		contractExpData = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {

			@Override
			public Map transform(DataSet rs) throws SQLException {
				Map returnMap = new HashMap();
				ArrayList data = new ArrayList();
				while (rs.next()) {
					Map rows = new LinkedHashMap();
					rows.put("BU", rs.getValue(1));
					rows.put("ExpiringToday", rs.getValue(2));
					rows.put("ExpiringIn7Days", rs.getValue(3));
					rows.put("ExpiringIn30Days", rs.getValue(4));
					rows.put("ExpiredInLast30Days",rs.getValue(5));
					data.add(rows);
				}
				returnMap.put("ContractData", data);
				return returnMap;
			}
		});
		return (ArrayList) contractExpData.get("ContractData");
	}
	
	/**
	 * Covers only the current thread's helpdesk and has no GROUP BY, so the sums form a single
	 * aggregate row.
	 */
	public LinkedHashMap getContractCreationDetailsForDashBoard() throws Exception {
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
		sq.addJoin(new Join("AccountContract", "HelpDeskDetails", new String[] {"HELPDESKID"} , new String[] {"ID"}, Join.INNER_JOIN));	
		Criteria crit = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		sq.setCriteria(crit);
		
		
		//Contracts created in the Last 7 Days
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		CaseExpression ce = new CaseExpression("Last7Days");
		calendar.add(Calendar.DATE, -7);
		Long filterDate = calendar.getTime().getTime();
		// Counts CREATEDDATE at or after midnight seven days ago, with no upper bound. The 30-day
		// and 3-month windows include these contracts as well.
		crit = new Criteria(Column.getColumn("AccountContract", "CREATEDDATE"), filterDate,QueryConstants.GREATER_EQUAL);
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());
				
		//Contracts created in the Last 30 days
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ce = new CaseExpression("Last30Days");
		calendar.add(Calendar.DATE, -30);
		filterDate = calendar.getTime().getTime();
		crit = new Criteria(Column.getColumn("AccountContract", "CREATEDDATE"), filterDate,QueryConstants.GREATER_EQUAL);
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());

		//Contracts created in the Last 3 months
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ce = new CaseExpression("Last3Months");
		// Calendar.add pins the day of month, so three months back from a 31st lands on the last
		// day of the shorter month.
		calendar.add(Calendar.MONTH, -3);
		filterDate = calendar.getTime().getTime();
		crit = new Criteria(Column.getColumn("AccountContract", "CREATEDDATE"), filterDate,QueryConstants.GREATER_EQUAL);
		ce.addWhen(crit,1);
		ce.elseVal(0);
		sq.addSelectColumn(ce.summation());
		LinkedHashMap creationDetailsMap = getContractCreationDetails(sq);
		return creationDetailsMap;
	}
	
	/**
	 * Columns 1 to 3 map to the 7-day, 30-day and 3-month sums in the order they were added. Only
	 * the first row is returned, and null is returned when the query yields no row.
	 */
	private LinkedHashMap getContractCreationDetails(SelectQuery query) throws Exception {
		Map contractCreationData = new HashMap();
		contractCreationData = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {

			@Override
			public Map transform(DataSet rs) throws SQLException {
				Map returnMap = new HashMap();
				ArrayList data = new ArrayList();
				while (rs.next()) {
					Map rows = new LinkedHashMap();
					rows.put("CreatedInLast7days",rs.getValue(1));
					rows.put("CreatedInLast30days",rs.getValue(2));
					rows.put("CreatedInLast3months",rs.getValue(3));
					data.add(rows);
				}
				returnMap.put("ContractData", data);
				return returnMap;
			}
		});
		ArrayList dataList = (ArrayList) contractCreationData.get("ContractData");
		if(dataList.size() > 0)
		{
			return (LinkedHashMap) dataList.get(0);
		}
		return null;
	}
	
	public boolean allowBillingContractChangeInRequest() throws Exception {
		// Returns false unconditionally, so this class never allows the billing contract to be
		// changed within a request.
		return false;
	}
}
