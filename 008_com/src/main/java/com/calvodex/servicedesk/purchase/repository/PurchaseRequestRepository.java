/*
 * Reads and prepares purchase-request data: lookup tables, detail and list-view JSON for requests,
 * quotes and orders, change history, and checks used before approval, PO creation and association.
 * Most reads build a QueryGenerator over a named entity and run it through DOManager or APIUtil;
 * the rest use raw SelectQuery objects through the inherited getDataObject. Read results are then
 * reshaped in place: stored ids become display names, custom field values are attached, and
 * ":::"-separated comment strings become localized text or structured details. updateDefaultInputs
 * fills in defaults on a DataObject before it is saved. The only shared state is the static logger
 * and one cache entry of custom-field aliases.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.SortDetails;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state, so a fresh instance can be created for each call. Many methods also
 * create a new PurchaseRepository for status, name and permission lookups. Methods that check
 * privileges read the current user through ServiceDeskUtil, so they must run on a thread that has
 * a user context. The one exception is getPurchaseRequestDetails with nonLoggedUser set to true.
 */
public class PurchaseRequestRepository extends Repository{

    /**
     * Shared by every instance; used for INFO lines when a value cannot be converted or
     * translated, and for WARNING and SEVERE lines on swallowed list errors and failed approval
     * validation.
     */
    private static Logger logger = Logger.getLogger(PurchaseRequestRepository.class.getName());

    @Tables(
        read = { "PurchaseType" },
        modify = {} )
    public DataObject getPRTypes() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseType"));
        sql.addSelectColumn(Column.getColumn("PurchaseType", "*"));
        return getDataObject(sql);
    }

    @Tables(
        read = { "PRPriority" },
        modify = {} )
    public DataObject getPRPriority() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PRPriority"));
        sql.addSelectColumn(Column.getColumn("PRPriority", "*"));
        return getDataObject(sql);
    }

    /**
     * Builds the change history of one purchase request as JSON. Rows are sorted on changed_date
     * and date fields use the user's personal date format. The two helper calls that follow then
     * edit that JSON in place, so the returned object is the one DOManager produced, with raw ids
     * already replaced.
     */
    public JSONObject getPurchaseHistoryDetails(Long purchaseRequestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseHistory");
        queryObj.addFields(new String[]{"request_id","changed_date","changed_time","updated_by","column_name","latest_value","previous_value","operation","comments","relative_column","relative_column_value"});
        List<SortDetails> sortDetails = new ArrayList<>(1);
        sortDetails.add(new SortDetails("changed_date", false));
        queryObj.addSortFields(sortDetails);
        queryObj.addCriteria(new Compare("request_id",purchaseRequestId,0));
        DOManager dom = new DOManager();
        dom.usePersonalizedDateFormat(true);
        JSONObject historyJson = dom.getJSONObject(queryObj);
        // Must run before the JSON is returned, because history rows store foreign keys and epoch
        // times as strings. This step replaces them with display text.
        updateColumnData(historyJson);
        updateAdditionalFieldDetails(historyJson);
        return historyJson;
    }

    /**
     * Reads the custom-field definition DataObject for PurchaseRequest_Fields and, if it has
     * ColumnAliases rows, adds a flat object under "additionalFieldAliases" that maps each column
     * name to its alias. A later row with the same column name overwrites an earlier one. When the
     * table is absent, the key is not added at all.
     */
    private void updateAdditionalFieldDetails(JSONObject jsonObj) throws Exception {
		DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("PurchaseRequest_Fields");
		if (dObject.containsTable("ColumnAliases")) {
			Row rowObj = null;
			JSONObject aliases = new JSONObject();
			Iterator it = dObject.getRows("ColumnAliases");
			while (it.hasNext()) {
				rowObj = (Row) it.next();
				aliases.put((String) rowObj.get("COLUMNNAME"), (String) rowObj.get("ALIASNAME"));
			}
			jsonObj.put("additionalFieldAliases",aliases);
		}
		
	}

	/**
	 * Walks every history_details entry of every history record. When column_name names a date
	 * column (matched by either its name or its alias), a site, vendor, user, purchase type, cost
	 * center, priority, status or level status, the method replaces previous_value and/or
	 * latest_value with readable text. Missing keys and JSONObject.NULL values are left untouched.
	 */
	private void updateColumnData(JSONObject jsonObj) throws Exception {
        JSONArray histories = null;
        Object historyObj = jsonObj.get("purchaseHistory");
        // The history may come back as one object or as an array. A single object is wrapped into
        // a one-element array so that the loop below handles both shapes.
        if(historyObj instanceof JSONArray) {
            histories = (JSONArray) historyObj;
        } else {
            histories = new JSONArray();
            histories.put((JSONObject) historyObj);
        }

        if(histories != null) {
            String emptyString = "";
            String previousValue = "previous_value";
            String latestValue = "latest_value";
            List<String> arrLi = new ArrayList<>();
            // Date columns are looked up once for the purchaseRequest entity. Each history entry
            // is then compared against this list by both name and alias.
            List<ColumnDetails> dateColumns = AQBManager.getInstance().getDateColumns("purchaseRequest");
            for(int i=0;i < histories.length();i++) {
                JSONObject history = (JSONObject) histories.get(i);
                JSONArray allHistories = (JSONArray) history.get("history_details");

                for(int j=0;j < allHistories.length();j++) {
                    JSONObject historyDetails = (JSONObject) allHistories.get(j);
                    for(ColumnDetails columnObj : dateColumns) {
                        if(historyDetails.getString("column_name").equals(columnObj.name) || historyDetails.getString("column_name").equals(columnObj.alias)) {
                            // Date values are stored as epoch-millisecond strings. For example,
                            // "1700000000000" is parsed to a Long and formatted for the current
                            // user, with "-" as the fallback text. A value that does not parse is
                            // logged at INFO and kept as it was.
                            if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                                try{
                                    historyDetails.put(previousValue, ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(historyDetails.get(previousValue).toString()),"-"));
                                }catch(Exception e){
                                    logger.log(Level.INFO, e.getMessage());
                                }
                            }

                            if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                                try{
                                    historyDetails.put(latestValue, ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(historyDetails.get(latestValue).toString()),"-"));
                                }catch(Exception e){
                                    logger.log(Level.INFO, e.getMessage());
                                }
                            }
                        }
                    }

                    // The id-to-name blocks below each compare column_name independently, so an
                    // entry can be rewritten by more than one block. This only happens if the
                    // names overlap, and they do not. The SITEID values are cast directly to
                    // String, so they must arrive as strings.
                    if(historyDetails.getString("column_name").equals("SITEID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,ServiceDeskUtil.getInstance().getSiteName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,ServiceDeskUtil.getInstance().getSiteName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }

                    if(historyDetails.getString("column_name").equals("VENDORID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            // A new PurchaseRepository is created for every lookup. Each vendor,
                            // type, cost center, priority and status conversion therefore queries
                            // through its own repository instance.
                            historyDetails.put(previousValue,new PurchaseRepository().getVendorName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,new PurchaseRepository().getVendorName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }

                    // The requester, technician and approver columns all hold user ids and are
                    // resolved the same way, through ServiceDeskUtil.getUserName. Only the latest
                    // value is passed through XSSEncoder.encodeHTML before it is stored.
                    if(historyDetails.getString("column_name").equals("REQUESTEDBY") || historyDetails.getString("column_name").equals("TECHNICIANID") || historyDetails.getString("column_name").equals("APPROVERID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,ServiceDeskUtil.getInstance().getUserName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf((String) historyDetails.get(latestValue)))));
                        }
                    }

                    if(historyDetails.getString("column_name").equals("TYPEID")) {
                        if(historyDetails.has(previousValue) && historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,new PurchaseRepository().getPurchaseTypeName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,new PurchaseRepository().getPurchaseTypeName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }

                    if(historyDetails.getString("column_name").equals("APPROVAL_STATUS")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,ServiceDeskUtil.getInstance().getUserName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                    }

                    if(historyDetails.getString("column_name").equals("COSTCENTERID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,new PurchaseRepository().getCostCenterName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,new PurchaseRepository().getCostCenterName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }

                    if(historyDetails.getString("column_name").equals("PRIORITYID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,new PurchaseRepository().getPriorityName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,new PurchaseRepository().getPriorityName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }

                    if(historyDetails.getString("column_name").equals("STATUSID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,new PurchaseRepository().getPOStatusName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,new PurchaseRepository().getPOStatusName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }

                    // Level status ids belong to approval levels, not to the request itself. They
                    // are resolved with getPOApprovalStatusName instead of getPOStatusName.
                    if(historyDetails.getString("column_name").equals("LEVELSTATUSID")) {
                        if(historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL ) {
                            historyDetails.put(previousValue,new PurchaseRepository().getPOApprovalStatusName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if(historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL ) {
                            historyDetails.put(latestValue,new PurchaseRepository().getPOApprovalStatusName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-id wrapper around the array overload. It returns the first status name found, or null
     * when the request has no status row. An id that matches nothing gives null, not an exception.
     */
    public String getPurchaseRequestStatus(Long purchaseRequestId) throws Exception {
        String[] prStatus = getPurchaseRequestStatus(new Long[] { purchaseRequestId });
        if (prStatus != null) {
            return prStatus[0];
        }
        return null;
    }

    /**
     * Fetches only status_name for the given request ids and collects STATUSNAME from the
     * request_status table, in DataObject row order. The result is not aligned to the input order,
     * so callers must not pair result index i with input id i. It returns null when no row
     * matched.
     */
    public String[] getPurchaseRequestStatus(Long[] purchaseRequestId) throws Exception {
        ArrayList<String> purchaseRequestStatusNames = new ArrayList();
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"status_name"});
        queryObj.addCriteria(new Compare("request_id", purchaseRequestId, 8));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("request_status")) {
            Row rowObj = null;
            for (Iterator it = dObj.getRows("request_status"); it.hasNext();) {
                rowObj = (Row) it.next();
                purchaseRequestStatusNames.add((String) rowObj.get("STATUSNAME"));
            }
            return getStringArray(purchaseRequestStatusNames);
        }
        return null;
    }

    public JSONObject getPurchasePriorityDetails(Long priorityId) throws Exception {
        // The selected fields come from the configured display columns of the priority sub-entity.
        // When there are none, the method returns null without querying. Otherwise it returns the
        // priority's JSON with dates in the user's format.
        List<String> allColumns = AQBManager.getInstance().getAllDisplayColumns("purchaseRequest","priority");
        if(allColumns.size() > 0) {
            String[] columnList = new String[allColumns.size()];
            int i = 0;
            for(String columnName : allColumns) {
                // Copies the list into the array that addFields expects. getStringArray or
                // List.toArray would give the same result.
                columnList[i++] = columnName;                    
            }
            QueryGenerator queryObj = new QueryGenerator("purchaseRequest","priority");
            queryObj.addFields(columnList);
            queryObj.addCriteria(new Compare("priority_id", priorityId, 0));
            JSONObject jsonObj = null;
            DOManager doManager = new DOManager();
            doManager.usePersonalizedDateFormat(Boolean.TRUE);
            jsonObj = doManager.getJSONObject(queryObj);
            return jsonObj;
        }
        return null;
    }

    public JSONObject getPurchaseTypeDetails(Long purchaseTypeId) throws Exception {
        // Mirrors getPurchasePriorityDetails for the purchase_type sub-entity, filtering on
        // purchase_type_id. It also returns null when no display columns are configured.
        List<String> allColumns = AQBManager.getInstance().getAllDisplayColumns("purchaseRequest","purchase_type");
        if(allColumns.size() > 0) {
            String[] columnList = new String[allColumns.size()];
            int i = 0;
            for(String columnName : allColumns) {
                columnList[i++] = columnName;                    
            }
            QueryGenerator queryObj = new QueryGenerator("purchaseRequest","purchase_type");
            queryObj.addFields(columnList);
            queryObj.addCriteria(new Compare("purchase_type_id", purchaseTypeId, 0));
            JSONObject jsonObj = null;
            DOManager doManager = new DOManager();
            doManager.usePersonalizedDateFormat(Boolean.TRUE);
            jsonObj = doManager.getJSONObject(queryObj);
            return jsonObj;
        }
        return null;
    }


    /**
     * Defaults to no permissions, no display labels and the stored date format.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId) throws Exception {
        return getPurchaseRequestDetails(requestId, false, false, false);
    }

    /**
     * Adds the defaults of no one-to-one relationships, module "purchaserequests" and no
     * one-to-many relationship.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat) throws Exception {
        return getPurchaseRequestDetails(requestId, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, false, "purchaserequests", null );
    }

    public JSONObject getPurchaseRequestDetails(Long requestId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, String moduleName, String onetomanyRelationship) throws Exception {
        return getPurchaseRequestDetails(requestId, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, fetchOneToOneRelationship, "purchaserequests", onetomanyRelationship,false);
    }

    /**
     * Full detail fetch. For a logged-in user it first requires the purchase module to be enabled.
     * Under restricted access, the request's site must also be permitted for that user; a failure
     * raises ValidationException with CANNOT_VIEW_REQUEST. With nonLoggedUser set, both checks are
     * skipped and APIUtil is built in its non-logged mode. The result then gets custom field
     * values and translated comments.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, String moduleName, String onetomanyRelationship, boolean nonLoggedUser) throws Exception {
        if(!nonLoggedUser){
            if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_REQUEST);
            }
    
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                // The site id comes from a separate query on the request, so this path costs one
                // extra read before the main fetch.
                if(!new PurchaseRepository().isSitePermittedForUser(getPurchaseRequestSiteId(requestId))) {
                    throw new ValidationException(bnd.getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_REQUEST);
                }
            }
        }
        JSONObject jsonObj = new APIUtil(nonLoggedUser).getJSONObject(requestId,moduleName,onetomanyRelationship,fetchPermissions,fetchDisplayLabels,usePersonalizedDateFormat,fetchOneToOneRelationship,false);
        // addPRUDFInformationInJSON reads jsonObj.getJSONObject("purchaserequests") whenever alias
        // rows exist. This means APIUtil must return a non-null object with that key for this call
        // to succeed.
        this.addPRUDFInformationInJSON(jsonObj);
        if(jsonObj != null) {
            if(jsonObj.has("purchaserequests")) {
                // Comments are translated only when the purchaserequests object exists. Inside,
                // the translation also requires request_status to be present.
                translatePRCommentsForDetailsPage(jsonObj);
            }
            return jsonObj;
        }
        return null;
    }
    
    /**
     * Returns the ColumnAliases rows whose TABLENAME is PurchaseRequest_Fields. It reads from the
     * cache key PURCHASE_REQUEST_FIELDS_DO first and only queries on a miss. The fresh result is
     * then stored under the same key, with ColumnAliases registered as its table.
     */
    public DataObject getPRFieldsMetaDataDO() throws Exception {

		List<String> tableNames = new ArrayList<>();
		tableNames.add("ColumnAliases");
		DataObject dObject = (DataObject) CacheManager.getCacheRepository()
				.getFromCache("PURCHASE_REQUEST_FIELDS_DO", tableNames, true);
		if (dObject == null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
			query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseRequest_Fields", 0));
			dObject = this.getDataObject(query);
			// An empty result is cached too. A request with no custom fields does not re-query on
			// every call.
			CacheManager.getCacheRepository().addToCache("PURCHASE_REQUEST_FIELDS_DO", dObject, tableNames);
		}
		return dObject;
	}

	/**
	 * Copies custom field values of the purchase request into purchaserequests.udf_fields, keyed
	 * by lower-cased column name. When the input has display_labels, each alias is also added
	 * there under the lower-cased column name. Returns the same object it was given.
	 */
	public JSONObject addPRUDFInformationInJSON(JSONObject jsonObject) throws Exception
	{
		boolean isDisplayLabelsExist = jsonObject.has("display_labels");
		DOManager doManager = new DOManager();
		DataObject dObject = getPRFieldsMetaDataDO();
		doManager.usePersonalizedDateFormat(Boolean.TRUE);
		Iterator iterator = null;
		Row row = null;
		ArrayList<String> columnNamesList = new ArrayList<String>();
		// Collects every configured custom column first. With no aliases, columnNamesList stays
		// empty and the method returns without touching purchaserequests.
		if (dObject != null && dObject.containsTable("ColumnAliases")) {
			iterator = dObject.getRows("ColumnAliases");
			while (iterator.hasNext()) {
				row = (Row) iterator.next();
				String columnName = (String) row.get("COLUMNNAME");
				String displayName = (String) row.get("ALIASNAME");
				columnNamesList.add(columnName);
				if (isDisplayLabelsExist) {
					JSONObject displayLabelJsonObject = jsonObject.getJSONObject("display_labels");
					displayLabelJsonObject.put(columnName.toLowerCase(), displayName);
				}
			}
		}
		if (columnNamesList.size() > 0)
		{
			// Needs purchaserequests.request_id to be present. The PurchaseRequest_Fields row is
			// looked up by REQUESTID.
			JSONObject purchaseRequestJsonObject = jsonObject.getJSONObject("purchaserequests");
			JSONObject udfFieldJsonObject = new JSONObject();
			Long request_id = purchaseRequestJsonObject.getLong("request_id");
			SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest_Fields"));
			query.addSelectColumn(Column.getColumn("PurchaseRequest_Fields", "*"));
			query.setCriteria(new Criteria(Column.getColumn("PurchaseRequest_Fields", "REQUESTID"), request_id, 0));
			dObject = this.getDataObject(query);
			// If the request has no custom-field row, udf_fields is still written, as an empty
			// object.
			if (!dObject.isEmpty()) {
				Row prfieldRow = dObject.getFirstRow("PurchaseRequest_Fields");
				for (int i = 0; i < columnNamesList.size(); i++)
				{
					String valueString = null;
					String columnNameString = columnNamesList.get(i).toString();
					// Columns whose names start with UDF_DATE are formatted as dates through a
					// throwaway ColumnDetails of type "date" with personalized formatting. All
					// other columns are stored as their toString value, or as null when unset.
					if(columnNameString.startsWith("UDF_DATE"))
					{
						ColumnDetails columnObj = new ColumnDetails();
						columnObj.type = "date";
						udfFieldJsonObject.put(columnNamesList.get(i).toLowerCase(), (Object) doManager.formatData(null, columnObj, prfieldRow.get(columnNamesList.get(i))));
					}
					else
					{
						if (prfieldRow.get(columnNamesList.get(i)) != null) {
							valueString = prfieldRow.get(columnNamesList.get(i)).toString();
						}
						udfFieldJsonObject.put(columnNamesList.get(i).toLowerCase(), valueString);
					}
				}
			}
			purchaseRequestJsonObject.put("udf_fields", udfFieldJsonObject);
		}
		return jsonObject;
	}

    /**
     * Reads SITEID of one WorkOrder row by WORKORDERID. Returns null when the row does not exist;
     * a row with no site also gives null.
     */
    public Long getServiceRequestSiteId(Long serviceRequestId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestId, 0));
        DataObject dObject = getDataObject(query);
        if(dObject.containsTable("WorkOrder")) {
            return (Long) dObject.getFirstRow("WorkOrder").get("SITEID");
        }
        return null;
    }
    
    /**
     * Reads the site of a quote through the quotes entity. The site lives on the joined
     * purchase_request table alias, so SITEID is read from that table.
     */
    public Long getPurchaseQuoteSiteId(Long quoteId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("quotes");
        queryObj.addFields(new String[]{"site"});
        queryObj.addCriteria(new Compare("quote_id", quoteId, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("purchase_request")) {
            return (Long) dObj.getFirstRow("purchase_request").get("SITEID");
        }
        return null;
    }
    
    /**
     * Reads SITEID of one purchase request. Used by getPurchaseRequestDetails for the
     * restricted-access check, where a null result is passed to isSitePermittedForUser.
     */
    public Long getPurchaseRequestSiteId(Long requestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"site"});
        queryObj.addCriteria(new Compare("request_id", requestId, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("PurchaseRequest")) {
            return (Long) dObj.getFirstRow("PurchaseRequest").get("SITEID");
        }
        return null;
    }
    
    /**
     * Same query shape as getPurchaseRequestSiteId, selecting the vendor field. Returns null when
     * the request is unknown or has no vendor.
     */
    public Long getPurchaseRequestVendorId(Long requestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"vendor"});
        queryObj.addCriteria(new Compare("request_id", requestId, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("PurchaseRequest")) {
            return (Long) dObj.getFirstRow("PurchaseRequest").get("VENDORID");
        }
        return null;
    }

    /**
     * The creator's mail comes from the ownerContactDetails table joined by the creater_mail
     * field. Returns null when that table is absent from the result.
     */
    public String getPROwnerMailID(Long requestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"creater_mail"});
        queryObj.addCriteria(new Compare("request_id", requestId, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("ownerContactDetails")) {
            return (String) dObj.getFirstRow("ownerContactDetails").get("EMAILID");
        }
        return null;
    }

    /**
     * Reads POCUSTOMID for one purchase order id, or null when the order is not found.
     */
    public String getPOCustomID(Long purchaseOrderId) throws Exception {
        SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
        queryObj.setCriteria( new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
        DataObject dObj = getDataObject(queryObj);
        if(dObj.containsTable("PurchaseOrder")) {
            return (String) dObj.getFirstRow("PurchaseOrder").get("POCUSTOMID");
        }
        return null;
    }

    /**
     * Resets the approval levels of a purchase request so that approval starts over. Each
     * LevelInfo row linked through PRLevelInfo is updated by its own LEVELINFOID. All matching
     * PurchaseApprovalDetails rows then have their approval status, date and description cleared.
     * The purchaseOrderId argument is not read.
     */
    public void resetMultiLevelDetails(Long purchaseOrderId,Long purchaseRequestId) throws Exception {
        String tableName = null;
        String columnName = null;
        Long idValue = null;
        if(purchaseRequestId != null) {
            tableName = "PRLevelInfo";
            columnName = "REQUESTID";
            idValue = purchaseRequestId;
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), idValue, 0));
        String[] levelInfoId = { "LEVELINFOID" };
        // The join brings in the LevelInfo rows, and only LevelInfo columns are selected. The loop
        // below therefore iterates over LevelInfo.
        Join levelInfo = new Join(tableName, "LevelInfo", levelInfoId, levelInfoId, 1);
        sql.addJoin(levelInfo);
        sql.addSelectColumn(Column.getColumn("LevelInfo", "*"));
        DataObject dObject = this.getDataObject(sql);
        Criteria cri = null;
        UpdateQuery uquery = null;
        Long poLevelInfoId = null;
        if(dObject.containsTable("LevelInfo")) {
            for(Iterator it=dObject.getRows("LevelInfo");it.hasNext();) {
                Row row = (Row) it.next();
                poLevelInfoId = (Long) row.get("LEVELINFOID");
                uquery = new UpdateQueryImpl("LevelInfo");
                cri = new Criteria(Column.getColumn("LevelInfo", "LEVELINFOID"), poLevelInfoId, 0);
                uquery.setCriteria(cri);
                // Level 1 becomes "In Process" and gets LASTNOTIFYDATE set to now, so it is the
                // active level again. Every higher level goes back to "Yet to be notified" with no
                // notify date. For example, levels 1, 2 and 3 end up as In Process, Yet to be
                // notified, Yet to be notified.
                if(((Long) row.get("APPROVALLEVEL")).longValue() == 1) {
                    uquery.setUpdateColumn("LASTNOTIFYDATE", System.currentTimeMillis());
                    uquery.setUpdateColumn("LEVELSTATUSID", new PurchaseRepository().getLevelStatusId("In Process")); 
                } else {
                    uquery.setUpdateColumn("LASTNOTIFYDATE", null);
                    uquery.setUpdateColumn("LEVELSTATUSID", new PurchaseRepository().getLevelStatusId("Yet to be notified")); 
                }
                // Each level is written with its own update query. Rows updated before a failure
                // stay updated, because no transaction is opened here.
                this.update(uquery); 
                
                uquery = new UpdateQueryImpl("PurchaseApprovalDetails");
                Criteria cri1 = new Criteria(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"), poLevelInfoId, 0);
                uquery.setCriteria(cri1);
                uquery.setUpdateColumn("APPROVAL_STATUS", null); 
                uquery.setUpdateColumn("APPROVAL_DATE", null);
                uquery.setUpdateColumn("DESCRIPTION", null); 
                this.update(uquery);
            }
        }
    }

    /**
     * Fills defaults on a DataObject that is about to be saved and returns the same object. It
     * sets level statuses, quote creator and status, quote totals, the purchase request's status
     * and comment, and approval reminder rows. Each block runs only if its table is present, so
     * one object can carry any mix of these.
     */
    public DataObject updateDefaultInputs(DataObject dObj, boolean isAddOperation) throws Exception {
        if(dObj.containsTable("LevelInfo")) {
            Long defaultStatusId = new PurchaseRepository().getLevelStatusId("Yet to be notified");
            Long inProcessStatusId = new PurchaseRepository().getLevelStatusId("In Process");
            Row rowObj = null;
            for(Iterator it = dObj.getRows("LevelInfo"); it.hasNext();) {
                rowObj = (Row) it.next();
                // Only levels without a status are set, so statuses supplied by the caller are
                // kept. Level 1 starts "In Process" and the rest start "Yet to be notified". Both
                // ids are looked up once before the loop.
                if(rowObj.get("LEVELSTATUSID") == null) {
                    if(((Long) rowObj.get("APPROVALLEVEL")).longValue() == 1) {
                        rowObj.set("LEVELSTATUSID", inProcessStatusId );
                    } else {
                        rowObj.set("LEVELSTATUSID", defaultStatusId );
                    }
                    dObj.updateRow(rowObj);
                }
            }
        }

        if(dObj.containsTable("PurchaseQuotes")) {
            Row rowObj = dObj.getFirstRow("PurchaseQuotes");
            // Creator and creation time are stamped only on add. The quote status is recomputed on
            // every call from QUOTEVALIDITY, an epoch time in milliseconds.
            if(isAddOperation) {
                rowObj.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
                rowObj.set("CREATEDDATE", Long.valueOf(System.currentTimeMillis()));
            }
            String statusName = "Active";
            Long quoteValidity = (Long) rowObj.get("QUOTEVALIDITY");
            // A validity that is positive and already in the past marks the quote "Expired". Null
            // or zero counts as no expiry. For example, a validity from one day ago gives Expired,
            // and a validity of 0 gives Active.
            if(quoteValidity != null && quoteValidity > 0 && quoteValidity < System.currentTimeMillis()) {
                statusName = "Expired";
            }
            rowObj.set("STATUSID", new PurchaseRepository().getQuoteStatusID(statusName));
            dObj.updateRow(rowObj);
        }
        
        // Quote totals are rebuilt from the product rows, read from QuoteProductDetails if present
        // and otherwise from products. TAXAMOUNT is the starting value, so it must be set. Each
        // product's DISCOUNT, PRICE and QUANTITY must also be non-null, or unboxing fails.
        if(dObj.containsTable("PurchaseQuotes") && (dObj.containsTable("QuoteProductDetails") || dObj.containsTable("products"))) {
            Row quoteRow = dObj.getFirstRow("PurchaseQuotes");
            String productTable = dObj.containsTable("QuoteProductDetails") ? "QuoteProductDetails" : "products";
            Row rowObj = null;
            Double totalDiscount = 0D;
            Double totalCost = (Double) quoteRow.get("TAXAMOUNT");
            for(Iterator it = dObj.getRows(productTable); it.hasNext();) {
                rowObj = (Row) it.next();
                totalDiscount = totalDiscount + (Double)rowObj.get("DISCOUNT");
                totalCost = totalCost + (Double)rowObj.get("PRICE") * ((Integer)rowObj.get("QUANTITY")).intValue();
            }
            // Worked example: tax 10.0, products of price 100 × 2 with discount 5, and price 50 ×
            // 1 with discount 0. The running cost is 10 + 200 + 50 = 260, and TOTALCOST is 260 − 5
            // = 255, with DISCOUNT set to 5.
            totalCost = totalCost - totalDiscount;
            quoteRow.set("DISCOUNT", totalDiscount);
            quoteRow.set("TOTALCOST", totalCost);
            dObj.updateRow(quoteRow);
        }

        if(dObj.containsTable("PurchaseRequest") && isAddOperation) {
            Row rowObj = dObj.getFirstRow("PurchaseRequest");
            rowObj.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
            rowObj.set("CREATEDDATE", Long.valueOf(System.currentTimeMillis()));
            // A new request that arrives with approval levels starts as "Pending Approval" with
            // comment "<now millis>:::…pendingapproval.case4". One without levels starts as
            // "Open", with the creator's user id as the first comment parameter.
            // getTranslatedPRComment later splits these on ":::" and formats the first part as a
            // date or a user name.
            if(dObj.containsTable("LevelInfo") || dObj.containsTable("level_details")) {
                rowObj.set("COMMENTS", Long.valueOf(System.currentTimeMillis())+":::ae.purchase.listview.tooltip.pendingapproval.case4");
                rowObj.set("STATUSID", new PurchaseRepository().getStatusID("Pending Approval")); 
            } else {
                rowObj.set("COMMENTS", ServiceDeskUtil.getInstance().getUserId()+":::ae.purchase.listview.tooltip.open.case1");
                rowObj.set("STATUSID", new PurchaseRepository().getStatusID("Open"));
            } 
            dObj.updateRow(rowObj);
        } else if(dObj.containsTable("PurchaseRequest") && !isAddOperation) {
            Row rowObj = dObj.getFirstRow("PurchaseRequest");
            Long currentStatusId = (Long) rowObj.get("STATUSID");
            // On edit, the pending save operations are inspected. A delete of a LevelInfo row can
            // move the request back to Open, as described by the inline codes below. An insert of
            // a LevelInfo row while the request is Open moves it to Pending Approval with a fresh
            // pendingapproval.case4 comment.
            for(ActionInfo action : dObj.getOperations()) {
                // 3: delete, 1: insert
                if(action.getOperation() == 3 && action.getValue().getOriginalTableName().equals("LevelInfo") && dObj.size("level_details") < 0) {
                    rowObj.set("STATUSID", new PurchaseRepository().getStatusID("Open"));
                    rowObj.set("COMMENTS", ServiceDeskUtil.getInstance().getUserId()+":::ae.purchase.listview.tooltip.open.case1");
                    dObj.updateRow(rowObj);
                } else if(action.getOperation() == 1 && action.getValue().getOriginalTableName().equals("LevelInfo") && currentStatusId.equals(new PurchaseRepository().getStatusID("Open"))) {
                    rowObj.set("COMMENTS", Long.valueOf(System.currentTimeMillis())+":::ae.purchase.listview.tooltip.pendingapproval.case4");
                    rowObj.set("STATUSID", new PurchaseRepository().getStatusID("Pending Approval")); 
                    dObj.updateRow(rowObj);
                }
            }
        }

        // Reminder rows are added only on add, in a service-desk build, with approval reminders
        // switched on. All of them share a single reminder time computed from now.
        if(dObj.containsTable("PurchaseApprovalDetails") && isAddOperation && ServiceDeskUtil.getInstance().isServiceDeskBuild() && AEApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
            Row rowObj = null;
            Long inProcessStatusId = new PurchaseRepository().getLevelStatusId("In Process");
            Criteria c = new Criteria(Column.getColumn("LevelInfo", "LEVELSTATUSID"), inProcessStatusId, 0);
            Join j = new Join("PurchaseApprovalDetails", "LevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, 1);
            Long apprRemindTime = AEApprovalReminderUtil.getInstance().getApprovalRemindTime(System.currentTimeMillis());
            // The criteria and join filter the rows already held in dObj. Only approvals whose
            // level is "In Process" get a POApprovalReminder row, which takes the approval id and
            // the current helpdesk from MDHThreadLocal.
            for(Iterator it = dObj.getRows("PurchaseApprovalDetails", c, j); it.hasNext();) {
                rowObj = (Row) it.next();
                Row apprRemindRow = new Row("POApprovalReminder");
                apprRemindRow.set("POAPPROVALID", rowObj.get("APPROVALID"));
                apprRemindRow.set("APPR_REMIND_TIME", apprRemindTime);
                apprRemindRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                dObj.addRow(apprRemindRow);
            }
        }
        return dObj;
    }


    /**
     * Among the given requests, selects those whose vendor field is null. The caller receives the
     * raw DataObject and checks its tables itself.
     */
    public DataObject getProductsWithoutVendor(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] { "request_id" });
        Compare criteria = new Compare("request_id", requestIds, 8);
        criteria = criteria.and("vendor", null, 0);
        queryObj.addCriteria(criteria);
        return new DOManager().getDataObject(queryObj);
    }

    /**
     * Among the given requests, selects requested items whose category is null, returning their
     * item ids and names.
     */
    public DataObject getUnknownProducts(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] { "item_request_id","item_name" });
        Compare criteria = new Compare("request_id", requestIds, 8);
        criteria = criteria.and("category", null, 0);
        queryObj.addCriteria(criteria);
        return new DOManager().getDataObject(queryObj);
    }

    /**
     * Filters the given component type ids down to those whose ResourceType.TYPE is "Software",
     * joined on RESOURCETYPEID. Returns null, not an empty list, when none match, so callers must
     * check for null as isSoftwareType does.
     */
    public List<Long> getSoftwareTypeIds(List<Long> productTypeIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeIds.toArray(), 8);
        criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Software", 0);
        query.setCriteria(criteria);
        
        String [] typeId = new String [] {"RESOURCETYPEID"};
        Join resourceType = new Join("ComponentType", "ResourceType", typeId, typeId, 1);
        query.addJoin(resourceType);

        query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        DataObject dObject = getDataObject(query);
        List<Long> softwareTypeIds = null;
        if(dObject.containsTable("ComponentType")) {
            Row rowObj = null;
            softwareTypeIds = new ArrayList(dObject.size("ComponentType"));
            for(Iterator it = dObject.getRows("ComponentType"); it.hasNext();) {
                rowObj = (Row) it.next();
                softwareTypeIds.add((Long) rowObj.get("COMPONENTTYPEID"));
            }
        }
        return softwareTypeIds;
    }

    /**
     * Copies the list into a String array of the same length and order. An empty list gives a
     * zero-length array.
     */
    private String[] getStringArray(List<String> arrayList) throws Exception {
        int index = 0;
        String[] array = new String[arrayList.size()];
        for(String arrayValue : arrayList) {
            array[index++] = arrayValue;
        }
        return array;
    }

    /**
     * Starts from a copy of the input and removes every name that matches, ignoring case, a
     * Managed SoftwareList row in the full software list from CommonAssetUtil. For example,
     * ["Foo","Bar"] with a managed "foo" row returns ["Bar"]. The input list is not modified.
     */
    public List<String> getSoftwareNotInRepository(List<String> softwareNames) throws Exception {
        List<String> softwareNotInRepository = new ArrayList();
        softwareNotInRepository.addAll(softwareNames);
        DataObject dObject = CommonAssetUtil.getInstance().getAllSoftware();
        if(dObject.containsTable("SoftwareList")) {
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), getStringArray(softwareNames), 8, false);
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"), 0);
            String itemName = null;
            // The criteria filter rows of the already loaded software list. The inner loop then
            // removes each input entry equal, ignoring case, to the row's name, so duplicate input
            // names are all removed.
            for(Iterator it = dObject.getRows("SoftwareList", criteria); it.hasNext();) {
                itemName = (String) ((Row) it.next()).get("SOFTWARENAME");
                for(String softwareName : softwareNames) {
                    if(softwareName.equalsIgnoreCase(itemName)) {
                        softwareNotInRepository.remove(softwareName);
                    }
                }
            }
        }
        return softwareNotInRepository;
    }

    /**
     * Maps component names to ids for the given names, keeping row order. If two rows share a
     * name, the later id wins. Returns an empty map when nothing matches.
     */
    public Map<String, Long> getProductIds(List<String> productNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), productNames.toArray(), 8, false));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        DataObject dObject = getDataObject(query);
        Map<String, Long> products = new LinkedHashMap();
        if(dObject.containsTable("ComponentDefinition")) {
            Row rowObj = null;
            for(Iterator it = dObject.getRows("ComponentDefinition"); it.hasNext();) {
                rowObj = (Row) it.next();
                products.put((String) rowObj.get("COMPONENTNAME"), (Long) rowObj.get("COMPONENTID"));
            }
        }
        return products;
    }

    /**
     * Same lookup against SoftwareList. Unlike getProductIds, it returns null rather than an empty
     * map when nothing matches.
     */
    public Map<String, Long> getSoftwareIds(List<String> softwareNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareNames.toArray(), 8, false));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        DataObject dObject = getDataObject(query);
        Map<String, Long> products = null;
        if(dObject.containsTable("SoftwareList")) {
            products = new LinkedHashMap(dObject.size("SoftwareList"));
            Row rowObj = null;
            for(Iterator it = dObject.getRows("SoftwareList"); it.hasNext();) {
                rowObj = (Row) it.next();
                products.put((String) rowObj.get("SOFTWARENAME"), (Long) rowObj.get("SOFTWAREID"));
            }
        }
        return products;
    }

    /**
     * Wraps one type id in a list and reports whether getSoftwareTypeIds kept it. A null or empty
     * result gives false.
     */
    public Boolean isSoftwareType(Long productTypeId) throws Exception {
        List typeIds = new ArrayList(1);
        typeIds.add(productTypeId);
        List softwareTypeIds = getSoftwareTypeIds(typeIds);
        if(softwareTypeIds != null && softwareTypeIds.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the quote's purchase order id and returns true only when the quote row exists and
     * PURCHASEORDERID is set. Any exception is printed and reported as false.
     */
    public boolean isPOAlreadyCreatedForQuote(Long quoteId) {
        try{
            QueryGenerator queryObj = new QueryGenerator("quotes");
            queryObj.addFields(new String[] {"purchase_order_id"});
            Compare compareObj = new Compare("quote_id", quoteId, 0);
            queryObj.addCriteria(compareObj);
            DataObject dObj = new DOManager().getDataObject(queryObj);
            if(!dObj.containsTable("PurchaseQuotes")) {
                return false;
            }
            return dObj.getFirstRow("PurchaseQuotes").get("PURCHASEORDERID") != null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the request's purchase_order_id field brings back any PurchaseOrder row.
     * Query errors are printed and treated as false, so a failed lookup looks like "no PO yet" to
     * callers such as validatePRApproval.
     */
    public boolean isPOAlreadyCreated(Long requestId) {
        try{
            QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
            queryObj.addFields(new String[] {"purchase_order_id"});
            Compare compareObj = new Compare("request_id", requestId, 0);
            queryObj.addCriteria(compareObj);
            DataObject dObj = new DOManager().getDataObject(queryObj);
            if(!dObj.containsTable("PurchaseOrder")) {
                return false;
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies only to a request that has no purchase order. The vendor check runs first, and item
     * names are checked only if that finds nothing. The return value is true when either the
     * request's vendor or any of its requested item names groups with other open or approved
     * requests.
     */
    public boolean hasSimilarRequests(Long requestId) throws Exception {
        Boolean hasSimilarRequests = Boolean.FALSE;
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"vendor", "item_name"});
        Compare compareObj = new Compare("request_id", requestId, 0);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        queryObj.addCriteria(compareObj);
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("PurchaseRequest")) {
            Long vendorId = (Long) dObj.getFirstRow("PurchaseRequest").get("VENDORID");
            if(vendorId != null && this.getRequestsRaisedForSameVendor(vendorId) > 0) {
                hasSimilarRequests = Boolean.TRUE;
            }
            String requestedItems = "requested_items";
            if (!hasSimilarRequests.booleanValue() && dObj.containsTable(requestedItems)) {
                // The array is sized from the requested_items row count and filled in row order.
                // That count must match the iterator, or the index would overrun.
                String[] itemNames = new String[dObj.size(requestedItems)];
                int index = 0;
                for(Iterator it = dObj.getRows(requestedItems); it.hasNext();) {
                    itemNames[index++] = (String) ((Row) it.next()).get("ITEMNAME");
                }
                if(getRequestsRaisedForSameItem(itemNames) > 0) {
                    hasSimilarRequests = Boolean.TRUE;
                }
            }
        }
        return hasSimilarRequests;
    }

    /**
     * Adds the number of vendor groups to the number of item-name groups found among open or
     * approved requests without a PO. A request counted under both its vendor and its item adds to
     * both terms.
     */
    public Integer getSimilarRequests() throws Exception {
        int raisedForSameVendor = getRequestsRaisedForSameVendor();
        int raisedForSameItem = getRequestsRaisedForSameItem();
        return raisedForSameVendor + raisedForSameItem;
    }

    /**
     * Defaults to all vendors, grouped by vendor name.
     */
    public JSONObject getRequestsRaisedForVendor() throws Exception {
        return getRequestsRaisedForVendor(null, true);
    }

    /**
     * Lists open or approved requests without a PO, either for one vendor or, when vendorId is
     * null, across vendors under the vendor_name criterion. Under restricted access, only sites of
     * the current user are included. With isGroupBy, results are grouped by vendor_name, and the
     * group criterion counts REQUESTID against 1.
     */
    public JSONObject getRequestsRaisedForVendor(Long vendorId, boolean isGroupBy) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"},8);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        if(vendorId != null) {
            compareObj = compareObj.and("vendor", vendorId, 0);
        } else {
            compareObj = compareObj.and("vendor_name", null, 1);
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
        }
        queryObj.addCriteria(compareObj);
        if(isGroupBy) {
            queryObj.addFields(new String[] { "vendor_id", "vendor_name" });
            queryObj.addGroupFields(new String[] {"vendor_name"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1L), 5));
        } else {
            queryObj.addFields(new String[] { "request_id", "vendor_id", "item_name", "vendor_name" });
        }
        return new DOManager().getJSONObject(queryObj);
    }

    /**
     * Grouped view of open or approved, un-ordered requests by vendor_name, with the same site
     * restriction and REQUESTID count criterion as getRequestsRaisedForVendor with grouping.
     */
    public JSONObject getSimilarRequestVendors() throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] { "vendor_id", "vendor_name", "item_name" });
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, 8);
        compareObj = compareObj.and("vendor_name", null, 1);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
        }
        queryObj.addCriteria(compareObj);
        queryObj.addGroupFields(new String[] {"vendor_name"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1L), 5));
        return new DOManager().getJSONObject(queryObj);
    }

    /**
     * Counts vendor groups across all vendors.
     */
    private int getRequestsRaisedForSameVendor() throws Exception {
        return getRequestsRaisedForSameVendor(null);
    }

    /**
     * Returns the number of vendor groups passing the REQUESTID count criterion, not the number of
     * requests. With a vendor id it is therefore normally 0 or 1.
     */
    private int getRequestsRaisedForSameVendor(Long vendorId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id"});
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, 8);
        compareObj = compareObj.and("vendor", null, 1);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        if(vendorId != null) {
            compareObj = compareObj.and("vendor", vendorId, 0);
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
        }
        queryObj.addCriteria(compareObj);
        queryObj.addGroupFields(new String[] {"vendor"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1L), 5));
        int count = new DOManager().getDataObject(queryObj).size("PurchaseRequest");
        // Clamps a negative size to zero, so callers such as hasSimilarRequests can compare the
        // result with "> 0" directly.
        return count < 0 ? 0 : count;
    }

    /**
     * Groups open or approved requests without a PO by item_name, with the same REQUESTID count
     * criterion and site restriction as the vendor queries.
     */
    public JSONObject getSimilarRequestItems() throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id", "item_name"});
        Compare compareObj = new Compare("status_name", new String[] {"Open","Approved"}, 8);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
        }
        queryObj.addCriteria(compareObj);
        queryObj.addGroupFields(new String[] {"item_name"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1L), 5));
        JSONObject jsonObj = new DOManager().getJSONObject(queryObj);
        return jsonObj;
    }

    /**
     * Defaults to all item names, grouped.
     */
    public JSONObject getRequestsRaisedForItems() throws Exception {
        return getRequestsRaisedForItems(null, true);
    }

    /**
     * Works in two steps. First it collects the ids of open or approved requests without a PO,
     * restricted by site and optionally by item names. Then it queries those ids again in the
     * shape the caller wants: grouped by item_name, or listed with vendor_name. Returns an empty
     * JSONObject when the first step finds nothing.
     */
    public JSONObject getRequestsRaisedForItems(String[] itemNames, boolean isGroupBy) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id"});
        Compare compareObj = new Compare("status_name", new String[] {"Open","Approved"}, 8);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
        }
        if(itemNames != null) {
            compareObj = compareObj.and("item_name", itemNames, 8, Boolean.valueOf(false));
        }
        queryObj.addCriteria(compareObj);
        DataObject dObject = new DOManager().getDataObject(queryObj);
        if(dObject.containsTable("PurchaseRequest")) {
            List requestIds = new ArrayList(dObject.size("PurchaseRequest"));
            for(Iterator it = dObject.getRows("PurchaseRequest"); it.hasNext();) {
                requestIds.add((Long) ((Row) it.next()).get("REQUESTID"));
            }
            queryObj = new QueryGenerator("purchaseRequest");
            if(isGroupBy) {
                queryObj.addFields(new String[] {"request_id", "item_name"});
                queryObj.addGroupFields(new String[] {"item_name"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1L), 5));
            } else {
                queryObj.addFields(new String[] {"request_id", "item_name", "vendor_name"});
            }
            queryObj.addCriteria(new Compare("request_id", requestIds.toArray(), 8));
            return new DOManager().getJSONObject(queryObj);
        }
        return new JSONObject();
    }

    /**
     * Counts item groups across all items.
     */
    public int getRequestsRaisedForSameItem() throws Exception {
        return getRequestsRaisedForSameItem((String[]) null);
    }
    
    /**
     * Same count as the vendor version, grouped by item_name. The optional names filter uses a
     * three-argument comparison, while getRequestsRaisedForItems passes an extra false flag for
     * the same filter.
     */
    public int getRequestsRaisedForSameItem(String[] itemNames) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id", "product"});
        Compare compareObj = new Compare("status_name", new String[] {"Open","Approved"}, 8);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        if(itemNames != null) {
            compareObj = compareObj.and("item_name", itemNames, 8);
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
        }
        queryObj.addCriteria(compareObj);
        queryObj.addGroupFields(new String[] {"item_name"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1L), 5));
        int count = new DOManager().getDataObject(queryObj).size("PurchaseRequest");
        return count < 0 ? 0 : count;
    }

    /**
     * Returns the VENDORID of each row found for the given requests, in row order. A request
     * without a vendor can add a null entry, and the list is empty when none match.
     */
    public List getVendorList(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"vendor"});
        Compare compareObj = new Compare("request_id", requestIds, 8);
        queryObj.addCriteria(compareObj);
        DataObject dObject = new DOManager().getDataObject(queryObj);
        List vendors = new ArrayList();
        if(dObject.containsTable("PurchaseRequest")) {
            for(Iterator it = dObject.getRows("PurchaseRequest"); it.hasNext();) {
                vendors.add(((Row) it.next()).get("VENDORID"));
            }
        }
        return vendors;
    }

    /**
     * True only if the number of rows returned equals the number of ids passed, under the
     * criterion on the Closed, Canceled and Rejected status ids. An input array with a repeated id
     * therefore gives false, because it can return at most one row per request.
     */
    public boolean canAssociatePRToSR(Long[] requestIds) throws Exception {
        PurchaseRepository repository = new PurchaseRepository();
        QueryGenerator query = new QueryGenerator("purchaseRequest");
        query.addFields(new String[]{"request_id"});
        Compare compareObj =new Compare("request_id", requestIds, 8);
        compareObj = compareObj.and("status_id", new Long[]{repository.getStatusID("Closed"), repository.getStatusID("Canceled"),repository.getStatusID("Rejected")}, 9);
        query.addCriteria(compareObj);
        DataObject dObject = getDataObject(query.getSelectQuery());
        if(dObject.containsTable("PurchaseRequest")) {
            return dObject.size("PurchaseRequest") == requestIds.length;
        }
        return false;
    }

    /**
     * True only when every given work order is returned. A work order is returned when its
     * IS_CATALOG_TEMPLATE flag is true, its status is pending, it has no WORKORDERDELETEHISTORY
     * row, and its approval status is Approved or missing. As with canAssociatePRToSR, repeated
     * ids make the counts differ.
     */
    public boolean canAssociateSRToPR(Long[] serviceRequestIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        String[] workOrderId = new String[] {"WORKORDERID"};
        Join workorderStates = new Join("WorkOrder", "WorkOrderStates", workOrderId, workOrderId, 1);
        query.addJoin(workorderStates);
        String[] statusId = new String[] {"STATUSID"};
        Join statusDefinition = new Join("WorkOrderStates", "StatusDefinition", statusId, statusId, 1);
        query.addJoin(statusDefinition);
        String[] appStatusId = new String[] {"APPR_STATUSID"};
        // The ApprovalStatusDefinition join maps WorkOrderStates.APPR_STATUSID to the definition's
        // STATUSID, which is why the two column arrays differ.
        Join appStatusDefinition = new Join("WorkOrderStates", "ApprovalStatusDefinition", appStatusId, statusId, 1);
        query.addJoin(appStatusDefinition);
        Join trash = new Join("WorkOrder", "WORKORDERDELETEHISTORY", workOrderId, workOrderId, 1);
        query.addJoin(trash);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, 8);
        criteria = criteria.and(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), (Object) Boolean.TRUE, 0);
        Criteria additionalCri = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
        additionalCri = additionalCri.and(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), null, 0);
        Criteria approvalCri = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), "Approved", 0);
        approvalCri = approvalCri.or(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), null, 0);
        additionalCri = additionalCri.and(approvalCri);
        criteria = criteria.and(additionalCri);
        query.setCriteria(criteria);
        DataObject dObject = getDataObject(query);
        if(dObject.containsTable("WorkOrder")) {
            return dObject.size("WorkOrder") == serviceRequestIds.length;
        }
        return false;
    }

    /**
     * Returns false as soon as any given request matches the status_name criterion on Open and
     * Approved combined with no purchase order, and true when none match. An empty id array also
     * gives true.
     */
    public boolean canCreatePO(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[]{"request_id"});
        Compare compareObj =new Compare("request_id", requestIds, 8);
        compareObj = compareObj.and("status_name", new String[]{"Open", "Approved"}, 9);
        compareObj = compareObj.and("purchase_order_id", null, 0);
        queryObj.addCriteria(compareObj);
        DataObject dObject = getDataObject(queryObj.getSelectQuery());
        if(dObject.containsTable("PurchaseRequest")) {
            return false;
        }
        return true;
    }

    /**
     * Returns the PRPOAssociation rows for the given request ids, leaving it to the caller to read
     * the order ids.
     */
    public DataObject getAssociatedPO(Long[] requestIds) throws Exception {
        return getDataObject("PRPOAssociation", new Criteria(Column.getColumn("PRPOAssociation","REQUESTID"), requestIds, 8));
    }
    
    /**
     * Reads the escalation id from the "PROpenNotification" configuration and returns the USERID
     * of every EscalateToN row under it. Any exception is printed and the list built so far is
     * returned, which may be empty.
     */
    public List getNewPRNotificationTechnicianIds() throws Exception {
        List techniciansList = new ArrayList();
        try{
            DataObject dObject = NotificationFactory.getInstance().getNotificationDetails("PROpenNotification");
            if(dObject.containsTable("NotificationContent")) {
                Long escalateId = (Long)dObject.getFirstRow("NotificationContent").get("ESCALATETOID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("EscalateToN"));
                query.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
                query.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
                query.setCriteria(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateId, 0));
                DataObject notifyDO = getDataObject(query);
                if(notifyDO.containsTable("EscalateToN")) {
                    for(Iterator it = notifyDO.getRows("EscalateToN"); it.hasNext();) {
                        techniciansList.add(((Row) it.next()).get("USERID"));    
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return techniciansList;
    }

    /**
     * Requires the ViewPurchaseOrder role, then fetches the list view and translates comments.
     * Every exception is caught, the privilege failure included; it is printed, logged at WARNING
     * and returned as null, so callers see null rather than an error.
     */
    public JSONObject getPurchaseOrderList(JSONObject listViewInput) throws Exception {
        try {
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.NO_OPERATION_ALLOWED);
            }
            JSONObject jsonObj = new APIUtil().getListViewData(listViewInput,"purchaseorders",null,null);
            if(jsonObj.has("purchaseorders")) {
                translatePOComments(jsonObj);
            }
            return jsonObj;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Error ignored : " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts either list-view JSON (key purchaseorders, comment field "comments") or detail JSON
     * (key purchase_orders, field "po_comments"). The orders are also exposed under
     * "purchaseOrder" as an array. Each comment is split on ":::" and, depending on its last part,
     * becomes canceledDetails, rejectedDetails or translated text.
     */
    public void translatePOComments(JSONObject jsonObj) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONArray purchaseOrders = null;
        int size = 0;
        Object tempObj = null;
        String commentText = null;
        if(jsonObj.has("purchaseorders")) {
            tempObj = jsonObj.get("purchaseorders");
            commentText = "comments";
        } else if(jsonObj.has("purchase_orders")) {
            tempObj = jsonObj.get("purchase_orders");
            commentText = "po_comments";
        }
        if(tempObj != null) {
            if(tempObj instanceof JSONObject) {
                purchaseOrders = new JSONArray();
                purchaseOrders.put(tempObj);
                jsonObj.put("purchaseOrder", purchaseOrders);
                size = purchaseOrders.length();
            } else if(tempObj instanceof JSONArray) {
                purchaseOrders = (JSONArray) tempObj;
                jsonObj.put("purchaseOrder", purchaseOrders);
                size = purchaseOrders.length();
            }
            if(size > 0) {
                String canceledDetails = "canceledDetails";
                String rejectedDetails = "rejectedDetails";
                String colon = ":::";
                JSONObject purchaseOrder = null;
                String[] comments = null;
                for(int i=0;i<size;i++) {
                    purchaseOrder = (JSONObject) purchaseOrders.get(i);
                    // Null and empty comments are skipped. An order that has no comment key at all
                    // makes the method return right away, so later orders are left untranslated.
                    if(purchaseOrder.has(commentText) && purchaseOrder.get(commentText) != JSONObject.NULL && !"".equals(purchaseOrder.get(commentText))) {
                        comments = ((String) purchaseOrder.get(commentText)).split(colon);
                        // Canceled and rejected comments are turned into structured maps and the
                        // comment itself is set to NULL. For example,
                        // "5:::1700000000000:::reason:::…canceled.state" yields canceledBy id 5,
                        // canceledOn with the formatted date, and the reason text.
                        if(comments[comments.length-1].endsWith("canceled.state")) {
                            purchaseOrder.put(canceledDetails, getCanceledDetails(comments));
                            purchaseOrder.put(commentText, JSONObject.NULL);
                        } else if(comments[comments.length-1].endsWith("rejected.state")) {
                            purchaseOrder.put(rejectedDetails, getRejectedDetails(comments));
                            purchaseOrder.put(commentText, JSONObject.NULL);
                        } else{
                            purchaseOrder.put(commentText, getTranslatedComment(comments,bnd));
                        }
                    } else if(!purchaseOrder.has(commentText)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The last part of the comment is the resource key and the parts before it are message
     * parameters. Depending on the key's suffix, some parameters are first turned from user ids
     * into names or from epoch millis into dates. A single-part comment is looked up with no
     * parameters, and an unknown suffix returns the key itself. Any failure is logged and gives
     * null.
     */
    private String getTranslatedComment(String[] comments,SDResourceBundle bnd) throws Exception {
        try{
            int totalParameter = comments.length;
            String message = comments[totalParameter-1]; // fetching the message resource key
            if(totalParameter == 1) {
                return bnd.getString(comments[0]);
            }
            if(message.endsWith("open.state") || message.endsWith("open.state.moredays.case1") || message.endsWith("open.state.moredays.case2")) {
                // For open states, parameter 0 holds a user id. The array is changed in place and
                // then passed whole to the bundle, key included.
                comments[0] = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0]));
                message = bnd.getString(message,comments);
            } else if(message.endsWith("approved.state") || message.endsWith("ordered.state") || message.endsWith("received.state") || message.endsWith("partiallyreceived.state") || message.endsWith("payment.state") || message.endsWith("invoice.state") || message.endsWith("pendingapproval.case4")) {
                comments[0] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[0]),"-");
                message = bnd.getString(message,comments);
            } else if(message.endsWith("rejected.state")) {
                comments[0] = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0]));
                // Rejected comments carry the user at index 0 and the time at index 2. Index 1 is
                // passed through unchanged; getRejectedDetails reads it as the level.
                comments[2] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[2]),"-");
                message = bnd.getString(message,comments);
            } else if(message.endsWith("canceled.state")) {
                comments[0] = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0]));
                comments[1] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[1]),"-");
                message = bnd.getString(message,comments);
            } else if(message.endsWith("pendingapproval.case2")) {
                comments[1] = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[1]));
                comments[2] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[2]),"-");
                message = bnd.getString(message,comments);
            } else if(message.endsWith("tooltip.overdue")) { 
                comments[0] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[0]),"-");
                message = bnd.getString(message,comments);
            }
            return message;
        } catch(Exception e) {
            logger.log(Level.INFO, "error occured while translate the comments for listview.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requires the SDAdmin role, then returns the list view of the priority sub-entity of
     * purchaserequests.
     */
    public JSONObject getPurchaseRequestPriorityList(JSONObject listViewInput) throws Exception {
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.NO_OPERATION_ALLOWED);
        }
        return new APIUtil().getListViewData(listViewInput,"purchaserequests","priority",null);
    }

    /**
     * Same admin check as the priority list, for the purchase_type sub-entity.
     */
    public JSONObject getPurchaseRequestTypeList(JSONObject listViewInput) throws Exception {
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.NO_OPERATION_ALLOWED);
        }
        return new APIUtil().getListViewData(listViewInput,"purchaserequests","purchase_type",null);
    }

    /**
     * Lists all purchase requests with no parent id and no sub-entity.
     */
    public JSONObject getPurchaseRequestList(JSONObject listViewInput) throws Exception {
        return getPurchaseRequestList(null,listViewInput);
    }

    public JSONObject getPurchaseRequestList(Long requestId, JSONObject listViewInput) throws Exception {
        return getPurchaseRequestList(requestId,listViewInput,null);
    }

    /**
     * Requires the purchase module to be enabled. Including archived requests or service requests
     * also needs the ViewRequests role. A null list view becomes a GENERAL_FAILURE
     * ValidationException. The purchaserequests value is then turned into an array if needed and
     * its comments translated.
     */
    public JSONObject getPurchaseRequestList(Long requestId, JSONObject listViewInput, String subEntityName) throws Exception {
        if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_REQUEST);
        }
        if(listViewInput.has("include")) {
            JSONArray listViewIncludes = listViewInput.getJSONArray("include");
            for(int i=0;i<listViewIncludes.length();i++) {
                // Each include entry is checked separately. Any one of the two gated names without
                // the role aborts the whole list with UnauthorizedAccessException.
                if(("archieved_requests".equals(listViewIncludes.get(i)) || "service_requests".equals(listViewIncludes.get(i))) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    throw new UnauthorizedAccessException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
                }
            }
        }
        JSONObject listViewData = new APIUtil().getListViewData(listViewInput,"purchaserequests",subEntityName,requestId);
        if(listViewData == null) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.no.data.dound"),PRConstants.GENERAL_FAILURE);
        }
        if(listViewData.has("purchaserequests")) {
            Object tempObject = listViewData.get("purchaserequests");
            JSONArray totalRecords = null;
            // A single record is wrapped into a one-element array and stored back, so callers
            // always get an array under purchaserequests.
            if (tempObject instanceof JSONObject) {
				totalRecords = new JSONArray();
				totalRecords.put(tempObject);
				listViewData.put("purchaserequests", totalRecords);
			} else if(tempObject instanceof JSONArray) {
                totalRecords = (JSONArray) tempObject;
				listViewData.put("purchaserequests", totalRecords);
            }
            translatePRComments(totalRecords);
        }
        return listViewData;
    }

    /**
     * Runs the approval checks in a fixed order, and the first one that fails fills the map with
     * errormessage and errorcode. The checks are: approver or backup approver role, owner may
     * approve, no PO yet, then the current status. Finished states also add status and
     * associatedentity. An empty map means the approval may proceed.
     */
    public HashMap<String,Object> validatePRApproval(Long requestId, Long approvalLevel,Long approverId,String statusName,SDResourceBundle bnd) throws Exception {
        // When no status is passed in, it is read from the database, which costs one more query.
        if(statusName== null) {
            statusName = getPurchaseRequestStatus(requestId);
        }
        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        String errorMessage = "errormessage";
        String errorcode = "errorcode";
        String status = "status";
        String associatedEntity = "associatedentity";
        PurchaseRepository purchaseRepo = new PurchaseRepository();

        // An approver who is neither a purchase approver nor a configured backup approver for this
        // level fails with 60002. This check runs before any status check.
        if (!purchaseRepo.isPOApprover(approverId) && !POUtil.getInstance().isConfiguredAsBackupApprover(requestId, approvalLevel, approverId,false)) {
            logger.log(Level.INFO,"The approver should act as Purchase Approver");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.errmsg"));
            validationResult.put(errorcode, 60002);
        } else if(!purchaseRepo.canPROwnerApprove(requestId, approverId)) {
            logger.log(Level.INFO,"PR owner can not act as Approver");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.errmsg"));
            validationResult.put(errorcode, 60008);
        } else if(isPOAlreadyCreated(requestId)) {
            logger.log(Level.INFO,"Purchase request is already PO Created.You cannot approved this PR.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadypocreated"));
            validationResult.put(errorcode, 60009); 
        } else if ("Open".equals(statusName)) {
            logger.log(Level.INFO,"Might be approver is approving PR by old Link");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approval.oldLinkMessage"));
            validationResult.put(errorcode, 60000);
        } else if("Approved".equals(statusName)) {
            logger.log(Level.INFO,"Purchase request is already approved.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadyapproved"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        } else if("Rejected".equals(statusName)) {
            logger.log(Level.INFO,"Purchase request is already rejected.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.reject.alreadyrejected"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        } else if("Canceled".equals(statusName)) {
            logger.log(Level.INFO,"Purchase request is already canceled.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadycanceled"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        } else if("Closed".equals(statusName)) {
            logger.log(Level.INFO,"Purchase request is already closed.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadyclosed"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        } else if("Pending Approval".equals(statusName)) {
            // For a pending request, a link for a level other than the one in process counts as
            // outdated. When no level is in process, the check moves on to the approver list of
            // the given level.
            Long inProcessLevel = purchaseRepo.getInProcessLevel(requestId);
            if(inProcessLevel != null && inProcessLevel.longValue() != approvalLevel.longValue()) {
                logger.log(Level.INFO,"Might be approver is approving PR by old link");
                validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approval.oldLinkMessage"));
                validationResult.put(errorcode, 60000);
            } else {
                DataObject dObject = purchaseRepo.getPRLevelApprovers(requestId, approvalLevel);
                boolean approverFound = false;
                if(dObject.containsTable("PurchaseApprovalDetails")) {
                    for(Iterator it = dObject.getRows("PurchaseApprovalDetails"); it.hasNext();) {
                        // The approver must be listed among the PurchaseApprovalDetails rows of
                        // that level. Otherwise the result is 60002, the same code as the role
                        // check.
                        if(((Long) ((Row) it.next()).get("APPROVERID")).equals(approverId)) {
                            approverFound = true;
                            break;
                        }
                    }
                }
                if(!approverFound) {
                    logger.log(Level.INFO,"Might be approver is approving PR by old link");
                    validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approval.oldLinkMessage"));
                    validationResult.put(errorcode, 60002);
                }
            }
        }
        if(validationResult.size()>0){
            logger.log(Level.SEVERE,"PurchaseRequestRepository :: validatePRApproval ==> validationResult : "+validationResult);
        }
        return validationResult;
    }

    /**
     * Only the "reject" operation requires an attribute, "comments"; every other operation
     * requires none.
     */
    public List<String> getMandatoryAttrsForPRApproval(SDPAPIForm apiForm) {
        List<String> attributes = new ArrayList<>();
        String operation = apiForm.getSophisticatedOperation();
        if("reject".equals(operation)) {
            attributes.add("comments");
        }
        return attributes;
    }

    /**
     * Returns the ITEMNAME of every requested item, in row order. A request with no items gives an
     * empty array, and a null id gives null.
     */
    public String[] getProductsForPR(Long requestId) throws Exception {
        if(requestId != null) {
            ArrayList<String> productNames = new ArrayList<>();
            DataObject dObj = new PurchaseRepository().getPurchaseRequestDetails(requestId, new String[]{"item_name"});
            if(dObj.containsTable("requested_items")) {
                Row rowObj = null;
                String productName = null;
                for(Iterator it = dObj.getRows("requested_items"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    productName = (String) rowObj.get("ITEMNAME");
                    productNames.add(productName);
                }
            }
            return getStringArray(productNames);
        }
        return null;
    }

    /**
     * Translates the comment of each list-view purchase request. It uses the canceled.case1 and
     * rejected.case1 keys instead of the .state keys used for orders. It stops at the first record
     * that lacks a comments key.
     */
    private void translatePRComments(JSONArray purchaseRequests) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        int size = purchaseRequests.length();
        if(size > 0) {
            String commentText = "comments";
            String canceledDetails = "canceledDetails";
            String rejectedDetails = "rejectedDetails";
            String colon = ":::";
            JSONObject purchaseRequest = null;
            String[] comments = null;
            for(int i=0;i<size;i++) {
                purchaseRequest = (JSONObject) purchaseRequests.get(i);
                if(purchaseRequest.has(commentText) && purchaseRequest.get(commentText) != JSONObject.NULL) {
                    comments = ((String) purchaseRequest.get(commentText)).split(colon);
                    if(comments[comments.length-1].endsWith("canceled.case1")) {
                        purchaseRequest.put(canceledDetails, getCanceledDetails(comments));
                        purchaseRequest.put(commentText, JSONObject.NULL);
                    } else if(comments[comments.length-1].endsWith("rejected.case1")) {
                        purchaseRequest.put(rejectedDetails, getRejectedDetails(comments));
                        purchaseRequest.put(commentText, JSONObject.NULL);
                    } else{
                        purchaseRequest.put(commentText, getTranslatedPRComment(comments,bnd));
                    }
                } else if(!purchaseRequest.has(commentText)) {
                    return;
                }
            }
        }
    }

    /**
     * Translates the comment of a single request and the po_comments of its orders. When the
     * current user's bundle cannot be built, for example on the non-logged detail path, the
     * default-locale bundle is used instead.
     */
    private void translatePRCommentsForDetailsPage(JSONObject jsonObj) throws Exception{
        //in case while user is not logged in
        SDResourceBundle bnd = null;
        try{
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        }
        catch(Exception e){
            e.printStackTrace();
            bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
        }
        String commentText = "comments";
        String colon = ":::";
        JSONObject purchaseRequest = (JSONObject) jsonObj.get("purchaserequests");
        String statusName;
        String[] comments = null;
        // The request's own comment is translated only when request_status is present. Purchase
        // order comments are translated either way.
        if(purchaseRequest.has("request_status")) {
            statusName = (String) ((JSONObject) purchaseRequest.get("request_status")).get("name");
            if(purchaseRequest.has(commentText) && purchaseRequest.get(commentText) != JSONObject.NULL) {
                comments = ((String) purchaseRequest.get(commentText)).split(colon);
                if(comments[comments.length-1].endsWith("canceled.case1")) {
                    purchaseRequest.put("canceledDetails", getCanceledDetails(comments));
                    purchaseRequest.put(commentText, JSONObject.NULL);
                } else if(comments[comments.length-1].endsWith("rejected.case1")) {
                    purchaseRequest.put("rejectedDetails", getRejectedDetails(comments));
                    purchaseRequest.put(commentText, JSONObject.NULL);
                } else{
                    purchaseRequest.put(commentText, getTranslatedPRComment(comments,bnd));
                }
            }
        }
        if(purchaseRequest.has("purchase_orders")) {
            JSONArray purchaseOrders = (JSONArray) purchaseRequest.get("purchase_orders");
            String poComment = "po_comments";
            JSONObject purchaseOrder = null;
            for(int i=0;i<purchaseOrders.length();i++) {
                purchaseOrder = purchaseOrders.getJSONObject(i);
                if(purchaseOrder.has(poComment) && purchaseOrder.get(poComment) != JSONObject.NULL) {
                     // Order comments on the detail page go through getTranslatedComment, with no
                     // structured canceled or rejected handling. A failed translation stores null.
                     purchaseOrder.put(poComment, getTranslatedComment(((String) purchaseOrder.get(poComment)).split(colon),bnd));
                }
            }
        }
    }

    /**
     * Expects at least three parts: user id, cancel time in millis, and reason. It returns nested
     * maps with the raw id and value next to their display forms. Fewer parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private Map getCanceledDetails(String[] comments) throws Exception {
        Map canceledBy = new HashMap();
        canceledBy.put("id", comments[0]);
        canceledBy.put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
        Map canceledOn = new HashMap();
        canceledOn.put("value", comments[1]);
        canceledOn.put("display_value", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[1]),"-"));
        Map canceledDetails = new HashMap();
        canceledDetails.put("canceledBy", canceledBy);
        canceledDetails.put("canceledOn", canceledOn);
        canceledDetails.put("reasonComments", comments[2]);
        return canceledDetails;
    }

    /**
     * Expects at least four parts: user id, level, reject time in millis, and reason. The level is
     * returned as the raw string.
     */
    private Map getRejectedDetails(String[] comments) throws Exception {
        Map rejectedBy = new HashMap();
        rejectedBy.put("id", comments[0]);
        rejectedBy.put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
        Map rejectedOn = new HashMap();
        rejectedOn.put("value", comments[2]);
        rejectedOn.put("display_value", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[2]),"-"));
        Map rejectedDetails = new HashMap();
        rejectedDetails.put("rejectedBy", rejectedBy);
        rejectedDetails.put("rejectedLevel", comments[1]);
        rejectedDetails.put("rejectedOn", rejectedOn);
        rejectedDetails.put("reasonComments", comments[3]);
        return rejectedDetails;
    }

    /**
     * Follows the same parameter layout as getTranslatedComment, with the PR case keys. User names
     * are HTML-encoded before they go into the message. Exceptions are not caught here, so a bad
     * id or date fails the whole translation.
     */
    private String getTranslatedPRComment(String[] comments,SDResourceBundle bnd) throws Exception {
        int totalParameter = comments.length;
        String message = comments[totalParameter-1]; // fetching the message resource key
        if(totalParameter == 1) {
            return bnd.getString(comments[0]);
        }
        if(message.endsWith("open.case1") || message.endsWith("open.case2") || message.endsWith("open.case3")) {
            comments[0] = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
            message = bnd.getString(message,comments);
        } else if(message.endsWith("open.case4") || message.endsWith("pendingapproval.case4") || message.endsWith("approved.case1")) {
            comments[0] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[0]),"-");
            message = bnd.getString(message,comments);
        } else if(message.endsWith("rejected.case1")) {
            comments[0] = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
            comments[2] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[2]),"-");
            message = bnd.getString(message,comments);
        } else if(message.endsWith("canceled.case1")) {
            comments[0] = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
            comments[1] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[1]),"-");
            message = bnd.getString(message,comments);
        } else if(message.endsWith("pendingapproval.case2")) {
            comments[1] = XSSEncoder.getInstance().encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[1])));
            comments[2] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(comments[2]),"-");
            message = bnd.getString(message,comments);
        }
        return message;
    }

    //  To get the Associated Service Requests for a Purchase Request...
    public Long[] getAssociatedServiceRequests(Long purchaserequestid) throws Exception {
        // Lists the work order ids linked to one purchase request through the service_requests
        // sub-entity. Returns an empty array, never null, when there are none.
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest","service_requests");
        queryObj.addFields(new String[] { "service_request_id" });
        queryObj.addCriteria(new Compare("purchase_request_id", purchaserequestid, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("service_requests"))
        {
            Row rowObj = null;
            Long[] servicerequestids = new Long[dObj.size("service_requests")];
            int i =0;
            for(Iterator it=dObj.getRows("service_requests");it.hasNext();)
            {
                rowObj = (Row)it.next();
                servicerequestids[i++] = (Long) rowObj.get("WORKORDERID");
            }
            return servicerequestids;
        }
        return new Long[0];
    }

    //  To get the Associated Purchase Requests for a Service Request...
    public Long[] getAssociatedPurchaseRequests(Long servicerequestid) throws Exception {
        // The reverse lookup: request ids linked to one work order. The array is sized from the
        // row count of the same table that is iterated.
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest","service_requests");
        queryObj.addFields(new String[] { "purchase_request_id" });
        queryObj.addCriteria(new Compare("service_request_id", servicerequestid, 0));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("service_requests"))
        {
            Row rowObj = null;
            Long[] purchaserequestids = new Long[dObj.size("service_requests")];
            int i =0;
            for(Iterator it=dObj.getRows("service_requests");it.hasNext();)
            {
                rowObj = (Row)it.next();
                purchaserequestids[i++] = (Long) rowObj.get("REQUESTID");
            }
            return purchaserequestids;
        }
        return new Long[0];
    }

    /**
     * True when an SDUser row with this id has STATUS "ACTIVE". An unknown id gives false.
     */
    public boolean isActiveUser(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        criteria = criteria.and(Column.getColumn("SDUser", "USERID"), userId, 0);
        query.setCriteria(criteria);
        if(getDataObject(query).containsTable("SDUser")) {
            return true;
        }
        return false;
    }

    /**
     * Lists all quotes with no parent id and no sub-entity.
     */
    public JSONObject getPurchaseQuoteList(JSONObject listViewInput) throws Exception {
            return getPurchaseQuoteList(null,listViewInput);
    }

    /**
     * The id is passed as the parent id of the list view; no sub-entity is given.
     */
    public JSONObject getPurchaseQuoteList(Long quoteId, JSONObject listViewInput) throws Exception {
            return getPurchaseQuoteList(quoteId,listViewInput,null);
    }

    /**
     * Requires the purchase module to be enabled, then fetches the quotes list. The quotes value
     * is turned into an ArrayList: a single map is wrapped, a list is kept, and a JSONArray
     * contributes at most its first element.
     */
    public JSONObject getPurchaseQuoteList(Long requestId, JSONObject listViewInput, String subEntityName) throws Exception {
        if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_QUOTE);
        }
        JSONObject listViewData = new APIUtil().getListViewData(listViewInput,"quotes",subEntityName,requestId);
        if(listViewData.has("quotes")) {
            Object tempObject = listViewData.get("quotes");
            ArrayList totalRecords = null;
            if(tempObject instanceof LinkedHashMap) {
                totalRecords = new ArrayList(1);
                totalRecords.add(tempObject);
                listViewData.put("quotes", totalRecords);
            } else if(tempObject instanceof ArrayList) {
                totalRecords = (ArrayList) tempObject;
            } else if(tempObject instanceof JSONArray) {
				totalRecords = new ArrayList(1);
				if(((JSONArray) tempObject).length() > 0) {
                    totalRecords.add(((JSONArray) tempObject).get(0));
                }
                listViewData.put("quotes", totalRecords);
            }
        }
        return listViewData;
    }

    public JSONObject getPurchaseQuoteDetails(Long quoteId) throws Exception {
        return getPurchaseQuoteDetails(quoteId, false, false, false);
    }

    public JSONObject getPurchaseQuoteDetails(Long quoteId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat) throws Exception {
        return getPurchaseQuoteDetails(quoteId, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, false, "quotes", null );
    }

    /**
     * Requires the purchase module to be enabled. Under restricted access, a user who is not the
     * quote's technician also needs the quote's site to be permitted. The quote JSON is then
     * fetched with no further processing.
     */
    public JSONObject getPurchaseQuoteDetails(Long quoteId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, String moduleName, String onetomanyRelationship) throws Exception {
        PurchaseRepository repo = new PurchaseRepository();
        if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled() ) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_QUOTE);
        }
        // under site restriction, users other than the quote's technician need access to the quote's site
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().getUserId().equals(repo.getPurchaseQuoteTechnician(quoteId))) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(!repo.isSitePermittedForUser(getPurchaseQuoteSiteId(quoteId))) {
                throw new ValidationException(bnd.getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_QUOTE);
            }
        }
        JSONObject jsonObj = new APIUtil().getJSONObject(quoteId,moduleName,onetomanyRelationship,fetchPermissions,fetchDisplayLabels,usePersonalizedDateFormat,fetchOneToOneRelationship,false);
        if(jsonObj != null) {
            return jsonObj;
        }
        return null;
    }

    public DataObject getPRIdsNotAssociatedToSR(Long purchaseOrderId) throws Exception {
        String[] workOrderId = { "WORKORDERID" };
        String associationTable = "WOToPurchaseRequests";
		// Joins WorkOrderToPurchaseOrder to WOToPurchaseRequests on WORKORDERID and returns the
		// REQUESTID and UID of the linked rows for one purchase order. The query runs through
		// DataAccessUtil rather than the inherited getDataObject.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
		query.addSelectColumn(Column.getColumn(associationTable, "REQUESTID"));
		query.addSelectColumn(Column.getColumn(associationTable, "UID"));
		Join joinPOtoPR = new Join("WorkOrderToPurchaseOrder", associationTable, workOrderId, workOrderId, 1);
		query.addJoin(joinPOtoPR);
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
		return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Filters the loaded software list by the given names, with SOFTWARETYPEID compared to the
     * Managed type id under comparison code 1. It returns the names of the matching rows in row
     * order. Unlike getSoftwareNotInRepository, it returns names that were found rather than names
     * that are missing.
     */
    public ArrayList<String> getUnManagedSoftware(String[] softwareNames) throws Exception {
        ArrayList<String> unManagedSoftwareNames = new ArrayList<>();
        DataObject dObject = CommonAssetUtil.getInstance().getAllSoftware();
        if (dObject.containsTable("SoftwareList")) {
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareNames, 8);
            criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),
                    CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"), 1);
            String itemName = null;
            for (Iterator it = dObject.getRows("SoftwareList", criteria); it.hasNext();) {
                itemName = (String) ((Row) it.next()).get("SOFTWARENAME");
                unManagedSoftwareNames.add(itemName);
            }
        }
        return unManagedSoftwareNames;
    }
}
