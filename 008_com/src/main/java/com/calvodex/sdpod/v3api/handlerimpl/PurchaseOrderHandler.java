/*
 * Handles purchase orders through the entity API. List filtering falls back to a named PO view
 * when the superclass supplies no criteria. Edits default empty received dates and cost fields to
 * 0. Convenience operations are authorized against the loaded order and then delegated to
 * PurchaseOrderAPIUtil. For history, addHistoryForOperation stores the new POHistory id and a
 * vendor-changed flag as transient values on the request. Child sub-requests read those values
 * from their parent request, so child adds, deletes and updates attach diff rows to that same
 * history row. getDiff drops vendor-dependent fields and received_date from parent diffs. The
 * parent history therefore has to be written before its child sub-requests run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.purchase.util.POQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderHandler extends DefaultEntityHandler {

	/**
	 * Maps API history field names to POHistory column names, and getHistoryColumns exposes the
	 * map; it is filled once in the constructor.
	 */
	protected Map<String, String> historyCols = null;
	public PurchaseOrderHandler(Entity entity) {
		super(entity);
		historyCols = new HashMap<>();
		historyCols.put("id", "HISTORYID");
		historyCols.put("operation", "OPERATION");
		historyCols.put("time", "OPERATIONTIME");
		historyCols.put("by", "OPERATIONOWNERID");
		historyCols.put("description", "COMMENTS");
	}
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		// A PO view is used only when the superclass yields no criteria. A failed view lookup is
		// logged and leaves the criteria null.
		Criteria c = super.getFilterCriteria(sq,input, navigationInfo);
		if (c == null) {
			try {
				String filterBy = null;
				if(input.getFilterBy() != null){
					// When any filter is given, the view is chosen by the input's filter name;
					// with no filter the "All POs" view is used.
					filterBy = input.getFilterName();
				}else{
					filterBy = "All POs";
				}
				c = POQueryUtil.getPOListViewCriteria(filterBy);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		return c;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj)
			throws Exception {
		apiRequest.inputData.getInputJSON();
		super.updateDOForEdit(apiRequest, dobj);
		Row poRow = dobj.getRow("PurchaseOrder");
		// Runs after the superclass has applied the input, so a received date that is still null
		// is stored as 0.
		if(poRow.get("DATERECEIVED")==null){
			poRow.set("DATERECEIVED", 0);
		}
		// The four UDF cost columns are defaulted only when the custom-fields table is present;
		// each null cost becomes 0 and the row is re-registered with updateRow.
		if(dobj.containsTable("PurchaseOrder_Fields")){
			Row poUdfRow = dobj.getRow("PurchaseOrder_Fields");

			if(poUdfRow.get("UDF_COST1")==null){
				poUdfRow.set("UDF_COST1", 0);
			}
			if(poUdfRow.get("UDF_COST2")==null){
				poUdfRow.set("UDF_COST2", 0);
			}
			if(poUdfRow.get("UDF_COST3")==null){
				poUdfRow.set("UDF_COST3", 0);
			}
			if(poUdfRow.get("UDF_COST4")==null){
				poUdfRow.set("UDF_COST4", 0);
			}
			dobj.updateRow(poUdfRow);
		}
		dobj.updateRow(poRow);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception{
		APIResult result = null;
		String operation = apiRequest.convenienceOperationName;
		try {
			// The set of convenience operations depends on the request's operation type; names
			// outside it take the superclass path.
			List<String> operations = PurchaseOrderAPIUtil.getInstance().getPurchaseConvenienceOperations(apiRequest.operation);
			if (operations.contains(operation)) {
				PurchaseOrderBean poBean = PurchaseOrderAPIUtil.getPurchaseOrder(apiRequest.entityId);
				// A null entityId is allowed with a null bean, but an id that loads no order fails
				// with 4002.
				if (poBean == null && apiRequest.entityId!=null) {
					throw new SDPAPIException(4002);
				}
				AuthInfo authInfo = new AuthInfo(entity, apiRequest.operation, poBean);
				authInfo.operationName = apiRequest.convenienceOperationName;
				// Convenience operations skip the superclass dispatch, so authorization is checked
				// here with the loaded order as both the old bean and the target.
				if (!isAuthorized(authInfo, null, poBean, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				apiRequest.authInfo = authInfo;
				result = PurchaseOrderAPIUtil.getInstance().handlePurchaseConvenienceOperation(apiRequest);
			} else {
				result = super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// SDPAPIExceptions propagate unchanged, while any other failure is logged and reported
			// as 4004.
			if (e instanceof SDPAPIException) {
				throw e;
			}
			throw new SDPAPIException(4004);
		}
		// Copies the result's er onto the request so later processing of the same request can read
		// it.
		if(result != null){
			apiRequest.er = result.er;
		}
		return result;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,
			EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Access needs both the generic role check and the purchase-order specific check from
		// PurchaseOrderAPIUtil.
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuth == false) return false;
		return PurchaseOrderAPIUtil.getInstance().isAuthorized(info.oldBean, eob, apiRequest, info);
	}
	
	@Override
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, 
			List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Only these five child entities get custom update history here; every other child goes to
		// the superclass.
		if (childEntity.getName().equals("approval_level") || childEntity.getName().equals("po_item") || childEntity.getName().equals("po_invoice")
				|| childEntity.getName().equals("po_payment") || childEntity.getName().equals("po_attachment")) {
			DataObject dobj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
			Long userId = APIContext.getLoggedInUserId();
			// Returns without writing anything when the entity has no history table.
			if (entity.getHistoryTable() == null) {
				return;
			}
			if (dobj != null) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				APIRequest parentRequest = null;
				EntityOperation parentOper = null;
				Object historyID = null;
				// A sub-request reuses the HISTORYID that addHistoryForOperation stored on its
				// parent request, so several child changes share one history row.
				if (apiRequest.isSubRequest()) {
					parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
					parentOper = parentRequest.operation;
					historyID = parentRequest.getTransientValue("HISTORYID");
				}
				// If there are multiple updates that needs to be shown within that single WO child column, we shouldnt be adding multiple history rows
				if (historyID == null) {
					Row poHistoryRow = new Row(entity.getHistoryTable());
					// The id is read from the new row so the diff rows below reference this row
					// inside the same DataObject.
					historyID = poHistoryRow.get("HISTORYID");
					fillHistoryRow(poHistoryRow, operationName, userId, desc, newdo, null, entityIDMap, additionalInfo);
					poHistoryRow.set(entity.getHistoryFKCol(), id);
					dobj.addRow(poHistoryRow);
				}
				// Changes to these fields never produce diff rows.
				List<String> excludeFields = Arrays.asList("name", "rule", "id", "purchase_order", "is_notify", "is_escalated", "escalate_to_mediator", "notify_technicians");
				boolean isHistory = false;
				if (entity.getHistoryDiffTable() != null) {
					if (differingValues != null) {
						for (FieldDiff fieldDiff : differingValues) {
							if (excludeFields.contains(fieldDiff.getFieldOrColName())) {
								continue;
							} else {
								Row poHistoryDiffRow = new Row(entity.getHistoryDiffTable());
								poHistoryDiffRow.set("HISTORYID", historyID);
								poHistoryDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
								poHistoryDiffRow.set("OPERATION", "U");
								poHistoryDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
								poHistoryDiffRow.set("PREV_VALUE", fieldDiff.getOldValue());
								// po_item diffs are labeled by the item name from
								// PurchaseOrderItem. Other children are labeled by entity name and
								// their id from entityIDMap.
								if (childEntity.getName().equals("po_item")) {
									poHistoryDiffRow.set("RELATIVECOLUMN", "PURCHASEORDERITEMID");
									poHistoryDiffRow.set("RELATIVECOLUMN_VALUE", newdo.getFirstValue("PurchaseOrderItem", "ITEMNAME"));
								} else {
									poHistoryDiffRow.set("RELATIVECOLUMN", childEntity.getName());
									poHistoryDiffRow.set("RELATIVECOLUMN_VALUE", entityIDMap.get(childEntity.getName()));
								}
								dobj.addRow(poHistoryDiffRow);
								isHistory = true;
							}
						}
					}
					// Persists only when at least one diff row was added. A newly built history
					// row with no diffs is dropped, and nothing is written when there is no diff
					// table.
					if (isHistory) {
						DataAccessUtil.getInstance().add(dobj);
					}
				}
			}
		} else {
			super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
		}
	}

	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, 
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		// These four child entities never get add or delete history.
		if (Arrays.asList("approval_level", "request_po_association", "notification", "recent_item").contains(childEntity.getName())) {
			return;
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		APIRequest parentRequest = null;
		EntityOperation parentOper = null;
		Object historyID = null;
		if (apiRequest.isSubRequest()) {
			parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
			parentOper = parentRequest.operation;
			historyID = parentRequest.getTransientValue("HISTORYID");
		}
		// No child history is written while the parent itself is being added. Outside a
		// sub-request parentOper stays null, so this check passes.
		if (parentOper == EntityOperation.ADD) {
			return;
		}
		if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
			String colName = null;
			Object value = null;
			if ("po_invoice".equals(childEntity.getName())) {
				colName = "invoice_id";				
			} else if ("po_payment".equals(childEntity.getName())) {
				colName = "amount_paid";
			} else if ("po_attachment".equals(childEntity.getName())) {
				colName = "attachment_name";
				value = childObj.get("name");
			} else if ("po_item".equals(childEntity.getName())) {
				// Item add and delete rows are skipped when addHistoryForOperation flagged a
				// vendor change on the parent request.
				Boolean isVendorChange = (Boolean)parentRequest.getTransientValue("isVendorChanged");
				if (isVendorChange != null && isVendorChange == true) {
					return;
				}
				colName = "PURCHASEORDERITEMID";
				value = childObj.get("item_name");
			}
			// Children outside these four produce no history.
			if (colName == null) {
				return;
			}
			if (value == null) {
				// By default the recorded value is the child's own field named by colName; for
				// example, a payment records its amount_paid.
				value = childObj.get(colName);
			}
			String oper = null;
			boolean isCreateOper = false;
			// Operation names ending in "add" count as creates and every other name as a delete;
			// attachments are relabeled ATTACH or DETACH below.
			if (operation.endsWith("add")) {
				oper = "add";
				isCreateOper = true;
			} else {
				oper = "delete";
			}
			if ("po_attachment".equals(childEntity.getName())) {
				if (isCreateOper) {
					oper = "ATTACH";
				} else {
					oper = "DETACH";
				}
			}
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Long userId = apiRequest.userId;
			Row poHistoryRow = null;
			// If there are multiple updates that needs to be shown within that single WO child column, we shouldnt be adding multiple history rows
			if (historyID == null) {
				poHistoryRow = new Row(entity.getHistoryTable());
				fillHistoryRow(poHistoryRow, operation, userId, desc, childDO, childObj, entityIDMap, null);
				poHistoryRow.set(entity.getHistoryFKCol(), id);
				dobj.addRow(poHistoryRow);
				// Here the id is read after the row is filled, and it is shared by every diff row
				// added below.
				historyID  = poHistoryRow.get("HISTORYID");
			}
			List<String> includeFields = Arrays.asList("invoice_id", "received_date", "comments", "notify_before_days", "payment_date", "amount_paid", "exchange_rate", 
					"amount_due", "name", "title", "attached_on", "attached_by");
			Long childEntityID = childObj.getId();
			// A create writes one diff row with the new value. po_item rows carry no relative
			// column.
			if (isCreateOper) {
				Row poHistoryDiffRow = new Row(entity.getHistoryDiffTable());
				poHistoryDiffRow.set("HISTORYID", historyID);
				poHistoryDiffRow.set("COLUMNNAME", colName);
				poHistoryDiffRow.set("OPERATION", oper);
				poHistoryDiffRow.set("CURRENT_VALUE", value);
				if (!"po_item".equals(childEntity.getName())) {
					poHistoryDiffRow.set("RELATIVECOLUMN", childEntity.getName());
					poHistoryDiffRow.set("RELATIVECOLUMN_VALUE", childEntityID);
				}
				dobj.addRow(poHistoryDiffRow);
			} else if (childObj != null) {
				if ("po_item".equals(childEntity.getName())) {
					Row poHistoryDiffRow = new Row(entity.getHistoryDiffTable());
					poHistoryDiffRow.set("HISTORYID", historyID);
					poHistoryDiffRow.set("COLUMNNAME", colName);
					poHistoryDiffRow.set("PREV_VALUE", value);
					poHistoryDiffRow.set("OPERATION", oper);
					dobj.addRow(poHistoryDiffRow);
				} else {
					Iterator iter = childObj.keys();
					while (iter.hasNext()) {
						String key = iter.next().toString();
						if (!includeFields.contains(key)) {
							continue;
						}
						Row poHistoryDiffRow = new Row(entity.getHistoryDiffTable());
						poHistoryDiffRow.set("HISTORYID", historyID);
						if ("name".equals(key) && "po_attachment".equals(childEntity.getName())) {
							poHistoryDiffRow.set("COLUMNNAME", "attachment_name");
							poHistoryDiffRow.set("PREV_VALUE", childObj.get(key));
						} else {
							poHistoryDiffRow.set("COLUMNNAME", key);
							poHistoryDiffRow.set("PREV_VALUE", childObj.get(key));
						}
						poHistoryDiffRow.set("OPERATION", oper);
						poHistoryDiffRow.set("RELATIVECOLUMN", childEntity.getName());
						poHistoryDiffRow.set("RELATIVECOLUMN_VALUE", childEntityID);
						dobj.addRow(poHistoryDiffRow);
					}
				}
			}
			// Written whenever both history flags are on, even when only the history row and no
			// diff rows were added.
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = super.getDiff(olddo, newdo);
		EntityOperation operation = APIContext.getAPIRequest().operation;
		// An add also records the new PURCHASEORDERID as a diff with no previous value.
		if (operation == EntityOperation.ADD) {
			diffs.add(new FieldDiff("PURCHASEORDERID", null, newdo.getFirstValue("PurchaseOrder", "PURCHASEORDERID")));
		}
		if (olddo == null) {
			return diffs;
		}
		// If vendor changes, then few calculated fields shouldnt be added to history
		List<FieldDiff> toRemove = new ArrayList<FieldDiff>();
		List<FieldDiff> toAdd = new ArrayList<FieldDiff>();
		// Vendor ids are compared as strings, so 5 and 7 mark the vendor as changed. Both
		// DataObjects must carry a VENDORID.
		boolean isVendorChanged = (!olddo.getFirstValue("PurchaseOrder", "VENDORID").toString().equals(newdo.getFirstValue("PurchaseOrder", "VENDORID").toString()));
		List<String> vendorDependedFields = null;
		if (isVendorChanged) {
			vendorDependedFields = Arrays.asList("is_shipping_include", "shipping_price", "base_shipping_price", "price_adjustment", "base_price_adjustment", "base_discount", "discount", 
					"discount_rate", "sales_tax", "base_sales_tax", "sales_tax_rate", "additional_tax", "base_additional_tax", "additional_tax_rate");
		}
		for (FieldDiff diff : diffs) {
			String fieldName = diff.getFieldOrColName();
			// Vendor-dependent fields are dropped only when the vendor changed; received_date is
			// dropped from every update diff.
			if (isVendorChanged && vendorDependedFields.contains(fieldName)) {
				toRemove.add(diff);
			} else if (fieldName.equals("received_date")) {
				toRemove.add(diff);
			}
		}
		diffs.removeAll(toRemove);
		diffs.addAll(toAdd);
		return diffs;
	}

	@Override
	protected String getHistoryDescription(String operation,EntityBeanObject entityJson)
	{
		// A "history_comments" value in the bean replaces the default description, even when it is
		// empty.
		if (entityJson != null && entityJson.has("history_comments")) {
			return entityJson.optString("history_comments");
		}
		return super.getHistoryDescription(operation, entityJson);
	}

	protected Map<String,String> getHistoryColumns(){
		return historyCols;
	}

	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Sets only the operation, owner, comment and time; the DataObject, child object, id map
		// and extra info are not read here.
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("COMMENTS", desc);
        r.set( "OPERATIONTIME", getOperTimeForHistory());
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id,
			String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean )
					throws Exception {
		List<FieldDiff> historyDiffValues = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
		// When a POHistory row was produced, its id is saved on the request for the child history
		// methods run by sub-requests.
		if (newdo.containsTable("POHistory")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			apiRequest.setTransientValue("HISTORYID", newdo.getFirstValue("POHistory", "HISTORYID"));
			// The vendor comparison runs only for plain updates, not convenience operations, and
			// uses longValue so equal ids in distinct Long objects match.
			if (apiRequest.operation == EntityOperation.UPDATE && apiRequest.convenienceOperationName == null) {
				Long oldVendorID = ((PurchaseOrderBean)oldBean).getVendorID();
				Long newVendorID = ((PurchaseOrderBean)newBean).getVendorID();
				if (oldVendorID.longValue() != newVendorID.longValue()) { // IF Update Vendor changes update 'isVendorChanged' to true
					apiRequest.setTransientValue("isVendorChanged", true);
				}
			}
		}
		return historyDiffValues;
	}

	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest,
			EntityBeanObject eob, boolean forListView, List<String> includeList)
					throws Exception {
		JSONArray superlinks= super.getLinks(eid, apiRequest, eob, forListView, includeList);
		JSONArray links = new JSONArray();
		Long id = (Long)eob.getId();
		// The status name and the superclass links are passed to PurchaseOrderAPIUtil, whose
		// result replaces the empty array built above.
		String status = eob.optJSONObject("status").optString("name");
		links = PurchaseOrderAPIUtil.getLinks(id, apiRequest, status, superlinks);
		return links;
	}

}
