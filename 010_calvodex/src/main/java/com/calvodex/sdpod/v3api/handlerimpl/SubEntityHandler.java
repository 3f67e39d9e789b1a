/*
 * Customizes the generic entity handler for sub-entity definitions, which are module column
 * aliases flagged for standalone CRUD in the association categories. Listing queries are narrowed
 * to those definitions, and config-only fields are removed from computed diffs. When a definition
 * that owns a table is deleted, the handler first loads every existing record of it. It groups
 * those records by parent record and bulk-deletes each group through the sub-entity's own API
 * path, then clears the related workflow actions. Only after that does it let the base class
 * remove the definition itself.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubEntityHandler extends DefaultEntityHandler {
    public SubEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        super.transformHistoryDiffJson(histDiff);

        if (histDiff.has("field")) {
            Field field = EntityFields.getFieldByName(Entity.getByName("custom_module"), histDiff.getJSONObject("field").getString("name"));

            if (field != null && field.getName().equals("sub_entities")) {
                histDiff.getJSONObject("field").put("display_name", field.getDisplayValue());
            }
        }

        return histDiff;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        // These three conditions are ANDed and then merged with any criteria the caller already
        // set. The result keeps only non-UDF, standalone-CRUD aliases whose category is either the
        // association or the CI-type association category.
        Criteria baseCriteria = new Criteria(Column.getColumn("ColumnAliases", "STANDALONE_CRUD"), Boolean.TRUE, 0);
        baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, 0));
        baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), new Object[]{CustomModuleUtil.getCategoryId("association"),CustomModuleUtil.getCategoryId("ci_type_association")}, 9));
        query.setCriteria(SDPAPIUtil.mergeCriteria(baseCriteria, query.getCriteria()));
    }
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {

        // A definition without a table_name has no stored records, so it goes straight to the base
        // delete.
        if (!entityJSON.isNull("table_name")) {
            String tableName = entityJSON.getString("table_name");
            String columnName = entityJSON.getString("column_name");

            SDModule sdModule = SDModuleUtil.getModuleDetails(entityJSON.getJSONObject("sub_entity").getString("name"));

            APIHandler handler = null;
            if (sdModule != null) {
                handler = sdModule.getHandlerInstance();
            }

            // The sub-entity module's own handler may supply a more specific record query;
            // otherwise this handler's default query is used. If the module is not found, handler
            // stays null and the default applies.
            SelectQuery selectQuery = getSelectQueryForSubEntityRecordsDelete(apiRequest, entityJSON);

            if (handler instanceof DefaultEntityHandler) {
                selectQuery = ((DefaultEntityHandler) handler).getSelectQueryForSubEntityRecordsDelete(apiRequest, entityJSON);
            }

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            // Maps each parent record id, read from the column linking the sub-entity table to the
            // parent's table, to the ids in column_name. For example, rows (parent 10, record 1),
            // (10, 2) and (11, 3) give {10: [1, 2], 11: [3]}.
            Map<Long, List<Long>> idsToDelete = new HashMap<>();
            if(!dataObject.isEmpty()){
                Iterator<Row> rows = dataObject.getRows(tableName);
                SDModule parentModule = SDModuleUtil.getModuleDetails(Long.valueOf(entityJSON.getJSONObject("parent_entity").getLong("id")));
                String referringColumnName = SDPMetaDataUtil.getReferringColumnName(parentModule.getIdentifierField().getTableName(), tableName, parentModule);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    if (idsToDelete.containsKey(row.getLong(referringColumnName))) {
                        List<Long> res = idsToDelete.get(row.getLong(referringColumnName));
                        res.add(row.getLong(columnName));
                        idsToDelete.put(row.getLong(referringColumnName), res);
                    } else {
                        List<Long> res = new ArrayList<>();
                        res.add(row.getLong(columnName));
                        idsToDelete.put(row.getLong(referringColumnName), res);
                    }
                }
            }
            // Issues one bulk delete per parent id, because the API path is scoped to a single
            // parent record. With the map above, two requests go out: /<parent plural>/10/<name>
            // and /<parent plural>/11/<name>.
            if(!idsToDelete.isEmpty()){

                for (Long key : idsToDelete.keySet()) {
                    String subEntityName =
                            SDModuleUtil.getEntityName(entityJSON.getJSONObject("sub_entity")
                                    .getLong("id"));
                    String parentEntityName =
                            SDModuleUtil.getModuleDetails(Long.valueOf(entityJSON.getJSONObject("parent_entity")
                                    .getLong("id"))).getPluralName();

                    String path = "/" + parentEntityName + "/" + key + "/" + entityJSON.getString("name");
                    List<Long> resList = idsToDelete.get(key);
                    Long[] resArray = resList.toArray(new Long[resList.size()]);
                    // The deletion runs as the system user rather than the requesting user, so the
                    // caller's permissions on individual records do not block the cleanup.
                    APIRequest subEntityDeleteReq =
                            SDPAPIUtil.invokeBulkDelete(subEntityName,resArray,path,
                                    ServiceDeskUtil.getInstance().getSystemUser(),
                                    false,false,false,null,false);

                    // Any bulk delete that does not fully succeed aborts the whole delete with
                    // error 4004, before the definition itself is removed. Groups already deleted
                    // in earlier iterations stay deleted.
                    if (!subEntityDeleteReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                        throw new SDPAPIException(4004);
                    }
                    // Workflow actions that point at this sub-entity are removed after its records
                    // are deleted. This call sits inside the loop, so it runs once for each parent
                    // group.
                    WorkFlowRuleUtil.deleteSubEntitySDPActions(apiRequest,entityJSON.getJSONObject("sub_entity").getLong("id"),subEntityName);

                }
            }
        }

        // Runs in every case, after any record cleanup above, to delete the definition row itself.
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
        // Removes entries for configuration-only fields from the base diff list in place, so those
        // changes are not reported.
        SDConfigurationUtil.checkAndRemoveConfigFieldDiff(fieldDiffs);
        return fieldDiffs;
    }

    private void deleteSDPActions(APIRequest apiRequest, Long moduleID, String subEntityName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFAction"));
        selectQuery.addSelectColumn(Column.getColumn("WFAction", "ACTIONID"));
        Criteria baseCrit = new Criteria(Column.getColumn("WFAction","TYPE"),"sdp_action",0);
        Join join=new Join("WFAction","WFSDPActionDetails",new String[]{"ACTIONID"},new String[]{"ACTIONID"},1);
        selectQuery.addJoin(join);
        selectQuery.addSelectColumn(Column.getColumn("WFSDPActionDetails", "ACTIONID"));
        baseCrit = baseCrit.and(new Criteria(Column.getColumn("WFSDPActionDetails","OPERATIONNAME"),"*"+subEntityName,2));
        selectQuery.setCriteria(baseCrit);
        DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selectQuery);

        if (dataObject.containsTable("WFAction")) {
            ArrayList<Long> actionIDs = new ArrayList<>();
            Iterator itr = dataObject.getRows("WFAction");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                actionIDs.add(row.getLong("ACTIONID"));
            }
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), actionIDs.toArray(), 8));
            UpdateQuery updateQuery = new UpdateQueryImpl("Flow_Statement");
            updateQuery.setCriteria(new Criteria(Column.getColumn("Flow_Statement", "ACTIONID"), actionIDs.toArray(), 8));
            updateQuery.setUpdateColumn("ACTIONID", null);
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(updateQuery);
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionIDs.toArray(), 8));
            Criteria mappingDelCrit = new Criteria(Column.getColumn("SDPActionInstanceDetails", "PARENT_ENTITY"), moduleID, 0)
                    .or(new Criteria(Column.getColumn("SDPActionInstanceDetails", "CHILD_ENTITY"), moduleID, 0));
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(mappingDelCrit);
        }
    }
}
