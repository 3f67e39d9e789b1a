/*
 * Extends the managed-service work order utility with per-request product mapping, account and
 * sub-account handling, and dashboard queries for a multi-portal help desk. Product mapping rows
 * are written into the work order DataObject before it is saved; handleChangeProduct compares that
 * in-memory product with the stored one to re-link contracts, and getSLADO uses product and
 * account to pick a contract-based SLA. Manager-role access checks and list criteria both enforce
 * the same sub-account-first, then account, rule. The dashboard methods build grouped SelectQuery
 * objects whose select-column order must match the positional readers in the private transformer
 * helpers.
 */
package com.adventnet.servicedesk.utils;

import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.mspdesk.util.SCPBillingUtil;
import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SCPWorkOrderUtil extends MSPWorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(SCPWorkOrderUtil.class.getName());
    public SCPWorkOrderUtil() throws Exception {
    }
     /**
      * Lazy holder: the static block runs once, on the first read of ObjectHolder.instance from
      * getInstance, under the JVM's class-initialisation lock. If the constructor throws, the
      * error is logged and instance stays null. WorkOrderUtil.initializeValues() runs only after
      * construction succeeds.
      */
     private static class ObjectHolder {
        public static SCPWorkOrderUtil instance;
        static {
            try {
                if (instance == null) {
                    instance = new SCPWorkOrderUtil();
                    WorkOrderUtil.initializeValues();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for SCPWorkOrderUtil:", e);
            }
        }
    }
    /**
     * Returns null when the holder failed to build the instance, so callers such as
     * getAllBUPendingReqDetailsBySrep rely on construction having succeeded.
     */
    public static SCPWorkOrderUtil getInstance() { 
                return ObjectHolder.instance;
            }
    
    /**
     * Form-based wrapper around the four-argument checkForUser. It passes null where that overload
     * takes a third argument, and returns the resolved user ID as a String, or null when the
     * delegate returns null.
     */
    public String checkForUser(Long userID,String userName,WorkOrderForm form)throws Exception
    {
        String newUserIDStr=null;
        Long accountId = form.getAccountID();
        // An account ID of 0 on the form is treated the same as no account, so the delegate
        // receives null in both cases.
        if(accountId!= null && accountId.longValue() == 0L){
            accountId = null;
        }
        Long newUserID =  checkForUser(userID, userName,null,accountId);
        if(newUserID!=null)
        {
            newUserIDStr=newUserID.toString();
        }
        return newUserIDStr;
    }
    /**
     * Mutates and returns the same query, adding the SWorkOrder_Product columns joined on
     * WORKORDERID so the product can be read with the request row.
     */
    public SelectQueryImpl getSReqSelectQuery(SelectQueryImpl sql) throws Exception {

        String[] joinColumnName = {"WORKORDERID"};
        Join join = new Join("SWorkOrder", "SWorkOrder_Product", joinColumnName, joinColumnName, 1);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("SWorkOrder_Product", "*"));
        return sql;
    }
        
    /**
     * A product value of null, "" or "-1" means no product was chosen. In that case a mapping row
     * with product 0 (stored as a null PRODUCT_ID) is added only when the DataObject has no
     * WorkOrder_Product table yet. An existing mapping is left untouched. Any other string must
     * parse as a long, or new Long throws NumberFormatException.
     */
    public DataObject addorUpdateWorkOrderProductMapping(String product,DataObject woDO)throws Exception {
        
        if (product != null && !"-1".equals(product) && !"".equals(product)) {
            woDO=addorUpdateWorkOrderProductMapping(new Long(product), woDO);
        }
        else if(!woDO.containsTable("WorkOrder_Product")){
            woDO=addorUpdateWorkOrderProductMapping(0L, woDO);
        }
        return woDO;
    }
    /**
     * Prefers WorkOrder when present, so a DataObject holding both tables is treated as a
     * WorkOrder.
     */
    private String getBaseTable(DataObject woDO) throws Exception{
        return woDO.containsTable("WorkOrder")?"WorkOrder":"SWorkOrder";
    }
    /**
     * Writes the product mapping into woDO without persisting it. The WorkOrder/WorkOrder_Product
     * or SWorkOrder/SWorkOrder_Product pair is chosen by which base table is present. The first
     * existing mapping row is updated; otherwise a new row is added. productid must be non-null,
     * because the 0L comparison unboxes it.
     */
    public DataObject addorUpdateWorkOrderProductMapping(Long productid,DataObject woDO)throws Exception {
     
        String baseTable = getBaseTable(woDO);
        Object woId = woDO.getFirstValue(baseTable,"WORKORDERID");
        String mappingTable = woDO.containsTable("WorkOrder") ? "WorkOrder_Product" : "SWorkOrder_Product";
        Row proRow = null;
        proRow = woDO.getRow(mappingTable);
        boolean isUpdate = true;
        // No mapping row yet in this DataObject, so a fresh row is built and later added instead
        // of updated.
        if (proRow == null) {
            proRow = new Row(mappingTable);
            isUpdate = false;
        }
        // 0 is the "no product" sentinel. For example, modifyWODOForAdd passes 0L, which still
        // creates the mapping row but leaves PRODUCT_ID null.
        if (productid!= 0L) {
            proRow.set("WORKORDERID", woId);
            proRow.set("PRODUCT_ID", productid);
        } else {
            proRow.set("WORKORDERID", woId);
            proRow.set("PRODUCT_ID", null);
        }
        if (isUpdate) {
            woDO.updateRow(proRow);
        } else {
            woDO.addRow(proRow);
        }
        LOGGER.log(Level.INFO, "The mapping added is: woid - {0}, productid - {1} ", new Object[]{woId, productid});
        return woDO;
    }
    /**
     * Reads the persisted mapping from the database, not from any in-memory DataObject. It returns
     * null both when no WorkOrder_Product row exists for woId and when the stored PRODUCT_ID is
     * null.
     */
    public Long getProduct4Workorder(Long woId) throws Exception {

        DataObject dataObject = null;
        Long productid = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder_Product"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder_Product", "WORKORDERID"), woId, 0));
        query.addSelectColumn(new Column("WorkOrder_Product", "*"));
        dataObject = DataAccessUtil.getInstance().get(query);
        if (dataObject.containsTable("WorkOrder_Product")) {
            Row woRow = dataObject.getRow("WorkOrder_Product");
            productid = (Long) woRow.get("PRODUCT_ID");
        }
        return productid;

    }
    /**
     * Converts stored column values to display text. Product columns resolve to the component name
     * through AssetUtil, and SUBACCOUNTID resolves to the sub-account name. For these branches the
     * value must be a String holding a numeric ID; otherwise the cast or parse throws. All other
     * columns fall through to the parent.
     */
    @Override
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request) throws Exception {

        String resultStr = null;
        if (columnName.equals("PRODUCT") || columnName.equals("PRODUCT_ID")) {
            resultStr =  AssetUtil.getInstance().getComponentName(new Long((String) value));
        }else if(columnName.equals("SUBACCOUNTID"))
        {
            resultStr=SCPAccountUtil.getInstance().getSubAccountName(Long.valueOf((String)value));
        }else
        {
            resultStr = super.resolveColumnValue(bundle, columnName, value, request);
        }
        return resultStr;
    }
    /**
     * Gives the localised label for the product and sub-account columns this subclass adds; every
     * other column label comes from the parent.
     */
    @Override
    public String resolveColumnName(SDResourceBundle bundle, String columnName,Long serviceTemplateId) throws Exception {
        if(columnName.equals("PRODUCT_ID"))
        {
            return bundle.getString("sdp.admin.common.product");
        }
        else if(columnName.equals("SUBACCOUNTID"))
            return  bundle.getString("sdp.admin.account.subAccountName");
        return super.resolveColumnName(bundle,columnName, serviceTemplateId);
    }

    
    /**
     * Same as the two-argument form with fromV3API set to false.
     */
    public void handleChangeProduct(DataObject woDo) throws Exception {
        handleChangeProduct(woDo, false);
    }
    /**
     * This method associates a Contract to the product selected in the request when the product has changed.
     * 
     * @param woDo
     * @throws Exception 
     */
    public void handleChangeProduct(DataObject woDo, boolean fromV3API) throws Exception {
        // Requires a WorkOrder row in woDo, and reads the account from WorkOrderAccountMapping. If
        // the account is inactive, the method returns before any contract change.
        Long woId = (Long) woDo.getRow("WorkOrder").get("WORKORDERID");
        Long workOrderAccountID = (Long)woDo.getFirstValue("WorkOrderAccountMapping","ACCOUNTID");
        if(SCPAccountUtil.getInstance().isInactiveAccount(workOrderAccountID)){ //Add new contract mappings if the account is active
            LOGGER.log(Level.INFO,"Contract mapping not added for Work Order as its Account is inactive");
            return;
        }
        // The new product comes from the unsaved DataObject, while getProduct4Workorder reads the
        // saved one. This method must therefore run before the DataObject is persisted; once
        // saved, both values match and no contract is re-associated.
        Long newProductId = null;
        if(woDo.containsTable("WorkOrder_Product")){
            newProductId = (Long) woDo.getRow("WorkOrder_Product").get("PRODUCT_ID");
        }
        Long oldProductId = getProduct4Workorder(woId);
        // Fires when a product is removed or replaced. For example, old 5 and new null fires, as
        // do old null and new 7, or old 5 and new 7. Both null, or old 5 and new 5, does nothing.
        if ((newProductId == null && oldProductId != null) || (newProductId != null && !newProductId.equals(oldProductId))) {
            SCPBillingUtil.getInstance().associateContractOfProduct(woId,newProductId,oldProductId,fromV3API);
        }
    }
        
    /**
     * Adds the "product" field key, mapped to PRODUCT_ID in WorkOrder_Product, to the map returned
     * by the parent.
     */
    @Override
    public HashMap getFieldMap() {
        HashMap field_table =  super.getFieldMap();
        field_table.put("product", new String[]{"PRODUCT_ID","WorkOrder_Product"});
        return field_table;
    }

     /**
      * Routes two rule checks to account-aware lookups: AccountDefinition criteria, and
      * AaaPostalAddress criteria on COUNTRY. Every other table, and other AaaPostalAddress
      * columns, use the parent check.
      */
     @Override
    protected boolean isTableRowPresentForCriteria(DataObject dataObject,Criteria criteria,String tableName) throws Exception{
        if(tableName != null && tableName.equals("AccountDefinition")){
             return isAccDefRowPresentForCriteria(dataObject,criteria);
        }else if("AaaPostalAddress".equals(tableName) && "AaaPostalAddress.COUNTRY".equals(criteria.getColumn().toString())){
            return checkForAccountAddress(dataObject,criteria);
        }
        return super.isTableRowPresentForCriteria(dataObject,criteria,tableName);
    }
    /**
     * With an account mapped, the caller's criteria are narrowed to that account's ORG_ID and a
     * database lookup decides the result. Without an account, only a criterion testing
     * AccountDefinition.ORG_ID against null matches, so a rule meaning "no account" is true for an
     * unmapped request. Any other criterion is false.
     */
    public boolean isAccDefRowPresentForCriteria(DataObject woDO,Criteria criteria) throws Exception {
        Object accID = woDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
        if(accID != null){
        criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), (Long) accID, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get("AccountDefinition", criteria);
        return !dataObject.isEmpty();
        }else if(criteria.getColumn().toString().equalsIgnoreCase("AccountDefinition.ORG_ID") && criteria.getValue()==null){
            return true;
        }
        return false;
    }
    /**
     * Tests whether the work order's account has a postal address matching the caller's country
     * criterion. It does this by joining the organisation-address link to AaaPostalAddress and
     * restricting to that account's ORG_ID. A work order with no mapped account never matches.
     */
    public boolean checkForAccountAddress(DataObject woDO, Criteria crit) throws Exception {
        Object accountID=woDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
        if(accountID!=null){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrgPostalAddr"));
            String[] joinColumnName = {"WORKORDERID"};
            Join join = new Join("SDOrgPostalAddr","AaaPostalAddress",new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, 2);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("SDOrgPostalAddr", "ORG_ID"));
            sql.addSelectColumn(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"));
            crit=crit.and(new Criteria(Column.getColumn("SDOrgPostalAddr", "ORG_ID"), (Long) accountID, 0));
            sql.setCriteria(crit);
            DataObject dob=DataAccessUtil.getInstance().get(sql);
            return !dob.isEmpty();
        }else{
            return false;
        }
    }
    
    /**
     * Starts from the parent's sharing criteria. When requests are shared to requesters and the
     * user is a Requester, it also limits results to work orders mapped to that requester's
     * account. Exceptions are logged and swallowed, and whatever woCriteria last held is returned,
     * which can be null.
     */
    @Override
    public Criteria getShareRequestCriteria(Long userID,String aliasTable,Boolean fromListView){
        Criteria woCriteria=null;
        try{
            woCriteria = super.getShareRequestCriteria(userID,aliasTable,fromListView);
            if (ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {    //No I18N
                Long reqAcc = SCPAccountUtil.getInstance().getRequesterAccount(userID);
                Criteria accountCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), reqAcc, 0);    // No i18n
                woCriteria = woCriteria.and(accountCrit);
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception while getting share request criteria:",ex);
        }
        return woCriteria;
    }
     
    /**
     * Returns false only when sharing to requesters is off and the current user is a Requester;
     * any other user type, or sharing on, gives true.
     */
    public boolean shareRequestToRequester() throws Exception{
      
        if (!ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {    //No I18N
            return false;
        }
        return true;
    }

    /**
     * Fills in a missing account on the form before the parent builds the mapping, using the
     * account of the requester on the base table row. The form itself is mutated. If the base
     * table or REQUESTERID is absent, the form's account stays null.
     */
    @Override
    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        if(form.getAccountID() == null){
            Long requesterID = null;
            form.getReqID();
            
            if(woDO.containsTable(baseTableName)){
                Row woRow = woDO.getRow(baseTableName);
                requesterID = (Long)woRow.get("REQUESTERID");
                if(requesterID != null){
                    Long accountID = SCPAccountUtil.getInstance().getRequesterAccount(requesterID);
                    form.setAccountID(accountID);
                }
            }
        }
        return super.addWorkOrderAccountMapping(form, woDO, baseTableName, mappingTableName, isUpdate);
    }
    
    /**
     * Runs the parent mapping first so the mapping row exists, then sets SUBACCOUNTID to the
     * requester's sub-account, which may be null. The step is skipped when either the base row or
     * the mapping row is missing.
     */
    @Override
    protected DataObject addWorkOrderAccountMapping(Object woId, Long accountId, DataObject woDO, String baseTable, String mappingTable, boolean isUpdate) throws Exception {        
        super.addWorkOrderAccountMapping(woId, accountId, woDO, baseTable, mappingTable, isUpdate);
        Row baseTableRow = woDO.getRow(baseTable);
        Row woAccMapRow = woDO.getRow(mappingTable);
        if ((baseTableRow != null) && (woAccMapRow != null)) {
            Long requesterId = (Long) baseTableRow.get("REQUESTERID");
            Long subAccountId = SCPAccountUtil.getInstance().getRequesterSubAccount(requesterId);
            woAccMapRow.set("SUBACCOUNTID", subAccountId);
            woDO.updateRow(woAccMapRow);
        }
        return woDO;
    }
    
    /**
     * Counts pending parent requests of the current help desk per account name for the dashboard,
     * restricted by the support-group queue criteria. When access is restricted, those criteria
     * are further narrowed by role.
     */
    public ArrayList getPendingReqDetailsByAccountForDashBoard() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sq.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));
        sq.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        sq.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, 1));
        sq.addJoin(new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));
        crit = crit.and(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0));
        Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        // Role restriction is applied to the queue criteria before they are ANDed in, so both
        // limits hold together. A null queue criteria adds no condition.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            dashboardQueueCrit =   DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(dashboardQueueCrit,false);
        }
        if(dashboardQueueCrit !=null){
            crit = crit.and(dashboardQueueCrit);
        }
        sq.setCriteria(crit);

        // This column must stay the first select column and the only group-by column, because
        // getPendingReqDetailsByAccount reads the account name from position 1.
        Column col = new Column("AccountDefinition", "ORG_NAME");
        sq.addSelectColumn(col);

        // Each CASE sums 1 per matching row, giving per-account counts. Since the WHERE clause
        // already requires ISPENDING, the Pending sum equals the total row count. For example, 3
        // rows with 1 Open and 2 Onhold give Open 1, Pending 3, Onhold 2.
        CaseExpression ce = new CaseExpression("Open");
        crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ce = new CaseExpression("Pending");
        crit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ce = new CaseExpression("Onhold");
        crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Onhold", 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ce = new CaseExpression("OverDue");
        crit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ArrayList list = new ArrayList();
        list.add(col);
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        
        ArrayList pendingReqDetailsList = getPendingReqDetailsByAccount(sq);
        return pendingReqDetailsList;
    }
    
    /**
     * Runs the query and reads columns by position into ordered maps keyed Account, Open, Pending,
     * Onhold, OverDue. The rows come back as a list, which is empty when no rows match.
     */
    private ArrayList getPendingReqDetailsByAccount(final SelectQuery query) throws Exception{
        Map pendingReqData = new HashMap();

        pendingReqData = (Map) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {

            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map returnMap = new HashMap();
                ArrayList data = new ArrayList();
                while (rs.next()) {
                    Map rows = new LinkedHashMap();
                    rows.put("Account", rs.getValue(1));
                    rows.put("Open", rs.getValue(2));
                    rows.put("Pending", rs.getValue(3));
                    rows.put("Onhold", rs.getValue(4));
                    rows.put("OverDue", rs.getValue(5));

                    data.add(rows);
                }
                returnMap.put("PendingReqData", data);
                return returnMap;
            }
        });
        return (ArrayList)pendingReqData.get("PendingReqData");
    }
    
    /**
     * Same four counts as the account dashboard, but grouped by portal display name across every
     * portal the user can access, rather than the current help desk. Any non-null type switches to
     * the owner-reading transformer, while only "bySrep" adds the owner join and columns.
     */
    public ArrayList getAllBUPendingReqDetails(String type) throws Exception{
        Map allowedPortals = (Map) MDHSettings.getInstance().getAccessiblePortals();
        Set<Long> allowedKeySet = allowedPortals.keySet();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sq.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));

        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));
        // The helpdesk IDs are the keys of the accessible-portals map, assumed to be Long.
        crit = crit.and(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), allowedKeySet.toArray(), 8));

        sq.setCriteria(crit);

        Column col = new Column("HelpDeskDetails", "DISPLAYNAME");
        sq.addSelectColumn(col);

        CaseExpression ce = new CaseExpression("Open");
        crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ce = new CaseExpression("Pending");
        crit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ce = new CaseExpression("Onhold");
        crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Onhold", 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ce = new CaseExpression("OverDue");
        crit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), true, 0);
        ce.addWhen(crit, 1);
        ce.elseVal(0);
        sq.addSelectColumn(ce.summation());

        ArrayList list = new ArrayList();
        list.add(col);
        
        // Owner columns are appended after the four sums and added to the group-by, so they sit at
        // positions 6 and 7, where getBUPendingReqDetailsBySrep reads them. Each portal is then
        // split per owner.
        if(type != null && "bySrep".equals(type)){
            sq.addJoin(new Join("WorkOrderStates", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, 2));
            Column col1 = new Column("AaaUser", "USER_ID");
            sq.addSelectColumn(col1);
            list.add(col1);
            col1 = new Column("AaaUser", "FIRST_NAME");
            sq.addSelectColumn(col1);
            list.add(col1);
        }
        
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);
        
        // The range is applied to the grouped rows, so it bounds portal (or portal and owner)
        // groups rather than individual requests.
        Range range = new Range(0, 10);
        sq.setRange(range);
        
        ArrayList pendingReqDetailsList = null;
        if(type == null){
          pendingReqDetailsList = getBUPendingReqDetails(sq);  
        }else{
          pendingReqDetailsList = getBUPendingReqDetailsBySrep(sq);
        }
        
        return pendingReqDetailsList;
    }
    
    /**
     * Runs the owner-grouped query through the singleton, then regroups the flat row list by owner
     * name.
     */
    public HashMap<String, ArrayList> getAllBUPendingReqDetailsBySrep() throws Exception {
        ArrayList list = SCPWorkOrderUtil.getInstance().getAllBUPendingReqDetails("bySrep");
        return this.formatReqPendingDetailsBySrep(list);
    }
    
    /**
     * Positional reader for the portal-only query: portal name, then the Open, Pending, Onhold and
     * OverDue sums.
     */
    private ArrayList getBUPendingReqDetails(final SelectQuery query) throws Exception{
        Map pendingReqData = new HashMap();
        
        pendingReqData = (Map)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>(){
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map returnMap = new HashMap();
                ArrayList data = new ArrayList();
                while(rs.next()){
                    Map rows = new LinkedHashMap();
                    rows.put("BU", rs.getValue(1));
                    rows.put("Open",rs.getValue(2));
                    rows.put("Pending",rs.getValue(3));
                    rows.put("Onhold",rs.getValue(4));
                    rows.put("OverDue",rs.getValue(5));
                    data.add(rows);
                }
                returnMap.put("PendingReqData", data);
                return returnMap;
            }
        });
        return (ArrayList)pendingReqData.get("PendingReqData");
    }
    
    /**
     * Positional reader for the bySrep query, adding the owner's USER_ID and FIRST_NAME from
     * columns 6 and 7.
     */
    private ArrayList getBUPendingReqDetailsBySrep(final SelectQuery query) throws Exception{
        Map pendingReqData = new HashMap();
        
        pendingReqData = (Map)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>(){
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map returnMap = new HashMap();
                ArrayList data = new ArrayList();
                while(rs.next()){
                    Map rows = new LinkedHashMap();
                    rows.put("BU", rs.getValue(1));
                    rows.put("Open",rs.getValue(2));
                    rows.put("Pending",rs.getValue(3));
                    rows.put("Onhold",rs.getValue(4));
                    rows.put("OverDue",rs.getValue(5));
                    rows.put("OwnerId",rs.getValue(6));
                    rows.put("Owner",rs.getValue(7));                   
                    data.add(rows);
                }
                returnMap.put("PendingReqData", data);
                return returnMap;
            }
        });
        return (ArrayList)pendingReqData.get("PendingReqData");
    }
    
   /**
    * Lists individual pending parent requests in accessible portals that are not flagged overdue,
    * comparing their due time with the current time. "firstResponse" uses first-response due time
    * and flag and also requires RESPONDEDTIME 0. Any other type uses the resolution due time and
    * ISOVERDUE flag.
    */
   public ArrayList getAllBUReqApprochingFRSLADetails(String type) throws Exception{
        Map allowedPortals = (Map) MDHSettings.getInstance().getAccessiblePortals();
        Set<Long> allowedKeySet = allowedPortals.keySet();
        Column dueTimeCol = null;
        Column overDueCol = null;
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addJoin(new Join("WorkOrder", "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        sq.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 2));
        sq.addJoin(new Join("WorkOrderStates", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, 1));

        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
        if ("firstResponse".equals(type)) {
            crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), 0, 0));
            dueTimeCol = Column.getColumn("WorkOrder", "FR_DUETIME");
            overDueCol = Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE");
        } else {
            dueTimeCol = Column.getColumn("WorkOrder", "DUEBYTIME");
            overDueCol = Column.getColumn("WorkOrderStates", "ISOVERDUE");

        }
        crit = crit.and(new Criteria(dueTimeCol, System.currentTimeMillis(), 4));
        crit = crit.and(new Criteria(overDueCol, false, 0));
        crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0));
        crit = crit.and(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), allowedKeySet.toArray(), 8));

        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("HelpDeskDetails", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrder", "TITLE"));
        sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
        // Remaining time is computed in SQL as due time minus now, in milliseconds. For example, a
        // due time one hour ahead gives 3600000. The current time is read separately from the
        // filter, so the two differ by the few milliseconds between the calls.
        Column col = Column.createOperation(Operation.operationType.SUBTRACT, dueTimeCol, System.currentTimeMillis());
        col.setDataType("BIGINT");
        col.setColumnAlias("Remaining Time");
        sq.addSelectColumn(col);

        ArrayList reqApprochingSLADetailsList = getBUReqApprochingSLADetails(sq);
        return reqApprochingSLADetailsList;
    }

    
    /**
     * Positional reader for the approaching-SLA query, in select order: portal, work order ID,
     * title, owner first name, remaining time. The list is returned under the reqData key.
     */
    private ArrayList getBUReqApprochingSLADetails(final SelectQuery query) throws Exception{
        Map reqData = new HashMap();
        
        reqData = (Map)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>(){
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map returnMap = new HashMap();
                ArrayList data = new ArrayList();
                while(rs.next()){
                    Map rows = new LinkedHashMap();
                    rows.put("BU",rs.getValue(1));
                    rows.put("WorkorderId",rs.getValue(2));
                    rows.put("Title",rs.getValue(3));
                    rows.put("Owner",rs.getValue(4));
                    rows.put("Remaining Time",rs.getValue(5));
                    data.add(rows);
                }
                returnMap.put("reqData", data);
                return returnMap;
            }
        });
        return (ArrayList)reqData.get("reqData");
    }
   
   /**
    * Expects a caller-built query with a name column followed by two numeric count columns. It
    * maps each name to a two-element list of strings. For example, a row ("Desk A", 12, 3) becomes
    * "Desk A" → ["12", "3"]. A repeated name keeps only the last row. SQLException is rethrown,
    * while other exceptions are logged and the map built so far is returned.
    */
   public Map getBURequestsBySLADetails(SelectQuery query) throws Exception{
        Map reqData = new HashMap();
        
        reqData = (Map)SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>(){
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map seriesData = new HashMap();
                try{
                    while (rs.next()) {
                        String buName = rs.getAsString(1);
                        long slaComplaint = rs.getLong(2);
                        long overDue = rs.getLong(3);
                        ArrayList data = new ArrayList();
                        // The placeholders are overwritten right after the put; the map holds the
                        // same list object, so the later set calls are visible through it.
                        data.add("0");
                        data.add("0");
                        seriesData.put(buName, data);
                        data.set(0, String.valueOf(slaComplaint)); 
                        data.set(1, String.valueOf(overDue));                 
                    } 
                }catch(SQLException e) {
                    throw e;
                }catch(Exception ex){
                     LOGGER.log(Level.INFO, "Error in getting SLA widget data {0}", ex.getMessage());
                     ex.printStackTrace();
                }
                return seriesData;
            }
        });
        return reqData;
    }
   
    /**
     * Groups rows by their "Owner" value while keeping input order within each owner. Rows with a
     * null owner share the null key. Each element must be a HashMap, which the LinkedHashMap rows
     * from the bySrep reader are.
     */
    public HashMap<String,ArrayList> formatReqPendingDetailsBySrep(ArrayList list){
        HashMap<String,ArrayList> returnMap = new HashMap();
        Iterator<HashMap> iter = list.iterator();
        while(iter.hasNext()){
            HashMap map = iter.next();
            String owner=(String)map.get("Owner");
            ArrayList<HashMap> valueList = new ArrayList();
            if(returnMap.containsKey(owner)){
                valueList =returnMap.get(owner);     
            } 
            valueList.add(map);
            returnMap.put(owner, valueList);
        }
        return returnMap;
    }
     
    /**
     * When SLA by service plan is enabled, the SLA comes from the contract matching the work
     * order's product and account. Either ID may be null if its mapping row is absent. Otherwise
     * the parent chooses the SLA by site.
     */
    @Override
     public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
         
         Long accountId = null;
         Long productId = null;
         LOGGER.log(Level.INFO, "Inside SCPWorkOrderUtil getSLADO::: serviceplan flow");
        if (SCPDeskUtil.getInstance().isSLAbyServicePlanEnabled()) {
            Long contractId = 0L;
            if (woDo.getRow("WorkOrder_Product") != null) {
                productId = (Long) woDo.getRow("WorkOrder_Product").get("PRODUCT_ID");
            }
            if (woDo.containsTable("WorkOrderAccountMapping")) {
                accountId = (Long) woDo.getRow("WorkOrderAccountMapping").get("ACCOUNTID");
            }
            contractId = SCPBillingUtil.getInstance().getContractIdForProduct(productId, accountId);
            return getSLADOForContract(contractId);
        }
        else {
         return super.getSLADO(siteID, woDo);
        }
     }  
	 /**
	  * Compares via String.valueOf, so two nulls count as unchanged ("null" equals "null"), while
	  * null against 5 counts as changed. Equal values compare by content rather than by Long
	  * identity.
	  */
	 protected boolean isWorkOrderAccountChanged(Long oldWoAccountId, Long newWoAccountId) {
        if (!String.valueOf(oldWoAccountId).equals(String.valueOf(newWoAccountId))) {
            return true;
        }
        return false;
    }
      /**
       * Only the restricted-account manager role can pass here; every other role returns false. A
       * requester with a sub-account sees only work orders in that sub-account. A requester
       * without one needs a matching account and a work order with no sub-account. For example,
       * account 7 with no sub-account is denied a request in account 7, sub-account 3.
       * personalityDO must hold a WorkOrderAccountMapping row.
       */
      protected boolean checkUserAccessPermissionForManagerRole(Long woID,DataObject personalityDO,Long userID,Integer mRole) throws Exception{
       boolean isAllowed =false;
        if (MSPUserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(mRole)) {            
            Long userSubAccountID = SCPAccountUtil.getInstance().getRequesterSubAccount(userID);
            Row wamRow = personalityDO.getFirstRow("WorkOrderAccountMapping");
            Long woSubAccountID = (Long)wamRow.get("SUBACCOUNTID");
            if(userSubAccountID != null){
                if(userSubAccountID.equals(woSubAccountID)){ // Sub account of requester and sub account of work order are matching
                    isAllowed = true;
                } else{ //Sub account of requester and sub account of work order are not matching.
                    LOGGER.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his sub account {2}, it belongs to sub account {3}. Entry rejected.", new Object[]{userID, woID, userSubAccountID, woSubAccountID});
                }
            } else{ // Sub account of requester is null
                Long userAccountID =  SCPAccountUtil.getInstance().getRequesterAccount(userID);
                Long woAccountID = (Long)wamRow.get("ACCOUNTID");
                if(userAccountID != null && userAccountID.equals(woAccountID) && woSubAccountID == null){ //Accounts match and the work order has no sub account either
                    isAllowed = true;
                } else{
                    LOGGER.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : {0} tried to view request {1}, but the request does not belong to his account {2}, it belongs to account {3}. Entry rejected.", new Object[]{userID, woID, userAccountID, woAccountID});
                }
            }
        }
        return isAllowed;
    }

    /**
     * The restricted-account role is added to whatever roles the parent already allows to see
     * account filters.
     */
    @Override
    public boolean canShowAccountFiltersForManagerRole(Integer managerRole) throws Exception {
        boolean canShow = super.canShowAccountFiltersForManagerRole(managerRole);
        if(!canShow){
            canShow = MSPUserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(managerRole);
        }
        return canShow;
    }
    
    /**
     * Adds the user's sub-account, possibly null, after the parent fills its account values, so
     * both are available to the request filter.
     */
    @Override
    protected void updateValuesForAccountFilterInRequest(Long userID,HashMap values) throws Exception{
        super.updateValuesForAccountFilterInRequest(userID, values);
        Long subAccountID = SCPAccountUtil.getInstance().getRequesterSubAccount(userID);
        values.put("SUB_ACCOUNT_ID", subAccountID);
    }

    /**
     * The contract for business rules is chosen from the product in the unsaved DataObject, null
     * if not mapped, together with the given account.
     */
    protected Long getContractIDToApplyForRequestInBR(DataObject woDO, Long accountID) throws Exception {
        Long productID = (Long) woDO.getFirstValue("WorkOrder_Product", "PRODUCT_ID");
        return SCPBillingUtil.getInstance().getContractIdForProduct(productID, accountID);
    }
    
    /**
     * Only used when the parent yields no criteria. For the restricted-account role it filters by
     * the requester's sub-account, and if that is null it also requires the ACCOUNTID from
     * requesterDetails. This mirrors checkUserAccessPermissionForManagerRole for list views.
     */
    @Override 
    public Criteria getWorkOrderCriteriaForManagerRole(HashMap requesterDetails,Integer managerRole) throws Exception{
        Criteria managerRoleCrit = super.getWorkOrderCriteriaForManagerRole(requesterDetails, managerRole);
        if(managerRoleCrit == null){
            Long requesterID = (Long) requesterDetails.get("requesterID");
            if(MSPUserAdminUtil.MANAGERROLE_RESTRICTED_ACCOUNT_REQUEST.equals(managerRole)){
                Long requesterSubAccount = SCPAccountUtil.getInstance().getRequesterSubAccount(requesterID);
                managerRoleCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping","SUBACCOUNTID"),requesterSubAccount,0);
                if(requesterSubAccount == null){
                    managerRoleCrit = managerRoleCrit.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), (Long)requesterDetails.get("requesterAccount"), 0));
                }
            }
        }
        return managerRoleCrit;
    }

    /**
     * Returns the incoming result unchanged, so merges across accounts are not blocked at this
     * level.
     */
    protected JSONObject validateCrossAccountWOMerge(JSONObject result, ArrayList woIDs) throws Exception {
        return result;
    }

    /**
     * Applies the template's default product only when a mapping row exists with no product set.
     * The default must appear in the allowed product set. That set is scoped to the work order's
     * account when account-based products are enabled, and uses a null account otherwise.
     */
    protected void updateOtherDefaultValues(DataObject woDO, Row rtfRow) throws Exception {
        if (woDO.containsTable("WorkOrder_Product")) {
            Object productID = woDO.getFirstValue("WorkOrder_Product", "PRODUCT_ID");
            if (productID == null) {
                Long accountID = null;
                Object defValue = rtfRow.get("PRODUCT"); 
                boolean enableAccountProduct = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("PRODUCT","ACCOUNTBASED");
                if(enableAccountProduct){
                    accountID = (Long) woDO.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
                }
                if (defValue != null && SCPProductUtil.getInstance().getProductsAsHash(accountID).containsKey(defValue)) {
                    Row woProdRow = woDO.getRow("WorkOrder_Product");
                    woProdRow.set("PRODUCT_ID", defValue);
                    woDO.updateRow(woProdRow);
                }
            }
        }
    }

    /**
     * Guarantees that every new work order carries a WorkOrder_Product row, with a null product,
     * after the parent's changes, so later product updates can modify rather than add it.
     */
    @Override
    public void modifyWODOForAdd(DataObject woDO) throws Exception {
        super.modifyWODOForAdd(woDO);
        if(!woDO.containsTable("WorkOrder_Product")){
            addorUpdateWorkOrderProductMapping(0L, woDO);
        }
    }
    /**
     * Reads the same PRODUCT / ACCOUNTBASED flag that updateOtherDefaultValues uses to scope
     * products by account, but through SCPDeskUtil.
     */
    public boolean isOnlySoldProductsApplicable(){
        return SCPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED");
    }
}
