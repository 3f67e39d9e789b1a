/*
 * Manages vendor service records, their service types and GL codes, their links to vendors, and
 * whether services appear on purchase orders and purchase requests. Lookups build select queries
 * over ServiceInfo, VendorServicesType, ServiceVendor, PurchaseGLCodes and the purchase item
 * tables and run them through DataAccessUtil. Inserts and updates go through ResourcesUtil and are
 * followed by a system log entry. The service type list and the non-deleted service list are held
 * in the cache repository and reloaded from the database on a miss, and getServiceInfoId resolves
 * names against that cached service list. The two API methods page through
 * vendor_service_association results 100 at a time to collect linked ids, then make one list call
 * with an "is not" criterion on those ids.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VendorServicesUtil {
	private static Logger logger = Logger.getLogger(VendorServicesUtil.class.getName());
	/**
	 * Holds the single shared instance that getInstance creates on first use; the class keeps no
	 * other per-instance state.
	 */
	private static VendorServicesUtil util = null;

	/**
	 * Synchronized so that two threads arriving while util is still null cannot both create an
	 * instance.
	 */
	public static synchronized VendorServicesUtil getInstance() throws Exception {
		if (util == null) {
			util = new VendorServicesUtil();
		}
		return util;
	}

	/**
	 * Looks up the cache under "VendorServicesTypeTable", registered against the
	 * VendorServicesType table. On a miss it reads every type row sorted by name and stores the
	 * result, so later calls return the cached DataObject without querying.
	 */
	public DataObject getAllVendorServicesType() throws Exception {
		List<String> tableNames = new ArrayList<>();
		tableNames.add("VendorServicesType");
		DataObject vendorServicesTypeDO = (DataObject) CacheManager.getCacheRepository().getFromCache("VendorServicesTypeTable", tableNames, true);
		if (vendorServicesTypeDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("VendorServicesType"));
			sql.addSelectColumn(new Column("VendorServicesType", "*"));
			// Ascending name order is kept in the cached object, so getAllVendorServicesTypeItr
			// hands out types already sorted by name.
			sql.addSortColumn(new SortColumn(Column.getColumn("VendorServicesType", "VENDORSERVICESTYPENAME"), true));
			vendorServicesTypeDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("VendorServicesTypeTable", vendorServicesTypeDO, tableNames);
		}
		return vendorServicesTypeDO;
	}

	/**
	 * Returns null, not an empty iterator, when the DataObject has no VendorServicesType table, so
	 * callers must check for null before iterating.
	 */
	public Iterator getAllVendorServicesTypeItr() throws Exception {
		Iterator serviceTypeItr = null;
		DataObject vendorServicesTypeDO = getAllVendorServicesType();
		if (vendorServicesTypeDO.containsTable("VendorServicesType")) {
			serviceTypeItr = vendorServicesTypeDO.getRows("VendorServicesType");
		}
		return serviceTypeItr;
	}

	/**
	 * Builds one ServiceInfo row and inserts it through ResourcesUtil. The method returns the
	 * DataObject that add hands back, not the one built here. A system log entry is written only
	 * after add returns, so an insert that throws leaves no log entry.
	 */
	public DataObject addNewVendorService(String serviceName, Long serviceTypeID, Long serviceGLCodeID, String servicePartNo, String serviceDescription) throws Exception {
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row vsRow = new Row("ServiceInfo");
		vsRow.set("SERVICENAME", serviceName);
		vsRow.set("VENDORSERVICESTYPEID", serviceTypeID);
		// The null test must come first because comparing with -1L unboxes the Long. Both null and
		// -1 leave GLCODEID unset; for example, a caller passing -1 stores the service with no GL
		// code.
		if (serviceGLCodeID != null && serviceGLCodeID != -1L) {
			vsRow.set("GLCODEID", serviceGLCodeID);
		}
		vsRow.set("PARTNO", servicePartNo);
		vsRow.set("DESCRIPTION", serviceDescription);
		dObject.addRow(vsRow);
		dObject = ResourcesUtil.getInstance().add(dObject);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "VendorServices", "Vendor Service added", "Service Name : " + serviceName 
				+ " was updated with ServiceTypeID : " + serviceTypeID + "GLCodeID : " + serviceGLCodeID 
				+ "servicePartNo : " + servicePartNo + "Description : " + serviceDescription, 2, 1);
		return dObject;
	}

	/**
	 * Loads one service by id together with its joined VendorServicesType and PurchaseGLCodes
	 * rows, so the result can hold rows from three tables. No ISDELETED filter is applied, so
	 * deleted services are returned too. getServiceName relies on this method.
	 */
	public DataObject getVendorServiceDetails(Long serviceInfoId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceInfo"));
		Join serviceTypeJoin = new Join("ServiceInfo", "VendorServicesType", new String[] { "VENDORSERVICESTYPEID" }, new String[] { "VENDORSERVICESTYPEID" }, 1);
		sql.addJoin(serviceTypeJoin);
		Join glcodeJoin = new Join("ServiceInfo", "PurchaseGLCodes", new String[] { "GLCODEID" }, new String[] { "GLCODEID" }, 1);
		sql.addJoin(glcodeJoin);
		sql.addSelectColumn(new Column("ServiceInfo", "*"));
		sql.addSelectColumn(new Column("VendorServicesType", "*"));
		sql.addSelectColumn(new Column("PurchaseGLCodes", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0);
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Matches PurchaseOrderItem.SERVICEINFOID against the given id strings. Only the ids and the
	 * POStatus id and name are selected, which is what isServicesUsedInActivePO needs to filter by
	 * status.
	 */
	public DataObject getPOData(String[] serviceInfoIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("PurchaseOrder"));
		sql.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] { "PURCHASEORDERID" }, new String[] { "PURCHASEORDERID" }, 1));
		sql.addJoin(new Join("PurchaseOrder", "POStatus", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 1));
		sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
		sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));
		sql.addSelectColumn(new Column("POStatus", "STATUSID"));
		sql.addSelectColumn(new Column("POStatus", "STATUSNAME"));
		sql.setCriteria(new Criteria(Column.getColumn("PurchaseOrderItem", "SERVICEINFOID"), serviceInfoIds, 8));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Purchase request counterpart of getPOData. Request items are matched on
	 * PRRequestedItems.SERVICEINFOID, and status names are also read from POStatus, joined on the
	 * request's STATUSID.
	 */
	public DataObject getPRData(String[] serviceInfoIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("PurchaseRequest"));
		sql.addJoin(new Join("PurchaseRequest", "PRRequestedItems", new String[] { "REQUESTID" }, new String[] { "REQUESTID" }, 1));
		sql.addJoin(new Join("PurchaseRequest", "POStatus", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 1));
		sql.addSelectColumn(new Column("PurchaseRequest", "REQUESTID"));
		sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
		sql.addSelectColumn(new Column("POStatus", "STATUSID"));
		sql.addSelectColumn(new Column("POStatus", "STATUSNAME"));
		sql.setCriteria(new Criteria(Column.getColumn("PRRequestedItems", "SERVICEINFOID"), serviceInfoIds, 8));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Runs no query. It only searches the POStatus rows already in poData, so poData must carry
	 * POStatus.STATUSNAME, as getPOData's result does. The result is true as soon as any such row
	 * meets the criteria built from mode.
	 */
	public Boolean isServicesUsedInActivePO(DataObject poData, String mode) throws Exception {
		Criteria cr = null;
		// Comparing the constant with mode sends a null mode to the else branch instead of
		// throwing. "Active" combines the Closed and Canceled name conditions with and. Every
		// other mode uses a different comparator and combines them with or.
		if ("Active".equals(mode)) {
			cr = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", 1);
			cr = cr.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", 1));
		} else {
			cr = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", 0);
			cr = cr.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", 0));
		}
		Row row = poData.getRow("POStatus", cr);
		if (row != null) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}

	/**
	 * Same status test as isServicesUsedInActivePO, applied to data from getPRData. The table
	 * searched is still POStatus, because that is the status table getPRData joins.
	 */
	public Boolean isServicesUsedInActivePR(DataObject prData, String mode) throws Exception {
		Criteria cr = null;
		if ("Active".equals(mode)) {
			cr = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", 1);
			cr = cr.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", 1));
		} else {
			cr = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", 0);
			cr = cr.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", 0));
		}
		Row row = prData.getRow("POStatus", cr);
		if (row != null) {
			return Boolean.valueOf(true);
		}
		return Boolean.valueOf(false);
	}

	/**
	 * Loads service-to-vendor links with the vendor's organization name and currency symbol, plus
	 * the service name. Exactly one filter branch is chosen, by which arguments are non-null, in
	 * the order below.
	 */
	public DataObject getAssociatedVendorServiceDO(Long serviceInfoId, Long vendorId, Long serviceVendorId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
		Join join1 = new Join("ServiceVendor", "VendorDefinition", new String[] { "VENDORID" }, new String[] { "VENDORID" }, 1);
		sql.addJoin(join1);
		// The vendor's display name comes from SDOrganization, whose ORG_ID is matched to the
		// vendor's VENDORID.
		Join join2 = new Join("VendorDefinition", "SDOrganization", new String[] { "VENDORID" }, new String[] { "ORG_ID" }, 1);
		sql.addJoin(join2);
		Join join3 = new Join("VendorDefinition", "Currency", new String[] { "CURRENCYID" }, new String[] { "CURRENCYID" }, 1);
		sql.addJoin(join3);
		Join join4 = new Join("ServiceVendor", "ServiceInfo", new String[] { "SERVICEINFOID" }, new String[] { "SERVICEINFOID" }, 1);
		sql.addJoin(join4);

		sql.addSelectColumn(new Column("ServiceVendor", "SERVICEVENDORID"));
		sql.addSelectColumn(new Column("ServiceVendor", "SERVICEINFOID"));
		sql.addSelectColumn(new Column("ServiceVendor", "VENDORID"));
		sql.addSelectColumn(new Column("ServiceVendor", "SERVICECOST"));
		sql.addSelectColumn(new Column("ServiceVendor", "TAXRATE"));
		sql.addSelectColumn(new Column("ServiceVendor", "SERVICEPERIODYEARS"));
		sql.addSelectColumn(new Column("ServiceVendor", "SERVICEPERIODMONTHS"));
		sql.addSelectColumn(new Column("ServiceVendor", "SUPPORTVENDORID"));
		sql.addSelectColumn(new Column("ServiceVendor", "COMMENTS"));
		sql.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
		sql.addSelectColumn(new Column("VendorDefinition", "CURRENCYID"));
		sql.addSelectColumn(new Column("ServiceInfo", "SERVICEINFOID"));
		sql.addSelectColumn(new Column("ServiceInfo", "SERVICENAME"));
		sql.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
		sql.addSelectColumn(new Column("SDOrganization", "NAME"));
		sql.addSelectColumn(new Column("Currency", "CURRENCYID"));
		sql.addSelectColumn(new Column("Currency", "CURRENCYSYMBOL"));
		Criteria criteria = null;
		// The first matching branch wins. For example, serviceInfoId 5, vendorId 7 and
		// serviceVendorId 9 take this branch, and vendorId 7 is ignored. Only the branches keyed
		// on serviceInfoId exclude deleted services. When all three arguments are null, no branch
		// runs and criteria stays null.
		if ((serviceInfoId != null) && (serviceVendorId != null)) {
			criteria = new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceVendor", "SERVICEVENDORID"), serviceVendorId, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.FALSE, 0));
		} else if ((vendorId != null) && (serviceVendorId != null)) {
			criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceVendor", "SERVICEVENDORID"), serviceVendorId, 0));
		} else if (vendorId != null) {
			criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
		} else if (serviceInfoId != null) {
			criteria = new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.FALSE, 0));
		} else if (serviceVendorId != null) {
			criteria = new Criteria(Column.getColumn("ServiceVendor", "SERVICEVENDORID"), serviceVendorId, 0);
		}
		sql.setCriteria(criteria);
		DataObject vendorDO = DataAccessUtil.getInstance().get(sql);
		return vendorDO;
	}

	/**
	 * Inserts one ServiceVendor row linking a service to a vendor. The serviceVendorId argument is
	 * written to VENDORID. A null cost-related or period value leaves its column unset. The row is
	 * added through ResourcesUtil and then recorded in the system log.
	 */
	public DataObject addNewVendorAssociation(Long serviceInfoId, Long serviceVendorId, Double serviceCost, Double taxRate, Long serviceYears, Long serviceMonths, Long supportVendorId, String vendorComments) throws Exception {
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row vsRow = new Row("ServiceVendor");
		vsRow.set("SERVICEINFOID", serviceInfoId);
		vsRow.set("VENDORID", serviceVendorId);
		vsRow.set("SERVICECOST", serviceCost);
		if ((taxRate != null) && (!"".equals(taxRate))) {
			vsRow.set("TAXRATE", taxRate);
		}
		if ((serviceYears != null) && (!"".equals(serviceYears))) {
			vsRow.set("SERVICEPERIODYEARS", serviceYears);
		}
		if ((serviceMonths != null) && (!"".equals(serviceMonths))) {
			vsRow.set("SERVICEPERIODMONTHS", serviceMonths);
		}
		if ((supportVendorId != null) && (!"".equals(supportVendorId))) {
			vsRow.set("SUPPORTVENDORID", supportVendorId);
		}
		// A null or empty comment is stored as "-", so COMMENTS is always written with some text.
		if ((vendorComments == null) || ("".equals(vendorComments)))
			vendorComments = "-";
		vsRow.set("COMMENTS", vendorComments);
		dObject.addRow(vsRow);
		dObject = ResourcesUtil.getInstance().add(dObject);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "VendorServicesAssociation", "Vendor association with Service added", "ServiceInfoId : " + serviceInfoId + " serviceVendorId : " + serviceVendorId + "with other information as Cost" + serviceCost + "TaxRate : " + taxRate + "ServiceYears : " + serviceYears + "ServiceMonths : " + serviceMonths + " SupportVendorID : " + supportVendorId + " Comments : " + vendorComments, 2, 1);
		return dObject;
	}

	/**
	 * Runs two queries. The first collects the ids of services already linked to vendorID through
	 * ServiceVendor. The second selects non-deleted services filtered on SERVICEINFOID against
	 * that id array and sorted by name. The map is a LinkedHashMap, so iteration follows name
	 * order even though the declared type is HashMap.
	 */
	public HashMap getAllUnAssociatedServicesForVendor(Long vendorID) throws Exception {
		HashMap hashmap = new LinkedHashMap();
		Criteria cri = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ServiceInfo"));
		sqImpl.addSelectColumn(Column.getColumn("ServiceInfo", "SERVICEINFOID"));
		sqImpl.addSelectColumn(Column.getColumn("ServiceInfo", "SERVICENAME"));
		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("ServiceVendor"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEVENDORID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor", "VENDORID"));
		Criteria vendCrit = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorID, 0);

		sqImpl2.setCriteria(vendCrit);
		DataObject venDO = DataAccessUtil.getInstance().get(sqImpl2);
		ArrayList serviceList = new ArrayList();
		// A vendor with no links leaves serviceList empty, and the second query is then built with
		// an empty id array.
		if (venDO.containsTable("ServiceVendor")) {
			Iterator rows = venDO.getRows("ServiceVendor");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long serviceInfoId = (Long) row.get("SERVICEINFOID");
				serviceList.add(serviceInfoId);
			}
		}
		cri = new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceList.toArray(), 9);
		cri = cri.and(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.FALSE, 0));
		sqImpl.setCriteria(cri);
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo", "SERVICENAME"), true));
		DataObject serviceDO = DataAccessUtil.getInstance().get(sqImpl);
		if (serviceDO.containsTable("ServiceInfo")) {
			Iterator rows = serviceDO.getRows("ServiceInfo");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long serviceId = (Long) row.get("SERVICEINFOID");
				String serviceName = (String) row.get("SERVICENAME");
				hashmap.put(serviceId, serviceName);
			}
		}
		return hashmap;
	}

	/**
	 * Exact match on name and type id, with no ISDELETED filter. Deleted services therefore match,
	 * and several rows come back if several services share the name and type.
	 */
	public DataObject getVendorServiceDetails(String serviceName, Long serviceTypeId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceInfo"));
		sql.addSelectColumn(new Column("ServiceInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "VENDORSERVICESTYPEID"), serviceTypeId, 0));
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Reuses the joined single-service query and then picks the ServiceInfo row by id. The result
	 * is null when no service has that id. It can be the name of a deleted service, because that
	 * query does not exclude them.
	 */
	public String getServiceName(Long serviceInfoId) throws Exception {
		String serviceName = null;
		DataObject serviceDO = getVendorServiceDetails(serviceInfoId);
		Criteria cri = new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0);
		Row serviceRow = serviceDO.getRow("ServiceInfo", cri);
		if (serviceRow != null) {
			serviceName = (String) serviceRow.get("SERVICENAME");
		}
		return serviceName;
	}

	public Long getServiceInfoId(String serviceName) throws Exception {
		// Names are matched in their escaped form, so "A<B" is looked up as "A&lt;B"; only angle
		// brackets are converted. serviceName must not be null, and only the non-deleted services
		// in the cached list are searched.
		serviceName = serviceName.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		DataObject dObject = getAllServicesInfo();
		Row rowObj = dObject.getRow("ServiceInfo",new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, 0));
		if (rowObj != null) {
			return (Long) rowObj.get("SERVICEINFOID");
		}
		return null;
	}

	/**
	 * Caches only non-deleted services, sorted by name, under "ServiceInfoTable". Anything
	 * resolved through this list, such as getServiceInfoId, cannot find a deleted service.
	 */
	public DataObject getAllServicesInfo() throws Exception {
		List<String> tableNames = new ArrayList();
		tableNames.add("ServiceInfo");
		DataObject vendorServicesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("ServiceInfoTable", tableNames, true);
		if (vendorServicesDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceInfo"));
			sql.addSelectColumn(new Column("ServiceInfo", "*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("ServiceInfo", "SERVICENAME"), true));
			sql.setCriteria(new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.valueOf(false), 0));
			vendorServicesDO = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ServiceInfoTable", vendorServicesDO, tableNames);
		}
		return vendorServicesDO;
	}

	/**
	 * Maps each found name to its id, in the order the query returns the rows. Names that are not
	 * found are simply absent. If two services share a name, the later row's id replaces the
	 * earlier one. Deleted services are not filtered out.
	 */
	public Map<String, Long> getServiceIds(List<String> serviceNames) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceInfo"));
		sql.addSelectColumn(new Column("ServiceInfo", "SERVICEINFOID"));
		sql.addSelectColumn(new Column("ServiceInfo", "SERVICENAME"));
		sql.setCriteria(new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceNames.toArray(), 8));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		Map services = new LinkedHashMap();
		if (dObject.containsTable("ServiceInfo")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("ServiceInfo");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				services.put((String) rowObj.get("SERVICENAME"), (Long) rowObj.get("SERVICEINFOID"));
			}
		}
		return services;
	}

	/**
	 * Returns type id to type name in ascending name order, optionally filtered by a name pattern
	 * and paged. A null rowCount returns every matching row and ignores pagesToSkip.
	 */
	public LinkedHashMap getAllServiceTypeToSelect(Integer rowCount, String serviceTypeName, int pagesToSkip) throws Exception {
		LinkedHashMap hashmap = new LinkedHashMap();
		Criteria criteria = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("VendorServicesType"));
		sql.addSelectColumn(new Column("VendorServicesType", "VENDORSERVICESTYPEID"));
		sql.addSelectColumn(new Column("VendorServicesType", "VENDORSERVICESTYPENAME"));
		sql.addSortColumn(new SortColumn(Column.getColumn("VendorServicesType", "VENDORSERVICESTYPENAME"), true));
		if (serviceTypeName != null) {
			// The search text is wrapped in "*" on both sides, so "net" is sent as the pattern
			// "*net*".
			criteria = new Criteria(Column.getColumn("VendorServicesType", "VENDORSERVICESTYPENAME"), "*" + serviceTypeName + "*", 2, false);
			sql.setCriteria(criteria);
		}
		if (rowCount != null) {
			// Rows start after the skipped pages. For example, pagesToSkip 2 and rowCount 25 give
			// a start of 2*25+1 = 51 and a count of 25, which is rows 51 to 75.
			Range range = new Range((pagesToSkip * rowCount.intValue()) + 1, rowCount);
			sql.setRange(range);
		}
		DataObject dataobject = DataAccessUtil.getInstance().get(sql);
		for (Iterator iterator = dataobject.getRows("VendorServicesType"); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			hashmap.put((Long) row.get("VENDORSERVICESTYPEID"), (String) row.get("VENDORSERVICESTYPENAME"));
		}
		return hashmap;
	}

	/**
	 * Same paging and pattern rules as getAllServiceTypeToSelect, applied to GL codes sorted by
	 * code. For example, pagesToSkip 0 and rowCount 10 read rows 1 to 10.
	 */
	public LinkedHashMap getAllGLCodeToSelect(Integer rowCount, String serachedGLCode, int pagesToSkip) throws Exception {
		LinkedHashMap hashmap = new LinkedHashMap();
		Criteria criteria = null;
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseGLCodes"));
		sql.addSelectColumn(new Column("PurchaseGLCodes", "GLCODEID"));
		sql.addSelectColumn(new Column("PurchaseGLCodes", "GLCODE"));
		sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseGLCodes", "GLCODE"), true));
		if (serachedGLCode != null) {
			criteria = new Criteria(Column.getColumn("PurchaseGLCodes", "GLCODE"), "*" + serachedGLCode + "*", 2, false);
			sql.setCriteria(criteria);
		}
		if (rowCount != null) {
			Range range = new Range((pagesToSkip * rowCount.intValue()) + 1, rowCount);
			sql.setRange(range);
		}
		DataObject dataobject = DataAccessUtil.getInstance().get(sql);
		for (Iterator iterator = dataobject.getRows("PurchaseGLCodes"); iterator.hasNext();) {
			Row row = (Row) iterator.next();
			hashmap.put((Long) row.get("GLCODEID"), (String) row.get("GLCODE"));
		}
		return hashmap;
	}

	/**
	 * Returns those of the given names that belong to deleted services. For example, for the names
	 * A and B where only B is deleted, the result is a list holding B. Names with no service at
	 * all are left out.
	 */
	public ArrayList<String> getAllInActiveServices(String[] serviceNames) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceInfo"));
		sql.addSelectColumn(new Column("ServiceInfo", "SERVICEINFOID"));
		sql.addSelectColumn(new Column("ServiceInfo", "SERVICENAME"));
		Criteria cri = new Criteria(Column.getColumn("ServiceInfo", "ISDELETED"), Boolean.TRUE, 0);
		cri = cri.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceNames, 8));
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		ArrayList inactiveServicesName = new ArrayList();
		if (dObject.containsTable("ServiceInfo")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("ServiceInfo");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				inactiveServicesName.add((String) rowObj.get("SERVICENAME"));
			}
		}
		return inactiveServicesName;
	}

	/**
	 * Selects only item ids for the service. Whether the result DataObject contains the
	 * PurchaseOrderItem table serves as the test for at least one referencing item.
	 */
	public Boolean isServiceUsedInPO(Long serviceInfoId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
		sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "SERVICEINFOID"), serviceInfoId, 0);
		sql.setCriteria(criteria);
		DataObject itemDO = DataAccessUtil.getInstance().get(sql);
		return Boolean.valueOf(itemDO.containsTable("PurchaseOrderItem"));
	}

	/**
	 * Purchase request counterpart of isServiceUsedInPO. It tests for at least one
	 * PRRequestedItems row referencing the service.
	 */
	public Boolean isServiceUsedInPR(Long serviceInfoId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));
		sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
		Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "SERVICEINFOID"), serviceInfoId, 0);
		sql.setCriteria(criteria);
		DataObject itemDO = DataAccessUtil.getInstance().get(sql);
		return Boolean.valueOf(itemDO.containsTable("PRRequestedItems"));
	}

	/**
	 * Renames every PurchaseOrderItem that references the service, in a single update. PARTNO is
	 * rewritten only when servicePartNoModified is true. Under org.json defaults, a missing
	 * serviceInfoId becomes 0 and a missing serviceName becomes an empty string.
	 */
	public void updatePurchaseOrderItemName(JSONObject serviceObject) throws Exception {
		UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "SERVICEINFOID"), Long.valueOf(serviceObject.optLong("serviceInfoId")), 0);
		uQuery.setCriteria(criteria);
		uQuery.setUpdateColumn("ITEMNAME", serviceObject.optString("serviceName"));
		if (serviceObject.optBoolean("servicePartNoModified")) {
			uQuery.setUpdateColumn("PARTNO", serviceObject.optString("servicePartNo"));
		}
		ResourcesUtil.getInstance().update(uQuery);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PurchaseOrderItem", "Item Name updated", "ServiceInfoId : " + String.valueOf(serviceObject.optLong("serviceInfoId")) + " was updated", 2, 2);
	}

	/**
	 * Same update as updatePurchaseOrderItemName, applied to PRRequestedItems rows of the service,
	 * with the same optString and optLong defaults.
	 */
	public void updatePurchaseRequestItemName(JSONObject serviceObject) throws Exception {
		UpdateQuery uQuery = new UpdateQueryImpl("PRRequestedItems");
		Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "SERVICEINFOID"), Long.valueOf(serviceObject.optLong("serviceInfoId")), 0);
		uQuery.setCriteria(criteria);
		uQuery.setUpdateColumn("ITEMNAME", serviceObject.optString("serviceName"));
		if (serviceObject.optBoolean("servicePartNoModified")) {
			uQuery.setUpdateColumn("PARTNO", serviceObject.optString("servicePartNo"));
		}
		ResourcesUtil.getInstance().update(uQuery);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PRRequestedItems", "Item Name updated", "ServiceInfoId : " + String.valueOf(serviceObject.optLong("serviceInfoId")) + " was updated", 2, 2);
	}

	/**
	 * Expects input of the form vendor with id or name, plus a list_info for the final listing. A
	 * vendor id takes priority over a name. Phase one pages through associations to gather the
	 * service ids already linked to the vendor. Phase two lists vendor_service with those ids
	 * excluded and only non-deleted services, and wraps the result in the response.
	 */
	public APIResult getUnassociatedServicesforVendor(APIRequest apiRequest) throws Exception {
		new EntityMessages();

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_services", false);

		Long vendorId = null;
		String vendorName = null;

		JSONObject inputData = apiRequest.inputData.getInputJSON();

		if ((inputData.has("vendor")) && (inputData.get("vendor") != JSONObject.NULL)) {
			JSONObject vendor = inputData.getJSONObject("vendor");
			if ((vendor.has("id")) && (vendor.get("id") != JSONObject.NULL)) {
				vendorId = Long.valueOf(inputData.getJSONObject("vendor").getLong("id"));
			}
			if ((vendor.has("name")) && (vendor.get("name") != JSONObject.NULL)) {
				vendorName = (String) inputData.getJSONObject("vendor").get("name");
			}
		}
		JSONArray serviceIdsList = new JSONArray();
		JSONObject resultObject = null;

		Long start_index = Long.valueOf(1L);
		do {
			JSONObject cri;
			JSONObject list_info = new JSONObject();
			// Each page asks for 100 associations sorted by id, returning only the vendor_service
			// field needed to read the linked service id.
			list_info.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);

			list_info.put("fields_required", new JSONArray().put("vendor_service"));

			APIResult apiResult = null;

			if (vendorId != null) {
				cri = new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", new JSONArray().put(vendorId));

				list_info.put("search_criteria", cri);

				apiResult = SDPAPIUtil.invokeListAPICall("vendor_service_association", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(true)).result;
			} else if (vendorName != null) {
				// A vendor name is matched with the "=" condition, while a vendor id uses "is".
				cri = new JSONObject().put("field", "vendor.name").put("condition", "=").put("values", new JSONArray().put(vendorName));

				list_info.put("search_criteria", cri);

				apiResult = SDPAPIUtil.invokeListAPICall("vendor_service_association", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(true)).result;
			}

			resultObject = apiResult.getResultJSON(EntityOperation.GET);

			JSONArray serviceList = resultObject.getJSONArray("vendor_service_associations");
			for (int count = 0; count < serviceList.length(); count++) {
				JSONObject serviceObj = serviceList.getJSONObject(count).getJSONObject("vendor_service");
				serviceIdsList.put(serviceObj.getLong("id"));
			}

			// start_index moves only when another page exists, and the loop condition reads the
			// same flag. For example, 250 associations are fetched as pages starting at 1, 101 and
			// 201.
			if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
				start_index = Long.valueOf(start_index.longValue() + 100L);
			}
		} while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject listInfo = null;
		if ((inputData.has("list_info")) && (inputData.get("list_info") != JSONObject.NULL)) {
			listInfo = inputData.getJSONObject("list_info");
		}
		// The "is not" criterion carries every collected service id, or an empty array when the
		// vendor has no links. A child condition joined with AND additionally requires the deleted
		// field to be false.
		JSONObject serCrit = new JSONObject().put("field", "id").put("condition", "is not").put("values", serviceIdsList);

		serCrit.put("children", new JSONArray().put(new JSONObject().put("field", "deleted").put("condition", "is").put("value", "false").put("logical_operator", "AND")));

		// Replaces any search_criteria the caller put in list_info, so paging and sorting come
		// from the caller while filtering is always set here.
		listInfo.put("search_criteria", serCrit);

		APIResult apiResult = SDPAPIUtil.invokeListAPICall("vendor_service", listInfo, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
		JSONObject serviceObject = apiResult.getResultJSON(EntityOperation.GET);

		er.setData(serviceObject);

		return new APIResult(er);
	}

	/**
	 * Mirror of getUnassociatedServicesforVendor. It collects the vendor ids already linked to a
	 * service, found by id or else by name, then lists vendors whose ids are not among them.
	 * Unlike the service listing, no deleted filter is added.
	 */
	public APIResult getUnassociatedVendorsforService(APIRequest apiRequest) throws Exception {
		new EntityMessages();

		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);

		Long serviceId = null;
		String serviceName = null;

		JSONObject inputData = apiRequest.inputData.getInputJSON();

		if ((inputData.has("vendor_service")) && (inputData.get("vendor_service") != JSONObject.NULL)) {
			JSONObject service = inputData.getJSONObject("vendor_service");
			if ((service.has("id")) && (service.get("id") != JSONObject.NULL)) {
				serviceId = Long.valueOf(inputData.getJSONObject("vendor_service").getLong("id"));
			}
			if ((service.has("name")) && (service.get("name") != JSONObject.NULL)) {
				serviceName = (String) inputData.getJSONObject("vendor_service").get("name");
			}
		}
		JSONArray vendorIdsList = new JSONArray();
		JSONObject resultObject = null;

		Long start_index = Long.valueOf(1L);
		do {
			JSONObject cri;
			JSONObject list_info = new JSONObject();
			// Only the vendor field is requested for each association, since the vendor id is all
			// that this loop reads.
			list_info.put("fields_required", new JSONArray().put("vendor"));
			list_info.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);

			APIResult apiResult = null;

			if (serviceId != null) {
				cri = new JSONObject().put("field", "vendor_service.id").put("condition", "is").put("values", new JSONArray().put(serviceId));

				list_info.put("search_criteria", cri);

				apiResult = SDPAPIUtil.invokeListAPICall("vendor_service_association", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
			} else if (serviceName != null) {
				cri = new JSONObject().put("field", "vendor_service.name").put("condition", "is").put("values", new JSONArray().put(serviceName));

				list_info.put("search_criteria", cri);

				apiResult = SDPAPIUtil.invokeListAPICall("vendor_service_association", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
			}

			resultObject = apiResult.getResultJSON(EntityOperation.GET);

			JSONArray vendorList = resultObject.getJSONArray("vendor_service_associations");
			for (int count = 0; count < vendorList.length(); count++) {
				JSONObject vendorObj = vendorList.getJSONObject(count).getJSONObject("vendor");
				vendorIdsList.put(vendorObj.getLong("id"));
			}

			// The page offset advances by 100 only while has_more_rows is true, matching the
			// loop's exit test below.
			if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
				start_index = Long.valueOf(start_index.longValue() + 100L);
			}
		} while (resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject listInfo = null;
		if ((inputData.has("list_info")) && (inputData.get("list_info") != JSONObject.NULL)) {
			listInfo = inputData.getJSONObject("list_info");
		}
		// The caller's list_info keeps its paging and sorting, but its search_criteria is replaced
		// by the exclusion of the collected vendor ids.
		listInfo.put("search_criteria", new JSONObject().put("field", "id").put("condition", "is not").put("values", vendorIdsList));

		APIResult apiResult = SDPAPIUtil.invokeListAPICall("vendor", listInfo, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;
		JSONObject vendorObject = apiResult.getResultJSON(EntityOperation.GET);

		er.setData(vendorObject);

		return new APIResult(er);
	}
}
