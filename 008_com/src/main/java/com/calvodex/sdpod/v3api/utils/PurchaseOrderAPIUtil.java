/*
 * Serves the v3 API for purchase orders. It fetches orders, vendors, items, statuses and purchase
 * defaults through the generic entity API. It decides whether a caller may edit an order or run a
 * named convenience operation, given the order's current status and the caller's roles, and it
 * carries out the order, cancel, close, receive-invoice, payment-done and email operations.
 * handlePurchaseConvenienceOperation dispatches by operation type and name. The action methods
 * expect apiRequest.authInfo.oldBean to hold the order as it was before the change, and they move
 * the order between statuses by calling the update API with a purchase_status bean. Mail payloads
 * come from getNotification; the body of an emailed order is an HTML print-preview template that
 * getPrintPreviewHTML fills with order, item, vendor and organization values.
 */
package com.calvodex.sdpod.v3api.utils;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.Base64FileEncoder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are instance methods that keep no per-call state, so one shared instance from
 * getInstance serves every caller, and the static helpers can be used without it.
 */
public class PurchaseOrderAPIUtil {

	/**
	 * Looks up the site entity and returns its "name" value, not a postal address; optString gives
	 * an empty string when the site has no name. A null id returns null without any lookup.
	 */
	public String getSiteAddress(Long siteID) throws Exception {
		if (siteID == null) {
			return null;
		}
		JSONObject site = SDPAPIUtil.getEntityBeanObject("site",siteID);
		return site.optString("name");
	}

	private static final Logger LOGGER = Logger.getLogger(PurchaseOrderAPIUtil.class.getName());

	/**
	 * Shared instance, created on the first getInstance call and returned on every later call.
	 */
	private static PurchaseOrderAPIUtil purchaseOrderAPIUtil = null;

	private Map<String, String> purchaseOrderCols = null;

	/**
	 * Creates the instance only when none exists yet. Later calls return that same object, so
	 * nothing stored on it is reset between requests.
	 */
	public static PurchaseOrderAPIUtil getInstance() throws Exception {
		if (PurchaseOrderAPIUtil.purchaseOrderAPIUtil == null) {
			PurchaseOrderAPIUtil.purchaseOrderAPIUtil = new PurchaseOrderAPIUtil();
		}
		return PurchaseOrderAPIUtil.purchaseOrderAPIUtil;
	}

	/**
	 * Reloads the order from the entity API, so the caller sees the current status rather than the
	 * copy held in the request. isAuthorized and the action methods use it after an update for
	 * that reason. A null id returns null without a lookup.
	 */
	public static PurchaseOrderBean getPurchaseOrder(Long poID) throws Exception {
		if (poID == null) {
			return null;
		}
		return (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order",poID);
	}

	/**
	 * Handles get_in_base_currency by loading the order named by apiRequest.entityId, wrapping it
	 * in a purchase_order response with an empty message set, and stripping the fields marked
	 * internal for the requested entity. The method converts no amounts itself; it returns
	 * whatever values the loaded bean holds. isAuthorized refuses this operation when the order is
	 * already in the base currency.
	 */
	private APIResult getPurchaseOrderInBaseCurrency(APIRequest apiRequest) throws Exception {
		PurchaseOrderBean poBean = PurchaseOrderAPIUtil.getPurchaseOrder(apiRequest.entityId);
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("purchase_order");
		er.setData(poBean);
		er.addMessages(em);
		er.removeInternalFields(apiRequest.entity);
		return new APIResult(er);
	}

	/**
	 * Reads the CURRENCYID of the first Currency row in the base-currency DataObject. When that
	 * DataObject has no Currency table, the method returns null.
	 */
	public static Long getDefaultCurrencyId() throws Exception {
		DataObject baseCurrencyDO = new CurrencyUtil().getBaseCurrencyDO();
		Long currencyId = null;
		if (baseCurrencyDO.containsTable("Currency")) {
			Row row = baseCurrencyDO.getFirstRow("Currency");
			currencyId = (Long) row.get("CURRENCYID");
		}
		return currencyId;
	}

	public static Boolean isPOInBaseCurrency(PurchaseOrderBean poBean) throws Exception {
		// Compares the currency id of the order's vendor with the base currency id. Because one
		// side is a primitive long from optLong, the Long is unboxed and the comparison is
		// numeric, not by reference. A vendor currency with no id reads as 0.
		return poBean.optJSONObject("vendor").optJSONObject("currency").optLong("id")==PurchaseOrderAPIUtil.getDefaultCurrencyId();
	}

	public static JSONObject getVendor(Long vendorID) throws Exception {
		return SDPAPIUtil.getEntityBeanObject("vendor",vendorID);
	}

	public static JSONObject getPurchaseDefaultValue() throws Exception {
		// Takes the first record of the purchase_default_value list, which holds the purchase
		// settings such as custom_po_id and can_owner_approve_po. getJSONObject(0) throws a
		// JSONException when the list is empty.
		return SDPAPIUtil.getJSONArrayForEntity("purchase_default_value", null, null, false, false).getJSONObject(0);
	}

	/**
	 * Lists the PO closure fields whose is_mandatory is true. closePurchaseOrder reads "field"
	 * from each entry as the column to check and "name" as the label to report.
	 */
	private JSONArray getMandatoryPOClosureFields() throws Exception {
		JSONObject mandateCrit = new JSONObject().put("field", "is_mandatory").put("condition", "is").put("values", true);
		JSONObject list_info = new JSONObject().put("search_criteria", new JSONArray().put(mandateCrit));
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("po_closure_field", list_info, null, null, true, true);
		return apireq.result.getResultJSON(EntityOperation.GET).getJSONArray("po_closure_fields");
	}

	public static JSONObject getVendorCurrency(Long vendorID) throws Exception {
		return PurchaseOrderAPIUtil.getVendor(vendorID).getJSONObject("currency");
	}

	/**
	 * Instance form of getPOItems with no filter_by value.
	 */
	public JSONArray getPOItems(Long poID) throws Exception {
		return PurchaseOrderAPIUtil.getPOItems(poID, null);
	}

	public static JSONArray getPOItems(Long poID, String filterBy) throws Exception {
		// Requests one page of at most 200 items starting at index 1, sorted by id. An order with
		// more items returns only its first 200 here.
		JSONObject listInfo = new JSONObject().put("start_index", 1).put("row_count", 200).put("sort_field", "id");
		if(filterBy != null){
			listInfo.put("filter_by", filterBy);
		}
		String url = "/purchase_orders/"+poID+"/items";
		// Lists the items through the order's own items URL. optJSONArray returns null when the
		// response has no "items" key.
		return SDPAPIUtil.invokeListAPICall("po_item", listInfo, url, null, true, false).er.getResultJSON(EntityOperation.GET).optJSONArray("items");
	}

	/**
	 * Finds the first product-vendor association for the vendor. It builds a "vendor.id is X"
	 * criterion and, when possible, nests an ANDed child on the product, using the product id if
	 * present and otherwise the product name. For example, vendor 5 with product {"name":"Mouse"}
	 * searches for vendor.id is 5 AND product.name is "Mouse". When the product has neither key,
	 * only the vendor criterion applies, so any association of that vendor can come back. A null
	 * product returns null with no query.
	 */
	public JSONObject getProductVendor(JSONObject vendorJson, JSONObject productJson) throws Exception {
		if(productJson == null){
			return null;
		}
		JSONObject prodVendCrit = new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", vendorJson.getLong("id"));
		if(!productJson.isNull("id")) {
			prodVendCrit.put("children", new JSONArray().put (new JSONObject().put("field", "product.id").put("condition", "is").put("value", productJson.getLong("id")).put("logical_operator", "AND")));
		} else  if(!productJson.isNull("name")){
			prodVendCrit.put("children", new JSONArray().put (new JSONObject().put("field", "product.name").put("condition", "is").put("value", productJson.get("name").toString()).put("logical_operator", "AND")));
		}
		JSONObject list_info = new JSONObject().put("search_criteria", prodVendCrit);
                APIRequest apiReq = SDPAPIUtil.invokeListAPICall("product_vendor_association", list_info, null, null, true, true);
		JSONArray result = apiReq.er.getResultJSON(EntityOperation.GET).optJSONArray("product_vendor_associations");
		// Only the first match is used; an empty result gives null.
		if(result.length() > 0) {
			return (JSONObject)result.get(0);
		}
		return null;
	}

	/**
	 * Service counterpart of getProductVendor, with the same rules: the service id takes
	 * precedence over its name, the first vendor_service_association wins, and a null service
	 * returns null without a query.
	 */
	public JSONObject getServiceVendor(JSONObject vendorJson, JSONObject serviceJson) throws Exception {
		if(serviceJson == null){
			return null;
		}
		JSONObject serVendCrit = new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", vendorJson.getLong("id"));
		if(!serviceJson.isNull("id")) {
			serVendCrit.put("children", new JSONArray().put (new JSONObject().put("field", "vendor_service.id").put("condition", "is").put("value", serviceJson.getLong("id")).put("logical_operator", "AND")));
		} else if(!serviceJson.isNull("name")){
			serVendCrit.put("children", new JSONArray().put (new JSONObject().put("field", "vendor_service.name").put("condition", "is").put("value", serviceJson.get("name").toString()).put("logical_operator", "AND")));
		}
		JSONObject list_info = new JSONObject().put("search_criteria", serVendCrit);
                APIRequest apiReq = SDPAPIUtil.invokeListAPICall("vendor_service_association", list_info, null, null, true, true);
		JSONArray result = apiReq.er.getResultJSON(EntityOperation.GET).optJSONArray("vendor_service_associations");
		if(result.length() > 0) {
			return (JSONObject)result.get(0);
		}
		return null;
	}

	/**
	 * Maps each ColumnAliases id to a one-entry object {COLUMNNAME: OPERATION}, built from aliases
	 * defined for PurchaseOrder_Fields whose column name matches the "UDF_COST*" pattern. For
	 * example, alias 12 for UDF_COST1 whose CONFIG_JSON is {"OPERATION": v} yields 12 mapped to
	 * {"UDF_COST1": v}. When the query finds no rows, the map is empty.
	 */
	public HashMap<Long, Object> getFieldType() throws Exception {
		HashMap<Long, Object> udf_fields = new HashMap<Long, Object>();
		SelectQueryImpl sql = null;
		sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields", 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 2));
		sql.setCriteria(criteria);
		DataObject udfDO = DataAccessUtil.getInstance().get(sql);
		if(udfDO.containsTable("ColumnAliases")) {
			Iterator fieldRows = udfDO.getRows("ColumnAliases");
			while(fieldRows.hasNext()) {
				Row fieldRow = (Row) fieldRows.next();
				Long id = (Long) fieldRow.get("COLUMNALIASESID");
				JSONObject obj = new JSONObject();
				String columnName = (String) fieldRow.get("COLUMNNAME");
				String operation = (String) fieldRow.get("CONFIG_JSON");
				// CONFIG_JSON must hold valid JSON with an OPERATION key; otherwise the JSONObject
				// constructor or get throws a JSONException and the whole call fails.
				JSONObject operObj = new JSONObject(operation);
				obj.put(columnName, operObj.get("OPERATION"));
				udf_fields.put(id, obj);
			}
		}
		return udf_fields;
	}

	/**
	 * Lists the convenience operation names each request type accepts. This list must match the
	 * names handled in handlePurchaseConvenienceOperation. DELETE, and any type not listed, get an
	 * empty list.
	 */
	public List<String> getPurchaseConvenienceOperations(EntityOperation operation) throws Exception {
		List<String> toReturn = new ArrayList<>();
		if (EntityOperation.ADD == operation) {
			toReturn.add("email_owner");
			toReturn.add("email_vendor");
		} else if (EntityOperation.UPDATE == operation) {
			toReturn.add("order");
			toReturn.add("cancel");
			toReturn.add("receive_invoice");
			toReturn.add("payment_done");
			toReturn.add("close");
		} else if (EntityOperation.GET == operation) {
			toReturn.add("get_in_base_currency");
			toReturn.add("email_owner");
			toReturn.add("email_vendor");
			toReturn.add("receive_invoice");
			toReturn.add("payment_done");
			toReturn.add("cancel");
			toReturn.add("close");
			toReturn.add("order");
		} else if (EntityOperation.DELETE == operation) {
			return toReturn;
		}
		return toReturn;
	}

	/**
	 * Routes a convenience operation by request type and name. UPDATE names change the order's
	 * status or send the order mail; ADD names send mail; GET names return either the order in
	 * base currency or the prefilled mail for the action without performing it. Unknown names, and
	 * every DELETE, return null. An SDPAPIException passes through unchanged; any other exception
	 * is logged and replaced by SDPAPIException(4004).
	 */
	public APIResult handlePurchaseConvenienceOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		try {
			if (apiRequest.operation == EntityOperation.UPDATE) {
				if ("order".equals(operationName)) {
					// "order" goes through SendEMail, which mails the vendor and then moves the
					// status to Ordered.
					return SendEMail(apiRequest, "order");
				} else if ("close".equals(operationName)) {
					return closePurchaseOrder(apiRequest);
				} else if ("cancel".equals(operationName)) {
					return cancelPurchaseOrder(apiRequest);
				} else if ("receive_invoice".equals(operationName)) {
					return receiveInvoice(apiRequest);
				} else if ("payment_done".equals(operationName)) {
					return paymentDone(apiRequest);
				}
			} else if (apiRequest.operation == EntityOperation.ADD) {
				if ("email_owner".equals(operationName)) {
					return SendEMail(apiRequest, "email_owner");
				} else if ("email_vendor".equals(operationName)) {
					return SendEMail(apiRequest, "email_vendor");
				}
			} else if (apiRequest.operation == EntityOperation.DELETE) {
				return null;
			} else if (apiRequest.operation == EntityOperation.GET) {
				// Apart from the base-currency view, every GET name returns the notification that
				// the matching action would send, so a client can show and edit it before sending.
				if ("get_in_base_currency".equals(operationName)) {
					return getPurchaseOrderInBaseCurrency(apiRequest);
				} else if ("email_owner".equals(operationName)) {
					return getPOActionObject(apiRequest, "email_owner");
				} else if ("email_vendor".equals(operationName)) {
					return getPOActionObject(apiRequest, "email_vendor");
				} else if ("receive_invoice".equals(operationName)) {
					return getPOActionObject(apiRequest, "receive_invoice");
				} else if ("payment_done".equals(operationName)) {
					return getPOActionObject(apiRequest, "payment_done");
				} else if ("cancel".equals(operationName)) {
					return getPOActionObject(apiRequest, "cancel");
				} else if ("close".equals(operationName)) {
					return getPOActionObject(apiRequest, "close");
				} else if ("order".equals(operationName)) {
					return getPOActionObject(apiRequest, "order");
				}
			}
		} catch (Exception e) {
			if (e instanceof SDPAPIException) {
				throw e;
			} else {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new SDPAPIException(4004);
			}
		}
		return null;
	}

	/**
	 * Builds the default notification for the action from the order held in authInfo.oldBean, with
	 * no user input, and removes "type" from what is returned. Any failure is recorded as a
	 * failure message in the response instead of being thrown.
	 */
	private APIResult getPOActionObject(APIRequest apiRequest, String operation) throws Exception {
		PurchaseOrderBean poBean = (PurchaseOrderBean) apiRequest.authInfo.oldBean;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
		EntityMessages em = new EntityMessages();
		try {
			JSONObject jobj = getNotification(poBean, operation, null);
			jobj.remove("type");
			er.setData(jobj);
		} catch (Exception ex) {
			em.addFailure(ex);
		}
		er.addMessages(em);
		return new APIResult(er);
	}

	/**
	 * Decides whether the caller may go ahead. A missing role makes it return false; a status that
	 * forbids the operation makes it throw SDPAPIException. Sub-requests always pass. The order is
	 * reloaded so status checks use stored data, and convenience names with no branch below fall
	 * through to true. In _links mode, or for error code 4002, a thrown exception becomes false,
	 * so the action is left out rather than reported as an error.
	 */
	public Boolean isAuthorized(EntityBeanObject preBean, EntityBeanObject inputEob, APIRequest apiRequest, AuthInfo info) throws Exception {
		if (apiRequest.isSubRequest()) {
			return true;
		}
                EntityOperation operation = info.originalEntityOperation;
		String convenienceOperationName = info.operationName;
		Boolean isApprovalConfigured = false;
		Boolean isPRCanceled = false;
		try {
			PurchaseOrderBean oldPOBean = null;
			String oldStatus = null;
			// The bean handed in is replaced by a fresh load by its id, and loaded a second time
			// if the status is still null, so oldStatus reflects what is stored.
			if (preBean!= null) {
				oldPOBean = (PurchaseOrderBean) preBean;
				oldPOBean = getPurchaseOrder(oldPOBean.getId());
				if(oldPOBean.getStatus() == null)
				{
					oldPOBean = getPurchaseOrder(oldPOBean.getId()); //updated oldPOBean
				}
				oldStatus = oldPOBean.getStatus();
			}
			else if (apiRequest.entityId != null) {
				oldPOBean = PurchaseOrderAPIUtil.getPurchaseOrder(apiRequest.entityId);
				oldStatus = oldPOBean.getStatus();
			}
			// Approval configuration and the canceled state of the linked purchase request are
			// checked only when the request names an entity; otherwise both stay false.
			if(apiRequest.entityId != null) {
				isApprovalConfigured = isApprovalConfigured(oldPOBean.getId());
				isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(oldPOBean.getId());
			}
			// An Open order with no approval levels counts as Approved for every check below. For
			// example, an Open order with zero levels gets "Approved", so "order" and
			// "email_vendor" accept it.
			if("Open".equals(oldStatus) && !isApprovalConfigured) {
				oldStatus = "Approved";
			}
			// Plain edits and deletes: an update is refused on Canceled or Closed orders. When the
			// linked purchase request is canceled, the only update allowed is one whose input sets
			// the status name to "Canceled".
			if (convenienceOperationName == null || "edit".equals(convenienceOperationName) || "delete".equals(convenienceOperationName)) {
				if (EntityOperation.UPDATE == operation) {
					if ("Canceled".equals(oldStatus) || "Closed".equals(oldStatus)) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
					else if (isPRCanceled) {
						if (!inputEob.has("status")) {
							throw new SDPAPIException("sdp.purchase.request.pr.canceled.warn", 4001);
						}
						else if (!inputEob.optJSONObject("status").optString("name").equals("Canceled")){
							throw new SDPAPIException("sdp.purchase.request.pr.canceled.warn", 4001);
						}
					}
				}
			}
			else {
				// A canceled purchase request blocks every convenience operation except cancel,
				// uploads and get_in_base_currency.
				if (isPRCanceled && !"cancel".equals(convenienceOperationName) && !"uploads".equals(convenienceOperationName) && !"get_in_base_currency".equals(convenienceOperationName)) {
					throw new SDPAPIException("sdp.purchase.request.pr.canceled.warn", 4001);
				}
				if("uploads".equals(convenienceOperationName)) {
					// Uploads need both the create and the modify role.
					if(!(apiRequest.isUserInRole("CreatePurchaseOrder") && apiRequest.isUserInRole("ModifyPurchaseOrder"))) {
						return false;
					}
				} else if("get_in_base_currency".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ViewPurchaseOrder")) {
						return false;
					}
					// Viewing in base currency is refused when the vendor currency already is the
					// base currency.
					if(PurchaseOrderAPIUtil.isPOInBaseCurrency(oldPOBean)) {
						throw new SDPAPIException("sdp.purchase.basecurrency.failure.msg", 4004);
					}
				} else if ("email_vendor".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ViewPurchaseOrder")) {
						return false;
					}
					// The vendor can be mailed from Approved onward, and from Canceled, but not
					// from Open, Pending Approval, Rejected or Closed. An Open order without
					// approval levels already reads as Approved here.
					if (!("Approved".equals(oldStatus) || "Partially Received".equals(oldStatus) || "Items Received".equals(oldStatus) || "Ordered".equals(oldStatus) || "Payment Done".equals(oldStatus) || "Invoice Received".equals(oldStatus) || "Canceled".equals(oldStatus))) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				}
				else if ("order".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ModifyPurchaseOrder")) {
						return false;
					}
					// Ordering is allowed only from Approved, which, per the mapping above,
					// includes an Open order without approval levels.
					if (!"Approved".equals(oldStatus)) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				} else if ("cancel".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("CancelPurchaseOrder")) {
						return false;
					}
					// Once a received_date is set, the order can no longer be canceled; otherwise
					// the status must be one of the pre-ordering or Ordered states listed next.
					if (!oldPOBean.isNull("received_date")) {
						throw new SDPAPIException("sdp.purchase.cancelerror", 4001);
					}
					if (!("Open".equals(oldStatus) || "Pending Approval".equals(oldStatus) || "Approved".equals(oldStatus) || "Rejected".equals(oldStatus) || "Ordered".equals(oldStatus))) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				} else if ("receive_invoice".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ModifyPurchaseOrder")) {
						return false;
					}
					// An invoice can be marked received only after items arrive or payment is
					// done.
					if (!("Items Received".equals(oldStatus) || "Payment Done".equals(oldStatus))) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				} else if ("payment_done".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ModifyPurchaseOrder")) {
						return false;
					}
					// Payment can be marked done only after items arrive or the invoice is
					// received.
					if (!("Items Received".equals(oldStatus) || "Invoice Received".equals(oldStatus))) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				} else if ("close".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ModifyPurchaseOrder")) {
						return false;
					}
					// Closing depends only on POUtil reporting every item as received; the status
					// itself is not compared here.
					Boolean isFullyReceived = POUtil.getInstance().getPOReceivedStatus(apiRequest.entityId);
					if (!isFullyReceived) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				} else if ("reconcile".equals(convenienceOperationName) && apiRequest.isUserInRole("ModifyInventoryWS")) {
					if(!apiRequest.isUserInRole("ModifyInventoryWS")) {
						return false;
					}
					if ("Canceled".equals(oldStatus)) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
					if (!oldPOBean.isNull("received_date")) {
						throw new SDPAPIException("sdp.purchase.operation.error", 4001);
					}
				} else if("receive_items".equals(convenienceOperationName)) {
					if(!apiRequest.isUserInRole("ModifyPurchaseOrder")) {
						return false;
					} 
					// Receiving items is refused once everything has been received, and allowed
					// only from Approved, Partially Received or Ordered.
					Boolean isFullyReceived = POUtil.getInstance().getPOReceivedStatus(apiRequest.entityId);
					if (isFullyReceived) {
						throw new SDPAPIException("sdp.purchase.item.alreadyreceived.error.msg", 4004);
					}
					if (!("Approved".equals(oldStatus) || "Partially Received".equals(oldStatus) || "Ordered".equals(oldStatus))) {
						throw new SDPAPIException("sdp.purchase.operation.error", oldStatus, 4001, "status");
					}
				}
			}
		} catch (SDPAPIException apiEx) {
			// Error code 4002, or a call made while building links, turns the refusal into false;
			// every other refusal is thrown on to the caller.
			if(apiEx.getErrorCode() == 4002 || "_links".equals(apiRequest.convenienceOperationName)) {
				return false;
			}
			throw apiEx;
		}
		return true;
	}

	/**
	 * Writes custom_po_id onto the purchase defaults record, whose id comes from the first entry
	 * of that list. A failed update is logged at INFO level with the messages of the first message
	 * set and is not thrown.
	 */
	public static void updateCustomID(Long customID) throws Exception {
		JSONObject inputJson = new JSONObject();
		inputJson.put("custom_po_id", customID);
		Long entityId = PurchaseOrderAPIUtil.getPurchaseDefaultValue().optLong("id");
                APIRequest apiReq = SDPAPIUtil.invokeUpdateAPI("purchase_default_value", entityId, null, inputJson, null, true, true, false, true,null, false);
		if (apiReq.er.getFinalStatus().equals(MessageType.FAILED)) {
			LOGGER.log(Level.INFO, "Error updating purchase order custom id:" + ((EntityMessages) apiReq.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
		}
	}

	/**
	 * An order counts as having approval configured when POUtil reports at least one approval
	 * level for it.
	 */
	public static Boolean isApprovalConfigured(Long poId) throws Exception {
		int levelCount = (POUtil.getInstance()).getTotalNoOfApprovalLevel(poId);
		if(levelCount>0){
			return true;
		}
		return false;
	}

	/** Whether the user may approve the purchase request (PurchaseRepository decides). */
	public Boolean canApprovePR(Long requestId, Long userId) throws Exception {
		return new PurchaseRepository().canApprovePR(requestId, userId);
	}

	/**
	 * Designated PO approvers always get true. Anyone else gets true only when the purchase
	 * defaults set can_owner_approve_po and the user owns the order. For example, non-approver
	 * user 7 on an order owned by 7 gets true with the flag on and false with it off. optLong
	 * gives 0 for an owner without an id, which matches no real user.
	 */
	public Boolean canApprovePO(Long poId,Long userId) throws Exception {
		PurchaseOrderBean poBean = PurchaseOrderAPIUtil.getPurchaseOrder(poId);
		JSONObject purchaseDefaultConfig = getPurchaseDefaultValue();
		Boolean isPOApprover = POUtil.isPOApprover(userId);
		Long OwnerId = poBean.getOwner().optLong("id");
		Boolean canOwnerApprove = purchaseDefaultConfig.optBoolean("can_owner_approve_po");

		if(!isPOApprover) {
			if(canOwnerApprove && OwnerId.equals(userId)){
			}
			else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Reports whether the given column of the order's PurchaseOrder_Fields row holds a value;
	 * closePurchaseOrder calls it once per mandatory closure field.
	 */
	private Boolean validatePOClosure(Long poID,String field) throws Exception {
	    SelectQueryImpl sql = null;
		sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields","*"));
		Criteria cri = new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"), poID, 0);
		sql.setCriteria(cri);
		DataObject obj = DataAccessUtil.getInstance().get(sql);
		Row row = obj.getFirstRow("PurchaseOrder_Fields");
		if(row.get(field)==null) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the list of action links shown for an order. It reads the caller's roles, the
	 * approval setup, the owner and the resource types received, then walks superLinks and keeps
	 * each entry whose name and conditions match, after giving it a localized "key" label. Entries
	 * whose name has no branch below are not copied. The associate_request link is added first
	 * whenever the requests tab is enabled, whatever the status.
	 */
	public static JSONArray getLinks(Long poId,APIRequest apiRequest,String status,JSONArray superLinks) throws Exception{
		Boolean canView = apiRequest.isUserInRole("ViewPurchaseOrder");
		Boolean canCreate = apiRequest.isUserInRole("CreatePurchaseOrder");
		Boolean canModify = apiRequest.isUserInRole("ModifyPurchaseOrder");
		Boolean candelete = apiRequest.isUserInRole("DeletePurchaseOrder");
		Boolean canViewInvt = apiRequest.isUserInRole("ViewInventoryWS");
		Boolean canCancel = Boolean.valueOf(apiRequest.isUserInRole("CancelPurchaseOrder"));
		Boolean isITHelpdesk = MDHSettings.getInstance().isITHelpdesk();
		Boolean isApprovalConfigured = PurchaseOrderAPIUtil.isApprovalConfigured(poId);
		Long loggedUserId = apiRequest.userId;
		Long poOwnerId = POUtil.getInstance().getPOOwnerId(poId);
		Boolean isEnableServiceReqTab = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && apiRequest.isUserInRole("ViewRequests");
		// The requests tab shows for users who can view purchase requests, or, in a service desk
		// build with the service catalog enabled, for users who can view requests. Associating a
		// request also needs both the modify-requests and the modify-order roles.
		Boolean isEnableReqTab = apiRequest.isUserInRole("ViewPR") || isEnableServiceReqTab;
		Boolean isAllowedToAssociateReq = false;
		isAllowedToAssociateReq  = isEnableReqTab && apiRequest.isUserInRole("ModifyRequests") && canModify;
		// The owner of the order can cancel even without the cancel role; other users need both
		// the cancel and the view role.
		if ((canCancel && canView) || poOwnerId.equals(loggedUserId) ) {
			canCancel = true;
		}

		// The received resource types decide the inventory links. For example, ["Asset"] enables
		// the assets link but not the software link, and an empty list enables neither.
		ArrayList getAllReceivedResourceType = new POUtil().getAllReceivedResourceType(poId);
		Boolean isSWLicenseReceived = false;
		Boolean isHardwareReceived = false;
		  if(!getAllReceivedResourceType.isEmpty() && getAllReceivedResourceType.contains("Software")) {
		  isSWLicenseReceived = true; 
		  }
		  
		  if(!getAllReceivedResourceType.isEmpty() && (getAllReceivedResourceType.contains("Asset") || getAllReceivedResourceType.contains("Component"))) {
		  isHardwareReceived = true; 
		  }
		 
	
		JSONArray links = new JSONArray();
		JSONObject assoServiceReq = new JSONObject();
		JSONObject reqTab = new JSONObject();
		JSONObject invoice = new JSONObject();
		JSONObject payment = new JSONObject();
		JSONObject emailVendorObj = new JSONObject();
		JSONObject emailOwnerObj = new JSONObject();
		invoice.put("method","post");
		invoice.put("name","add_invoice");
		payment.put("method","post");
		payment.put("name","add_payment");
		assoServiceReq.put("method","get");
		assoServiceReq.put("name","associate_service_request");
		reqTab.put("method","get");
		reqTab.put("name","associate_request");
		// The invoice, payment and service-request descriptors are appended to the caller's
		// superLinks array itself, so that array grows with each call.
		superLinks.put(invoice);
		superLinks.put(payment);
		superLinks.put(assoServiceReq);
		if(isEnableReqTab) {
			links.put(reqTab);
		}
		
		for(int i=0; i<superLinks.length(); i++) {
			JSONObject action = (JSONObject)superLinks.get(i);
			String name = action.optString("name");
			if(name.equals("edit")) {
				if(!status.equals("Closed") && !status.equals("Canceled") && canModify) {
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.common.edit"));
					links.put(obj);
				}
			}else if(name.equals("associate_request")) {
				if(!status.equals("Rejected") && !status.equals("Canceled") && isAllowedToAssociateReq) 
				{
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.requesttab.action.associate"));
					links.put(obj);
				} 
			}else if(name.equals("approve")) {
				if(status.equals("Pending Approval") && canCreate) {
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.submit"));
					links.put(obj);
				}
			}else if (name.equals("cancel")) {
				// The cancel link disappears once any receiving, invoicing, payment or closure has
				// happened, and on already canceled orders.
				if(!(status.equals("Closed") || status.equals("Canceled") || status.equals("Partially Received") || status.equals("Items Received") || status.equals("Payment Done") || status.equals("Invoice Received")) && canCancel) {
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.cancel"));
					links.put((Object)superLinks.get(i));
				}
			}else if (name.equals("order")) {
				// The order link shows for Open orders, and for Approved orders only when approval
				// levels exist; it also needs the create or modify role.
				if((status.equals("Open") || (isApprovalConfigured && status.equals("Approved"))) && (canCreate || canModify)){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.orderthis.po"));
					links.put(obj);
				}
			}else if(name.equals("receive_items")) {
				if((status.equals("Open") || (isApprovalConfigured && status.equals("Approved")) || status.equals("Ordered") || status.equals("Partially Received")) && (canCreate || canModify)){
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.receiveItems.Pview.receiveItems"));
					links.put(obj);
				}
			}else if (name.equals("delete")) {
				if(!(status.equals("Closed") || status.equals("Partially Received")) && candelete){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.deletePO"));
					links.put(obj);
				}
			}else if (name.equals("associated_assets")) {
				// The assets and software links need the view-inventory role, a status at or after
				// partial receipt, and at least one received resource of the matching kind.
				if((status.equals("Partially Received") || status.equals("Items Received") || status.equals("Closed") || status.equals("Invoice Received") || status.equals("Payment Done")) && canViewInvt && isHardwareReceived){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.Assets"));
					links.put(obj);
				}
			}else if (name.equals("associated_software")) {
				if((status.equals("Partially Received") || status.equals("Items Received") || status.equals("Closed") || status.equals("Invoice Received") || status.equals("Payment Done")) && canViewInvt && isSWLicenseReceived ){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.Softwares.title"));
					links.put(obj);
				}
			}else if (name.equals("reconcile")) {
				// The reconcile link follows the same status and role rule but depends on the IT
				// help desk setting instead of received resource types.
				if((status.equals("Partially Received") || status.equals("Items Received") || status.equals("Closed") || status.equals("Invoice Received") || status.equals("Payment Done")) && canViewInvt && isITHelpdesk){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.reconcile.label"));
					links.put(obj);
				}
			} else if(name.equals("add_invoice")) {
				// Invoice and payment details can be added from Approved (only with approval
				// levels) or Ordered onward, with no role check.
				if(((isApprovalConfigured && status.equals("Approved")) || status.equals("Ordered") || status.equals("Items Received") || status.equals("Partially Received") || status.equals("Payment Done") || status.equals("Invoice Received"))){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.invoice.adddetails.txt"));
					links.put(obj);
				}
			}else if (name.equals("receive_invoice")) {
				if((status.equals("Items Received") || status.equals("Payment Done"))){
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.invoice.received.txt"));
					links.put(obj);
				}
			} else if(name.equals("add_payment")) {
				if(((isApprovalConfigured && status.equals("Approved")) || status.equals("Ordered") || status.equals("Items Received") || status.equals("Partially Received") || status.equals("Payment Done") || status.equals("Invoice Received"))){ 
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.paymentdetails.addpayment.txt"));
					links.put(obj);
				}
			} else if (name.equals("payment_done")) {
				if ((status.equals("Items Received")|| status.equals("Invoice Received"))) {
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.payment.done"));
					links.put(obj);
				}
		    }else if (name.equals("email_vendor")) {
				// Unlike the check in isAuthorized, this link needs approval levels for Approved,
				// and it does not list Invoice Received.
				if((isApprovalConfigured && status.equals("Approved")) || status.equals("Partially Received") || status.equals("Items Received") || status.equals("Ordered") || status.equals("Payment Done") || status.equals("Canceled") ) {
					JSONObject obj = (JSONObject) superLinks.get(i);
					obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.EMVendor.title"));
					links.put(obj);
				}
		    }else if (name.equals("email_owner")) {
		    	JSONObject obj = (JSONObject) superLinks.get(i);
				obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.addNew.view.EMOwner.title"));
				links.put(obj);
				
		    }else if(name.equals("history")) {
				JSONObject obj = (JSONObject) superLinks.get(i);
				obj.put("key", SDResourceBundle.getI18nMsg("sdp.purchase.historytab"));
				links.put(obj);
			} 
			
		}

		return links;
	}

	/**
	 * Looks up a purchase status by exact name and returns the id of the first match. The action
	 * methods use it to build the status bean they send with an update. A match without an id
	 * gives 0.
	 */
	public static Long getPurchaseStatusID(String statusName) throws Exception {
		JSONObject searchRule = new JSONObject().put("field", "name").put("condition", "is").put("value", statusName);
		JSONObject list_info = new JSONObject().put("search_criteria", searchRule);
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_status", list_info, null, null, true, true);
		JSONObject status = apireq.result.getResultJSON(EntityOperation.GET).optJSONArray("purchase_status").optJSONObject(0);
		return status.optLong("id");
	}

	/**
	 * Sends the owner, vendor or order mail. Outgoing mail must be configured. It builds the
	 * notification, adds the print-preview HTML to the body, writes that HTML to a popreview.html
	 * attachment with the logo inlined, sends the mail, records it and links the record to the
	 * order. For "order", it then moves the order to Ordered. Failures become failure messages in
	 * the response, which is always returned.
	 */
	private APIResult SendEMail(APIRequest apiRequest, String operation) throws Exception {
		if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			throw new SDPAPIException("sdp.puchase.POStatusChange.mailNotif1", 4004);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		PurchaseOrderBean oldPOBean = (PurchaseOrderBean) apiRequest.authInfo.oldBean;
		Long poID = oldPOBean.getLong("id");
		Long userID = apiRequest.userId;
		EntityMessages em = new EntityMessages();
		String ccAddress = null;
		String toAddress = null;
		String desc = null;
		Long notificationId = null;
		Long modificationDate = Long.valueOf(System.currentTimeMillis());
		try {
			JSONObject inputNotfJSON = apiRequest.inputData.getInputJSON();
			// Only the order operation reads is_notify from the input; owner and vendor mail are
			// always sent.
			Boolean isNotify = true;//default we will send notification
			if (inputNotfJSON != null) {
				inputNotfJSON = inputNotfJSON.optJSONObject("notification");
				isNotify = "order".equals(operation) ? inputNotfJSON.optBoolean("is_notify") : true;
			}
			if (isNotify) {
				JSONObject notfObj = getNotification(oldPOBean, operation, inputNotfJSON);
				// The subject must come from the caller's input even though getNotification can
				// fill a default; "to" may come from the input or from the vendor or owner address
				// getNotification adds.
				if (inputNotfJSON == null || inputNotfJSON.isNull("subject")) {
					throw new SDPAPIException(4001,"subject");
				}
				if(!notfObj.has("to")) {
					throw new SDPAPIException(4001,"to");
				}
				else {
					toAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(notfObj.getJSONArray("to"));
				}
				if(notfObj.has("cc")) {
					JSONArray ccArray = notfObj.getJSONArray("cc");
					ccAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(ccArray);
				}
				if ("email_owner".equals(operation) || "email_vendor".equals(operation) || "order".equals(operation)) {
					// The mail body is the HTML-encoded comments, two newlines, then the filled
					// print-preview template, which receives the encoded comments as its custom
					// description.
					desc = notfObj != null ? XSSEncoder.getInstance().encodeHTML(notfObj.optString("comments")) : "";
					desc = desc + "\n\n" + getInmailTemplateContent(oldPOBean, operation, desc);
					notfObj.put("description", desc);
				}
				String subject = notfObj.optString("subject");
				String mailContent = notfObj.optString("description");
				String attachSize = "";
				HashMap inlineImages = new LinkedHashMap(1);
				boolean hasCustomLogo = POUtil.getInstance().hasCustomLogo();
				// Uses the custom logo file when one exists, otherwise the default logo, both
				// under custom/customimages in the root directory. The path is passed as the
				// COMPANYLOGO inline image.
				String pologo = "AcmeLogo.gif";
				if (hasCustomLogo) {
					pologo = "CompanyLogo.gif";
				}
				pologo = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + pologo;
				inlineImages.put("COMPANYLOGO", pologo);
				String notificationType = null;
				String[] attFiles = null;
				// The attachment is written to the relative path popreview.html, so it lands in
				// the process's working directory and is rewritten on every send.
				attFiles = new String[] { "popreview.html" };
				File file = new File("popreview.html");
				file.createNewFile();
				FileOutputStream fout = null;
				BufferedWriter out = null;
				try {
					fout = new FileOutputStream(new File("popreview.html"));
					out = new BufferedWriter(new OutputStreamWriter(fout, "UTF8"));
					if (desc != null) {
						mailContent = desc;
					}
					String encodedLogo = null;
					try {
						encodedLogo = Base64FileEncoder.encodeFile(pologo);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The attachment cannot use cid: images, so the logo reference is replaced by
					// its Base64 encoding. Base64 text has no "$" or "\" characters, so replaceAll
					// takes it literally.
					String tmp = mailContent.toString().replaceAll("cid:COMPANYLOGO", encodedLogo);
					out.write(tmp);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					out.close();
					fout.close();
				}
				// The type recorded with the notification is Owner, Vendor or Ordered, matching
				// the operation.
				if (operation.equals("email_owner")) {
					notificationType = "Owner";
				} else if (operation.equals("email_vendor")) {
					notificationType = "Vendor";
				} else if (operation.equals("order")) {
					notificationType = "Ordered";
				}
				String messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, subject, mailContent, ccAddress, "text/html", attFiles, userID, inlineImages);
				// A null message id means the mail was not sent; no message is added in that case,
				// and for "order" the status is left unchanged.
				if (messageId != null) {
					Long recepientId = null;
					if (userID != null) {
						recepientId = new Long(userID.longValue());
					}
					notificationId = NotificationFactory.getInstance().populateNotificationTable(recepientId, userID, subject, mailContent, notificationType, messageId, toAddress, ccAddress, attachSize, "PONotifications");
					if (notificationId != null) {
						try {
							// If linking the notification to the order fails, this is logged and
							// written to the error log, but no failure message reaches the
							// response.
							ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
							em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.mail.successNote");
						} catch (ServiceDeskException sde) {
							String msg = "Exception while trying to populate table Notify_PO, for notification sent for PurchaseOrder ID : " + poID;
							LOGGER.log(Level.SEVERE, msg);
							ServiceDeskUtil.getInstance().populateErrorLog("PurchaseOrder", msg + " " + sde.getMessage(), "");
						}
					} else {
						em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.failNote");
					}
				}
			}
			// The status moves to Ordered when the mail was sent and recorded, or when no mail was
			// requested. For example, with is_notify false the order becomes Ordered without a
			// mail; with is_notify true and no notification id, it stays as it was.
			if ("order".equals(operation) && ((isNotify && (notificationId != null)) || (!isNotify))) {
				JSONObject newPOBean = new JSONObject();
				EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status",getPurchaseStatusID("Ordered"));
				newPOBean.put("status", status);
				// The stored comment is the timestamp, ":::", then a resource key, and the same
				// timestamp becomes the ordered_date.
				newPOBean.put("comments", modificationDate + ":::ae.purchase.order.listview.tooltip.ordered.state");
				newPOBean.put("ordered_date", modificationDate);
				newPOBean.put("is_shipping_include", false);
                                APIRequest result = SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, newPOBean, apiRequest.userId, true, true, false, true, null, false);
				if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.purchase.status.ordered.success.msg");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.purchase.status.ordered.failure.msg");
				}
			}
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Sends an already assembled notification without attachments, using its to, cc, subject and
	 * content, with the order's user id as sender, and records it in PONotifications. A missing
	 * "to" throws before sending. Errors while sending or recording are logged and give a null id,
	 * which callers report as a mail failure.
	 */
	private Long sendNotification(PurchaseOrderBean oldPOBean, JSONObject inputNotfJSON) throws Exception {
		if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			throw new SDPAPIException("sdp.puchase.POStatusChange.mailNotif1", 4004);
		}
		Long userId = oldPOBean.getUserId();
		String toAddress = null;
		String ccAddress = null;
		toAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(inputNotfJSON.getJSONArray("to"));
		if (inputNotfJSON.has("cc")) {
			ccAddress = SDPAPIJSONUtil.getInstance().jsonArrayToString(inputNotfJSON.getJSONArray("cc"));
		}
		String subject = inputNotfJSON.optString("subject");
		String content = inputNotfJSON.optString("content");
		String fileAttachments = "";
		String inlineAttachments = "";
		String[] attach = null;
		String attachSize = null;
		Long notificationId = null;
		String notificationType = null;
		try {
			String messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, subject, content, ccAddress, "text/html", attach, userId, inlineAttachments);
			if (messageId != null) {
				Long recepientId = null;
				if (userId != null) {
					recepientId = new Long(userId.longValue());
				}
				notificationId = NotificationFactory.getInstance().populateNotificationTable(recepientId, userId, subject, content, notificationType, messageId, toAddress, ccAddress, fileAttachments, attachSize, "PONotifications");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying to send Notification", e);
		}
		return notificationId;
	}

	/**
	 * Closes the order. When notifying, "to" and "subject" are required up front. Every mandatory
	 * closure field must already hold a value; if any is empty, the status stays unchanged and one
	 * failure message names the empty fields. Otherwise the status becomes Closed with the
	 * comments as history, the optional mail goes out after a successful update, the associated
	 * technicians are notified, and every purchase request raised for the order is marked Closed
	 * with a mail to its requester.
	 */
	private APIResult closePurchaseOrder(APIRequest apiRequest) throws Exception {
		Long poID = apiRequest.entityId;
		PurchaseOrderBean oldPOBean = (PurchaseOrderBean) apiRequest.authInfo.oldBean;
		Boolean isNotify = false;
		String comments = null;
		JSONObject inputNotfJSON = apiRequest.inputData.getInputJSON();
		if (inputNotfJSON != null) {
			inputNotfJSON = inputNotfJSON.optJSONObject("notification");
			isNotify = inputNotfJSON.optBoolean("is_notify");
			comments = inputNotfJSON.optString("comments");
			if (isNotify) {
				if(!inputNotfJSON.has("to")) {
					throw new SDPAPIException(4001,"to");
				}
				if(!inputNotfJSON.has("subject")) {
					throw new SDPAPIException(4001, "subject");
				}
			}
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("close");
		EntityMessages em = new EntityMessages();
		try {
			JSONArray poClosureFields = getMandatoryPOClosureFields();
			Boolean mandateCheck = true;
			String manFields = "";
			// Collects the labels of empty mandatory fields. For example, empty fields A and B
			// give "A,B,", which the failure message shows as "A,B".
			for(int i=0; i<poClosureFields.length(); i++) {
				JSONObject poManField = poClosureFields.getJSONObject(i);
				String field = poManField.optString("field");
				if(validatePOClosure(poID, field) == false) {
					mandateCheck = false;
					manFields = manFields + poManField.optString("name") + ",";
				}
			}  
			if(mandateCheck) {
				JSONObject newPOBean = new JSONObject();
				EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Closed"));
				newPOBean.put("status", status);
				newPOBean.put("history_comments", comments);

                                APIRequest result = SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, newPOBean, apiRequest.userId, true, true, false, true, null, false);
				if (result.er.getFinalStatus() == MessageType.SUCCESS) {
					if (isNotify) {
						JSONObject notfyMailObj = getNotification(oldPOBean, "close", inputNotfJSON);
						Long NotifId = sendNotification(oldPOBean, notfyMailObj);
						if (NotifId != null) {
							em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.mail.successNote");
						} else {
							em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.failNote");
						}
					}
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.purchase.status.closed.success.msg");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.purchase.status.closed.failure.msg");
				}
				// The technician notice and the request updates run after the update whatever its
				// outcome, using the status reloaded from the store.
				PurchaseOrderBean updatedPOBean = PurchaseOrderAPIUtil.getPurchaseOrder(poID);
				POUtil.getInstance().sendNotificationToAssociatedTechnicians(updatedPOBean.getStatus(), poID, comments);
				Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(poID);
				Long[] requestIDs = POUtil.getInstance().getRequestIds(requestDetails);
				if (requestIDs != null) {
					for (Long requestId : requestIDs) {
						PurchaseApprovalForm formObj = new PurchaseApprovalForm();
						formObj.setRequestId(requestId);
						formObj.setMailIds(new PurchaseRepository().getPRRequesterMailID(requestId));
						formObj.setEnableMailNotify(true);
						PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
						purchaseFactory.updatePRStatus(formObj,"Closed");
					}
				}
 			}
			else {
				// manFields cannot be empty here, because mandateCheck turns false only after a
				// label and comma are appended, so dropping the last character removes only the
				// trailing comma.
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.purchase.close.failuremsg" , new Object[] {manFields.substring(0, manFields.length()-1)});
			}
		} catch (Exception ex) {
			// Exceptions are rethrown; the finally block still attaches the messages gathered so
			// far to the response object.
			throw ex;
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Cancels the order. The notification input must contain "comments", and "to" when notifying.
	 * The status becomes Canceled. The optional mail is sent after the update whatever its result,
	 * and associated technicians are then told the reloaded status.
	 */
	private APIResult cancelPurchaseOrder(APIRequest apiRequest) throws Exception {
		Long poID = apiRequest.entityId;
		PurchaseOrderBean oldPOBean = (PurchaseOrderBean) apiRequest.authInfo.oldBean;
		Boolean isNotify = false;
		String comments = null;
		JSONObject inputNotfJSON = apiRequest.inputData.getInputJSON();
		if (inputNotfJSON != null) {
			inputNotfJSON = inputNotfJSON.optJSONObject("notification");
			isNotify = inputNotfJSON.optBoolean("is_notify");
			comments = inputNotfJSON.optString("comments");
		}
		if (!inputNotfJSON.has("comments")) {
			throw new SDPAPIException(4001,"comments");
		}
		if(isNotify && inputNotfJSON.isNull("to")) {
			throw new SDPAPIException(4001,"to");
		}
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("cancel");
		try {
			JSONObject inputJson = new JSONObject();
			EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Canceled"));
			inputJson.put("status", status);
			// The stored comment joins user id, time, the comment and a resource key with ":::".
			// For example, user 3 at time T with "duplicate" gives "3:::T:::duplicate:::" followed
			// by the key.
			inputJson.put("comments", apiRequest.userId + ":::" + System.currentTimeMillis() + ":::" + comments + ":::ae.purchase.order.listview.tooltip.canceled.state");
			inputJson.put("history_comments", comments);
                        APIRequest result = SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, inputJson, apiRequest.userId, true, true, false, true, null, false);
			if (result.er.getFinalStatus() == MessageType.SUCCESS) {
				em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.purchase.status.canceled.success.msg");
			} else {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.purchase.status.canceled.failure.msg");
			}
			PurchaseOrderBean updatedPOBean = PurchaseOrderAPIUtil.getPurchaseOrder(poID);
			JSONObject notfObj = null;
			if (isNotify) {
				notfObj = getNotification(oldPOBean, "cancel", inputNotfJSON);
				Long NotifId = sendNotification(oldPOBean, notfObj);
				if (NotifId != null) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.mail.successNote");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.failNote");
				}
			}
			POUtil.getInstance().sendNotificationToAssociatedTechnicians(updatedPOBean.getStatus(), poID, comments);

		} catch (Exception ex) {
			throw ex;
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Marks the invoice received. When notifying, "to" and "subject" are required and the mail is
	 * sent before the status changes; the status becomes Invoice Received only if that mail was
	 * recorded, or if no mail was requested. Errors become failure messages instead of exceptions.
	 */
	private APIResult receiveInvoice(APIRequest apiRequest) throws Exception {
		Long poID = apiRequest.entityId;
		Boolean isNotify = false;
		String comments = null;
		Long notificationId = null;
		JSONObject inputNotfJSON = apiRequest.inputData.getInputJSON();
		if (inputNotfJSON != null) {
			inputNotfJSON = inputNotfJSON.optJSONObject("notification");
			isNotify = inputNotfJSON.optBoolean("is_notify");
			comments = inputNotfJSON.optString("comments");
		}
		if (isNotify) {
			if (inputNotfJSON.isNull("to")) {
				throw new SDPAPIException(4001,"to");
			}
			if (inputNotfJSON.isNull("subject")) {
				throw new SDPAPIException(4001, "subject");
			}
		}
		PurchaseOrderBean oldPOBean = (PurchaseOrderBean) apiRequest.authInfo.oldBean;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("receive_invoice");
		try {
			if (isNotify) {
				JSONObject notfyMailObj = getNotification(oldPOBean, "receive_invoice", inputNotfJSON);
				notificationId = sendNotification(oldPOBean, notfyMailObj);
				if (notificationId != null) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.mail.successNote");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.failNote");
				}
			}
			// For example, is_notify true with a failed send leaves the status as it was and
			// reports only the mail failure.
			if ((isNotify && (notificationId != null)) || (!isNotify)) {
				JSONObject inputJson = new JSONObject();
				EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Invoice Received"));
				inputJson.put("status", status);
				inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.order.listview.tooltip.invoice.state");
				inputJson.put("history_comments", comments);
				APIRequest result = SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, inputJson, apiRequest.userId, true, true, false, true, null, false);
				if (result.er.getFinalStatus() == MessageType.SUCCESS) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.purchase.status.invoicereceived.success.msg");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.purchase.status.invoicereceived.failure.msg");
				}
			}
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Same flow as receiveInvoice for Payment Done, except that only "to" is required when
	 * notifying; getNotification fills in a default subject.
	 */
	private APIResult paymentDone(APIRequest apiRequest) throws Exception {
		Long poID = apiRequest.entityId;
		Boolean isNotify = false;
		String comments = null;
		Long notificationId = null;
		JSONObject inputNotfJSON = apiRequest.inputData.getInputJSON();
		if (inputNotfJSON != null) {
			inputNotfJSON = inputNotfJSON.optJSONObject("notification");
			isNotify = inputNotfJSON.optBoolean("is_notify");
			comments = inputNotfJSON.optString("comments");
		}
		if (isNotify) {
			if (inputNotfJSON.isNull("to")) {
				throw new SDPAPIException(4001,"to");
			}
		}
		PurchaseOrderBean oldPOBean = (PurchaseOrderBean) apiRequest.authInfo.oldBean;
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("payment_done");
		try {
			if (isNotify) {
				JSONObject notfyMailObj = getNotification(oldPOBean, "payment_done", inputNotfJSON);
				notificationId = sendNotification(oldPOBean, notfyMailObj);
				if (notificationId != null) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.common.mail.successNote");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.failNote");
				}
			}
			if ((isNotify && (notificationId != null)) || (!isNotify)) {
				JSONObject inputJson = new JSONObject();
				EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Payment Done"));
				inputJson.put("status", status);
				inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.order.listview.tooltip.payment.state");
				inputJson.put("history_comments", comments);
				APIRequest result = SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, inputJson, apiRequest.userId, true, true, false, true, null, false);
				if (result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.purchase.status.paymentdone.success.msg");
				} else {
					em.addLocalizedMesasge(MessageType.FAILED, "sdp.purchase.status.paymentdone.failure.msg");
				}
			}
		} catch (Exception ex) {
			em.addFailure(ex);
		} finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Resets the order's approvals as the system user. Every approval and approval level goes back
	 * to the to-be-sent status, and ApprovalHistory rows record each reset. If the first level
	 * then has exactly one approval and its approver is the order owner, that approval and its
	 * level are set to pending and the order moves to Pending Approval; otherwise the order is set
	 * to Open.
	 */
	public void handleResetApprovalLevels(Long moduleId) throws Exception{
		Long[] temp = null;
		Long currentTime = System.currentTimeMillis();
		Long systemUser= ServiceDeskUtil.getInstance().getSystemUser();
		String module = "purchase_order";
		String levelComment = SDResourceBundle.getI18nMsg("api.mla.common.level.reset.msg");
		String approvalComment= SDResourceBundle.getI18nMsg("api.mla.common.approval.reset.msg");
		Long statusId = MultiLevelApprovalUtil.to_be_sent;
		// Loads, in one DataObject, the approval levels of this order with their approval details;
		// the loops below read levels and approvals from it.
		DataObject dObj = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsReminderDO(
				MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId, module, temp, null), true, true);
		JSONObject userJson = new JSONObject();        // No I18N
		userJson.put("id", systemUser);
		JSONObject approvalUpdateJSON = new JSONObject();
		approvalUpdateJSON.put("action_by", userJson);
		// Clearing the action time and comments, along with the status, removes the previous
		// decision from each approval.
		approvalUpdateJSON.put("action_taken_on", "");        // No I18N
		approvalUpdateJSON.put("comments", "");         // No I18N
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));      // No I18N
		ArrayList<Long> levelIds = new ArrayList<Long>();
		Iterator<Row> levelIter = dObj.getRows("ApprovalLevel");
		while (levelIter.hasNext()) {
			Row row = levelIter.next();
			Long levelId = (Long) row.get("id");
			levelIds.add(levelId);
			// Updating approvals
			//Approvals_level_url will be = "/purchase_orders/126/approval_levels/12/approvals";
			String approvalUrl = new StringBuilder().append("/").append(module).
					append("s").append("/").append(moduleId).append("/").append("approval_levels").
					append("/").append(levelId).append("/").append("approvals").toString();
			ArrayList<Long> approvalIds = new ArrayList<Long>();
			// Selects only the approvals of the current level, so each bulk update targets one
			// level's approvals URL.
			Iterator<Row> iter = dObj.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails",
					"approval_level_id"), levelId, 0));
			while (iter.hasNext()) {
				Row row1 = iter.next();
				approvalIds.add((Long) row1.get("APPROVALID"));
			}
			Long[] idsArray = new Long[approvalIds.size()];
			SDPAPIUtil.invokeBulkUpdateAPI("approval", approvalIds.toArray(idsArray), approvalUrl, approvalUpdateJSON, systemUser, true,
					true, false, false, null, false);

			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", currentTime);         //No I18N
			historyRow.set("APPROVAL_LEVEL_ID", levelId);
			historyRow.set("APPROVEDBY", systemUser);
			historyRow.set("COMMENTS", levelComment);
			historyRow.set("STATUSID", statusId);
			dObj.addRow(historyRow);
			// The whole DataObject is saved on each pass, including the history row just added for
			// this level.
			DataAccessUtil.getInstance().update(dObj);
		}
		
		//Updating approval levels
		String url = new StringBuilder().append("/").append(module).append("s").append("/").append(moduleId).append("/").
				append("approval_levels").toString();
		JSONObject approvalLevelUpdateJson = new JSONObject();
		
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", currentTime);
		approvalLevelUpdateJson.put("comments", "");      //No I18N
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
		Long[] idsArray = new Long[levelIds.size()];
		SDPAPIUtil.invokeBulkUpdateAPI("approval_level", levelIds.toArray(idsArray), url, approvalLevelUpdateJson, systemUser, true, true,
				false, false, null, false);
		
		// Adds one history row per approval, recording its level, approval id, the system user and
		// the localized approval-reset comment.
		Iterator<Row> approvalIter = dObj.getRows("ApprovalDetails");
		while (approvalIter.hasNext()) {
			Row row = approvalIter.next();
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", currentTime);        //No I18N
			historyRow.set("APPROVAL_LEVEL_ID", (Long) row.get("approval_level_id"));
			historyRow.set("APPROVALID", (Long) row.get("APPROVALID"));
			historyRow.set("APPROVEDBY", systemUser);
			historyRow.set("COMMENTS", approvalComment);
			historyRow.set("STATUSID", statusId);
			dObj.addRow(historyRow);
		}
		
		//Setting the first level back to pending when its only approver is the owner
		JSONObject poObject = SDPAPIUtil.getEntityBeanObject(module,moduleId);
		Long ownerId = poObject.optJSONObject("owner").optLong("id");
		String poStatus = poObject.optJSONObject("status").optString("name");
		JSONArray approval_levels = POUtil.getInstance().getApprovalLevels(moduleId);
		Boolean isPending = false;
		if (!approval_levels.isEmpty()) {
			Long levelId = approval_levels.getJSONObject(0).optLong("id");
			JSONArray approvals = POUtil.getInstance().getApprovals(moduleId, levelId);
			// The owner shortcut applies only when the first level has exactly one approval.
			if (!approvals.isEmpty() && approvals.length() == 1) {
				String approvalUrl = new StringBuilder().append("/").append(module).append("s").append("/").append(moduleId).append("/").append("approval_levels").append("/").append(levelId).append("/").append("approvals").toString();
				Long approvalId = approvals.getJSONObject(0).optLong("id");
				Long approverId = approvals.getJSONObject(0).optJSONObject("approver").optLong("id");

				if (approverId.equals(ownerId)) {
					isPending = true;
					JSONObject approvalUpdate = new JSONObject();
					approvalUpdate.put("action_by", userJson);
					approvalUpdate.put("action_taken_on", "");      // No I18N
					approvalUpdate.put("comments", "");         // No I18N
					approvalUpdate.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));

					SDPAPIUtil.invokeUpdateAPI("approval", approvalId,
							approvalUrl,
							approvalUpdate, systemUser, true, true, false, false, null, false);
				}
			}
			// The first level is set to pending only when its single approval was reset to pending
			// just above.
			if (isPending) {
                JSONObject approvalLevelUpdate = new JSONObject();
				approvalLevelUpdate.put("action_taken_by", userJson);
				approvalLevelUpdate.put("action_taken_on", currentTime);
				approvalLevelUpdate.put("comments", "");       // No I18N
				approvalLevelUpdate.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));

				SDPAPIUtil.invokeUpdateAPI("approval_level", levelId, url, approvalLevelUpdate,
						systemUser, true, true, false, false, null, false);
			}
		}
		if (isPending) {
			// The order is moved to Pending Approval only when it is not already in that status;
			// in the other branch the Open status is always written, with the current thread's
			// user id in the comment.
			if (!poStatus.equals("Pending Approval")) {
				EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
				JSONObject inputJson = new JSONObject().put("status", status);
				inputJson.put("comments", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.pendingapproval.case4");        // No I18N
				SDPAPIUtil.invokeUpdateAPI("purchase_order", moduleId, null, inputJson, null, false, true, false, true, null, false);
			}
		}
		else {
			EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Open"));
			JSONObject inputJson = new JSONObject().put("status", status);
			inputJson.put("comments", MDHThreadLocal.getUserId() + ":::ae.purchase.order.listview.tooltip.open.state");        // No I18N
			SDPAPIUtil.invokeUpdateAPI("purchase_order", moduleId, null, inputJson, null, false, true, false, true, null, false);
		}
	}
	/**
	 * Builds the mail for an operation. The caller's object is created if null and then changed in
	 * place: missing recipients, subject and content get defaults for the operation. The
	 * configured notification template for the operation's type then fills any subject or content
	 * still missing, after its $Link and $Comment placeholders are replaced. The result keeps only
	 * the keys getNotificationContent copies.
	 */
	private EntityBeanObject getNotification(PurchaseOrderBean poBean, String operation, JSONObject notfJobj) throws Exception {
		String ownerMailId = poBean.getOwner().optString("email_id");
		String poRequesterMailId = poBean.getRequestedBy().optString("email_id");
		if ("cancel".equals(operation)) {
			if (notfJobj == null) {
				notfJobj = new JSONObject();
			}
			List mailIds = null;
			// For cancel, unless "to" was given, the recipients are the approvers at the
			// approver's level, the order owner and requester, and the requester and technician of
			// each purchase request raised for the order, each added only once.
			if (notfJobj.isNull("to")) {
				mailIds = getAllApproverMailIDs(poBean.getId(), POUtil.getInstance().getApprovalLevelOfApprover(poBean.getId()));
				
				if (ownerMailId != null && !mailIds.contains(ownerMailId)) {
					mailIds.add(ownerMailId);
				}
				if (poRequesterMailId != null && !mailIds.contains(poRequesterMailId)) {
					mailIds.add(poRequesterMailId);
				}
				
				Map<Long, Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(poBean.getId());
				Long[] requestIDs = POUtil.getInstance().getRequestIds(requestDetails);
				if(requestIDs!=null) {
					for (Long requestId : requestIDs){
						String prRequesterMailId = new PurchaseRepository().getPRRequesterMailID(requestId);
						String prTechnicianMailId = new PurchaseRepository().getPRTechnicianMailId(requestId);
						if (prRequesterMailId != null && !mailIds.contains(prRequesterMailId)) {
							mailIds.add(prRequesterMailId);
						}
						if (prTechnicianMailId != null && !mailIds.contains(prTechnicianMailId)) {
							mailIds.add(prTechnicianMailId);
						}
					}
				}
			}
			if (mailIds != null && mailIds.size() > 0) {
				notfJobj.put("to", mailIds);
			}
		} else if ("order".equals(operation)) {
			if (notfJobj == null) {
				notfJobj = new JSONObject();
			}
			if (notfJobj.isNull("subject")) {
				// The default subject for the order mail is the localized new-PO header followed
				// by " # " and the custom PO id.
				String subject = SDResourceBundle.getI18nMsg("sdp.common.mail.subject.content", new Object[] { SDResourceBundle.getI18nMsg("sdp.header.newpo"), " # "+poBean.getCustomPOId() });
				notfJobj.put("subject", subject);
			}
			if (notfJobj.isNull("to")) {
				// The order mail goes to the vendor's address; an empty address leaves "to" unset,
				// and SendEMail then rejects the request.
				String to = PurchaseOrderAPIUtil.getVendor(poBean.getVendorID()).optString("email_id");
				if (!"".equals(to)) {
					notfJobj.put("to", new JSONArray().put(to));
				}
			}
		} else if ("close".equals(operation)) {

			if (notfJobj == null) {
				notfJobj = new JSONObject();
			}
			if (notfJobj.isNull("to")) {
				List mailIds = getAllApproverMailIDs(poBean.getId(), POUtil.getInstance().getApprovalLevelOfApprover(poBean.getId()));
				if (mailIds != null && mailIds.size() > 0) {
					notfJobj.put("to", mailIds);
				}
			}
			if (notfJobj.isNull("subject")) {
				String subject = SDResourceBundle.getI18nMsg("ae.purchase.changestatus.closed.subject", new Object[] { poBean.getCustomPOId() });
				notfJobj.put("subject", subject);
			}
			// Content is generated only when no "description" was supplied, and it is stored under
			// "content". getNotificationContent copies "content" but never "description".
			if (notfJobj.isNull("description")) {
				String content = getMailContentTemplate(poBean.getId(), notfJobj.optString("comments"));
				notfJobj.put("content", content);
			}
		} else if ("receive_invoice".equals(operation)) {

			if (notfJobj == null) {
				notfJobj = new JSONObject();
			}
			if (notfJobj.isNull("subject")) {
				String subject = SDResourceBundle.getI18nMsg("ae.purchase.changestatus.invoicereceived.subject", new Object[] { poBean.getCustomPOId() });
				notfJobj.put("subject", subject);
			}
			if (notfJobj.isNull("description")) {
				String content = getMailContentTemplate(poBean.getId(), notfJobj.optString("comments"));
				notfJobj.put("content", content);
			}
			if (notfJobj.isNull("to")) {
				// Receive-invoice and payment-done mail defaults to the order owner only.
				notfJobj.put("to", new JSONArray().put(ownerMailId));
			}
		} else if ("payment_done".equals(operation)) {

			if (notfJobj == null) {
				notfJobj = new JSONObject();
			}
			if (notfJobj.isNull("subject")) {
				String subject = SDResourceBundle.getI18nMsg("ae.purchase.changestatus.paymentdone.subject", new Object[] { poBean.getCustomPOId() });
				notfJobj.put("subject", subject);
			}
			if (notfJobj.isNull("description")) {
				String content = getMailContentTemplate(poBean.getId(), notfJobj.optString("comments"));
				notfJobj.put("content", content);
			}
			if (notfJobj.isNull("to")) {
				notfJobj.put("to", new JSONArray().put(ownerMailId));
			}
		}
		else if ("email_vendor".equals(operation) || "email_owner".equals(operation)) {
			if (notfJobj == null) {
				notfJobj = new JSONObject();
			}
			if (notfJobj.isNull("subject")) {
				String subject = SDResourceBundle.getI18nMsg("sdp.common.mail.subject.content", new Object[] { SDResourceBundle.getI18nMsg("sdp.header.newpo"), " # " + poBean.getCustomPOId() });
				notfJobj.put("subject", subject);
			}
			if (notfJobj.isNull("to")) {
				String to = "";
				if ("email_vendor".equals(operation)) {
					to = PurchaseOrderAPIUtil.getVendor(poBean.getVendorID()).optString("email_id");
				} else {
					to = ownerMailId;
				}
				if (!"".equals(to)) {
					notfJobj.put("to", new JSONArray().put(to));
				}
			}
		}
		// Among the operations handled above, only cancel and close map to a notification type;
		// for the others the type is null.
		String notifyType = getNotifyType(operation);
		String content = null;
		String subject = null;
		// Link to the order's view page, including the current help desk id, inserted in place of
		// $Link.
		String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?" + "module=view&poID=" + poBean.getId() + "&sectionLoad=false&PORTALID=" + MDHThreadLocal.getHelpdesk();
		url = "<a href=\"" + url + "\">" + url + "</a>";
		String[] notification = NotificationFactory.getInstance().getNotificationContent(notifyType, POUtil.getInstance().getPurchaseOrderDetails(poBean.getId()));
		if (notification != null) {
			subject = notification[0];
			content = notification[1];
			content = content.replaceAll("\\$Link", url);
			// The comment is HTML-encoded and quoteReplacement makes any "$" or "\" in it literal,
			// so replaceAll does not treat them as group references.
			content = content.replaceAll("\\$Comment", Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(notfJobj.optString("comments"))));
			// Template text only fills gaps, so values from the caller and from the per-operation
			// defaults take precedence.
			if (!notfJobj.has("subject")) {
				notfJobj.put("subject", subject);
			}
			if (!notfJobj.has("description")) {
				notfJobj.put("content", content);
			}
		}
		EntityBeanObject eob = getNotificationContent(notifyType, notfJobj);
		return eob;
	}

	/**
	 * Copies only to, cc, subject, content, type, comments and attachments into a new bean, so
	 * keys such as "description" are dropped. The type falls back to notifyType, and a null input
	 * gives an empty bean with no type.
	 */
	private EntityBeanObject getNotificationContent(String notifyType, JSONObject inputNotfJobj) throws Exception {
		EntityBeanObject notfObj = new EntityBeanObject();
		if(inputNotfJobj == null) {
			return notfObj;
		}
		if (!inputNotfJobj.isNull("to")) {
			notfObj.put("to", inputNotfJobj.optJSONArray("to"));
		}
		if (!inputNotfJobj.isNull("cc")) {
			notfObj.put("cc", inputNotfJobj.optJSONArray("cc"));
		}
		if (!inputNotfJobj.isNull("subject")) {
			notfObj.put("subject", inputNotfJobj.optString("subject"));
		}
		if (!inputNotfJobj.isNull("content")) {
			notfObj.put("content", inputNotfJobj.optString("content"));
		}
		if (!inputNotfJobj.isNull("type")) {
			notfObj.put("type", inputNotfJobj.optString("type"));
		} else {
			notfObj.put("type", notifyType);
		}
		if (!inputNotfJobj.isNull("comments")) {
			notfObj.put("comments", inputNotfJobj.optString("comments"));
		}
		if (!inputNotfJobj.isNull("attachments")) {
			notfObj.put("attachments", inputNotfJobj.optJSONArray("attachments"));
		}
		return notfObj;
	}

	/**
	 * Maps an operation name to a notification type; any name not listed, including the mail and
	 * invoice operations, gives null. "Partially Received" is matched as that exact status label.
	 */
	private String getNotifyType(String operation) {
		String notificationType = null;
		if ("reject".equals(operation)) {
			notificationType = "PORejectedNotification";
		} else if ("cancel".equals(operation)) {
			notificationType = "POCanceledNotification";
		} else if ("receive_items".equals(operation)) {
			notificationType = "POReceivedNotification";
		} else if ("Partially Received".equals(operation)) {
			notificationType = "POPartialyReceivedNotification";
		} else if ("close".equals(operation)) {
			notificationType = "POCloseNotification";
		}
		return notificationType;
	}
	
	/**
	 * Builds the status-change mail body: the HTML-encoded comments, two line breaks, the
	 * localized status-change message, then a link to the order. If building the link fails, the
	 * stack trace is printed and the body built so far is returned.
	 */
	private String getMailContentTemplate(Long poID, String desc) {
		String mailContent = (desc != null) ? XSSEncoder.getInstance().encodeHTML(desc) : "";
		try {
			mailContent = mailContent + ("<BR><BR>" + SDResourceBundle.getI18nMsg("sdp.puchase.POStatusChange.mailNotifMessage") + " <BR>");
			String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PurchaseOrder.do?" + "module=view&poID=" + poID + "&sectionLoad=false&PORTALID=" + MDHThreadLocal.getHelpdesk();
			mailContent = mailContent + "<a href=\"" + url + "\">" + url + "</a>";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailContent;
	}

	public String getInmailTemplateContent(PurchaseOrderBean poBean, String oper, String desc) throws Exception {

		// The template file is custom/customtemplate/poprintpreview.html under the root directory.
		String templateFile = SDDataManager.getInstance().getRootDir() + java.io.File.separator + "custom" + java.io.File.separator + "customtemplate" + java.io.File.separator + "poprintpreview.html";
		return getTemplateContent(poBean, oper, templateFile, desc);
	}

	/**
	 * A "<!--"/"-->" pair wraps a template section in an HTML comment to hide it; "&nbsp;" leaves
	 * it visible. The logo points at cid:COMPANYLOGO, resolved by the inline image in SendEMail.
	 */
	public static String getTemplateContent(PurchaseOrderBean poBean, String oper, String filename, String desc) throws Exception {
		// Ordered map of template variables; its values are applied at the end of
		// getPrintPreviewHTML. By default the logo div, the print-preview-only tags and the
		// approve tags are hidden. For vendor mail the approval status is hidden too, and the
		// approved-by and rejected-by markers become spaces so those parts stay visible.
		java.util.HashMap<String, String> customparam = new java.util.LinkedHashMap<String, String>();
		customparam.put("COMPANYLOGO", "cid:COMPANYLOGO");
		customparam.put("HIDE_DIVLOGO_START", "<!--");
		customparam.put("HIDE_DIVLOGO_END", "-->");
		customparam.put("CUSTOM_DESCRIPTION", desc);
		customparam.put("HIDE_TAG_START_FOR_PRINTPREVIEW", "<!--");
		customparam.put("HIDE_TAG_END_FOR_PRINTPREVIEW", "-->");
		customparam.put("HIDE_APPROVE_TAG_START", "<!--");
		customparam.put("HIDE_APPROVE_TAG_END", "-->");
		if ("email_vendor".equals(oper)) {
			customparam.put("SHOW_APPROVAL_STATUS_START", "<!--");
			customparam.put("SHOW_APPROVAL_STATUS_END", "-->");
			customparam.put("HIDE_APPROVED_BY_START", "&nbsp;");
			customparam.put("HIDE_APPROVED_BY_END", "&nbsp;");
			customparam.put("HIDE_APPROVED_BY_LABEL_START", "&nbsp;");
			customparam.put("HIDE_APPROVED_BY_LABEL_END", "&nbsp;");
			customparam.put("HIDE_REJECTED_BY_LABEL_START", "&nbsp;");
			customparam.put("HIDE_REJECTED_BY_LABEL_END", "&nbsp;");
		}

		customparam.put("PO_CURRENCY", poBean.getCurrency().optString("symbol"));

		// getPrintPreviewHTML can still add or override entries in customparam before applying
		// them, so values set here are defaults.
		JDynamiTe tmpl = getPrintPreviewHTML(poBean, oper, filename, customparam);
		String mailContent = "";
		mailContent = mailContent + tmpl.toString();
		return mailContent;
	}

	/**
	 * Fills the print-preview template in this order: the header and order fields, vendor details,
	 * one item row per item sorted by serial number with taxed line totals, the summary amounts,
	 * remarks, terms and addresses, the approver names, every customparam entry, the
	 * additional-cost and additional-field sections, and organization contact details with the
	 * matching hide markers. It then localizes and parses. The caller renders the result through
	 * toString.
	 */
	public static JDynamiTe getPrintPreviewHTML(PurchaseOrderBean poBean, String oper, String htmlTmplPath, java.util.HashMap<String, String> customparam) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		POUtil poUtil = POUtil.getInstance();

		Long userID = ServiceDeskUtil.getInstance().getUserId();
		ServiceDeskUtil.getDateFormatForUser(userID);
		JDynamiTe dynamiTe = new JDynamiTe();
		dynamiTe.setInput(htmlTmplPath);

		dynamiTe.setVariable("TITLE", SDDataManager.getInstance().getProductName());

		String poStatus = poBean.getStatus();
		dynamiTe.setVariable("PURCHASEORDERID", poBean.getId().toString());
		dynamiTe.setVariable("POCUSTOMID", poBean.getCustomPOId());
		dynamiTe.setVariable("PO_STATUS", poBean.getStatus());
		boolean showApprovedTag = false;
		customparam.put("VENDOR_CURRENCY", poBean.getCurrency().optString("symbol"));
		// Owner mail shows the approved-by block for Approved, Rejected, Partially Received or
		// Closed orders. A Rejected order hides the approved-by label; the other statuses hide the
		// rejected-by label.
		if ("email_owner".equals(oper) && ("Approved".equals(poStatus) || "Rejected".equals(poStatus) || "Partially Received".equals(poStatus) || "Closed".equals(poStatus))) {
			showApprovedTag = true;
			if ("Rejected".equals(poStatus)) {
				customparam.put("HIDE_APPROVED_BY_LABEL_START", "<!--");
				customparam.put("HIDE_APPROVED_BY_LABEL_END", "-->");
			} else {
				customparam.put("HIDE_REJECTED_BY_LABEL_START", "<!--");
				customparam.put("HIDE_REJECTED_BY_LABEL_END", "-->");
			}
		}
		dynamiTe.setVariable("REQUESTER_NAME", poBean.getRequestedBy().optString("first_name"));
		if (!poBean.isNull("owner")) {
			// optString yields an empty string for a missing key, never null, so both variables
			// are set whenever the order has an owner.
			if (poBean.getOwner().optString("email_id") != null) {
				dynamiTe.setVariable("REQUESTER_OWNER_MAILIDS", poBean.getOwner().optString("email_id"));
			}
			if (poBean.getOwner().optString("first_name") != null) {
				dynamiTe.setVariable("CREATEDBY", poBean.getOwner().optString("first_name"));
			}
		}
		dynamiTe.setVariable("CREATED_DATE", ServiceDeskUtil.getDateAsString(userID, Long.valueOf(poBean.optLong("created_date")), "N/A"));
		dynamiTe.setVariable("POREQUESTID", "-");

		// Each vendor value passes through checkEmptyValue and is HTML-encoded; in the address,
		// newlines become <br> after encoding.
		Hashtable vendor = sdUtil.getOrganizationDetails(poBean.getVendorID());
		dynamiTe.setVariable("VENDOR_NAME", XSSEncoder.getInstance().encodeHTML((String) POUtil.getInstance().checkEmptyValue(vendor.get("NAME"))));
		dynamiTe.setVariable("VENDOR_FAX", XSSEncoder.getInstance().encodeHTML((String) POUtil.getInstance().checkEmptyValue(vendor.get("FAX"))));
		dynamiTe.setVariable("VENDOR_ADDRESS", XSSEncoder.getInstance().encodeHTML((String) POUtil.getInstance().checkEmptyValue(POUtil.getInstance().getOrgAddress(vendor, "\n"))).replaceAll("\n", "<br>"));
		dynamiTe.setVariable("VENDOR_PHONE", XSSEncoder.getInstance().encodeHTML((String) POUtil.getInstance().checkEmptyValue(vendor.get("LANDLINE"))));
		dynamiTe.setVariable("VENDOR_CONCAT", XSSEncoder.getInstance().encodeHTML((String) POUtil.getInstance().checkEmptyValue(vendor.get("CONTACT_PERSON"))));
		dynamiTe.setVariable("VENDOR_EMAILID", XSSEncoder.getInstance().encodeHTML((String) POUtil.getInstance().checkEmptyValue(vendor.get("EMAILID"))));
		int i = 1;
		double subTotal = 0.0D, productPrice = 0.0D, productRate = 0.0D;
		double itemTotal = 0.0D;

		Double productOrdered = Double.valueOf(0.0D);
		JSONArray it = poBean.getItems();
		// Items are sorted by serial number for the print preview
		JSONArray sortedItemArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int index = 0; index < it.length(); index++) {
			jsonValues.add(it.getJSONObject(index));
		}
		// Compares serial_no values as strings, so "10" sorts before "2". If the first item has no
		// serial_no, both sides stay empty and the items count as equal; if only the second lacks
		// it, the second sorts first.
		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			private static final String KEY_NAME = "serial_no";
			
			@Override public int compare(JSONObject a, JSONObject b) {
				String valA = new String();
				String valB = new String();

				try {
					valA = (String) a.get(KEY_NAME);
					valB = (String) b.get(KEY_NAME);
				}
				catch (JSONException e) {
				}

				return valA.compareTo(valB);
			}
		});

		for (int k = 0; k < it.length(); k++) {
			sortedItemArray.put(jsonValues.get(k));
		}

		for (int j = 0; j < sortedItemArray.length(); j++) {
			JSONObject poItemJson = sortedItemArray.getJSONObject(j);
			dynamiTe.setVariable("INDEX", String.valueOf(i++));
			dynamiTe.setVariable("NAME", XSSEncoder.getInstance().encodeHTML(poItemJson.optString("item_name")));
			poItemJson.optString("description");
			dynamiTe.setVariable("DESCRIPTION", (poItemJson.optString("description") != null) ? XSSEncoder.getInstance().encodeHTML(poItemJson.optString("description")) : "_");
			dynamiTe.setVariable("PARTNO", poItemJson.optString("part_no"));
			// optDouble gives NaN for a missing price or quantity, which carries into the totals.
			productPrice = poItemJson.optDouble("price");
			productOrdered = Double.valueOf(poItemJson.optDouble("ordered_quantity"));
			dynamiTe.setVariable("PRICE", format(Double.valueOf(productPrice)));
			// Quantity is formatted with two decimals, then a dot followed only by zeros is
			// removed at the end. For example, 3.0 gives "3.00" and then "3", while 2.5 stays
			// "2.50". In a locale whose decimal separator is not a dot, nothing is removed.
			dynamiTe.setVariable("QUANTITYORDERED", format(productOrdered).replaceAll("\\.0*$", ""));
			itemTotal = productOrdered.doubleValue() * productPrice;
			productRate = poItemJson.optDouble("tax_rate", 0);
			// The line total includes the item's tax. For example, 2 units at 10 with a 5 percent
			// tax give 20 + 1 = "21.00".
			dynamiTe.setVariable("TOTALPRODUCTPRICE", format(Double.valueOf(itemTotal + itemTotal * productRate / 100.0D)));
			dynamiTe.setVariable("TAXRATE", format(Double.valueOf(productRate)));
			dynamiTe.parseDynElem("PRODUCT_DETAILS");
			subTotal += itemTotal + itemTotal * productRate / 100.0D;
		}
		dynamiTe.setVariable("TMPSUBTOTAL", Double.valueOf(subTotal).toString());
		dynamiTe.setVariable("SUBTOTAL", format(Double.valueOf(subTotal)));
		// The net total is the taxed subtotal minus the discount, read back from the TMPSUBTOTAL
		// variable. Shipping and the other taxes are not included; TOTALPRICE comes from the bean
		// instead. For example, a subtotal of 21 with a discount of 1 gives "20.00".
		double netTotal = Double.parseDouble(dynamiTe.getVariable("TMPSUBTOTAL"));
		double discount = Double.parseDouble(poBean.getDiscount() == null ? "0" : poBean.getDiscount().toString());
		dynamiTe.setVariable("NETTOTAL", format(Double.valueOf(netTotal - discount)));
		dynamiTe.setVariable("DISCOUNT", format(poBean.getDiscount()));
		dynamiTe.setVariable("SHIPPINGPRICE", format(poBean.getShippingPrice()));
		dynamiTe.setVariable("SALESTAX", format(poBean.getSalesTax()));
		dynamiTe.setVariable("ADDITIONALTAX", format(poBean.getAdditionalTax()));
		dynamiTe.setVariable("PRICEADJUST", format(poBean.getPriceAdjust()));
		dynamiTe.setVariable("TOTALPRICE", format(poBean.getTotalPrice()));

		String remarks = poBean.isNull("remarks") ? "" : poBean.getRemarks();
		String terms = poBean.isNull("terms") ? "" : poBean.getTerms();

		// Special characters in remarks and terms are replaced, and newlines become <br> so they
		// show as line breaks.
		dynamiTe.setVariable("REMARKS", StringUtil.getInstance().replaceSomeString(ServiceDeskUtil.getInstance().replaceSPLChar(remarks), "\n", "<br>"));
		dynamiTe.setVariable("TERMS", StringUtil.getInstance().replaceSomeString(ServiceDeskUtil.getInstance().replaceSPLChar(terms), "\n", "<br>"));
		dynamiTe.setVariable("PONAME", XSSEncoder.getInstance().encodeHTML(poBean.getPOName()));

		String billAddress = poBean.isNull("billing_address") ? "-" : poBean.getBillAddress();
		dynamiTe.setVariable("BILLTO", XSSEncoder.getInstance().encodeHTML(billAddress).replaceAll("\n", "<br>"));

		String shipAddress = poBean.isNull("shipping_address") ? "-" : poBean.getShipAddress();
		dynamiTe.setVariable("SHIPTO", XSSEncoder.getInstance().encodeHTML(shipAddress).replaceAll("\n", "<br>"));
		// REQUIREDBY is set only when the order has a required date; otherwise the template
		// variable stays unset.
		if (!poBean.isNull("required_date")) {
			dynamiTe.setVariable("REQUIREDBY", ServiceDeskUtil.getDateAsString(userID, Long.valueOf(poBean.optJSONObject("required_date").optLong("value")), "N/A"));
		}

		String signAuthority = "";
		// A non-empty signing authority is shown on its own line in parentheses; otherwise the
		// variable is empty.
		if (!poBean.isNull("sign_authority") && !poBean.getSignAuthority().equals("")) {
			signAuthority = signAuthority + "<br>(";
			signAuthority = signAuthority + XSSEncoder.getInstance().encodeHTML(poBean.getSignAuthority());
			signAuthority = signAuthority + ")";
		}
		dynamiTe.setVariable("SIGNAUTHORITY", signAuthority);
		dynamiTe.setVariable("DATEORDERED", ServiceDeskUtil.getDateAsString(userID, Long.valueOf(poBean.optJSONObject("created_date").optLong("value")), "N/A"));
		// For statuses other than Rejected, Pending Approval and Open, the keys of the approval
		// details are joined with ", " into PO_APPROVED_BY, in the Hashtable's iteration order.
		// When no details exist, the approve-comments block is marked hidden.
		Hashtable details = POUtil.getInstance().getPOApprovalDetails(poBean.getId());
		if (details != null) {
			if (("Rejected".equals(poBean.getStatus())) || ("Pending Approval".equals(poBean.getStatus())) || ("Open".equals(poBean.getStatus()))) {

			} else {
				Enumeration e = details.keys();
				String approverName = null;
				while (e.hasMoreElements()) {
					if (approverName == null) {
						approverName = (String) e.nextElement();
					} else {
						approverName = approverName + ", " + (String) e.nextElement();
					}
				}
				customparam.put("PO_APPROVED_BY", approverName);
			}
		} else {
			customparam.put("HIDE_APPROVE_COMMENTS_START", "<!--");
			customparam.put("HIDE_APPROVE_COMMENTS_END", "-->");
		}
		// For owner, vendor and print-preview output, the approve-comments hide markers are
		// removed again, so that block appears even when no approval details exist.
		if ("email_owner".equals(oper) || "email_vendor".equals(oper) || "print_preview".equals(oper)) {
			customparam.remove("HIDE_APPROVE_COMMENTS_START");
			customparam.remove("HIDE_APPROVE_COMMENTS_END");
		}
		if (customparam != null) {
			if (!"email_vendor".equals(oper)) {
				// Unless the owner mail's status qualifies, the approved-by block is hidden. A
				// vendor mail keeps the "&nbsp;" values set by getTemplateContent.
				if (!showApprovedTag) {
					customparam.put("HIDE_APPROVED_BY_START", "<!--");
					customparam.put("HIDE_APPROVED_BY_END", "-->");
				}
			}
			// All entries are applied last, so the final value of each key, after every change
			// above, is the one the template receives.
			java.util.Iterator it1 = customparam.keySet().iterator();
			while (it1.hasNext()) {
				String key = it1.next().toString();
				dynamiTe.setVariable(key, (String) customparam.get(key));
			}
		}

		// Selects additional-cost columns by the "UDF_COST*" name pattern; each cost becomes one
		// ADD_COST_DETAILS row with its label encoded and its amount formatted to two decimals.
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 2);

		HashMap addCosts = POUtil.getInstance().getAdditionalCost(poBean.getId(), cri);
		if (addCosts.size() > 0) {
			java.util.Iterator it1 = addCosts.keySet().iterator();
			while (it1.hasNext()) {
				Object costField = it1.next();
				dynamiTe.setVariable("LABEL", XSSEncoder.getInstance().encodeHTML(costField.toString()));
				dynamiTe.setVariable("COST", new POUtil().format(new Double(addCosts.get(costField).toString()), 2, 2));
				dynamiTe.parseDynElem("ADD_COST_DETAILS");
			}
		}
		// The same column and pattern with a different comparison code selects the other
		// additional fields.
		cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 3);

		HashMap otherAdd = POUtil.getInstance().getAdditionalFields(poBean.getId(), cri, userID);
		if (otherAdd.size() > 0) {
			// Fields are split by position across two template blocks: positions 1, 3, … go to
			// ADDITIONAL_DETAILS_ODD and 0, 2, … to ADDITIONAL_DETAILS_EVEN. Both passes walk the
			// same unchanged map, so they see the same order.
			int i1 = 0;
			java.util.Iterator it1 = otherAdd.keySet().iterator();
			while (it1.hasNext()) {
				Object costField = it1.next();
				if (i1 % 2 != 0) {
					dynamiTe.setVariable("ADD_LABEL_O", XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_O", otherAdd.get(costField) == null ? "" : XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_ODD");
				}
				i1++;
			}
			i1 = 0;
			java.util.Iterator it11 = otherAdd.keySet().iterator();
			while (it11.hasNext()) {
				Object costField = it11.next();
				if (i1 % 2 == 0) {
					dynamiTe.setVariable("ADD_LABEL_E", XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_E", otherAdd.get(costField) == null ? "" : XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_EVEN");
				}
				i1++;
			}
		}
		Long orgID = sdUtil.getAvailableOrganization();
		Hashtable org = sdUtil.getOrganizationDetails(orgID);
		dynamiTe.setVariable("ORG_NAME", XSSEncoder.getInstance().encodeHTML((String) poUtil.checkEmptyValue(org.get("NAME"))));
		dynamiTe.setVariable("ORG_ADDRESS", XSSEncoder.getInstance().encodeHTML((String) poUtil.checkEmptyValue(poUtil.getOrgAddress(org, "\n"))).replaceAll("\n", "<br>"));
		dynamiTe.setVariable("LOCATION", XSSEncoder.getInstance().encodeHTML((String) poUtil.checkEmptyValue(org.get("CITY"))));
		// With a custom logo the spacer cell is hidden; without one the logo cell is hidden
		// instead.
		if (POUtil.getInstance().hasCustomLogo()) {
			dynamiTe.setVariable("HIDE_SPACE_TD_START", "<!--");
			dynamiTe.setVariable("HIDE_SPACE_TD_END", "-->");
		} else {
			dynamiTe.setVariable("HIDE_COMPANYLOGO_START", "<!--");
			dynamiTe.setVariable("HIDE_COMPANYLOGO_END", "-->");
		}
		// Landline, fax and email rows are hidden when the organization has no value for them.
		if ((org.get("LANDLINE") == null) || (org.get("LANDLINE").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_LANDLINE_START", "<!--");
			dynamiTe.setVariable("HIDE_LANDLINE_END", "-->");
		}
		if ((org.get("FAX") == null) || (org.get("FAX").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_FAX_START", "<!--");
			dynamiTe.setVariable("HIDE_FAX_END", "-->");
		}
		if ((org.get("EMAILID") == null) || (org.get("EMAILID").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_EMAIL_START", "<!--");
			dynamiTe.setVariable("HIDE_EMAIL_END", "-->");
		}
		dynamiTe.setVariable("LANDLINE", XSSEncoder.getInstance().encodeHTML((String) poUtil.checkEmptyValue(org.get("LANDLINE"))));
		dynamiTe.setVariable("FAX", XSSEncoder.getInstance().encodeHTML((String) poUtil.checkEmptyValue(org.get("FAX"))));
		dynamiTe.setVariable("EMAILID", (String) poUtil.checkEmptyValue(org.get("EMAILID")));
		dynamiTe.setVariable("WEB_URL", (String) poUtil.checkEmptyValue(org.get("WEB_URL")));

		// Localization runs before the final parse, which must come last so that every variable
		// and dynamic block set above appears in the output.
		POUtil.getInstance().i18n(dynamiTe, userID, null);
		dynamiTe.parse();
		return dynamiTe;
	}

	/**
	 * Returns the approver addresses for the order at the given approval level. If the lookup
	 * fails, the stack trace is printed and null is returned.
	 */
	public List getAllApproverMailIDs(Long purchaseOrderId, Long approvalLevel) throws Exception {
		List approverMailIds = null;
		try {
			approverMailIds = new POUtil().getPOApproverMailIDs(purchaseOrderId, approvalLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return approverMailIds;
	}

	/**
	 * Joins the addresses with commas and no spaces; for example, ["p", "q"] gives "p,q". A null
	 * or empty list gives an empty string.
	 */
	public String getMailIDsAsString(List approverMailIds) {
		String approverNotifyto = null;
		if (approverMailIds != null && approverMailIds.size() > 0) {
			int size = approverMailIds.size();
			for (int i = 0; i < size; i++) {
				if (approverNotifyto == null) {
					approverNotifyto = approverMailIds.get(i).toString();
				} else {
					approverNotifyto = approverNotifyto + "," + approverMailIds.get(i).toString();
				}
			}
		}
		return approverNotifyto == null ? "" : approverNotifyto;
	}

	/**
	 * Formats with the default locale's number format, with no grouping and the given
	 * fraction-digit bounds; null counts as 0. For example, 1234.5 with bounds 2 and 2 gives
	 * "1234.50" in a locale that uses a dot.
	 */
	public static String format(Double dbl, int minFraction, int maxFraction) {
		if (dbl == null) {
			dbl = Double.valueOf(0.0D);
		}
		NumberFormat numFr = NumberFormat.getInstance();
		numFr.setMinimumFractionDigits(minFraction);
		numFr.setMaximumFractionDigits(maxFraction);
		numFr.setGroupingUsed(false);
		return numFr.format(dbl.doubleValue());
	}

	public static String format(Double dbl) {
		return format(dbl, 2, 2);
	}

	/**
	 * Multiplies days by 86400 seconds; for example, 2 days gives 172800.
	 */
	public static Long getDaysInSeconds(Long days) {
		return Long.valueOf(days.longValue() * 24L * 60L * 60L);
	}
	
	public static Long getSecondsInDays(Long secs) {
		if(secs == null) {
			return null;
		}
		// Integer division drops partial days; for example, 90000 seconds gives 1, and null gives
		// null.
		return secs / 86400L;

	}
	/**
	 * Divides the cost by the exchange rate unless the rate is 0 or 1, then rounds to two
	 * decimals. For example, 150 at rate 1.5 gives 100.0, and any cost at rate 0 is only rounded.
	 */
	public static Double getCostInDefaultCurrency(Double cost, Double exchRate) {
		if ((exchRate.doubleValue() != 0.0D) && (exchRate.doubleValue() != 1.0D)) {
			double d = cost.doubleValue() / exchRate.doubleValue();
			return getDouble2Dec(Double.valueOf(d));
		}
		return getDouble2Dec(cost);
	}

	/**
	 * Rounds to two decimals through Math.round on the value times 100; for example, 1.236 gives
	 * 123.6, then 124, then 1.24.
	 */
	public static Double getDouble2Dec(Double doub) {
		double d = doub.doubleValue();
		d *= 100.0D;
		d = Math.round(d);
		d /= 100.0D;
		return new Double(d);
	}

	/**
	 * A Double is formatted with at most two decimals and no trailing zeros, so 3.50 gives "3.5"
	 * and 3.0 gives "3". A null value gives an empty string, and any other value uses its
	 * toString.
	 */
	public static String getDoubleInString(Object value) {
		value = value == null ? new String("") : value;
		if ((value instanceof Double)) {
			DecimalFormat DoubleToStringFormat = new DecimalFormat("#.##");

			return DoubleToStringFormat.format(value);
		}
		return value.toString();
	}
	
	public static Boolean isValidNotifyDate(Long dueDate, Long notifyBeforeDays) {
		// Whole days until the due date, truncated toward zero; for example, a due date 10.5 days
		// away gives 10.
		Long daysDiff = (dueDate - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
		// The notify period is valid only when it lies between 1 and 90 and does not exceed the
		// days remaining. For example, with 10 days left, 7 gives true and 12 gives false.
		if (notifyBeforeDays == null || notifyBeforeDays == 0L || notifyBeforeDays > daysDiff || notifyBeforeDays <= 0L || notifyBeforeDays > 90L) {
			return false;
		} else {
			return true;
		}
	}
}
