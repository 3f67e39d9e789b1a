/*
 * Manages checklists attached to requests (workorders): it copies template checklists and their
 * items into per-request module checklists, with history rows for each copy, and works out the
 * order numbers those copies get. It also counts pending and completed checklists, moves verified
 * checklists from child workorders to a parent, fills picklist allowed values, handles item add
 * and edit payloads, and decides whether a request can close once its checklists are done. Reads
 * go through DataAccessUtil into DataObjects, which are changed in memory and then written back
 * with ResourcesUtil add or update calls. Status ids come from the cached
 * ChecklistStatusDefinition map, which the static methods reach through the shared getInstance
 * object.
 */
package com.calvodex.sdpod.v3api.utils;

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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestFlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistUtil {

  private static Logger logger = Logger.getLogger(ChecklistUtil.class.getName());

  /**
   * Shared instance used by the static methods to reach the instance-level status lookups further
   * down.
   */
  private static ChecklistUtil checklistUtil = null;

  /**
   * Builds the instance on the first call and returns that same object on every later call.
   */
  public static ChecklistUtil getInstance(){
    if(checklistUtil == null){
      checklistUtil = new ChecklistUtil();
    }
    return checklistUtil;
  }

  public static boolean copyChecklistGroupDetails(Long workorderid, Long templateid, Long loggedUserID, boolean isConvertRequest) throws DataAccessException, Exception {
    return  copyChecklists(workorderid, templateid, loggedUserID, isConvertRequest, null);
  }

  /**
   * Same as the four-argument form, but the caller chooses which template checklist ids are copied
   * onto the workorder.
   */
  public static boolean copyChecklistGroupDetails(Long workorderid, Long templateid, Long loggedUserID, boolean isConvertRequest, ArrayList<Long> checklistIds) throws DataAccessException, Exception {
    return  copyChecklists(workorderid, templateid, loggedUserID, isConvertRequest, checklistIds);
  }

  /**
   * Copies each listed template checklist onto the workorder as a new ModuleChecklist row,
   * together with its WorkOrderToChecklist link, an ADD_checklist history entry and one
   * ModuleChecklistItem row per template item. Each checklist is written by its own add call, so a
   * failure part way through leaves the earlier copies stored. Any exception is logged and
   * reported to the caller as false instead of being rethrown.
   */
  public static boolean copyChecklists(Long workorderid, Long templateid, Long loggedUserID, boolean isConvertRequest, ArrayList<Long> checklistIds) throws DataAccessException, Exception {
    try
    {
      // Every copied checklist starts in the not-verified status, whatever status the template
      // had.
      Long notVerifiedStatusId = getInstance().getNotVerifiedStatusId();

      // A new request numbers its copies from 1. A converted request goes through
      // getOrderforConvertRequest, which may also delete the not-verified checklists when a
      // template is supplied.
      Long order = 1l;
      if(isConvertRequest)
      {
        ArrayList<Long> idList = new ArrayList<>();
        idList.add(workorderid);
        DataObject assoDobj = getWorkOrderChecklistsDo(idList, null);
        // Example: a converted request keeps 3 checklists and no template is given, so the helper
        // returns 3 and the copies are numbered 4, 5 and so on.
        order = getOrderforConvertRequest(assoDobj,workorderid, templateid != null) + 1l;
      }

      //Getting checklist and Udf details
      Criteria crit1 = null;
      SelectQuery sql = new SelectQueryImpl(Table.getTable("Checklist"));
      // Adding all checklist ids
      crit1 = new Criteria(Column.getColumn("Checklist", "CHECKLISTID"), checklistIds.toArray(), 8);
      sql.addSelectColumn(Column.getColumn("Checklist", "*"));
      sql.addSelectColumn(Column.getColumn("ChecklistItem", "*"));

      Join join2 = new Join("Checklist", "ChecklistItem", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1);
      sql.addJoin(join2);

      Join join3 = new Join("ChecklistItem", "ItemDetails", new String[]{"ITEMDETAILSID"}, new String[]{"ITEMDETAILSID"}, 1);
      sql.addJoin(join3);

      sql.addSelectColumn(Column.getColumn("ItemDetails", "ITEMDETAILSID"));
      sql.addSelectColumn(Column.getColumn("ItemDetails", "FIELD_TYPE"));
      sql.setCriteria(crit1);
      // The loop below reads this result for every checklist id instead of querying again.
      DataObject assoDobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);

      //Insertion details
      for(Long checklistid:checklistIds){

        // Each checklist gets a fresh DataObject, so its rows are persisted together in the add
        // call at the end of the iteration.
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        // Getting single checklist info
        Criteria crit3 = new Criteria(new Column("Checklist","CHECKLISTID"), checklistid, 0);
        // Picks this checklist's template row out of the batch result; its title is copied into
        // the new checklist and into the history diff.
        Row r2 = assoDobj.getRow("Checklist", crit3);
        String title = (String)r2.get("TITLE");
        String description = (String)r2.get("DESCRIPTION");

        Row checklistRow = new Row("ModuleChecklist");
        checklistRow.set("TITLE", title);
        checklistRow.set("DESCRIPTION", description);
        checklistRow.set("STATUSID", notVerifiedStatusId);
        // Post-increment: this checklist takes the current order value and the next checklist gets
        // one more.
        checklistRow.set("CHECKLISTORDER", order++);
        checklistRow.set("MODULEID", SDModuleUtil.getEntityID("request"));
        dobj.addRow(checklistRow);

        Row workorder_checklistRow = new Row("WorkOrderToChecklist");
        workorder_checklistRow.set("WORKORDERID", workorderid);
        dobj.addRow(workorder_checklistRow);
        // The ModuleChecklist row's CHECKLISTID is never set in this code; whatever value the row
        // holds is copied onto the link row, so the link and the new checklist share one id.
        dobj.set("WorkOrderToChecklist","CHECKLISTID",checklistRow.get("CHECKLISTID"));
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", workorderid);
        // Falls back to the system user when no logged-in user id is passed.
        historyRow.set("OPERATIONOWNERID", (loggedUserID != null)? loggedUserID:ServiceDeskUtil.getInstance().getSystemUser());
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        historyRow.set("OPERATION", "ADD_checklist");
        dobj.addRow(historyRow);

        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        // The diff row takes the history row's HISTORYID in the same way, so the diff stays tied
        // to this history entry.
        woHistoryDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
        woHistoryDiffRow.set("COLUMNNAME", "Checklist");
        woHistoryDiffRow.set("CURRENT_VALUE", title);
        dobj.addRow(woHistoryDiffRow);
        dobj.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));

        //Getting checklistitem
        Criteria crit4 = new Criteria(new Column("ChecklistItem","CHECKLISTID"), checklistid, 0);
        // Only the items of the current checklist, taken from the batch result.
        Iterator it2 = assoDobj.getRows("ChecklistItem", crit4);
        while(it2.hasNext()){
          Row r3 = (Row)it2.next();
          Long udfid = (Long)r3.get("ITEMDETAILSID");
          Long checklist_itemorder = (Long)r3.get("CHECKLISTITEMORDER");
          Row associationRow = new Row("ModuleChecklistItem");
          associationRow.set("ITEMDETAILSID", udfid);
          associationRow.set("CHECKLISTITEMORDER", checklist_itemorder);
          // The item rows get their module id from WorkFlowRuleUtil, while the checklist row above
          // got its id from SDModuleUtil.
          associationRow.set("MODULEID", WorkFlowRuleUtil.getModuleId("request"));
          Row itemDetailsRow = assoDobj.getRow("ItemDetails",new Criteria(Column.getColumn("ItemDetails","ITEMDETAILSID"),udfid,0));
          String field_type = itemDetailsRow.getString("FIELD_TYPE");
          // Boolean items get an initial value of "false". Items of any other field type are
          // stored with no CL_VALUE.
          if("Boolean".equalsIgnoreCase(field_type))
          {
            associationRow.set("CL_VALUE", "false");
          }
          dobj.addRow(associationRow);
        }
        // Applies the new checklist's id to the ModuleChecklistItem rows in this DataObject, so
        // every copied item belongs to the checklist created above.
        dobj.set("ModuleChecklistItem","CHECKLISTID",checklistRow.get("CHECKLISTID"));
        ResourcesUtil.getInstance().add(dobj);
      }
      return true;
    }
    catch (Exception e){
      logger.log(Level.SEVERE,"Exception in copying checklists to Workorder: " + workorderid + "."+e.getMessage(),e);
      return false;
    }
  }

  /**
   * Returns the number of checklists treated as already on the workorder; callers add 1 to get the
   * next order. A null result or one with no links gives 0. When isTemplateChanged is true, the
   * not-verified checklists are deleted through the bulk-delete API first and the count excludes
   * them.
   */
  public static Long getOrderforConvertRequest(DataObject assoDobj,Long workorderid, boolean isTemplateChanged) throws DataAccessException, Exception
  {
    // No checklist associated and check template changed or not
    if(assoDobj == null || assoDobj.size("WorkOrderToChecklist") <= 0)
    {
      return new Long(0l);
    }

    if(isTemplateChanged)
    {
      // Remove all checklists of not verified
      Long notVerifiedStatusId = getInstance().getNotVerifiedStatusId();
      Criteria crit = new Criteria(
          new Column("ModuleChecklist","STATUSID"),
          notVerifiedStatusId,
          0
      );
      DataObject clDo = assoDobj.getDataObject("ModuleChecklist", crit);
      // The deletion path runs only if some checklist has the not-verified status; otherwise the
      // plain link count below is returned.
      if(clDo != null && clDo.containsTable("ModuleChecklist")){

        //deleting all not verified checklists
        Iterator it1 = clDo.getRows("ModuleChecklist");
        // The array is sized to the filtered rows, so each not-verified checklist id fills exactly
        // one slot.
        Long[] clIds = new Long[clDo.size("ModuleChecklist")];

        int i = 0;
        while (it1.hasNext()) {
          Row clRow = (Row) it1.next();
          Long clid = (Long) clRow.get("CHECKLISTID");
          clIds[i++] = clid;
        }
        APIRequest req = SDPAPIUtil.invokeBulkDelete("checklist",clIds,"/requests/"+workorderid+"/checklists",ServiceDeskUtil.getInstance().getUserId(),false,false,false,null,true);
        if(SDPAPIUtil.isAPICallSuccessfull(req))
        {
          // Example: 5 ModuleChecklist rows, 2 of them not verified and deleted, gives 3. If the
          // delete call does not succeed, the method falls through to the full link count.
          return new Long(assoDobj.size("ModuleChecklist"))-clIds.length;
        }
      }
    }
    return new Long(assoDobj.size("WorkOrderToChecklist"));
  }

  /**
   * Fetches the WorkOrderToChecklist links of the given workorders, each with its ModuleChecklist
   * id and status. Any extra ModuleChecklist columns the caller needs are added to the select.
   */
  public static DataObject getWorkOrderChecklistsDo(ArrayList<Long> workorderids, ArrayList<Column> columnsList) throws DataAccessException, Exception {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrderToChecklist"));
    sql.addSelectColumn(Column.getColumn("WorkOrderToChecklist", "*"));
    Join join1 = new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1);
    sql.addJoin(join1);

    sql.addSelectColumn(Column.getColumn("ModuleChecklist", "CHECKLISTID"));
    sql.addSelectColumn(Column.getColumn("ModuleChecklist", "STATUSID"));

    // Extra columns are added only when a non-empty list is passed; null and an empty list behave
    // the same.
    if(columnsList != null && columnsList.size() > 0)
    {
      for (Column colToAdd : columnsList)
      {
        sql.addSelectColumn(colToAdd);
      }
    }
    sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), workorderids.toArray(), 8));

    DataObject assoDobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
    return assoDobj;
  }


  /**
   * Builds a map from each requested workorder id to a JSON object with "all", "pending" and
   * "completed" counts. Completed means any status other than not verified. A workorder with no
   * checklists gets zeros. If the query returns no link or checklist rows at all, the map stays
   * empty.
   */
  public static HashMap getChecklistsForRequest(ArrayList<Long> workorderids) throws DataAccessException, Exception
  {
    Long notVerifiedStatusId = getInstance().getNotVerifiedStatusId();

    DataObject clDO = getWorkOrderChecklistsDo(workorderids, null);

    HashMap<Long, JSONObject> requestIdHash = new HashMap<>();

    if(clDO !=null && clDO.containsTable("WorkOrderToChecklist") && clDO.containsTable("ModuleChecklist")) {

      for(int i=0; i<workorderids.size(); i++) {
        Long id = workorderids.get(i);
        int all = 0;
        int pending = 0;
        JSONObject metricObject = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), id, 0);
        // Slices the shared batch result down to this workorder's links, so there is one query for
        // all ids.
        DataObject woDo = clDO.getDataObject("WorkOrderToChecklist", crit);

        if (woDo != null && woDo.containsTable("WorkOrderToChecklist")) {
          all = woDo.size("WorkOrderToChecklist");

          Iterator it1 = woDo.getRows("WorkOrderToChecklist");
          ArrayList<Long> idList = new ArrayList<>();
          while (it1.hasNext()) {
            Row r = (Row) it1.next();
            idList.add((Long) r.get("CHECKLISTID"));
          }

          // Restricts the count to this workorder's checklists that are not verified. Example: 4
          // links with 1 not verified gives all 4, pending 1 and completed 3.
          Criteria crit2 = new Criteria(Column.getColumn("ModuleChecklist", "CHECKLISTID"), idList.toArray(), 8);
          crit2 = crit2.and(new Criteria(Column.getColumn("ModuleChecklist", "STATUSID"), notVerifiedStatusId, 0));

          DataObject mcDo = clDO.getDataObject("ModuleChecklist", crit2);

          if (mcDo != null && mcDo.containsTable("ModuleChecklist")) {
            pending = mcDo.size("ModuleChecklist");
          }
        }
        metricObject.put("all",all);
        metricObject.put("completed",all - pending);
        metricObject.put("pending",pending);

        // A duplicate id in the input simply overwrites its entry with the same counts.
        requestIdHash.put(id, metricObject);
      }
    }

    return requestIdHash;
  }


  /**
   * Moves the verified checklists of the child workorders in woIDList onto parentId. It renumbers
   * them, adds a history entry on the parent for each one, saves those changes, and then repoints
   * their links to the parent. Failures are only logged; the caller gets no signal.
   */
  public static void moveVerifiedChecklistsToParentWorkorder(Long parentId, Long[] woIDList)
  {
    try
    {
      Long VerifiedStatusId = getInstance().getVerifiedStatusId();

      ArrayList<Column> columnsList = new ArrayList<>();
      columnsList.add(Column.getColumn("ModuleChecklist", "TITLE"));
      columnsList.add(Column.getColumn("ModuleChecklist", "CHECKLISTORDER"));

      // Title and order are fetched as extra columns because the loop renumbers the checklists and
      // writes their titles into history.
      DataObject clDo = getWorkOrderChecklistsDo(new ArrayList<>(Arrays.asList(woIDList)), columnsList);

      // The starting order is one more than the number of links in the children's result that was
      // just fetched.
      Long order = getOrderforConvertRequest(clDo,parentId, false) + 1l;
      ArrayList<Long> clIdList = new ArrayList<>();

      if (clDo != null && clDo.containsTable("WorkOrderToChecklist"))
      {
        // Only verified checklist
        Criteria crit = new Criteria(
                Column.getColumn("ModuleChecklist","STATUSID"),
                VerifiedStatusId,
                0
        );
        // Keeps only the links whose joined checklist has the verified status.
        DataObject clDoVerified = clDo.getDataObject("WorkOrderToChecklist", crit);

        if (clDoVerified != null && clDoVerified.containsTable("WorkOrderToChecklist"))
        {
          Iterator it = clDoVerified.getRows("WorkOrderToChecklist");
          while (it.hasNext())
          {
            Row clRow = (Row) it.next();
            Long clId = (Long) clRow.get("CHECKLISTID");

            Criteria clCrit = new Criteria(
                    Column.getColumn("ModuleChecklist","CHECKLISTID"),
                    clId,
                    0
            );
            // The full ModuleChecklist row is read from the unfiltered result so that its title
            // and order columns are available.
            Row checklistRow = clDo.getRow("ModuleChecklist", clCrit);
            clIdList.add(checklistRow.getLong("CHECKLISTID"));

            String title = (String) checklistRow.get("TITLE");

            checklistRow.set("CHECKLISTORDER", order++);
            // Marks the row as changed, so the update call below writes the new order.
            clDo.updateRow(checklistRow);

            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", parentId);
            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyRow.set("OPERATION", "ADD_checklist");
            clDo.addRow(historyRow);

            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            woHistoryDiffRow.set("COLUMNNAME", "Checklist");
            woHistoryDiffRow.set("CURRENT_VALUE", title);
            clDo.addRow(woHistoryDiffRow);
          }
          // Writes the new orders and the new history rows in one update, before the links are
          // moved.
          ResourcesUtil.getInstance().update(clDo);

          // Bulk update that repoints the verified checklists' links from the child workorders to
          // the parent. It uses the same verified-status condition as the in-memory filter above.
          UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderToChecklist");
          updateQuery.setUpdateColumn("WORKORDERID", parentId);
          updateQuery.addJoin(new Join("WorkOrderToChecklist", "ModuleChecklist", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1));
          Criteria criteria = new Criteria(Column.getColumn("WorkOrderToChecklist", "WORKORDERID"), woIDList, 8);
          updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("ModuleChecklist", "STATUSID"), VerifiedStatusId, 0)));
          com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(updateQuery);
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.SEVERE,e.getMessage(),e);
    }
  }

  /**
   * Checks whether any module checklist item refers to this item definition. The query is limited
   * to a single row, because finding one is enough. It returns false only when that query finds
   * nothing; after a logged DataAccessException it returns true.
   */
  public static Boolean ifItemIsUsedInModule(Long itemId) throws Exception
  {
    try
    {
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModuleChecklistItem"));
      Criteria cr = new Criteria(Column.getColumn("ModuleChecklistItem", "ITEMDETAILSID"), itemId, 0);
      sql.setCriteria(cr);
      sql.addSelectColumn(Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID"));
      Range r = new Range(0,1);
      sql.setRange(r);
      DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);

      if(dObj.isEmpty())
      {
        return false;
      }
    }
    catch (DataAccessException e)
    {
      logger.log(Level.SEVERE,"Exception in ifItemIsUsedInModule ",e);
    }
    return true;
  }

  /**
   * Adds picklist values to the response's allowed values under "item", as a JSON object keyed by
   * item id string. Each key holds an array of {id, name, order} objects. The rows come from the
   * cached itemdetails_picklist_values entity, and every cached picklist row is grouped, whether
   * or not its item is in the allowed values.
   */
  public static void appendPicklistListToAllowedValues(EntityOrRelationshipResponse er) throws Exception {
    JSONArray itemsArray = er.getAllowedValues().getJSONArray("item");
    JSONObject itemidvspicklistArrayObj = new JSONObject();
    Long[] ids = new Long[itemsArray.length()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = itemsArray.getJSONObject(i).getLong("id");
    }

    Criteria itemsCriteria = new Criteria(new Column("ItemDetails_PickList", "ITEMDETAILSID"), ids, 8);

    try {
      CachedEntityHandler cachedEntityHandler = (CachedEntityHandler) Entity.getByName("itemdetails_picklist_values").getHandlerInstance();

      DataObject cacheDao = cachedEntityHandler.getFromCache();

      // Sorting by ORDER first means the values are appended to each item's array in that order.
      cacheDao.sortRows("ItemDetails_PickList", new SortColumn[] {new SortColumn(Column.getColumn("ItemDetails_PickList","ORDER"), true)});

      if (cacheDao.containsTable("ItemDetails_PickList")) {
        Iterator<Row> itr = cacheDao.getRows("ItemDetails_PickList");

        while (itr.hasNext()) {
          Row row = itr.next();
          JSONObject tempObj = new JSONObject();
          Long itemId = (Long) row.get("ITEMDETAILSID");
          // The picklist id is stored as a string, while order is passed through unchanged.
          tempObj.put("id", Long.toString(row.getLong("PICKLISTID").longValue()));
          tempObj.put("name", row.get("VALUE"));
          tempObj.put("order", row.get("ORDER"));

          // Example: two cached rows for item 7 produce {"7":[first, second]}; the array is
          // created on the first row and extended on the second.
          JSONArray tempArray = itemidvspicklistArrayObj.has(itemId.toString()) ? itemidvspicklistArrayObj.getJSONArray(itemId.toString()) : new JSONArray();
          tempArray.put(tempObj);
          itemidvspicklistArrayObj.put(itemId.toString(), tempArray);
        }
      }

      er.addAllowedValues("item", itemidvspicklistArrayObj);

    } catch (DataAccessException e) {
      logger.log(Level.SEVERE, "Exception inside fillAllowedValues while constructing itemidvspicklist : ",
          e);
    }
  }

  /**
   * Collects the checklist ids linked to one parent record. The mapping table and the checklist
   * column come from the entity's "checklists" field metadata, and the parent key column comes
   * from its identifier field. The list is empty when the entity is null, has no such field, or
   * the read raises a DataAccessException.
   */
  public static ArrayList<Long> getAssociatedChecklistIdsForParentModuleId(Entity parentEntity, Long parentId)throws Exception
  {
    ArrayList<Long> associatedChecklistIDs = new ArrayList<>();
    try{
      if(parentEntity != null){
        Field checklistField = parentEntity.getFieldByName("checklists");
        if(checklistField != null)
        {
          String parentTable = checklistField.getTableName();
          String checklistColumnName = checklistField.getColumnName();
          String parentColumnName = parentEntity.getIdentifierField().getColumnName();

          SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(parentTable));
          Criteria crit1 = new Criteria(new Column(parentTable, parentColumnName), parentId, 0);
          sql.setCriteria(crit1);
          sql.addSelectColumn(new Column(parentTable, "*"));
          DataObject checklistsDObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
          if(checklistsDObj.containsTable(parentTable)){
            Iterator<Row> iter = checklistsDObj.getRows(parentTable);
            while (iter.hasNext()) {
              Row row = iter.next();
              Long checklistId = (Long) row.get(checklistColumnName);
              associatedChecklistIDs.add(checklistId);
            }
          }
        }
      }
    }catch(DataAccessException e){
      logger.log(Level.SEVERE, "Exception inside getAssociatedChecklistIdsForParentModuleId : ", e);
    }
    return associatedChecklistIDs;
  }

  /**
   * Checks only request and request_template entities against the configured checklist tuple
   * limit; values equal to the limit are allowed. Example: with a limit of 20, a value of 21
   * throws SDPAPIException 4018. A non-numeric config value makes parseInt throw
   * NumberFormatException.
   */
  public static void checkTupleLimitForChecklist(Entity parentEntity, int valueToCheck) throws Exception {
    if("request".equals(parentEntity.getName()) || "request_template".equals(parentEntity.getName())) {
      int checklistsCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("request.checklists","TUPLE_LIMIT"));
      if (valueToCheck > checklistsCount) {
        throw new SDPAPIException(4018, "checklist_template");
      }
    }
  }

  /**
   * The ids come back in ascending mapping-id order, because the map keeps the query's sort order.
   */
  public static ArrayList<Long> getAssociatedChecklistIdsFromTemplateDetails(Long templateId, Boolean isSingleChecklistItemCheckNeeded){
    LinkedHashMap<Long, Long> mappingIdsvsChecklistIds = getAssociatedMappingIDsvsChecklistIdsFromTemplateDetails(templateId, isSingleChecklistItemCheckNeeded);
    return new ArrayList<>(mappingIdsvsChecklistIds.values());
  }

  /**
   * Maps each RequestTemplate_Checklist mapping id to its checklist id, sorted by mapping id. When
   * the flag is true, the query also joins ChecklistItem, adds a condition on the item's
   * CHECKLISTID and groups by checklist, so each checklist contributes one row. Any exception is
   * logged and whatever map was built so far is returned.
   */
  public static LinkedHashMap<Long, Long> getAssociatedMappingIDsvsChecklistIdsFromTemplateDetails(Long templateId, Boolean isSingleChecklistItemCheckNeeded){
    LinkedHashMap<Long, Long> mappingIdsvsChecklistIds = new LinkedHashMap<>();
      try{
      SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
      Criteria crit1 = new Criteria(new Column("RequestTemplate_Checklist", "TEMPLATEID"), templateId, 0);
      if (isSingleChecklistItemCheckNeeded) {
        Join join = new Join("RequestTemplate_Checklist", "ChecklistItem", new String[]{"CHECKLISTID"}, new String[]{"CHECKLISTID"}, 1);
        sql.addJoin(join);
        crit1 = crit1.and(new Criteria(new Column("ChecklistItem", "CHECKLISTID"), null, 1));
        sql.addGroupByColumn(new Column("RequestTemplate_Checklist", "CHECKLISTID"));
      }
      sql.setCriteria(crit1);
      sql.addSelectColumn(new Column("RequestTemplate_Checklist","TEMPLATECHECKLISTID"));
      sql.addSelectColumn(new Column("RequestTemplate_Checklist","CHECKLISTID"));
      sql.addSelectColumn(new Column("RequestTemplate_Checklist","TEMPLATEID"));
      sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATECHECKLISTID"), true));
      DataObject moduleDObj =  com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
      if(moduleDObj.containsTable("RequestTemplate_Checklist")){
        Iterator<Row> iter = moduleDObj.getRows("RequestTemplate_Checklist");
        while (iter.hasNext()) {
          Row row = iter.next();
          Long checklistId = (Long) row.get("CHECKLISTID");
          Long mappingId = (Long) row.get("TEMPLATECHECKLISTID");
          mappingIdsvsChecklistIds.put(mappingId,checklistId);
        }
      }
    }
    catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception inside getAssociatedMappingIDsvsChecklistIdsFromTemplateDetails : ", ex);
    }
    return mappingIdsvsChecklistIds;
  }

  /**
   * Shifts item orders after an item has been removed from a checklist template. Each item
   * selected by the order condition moves down one place, so an item at order 4 becomes 3. Errors
   * are logged and not rethrown.
   */
  public static void changeOrderForChecklistItemsTemplate(Long deletedOrder, Long checklistTemplateId)
  {
    logger.log(Level.INFO,"Inside changeOrderForChecklistItemsTemplate : ChecklistItem order updation started for ChecklistTemplate : {0} ",checklistTemplateId);
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChecklistItem"));
    Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistTemplateId, 0);
    crit = crit.and(new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTITEMORDER"), deletedOrder, 5));
    sql.setCriteria(crit);
    sql.addSelectColumn(Column.getColumn("ChecklistItem", "*"));
    try
    {
    DataObject dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
    if (dObj.isEmpty() == false)
    {
      Iterator<Row> itr = dObj.getRows("ChecklistItem");
      while (itr.hasNext())
      {
        Row row = itr.next();
        Long newOrder = row.getLong("CHECKLISTITEMORDER") - 1;
        row.set("CHECKLISTITEMORDER", newOrder);
        dObj.updateRow(row);
      }
    }
    // Runs whether or not any rows were changed.
    ResourcesUtil.getInstance().update(dObj);
      logger.log(Level.INFO,"Inside changeOrderForChecklistItemsTemplate : ChecklistItem order updated for ChecklistTemplate : {0} ",checklistTemplateId);
    }catch(Exception e) {
      logger.log(Level.SEVERE,"Exception inside changeOrderForChecklistItemsTemplate: ",e);
    }
  }

  /**
   * Completes the request automatically only when it has no workflow, the
   * CLOSEPARENTREQUESTFROMCHECKLIST setting is "true", and none of its checklists are still not
   * verified. Completion then happens only if the current status is a pending one. Any exception
   * is logged, so a caller's operation is never failed by this step.
   */
  public static void checkRequestClosingSettings(Long requestID, APIRequest apiRequest) throws Exception
  {
    try {
      Long flowId = RequestFlowBuilderUtil.getInstance().getWorkFlowIdFromEntity(requestID);
      if (flowId == null && "true".equals(
          GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUESTFROMCHECKLIST", "Checklist")) && getAllChecklistStatusInParent(
          Entity.getByName("request"), requestID)) {
        Boolean isPending = true;
        String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestID.toString());
        // If the status cannot be read, isPending stays true and the request is still completed.
        if (prevStatus != null) {
          isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(prevStatus));
        }
        if (isPending) {
          TaskUtil.getInstance()
              .completeRequest(requestID, "all.associated.checklists.verified", "checklists",
                  WorkOrderAPIUtil.INTERNAL_OPERATIONS.CHECKLIST_REQUEST_CLOSE);
        }
      }
    }catch(Exception e){
      logger.log(Level.SEVERE, "Exception while updating request status", e);
    }
  }

  /**
   * Returns true when the record has no not-verified checklist, and also when the entity has no
   * "checklists" field. It returns false when one is found or when an exception occurs. The
   * mapping table and columns come from the field metadata, as in
   * getAssociatedChecklistIdsForParentModuleId.
   */
  public static boolean getAllChecklistStatusInParent(Entity moduleEntity,Long recordId)
  {
    try
    {
      Long notVerifiedStatusId = getInstance().getNotVerifiedStatusId();
      Field checklistField = moduleEntity.getFieldByName("checklists");
      if(checklistField == null)
      {
        return true;
      }
      String mapingTable = checklistField.getTableName();
      String joinColumn = checklistField.getColumnName();
      String compareColumn = moduleEntity.getIdentifierField().getColumnName();

      Criteria cri = new Criteria(new Column(mapingTable,compareColumn), recordId, 0);
      Column col1 = new Column("ModuleChecklist","CHECKLISTID");
      Column col2 = new Column("ModuleChecklist","STATUSID");

      SelectQuery sq = new SelectQueryImpl( new Table(mapingTable));
      Join join1 = new Join( mapingTable, "ModuleChecklist", new String[] { joinColumn }, new String[] { "CHECKLISTID" }, 2 );
      sq.addJoin(join1);
      sq.setCriteria(cri.and(new Criteria(col2, notVerifiedStatusId, 0)));
      sq.addSelectColumn(col1);
      // Finding a single not-verified checklist settles the answer, so only one row is fetched.
      Range r = new Range(0,1);
      sq.setRange(r);

      DataObject dobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
      if(!dobj.containsTable("ModuleChecklist"))
      {
        return true;
      }
      return false;
    }
    catch(Exception e) {
      logger.log(Level.SEVERE,"Exception inside getAllChecklistStatusInParent : ",e);
      return false;
    }
  }

  /**
   * Checks through the list API whether a checklist still has enabled items that are not
   * completed. The URL is built from the grandparent navigation as /<plural>/<moduleId>/<checklist
   * field>/<checklistId>/<item field>. It returns false as soon as one matching item comes back.
   */
  private static boolean hasAllChecklistItemsCompleted(Long checklistId, NavigationInfo navInfo)
      throws Exception {
    logger.log(Level.INFO, "hasAllChecklistItemsCompleted : Inside fn for {0} : ", new Object[]{checklistId});
    NavigationInfo gpNavInfo = navInfo.getGrandParentInfo();
    Entity moduleEntity = gpNavInfo.getParentEntity();
    Long moduleId = gpNavInfo.getParentId();
    Field checklistRefField = gpNavInfo.getRefField();
    Field checklistItemRefField = navInfo.getRefField();

    String urlPath = "/" + moduleEntity.getPluralName() + "/" + moduleId + "/" + checklistRefField.getName() + "/" + checklistId + "/" + checklistItemRefField.getName();
    NavigationInfo newNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);

    JSONObject searchRule = RuleParser.getCriteriaObject("is_completed", false, 0);
    // " AND ".trim() passes the bare operator "AND" when the two conditions are combined.
    RuleParser.combine(searchRule, RuleParser.getCriteriaObject("is_enabled", true, 0), " AND ".trim());

    JSONObject listInfo = new JSONObject();
    listInfo.put("search_criteria", searchRule);
    // One row is enough to show that a pending item exists, and only the id field is requested.
    listInfo.put("row_count", 1);
    JSONArray fieldsRequired = new JSONArray();
    fieldsRequired.put("id");

    APIRequest newRequest = SDPAPIUtil.invokeListAPICall("checklist_item",
        new JSONObject().put("list_info", listInfo), newNavInfo, null, null,
        APIContext.getLoggedInUserId(), false, false, null, null, null, false);
    if (newRequest.er.getData() != null && ((JSONObject[]) newRequest.er.getData()).length > 0) {
      logger.log(Level.INFO, "hasAllChecklistItemsCompleted : Pending ChecklistItems Id : ", newRequest.er.getData());
      return false;
    }
    return true;
  }

  /**
   * Prepares an edit payload. The "id" is removed from every entry of constraints and
   * allowed_values, so those entries carry no ids. All input keys except "id" are then copied into
   * the item bean. Both fields must be present as JSON arrays, and the entry objects are changed
   * in place.
   */
  public static void convertItemBeanForEdit(EntityBeanObject itemBean, EntityBeanObject inputJSON){
    for(String fieldName :  Arrays.asList("constraints", "allowed_values")){
      JSONArray fieldValuesArray = (JSONArray) inputJSON.get(fieldName);
      JSONArray tempArray = new JSONArray();
      for(int i = 0; i < fieldValuesArray.length(); i++){
        JSONObject tempObj = (JSONObject) fieldValuesArray.get(i);
        tempObj.remove("id");
        tempArray.put(tempObj);
      }
      inputJSON.put(fieldName, tempArray);
    }
    for(String key: inputJSON.keySet()){
      if(!key.equals("id")){
        itemBean.put(key, inputJSON.get(key));
      }
    }
  }

  /**
   * After an item edit stores a new item under the transient key "item_edit_new_result", every
   * ChecklistItem row that pointed at the old item (the request's entityId) is repointed to the
   * new id. If no such result exists, nothing happens.
   */
  public static void itemEditPostDbOperations(APIRequest apiRequest) throws Exception
  {
    JSONObject itemJSON = (JSONObject) apiRequest.getTransientValue("item_edit_new_result");
    if(itemJSON != null)
    {
      try
      {
        Long newItemId = itemJSON.getLong("id");
        Criteria cr1 = new Criteria(Column.getColumn("ChecklistItem", "ITEMDETAILSID"), apiRequest.entityId, 0);
        UpdateQuery updQuery = new UpdateQueryImpl("ChecklistItem");
        updQuery.setUpdateColumn("ITEMDETAILSID",newItemId);
        updQuery.setCriteria(cr1);
        com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(updQuery);
      }
      catch (DataAccessException e)
      {
        logger.log(Level.SEVERE,"Exception inside : itemEditPostDbOperations",e);
      }
    }
  }

  /**
   * The add-payload form of the id stripping. A missing constraints, allowed_values or
   * parent_item_id field becomes an empty array instead of being left absent.
   */
  public static void convertItemBeanForAdd(EntityBeanObject itemBean){
    for(String fieldName :  Arrays.asList("constraints", "allowed_values","parent_item_id")) {
      JSONArray fieldValuesArray = (JSONArray) itemBean.opt(fieldName);
      JSONArray tempArray = new JSONArray();
      for(int i = 0; fieldValuesArray != null && i < fieldValuesArray.length(); i++) {
        JSONObject tempObj = (JSONObject) fieldValuesArray.get(i);
        tempObj.remove("id");
        tempArray.put(tempObj);
      }
      itemBean.put(fieldName, tempArray);
    }
  }

  /**
   * Builds HTML listing each checklist as "name : status". Each pass wraps everything built so far
   * in a div before appending the next line. Example: checklists A (Verified) and B (Not Verified)
   * give "<div><div></br>A : Verified</div> </br>B : Not Verified</div> </br>". Only the name is
   * HTML-encoded when encode is true.
   */
  public static String getNotificationContentForChecklist(String entityPluralName,Long entityId,Boolean encode)throws Exception
  {
    String notificationContent = "</br>";
    JSONObject checklistData = getModuleChecklistData(entityPluralName, entityId);
    if(checklistData != null && checklistData.has("checklists")){
      JSONArray checklistArray = checklistData.optJSONArray("checklists");
      if(checklistArray != null && checklistArray.length() > 0){
        for(int i=0;i<checklistArray.length();i++){
          JSONObject checklistObject = checklistArray.getJSONObject(i);
          String name = checklistObject.optString("name");
          if(encode)
          {
            name = APIFrameworkUtil.encodeHTML(name);
          }
          JSONObject status = checklistObject.optJSONObject("status");
          notificationContent = "<div>"+notificationContent + name + " : "+status.optString("name")+"</div> </br>";
        }
      }
    }
    return notificationContent;
  }

  /**
   * Lists up to 100 checklists of the record, with name and status, sorted by order, through the
   * internal list API. It returns the GET result JSON, or an empty object if the call fails.
   */
  public static JSONObject getModuleChecklistData(String entityPluralName,Long entityId)throws Exception{
    JSONObject returnObject = new JSONObject();
    String reqPath = "/" + entityPluralName + "/" + entityId + "/checklists";
    URIParseResult uriContext = EntityLocator.getURIParseResult(reqPath);
    NavigationInfo navInfo  = uriContext.navigationInfo;
    JSONObject list_info = new JSONObject();
    list_info.put("fields_required",new JSONArray().put("name").put("status"));
    list_info.put("sort_field","order");
    list_info.put("row_count", "100");

    APIRequest apiReq = SDPAPIUtil.invokeListAPICall("checklist", new JSONObject().put("list_info", list_info), navInfo ,"/"+entityPluralName+"/checklists" ,uriContext.firstTokenInPath, APIContext.getLoggedInUserId(),false,false,null,null,null,false);
    if(SDPAPIUtil.isAPICallSuccessfull(apiReq))
    {
      returnObject = apiReq.result.getResultJSON(EntityOperation.GET);
    }
    return  returnObject;
  }

  /**
   * Includes checklist names by default.
   */
  public JSONArray getTemplateChecklists(Long templateId) throws Exception{
    return getTemplateChecklists(templateId, true);
  }

  /**
   * Returns the template's checklists in CHECKLISTORDER order as {id} objects, with "name" added
   * when includeName is true. An exception is logged and whatever was collected is returned.
   */
  public JSONArray getTemplateChecklists(Long templateId, Boolean includeName) throws Exception{
    JSONArray returnJson = new JSONArray();
    try{
      SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
      sq.addSelectColumn(Column.getColumn("RequestTemplate_Checklist","TEMPLATECHECKLISTID"));
      sq.addSelectColumn(Column.getColumn("RequestTemplate_Checklist","TEMPLATEID"));
      sq.addSelectColumn(Column.getColumn("RequestTemplate_Checklist","CHECKLISTID"));
      sq.addSelectColumn(Column.getColumn("RequestTemplate_Checklist","CHECKLISTORDER"));
      sq.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Checklist","TEMPLATEID"),templateId,0));
      sq.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTORDER"),true));
      Join join1 = new Join( "RequestTemplate_Checklist", "Checklist", new String[] { "CHECKLISTID" }, new String[] { "CHECKLISTID" }, 1 );
      sq.addJoin(join1);
      sq.addSelectColumn(Column.getColumn("Checklist","CHECKLISTID"));
      if(includeName)
      {
        sq.addSelectColumn(Column.getColumn("Checklist","TITLE"));
      }
      DataObject reqClDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);

      Iterator clIterator = reqClDO.getRows("RequestTemplate_Checklist");
      while(clIterator.hasNext()){
        Row clRow = (Row) clIterator.next();
        Long id = clRow.getLong("CHECKLISTID");
        JSONObject json = new JSONObject();
        json.put("id",id);

        if(includeName)
        {
          // The title comes from the joined Checklist rows in the same result, so no extra query
          // is made per checklist.
          Row checklistNameRow =  reqClDO.getRow("Checklist",new Criteria(Column.getColumn("Checklist","CHECKLISTID"), id,0));
          String name = checklistNameRow.getString("TITLE");
          json.put("name",name);
        }
        returnJson.put(json);
      }
    } catch(Exception e){
      logger.log(Level.SEVERE,"Exception while fetching template checklists ",e );
    }
    return returnJson;
  }

  /**
   * Maps each status INTERNALNAME to {id, name}. The map is cached as CHECKLIST_STATUSES against
   * the ChecklistStatusDefinition table and loaded from the database on a cache miss. A shallow
   * clone is returned, so callers can add or remove keys without touching the cached map, but the
   * JSON objects inside are shared.
   */
  public HashMap<String,JSONObject> getStatusDefinition() throws Exception {
    ArrayList<String> tableNames = new ArrayList<String>();
    tableNames.add("ChecklistStatusDefinition");
    String cacheName = "CHECKLIST_STATUSES";

    HashMap<String,JSONObject> statuses = (HashMap<String,JSONObject>) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, true);
    if (statuses == null) {
      Criteria cr = null;
      DataObject statusDO = getStatusDO(cr, null);
      Iterator itr = statusDO.getRows("ChecklistStatusDefinition");
      statuses = new HashMap<String,JSONObject>();
      while(itr.hasNext()) {
        Row row = (Row) itr.next();
        Long statusId = (Long)row.get("STATUSID");
        String internal_name  = (String)row.get("INTERNALNAME");
        String name = row.getString("STATUSNAME");
        JSONObject jObj = new JSONObject();
        jObj.put("id", statusId);
        jObj.put("name", name);
        statuses.put(internal_name, jObj);
      }
      CacheManager.getCacheRepository().addToCache(cacheName, statuses, tableNames);
    }

    return (HashMap)statuses.clone();
  }

  /**
   * Reads id, internal name and display name from ChecklistStatusDefinition. The filter and sort
   * are applied only when they are non-null.
   */
  public DataObject getStatusDO(Criteria filterCr, SortColumn sortCln) throws Exception {
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChecklistStatusDefinition"));
    sql.addSelectColumn(Column.getColumn("ChecklistStatusDefinition", "STATUSID"));
    sql.addSelectColumn(Column.getColumn("ChecklistStatusDefinition", "INTERNALNAME"));
    sql.addSelectColumn(Column.getColumn("ChecklistStatusDefinition", "STATUSNAME"));
    if(filterCr !=  null){
      sql.setCriteria(filterCr);
    }
    if(sortCln != null){
      sql.addSortColumn(sortCln);
    }
    return  com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
  }

  /**
   * Relies on a status with internal name "Verified"; if none exists, get returns null and the
   * next line throws.
   */
  public Long getVerifiedStatusId() throws Exception{
    HashMap<String,JSONObject> statuses = getStatusDefinition();
    JSONObject statusDetails = statuses.get("Verified");
    return statusDetails.getLong("id");
  }

  /**
   * The not-verified id used across this code for new and pending checklists; it needs a
   * definition named "Not Verified".
   */
  public Long getNotVerifiedStatusId() throws Exception{
    HashMap<String,JSONObject> statuses = getStatusDefinition();
    JSONObject statusDetails = statuses.get("Not Verified");
    return statusDetails.getLong("id");
  }

  public String getVerifiedStatusName() throws Exception{
    HashMap<String,JSONObject> statuses = getStatusDefinition();
    JSONObject statusDetails = statuses.get("Verified");
    return statusDetails.getString("name");
  }

  public String getNotVerifiedStatusName() throws Exception{
    HashMap<String,JSONObject> statuses = getStatusDefinition();
    JSONObject statusDetails = statuses.get("Not Verified");
    return statusDetails.getString("name");
  }
}
