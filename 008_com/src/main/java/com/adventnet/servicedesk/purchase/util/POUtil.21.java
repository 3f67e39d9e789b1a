package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

	private static Logger logger = Logger.getLogger(POUtil.class.getName());

	/**
	 * Sets PARTNO on purchase request items and purchase order items for one component, filtered
	 * by the status of the parent request or order. Runs as two separate updates, so a failure in
	 * the second leaves the first applied.
	 */
	public void updatePartNoInPurchaseModule(Long componentId, String partNo) throws Exception {

        /**Updating Purchase Request Items */
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));

        Join prJoin = new Join("PRRequestedItems","PurchaseRequest",new String[]{"REQUESTID"},new String[]{"REQUESTID"},1);
        sql.addJoin(prJoin);

        Join statusJoin = new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},1);
        sql.addJoin(statusJoin);

        sql.addSelectColumn(new Column("PRRequestedItems","ITEMID"));
        sql.addSelectColumn(new Column("PurchaseRequest","REQUESTID"));
        sql.addSelectColumn(new Column("POStatus","STATUSID"));

        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems","COMPONENTID"),componentId,0);
        // Status names are matched as literal text, so the spelling "Canceled" has to match
        // POStatus.STATUSNAME exactly.
        criteria = criteria.and(Column.getColumn("POStatus", "STATUSNAME"), new String[]{"Canceled","Closed"}, 9);
        sql.setCriteria(criteria);

        DataObject requestItemDO = DataAccessUtil.getInstance().get(sql);

        // The update runs only when matching rows exist, so the IN list of item ids is never
        // empty.
        if(requestItemDO.containsTable("PRRequestedItems")) {
            Row row = null;
            Long itemId = null;

            // The array is sized from the row count, so every slot is filled by the loop below.
            Object[] itemIdArray = new Object[requestItemDO.size("PRRequestedItems")];
            int i=0;

            Iterator itr = requestItemDO.getRows("PRRequestedItems");

            while (itr.hasNext()) {
                row = (Row)itr.next();
                itemIdArray[i] = row.get("ITEMID");
                i++;
            }

            UpdateQuery uQuery = new UpdateQueryImpl("PRRequestedItems");
            criteria = new Criteria(Column.getColumn("PRRequestedItems","ITEMID"), itemIdArray,8);

            uQuery.setCriteria(criteria);
            uQuery.setUpdateColumn("PARTNO", partNo);

            ResourcesUtil.getInstance().update(uQuery);
        }

        /** Updating Purchase Order Items */

        sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));

        Join poJoin = new Join("PurchaseOrderItem","PurchaseOrder",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},1);
        sql.addJoin(poJoin);

        statusJoin = new Join("PurchaseOrder","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},1);
        sql.addJoin(statusJoin);

        sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));
        sql.addSelectColumn(new Column("POStatus","STATUSID"));

        criteria = new Criteria(Column.getColumn("PurchaseOrderItem","COMPONENTID"),componentId,0);
        criteria = criteria.and(Column.getColumn("POStatus", "STATUSNAME"), new String[]{"Canceled","Closed"}, 9);
        sql.setCriteria(criteria);

        requestItemDO = DataAccessUtil.getInstance().get(sql);

        // Same select-ids-then-update pattern as for request items, keyed on PURCHASEORDERITEMID.
        if(requestItemDO.containsTable("PurchaseOrderItem")) {
            Row row = null;
            Object[] itemIdArray = new Object[requestItemDO.size("PurchaseOrderItem")];
            int i=0;

            Iterator itr = requestItemDO.getRows("PurchaseOrderItem");

            while(itr.hasNext()) {
                row = (Row)itr.next();
                itemIdArray[i] = row.get("PURCHASEORDERITEMID");
                i++;
            }

            UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
            criteria = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERITEMID"), itemIdArray,8);

            uQuery.setCriteria(criteria);
            uQuery.setUpdateColumn("PARTNO", partNo);

            ResourcesUtil.getInstance().update(uQuery);
        }
    } 

    	/**
    	 * Returns null, not an empty DataObject, when purchaseOrderId is null; otherwise the
    	 * order's items together with their PurchaseLot rows.
    	 */
    	public DataObject getPurchaseOrderItemDetails(Long purchaseOrderId) throws Exception {
		DataObject PurchaseItemDO = null;
		if (purchaseOrderId != null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
			Join poLotJoin = new Join("PurchaseOrderItem", "PurchaseLot",
					new String[] { "PURCHASEORDERITEMID" }, new String[] { "PURCHASEORDERITEMID" },
					1);
			sql.addJoin(poLotJoin);
			sql.addSelectColumn(new Column("PurchaseOrderItem", "*"));
			sql.addSelectColumn(new Column("PurchaseLot", "*"));
			Criteria criteria = new Criteria(
					Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"),
					purchaseOrderId, 0);
			sql.setCriteria(criteria);
			PurchaseItemDO = DataAccessUtil.getInstance().get(sql);
		}
		return PurchaseItemDO;
	}

    /**
     * Picks the approval row for the given on-behalf-of approver from the level's approver data;
     * returns null when no row matches.
     */
    public Long getApprovalId(Long poId, Long levelId, Long oboApprover) throws Exception {
        Long returnValue = null;
        DataObject dob = this.getPOApproverInfo(poId, levelId);
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), oboApprover, 0);
        Row row = dob.getRow("ApprovalDetails", cri);
        if (row != null) {
            returnValue = (Long) row.get("APPROVALID");
        }
        return returnValue;
    }

    /**
     * Builds an OR chain over PurchaseOrder.STATUSID from the ids that these five status names
     * have at call time, so no status id is hard-coded. Returns null when none of the names exist
     * in POStatus.
     */
    public Criteria getCriteria() throws Exception {
        Criteria criteria = null;
        Criteria c1 = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Pending Approval", 0);
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Approved", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Ordered", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Partially Received", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Open", 0));
        DataObject dO = DataAccessUtil.getInstance().get("POStatus", c1);
        logger.log(Level.FINE, "dooooooooo " + dO);
        Iterator it = dO.getRows("POStatus");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Long statusId = (Long) row.get("STATUSID");
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0);
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0));
            }
        }
        logger.log(Level.FINE, "criteriassssssssss " + criteria);
        return criteria;
    }

    /**
     * True when any purchase order item for one of the given products matches the Closed/Canceled
     * status filter on its order.
     */
    public Boolean isProductUsedInPO(String[] productIds) throws Exception {
        String[] poStatus = new String[]{"Closed", "Canceled"};
        SelectQuery sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));

        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), productIds, 8);

        String[] poid = new String[]{"PURCHASEORDERID"};
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", poid, poid, 1);
        sql.addJoin(poJoin);
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));

        String statusid[] = new String[]{"STATUSID"};
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        sql.addJoin(poStatusJoin);
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));

        criteria = criteria.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), poStatus, 9));

        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PurchaseOrderItem");
    }

    public Boolean isProductUsedInPR(String[] productIds) throws Exception {
        String[] poStatus = new String[]{"Closed", "Canceled"};
        SelectQuery sql = new SelectQueryImpl(new Table("PRRequestedItems"));
        sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));

        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), productIds, 8);
        String[] requestId = new String[]{"REQUESTID"};
        Join prJoin = new Join("PRRequestedItems", "PurchaseRequest", requestId, requestId, "PRRequestedItems", "prequest", 1);
        sql.addJoin(prJoin);

        // POStatus is joined twice, once for the request and once for the linked order, so each
        // join needs its own alias (prps, pops) to keep their STATUSNAME columns apart.
        Join prStatusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "prequest", "prps", 1);
        sql.addJoin(prStatusJoin);

        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "prequest", "prpoa", 1);
        sql.addJoin(prpoAssociationJoin);

        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        sql.addJoin(poJoin);

        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        sql.addJoin(poStatusJoin);

        // First branch: the same Closed/Canceled status filter is applied to both the request and
        // the purchase order it is linked to.
        Criteria cri = criteria.and(new Criteria(Column.getColumn("prps", "STATUSNAME"), poStatus, 9));
        cri = cri.and(new Criteria(Column.getColumn("pops", "STATUSNAME"), poStatus, 9));

        // Second branch: the request status filter alone, for rows where the prpoa alias has a
        // null REQUESTID, meaning no PRPOAssociation row was joined.
        Criteria cri1 = criteria.and(new Criteria(Column.getColumn("prps", "STATUSNAME"), poStatus, 9));
        cri1 = cri1.and(new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0));

        // A row qualifies through either branch; the product counts as used if any
        // PRRequestedItems row survives.
        criteria = cri.or(cri1);

        sql.addSelectColumn(Column.getColumn("prequest", "*"));
        sql.addSelectColumn(Column.getColumn("prps", "*"));
        sql.addSelectColumn(Column.getColumn("prpoa", "*"));
        sql.addSelectColumn(Column.getColumn("po", "*"));
        sql.addSelectColumn(Column.getColumn("pops", "*"));

        sql.setCriteria(criteria);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PRRequestedItems");
    }
    /**
     * No status filter: any Resources row with one of the given component ids counts as a use.
     */
    public Boolean isProductUsedInAsset(String[] productIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
		sql.addSelectColumn(new Column("Resources", "RESOURCEID"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productIds, 8));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj.containsTable("Resources");
	}

    /**
     * Maps COLUMNNAME to ALIASNAME for PurchaseOrder_Fields aliases whose column matches the
     * UDF_COST* pattern. Returns an empty map when none match; a repeated column name keeps the
     * last alias read.
     */
    public HashMap getPurchaseAdditionalFieldNames() throws Exception{
        DataObject purchaseUdfDO = null;
        HashMap udf_fields = new HashMap();

        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "*"));

        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "PurchaseOrder_Fields", 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), "UDF_COST*", 3));

        sql.setCriteria(criteria);
        purchaseUdfDO = DataAccessUtil.getInstance().get(sql);

        if(purchaseUdfDO.containsTable("ColumnAliases")){
            Iterator fieldRows = purchaseUdfDO.getRows("ColumnAliases");

            while(fieldRows.hasNext()){
                Row fieldRow = (Row)fieldRows.next();
                String aliasName = (String)fieldRow.get("ALIASNAME");
                String columnName = (String)fieldRow.get("COLUMNNAME");
                udf_fields.put(columnName,aliasName);
            }
        }

        return udf_fields;
    }

    public void updatePurchaseRequestItem(Long productId, String productName, Long productTypeId) throws Exception
    {
        String[] status = new String[]{"Closed", "Canceled"};
        UpdateQueryImpl uQuery = new UpdateQueryImpl("PRRequestedItems");
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), productId, 0);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        Join requestStatusJoin = new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},"PurchaseRequest","prps", 1);
        subQuery.addJoin(requestStatusJoin);
        subQuery.addSelectColumn(Column.getColumn("PurchaseRequest","REQUESTID"));

        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"},  "PurchaseRequest", "prpoa", 1);
        subQuery.addJoin(prpoAssociationJoin);

        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        subQuery.addJoin(poJoin);

        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        subQuery.addJoin(poStatusJoin);


        // This subquery repeats the request/order status logic of isProductUsedInPR, so the two
        // methods decide the same set of requests; change them together.
        Criteria cri = new Criteria(Column.getColumn("prps", "STATUSNAME"), status, 9);
        cri = cri.and(new Criteria(Column.getColumn("pops", "STATUSNAME"), status, 9));

        Criteria cri1 = new Criteria(Column.getColumn("prps", "STATUSNAME"), status, 9);
        cri1 = cri1.and(new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0));

        cri = cri.or(cri1);

        subQuery.setCriteria(cri);
        DerivedColumn prCondtlColumn = new DerivedColumn("REQUESTID", subQuery);
        // The update touches only this product's items whose REQUESTID is among the subquery
        // results, in a single statement without loading rows first.
        criteria = criteria.and(new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), prCondtlColumn, 8));

        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("ITEMNAME", productName);
        uQuery.setUpdateColumn("COMPONENTTYPEID", productTypeId);

        ResourcesUtil.getInstance().update(uQuery);
        // productId must be non-null; it is dereferenced here for the log text even after the
        // update has run.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PRRequestedItems", "Item Name updated", "ComponentId : "+productId.toString()+" was updated", 2, 2);
    }
	/**
     * Tells if Purchase Approval comment is mandate
     * @throws Exception
     */

    public boolean isPurchaseApprovalCommentMandatory() throws Exception{

        boolean isApprovalComentMandatory = false;

        ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"ApprovalAction", 0);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"MandatePurchaseApprovalComments", 0);

        c1 = c1.and(c2);

        // Reads from the cached GlobalConfig DataObject rather than querying the database.
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        String temp = null;
        Object obj = globaConfigDO.getValue("GlobalConfig","PARAMVALUE",c1);

        if(obj != null){
            temp = obj.toString();
        }

        // Only a case-insensitive "true" turns the rule on; a missing row, a null value or any
        // other text leaves it false.
        if("true".equalsIgnoreCase(temp)){
            isApprovalComentMandatory = true;
        }

        return isApprovalComentMandatory;
    }

    /**
     * Updates the name and type of the product in the items of purchase orders that are not closed or canceled.
     */
    public void updatePurchaseOrderItem(Long productId, String productName, Long productTypeId) throws Exception
    {
        String[] status = new String[]{"Closed", "Canceled"};
        UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), productId, 0);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PurchaseOrder"));

        String statusid[] = new String[]{"STATUSID"};
        Join requestStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        subQuery.addJoin(requestStatusJoin);
        subQuery.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));

        subQuery.setCriteria(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), status, 9));

        DerivedColumn poCondtlColumn = new DerivedColumn("PURCHASEORDERID", subQuery);
        criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poCondtlColumn, 8));

        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("ITEMNAME", productName);
        uQuery.setUpdateColumn("COMPONENTTYPEID", productTypeId);

        ResourcesUtil.getInstance().update(uQuery);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PurchaseOrderItem", "Item Name updated", "ComponentId : "+productId.toString()+" was updated", 2, 2);
    }
	
    /**
     * Looks up the non-deleted approval level with the given level number on this purchase order
     * and returns its rule value. Only the first match is used; returns null when there is none.
     */
    public String getPOApprovalCondition(Long poId, Long level) throws Exception{
        String condition = null;
        String url = "/purchase_orders/"+poId+"/"+"approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        JSONObject searchRule = new JSONObject().put("field","deleted").put("condition","eq").put("value",false);
        JSONArray child_cri = new JSONArray();
        child_cri.put(new JSONObject().put("field","level").put("condition","eq").put("value",level).put("logical_operator","AND"));
        searchRule.put("children",child_cri);
        JSONObject list_info = new JSONObject().put("search_criteria",searchRule);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url,MDHThreadLocal.getUserId(),true,true);
        JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
        if(levelobj != null) {
            // Throws JSONException if the matched level has no rule object or the rule has no
            // string value.
            condition = levelobj.getJSONObject("rule").getString("value");
        }
        return condition;
    }

    /**
     * Same level search as getPOApprovalCondition, returning the level's id instead of its rule.
     */
    public Long getLevelId(Long poId, Long approvalLevel) throws Exception{
        Long levelId = null;
        String url = "/purchase_orders/"+poId+"/"+"approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        JSONObject searchRule = new JSONObject().put("field","deleted").put("condition","eq").put("value",false);
        JSONArray child_cri = new JSONArray();
        child_cri.put(new JSONObject().put("field","level").put("condition","eq").put("value",approvalLevel).put("logical_operator","AND"));
        searchRule.put("children",child_cri);
        JSONObject list_info = new JSONObject().put("search_criteria",searchRule);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url,MDHThreadLocal.getUserId(),true,true);
        JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
        if(levelobj != null) {
            // optLong yields 0 when "id" is absent, so a found level without an id returns 0, not
            // null.
            levelId = levelobj.optLong("id");
        }
        return levelId;
    }

    /**
     * Resolves the level id first, then scans that level's approvals for the given approver.
     * Returns null when the level is not found or no approver matches.
     */
    public Long getApprovalIdForHeader(Long poId, Long approvalLevel, Long approverId) throws Exception{
        Long returnValue = null;
        String url = "/purchase_orders/"+poId+"/"+"approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        Long levelId = getLevelId(poId, approvalLevel);
        if(levelId != null){
            JSONArray approvals = getApprovals(poId, levelId);
            for(int i=0; i<approvals.length(); i++){
                JSONObject approvalObj = approvals.optJSONObject(i);
                Long approvalId = approvalObj.optLong("id");
                Long approver = approvalObj.optJSONObject("approver").optLong("id");
                // The loop does not stop at the first match, so if several approvals share the
                // approver the last one wins. A null approverId never matches.
                if(approver.equals(approverId)){
                    returnValue = approvalId;
                }
            }
        }
        return returnValue;
    }

}
