package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.setup.util.Organization;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

    private static Logger logger = Logger.getLogger(POUtil.class.getName());

    /**
     * Rebuilds the approval levels of a purchase order from the form's levelCount, approver_i and
     * approveCondition_i parameters, records approver changes in history_objs, sets the PO status
     * and saves poDO. Returns true when the level conditions changed, or when approvals changed
     * and there is history to record.
     */
    public Boolean addApprovalLevel(String module, HttpServletRequest req, Long loggedUser, PurchaseOrderForm f, DataObject poDO,
        Boolean isItemsDetailsUpdated, Vector history_objs) throws Exception {
        DataObject prDO = null;
        // prDO is only checked for null below: with request ids the approval block runs only while
        // RECEIVEDDATE is unset.
        if (f.getRequestIds() != null) {
            prDO = new PurchaseRepository().getProducts(f.getRequestIds());
        }
        ArrayList oldApproverIdList = null;
        Vector old_approver_details = null;
        Vector old_approval_condition = null;
        Vector old_levelIds = null;
        TreeMap oldApproverDetailsWithLevelInfo = null;
        boolean isApprovalDetailsUpdated = false;
        boolean conditionUpdate = false;
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        Long poId = (Long) poRow.get("PURCHASEORDERID");
        int old_level_count = 0;
        Long oldApproverId = null;
        // On update, the stored levels are loaded so the submitted ones can be compared and, if
        // changed, deleted.
        if ("update_po" == module) {
            old_approver_details = new Vector();
            old_approval_condition = new Vector();
            old_levelIds = new Vector();
            oldApproverDetailsWithLevelInfo = new TreeMap();
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
            String[] levelInfoId = {
                "LevelID"
            };
            String[] levelId = {
                "id"
            };
            Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 1);
            sqImpl.addJoin(levelInfo);
            sqImpl.setCriteria(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), poId, 0));
            sqImpl.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
            sqImpl.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
            // Ascending level order makes the 1-based keys put below line up with the approver_i
            // parameter numbering.
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
            DataObject polevel_dobj = DataAccessUtil.getInstance().get(sqImpl);
            for (Iterator poLevelRow = polevel_dobj.getRows("ApprovalLevel"); poLevelRow.hasNext();) {
                oldApproverIdList = new ArrayList();
                Row levelRow = (Row) poLevelRow.next();
                old_approval_condition.add(levelRow.get("rule"));
                old_levelIds.add(levelRow.get("id"));
                DataObject poapprover_dobj = DataAccessUtil.getInstance().get("ApprovalDetails",
                    new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelRow.get("id"), 0));
                for (Iterator rows = poapprover_dobj.getRows("ApprovalDetails"); rows.hasNext();) {
                    Row row = (Row) rows.next();
                    oldApproverId = (Long) row.get("OBO_APPROVERID");
                    // The on-behalf approver takes precedence; APPROVERID is used only when no
                    // on-behalf approver is stored.
                    if (oldApproverId == null) {
                        oldApproverId = (Long) row.get("APPROVERID");
                    }
                    // Ids are kept as strings here because they are matched against raw request
                    // parameter values further down.
                    old_approver_details.add(oldApproverId.toString());
                    oldApproverIdList.add(oldApproverId);
                }
                oldApproverDetailsWithLevelInfo.put(old_level_count + 1, oldApproverIdList);
                old_level_count++;
            }
        }
        Long currentId = (Long) poRow.get("STATUSID");
        Long pendingID = new PurchaseRepository().getStatusID("Pending Approval");
        Long openStatusId = new PurchaseRepository().getStatusID("Open");
        if ("update_po" == module) {
            getStatusName(currentId);
            f.getPurchaseOrderStatus();
            long currentTime = System.currentTimeMillis();
            Long requiredTime = (Long) poRow.get("DATEREQUIRED");
            // The overdue-notified flag is cleared for a past required date unless the PO is Open;
            // the row is saved at the end either way.
            if (currentId.longValue() != openStatusId.longValue() && requiredTime != null && requiredTime < currentTime) {
                logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED without PO Status change");
                poRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
            }
        }
        String levelCount = req.getParameter("levelCount");
        // An empty or zero level count turns approval off, so the whole approval block below is
        // skipped.
        if (levelCount.equals("") || levelCount.equals("0")) {
            f.setPoApprovalEnabled(false);
        }
        if (f.isPoApprovalEnabled() && Integer.parseInt(levelCount) > 0 && (prDO == null || poRow.get("RECEIVEDDATE") == null)) {
            ArrayList newApproverIdList = null;
            Vector new_approver_details = null;
            Vector new_approval_condition = null;
            TreeMap newApproverDetailsWithLevelInfo = null;
            if ("update_po" == module) {
                new_approver_details = new Vector();
                new_approval_condition = new Vector();
                newApproverDetailsWithLevelInfo = new TreeMap();
                for (int i = 1; i <= Integer.parseInt(levelCount); i++) {
                    newApproverIdList = new ArrayList();
                    String appIds[] = req.getParameterValues("approver_" + i);
                    String appCondition = req.getParameter("approveCondition_" + i);
                    if (appIds != null) {
                        // A single approver with "and" is recorded as "or" for the comparison
                        // only; the API payload re-reads the raw parameter.
                        if (appIds != null && appIds.length == 1 && appCondition.equals("and")) {
                            appCondition = "or";
                        }
                        for (int j = 0; j < appIds.length; j++) {
                            new_approver_details.add(appIds[j]);
                            newApproverIdList.add(Long.valueOf(appIds[j]));
                        }
                        new_approval_condition.add(appCondition);
                        newApproverDetailsWithLevelInfo.put(i, newApproverIdList);
                    }
                }
                // Levels count as unchanged only if the count, the ordered list of conditions, and
                // each level's approver set all match. Order inside a level is ignored: old [5, 7]
                // and new [7, 5] is no change.
                if (old_level_count == Integer.parseInt(levelCount)) {
                    if (new_approval_condition.equals(old_approval_condition)) {
                        newApproverIdList = new ArrayList();
                        oldApproverIdList = new ArrayList();
                        for (int m = 1; m <= old_level_count; m++) {
                            newApproverIdList = (ArrayList) newApproverDetailsWithLevelInfo.get(m);
                            oldApproverIdList = (ArrayList) oldApproverDetailsWithLevelInfo.get(m);
                            if (newApproverIdList.size() != oldApproverIdList.size()) {
                                isApprovalDetailsUpdated = true;
                                break;
                            }
                            for (int n = 0; n < newApproverIdList.size(); n++) {
                                // This break leaves only the inner loop; the flag is already set,
                                // so later levels cannot undo it.
                                if (!oldApproverIdList.contains(newApproverIdList.get(n))) {
                                    isApprovalDetailsUpdated = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        conditionUpdate = true;
                        isApprovalDetailsUpdated = true;
                    }
                } else {
                    isApprovalDetailsUpdated = true;
                }
                // A change to the items also forces every old level to be deleted and recreated,
                // even when approvers are unchanged.
                if (isApprovalDetailsUpdated || isItemsDetailsUpdated) {
                    isApprovalDetailsUpdated = true;
                    // old_levelIds is non-null here because this block runs only on update.
                    Long[] level_Ids = new Long[old_levelIds.size()];
                    level_Ids = (Long[]) old_levelIds.toArray(level_Ids);
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), level_Ids, 8));
                }
            }
            PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
            // A new PO always gets its levels; an update re-adds them only after the old ones were
            // deleted above.
            if ("add_new_po" == module || ("update_po" == module && isApprovalDetailsUpdated)) {
                String apiurl = new StringBuilder().append("/purchase_orders/").append(poId).append("/").append("approval_levels").
                    toString();
                SDPAPIUtil.getNavigationInfo(apiurl);
                new JSONObject();
                // One object is reused for every level; name, rule and approvals are overwritten
                // before each add call.
                JSONObject approvallevel = new JSONObject();
                for (int i = 1; i <= Integer.parseInt(levelCount); i++) {
                    JSONObject approver = null;
                    JSONObject approval = null;
                    JSONArray approvals = new JSONArray();
                    JSONObject ruleMap = new JSONObject();
                    approvallevel.put("name", "Level " + i);
                    String[] approverIds = req.getParameterValues("approver_" + i);
                    // A level with no approvers is not sent, but later levels keep their form
                    // number in the "Level i" name.
                    if (approverIds != null && approverIds.length != 0) {
                        String approveCondition = req.getParameter("approveCondition_" + i);
                        ruleMap.put("type", "condition");
                        ruleMap.put("value", approveCondition);
                        approvallevel.put("rule", ruleMap);
                        for (int j = 0; j < approverIds.length; j++) {
                            approver = new JSONObject();
                            approval = new JSONObject();
                            approver.put("id", approverIds[j]);
                            approval.put("approver", approver);
                            approvals.put(approval);
                            // old_approver_details exists only on update. Each approver not
                            // previously present gets a "C" history entry. One matching old entry
                            // is removed per new approver, so whatever remains afterwards was
                            // dropped.
                            if (old_approver_details != null) {
                                if (!old_approver_details.contains(approverIds[j])) {
                                    purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", approverIds[j],
                                        null, "C");
                                }
                                old_approver_details.remove(approverIds[j]);
                            }
                        }
                        approvallevel.put("approvals", approvals);
                        HashMap transientObj = new HashMap();
                        transientObj.put("fromClient", true);
                        SDPAPIUtil.invokeAddAPI("approval_level", apiurl, approvallevel, loggedUser, false, false, false,
                            false, transientObj, false);
                    }
                }
            }
            // Entries still in the old list are logged as "D" only if absent from the submitted
            // list. This also covers an unchanged update, where nothing was removed above.
            // new_approver_details is non-null here since both lists are built only on update.
            if (old_approver_details != null && old_approver_details.size() > 0) {
                for (int i = 0; i < old_approver_details.size(); i++) {
                    if (!new_approver_details.contains(old_approver_details.get(i))) {
                        purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", null,
                            old_approver_details.get(i), "D");
                    }
                }
            }
            // History is written once, together with any entries the caller already placed in
            // history_objs.
            if (history_objs != null && history_objs.size() > 0) {
                purchaseFactory.updateHistoryInformation(Long.valueOf(poId.longValue()), loggedUser, (Long) null, history_objs,
                    new Long(System.currentTimeMillis()), "");
            }
            // Without notifyToApprover or ownerAsOnlyApproverForFirstLevel the PO goes to Open,
            // otherwise to Pending Approval. COMMENTS holds "<prefix>:::<resource key>", prefixed
            // with the user id for Open and the current time for pending.
            if ("update_po" == module && isApprovalDetailsUpdated) {
                if (req.getParameter("notifyToApprover") == null && req.getParameter("ownerAsOnlyApproverForFirstLevel") == null) {
                    poRow.set("STATUSID", openStatusId);
                    poRow.set("COMMENTS", loggedUser + ":::ae.purchase.order.listview.tooltip.open.state");
                } else {
                    poRow.set("STATUSID", pendingID);
                    poRow.set("COMMENTS", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.pendingapproval.case4");
                }
            } else if ("add_new_po" == module) {
                if (req.getParameter("notifyToApprover") == null && req.getParameter("ownerAsOnlyApproverForFirstLevel") == null) {
                    poRow.set("STATUSID", openStatusId);
                    poRow.set("COMMENTS", loggedUser + ":::ae.purchase.order.listview.tooltip.open.state");
                } else {
                    poRow.set("STATUSID", pendingID);
                    poRow.set("COMMENTS", System.currentTimeMillis() + ":::ae.purchase.listview.tooltip.pendingapproval.case4");
                }
            }
        }
        // Saved on every path so the overdue flag reset and status changes persist.
        poDO.updateRow(poRow);
        ResourcesUtil.getInstance().update(poDO);
        // Unlike conditionUpdate, an approver-only change reports true only when some history was
        // recorded.
        isApprovalDetailsUpdated = conditionUpdate || (isApprovalDetailsUpdated && history_objs != null && history_objs.size() > 0);
        return isApprovalDetailsUpdated;
    }

    /**
     * Returns an Organization for every site not flagged deleted, sorted by organization name; a
     * non-null siteid narrows it to that organization. Returns an empty Vector when nothing
     * matches.
     */
    public Vector getAllSiteDetails(String siteid) throws Exception {
        Vector data = new Vector();

        SelectQueryImpl sqImpl = null;
        Table tb = Table.getTable("SiteDefinition");
        sqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = {
            "SITEID"
        };
        String[] referencedTableColumns1 = {
            "ORG_ID"
        };
        Join join1 = new Join("SiteDefinition", "SDOrganization", baseTableColumns1, referencedTableColumns1, 2);
        sqImpl.addJoin(join1);
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        Criteria sitecrt = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
        if (siteid != null) {
            Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteid, 0);
            sitecrt = sitecrt.and(criteria);
        }
        sqImpl.setCriteria(sitecrt);
        DataObject orgDO = DataAccessUtil.getInstance().get(sqImpl);

        if (orgDO.containsTable("SDOrganization")) {

            for (Iterator orgRows = orgDO.getRows("SDOrganization"); orgRows.hasNext();) {
                Row orgRow = (Row) orgRows.next();
                Organization org = new Organization();
                // ORG_ID and NAME are read with toString, so a null in either column throws here.
                org.ORG_ID = orgRow.get("ORG_ID").toString();
                org.NAME = orgRow.get("NAME").toString();
                org.DESCRIPTION = (String) orgRow.get("DESCRIPTION");
                data.add(org);
            }
        }

        return data;
    }

    /**
     * Reports whether any purchase order item references one of the given product type ids. The
     * result is true whenever item rows come back from the joined query.
     */
    public Boolean isProductTypeUsedInPO(String[] productTypeId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTTYPEID"), productTypeId, 8);
        sql.setCriteria(criteria);
        String[] poid = {
            "PURCHASEORDERID"
        };
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", poid, poid, 1);
        sql.addJoin(poJoin);
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        String[] statusid = {
            "STATUSID"
        };
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        sql.addJoin(poStatusJoin);
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("PurchaseOrderItem");
    }

    /**
     * Reports whether any requested item of a purchase request references one of the given product
     * type ids. The filter is only on the component type; the other joins only add columns to the
     * result.
     */
    public Boolean isProductTypeUsedInPR(String[] productTypeIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("PRRequestedItems"));
        sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTTYPEID"), productTypeIds, 8);
        String[] requestId = {
            "REQUESTID"
        };
        Join prJoin = new Join("PRRequestedItems", "PurchaseRequest", requestId, requestId, "PRRequestedItems", "prequest", 1);
        sql.addJoin(prJoin);
        Join prStatusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "prequest", "prps", 1);
        sql.addJoin(prStatusJoin);
        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "prequest", "prpoa", 1);
        sql.addJoin(prpoAssociationJoin);
        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        sql.addJoin(poJoin);
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        sql.addJoin(poStatusJoin);
        new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0);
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
     * Returns null for a null id. Any exception during the lookup is printed and also yields null.
     */
    public String getCostCenterName(Long ccid) {
        SelectQuery sq = null;
        DataObject dObj = null;
        Row row = null;
        String CostCenterName = null;

        try {
            sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
            if (ccid != null) {
                Criteria cri = new Criteria(Column.getColumn("PurchaseCostCenter", "CCID"), ccid, 0);
                sq.setCriteria(cri);
                sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
                dObj = DataAccessUtil.getInstance().get(sq);
                row = dObj.getFirstRow("PurchaseCostCenter");
                CostCenterName = row.get("NAME").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CostCenterName;
    }

    /**
     * Returns null for a null id. Any exception during the lookup is printed and also yields null.
     */
    public String getGLCodeName(Long glid) {
        SelectQuery sq = null;
        DataObject dObj = null;
        Row row = null;
        String GLCodeName = null;

        try {
            sq = new SelectQueryImpl(Table.getTable("PurchaseGLCodes"));
            if (glid != null) {
                Criteria cri = new Criteria(Column.getColumn("PurchaseGLCodes", "GLCODEID"), glid, 0);
                sq.setCriteria(cri);
                sq.addSelectColumn(Column.getColumn("PurchaseGLCodes", "*"));
                dObj = DataAccessUtil.getInstance().get(sq);
                row = dObj.getFirstRow("PurchaseGLCodes");
                GLCodeName = row.get("GLCODE").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return GLCodeName;
    }
}
