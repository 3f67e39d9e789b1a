/*
 * Reads and writes purchase request and purchase order data: status lookups, approval levels and
 * approvers, notification mail addresses, request details and permission checks. Most readers
 * build a query, either with QueryGenerator over named views or with SelectQueryImpl joins, fetch
 * a DataObject and take its first matching row, returning null when the expected table is absent
 * from the result. History is written by adding PRHistory and PRHistoryDiff rows to the DataObject
 * the caller passes in; the history methods only add rows and never save them. updateHistory walks
 * that DataObject's pending operations, turns each into history entries through the add, update
 * and delete helpers, and reports whether approval levels must be reset. POStatus and
 * POApprovalStatus rows are kept in the shared cache so that name and id lookups share one load.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHSettings;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited getDataObject, add, createNewEmptyDataObject and preGenerateDO, which it
 * calls unqualified; the class has no instance state of its own.
 */
public class PurchaseRepository extends Repository
{	
	private static Logger logger = Logger.getLogger(PurchaseRepository.class.getName());
	
	/**
	 * Looks up an approval level status id by its name through the level_status section of the
	 * purchaseRequest view, returning null when no status has that name. The annotation declares
	 * POApprovalStatus as the only table read.
	 */
	@Tables(read={"POApprovalStatus"},modify={})
	public Long getLevelStatusId(String statusName) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","level_status");
		queryObj.addFields(new String[]{"level_status_id"});
		queryObj.addCriteria(new Compare("level_status_name",statusName,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("level_status"))
		{
			return (Long)dObj.getFirstRow("level_status").get("STATUSID");
		}
		return null;
	}
	
	/**
	 * Resolves a quote status name to its id with a direct read of QuoteStatus through
	 * DataAccessUtil; null when no row carries that name.
	 */
	public Long getQuoteStatusID(String statusName) throws Exception
	{
 		DataObject dObject = DataAccessUtil.getInstance().get("QuoteStatus", new Criteria(Column.getColumn("QuoteStatus", "STATUSNAME"), statusName, 0,false));
	 	if(dObject.containsTable("QuoteStatus"))
	 	{
	 		return (Long)dObject.getFirstRow("QuoteStatus").get("STATUSID"); 
	 	}
	 	return null;
	}
	 	
	/**
	 * Resolves a PO status name from the cached POStatus rows rather than a fresh query, so
	 * repeated lookups such as the Open and Approved checks in updateHistory cost no extra query
	 * once the cache is filled; null when the name is unknown.
	 */
	public Long getStatusID(String statusName) throws Exception {
		DataObject dObj=getPOStatusDO();
		Row row = dObj.getRow("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSNAME"), statusName, 0, false));
		if(row !=null)
		{
			return (Long)row.get("STATUSID");
		}
		return null;
	}
	/**
	 * Returns true when the purchase order has at least one linked request passing the status
	 * filter built from Canceled, Rejected and Closed. The request_status table appears in the
	 * result only when such a row exists, so its presence alone decides the answer.
	 */
	public boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception 
	{
		QueryGenerator query=new QueryGenerator("purchaseRequest");
		Compare compare=new Compare("purchase_order_id", purchaseOrderId, 0);
		compare=compare.and("status_name",new String[] {"Canceled", "Rejected", "Closed"}, 8);
		query.addCriteria(compare);
		query.addFields(new String[]{"status_name"});
		DataObject dObj = new DOManager().getDataObject(query);
		if (dObj.containsTable("request_status"))
		{
			return true;
		}
		return false;
	}
	
	public String getPOStatusName(Long statusId) throws Exception {
		// A null id yields the display placeholder "-" instead of a lookup, so callers can show
		// the value directly.
		if (statusId == null) {
			return "-";
		}
		
		// Reads from the cached status list, so after the first call the name comes back without a
		// query.
		DataObject dObj=getPOStatusDO();
		
		Criteria cri = new Criteria(Column.getColumn("POStatus","STATUSID"), statusId, 0);
    	Row row = dObj.getRow("POStatus", cri);
		return (String)row.get("STATUSNAME");
	}
	
	/**
	 * Returns all POStatus rows sorted by STATUSNAME, loading them on the first call and storing
	 * them in the cache under POSTATUSDO together with the POStatus table list.
	 */
	public DataObject getPOStatusDO() throws Exception {
		List tableName = new ArrayList(1);
        tableName.add("POStatus");
        DataObject poStatList=(DataObject)CacheManager.getCacheRepository().getFromCache("POSTATUSDO", tableName, true);
        // A null from the cache means nothing is stored yet; the table is then read once and
        // stored for later callers.
        if (poStatList == null)
        {
	        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POStatus"));
	        sql.addSelectColumn(Column.getColumn("POStatus", "*"));
	        sql.addSortColumn(new SortColumn(new Column("POStatus", "STATUSNAME"), true));
	        poStatList = getDataObject(sql);
	        CacheManager.getCacheRepository().addToCache("POSTATUSDO", poStatList, tableName);
        }
        return poStatList;
	}
		
	/**
	 * Fetches only the id, status id, status name and overdue flag of one request, enough for
	 * status checks without loading the full record.
	 */
	public DataObject getPRDataObject(Long requestId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"request_id","status_id","status_name","is_overdue_notified"});
		queryObj.addCriteria(new Compare("request_id",requestId,0));
		return new DOManager().getDataObject(queryObj);
	}
	
	/**
	 * Loads the display fields of one request, including twelve character, four date and four long
	 * user-defined fields, filtered to a single request id.
	 */
	public DataObject getPurchaseRequestDetails(Long requestId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"status_name","created_date","date_required","request_id","item_name","estimated_cost","vendor_name","requester_name","quantity","received","item_desc","technician","created_by","udf_char1","udf_char2","udf_char3","udf_char4","udf_char5","udf_char6","udf_char7","udf_char8","udf_char9","udf_char10","udf_char11","udf_char12","udf_date1","udf_date2","udf_date3","udf_date4","udf_long1","udf_long2","udf_long3","udf_long4"});
		queryObj.addCriteria(new Compare("request_id",requestId,0));
		return new DOManager().getDataObject(queryObj);
	}
	
	/**
	 * Builds, without running it, a query over the purchaserequests view for one request and the
	 * given columns.
	 */
	public QueryGenerator getQueryObject(Long requestId, String[] columnList) throws Exception 
	{
		return getQueryObject(requestId, columnList, null);
	}
	/**
	 * With a relationship name the generator is built for that named part of the view, the same
	 * form getPRApproversMailIds uses with approval_details; a null keeps the single-argument
	 * form. The request id filter is added in both cases.
	 */
	public QueryGenerator getQueryObject(Long requestId, String[] columnList, String onetomanyRelationship) throws Exception 
	{
		QueryGenerator queryObj = null;
		if (onetomanyRelationship != null) 
		{
			queryObj = new QueryGenerator("purchaserequests", onetomanyRelationship);
		}
		else 
		{
			queryObj = new QueryGenerator("purchaserequests");
		}
		queryObj.addFields(columnList);
		queryObj.addCriteria(new Compare("request_id", requestId, 0));
		return queryObj;
	}
	
	/**
	 * Runs the column query for one request with no extra filter.
	 */
	public DataObject getPurchaseRequestDetails(Long requestId, String[] columnList) throws Exception {
		return getPurchaseRequestDetails(requestId, columnList, null);
	}

	/**
	 * Builds the query through the two-argument getQueryObject and then adds compareObj after the
	 * request id criteria; a null compareObj leaves only the request id filter.
	 */
	public DataObject getPurchaseRequestDetails(Long requestId, String[] columnList, Compare compareObj) throws Exception 
	{
		QueryGenerator queryObj = getQueryObject(requestId, columnList);
		if (compareObj != null) {
			queryObj.addCriteria(compareObj);
		}
		return new DOManager().getDataObject(queryObj);
	}
	
	/**
	 * Maps each approver id of the request to a list holding that approver's mail and, when an
	 * on-behalf-of approver exists, that approver's id and mail, for example {7: [mail7], 9:
	 * [mail9, 12, mail12]}. A null approvalLevel covers every level. Any failure, including a
	 * missing or empty approval_details array, is logged and yields null rather than an exception.
	 */
	public Map getPRApproversMailIds(Long requestId,Long approvalLevel) throws Exception {
		
		Map<Long,String> mailIds =null;
		try {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest","approval_details");
			queryObj.addFields(new String[]{"approver","approver_mail","obo_approver_id","obo_approver_name","obo_approver_mail"});
			Compare compareObj = new Compare("level_request_id",requestId,0);
			
			if(approvalLevel != null)
			{
				compareObj = compareObj.and("approval_level",approvalLevel,0);
			}
		
			queryObj.addCriteria(compareObj);
			JSONObject json = new DOManager(Boolean.valueOf(true)).getJSONObject(queryObj);
			// Only the first element of the approval_details array is handed to getSectionData;
			// any further elements are not read.
			mailIds = getSectionData((JSONObject)((JSONArray)(json.get("approval_details"))).get(0) );
				
		} catch(Exception e) {
			e.printStackTrace();
		   logger.log(Level.SEVERE,"Error while fecthing approver emailIds : "+e.getMessage());
		}
		
		return mailIds;
	}

	/**
	 * Flattens the approvers array of one level object into a LinkedHashMap keyed by approver id,
	 * keeping first-seen order. The outer loop runs once per key of jsonObj and appends the whole
	 * approvers array each time, so the list can hold repeats; put keyed by approver id leaves one
	 * entry per approver, holding the details of its last occurrence.
	 */
	private Map getSectionData(JSONObject jsonObj) throws Exception
	{
		Map mailIds = new LinkedHashMap();
		 int levelLength = jsonObj.length();
		 List  approvers = new ArrayList();
  		 
		for (int i = 0; i < levelLength; i++) 
		{
			JSONArray approverDetails = (JSONArray)jsonObj.get("approvers");
			for (int j = 0; j < approverDetails.length(); j++) 
			{
				approvers.add(approverDetails.get(j));
			}
		}
				
		for (int i = 0; i < approvers.size(); i++) 
		{
			JSONObject approver = (JSONObject) approvers.get(i);
			List details = new ArrayList();
			// Index 0 is always the approver's own mail; indexes 1 and 2 exist only when
			// obo_approvers is present, so callers must check the list size before reading them.
			details.add(((JSONObject)approver.get("approver")).get("approver_mail"));
			if(approver.has("obo_approvers"))
			{
				details.add(((JSONObject)approver.get("obo_approvers")).get("obo_id"));
				details.add(((JSONObject)approver.get("obo_approvers")).get("obo_approver_mail"));
			}
			mailIds.put(((JSONObject)approver.get("approver")).get("id"), details);
		}
		return mailIds;
	}

	/**
	 * Reverses encrypt for a caller holding the key bytes: MIME base64 decode, AES decrypt with
	 * the provider's default mode and padding, then UTF-8 decode. Any failure, such as a wrong key
	 * or text that was never encrypted, returns the input unchanged, so the result cannot be told
	 * apart from plain text.
	 */
	public String decrypt(String str, byte[] key) 
	{
        try 
		{
            Cipher dcipher = Cipher.getInstance("AES");
            dcipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            // Decode base64 to get bytes 
            byte[] dec = java.util.Base64.getMimeDecoder().decode(str);
            // Decrypt
            byte[] utf8 = dcipher.doFinal(dec);
            // Decode using utf-8
            return new String(utf8, "UTF8");
        } 
		catch (Exception e) 
		{
            e.printStackTrace();
            return str;
        } 
    }

	/**
	 * Same steps as decrypt but with DES, for values produced under that cipher; a key DES rejects
	 * makes init throw, and the input then comes back unchanged.
	 */
	public String oldDecrypt(String str, byte[] key) 
	{
        try 
		{
            Cipher dcipher = Cipher.getInstance("DES");
            dcipher.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DES"));
            // Decode base64 to get bytes
            byte[] dec = java.util.Base64.getMimeDecoder().decode(str);
            // Decrypt
            byte[] utf8 = dcipher.doFinal(dec);
            // Decode using utf-8
            return new String(utf8, "UTF8");
        } 
		catch (Exception e) 
		{
            e.printStackTrace();
            return str;
        } 
    }

	/**
	 * Encrypts with a fresh 256-bit AES key for every call and returns the MIME base64 ciphertext
	 * followed by "&app=" and the key bytes as signed decimals joined by underscores; key bytes 5,
	 * -12, 100 would give "...&app=5_-12_100", and a 256-bit key always yields 32 numbers. On any
	 * exception the plain input is returned.
	 */
	public String encrypt(String str) 
	{
        try 
		{
            // Generate a temporary key; it is returned along with the encrypted text.
            Cipher ecipher = Cipher.getInstance("AES");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey key = keyGenerator.generateKey();
			String keyValue=null;
			byte[] b = key.getEncoded();
			// Builds the underscore list: the first byte starts the string and each later byte is
			// appended after "_", so no leading or trailing separator appears.
			for(int i=0;i<b.length;i++)
			{
				if(keyValue==null) keyValue=b[i]+"";
				else keyValue=keyValue+"_"+b[i];
			}
            // Initialize the cipher

            ecipher.init(Cipher.ENCRYPT_MODE, key);

            // Encode the string into bytes using utf-8
            byte[] utf8 = str.getBytes("UTF8");

            // Encrypt
            byte[] enc = ecipher.doFinal(utf8);

            // Encode bytes to base64 to get a string
            return java.util.Base64.getMimeEncoder().encodeToString(enc)+"&app="+keyValue;
        } 
		catch (Exception e) 
		{
            e.printStackTrace();
        }
        // Reached only after an exception, since the success path returns inside the try.
        return str;
    }
	
	/**
	 * Writes the creation history of a newly added request into dObj: one diff for REQUESTID and,
	 * when WOToPurchaseRequests links the request to a work order, one for SERVICEREQUESTID plus a
	 * history entry on the work order. dObj must already hold a PurchaseRequest row with
	 * REQUESTID, as getFirstRow is read without a check.
	 */
	public void addHistory(DataObject dObj) throws Exception 
	{
		List<PRHistory> histories = new ArrayList<PRHistory>(1);
		
		PRHistory history = new PRHistory();
		history.columnName = "REQUESTID";
		history.operation = "C";
		history.currentValue = dObj.getFirstRow("PurchaseRequest").get("REQUESTID");
		
		histories.add(history);
		if(dObj.containsTable("WOToPurchaseRequests")) 
		{
			PRHistory srhistory = new PRHistory();
			srhistory.columnName = "SERVICEREQUESTID";
			srhistory.operation = "C";
			srhistory.currentValue = dObj.getFirstRow("WOToPurchaseRequests").get("WORKORDERID");
			histories.add(srhistory);
			// The work order side is added before the request's own PRHistory rows.
			updateServiceRequestHistory(dObj);
		}
		
		updateHistoryDetails(dObj, dObj.getFirstRow("PurchaseRequest").get("REQUESTID"), histories, "request added.");
		
	}
	 /**
	  * Records an ASSOCIATE_SR history entry on the linked work order, owned by the current user
	  * and stamped with the current time, plus one diff row that points at it through HISTORYID.
	  * The rows go into the DataObject returned by preGenerateDO, which replaces the local
	  * reference before any row is added.
	  */
	 private void updateServiceRequestHistory(DataObject dObj) throws Exception{
		 dObj = preGenerateDO(dObj);
		 
		 	Row rowObj = dObj.getFirstRow("WOToPurchaseRequests");
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",rowObj.get("WORKORDERID") );
			historyRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATION","ASSOCIATE_SR");
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			dObj.addRow(historyRow);
			Row hisDiffRow = new Row("WorkOrderHistoryDiff");
			hisDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
			hisDiffRow.set("COLUMNNAME", "WORKORDERID");
			hisDiffRow.set("CURRENT_VALUE", (rowObj.get("REQUESTID") != null) ? String.valueOf(rowObj.get("REQUESTID")) : null);
			dObj.addRow(hisDiffRow);
			
	 } 
	/**
	 * Adds one PRHistory row and one PRHistoryDiff row per entry to dObj; nothing is saved here.
	 * When requestId is null the first entry's requestId is used, which only the PRPOAssociation
	 * removal path fills, so histories must be non-empty in that case; if both are null nothing is
	 * added.
	 */
	public void updateHistoryDetails(DataObject dObj, Object requestId, List<PRHistory> histories, String comments) throws Exception {
		requestId = (requestId == null) ? histories.get(0).requestId : requestId;
		
		if(requestId == null) {
			return;
		}
		
		Row prhistory = new Row("PRHistory");
		prhistory.set("REQUESTID", requestId);
		prhistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		prhistory.set("OPERATIONTIME", System.currentTimeMillis());
		prhistory.set("COMMENTS",comments);
		dObj.addRow(prhistory);
		for(PRHistory history : histories ) {
			Row prhistorydiff = new Row("PRHistoryDiff");
			// Each diff row reuses the parent row's HISTORYID, so all diffs of one call hang off
			// the same history entry and share its owner, time and comment.
			prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
			prhistorydiff.set("COLUMNNAME", history.columnName);
			// Values are stored as strings while null stays null, so a column cleared to null is
			// not written as the text "null".
			prhistorydiff.set("CURRENT_VALUE", (history.currentValue != null) ? String.valueOf(history.currentValue) : null);
			prhistorydiff.set("PREV_VALUE", (history.previousValue != null) ? String.valueOf(history.previousValue) : null);
			prhistorydiff.set("OPERATION", (history.operation != null) ? String.valueOf(history.operation) : null);
			prhistorydiff.set("RELATIVECOLUMN", history.relativeColumn);
			prhistorydiff.set("RELATIVECOLUMN_VALUE", (history.relativeColumnValue != null) ? String.valueOf(history.relativeColumnValue) : null);
			
			dObj.addRow(prhistorydiff);	
		}
		
	}
	/**
	 * Reads the names of the columns whose change forces approval levels to be reset. An empty
	 * table gives an empty list, leaving only the hard-coded reset in addHistory for a new first
	 * level.
	 */
	private List<String> getApprovalResetConfigColumns() throws Exception {
		List<String> columns = new ArrayList<String>();
		final SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalResetConfig"));
        query.addSelectColumn(Column.getColumn("ApprovalResetConfig", "*"));
        DataObject dObj = getDataObject(query);
        if(dObj.containsTable("ApprovalResetConfig")) {
        	Iterator it = dObj.getRows("ApprovalResetConfig");
        	while(it.hasNext()) {
        		columns.add((String) ((Row)it.next()).get("COLUMNNAME"));
        	}
        }
		return columns;
	}
	
	/**
	 * Converts the pending operations of dObj into history rows and decides whether approval
	 * levels must be reset. Operation 2 goes to the column-diff helper, 1 to addHistory and 3 to
	 * deleteHistory; each returns whether its change hit a reset case. The status check after the
	 * loop can then override the answer.
	 */
	public boolean updateHistory(DataObject dObj) throws Exception
	{
		List<String> approvalResetColumns = getApprovalResetConfigColumns();
		boolean resetLevelDetails = false;
		boolean vendorChange = false;
		boolean levelChange = false;
		List<ActionInfo> changes = dObj.getOperations();
		if(changes != null && changes.size() > 0)
		{
			List<PRHistory> histories = new ArrayList<PRHistory>();
			Row rowObj = null;
			for(ActionInfo action : changes)
			{
				boolean resetLevel = false;
				// Besides the diff, a vendor set for the first time on the request, null before
				// and non-null now, is noted so the Approved check below can keep the approvals.
				if(action.getOperation() == 2)
				{
					resetLevel = updateHistory(dObj, histories, action, approvalResetColumns);
					rowObj = action.getValue();
					String originalTableName = rowObj.getOriginalTableName();
					if("PurchaseRequest".equals(originalTableName))
					{
						Object oldVendorId = rowObj.getOriginalValue("VENDORID");
						Object newVendorId = rowObj.get("VENDORID");
						if(oldVendorId == null && newVendorId != null)
						{
							vendorChange = true;
						}
					}
				}
				else if(action.getOperation() == 1)
				{
					rowObj = action.getValue();
					String originalTableName = rowObj.getOriginalTableName();
					// Adding a level or approver marks levelChange, which forces a reset for an
					// Approved request after the loop.
					if(originalTableName.equals("LevelInfo") || originalTableName.equals("PRLevelInfo") || originalTableName.equals("PurchaseApprovalDetails"))
					{
						levelChange = true;
					}
					resetLevel = addHistory(dObj,histories,action,approvalResetColumns);
				}
				else if(action.getOperation() == 3)
				{
					resetLevel = deleteHistory(dObj,histories,action,approvalResetColumns);
				}
				// resetLevelDetails only goes from false to true inside the loop, so one
				// reset-worthy change among many is enough.
				if(!resetLevelDetails && resetLevel)
				{
					resetLevelDetails = true;
				}
				
			}
			
			// History attaches to a request id found in dObj, tried in this order: the
			// PurchaseRequest row, each PRPOAssociation row, then the PurchaseQuotes row; with
			// none of these, no history rows are written.
			if(histories.size() > 0)
			{
				Object requestId = null;
				if(dObj.containsTable("PurchaseRequest")) 
				{	
					requestId = dObj.getFirstRow("PurchaseRequest").get("REQUESTID");
					updateHistoryDetails(dObj, requestId, histories, "request updated.");
				} 
				else if(dObj.containsTable("PRPOAssociation")) 
				{
					// Pairs the i-th association row with the i-th history entry and writes one
					// history record per request, so histories must line up one-to-one, in the
					// same order, with the PRPOAssociation rows.
					int i =0;
					Iterator it = dObj.getRows("PRPOAssociation");
					while(it.hasNext()) 
					{
						requestId = ((Row)(it.next())).get("REQUESTID");
						List<PRHistory> tempHistories = new ArrayList<PRHistory>();
						tempHistories.add(histories.get(i));
						updateHistoryDetails(dObj, requestId, tempHistories, "request updated.");
						i++;
					}
				}
				else if(dObj.containsTable("PurchaseQuotes"))
				{
					requestId = dObj.getFirstRow("PurchaseQuotes").get("PURCHASEREQID");
					updateHistoryDetails(dObj, requestId, histories, "request updated.");
				}
				
			}
		}
		// Final override by the request's status: for Open the result is always false; for
		// Approved a first-time vendor clears it and a level change sets it, with levelChange
		// winning when both occur. An Approved request that gets a vendor and a new level
		// therefore returns true.
		if(dObj.containsTable("PurchaseRequest")) 
		{
			if(((Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID")).equals(getStatusID("Open")))
			{
				resetLevelDetails = false;
			}
			else if(((Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID")).equals(getStatusID("Approved")))
			{
				if(vendorChange)
				{
					resetLevelDetails = false;
				}
				if(levelChange)
				{
					resetLevelDetails = true;
				}
			}
		}
		return resetLevelDetails;
		
	}

	/**
	 * Turns one removed row into a history entry with operation R. Removed items and approvers are
	 * recorded only when ITEMNAME or APPROVERID is listed in the reset config; otherwise those
	 * rows match no branch and leave no history. Only an item removal returns true.
	 */
	private boolean deleteHistory(DataObject dObj, List<PRHistory> histories, ActionInfo action, List<String> approvalResetColumns) throws Exception 
	{
		boolean resetLevelDetails = false;
		Row updatedRow=action.getValue();
		List<String> columnNames = updatedRow.getColumns();
		int totalColumns= columnNames.size();
		String relativeColumn = null;
		Object relativeColumnValue = null;
		
		if(approvalResetColumns.contains("ITEMNAME") && updatedRow.getOriginalTableName().equals("PRRequestedItems"))
		{
			PRHistory history = new PRHistory();
			history.columnName = "ITEMNAME";
	       	history.currentValue = updatedRow.get("ITEMNAME");
			history.operation = "R";
	       	histories.add(history);
	       	resetLevelDetails = true;
		}
		else if(approvalResetColumns.contains("APPROVERID") && updatedRow.getOriginalTableName().equals("PurchaseApprovalDetails"))
		{
			// An approver removed together with its whole level is not recorded separately, since
			// the LevelInfo removal records that level.
			if(!isLevelAlreadyRemoved(dObj, (Long)updatedRow.get("LEVELINFOID")))
			{
				PRHistory history = new PRHistory();
				history.relativeColumn = "LEVEL_NUMBER";
				history.relativeColumnValue = getLevelNumber(dObj, updatedRow.get("LEVELINFOID"));
				history.columnName = "APPROVERID";
				history.currentValue = updatedRow.get("APPROVERID");
				history.operation = "R";
		       	histories.add(history);
			}
		}
		else if(updatedRow.getOriginalTableName().equals("LevelInfo"))
		{
			PRHistory history = new PRHistory();
			history.columnName = "APPROVALLEVEL";
	       	history.currentValue = updatedRow.get("APPROVALLEVEL");
			history.operation = "R";
	       	histories.add(history);
		}
		else if(updatedRow.getOriginalTableName().equals("PRPOAssociation"))
		{
			PRHistory history = new PRHistory();
			// The association row carries its own request id, which updateHistoryDetails falls
			// back to when no explicit id is given.
			history.requestId = (Long)updatedRow.get("REQUESTID");
			history.columnName = "PURCHASEORDERID";
	       	history.currentValue = updatedRow.get("PURCHASEORDERID");
			history.operation = "R";
	       	histories.add(history);
		}
        
		return resetLevelDetails;
	}
	
	/**
	 * Returns true when dObj also holds an operation 3 on the LevelInfo row with this id, meaning
	 * the level itself goes in the same change set.
	 */
	private boolean isLevelAlreadyRemoved(DataObject dObj,Long levelInfoId) throws Exception 
	{
		List<ActionInfo> changes = dObj.getOperations();
		for(ActionInfo action : changes)
		{
			if(action.getOperation() == 3)
			{
				Row updatedRow=action.getValue();
				if(updatedRow.getOriginalTableName().equals("LevelInfo") && ((Long)updatedRow.get("LEVELINFOID")).equals(levelInfoId))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the approval level number for a level id, looking in LevelInfo when dObj has it and in
	 * level_details otherwise; null when neither holds the row.
	 */
	private Object getLevelNumber(DataObject dObj,Object levelInfoId) throws Exception {
		String tableName = dObj.containsTable("LevelInfo") ? "LevelInfo" : "level_details";
		if(dObj.containsTable(tableName)) {
			Row rowObj = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "LEVELINFOID"), levelInfoId, 0));
			if(rowObj != null) {
				return rowObj.get("APPROVALLEVEL");
			}
		}
		return null;
	}

	/**
	 * Turns one added row into a history entry with operation C. Only an item listed in the reset
	 * config or a new level numbered 1 returns true.
	 */
	private boolean addHistory(DataObject dObj, List<PRHistory> histories, ActionInfo action, List<String> approvalResetColumns) throws Exception {
		
		boolean resetLevelDetails = false;
		Row updatedRow=action.getValue();
		List<String> columnNames = updatedRow.getColumns();
		int totalColumns= columnNames.size();
		String relativeColumn = null;
		Object relativeColumnValue = null;
		if(approvalResetColumns.contains("ITEMNAME") && updatedRow.getOriginalTableName().equals("PRRequestedItems"))
		{
			PRHistory history = new PRHistory();
			history.columnName = "ITEMNAME";
	       	history.currentValue = updatedRow.get("ITEMNAME");
			history.operation = "C";
	       	histories.add(history);
	       	resetLevelDetails = true;
		}
		else if(updatedRow.getOriginalTableName().equals("PRPOAssociation"))
		{
			PRHistory history = new PRHistory();
			history.columnName = "PURCHASEORDERID";
	       	history.currentValue = updatedRow.get("PURCHASEORDERID");
			history.operation = "C";
	       	histories.add(history);
		}
		else if(updatedRow.getOriginalTableName().equals("PurchaseApprovalDetails"))
		{
			Row levelRow = null;
			String tableName = dObj.containsTable("LevelInfo") ? "LevelInfo" : "level_details";
			if(dObj.containsTable(tableName))
			{
				levelRow = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "LEVELINFOID"), updatedRow.get("LEVELINFOID"), 0));
				// A level row with a negative operation index is treated as not found, so its
				// approvers are recorded one by one.
				if(levelRow != null && levelRow.getOperationIndex() < 0) {
					levelRow = null;
				}
			}
			// An approver whose level row is present with a non-negative operation index is
			// skipped, as that level's own entry covers it.
			if(levelRow == null) {
				PRHistory history = new PRHistory();
				history.relativeColumn = "LEVEL_NUMBER";
				history.relativeColumnValue = getLevelNumber(dObj, updatedRow.get("LEVELINFOID"));
				history.columnName = "APPROVERID";
				history.currentValue = updatedRow.get("APPROVERID");
				history.operation = "C";
		       	histories.add(history);
			}
		}
		else if(updatedRow.getOriginalTableName().equals("LevelInfo"))
		{
			PRHistory history = new PRHistory();
			history.columnName = "APPROVALLEVEL";
	       	history.currentValue = updatedRow.get("APPROVALLEVEL");
			history.operation = "C";
	       	histories.add(history);
	       	// APPROVALLEVEL is read through toString so either an Integer or a Long works. Adding
	       	// level 1 requests a reset and sets the request's status in dObj to Pending Approval.
	       	if(Integer.valueOf(updatedRow.get("APPROVALLEVEL").toString()) == 1)
	       	{
	       		resetLevelDetails = true;
	       		if(dObj.containsTable("PurchaseRequest")) 
	       		{
	       			Row prRow = dObj.getFirstRow("PurchaseRequest");
	       			prRow.set("STATUSID", getStatusID("Pending Approval"));
	       		}
	       	}
		}
		else if(updatedRow.getOriginalTableName().equals("SDeskAttachment"))
		{
			PRHistory history = new PRHistory();
			history.columnName = "ATTACHMENTNAME";
	       	history.currentValue = updatedRow.get("ATTACHMENTNAME");
			history.operation = "C";
	       	histories.add(history);
		}
		else if(updatedRow.getOriginalTableName().equals("PurchaseQuotes")) 
		{
			// Quotes are logged under QUOTEID but carry the quote number as the value.
			PRHistory srhistory = new PRHistory();
			srhistory.columnName = "QUOTEID";
			srhistory.operation = "C";
			srhistory.currentValue = updatedRow.get("QUOTENUMBER");
			histories.add(srhistory);
		}
		return resetLevelDetails;
	}
	
	/**
	 * Turns one updated row into column diffs with operation U, returning true when a changed
	 * column is in the reset config. A renamed item listed in the config is logged once as
	 * ITEMNAME and stops further diffs; an unchanged item name or a level's number becomes the
	 * relative context attached to every diff of that row.
	 */
	private boolean updateHistory(DataObject dObj, List<PRHistory> histories, ActionInfo action, List<String> approvalResetColumns) throws Exception {
		
		boolean resetLevelDetails = false;
		Row updatedRow=action.getValue();
		List<String> columnNames = updatedRow.getColumns();
		int totalColumns= columnNames.size();
		String relativeColumn = null;
		Object relativeColumnValue = null;
		boolean isHistoryAdded = false;
		if(approvalResetColumns.contains("ITEMNAME") && updatedRow.getOriginalTableName().equals("PRRequestedItems"))
		{
			// ITEMNAME must be non-null on the updated row here, because equals is called on it.
			if(updatedRow.get("ITEMNAME").equals(updatedRow.getOriginalValue("ITEMNAME")))
			{
				relativeColumn = "ITEMNAME";
       			relativeColumnValue = updatedRow.get("ITEMNAME");
			}
			else
			{
				PRHistory history = new PRHistory();
				history.columnName = "ITEMNAME";
	        	history.currentValue = updatedRow.get("ITEMNAME");
	       		history.previousValue = updatedRow.getOriginalValue("ITEMNAME");
				history.operation = "U";
				histories.add(history);
				isHistoryAdded = true;
				resetLevelDetails = true;
			}
		}
		else if (updatedRow.getOriginalTableName().equals("LevelInfo"))
		{
			relativeColumn = "APPROVALLEVEL";
			relativeColumnValue = updatedRow.get("APPROVALLEVEL");
		}
		if(!isHistoryAdded)
		{
			String currency=null;
			// Row.get is 1-based while columnNames is 0-based, hence i-1. COMMENTS changes are
			// never logged.
			for(int i =1;i <= totalColumns; ++i)
			{
				if(updatedRow.get(i) != updatedRow.getOriginalValue(i) && !"COMMENTS".equals(columnNames.get(i-1)) )
				{
					PRHistory history = new PRHistory();
					
			       	history.columnName = columnNames.get(i-1);
			       	// For ESTIMATED_COST both values get the default currency and a space
			       	// prefixed; with a default currency of USD a change from 100.0 to 150.0 is
			       	// logged as USD 100.0 to USD 150.0. currency is cleared after use so later
			       	// columns stay bare.
			       	if("ESTIMATED_COST".equals(history.columnName)){
			       		currency=ServiceDeskUtil.getInstance().getDefaultCurrency().concat(" ");
			       	}
			       	history.relativeColumn = relativeColumn;
			       	history.relativeColumnValue = relativeColumnValue;
			       	if(currency!=null){
			       		history.currentValue = currency+updatedRow.get(i);
				       	history.previousValue = currency+updatedRow.getOriginalValue(i);
				       	currency=null;
			       	}else{
				       	history.currentValue = updatedRow.get(i);
				       	history.previousValue = updatedRow.getOriginalValue(i);
			       	}
					history.operation = "U";
					histories.add(history);
					if(approvalResetColumns.contains(history.columnName))
					{
						resetLevelDetails = true;
					}
				}
			}
		}
		return resetLevelDetails;
	}
	

	/**
	 * Lists the notification ids and content ids configured for one request status.
	 */
	public DataObject getPRNotificationDetails(Long statusId) throws Exception {
		final SelectQuery query = new SelectQueryImpl(Table.getTable("PRStatusNotification"));
		query.addSelectColumn(Column.getColumn("PRStatusNotification", "PRNOTIFICATIONID"));
		query.addSelectColumn(Column.getColumn("PRStatusNotification", "NOTIFICATIONCONTENTID"));
		query.setCriteria(new Criteria(Column.getColumn("PRStatusNotification", "STATUSID"),statusId, 0));	
		return getDataObject(query);
	}

	/**
	 * Reads the approval condition of one level of a purchase request, using PRLevelInfo keyed by
	 * REQUESTID.
	 */
	public String getPRApprovalCondition(Long purchaseId,Long approvalLevel) throws Exception {
		return getApprovalCondition(purchaseId, approvalLevel, "PRLevelInfo", "REQUESTID");
	}

// to fetch approval condition on the given approval level info.
	private String getApprovalCondition(Long purchaseId, Long approvalLevel, String levelTable, String primaryColumn) throws Exception {
		
		// Joins the level link table to LevelInfo on LEVELINFOID and filters by owner id and level
		// number; levelTable and primaryColumn let the same query serve any link table of that
		// shape. The first LevelInfo row's APPROVALCONDITION is returned.
		final SelectQuery sql = new SelectQueryImpl(Table.getTable(levelTable));
		Criteria c =  new Criteria(Column.getColumn(levelTable,primaryColumn), purchaseId, 0);
		c = c.and(new Criteria(Column.getColumn("LevelInfo","APPROVALLEVEL"), approvalLevel, 0));
		sql.setCriteria(c);


		final String[] levelInfoId = new String[] { "LEVELINFOID" };
        final Join levelInfo = new Join(levelTable, "LevelInfo", levelInfoId, levelInfoId, 1);
        sql.addJoin(levelInfo);


		sql.addSelectColumn(Column.getColumn("LevelInfo", "LEVELINFOID"));
		sql.addSelectColumn(Column.getColumn("LevelInfo", "APPROVALCONDITION"));

		DataObject conditionDO = getDataObject(sql);

		return (String)conditionDO.getFirstRow("LevelInfo").get("APPROVALCONDITION");
	}
	
	/**
	 * Counts approval rows at one level of a request that pass the APPROVAL_STATUS filter in
	 * getApprovedUsersCount.
	 */
	public int getPRApprovedUsersCount(Long purchaseId,Long approvalLevel) throws Exception {
		
		return getApprovedUsersCount(purchaseId, approvalLevel, "PRLevelInfo", "REQUESTID");
	}

	/**
	 * Joins PurchaseApprovalDetails through the level link table to LevelInfo, filters by owner
	 * id, level number and APPROVAL_STATUS against null, and returns how many approval rows came
	 * back.
	 */
	private int getApprovedUsersCount(Long purchaseId, Long approvalLevel, String levelTable, String primaryColumn) throws Exception {
		
		final SelectQueryImpl queryObj = new SelectQueryImpl(new Table("PurchaseApprovalDetails"));

		final String[] levelInfoId = new String[] { "LEVELINFOID" };
		final Join join = new Join("PurchaseApprovalDetails", levelTable, levelInfoId, levelInfoId, 1);
        queryObj.addJoin(join);
		
		final Join levelInfo = new Join(levelTable, "LevelInfo", levelInfoId, levelInfoId, 1);
        queryObj.addJoin(levelInfo);
		
		Criteria c =  new Criteria(Column.getColumn(levelTable,primaryColumn), purchaseId, 0);
		c = c.and(new Criteria(Column.getColumn("LevelInfo","APPROVALLEVEL"), approvalLevel, 0));
		c = c.and(new Criteria(Column.getColumn("PurchaseApprovalDetails","APPROVAL_STATUS"), null, 1));
	    queryObj.setCriteria(c);
		
		queryObj.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
		final DataObject dob = this.getDataObject(queryObj);
		return dob.size("PurchaseApprovalDetails");
	}
	
	
	/**
	 * Counts every approver row at the level, whatever its approval status.
	 */
	public int getPRApproversCount(Long purchaseId,Long approvalLevel) throws Exception {
		return getLevelApprovers(purchaseId,approvalLevel, "PRLevelInfo", "REQUESTID").size("PurchaseApprovalDetails");
	}
	
	
	public DataObject getPRLevelApprovers(Long purchaseId,Long approvalLevel) throws Exception {
		return getLevelApprovers(purchaseId,approvalLevel, "PRLevelInfo", "REQUESTID");
	}


	/**
	 * Same joins and owner and level filter as getApprovedUsersCount but without the status
	 * filter, returning level id, approval id and approver id per row. Errors are printed and
	 * rethrown unchanged.
	 */
	private DataObject getLevelApprovers(Long purchaseId, Long approvalLevel, String levelTable, String primaryColumn) throws Exception {

		try
		{
		final SelectQuery queryObj = new SelectQueryImpl(new Table("PurchaseApprovalDetails"));
		
		final String[] levelInfoId = new String[] { "LEVELINFOID" };
		final Join join = new Join("PurchaseApprovalDetails", levelTable, levelInfoId, levelInfoId, 1);
        queryObj.addJoin(join);
		
		final Join levelInfo = new Join(levelTable, "LevelInfo", levelInfoId, levelInfoId, 1);
        queryObj.addJoin(levelInfo);
				
		Criteria c =  new Criteria(Column.getColumn(levelTable,primaryColumn), purchaseId, 0);
		c = c.and(new Criteria(Column.getColumn("LevelInfo","APPROVALLEVEL"), approvalLevel, 0));
		queryObj.setCriteria(c);

		queryObj.addSelectColumn(Column.getColumn(levelTable, "LEVELINFOID"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"));
		
		return this.getDataObject(queryObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
			
		}
	}
	
	/**
	 * Returns true when the request has a LevelInfo row with exactly the given level number; the
	 * caller chooses which number to probe.
	 */
	public boolean isPRNextLevelAvailable(Long purchaseRequestId,Long approvalLevel) throws Exception {
		return isNextLevelAvailable(purchaseRequestId, approvalLevel, "PRLevelInfo", "REQUESTID");
	}

	private boolean isNextLevelAvailable(Long purchaseId, Long approvalLevel, String tableName, String columnName) throws Exception {
		
		final SelectQuery queryObj = new SelectQueryImpl(Table.getTable(tableName));
		
		final String[] levelInfoId = new String[] { "LEVELINFOID" };
		final Join levelInfo = new Join(tableName, "LevelInfo", levelInfoId, levelInfoId, 1);
        queryObj.addJoin(levelInfo);
		
		queryObj.addSelectColumn(Column.getColumn("LevelInfo","LEVELINFOID"));
		
		Criteria criteria=new Criteria(Column.getColumn(tableName,columnName),purchaseId,0);
		criteria=criteria.and(Column.getColumn("LevelInfo","APPROVALLEVEL"),approvalLevel,0);
		queryObj.setCriteria(criteria);
		
		DataObject dObj=getDataObject(queryObj);
		if(dObj.containsTable("LevelInfo"))
		{
			return true;
		}
		return false;
		
	}	

	/**
	 * Collects non-blank approver emails of a request. The level filter and the approval_status_id
	 * filter against null are added only together, so a null approvalLevel returns approvers of
	 * every level whatever their status. Failures are logged, and the addresses collected so far
	 * are returned.
	 */
	public List getUnApprovedApproverMailIds(Long requestId,Long approvalLevel) throws Exception {
		
		List<String> mailIds = new ArrayList<String>();
		try {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest","approval_details");
			queryObj.addFields(new String[]{"approver_mail"});
						
			Compare compareObj = new Compare("level_request_id",requestId,0);
			
			if(approvalLevel != null)
			{
				compareObj = compareObj.and("approval_level",approvalLevel,0);
				compareObj = compareObj.and("approval_status_id",null,0);
			}
			
			queryObj.addCriteria(compareObj);
			DataObject dObj = new DOManager().getDataObject(queryObj);
			
			if (dObj.containsTable("approver_contact_details")) {
				
			 	Row rowObj = null;
				String mailId = null;
			 	Iterator it = dObj.getRows("approver_contact_details");
								
				while (it.hasNext()) 
				{
					rowObj = (Row)it.next();
					mailId = (String) rowObj.get("EMAILID");
					
					// Blank or whitespace-only addresses are skipped.
					if (mailId != null && !mailId.trim().equals("")) {
						mailIds.add(mailId);
					}			
				}	
			}	
		} catch(Exception e) {
		   logger.log(Level.SEVERE,"Error while fecthing approver mail ids : "+e.getMessage());
		}
		
		return mailIds;
	}
	
	
	/**
	 * Like getUnApprovedApproverMailIds, but for each approver row it picks the on-behalf-of
	 * approver when OBO_APPROVERID is set and the approver otherwise, resolving the address
	 * through the matching user contact sections of the same DataObject.
	 */
	public List getUnApprovedApproverMailIdsForResend(Long requestId,Long approvalLevel) throws Exception {
		
		List<String> mailIds = new ArrayList<String>();
		try {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest","approval_details");
			queryObj.addFields(new String[]{"approver_mail","obo_approver_mail"});
						
			Compare compareObj = new Compare("level_request_id",requestId,0);
			
			if(approvalLevel != null)
			{
				compareObj = compareObj.and("approval_level",approvalLevel,0);
				compareObj = compareObj.and("approval_status_id",null,0);
			}
			
			queryObj.addCriteria(compareObj);
			DataObject dObj = new DOManager().getDataObject(queryObj);
			
			Iterator it = dObj.getRows("approvers");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				Row contactInfoRow = null;
				String mailId = null;
				Long userId = (Long)row.get("OBO_APPROVERID");
				if(userId == null)
				{
					userId = (Long)row.get("APPROVERID");
					Criteria cri = new Criteria(Column.getColumn("usercontact_approvers","USER_ID"),userId,0);
					Row userContactInfoRow = dObj.getRow("usercontact_approvers",cri);
					// Contact details are found from userContactInfoRow; when none is found
					// contactInfoRow stays null and that approver is skipped.
					contactInfoRow = dObj.getRow("approver_contact_details", userContactInfoRow);
				}
				else
				{
					Criteria cri = new Criteria(Column.getColumn("obo_usercontact_approvers","USER_ID"),userId,0);
					Row userContactInfoRow = dObj.getRow("obo_usercontact_approvers",cri);
					contactInfoRow = dObj.getRow("obo_approver_contact_details", userContactInfoRow);
				}
				if(contactInfoRow != null)
				{
					mailId = (String) contactInfoRow.get("EMAILID");
					if (mailId != null && !mailId.trim().equals("")) 
					{
						mailIds.add(mailId);
					}
				}
			}
			
		} catch(Exception e) {
		   logger.log(Level.SEVERE,"Error while fecthing approver mail ids : "+e.getMessage());
		}
		
		return mailIds;
	}
	
	/**
	 * A user who is not a PO approver can never approve; one who is may approve unless they
	 * created the request, in which case the owner-approval setting decides.
	 */
	public Boolean canApprovePR(Long purchaseId, Long userId) throws Exception
	{
		if(this.isPOApprover(userId))
		{
			long poOwnerId = getPROwnerId(purchaseId);
			if(userId == poOwnerId)
			{	
				return canOwnerApprove();
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	/**
	 * Applies only the owner rule of canApprovePR, without the PO approver check.
	 */
	public boolean canPROwnerApprove(Long prId, Long userId) throws Exception
	{
		long poOwnerId = getPROwnerId(prId);
		if(userId == poOwnerId)
		{	
			return canOwnerApprove();
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Reads every POApproverDetails row for the user and returns the APPROVERSTATUS of the last
	 * one iterated; with no rows the answer is false.
	 */
	public boolean isPOApprover(Long approver) throws Exception {
		boolean isApprover = false;
		final SelectQuery sql = new SelectQueryImpl(Table.getTable("POApproverDetails"));
		sql.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVERID"));
		sql.addSelectColumn(Column.getColumn("POApproverDetails","APPROVER"));
		sql.addSelectColumn(Column.getColumn("POApproverDetails","APPROVERSTATUS"));
		final Criteria cri = new Criteria(Column.getColumn("POApproverDetails","APPROVER"), approver, 0);
		sql.setCriteria(cri);
		final DataObject dObj = this.getDataObject(sql);
		if (dObj.containsTable("POApproverDetails") && !dObj.isEmpty()) {
			Iterator it = dObj.getRows("POApproverDetails");
			while(it.hasNext()) {
				final Row rowObj = (Row) it.next();
				isApprover = (Boolean)rowObj.get("APPROVERSTATUS");
			}
		}
		return isApprover;
	}
	
	/**
	 * Reads CANOWNERAPPROVE from the first PurchaseConfigValue row; with no row, owners may not
	 * approve.
	 */
	private boolean canOwnerApprove() throws Exception
	{
		SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseConfigValue"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseConfigValue", "PURCHASECONFIGID"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseConfigValue", "CANOWNERAPPROVE"));
		DataObject dObj=this.getDataObject(queryObj);
		if(dObj.containsTable("PurchaseConfigValue"))
		{
			return (Boolean)dObj.getFirstRow("PurchaseConfigValue").get("CANOWNERAPPROVE");
		}
		return false;
	}
	/**
	 * Email of the request's technician, or null when no technician contact row comes back.
	 */
	public String getPRTechnicianMailId(Long requestId) throws Exception
	{
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"technician_email"});
		queryObj.addCriteria(new Compare("request_id",requestId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("contact_technician")) {
			return (String)dObj.getFirstRow("contact_technician").get("EMAILID");
		}
		return null;
	}
	
	/**
	 * Email of the request's requester, or null when no requester contact row comes back.
	 */
	public String getPRRequesterMailID(Long requestId) throws Exception
	{
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"requester_mail"});
		queryObj.addCriteria(new Compare("request_id",requestId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("requesterContactDetails")) {
			return (String)dObj.getFirstRow("requesterContactDetails").get("EMAILID");
		}
		return null;
	}

	/**
	 * Id of the user who created the request, or null when the createdby section is absent.
	 */
	private Long getPROwnerId(Long requestId) throws Exception{
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"createdby_id"});
		queryObj.addCriteria(new Compare("request_id",requestId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("createdby")) {
			return (Long)dObj.getFirstRow("createdby").get("USER_ID");
		}
		return null;
	}
	/**
	 * Checks that an approval id exists and, when both level and entity ids are given, that it
	 * belongs to that level of that request or order. associatedEntity is matched
	 * case-insensitively for purchaserequest but exactly for purchaseorder; any other value
	 * returns false.
	 */
	public boolean isApprovalExist(Long approvalId,Long approvalLevelId,Long associatedEntityId,String associatedEntity)throws Exception{
		
		if("purchaserequest".equalsIgnoreCase(associatedEntity))
		{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
			sql.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"));
			Criteria cr=new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"),approvalId,0);
			
			// Without both ids only the approval id is checked, and the joins are added only when
			// the extra filters need them.
			if(approvalLevelId!=null && associatedEntityId!=null){
				
				sql.addJoin(new Join("PurchaseApprovalDetails","LevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},2));
				cr=cr.and(new Criteria(Column.getColumn("LevelInfo", "APPROVALLEVEL"),approvalLevelId,0));
				sql.addJoin(new Join("LevelInfo","PRLevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},2));
				cr=cr.and(new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"),associatedEntityId,0));
			}
			sql.setCriteria(cr);
			DataObject poApprDetDO=getDataObject(sql);
			if(poApprDetDO.containsTable("PurchaseApprovalDetails")){
				return true;
			}
		}
		else if("purchaseorder".equals(associatedEntity))
		{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ApprovalDetails"));
			sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
			Criteria cr=new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),approvalId,0);
			
			if(approvalLevelId!=null && associatedEntityId!=null){
				
				// Order approvals use ApprovalDetails and ApprovalLevel, linked to the order
				// through Purchase_ApprovalLevel.EntityID, while request approvals use
				// PurchaseApprovalDetails, LevelInfo and PRLevelInfo.
				sql.addJoin(new Join("ApprovalDetails","ApprovalLevel",new String[]{"approval_level_id"},new String[]{"id"},2));
				cr=cr.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevelId,0));
				sql.addJoin(new Join("ApprovalLevel","Purchase_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},2));
				cr=cr.and(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"),associatedEntityId,0));
			}
			sql.setCriteria(cr);
			DataObject poApprDetDO=getDataObject(sql);
			if(poApprDetDO.containsTable("ApprovalDetails")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the pending request approvals query for the user; errors are logged and null is
	 * returned, so callers must handle null.
	 */
	public DataObject getPendingPurchaseApprovals(Long userId)
	{
		try {
			return(DataAccessUtil.getInstance().get(pendingPurchaseApprovalSql(userId)));
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception getting pending PR approvals for user "+userId, e);		}
		return null;
	}
	/**
	 * Runs the pending order approvals query for the user; errors are logged and null is returned.
	 */
	public DataObject getPendingPOApprovals(Long userId)
	{
		try {
			return(DataAccessUtil.getInstance().get(pendingPOApprovalSql(userId)));
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception getting pending PO approvals for user "+userId, e);		}
		return null;
	}
	/**
	 * Builds the query for request approvals waiting on a user: approval rows filtered on a null
	 * APPROVAL_STATUS, whose level is In Process and whose request has the PO status Pending
	 * Approval. A null userId drops the approver filter and covers all approvers. The aliases
	 * joinLevelInfoToPR, purchaserequest and joinAaaUsertoPR must be used in later columns and
	 * criteria.
	 */
	public SelectQuery pendingPurchaseApprovalSql(Long userId) throws Exception
	{
		POUtil poUtil =new POUtil();
		Long statusID=POUtil.getPOStatusID("Pending Approval");
		Long statusIdForInProcess=new POUtil().getPOApprovalStatusID("In Process");
		SelectQuery sq=new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
		sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
		Join purchaseApprovalTOPRLevelInfo=new Join("PurchaseApprovalDetails", "PRLevelInfo", new String[] { "LEVELINFOID" }, new String[] { "LEVELINFOID" }, 1);
		sq.addJoin(purchaseApprovalTOPRLevelInfo);
		sq.addSelectColumn(Column.getColumn("PRLevelInfo", "*"));
		Join PRLevelInfoToLevelInfo= new Join("PRLevelInfo", "LevelInfo", new String[] { "LEVELINFOID" }, new String[] { "LEVELINFOID" }, "PRLevelInfo","joinLevelInfoToPR", 1);
		sq.addJoin(PRLevelInfoToLevelInfo);
		sq.addSelectColumn(Column.getColumn("joinLevelInfoToPR", "LEVELINFOID"));
		sq.addSelectColumn(Column.getColumn("joinLevelInfoToPR", "APPROVALLEVEL"));
		sq.addSelectColumn(Column.getColumn("joinLevelInfoToPR", "LASTNOTIFYDATE"));
		Join joinprtable = new Join("PRLevelInfo", "PurchaseRequest", new String[] { "REQUESTID" }, new String[] { "REQUESTID" }, "PRLevelInfo","purchaserequest", 1);
		sq.addJoin(joinprtable);
		sq.addSelectColumn(Column.getColumn("purchaserequest", "REQUESTID"));
		sq.addSelectColumn(Column.getColumn("purchaserequest", "SUBJECT"));	
		sq.addSelectColumn(Column.getColumn("purchaserequest", "REQUESTEDBY"));	
		sq.addSelectColumn(Column.getColumn("purchaserequest", "HELPDESKID"));	
		// Adds the requesting user's id and first name through the purchaserequest alias.
		Join joinAaaUserToPR =new Join("PurchaseRequest","AaaUser",new String[]{"REQUESTEDBY"},new String[]{"USER_ID"},"purchaserequest","joinAaaUsertoPR",1);
		sq.addJoin(joinAaaUserToPR);
		sq.addSelectColumn(Column.getColumn("joinAaaUsertoPR","USER_ID"));
		sq.addSelectColumn(Column.getColumn("joinAaaUsertoPR","FIRST_NAME"));
		Criteria addPRStatusCriteria=new Criteria(Column.getColumn("purchaserequest", "STATUSID"),statusID,0);
		Criteria prLevelInfo = new Criteria(Column.getColumn("joinLevelInfoToPR", "LEVELSTATUSID"), statusIdForInProcess, 0);
		Criteria approvalStatusCriteria = new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVAL_STATUS"), null, 0);
		Criteria c  = prLevelInfo.and(approvalStatusCriteria);
		if(userId != null){
			c  = c.and(new Criteria(Column.getColumn("PurchaseApprovalDetails", "APPROVERID"), userId, 0));
		}
		sq.setCriteria(c.and(addPRStatusCriteria));	
		return sq;
	}
	/**
	 * Order counterpart: approval rows and levels both in the Pending Approval approval status and
	 * not deleted, for orders whose PO status is Pending Approval. statusID and
	 * statusIdForInPending come from two different POUtil lookups that share the same name.
	 */
	public SelectQuery pendingPOApprovalSql(Long userId) throws Exception
	{
		POUtil poUtil =new POUtil();
		Long statusID=POUtil.getPOStatusID("Pending Approval");
		Long statusIdForInPending=new POUtil().getNewPOApprovalStatusID("Pending Approval");

		SelectQuery sq=new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		Join j2=new Join("ApprovalDetails", "Purchase_ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "LevelID" }, 1);
		sq.addJoin(j2);
		sq.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		Join j3=new Join("Purchase_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" }, new String[] { "id" }, 1);
		sq.addJoin(j3);
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "action_on"));
		Join j=new Join("Purchase_ApprovalLevel", "PurchaseOrder", new String[] { "EntityID" }, new String[] { "PURCHASEORDERID" }, 1);
		sq.addJoin(j);
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PONAME"));	
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "REQUESTERID"));	
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "HELPDESKID"));	
		Join j1 =new Join("PurchaseOrder","AaaUser",new String[]{"REQUESTERID"},new String[]{"USER_ID"},1);
		sq.addJoin(j1);
		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		
		Criteria poLevelInfo = new Criteria(Column.getColumn("ApprovalLevel", "status_id"), statusIdForInPending, 0);
		poLevelInfo = poLevelInfo.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
		Criteria approvalStatusCriteria = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), statusIdForInPending, 0);
		approvalStatusCriteria = approvalStatusCriteria.and(Column.getColumn("ApprovalDetails", "ISDELETED"), false, 0);
		Criteria c1 = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, 0);

		Criteria c  = poLevelInfo.and(approvalStatusCriteria);

		if(userId != null){
			c  = c.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, 0));
		}
		sq.setCriteria(c.and(c1));
		
		return sq;
	}
	/** The approval level whose approvers act now: the one In Process. */
	public Long getApprovalLevelOfApprover(Long requestId) throws Exception {
		// Delegates to getInProcessLevel, so it returns null when no level is In Process.
		return getInProcessLevel(requestId);
	}

	/** The request's approval levels, each {id, level, status}. */
	public JSONArray getPRApprovalLevels(Long requestId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","approval_details");
		queryObj.addFields(new String[]{"approval_level_id","approval_level","level_status_name"});
		queryObj.addCriteria(new Compare("level_request_id",requestId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		JSONArray levels = new JSONArray();
		if (dObj.containsTable("level_details")) {
			for (Iterator it = dObj.getRows("level_details"); it.hasNext();) {
				Row level = (Row) it.next();
				JSONObject json = new JSONObject();
				json.put("id", level.get("LEVELINFOID"));
				json.put("level", level.get("APPROVALLEVEL"));
				// Each level's status name is found by matching its LEVELSTATUSID in the
				// level_status rows of the same result; no match stores JSONObject.NULL, so the
				// status key is still present.
				Row status = dObj.containsTable("level_status") ? dObj.getRow("level_status", new Criteria(Column.getColumn("level_status","STATUSID"), level.get("LEVELSTATUSID"), 0)) : null;
				json.put("status", status == null ? JSONObject.NULL : status.get("STATUSNAME"));
				levels.put(json);
			}
		}
		return levels;
	}

	/** The request's total: each item's estimated cost times its quantity. */
	public Double getTotalCost(Long requestId) throws Exception {
		// Items with no estimated cost add nothing and a missing quantity counts as 1: (10.0 x 3)
		// + (5.0 x no quantity) + (no cost x 2) gives 35.0. A request with no items returns 0.0.
		DataObject dObj = getDataObject("PRRequestedItems", new Criteria(Column.getColumn("PRRequestedItems","REQUESTID"), requestId, 0));
		double total = 0;
		if (dObj.containsTable("PRRequestedItems")) {
			for (Iterator it = dObj.getRows("PRRequestedItems"); it.hasNext();) {
				Row item = (Row) it.next();
				if (item.get("ESTIMATED_COST") != null) {
					total += ((Number) item.get("ESTIMATED_COST")).doubleValue() * (item.get("QUANTITY") == null ? 1 : ((Number) item.get("QUANTITY")).doubleValue());
				}
			}
		}
		return total;
	}

	/**
	 * Finds the level number whose status is In Process; null when no level matches.
	 */
	public Long getInProcessLevel(Long requestId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"approval_level"});
		Compare compareObj=new Compare("request_id", requestId, 0);
		compareObj=compareObj.and("level_status_name", "In Process", 0);
		queryObj.addCriteria(compareObj);
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if(dObj.containsTable("level_details")){
			return (Long)dObj.getFirstRow("level_details").get("APPROVALLEVEL");	
		}
		return null;
	}

	/**
	 * Name of a purchase type by id, or null.
	 */
	public String getPurchaseTypeName(Long typeId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","purchase_type");
		queryObj.addFields(new String[]{"purchase_type_name"});
		queryObj.addCriteria(new Compare("purchase_type_id",typeId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("purchase_type"))
		{
			return (String)dObj.getFirstRow("purchase_type").get("NAME");
		}
		return null;
	}
	
	/**
	 * Name of a cost center by id, or null.
	 */
	public String getCostCenterName(Long costCenterId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","costcenter");
		queryObj.addFields(new String[]{"costcenter_name"});
		queryObj.addCriteria(new Compare("costcenter_id",costCenterId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("costcenter"))
		{
			return (String)dObj.getFirstRow("costcenter").get("NAME");
		}
		return null;
	}

	/**
	 * Reads the vendor name from the full vendor map of CommonAssetUtil keyed by id; null when the
	 * id is absent.
	 */
	public String getVendorName(Long vendorId) throws Exception {
		return (String) CommonAssetUtil.getInstance().getAllVendor().get(vendorId);
	}
	/**
	 * Vendor id of a purchase order; null when the order does not exist or has no vendor.
	 */
	public Long getPOVendor(Long purchaseOrderId) throws Exception
	{
		SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "VENDORID"));
		queryObj.setCriteria(new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),purchaseOrderId,0));
		DataObject dObject = getDataObject(queryObj);
		if(dObject.containsTable("PurchaseOrder"))
		{
			return (Long)dObject.getFirstRow("PurchaseOrder").get("VENDORID");
		}
		return null;
	}
	/**
	 * Finds the row linking a vendor and a product, or creates it, and returns its id either way.
	 * add returns the stored DataObject, and the id is read back from its row.
	 */
	public Long getComponentVendor(Long vendorId,Long productId) throws Exception
	{
		SelectQuery queryObj = new SelectQueryImpl(Table.getTable("ComponentVendor"));
		queryObj.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
		queryObj.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
		Criteria criteria=new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorId,0);
		criteria=criteria.and(Column.getColumn("ComponentVendor","COMPONENTID"),productId,0);
		queryObj.setCriteria(criteria);
		DataObject dObject = getDataObject(queryObj);
		if(dObject.containsTable("ComponentVendor"))
		{
			return (Long)dObject.getFirstRow("ComponentVendor").get("COMPONENTVENDORID");
		}
		DataObject newDO = createNewEmptyDataObject();
		Row rowObj = new Row("ComponentVendor");
		rowObj.set("VENDORID", vendorId);
		rowObj.set("COMPONENTID", productId);
		newDO.addRow(rowObj);
		newDO = add(newDO);
		return (Long)newDO.getFirstRow("ComponentVendor").get("COMPONENTVENDORID");
	}

	/**
	 * Name of a priority by id, or null.
	 */
	public String getPriorityName(Long priorityId) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","priority");
		queryObj.addFields(new String[]{"priority_name"});
		queryObj.addCriteria(new Compare("priority_id",priorityId,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("priority"))
		{
			return (String)dObj.getFirstRow("priority").get("NAME");
		}
		return null;
	}
	/**
	 * Id of a priority by name, or null.
	 */
	public Long getPriorityID(String priorityName) throws Exception
	{
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest","priority");
		queryObj.addFields(new String[]{"priority_id"});
		queryObj.addCriteria(new Compare("priority_name",priorityName,0));
		DataObject dObj = new DOManager().getDataObject(queryObj);
		if (dObj.containsTable("priority"))
		{
			return (Long)dObj.getFirstRow("priority").get("PRIORITYID");
		}
		return null;
	}

	/**
	 * Id of the purchase order the request is linked to, or null.
	 */
	public Long getPurchaseOrderId(Long requestId) throws Exception {
		QueryGenerator query = new QueryGenerator("purchaseRequest");
		query.addFields(new String[]{"purchase_order_id"});
		query.addCriteria(new Compare("request_id", requestId, 0));
		
		DataObject dObj = new DOManager().getDataObject(query);
		if(dObj.containsTable("PurchaseOrder")) {
			return (Long) dObj.getFirstRow("PurchaseOrder").get("PURCHASEORDERID");
		}
		return null;
	}
	/**
	 * Gathers creator, technician and PO status names of the request, then applies the name-based
	 * rule of the four-argument canCancelPR for the logged-in user.
	 */
	public String canCancelPR(Long purchaseRequestId) throws Exception {
    	DataObject dObject = getPurchaseRequestDetails(purchaseRequestId, new String[] {"createdby_name","po_status_name","status_id","technician_name"});
    	String loggedUserName = ServiceDeskUtil.getInstance().getUserName();
    	String createdByName =  (String)dObject.getFirstRow("createdby").get("FIRST_NAME");
    	String technicianName = null;
    	String poStatusName = null;
    	if(dObject.containsTable("technician")){
    		technicianName = (String)dObject.getFirstRow("technician").get("FIRST_NAME");
    	}
    	if(dObject.containsTable("purchase_status")){
    		poStatusName = (String)dObject.getFirstRow("purchase_status").get("STATUSNAME");
    	}
    	
    	String canCancelPRAllowed = canCancelPR(loggedUserName,createdByName,technicianName, poStatusName);
      	return canCancelPRAllowed;
    }
	
	/**
	 * Returns "yes" when allowed, otherwise a localized message. The user needs the ModifyPR role
	 * and must be SDAdmin, the creator or the technician, matched by first name; even then a PO in
	 * Closed, Partially Received, Ordered, Items Received, Payment Done or Invoice Received status
	 * blocks cancelling, naming that status in the message.
	 */
	public String canCancelPR(String loggedUserName,String createdByName,String technicianName,String poStatusName) throws Exception{
		
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || createdByName.equals(loggedUserName) || (technicianName != null && technicianName.equals(loggedUserName))))
		{
			if("Closed".equals(poStatusName) || "Partially Received".equals(poStatusName)  || "Ordered".equals(poStatusName) || "Items Received".equals(poStatusName) || "Payment Done".equals(poStatusName) || "Invoice Received".equals(poStatusName))
			{
				return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.cannot.cancel.pr",new String[] {poStatusName});
			}
			else
			{
				return "yes";
			}
		}
		else{
			return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege");
		}
	}
	
	/**
	 * Same permission rule as canCancelPR, but the PO status does not affect the result.
	 */
	public String canClosePR(String loggedUserName,String createdByName,String technicianName,String poStatusName) throws Exception{
		
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || createdByName.equals(loggedUserName) || (technicianName != null && technicianName.equals(loggedUserName))))
		{
			return "yes";
		}
		else{
			return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege");
		}
	}
	/**
	 * Gathers the same names as the id form of canCancelPR and applies the close rule.
	 */
	public String canClosePR(Long purchaseRequestId) throws Exception {
    	DataObject dObject = getPurchaseRequestDetails(purchaseRequestId, new String[] {"createdby_name","po_status_name","status_id","technician_name"});
    	String loggedUserName = ServiceDeskUtil.getInstance().getUserName();
    	String createdByName =  (String)dObject.getFirstRow("createdby").get("FIRST_NAME");
    	String technicianName = null;
    	String poStatusName = null;
    	if(dObject.containsTable("technician")){
    		technicianName = (String)dObject.getFirstRow("technician").get("FIRST_NAME");
    	}
    	if(dObject.containsTable("purchase_status")){
    		poStatusName = (String)dObject.getFirstRow("purchase_status").get("STATUSNAME");
    	}
    	
    	String canClosePRAllowed = canClosePR(loggedUserName,createdByName,technicianName, poStatusName);
      	return canClosePRAllowed;
    }
	
	/**
	 * Defaults to one row per distinct item name.
	 */
	public DataObject getProducts(Long requestIds[]) throws Exception {
		return getProducts(requestIds,true);
	}
	
	/**
	 * Fetches item rows for all given requests. With fetchDistinctItem the rows are grouped by
	 * item_name and quantity is summed, so the same item on two requests with 2 and 3 units comes
	 * back as one row with 5.
	 */
	public DataObject getProducts(Long requestIds[], boolean fetchDistinctItem) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"item_request_id","item_name", "category", "product", "service", "quantity", "received", "estimated_cost", "vendor","comments","costcenter","componenttype","partno"});
		if(fetchDistinctItem) {
			queryObj.addGroupFields(new String[]{"item_name"});
			List aggregateFields = new ArrayList(1);
			aggregateFields.add(new AggregateColumn("quantity", "SUMMATION"));
			queryObj.addAggregateFields(aggregateFields);
		}
		Compare criteria =new Compare("request_id",requestIds,8);	
		queryObj.addCriteria(criteria);
		return new DOManager().getDataObject(queryObj);
	}
	
	/**
	 * Maps each request linked to the purchase order to its site id in result order; a request id
	 * seen twice keeps one entry with the later site.
	 */
	public Map<Long, Long> getRequestsRaisedForPO(Long purchaseOrderId) throws Exception {
		Map requestIds = new LinkedHashMap();
		DataObject dObject = getAssociatedRequestDetails(purchaseOrderId, new String[] {"request_id","site"});
		if(dObject.containsTable("PurchaseRequest"))
		{
			Row row = null;
			Iterator it = dObject.getRows("PurchaseRequest");
			while(it.hasNext())
			{
				row = (Row)it.next();
				requestIds.put((Long)row.get("REQUESTID"),(Long)row.get("SITEID"));
			}
		}
		return requestIds;
		
	}
	/**
	 * Runs the requested fields for every request linked to the purchase order.
	 */
	public DataObject getAssociatedRequestDetails(Long purchaseOrderId, String[] fieldsRequired) throws Exception 
	{
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(fieldsRequired);
		Compare compareObj=new Compare("purchase_order_id", purchaseOrderId, 0);
		queryObj.addCriteria(compareObj);
		return new DOManager().getDataObject(queryObj);
	}
	
	/**
	 * Loads every column of every item of a purchase order.
	 */
	public DataObject getPOProducts(Long purchaseOrderId) throws Exception 
	{
		SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		queryObj.addSelectColumn(Column.getColumn("PurchaseOrderItem","*"));
		queryObj.setCriteria(new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"), purchaseOrderId, 0));
		return getDataObject(queryObj);
	}
	
	/**
	 * Status name of a purchase order through its POStatus join, or null.
	 */
	public String getPOStatus(Long purchaseOrderId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		String[] statusId = new String[] {"STATUSID"};
		Join join = new Join("PurchaseOrder","POStatus",statusId,statusId,1);
		query.addJoin(join);
		query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),purchaseOrderId,0));
		query.addSelectColumn((Column.getColumn("POStatus","STATUSID")));
		query.addSelectColumn((Column.getColumn("POStatus","STATUSNAME")));
		DataObject dObject = getDataObject(query);
		if(dObject.containsTable("POStatus"))
		{
			return (String)dObject.getFirstRow("POStatus").get("STATUSNAME");
		}
		return null;
	}
	
	/**
	 * Returns the ceiling limits of the given approvers as JSON keyed by user id text, such as
	 * {"42": 5000}, keeping only enabled PO approvers whose user is ACTIVE and passes the
	 * MDHSettings user criteria.
	 */
	public JSONObject getApproverCeilinglimit(ArrayList approverIds) throws Exception{
		
		JSONObject jsonObj = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("POApproverDetails"));
		query.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVERID"));
		query.addSelectColumn(Column.getColumn("POApproverDetails","APPROVER"));
		query.addSelectColumn(Column.getColumn("POApproverDetails","CEILINGLIMIT"));
		query.addSelectColumn(Column.getColumn("POApproverDetails","APPROVERSTATUS"));
		query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		query.addSelectColumn(Column.getColumn("SDUser","STATUS"));
		Join userJoin = new Join("POApproverDetails", "SDUser", new String[] { "APPROVER" }, new String[] { "USERID" }, 1);
		query.addJoin(userJoin);
		Criteria cri = new Criteria(Column.getColumn("POApproverDetails","APPROVER"), approverIds.toArray(), 8);
		cri = cri.and(Column.getColumn("POApproverDetails","APPROVERSTATUS"),true,0);
		cri = cri.and(Column.getColumn("SDUser","STATUS"),"ACTIVE",0);
		cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		query.setCriteria(cri);
		
		DataObject dObject=DataAccessUtil.getInstance().get(query);
		if (dObject.containsTable("POApproverDetails")) 
        {
			Row rowObj = null;
			Long userId = null;
			Row userRow = null;
		    Iterator it=dObject.getRows("POApproverDetails");
		    while (it.hasNext()) 
			{
		    	rowObj = (Row) it.next();
		    	userId=(Long)rowObj.get("APPROVER");
		    	// The SDUser row of the same approver supplies the key text.
		    	userRow = dObject.getRow("SDUser", new Criteria(Column.getColumn("SDUser","USERID"),userId,0));
                jsonObj.put((userRow.get("USERID")).toString(),rowObj.get("CEILINGLIMIT"));
			}
		}
		return jsonObj;
	}
	
	 /**
	  * Get PO Received State 
	    * @param poId
	    * @return PO status
	    *  -1 - If exception
	    *  0 - No items received
	    *  1 - PO is in Partially received state {Atleast one item is fully received / PO is in Partially received state}
	    *  2 - PO is in Received state {All Items are received}
	  * 
	  */
	public int getPOReceivedState(Long poId){
		// Starts at -1, which is returned on an exception and also when the order has no item
		// rows, since the PurchaseOrderItem table is then absent.
		int toReturn = -1;
		try {
	    	SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
	    	String poItemId[] = {"PURCHASEORDERITEMID"};
	    	// Each item is joined to its lots; the getRow call below reads only the first matching
	    	// lot per item.
	    	Join join = new Join("PurchaseOrderItem","PurchaseLot",poItemId,poItemId,1);
	    	sqImpl.addJoin(join);
	    	Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),poId,0);
	    	sqImpl.setCriteria(criteria);
	    	sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem","PURCHASEORDERITEMID"));
	    	sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"));
	    	sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem","QUANTITYORDERED"));
	    	sqImpl.addSelectColumn(Column.getColumn("PurchaseLot","PURCHASELOTID"));
	    	sqImpl.addSelectColumn(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"));
	    	sqImpl.addSelectColumn(Column.getColumn("PurchaseLot","QUANTITYRECEIVED"));
	    	int numOfItems = 0;
	    	int fullyReceived = 0;
	    	int partiallyReceived = 0;
	    	
	    	DataObject dObj = getDataObject(sqImpl);
	    	if(dObj.containsTable("PurchaseOrderItem")){
	    		Iterator poIt = dObj.getRows("PurchaseOrderItem");
	    		while(poIt.hasNext()) {
	    			Row row = (Row)poIt.next();
	    			numOfItems++;
	    			Long poitemId = (Long)row.get("PURCHASEORDERITEMID");
	    			Double quantityOrdered = (Double)row.get("QUANTITYORDERED");
	    			Criteria cri = new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),poitemId,0);
	    			Row lotRow = dObj.getRow("PurchaseLot",cri);
	    			if(lotRow !=null) {
	    				Double received = (Double)lotRow.get("QUANTITYRECEIVED");
	    				// An item counts as fully received only when ordered and received
	    				// quantities are equal Doubles; any other lot value, more than ordered
	    				// included, counts as partial.
	    				if(quantityOrdered.equals(received)) {
	    					fullyReceived++;
	    				} else {
	    					partiallyReceived++;
	    				}
	    			}
	    		}
	    		// Worked cases: 3 items all fully received give 2; any partial item gives 1; no
	    		// item with a lot gives 0; 1 full and 2 with no lot fall to the last branch and
	    		// give 1.
	    		if(numOfItems!=0){
	    			if(fullyReceived == numOfItems) {
						toReturn = 2; // Completly received
	    			} else if(partiallyReceived > 0) {
						toReturn = 1; // Partially Received
	    			} else if(fullyReceived == 0) {
						toReturn = 0;// No items received
	    			} else {
	    				toReturn = 1;// Partially Received
	    			}
	    		} else {
	    			toReturn = 0; // No items
	    		}
	    	}
		} catch(DataAccessException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		return toReturn;
	}
	/**
	 * Resolves an approval status name from the cached POApprovalStatus rows; a null name gives
	 * null.
	 */
	public Long getPOApprovalStatusID(String statusName) throws Exception {
		if (statusName == null) {
	        return null;
	    }
	    final DataObject dObj=getLevelStatusDO();
        final Criteria cri = new Criteria(Column.getColumn("POApprovalStatus","STATUSNAME"), statusName, 0);
        final Row row = dObj.getRow("POApprovalStatus", cri);
	    return (Long)row.get("STATUSID");
	}
	/**
	 * Resolves an approval status id to its name from the cached rows; a null id gives null.
	 */
	public String getPOApprovalStatusName(Long statusId) throws Exception {
		 if (statusId == null) {
		        return null;
		 }
		    final DataObject dObj = getLevelStatusDO();
        final Criteria cri = new Criteria(Column.getColumn("POApprovalStatus","STATUSID"), statusId, 0);
        final Row row = dObj.getRow("POApprovalStatus", cri);
	    return (String)row.get("STATUSNAME");
	}
	/**
	 * Returns all POApprovalStatus rows sorted by STATUSNAME, loaded once and kept in the cache
	 * under LevelStatusDO tied to that table.
	 */
	public DataObject getLevelStatusDO() throws Exception {
		List tableName = new ArrayList(1);
        tableName.add("POApprovalStatus");
        DataObject levelStatusList=(DataObject)CacheManager.getCacheRepository().getFromCache("LevelStatusDO", tableName, true);
        if (levelStatusList == null)
        {
	        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POApprovalStatus"));
	       
	        sql.addSelectColumn(Column.getColumn("POApprovalStatus", "*"));
	        sql.addSortColumn(new SortColumn(new Column("POApprovalStatus", "STATUSNAME"), true));
	        levelStatusList = getDataObject(sql);
	        CacheManager.getCacheRepository().addToCache("LevelStatusDO", levelStatusList, tableName);
        }
        return levelStatusList;
	}
		
	/**
	 * Reads the status id of one approval level through the approvers section; null when no level
	 * row comes back.
	 */
	public Long getLevelStatuseId(Long levelInfoId) throws Exception {
		final QueryGenerator queryObj = new QueryGenerator("purchaseRequest","approvers");
		queryObj.addFields(new String[]{"level_status"});
		queryObj.addCriteria(new Compare("approval_level_info",levelInfoId,0));
	 	DataObject dObj = new DOManager().getDataObject(queryObj);
	 	if (dObj.containsTable("level_details")) {
	 		return (Long)dObj.getFirstRow("level_details").get("LEVELSTATUSID");
	 	}
		return null;
	}
	
	/**
	 * Under restricted access a site the user is not mapped to is refused, and a null site is
	 * refused unless the user holds the Resources not in any site role. Without restricted access,
	 * or with no site mapping loaded, the check passes.
	 */
	public boolean isSitePermittedForUser(Long siteId) throws Exception{
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			final Vector userSites = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
    			if((siteId!=null && userSites!=null && !userSites.contains(siteId)) || (siteId==null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))){
    				return false;
       			}
		}
		return true;
	}
	/**
	 * Counts request ids and returns true when any exist. Under restricted access the count is
	 * limited to the user's sites and, with the Resources not in any site role, requests with no
	 * site.
	 */
	public boolean hasPurchaseRequestCount() throws Exception{
		final QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[]{"request_id"});
		List<AggregateColumn> aggregateColumns = new ArrayList<AggregateColumn>();
		aggregateColumns.add(new AggregateColumn("request_id","COUNT"));
		queryObj.addAggregateFields(aggregateColumns);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			Compare compareObj = new Compare("site",ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId()).toArray(),8);
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
				compareObj = compareObj.or("site",null,0);
			}
			queryObj.addCriteria(compareObj);
		}
		DataObject dObj = DataAccessUtil.getInstance().get(queryObj.getSelectQuery());
		if(dObj.containsTable("PurchaseRequest")){
			// The aggregate count is read by position 1 from the first row.
			Integer count = (Integer)dObj.getFirstRow("PurchaseRequest").get(1);
			if(count > 0){
				return true;
			}
		}
		return false;
	}
	/**
	 * Same count for purchase orders, with no site restriction.
	 */
	public boolean hasPurchaseOrderCount() throws Exception{
		QueryGenerator queryObj = new QueryGenerator("purchaseOrder");
		queryObj.addFields(new String[]{"id"});
		List<AggregateColumn> aggregateColumns = new ArrayList<AggregateColumn>();
		aggregateColumns.add(new AggregateColumn("id","COUNT"));
		queryObj.addAggregateFields(aggregateColumns);
		DataObject dObj = DataAccessUtil.getInstance().get(queryObj.getSelectQuery());
		if(dObj.containsTable("PurchaseOrder")){
			Integer count = (Integer)dObj.getFirstRow("PurchaseOrder").get(1);
			if(count > 0){
				return true;
			}
		}
		return false;
	}
	/**
	 * Technician id of the request the quote belongs to, or null.
	 */
	public Long getPurchaseQuoteTechnician(Long quoteId) throws Exception{
		QueryGenerator query = new QueryGenerator("quotes");
		query.addFields(new String[]{"technician"});
		query.addCriteria(new Compare("quote_id",quoteId,0));
		DataObject dObject = new DOManager().getDataObject(query);
		Long technicianId = null;
		if(dObject.containsTable("purchase_request")){
			technicianId = (Long)dObject.getFirstRow("purchase_request").get("TECHNICIANID");
		}
		return technicianId;
	}
	/**
	 * Request id and quote number for the given quotes.
	 */
	public DataObject getQuoteDetails(Long quoteIds[]) throws Exception{
		QueryGenerator query = new QueryGenerator("quotes");
		query.addFields(new String[]{"purchase_request_id","quote_number"});
		query.addCriteria(new Compare("quote_id",quoteIds,8));
		DataObject dObject = new DOManager().getDataObject(query);
		return dObject;
	}
	/**
	 * Loads a request with its level links, levels and approval rows in one query.
	 */
	public DataObject getPRApprovalInfo(Long prId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseRequest"));
		sql.addJoin(new Join("PurchaseRequest","PRLevelInfo",new String[]{"REQUESTID"},new String[]{"REQUESTID"},1));
		sql.addJoin(new Join("PRLevelInfo","LevelInfo",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},1));
		sql.addJoin(new Join("LevelInfo","PurchaseApprovalDetails",new String[]{"LEVELINFOID"},new String[]{"LEVELINFOID"},1));
		
		sql.addSelectColumn(new Column("PurchaseRequest","REQUESTID"));
		sql.addSelectColumn(new Column("PRLevelInfo" ,"*"));
		sql.addSelectColumn(new Column("LevelInfo" ,"*"));
		sql.addSelectColumn(new Column("PurchaseApprovalDetails" ,"*"));
		
		Criteria cri = new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"),prId,0);
		sql.setCriteria(cri);
		return(getDataObject(sql));
	}
	/**
	 * Loads a request with its status under the alias request_status, vendor and organization
	 * name, requested items, user-defined fields and three aliased user joins named for requester,
	 * technician and creator.
	 */
	public DataObject getPRFullDetails(Long requestId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl( new Table("PurchaseRequest"));
		sql.addJoin(new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},"PurchaseRequest", "request_status", 1));
		sql.addJoin(new Join("PurchaseRequest","VendorDefinition",new String[]{"VENDORID"},new String[]{"VENDORID"},1));
		sql.addJoin(new Join("VendorDefinition","SDOrganization",new String[]{"VENDORID"},new String[]{"ORG_ID"},1));
		
		sql.addJoin(new Join("PurchaseRequest","SDUser",new String[]{"REQUESTEDBY"},new String[]{"USERID"},"PurchaseRequest", "sdUserRequestedBy", 1));
		sql.addJoin(new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"sdUserRequestedBy", "requester", 1));
		sql.addJoin(new Join("PurchaseRequest","SDUser",new String[]{"REQUESTEDBY"},new String[]{"USERID"},"PurchaseRequest", "sdUserTechnician", 1));
		sql.addJoin(new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"sdUserTechnician", "technician", 1));
		sql.addJoin(new Join("PurchaseRequest","SDUser",new String[]{"REQUESTEDBY"},new String[]{"USERID"},"PurchaseRequest", "sdUserCreatedBy", 1));
		sql.addJoin(new Join("SDUser","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"sdUserCreatedBy", "created_by", 1));
		
		sql.addJoin(new Join("PurchaseRequest","PRRequestedItems",new String[]{"REQUESTID"},new String[]{"REQUESTID"},"PurchaseRequest", "requested_items", 1));
		sql.addJoin(new Join("PurchaseRequest","PurchaseRequest_Fields",new String[]{"REQUESTID"},new String[]{"REQUESTID"},"PurchaseRequest", "udf_fields", 1));
		
		sql.addSelectColumn(new Column("PurchaseRequest","*"));
		sql.addSelectColumn(new Column("request_status","*"));
		sql.addSelectColumn(new Column("requested_items","*"));
		sql.addSelectColumn(new Column("VendorDefinition","VENDORID"));
		sql.addSelectColumn(new Column("SDOrganization","ORG_ID"));
		sql.addSelectColumn(new Column("SDOrganization","NAME"));
		sql.addSelectColumn(new Column("udf_fields","*"));
		sql.addSelectColumn(new Column("sdUserRequestedBy","USERID"));
		sql.addSelectColumn(new Column("requester" ,"USER_ID"));
		sql.addSelectColumn(new Column("requester" ,"FIRST_NAME"));
		sql.addSelectColumn(new Column("sdUserTechnician","USERID"));
		sql.addSelectColumn(new Column("technician" ,"USER_ID"));
		sql.addSelectColumn(new Column("technician" ,"FIRST_NAME"));
		sql.addSelectColumn(new Column("sdUserCreatedBy","USERID"));
		sql.addSelectColumn(new Column("created_by" ,"USER_ID"));
		sql.addSelectColumn(new Column("created_by" ,"FIRST_NAME"));
		Criteria cri = new Criteria(Column.getColumn( "PurchaseRequest" ,"REQUESTID" ), requestId , 0);
		sql.setCriteria(cri);
		return(getDataObject(sql)) ;
	}
}
