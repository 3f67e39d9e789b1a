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
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

	// Returns the values of the given purchase order picklist field, ordered by their index
    public Vector getPickListValue(String colName) throws Exception{

        Vector listValues  = new Vector();
        // Values of the purchase order field that are not deleted, in ascending VALUE_INDEX order.
        // The vector is empty when none exist.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));

        Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "PurchaseOrder_Fields", 0);
        criteria = criteria.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), colName, 0);
        criteria = criteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"),false,0));

        sql.setCriteria(criteria);
        sql.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX",true));
        sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Iterator rows = dObj.getRows("UDF_PickListValues");
        Row row;
        while(rows.hasNext()){
            row = (Row) rows.next();
            listValues.add(row.get("VALUE"));
        }

        return listValues;

        }


    // This method is used to set the Additional Fields Information to the attribute
    public void setAdditionalFields(HttpServletRequest req, String mode) throws Exception
    {
              DataObject addInfo = getAdditionalFieldsInfo();

              // When there is no alias data, neither "all_fields" nor "cost_fields" is set, so the
              // page has to cope with both attributes being absent.
              if(!addInfo.isEmpty() && addInfo.containsTable("ColumnAliases"))
              {
                  // Linked maps keep the ColumnAliases row order, so the page lists fields in the
                  // order the rows came back.
                  HashMap costColumns = new LinkedHashMap();

                  HashMap allColumns = new LinkedHashMap();

                  Iterator rows = addInfo.getRows("ColumnAliases");
                  Row row;
                  String colName;
                  String colAlias;
                  String colValue;
                  String colType;

                  while(rows.hasNext())
                  {
                      row = (Row) rows.next();
                      colName = (String)row.get("COLUMNNAME");
                      colAlias = (String)row.get("ALIASNAME");
                      colValue = (String)row.get("DEFAULT_VALUE");
                      colType = (String)row.get("FIELD_TYPE");
                      // Each column is routed by the type marker inside its name. A name
                      // containing none of the four markers sets no attributes at all.
                      if(colName.indexOf("UDF_LONG") >= 0)
                      {
                          // Default values are exposed only in "new" mode. Other modes get only
                          // the alias, and the page fills the stored value itself.
                          if("new".equals(mode))
                          {
                              req.setAttribute ( "long_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          allColumns.put(colName, row.get("FIELD_TYPE"));
                      }
                      else if(colName.indexOf("UDF_DATE") >= 0)
                      {
                          if("new".equals(mode))
                          {
                              req.setAttribute ( "date_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          allColumns.put(colName, row.get("FIELD_TYPE"));
                      }
                      else if(colName.indexOf("UDF_COST") >= 0)
                      {
                          // A blank cost default becomes "0", so a new order starts with a numeric
                          // cost rather than an empty one.
                          if(colValue == null || colValue.trim().equals("")){
                              colValue = "0";
                          }

                          if("new".equals(mode))
                          {
                              req.setAttribute ( "cost_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          // Cost fields go into cost_fields with their OPERATION instead of into
                          // all_fields. CONFIG_JSON must parse as a JSON object that has that key,
                          // or a JSONException ends the whole method.
                          String config_json = (String) row.get("CONFIG_JSON");
                          JSONObject config = new JSONObject(config_json);
                          costColumns.put(colName, config.get("OPERATION"));
                      }
                      else if(colName.indexOf("UDF_CHAR") >= 0)
                      {
                          if("new".equals(mode))
                          {
                              req.setAttribute ( "text_"+colName,colValue );
                          }
                          req.setAttribute(colName,colAlias);
                          allColumns.put(colName, row.get("FIELD_TYPE"));
                          // Only character fields can be pick lists, and their values are loaded
                          // per column, in VALUE_INDEX order.
                          if("Pick List".equals(colType)){
                              req.setAttribute("pick_"+colName,getPickListValue(colName));
                          }
                      }
                  }
                  req.setAttribute ("all_fields",allColumns);
                req.setAttribute ("cost_fields",costColumns);
              }
    }
    
     // This method is used to set the Approver List to the attribute
    public void setApprovers(HttpServletRequest req) throws Exception
    {

        HashMap map = getPOApproverDetails(null);

        // These strings become JavaScript array literals. For example, approvers 5 and 7, where
        // only 5 has a mail id, give APPROVERIDS "new Array('5','7')" and APPROVERMAILSTATUS "new
        // Array('1','0')".
        String approversId = "";
        String approversMail = "";
        String approversCost = "";
        String approversName = "";

        String loggedUserId = null;
        boolean ownerApprovalSt = canOwnerApprove();

        Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);

        if(loggedUser != null)
        {
        loggedUserId = loggedUser.toString();
        }

        if(map!= null && map.size() > 0)
        {
              Iterator itApp = map.keySet().iterator();

              while(itApp.hasNext())
                {
                      String id = (String) itApp.next();
                      POApprover pApp = (POApprover) map.get(id);
                      String maildId = pApp.mailId;
                      String costLimit = pApp.costLimit;

                      String name = pApp.name;
                      // Single quotes in names become &#39;, so a name cannot close the quoted
                      // literal it is placed in.
                      name = name.replaceAll("'","&#39;");

                    // Only a "1"/"0" flag is sent to the page, not the mail id itself.
                    String hasMail = "0";

                      if(maildId != null && maildId.length() > 0)

                      hasMail = "1";

                      // The skipped approver is matched by comparing the map key with the logged
                      // in user id as a string.
                      if((loggedUserId != null) && id.equals(loggedUserId) && !ownerApprovalSt){
                          // Owner may not approve, so the logged in user is left out of the list.
                      }
                      else
                      {
                            // An empty id string marks the first entry, which is written without a
                            // leading comma.
                            if(approversId.equals(""))
                          {
                      approversId = "'"+ id+"'";
                      approversMail = "'"+ hasMail+"'";
                      approversCost = "'"+ costLimit+"'";
                      name = name.replaceAll("'","&#39;");
                      approversName = "'"+ name+"'";
                    }
                    else
                    {
                      approversId = approversId +",'"+ id+"'";
                      approversMail = approversMail +",'"+ hasMail+"'";
                      approversCost = approversCost +",'"+ costLimit+"'";
                      String appName = pApp.name;
                      appName = appName.replaceAll("'","&#39;");
                      approversName = approversName +",'"+ appName+"'";
                    }
              }
            }

        // If every approver is left out, the attributes become "new Array()". That is still an
        // array, unlike the "null" sent when there are no approvers at all.
        req.setAttribute("APPROVERIDS","new Array("+approversId+")");
        req.setAttribute("APPROVERMAILSTATUS","new Array("+approversMail+")");
        req.setAttribute("APPROVERCOSTLIMIT","new Array("+approversCost+")");
        req.setAttribute("APPROVERNAME","new Array("+approversName+")");

        }
        else
        {
             req.setAttribute("APPROVERIDS","null");
            req.setAttribute("APPROVERMAILSTATUS","null");
            req.setAttribute("APPROVERCOSTLIMIT","null");
            req.setAttribute("APPROVERNAME","null");
        }

    }


    public void getApproverList(Long poID, HttpServletRequest req) throws Exception{
        // TreeMaps keyed by level number, so all three attributes iterate in ascending level
        // order. A repeated level number overwrites the earlier entry.
        TreeMap<Long,String> conditionMap = new TreeMap();
        TreeMap<Long,String> levelMap = new TreeMap();
        TreeMap appNameMap = new TreeMap();

        Long approverID = null;
        Long approvalLevelId = null;
        Long approvalLevel = null;
        String approverName = null;
        String levelName = null;
        JSONArray levelJSON = new JSONArray();
        
        try{
            {
            TreeMap allApproverIdTreeMap  = getAllApproversIDAndNameOfPurchaseOrder(poID);
            String url = "/purchase_orders/"+poID+"/"+"approval_levels";
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
            JSONObject searchRule = new JSONObject().put("field","deleted").put("condition","eq").put("value",false);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria",searchRule);
            // Only levels that are not deleted are requested. A null array leaves all three maps
            // empty, but the attributes are still set.
            levelJSON = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
            if(levelJSON != null)
            {

            	for(int i=0;i<levelJSON.length();i++)
            	{ 

                JSONObject approvalLevelobj = (JSONObject)levelJSON.getJSONObject(i); 
                approvalLevelId = approvalLevelobj.optLong("id");
                // optLong gives 0 when "level" is missing, so such levels all collapse onto key 0.
                approvalLevel = approvalLevelobj.optLong("level");
                levelName = approvalLevelobj.optString("name");
            	String configuredRule = approvalLevelobj.getJSONObject("rule").getString("value");
                

    			// Name and rule are recorded for every level, even one that ends up with no entry
    			// in appNameMap.
    			levelMap.put(approvalLevel,levelName);
    			conditionMap.put(approvalLevel,configuredRule);
                

                JSONObject approvalsObj = SDPAPIUtil.getJSONObjectForEntity("approval_level",approvalLevelId,EntityOperation.GET,null,navInfo,true,null);
                JSONArray approvals = approvalsObj.optJSONArray("approvals");

    			TreeMap<Long,String> appNameArr = new TreeMap();


                for(int j=0;j<approvals.length();j++)
                { 

                    JSONObject approvalobj = (JSONObject)approvals.getJSONObject(j);

                    // Deleted approvals are ignored.
                    if(!approvalobj.optBoolean("deleted"))
                    {


                    // When an on-behalf-of approver is present, it is shown in place of the
                    // original approver.
                    if(approvalobj.optJSONObject("obo_approver") != null)
                    {

                        approverID = approvalobj.getJSONObject("obo_approver").optLong("id");
                        approverName = approvalobj.getJSONObject("obo_approver").optString("name");
                    }
                    else
                    {
                        approverID = approvalobj.getJSONObject("approver").optLong("id");
                        approverName = approvalobj.getJSONObject("approver").optString("name");
                    }
                    // An approver is listed only if they are among the purchase order's approvers.
                    // A level gets an appNameMap entry only once such an approver is found.
                    if(allApproverIdTreeMap.containsKey(approverID))
                    { 
                    	appNameArr.put(approverID,approverName);
                    	appNameMap.put(approvalLevel,appNameArr);
                    }

                }
                }

            }
            }
        }
        }
        catch(Exception e)
        {
            // The trace is printed and the exception rethrown, so no attributes are set on
            // failure.
            e.printStackTrace();
            throw e;
        }
    req.setAttribute("appLevelName",levelMap);
    req.setAttribute("appCondition",conditionMap);
    req.setAttribute("poAppName",appNameMap);
    }

    public Long getLastNotifyDate(Long poId, Long approvalLevel) throws Exception
	{

		Long lastNotifyDate = null;
        DataObject poLevelDO = getPOLevelInfoDO(poId);

        // The level is matched by its number, and the "action_on" of that level row is returned.
        // The result is null if no row has that number.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,0);
        Row poLevelRow = poLevelDO.getRow("ApprovalLevel", criteria);
        
        if(poLevelRow != null){
        	lastNotifyDate = (Long)poLevelRow.get("action_on");
        }

		return lastNotifyDate;
	}
    
    
    public Long getApproverStatus(Long poID, Long approvalLevel, Long approverId) throws Exception
	{		
		// Same as the four-argument form with no on-behalf-of approver id.
		return getApproverStatus(poID, approvalLevel,  approverId, null);
	
	}
    
    public Long getApproverStatus(Long poID, Long approvalLevel, Long approverId, Long oboApproverId) throws Exception
	{
		
		Long approverStatusId = null;

		DataObject daOb = getPOApproverInfo(poID, approvalLevel);

		if(daOb.containsTable("ApprovalLevel"))
		{
            // Only the first ApprovalLevel row in the returned object is used.
            Row poLevelRow = daOb.getRow("ApprovalLevel");

			Long  levelInfoId = (Long)poLevelRow.get("id");

			Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"),levelInfoId,0);
			criteria = criteria.and(Column.getColumn("ApprovalDetails", "APPROVERID"),approverId,0);
            // All three ids must match. The result is null if the level or the approval row is
            // missing.
            criteria = criteria.and(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),oboApproverId,0);
			Row poApprovalRow = daOb.getRow("ApprovalDetails", criteria);

			if(poApprovalRow != null){
				approverStatusId = (Long)poApprovalRow.get("STATUSID");
			}
		}

		return approverStatusId;
	}


    
    public String getPurchaseOrderStatus(Long poId) throws Exception
	{

		String statusName = null;


		// Returns null when the order does not exist.
		DataObject dObj = getPODataObject(poId);
		if(dObj.containsTable("PurchaseOrder"))
		{
			Row row = dObj.getFirstRow("PurchaseOrder");
			Long statusId = (Long)row.get("STATUSID");
			statusName = getStatusName(statusId);
		}

		return statusName;
	}
    
    
    public HashMap getPORejectedApproverDetails(Long poId) throws Exception
	{
		HashMap hm = null;
        SelectQueryImpl slQuery =  new SelectQueryImpl(new Table("ApprovalDetails"));

        String[] levelInfoId = new String[] {"LevelID"};
		String[] levelID = new String[] {"id"};
		String[] level = new String[] {"approval_level_id"};

        Join join = new Join("ApprovalDetails","Purchase_ApprovalLevel",level,levelInfoId,1);
		slQuery.addJoin(join);

		Join levelInfo = new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelID,1);
		slQuery.addJoin(levelInfo);

		Criteria c = new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"),poId,0);
		// Both the level and the individual approval must be Denied.
		c = c.and(Column.getColumn("ApprovalLevel","status_id"),getNewPOApprovalStatusID("Denied"),0);
		c = c.and(Column.getColumn("ApprovalDetails","STATUSID"),getNewPOApprovalStatusID("Denied"),0);
		slQuery.setCriteria(c);

		slQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

		DataObject dObj =  DataAccessUtil.getInstance().get(slQuery);


		if(dObj.containsTable("ApprovalDetails"))
		{
			hm = new HashMap();
			// Only one denied approval is reported. With no sort column, which one is first is not
			// fixed when several match.
			Row row = dObj.getFirstRow("ApprovalDetails");
			hm.put("ApproverName",ServiceDeskUtil.getInstance().getUserName((Long)row.get("APPROVERID")));
			hm.put("RajectedDate",(Long)row.get("ACTION_DATE"));
			hm.put("RejectedDescription",(String)row.get("COMMENTS"));

		}

		return hm;

	}
    
    public HashMap getPOLevelApprovedApproverDetails(Long poId, Long approvalLevel, Long mailRecepientId) throws Exception
	{
		HashMap hm = null;

		JSONArray approvalArray = getApproversDetails(poId,approvalLevel);
		
		// The loop does not stop at a match, so the last matching entry in the array wins.
		for(int i=0;i<approvalArray.length();i++){
			
			JSONObject approvalObj = (JSONObject)approvalArray.optJSONObject(i);

                        Long approvalStatus = approvalObj.optJSONObject("status").optLong("id");
			Long approver = approvalObj.optJSONObject("approver").optLong("id");
			
			// Both approved and denied actions count. A null mailRecepientId always yields null.
			if( (approvalStatus.equals(MultiLevelApprovalUtil.approved) || approvalStatus.equals(MultiLevelApprovalUtil.denied)) && mailRecepientId!=null && mailRecepientId.equals(approver)){
				hm = new HashMap();
                                hm.put("ApproverName",ServiceDeskUtil.getInstance().getUserName(approver));
				hm.put("ApprovedDate",approvalObj.optLong("action_taken_on"));
				hm.put("ApprovedDescription",approvalObj.optLong("comments"));
			}			
		}
		return hm;	
	}
    
    
    /**
     * This function will return the treemap contaning all the approvers id and name for purchase order attachment
     * @param purchaseOrderId
     * @return allApproverTreeMap
     */
    public TreeMap getAllApproversIDAndNameOfPurchaseOrder(Long purchaseOrderId) throws Exception
    {
        // A TreeMap keeps approvers sorted by user id.
        TreeMap<Long,String> allApproverTreeMap = new TreeMap();
        ArrayList allApproverIdArrayList = AttachmentUtil.getInstance().getAllApproversIDArrayListOfPurchaseOrder(purchaseOrderId);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));

        // Only users whose ids AttachmentUtil returns for this order are read. Ids with no AaaUser
        // row are simply absent from the result.
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), allApproverIdArrayList.toArray(), 8);

        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

        DataObject poApproverDO = DataAccessUtil.getInstance().get(sql);
        if (poApproverDO.containsTable("AaaUser")) {
            Iterator approverItr = poApproverDO.getRows("AaaUser");
            Row approverRow;
            while (approverItr.hasNext()) {
                approverRow = (Row) approverItr.next();
                allApproverTreeMap.put((Long) approverRow.get("USER_ID"),(String)approverRow.get("FIRST_NAME"));
            }
        }
        return allApproverTreeMap;
    }
    
    public DataObject getPurchaseOrderDetails(Long poId) throws Exception{

        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);

        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
        sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        // PurchaseOrderItem is one-to-many, so the returned object can hold several item rows and
        // component rows for one order.
        sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));

        String[] statusId = new String[]{"STATUSID"};
		Join status = new Join("PurchaseOrder","POStatus",statusId,statusId, 1);
		sql.addJoin(status);


        String[] ownerId = new String[]{"OWNERID"};
        String[] userId = new String[]{"USER_ID"};
        Join owner = new Join("PurchaseOrder","AaaUser",ownerId,userId, 1);
		sql.addJoin(owner);

        String[] vendorId = new String[]{"VENDORID"};
        String[] orgId = new String[]{"ORG_ID"};
        Join vendor = new Join("PurchaseOrder","SDOrganization",vendorId,orgId, 1);
		sql.addJoin(vendor);

        String[] purchaseOrderId = new String[]{"PURCHASEORDERID"};
        Join poext = new Join("PurchaseOrder","PurchaseOrderItem",purchaseOrderId,purchaseOrderId, 1);
		sql.addJoin(poext);

        Join addfield = new Join("PurchaseOrder","PurchaseOrder_Fields",purchaseOrderId,purchaseOrderId, 1);
		sql.addJoin(addfield);

        String[] componentId = new String[]{"COMPONENTID"};
        Join product = new Join("PurchaseOrderItem","ComponentDefinition",componentId,componentId, 1);
		sql.addJoin(product);

       return DataAccessUtil.getInstance().get(sql);

    }
    
    // gives you the notification details for PO status
    public DataObject getPONotificationDetails(Long poStatusID) throws Exception
    {
        // Returns the notification rows configured for this purchase order status.
        return DataAccessUtil.getInstance().get("POStatusNotification", new Criteria(Column.getColumn("POStatusNotification",
                                                                               "STATUSID"), poStatusID,
                                                                               0));
    }

    // gives you the notification details for PR status
    public DataObject getPRNotificationDetails(Long poStatusID) throws Exception
    {
        return DataAccessUtil.getInstance().get("PRStatusNotification", new Criteria(Column.getColumn("PRStatusNotification",
                                                                                "STATUSID"), poStatusID,
                                                                                0));
    }


    private void addPOVendorCurrencyDetails(DataObject poDO, Row porow, HttpServletRequest request,PurchaseOrderForm form) throws Exception {
        Row poRow = new Row("POVendorCurrency");
        poRow.set("PURCHASEORDERID", porow.get("PURCHASEORDERID"));
        // The currency id is stored exactly as the request parameter string.
        poRow.set("CURRENCYID", request.getParameter("poCurrencyId"));
        if(request.getParameter("exchangeRate")!=null) {
            // A present but non-numeric exchangeRate throws NumberFormatException before the row
            // is added.
            poRow.set("EXCHANGERATE", new Double(request.getParameter("exchangeRate")));
        }
        // Each optional amount is stored only when non-empty, rounded by getDouble2Dec. Blank
        // amounts leave the column unset.
        if(form.getTaxratevalue() != null && !form.getTaxratevalue().equals("")) {
            poRow.set("SALESTAX", ServiceDeskUtil.getDouble2Dec(new Double(form.getTaxratevalue())));
        }
        if(form.getPriceadjustment()!=null && !form.getPriceadjustment().equals("")) {
            poRow.set("PRICEADJUST", ServiceDeskUtil.getDouble2Dec(new Double(form.getPriceadjustment())));
        }
        if(form.getShippingcost()!=null && !form.getShippingcost().equals("")) {
            poRow.set("SHIPPINGPRICE", ServiceDeskUtil.getDouble2Dec(new Double(form.getShippingcost())));
        }
        if(form.getSalestax()!=null && !form.getSalestax().equals("")) {
            poRow.set("ADDITIONALTAX", ServiceDeskUtil.getDouble2Dec(new Double(form.getSalestax())));
        }
        if(form.getDiscountvalue() != null && !form.getDiscountvalue().equals("")) {
            poRow.set("DISCOUNT", ServiceDeskUtil.getDouble2Dec(new Double(form.getDiscountvalue())));
        }
        // Unlike the amounts above, the total is always set, so the form must carry a parseable
        // total.
        poRow.set("TOTALPRICE", ServiceDeskUtil.getDouble2Dec(new Double(form.getTotalvalue())));
		//cost fields
            Class c = form.getClass();
            Class[] param_types = null;
            Object[] param_values = null;
            // The form's getCost1 to getCost4 getters are read by reflection into UDF_COST1 to
            // UDF_COST4. A missing getter throws NoSuchMethodException.
            for(int i=1; i<=4 ; i++) {
                String text = (String)c.getDeclaredMethod("getCost"+i,param_types).invoke(form,param_values);
                if(text!=null && !text.trim().equals("")) {
                    poRow.set("UDF_COST"+i, new Double(text));
                }
            }
        // The row is added only after every field is set, so any exception above leaves poDO
        // unchanged.
        poDO.addRow(poRow);
    }

    private DataObject getPOVendorCurrencyDetails(Long poId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(new Table("POVendorCurrency"));
        sql.addSelectColumn(new Column("POVendorCurrency", "*"));
        // Selects every column of the currency row for this order.
        Criteria cri = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

}
