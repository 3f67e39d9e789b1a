package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the Zia approval and reopen notification lists, including paging data, for the API layer.
 */
public class AIUtil{

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

/**
 * Returns {"id_list": [...]} holding the reopen-prediction IDs the user may see, served from the
 * cache when present.
 */
public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception
    {
        Logger.getLogger(AIUtil.class.getName()).log(Level.INFO,"inside getzia_global_reopen");
        JSONObject  returnJSON = new JSONObject();
        // When the action is disabled, an empty list is returned and nothing is cached.
        if(!AIModuleDAO.getInstance().isZiaActionEnabled("request","reopenprediction")){
            return returnJSON.put("id_list", new JSONArray());
        }
        
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        // The cached value is per user. The same table list is passed on read and on add.
        returnJSON = (JSONObject) CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS",userId,tableNames,false);
        if(returnJSON == null) {
            try{
                returnJSON = new JSONObject();
                JSONArray permittedIDs = new JSONArray();
                // A user without the Requests module or without both roles gets an empty id_list,
                // and that empty result is cached too.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)
                && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
                Join join = new Join("ZIA_ReopenPrediction", "WorkOrder",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "ID"));
                query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"));
                query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                // Request scoping may already have set a criteria, so the VERIFIEDBY condition is
                // ANDed onto it. Replacing it would drop the user's scoping.
                Criteria existingCriteria = query.getCriteria();
                // Add VERIFIEDBY criteria
                Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(ziaCriteria) : ziaCriteria;
                query.setCriteria(existingCriteria);
                logger.log(Level.FINE,"final query::{0}",RelationalAPI.getInstance().getSelectSQL(query));

                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                logger.log(Level.FINE,"dob::{0}",dataObject);
                // Only prediction IDs are collected; the WorkOrder columns are there for the join
                // and the request scoping.
                Iterator itr = dataObject.getRows("ZIA_ReopenPrediction");
                
                    while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    permittedIDs.put(row.get("ID"));
                    logger.log(Level.FINE,"row::{0}",row);
                    }
                }
                returnJSON.put("id_list", permittedIDs);
            CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS",userId,returnJSON,tableNames);
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception in getZia_Global_Reopen_Notifications",e);
                // The exception is rethrown after logging, so nothing is cached for a failed
                // lookup.
                throw e;
            }
        }
        logger.log(Level.FINE,"return obj::{0}",returnJSON);
        return returnJSON;
    }
    
      /**
       * Builds one page of approval-prediction notifications for the current user. start_index is
       * 1-based and defaults to 1; row_count defaults to 10. Only IDs already permitted by
       * getZia_Global_Approval_Notifications can appear in the response.
       */
      public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest) throws Exception{
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo != null){
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 10;
        JSONObject ziaJSON = getZia_Global_Approval_Notifications(userId);
        JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if(totalPrediction > 0){
            ArrayList<Long> totalZiaIds = new ArrayList<>();
            ArrayList<Long> queryZiaIds = new ArrayList<>();
            for(int i=0;i<ziaList.length();i++){
            totalZiaIds.add(ziaList.getLong(i));
            }
            SelectQuery sql = ZIAModuleMapper.getInstance().getAllPredictionDetailsQuery("approvalprediction",new String[]{"ID","ZID","ACTION_DATE", "APPROVALID", "MAILCONTENT", "PREDICTION"});
            Join join = new Join("ZIA_ApprovalPrediction", "ApprovalDetails", new String[] { "APPROVALID" },
					new String[] { "APPROVALID" }, 1);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
            if(!listinfo.isEmpty()){
                if(listinfo.has("search_criteria")){
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    String module = "";
                    long entity = 0L;
                    for(int i=0;i<searchCriteriaArr.length();i++){
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if(field.equals("module")){
                            module = searchCriteria.getString("value");
                        }
                        if(field.equals("entity")){
                            entity = searchCriteria.getLong("value");
                        }
                    }
                    // Only IDs that are both mapped to the entity and in the user's permitted list
                    // are kept, and the total shrinks to that count. If the module or entity field
                    // is absent, its default of "" or 0 is used.
                    Object[] zidsForEntity = ZIAModuleMapper.getInstance().getZapIdsForEntity(module, entity);
                    for (Object zid : zidsForEntity) {
                        if(totalZiaIds.contains(zid)){
                            queryZiaIds.add((Long)zid);
                        }
                    }
                    totalPrediction = queryZiaIds.size();
                }
                if(listinfo.has("start_index")){
                    startindex = listinfo.getInt("start_index");
                }
                if(listinfo.has("row_count")){
                    rowcount = listinfo.getInt("row_count");
                }
                // The rows are sorted, but the response order is still fixed by queryZiaIds.
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                if(listinfo.has("search_criteria")){
                    // start_index is 1-based, so for start 11, row_count 10 and 15 IDs, endIndex =
                    // min(20, 15) = 15 and subList(10, 15) yields 5 IDs. A start_index below 1, or
                    // more than one past the list end, makes subList throw
                    // IndexOutOfBoundsException.
                    int endIndex = Math.min(startindex + rowcount - 1, queryZiaIds.size()); // To prevent IndexOutOfBounds
                    queryZiaIds = (ArrayList<Long>) queryZiaIds.subList(startindex - 1, endIndex).stream().filter(Objects::nonNull).collect(Collectors.toList());
                }
                else{
                    int endIndex = Math.min(startindex + rowcount - 1, totalZiaIds.size()); // To prevent IndexOutOfBounds
                    queryZiaIds.addAll(totalZiaIds.subList(startindex - 1, endIndex));
                }
                Criteria existingCriteria = sql.getCriteria();
                Criteria idsCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), queryZiaIds.toArray(), 8);
				existingCriteria = (existingCriteria != null) ? existingCriteria.and(idsCri) : idsCri;
				sql.setCriteria(existingCriteria);
                logger.log(Level.INFO,"rowcount after::{0}",rowcount);
            }
            logger.log(Level.FINE,"sql::{0}",RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HashMap<Long, JSONObject> indexMap = new HashMap<>();
            for(String module : getModuleRoleMap().keySet()){

                HashMap<Long, ArrayList<Long>> entityIdVsPredictionID = new HashMap<>();
                Iterator<Row> moduleDOIter = ziaNotificationDO.getRows(ZIAModuleMapper.getInstance().getModuleMapperTable(module));
                while (moduleDOIter.hasNext()) {
                    Row mapperRow = moduleDOIter.next();
                    long entityId = (long) mapperRow.getLong("ENTITY_ID");
                    long zid = (long) mapperRow.getLong("ZID");
                    Row predictionRow = ziaNotificationDO.getRow("ZIA_ApprovalPrediction", new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ZID"), zid, 0));
                    long predictionId = (long) predictionRow.getLong("ID");
                    Long approvalId =  (Long)predictionRow.get("APPROVALID");
                    String mailId = (String)ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId , 0)).get("EMAIL");
                    // Prediction IDs are grouped per entity so that subjects for a whole module
                    // come from one query. The map is also needed because one entity can carry
                    // several predictions.
                    entityIdVsPredictionID.computeIfAbsent(entityId, k -> new ArrayList<>()).add(predictionId);
                    
                    JSONObject propsJSON = new JSONObject();
                    propsJSON.put("id", predictionId);
                    propsJSON.put("module",module);
                    propsJSON.put("entity_id",entityId);
                    propsJSON.put("acted_on",getTimeToDisplay((Long)predictionRow.get("ACTION_DATE")));
                    propsJSON.put("mail_id", mailId);
                    propsJSON.put("mail_content",predictionRow.get("MAILCONTENT").toString());
                    propsJSON.put("predicted_action", predictionRow.get("PREDICTION"));
                    indexMap.put(predictionId, propsJSON);
                }

                // A module with no rows is skipped before its IN criteria is built from an empty
                // key set.
                if (entityIdVsPredictionID.isEmpty()) {
                    logger.log(Level.INFO, "No Rows found for the Module : {0}", module);
                    continue;
                }
                String table = "";
                String pkColumn = "";
                String subjectColumn = "";
                String url = "";
                List<String> selectedColumns = new ArrayList<>();
                if (module.equals("request")) {
                    table = "WorkOrder";
                    pkColumn = "WORKORDERID";
                    subjectColumn = "TITLE";
                    url = "/WorkOrder.do?woMode=viewWO&woID=${entityID}";
                } else if (module.equals("change")) {
                    table = "ChangeDetails";
                    pkColumn = "CHANGEID";
                    subjectColumn = "TITLE";
                    url = "/ui/changes?entity_id=${entityID}&mode=detail";
                } else if (module.equals("release")) {
                    table = "ReleaseDetails";
                    pkColumn = "RELEASEID";
                    subjectColumn = "TITLE";
                    url = "/ui/releases?entity_id=${entityID}&mode=detail";
                } else if (module.equals("purchase_request")) {
                    table = "PurchaseRequest";
                    pkColumn = "REQUESTID";
                    subjectColumn = "SUBJECT";
                    url = "/PurchaseRequest.do?task=viewPR&requestId=${entityID}&sectionLoad=false";
                } else if (module.equals("purchase_order")) {
                    table = "PurchaseOrder";
                    pkColumn = "PURCHASEORDERID";
                    subjectColumn = "PONAME";
                    url = "/PurchaseOrder.do?module=view&poID=${entityID}";
                    // Purchase orders show POCUSTOMID instead of the numeric ID, both in the URL
                    // and in entity_id.
                    selectedColumns.add("POCUSTOMID");
                }
                selectedColumns.add(subjectColumn);
                Criteria modCriteria = new Criteria(Column.getColumn(table, pkColumn), entityIdVsPredictionID.keySet().toArray(), 8);
                DataObject modSubjectDO = DBUtilities.getInstance().getSelectedDO(table, modCriteria, selectedColumns);

                for (long entityId : entityIdVsPredictionID.keySet()) {
                    Row row = modSubjectDO.getRow(table, new Criteria(Column.getColumn(table, pkColumn), entityId, 0));
                    String entityIdValue;
                    if(module.equals("purchase_order")){
                        entityIdValue = row.get("POCUSTOMID").toString();
                    }else{
                        entityIdValue = String.valueOf(entityId);
                    }
                    String subjectValue = row.get(subjectColumn).toString();
                    // For a change with entity 42, this gives
                    // "/ui/changes?entity_id=42&mode=detail".
                    String urlValue = url.replace("${entityID}", entityIdValue);

                    for (long predictionId : entityIdVsPredictionID.get(entityId)) {
                        JSONObject propsJSON = indexMap.get(predictionId);
                        if (propsJSON != null) {
                            propsJSON.put("subject", subjectValue);
                            propsJSON.put("helpdesk_Url", urlValue);
                            // This replaces the numeric entity_id set while reading the mapper row
                            // with the display string.
                            propsJSON.put("entity_id", entityIdValue);
                        }
                    }
                }      
                   
            }
            // The output follows the order and content of queryZiaIds, not the row order of the
            // query. If list info is empty, queryZiaIds stays empty and no notifications are
            // returned. Each returned item advances startindex, which drives has_more_rows.
            for(long predictionID : queryZiaIds){
                JSONObject propsJSON = indexMap.get(predictionID);
                if (propsJSON != null) {
                    arr.put(propsJSON);
                    startindex++;
                }
                else{
                    logger.log(Level.SEVERE, "ZID not found in indexMap for PredictionID : {0}", predictionID);
                }
            }
            // An empty result forces the total to 0 and ends paging, even if the permitted ID list
            // was not empty.
            if(ziaNotificationDO.isEmpty()){
                totalPrediction = 0;
                hasMoreRows = false;
            }
            
        }
        // By now startindex is one past the last item returned. For example, start 1 with 10 items
        // returned against 15 total gives 11, and 10 < 15 keeps has_more_rows true. Start 11 with
        // 5 items gives 16, and 15 >= 15 ends paging.
        if( (startindex-1) >= totalPrediction)
        {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if(listinfo.has("get_total_count")){
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("no_of_objects", arr.length());
        returnJSON.put("has_more_rows", hasMoreRows);
        logger.log(Level.FINE,"return json approval::{0}",returnJSON);
        return returnJSON;
    }


      /**
       * Builds one page of reopen-prediction notifications. start_index defaults to 1 and
       * row_count defaults to 5.
       */
      public static JSONObject getZiaReopenNotifications(APIRequest apiRequest) throws Exception{
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo != null){
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 5;
        JSONObject ziaJSON = getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if(totalPrediction > 0){
         Long[] ziaid = new Long[totalPrediction];
         for(int i=0;i<ziaList.length();i++){
            // The cast needs every ID to be a Long, as collected by
            // getZia_Global_Reopen_Notifications.
            ziaid[i] = (Long) ziaList.get(i);
         }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            Join join = new Join("ZIA_ReopenPrediction", "WorkOrder",
                new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(join);
            if(listinfo.length() > 0){
                if(listinfo.has("search_criteria")){
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    long entity = 0L;
                    for(int i=0;i<searchCriteriaArr.length();i++){
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if(field.equals("entity")){
                            entity=searchCriteria.getLong("value");
                        }
                    }
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"),ziaid,8);
                    // Without an entity field in the search criteria, entity stays 0 and is still
                    // matched against WORKORDERID.
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"),entity,0));
                    sql.setCriteria(crit);
                    }
                else{
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"),ziaid,8);
                    sql.setCriteria(crit);
                    }
                if(listinfo.has("start_index")){
                    startindex = listinfo.getInt("start_index");
                }
                if(listinfo.has("row_count")){
                    rowcount = listinfo.getInt("row_count");
                }
                
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ReopenPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                if(listinfo.has("search_criteria")){
                    // The filtered total is counted with the same criteria before the range is
                    // set, so it covers all matching rows, not one page. It stays at the full ID
                    // count when nothing matches.
                    DataObject totalDO = getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ReopenPrediction");
                    }
                }
                // The range is applied only for a positive start_index; otherwise every matching
                // row is fetched.
                if(startindex > 0){
                Range notifLimit = new Range(new Integer(startindex), rowcount);
                sql.setRange(notifLimit);
                }
                logger.log(Level.FINE,"rowcount after::{0}",rowcount);
            }
            logger.log(Level.FINE,"sql::{0}",RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject="";
            String mailId="";
            String url = "";
            Iterator itr = ziaNotificationDO.getRows("ZIA_ReopenPrediction");
            while(itr.hasNext()){
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row)itr.next();
                Long ziaId = (Long)ziaRow.get("ID");
                Long entity = (Long)ziaRow.get("WORKORDERID");
                Long actionDate = (Long)ziaRow.get("ACTION_DATE");
                Long sender = (Long)ziaRow.get("SENDERID");
                // Each row triggers its own e-mail lookup for the sender.
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
                String timeToDisplay = getTimeToDisplay(actionDate);
                Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),entity,0);
                Row woRow = ziaNotificationDO.getRow("WorkOrder",reqCri);
                subject=woRow.getString("TITLE");
                url = "/WorkOrder.do?woMode=viewWO&woID="+entity;
               
                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id",entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on",timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content",ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);
                arr.put(propsJSON);
                // Counting returned rows here lets the closing has_more_rows check compare the
                // last position against the total.
                startindex++;
                logger.log(Level.FINE,"startindex after::{0}",startindex);
            }
            // An empty result forces the total to 0 and ends paging.
            if(ziaNotificationDO.isEmpty()){
                hasMoreRows = false;
                totalPrediction = 0;
            }
        }
        // With start 1, 5 rows returned and 12 total, startindex is 6, and 5 < 12 keeps
        // has_more_rows true.
        if( (startindex-1) >= totalPrediction)
        {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if(listinfo.has("get_total_count")){
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE,"return json in reopen::{0}",returnJSON);
        return returnJSON;
    }
}
