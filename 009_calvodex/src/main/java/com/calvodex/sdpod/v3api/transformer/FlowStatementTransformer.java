/*
 * Enriches flow-builder statement records in an API list response. initListRendering fetches, in
 * pages through an internal get-list call, the attribute records of every listed statement, groups
 * them by statement id, and stores the map on the request under the transient key
 * "STATEMENT_ATTR_MAP". transformEntityJSON then runs on each statement: it reads that map, loads
 * the full action record, prunes the action payload, and sets the statement name through
 * updateStatementActionName. If initListRendering has not run on the same request, the map is null
 * and attributes are left untouched. getModuleId resolves the entity id for sdp actions.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transforms statements of flow builder.
 */
public class FlowStatementTransformer extends EntityTransformer {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowStatementTransformer.class.getSimpleName());

    public FlowStatementTransformer(Entity entity) {
        super(entity);
    }

    /**
     * List request handler : Pre-processing - Fetch the attributes of the statements through an internal API call and store them against the statement id.
     */
    @Override
    public void initListRendering(APIRequest apiRequest , Map<Long , Object[]> resultObj) throws Exception{
        super.initListRendering(apiRequest, resultObj);
        // The key set is copied into a HashSet because removing 0 straight from resultObj.keySet()
        // would also delete that entry from resultObj.
        Set<Long> statementIdSet = new HashSet<>(resultObj.keySet());
        // remove the 0
        statementIdSet.remove(0L);
        Long[] statementIds = statementIdSet.toArray(new Long[0]);
        // The list API is called on the entity referenced by this entity's "attributes" field.
        Field field = APIFrameworkUtil.getFieldForXPath(entity , "attributes");
        // The criteria "statement is [ids]" selects attribute records that belong to any listed
        // statement in a single query.
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field","statement");
        searchCriteria.put("values",new JSONArray(statementIds));
        searchCriteria.put("condition","is");
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria",searchCriteria);
        // Pages hold 100 rows and start at index 1; the same listInfo object is reused and
        // advanced by the loop below.
        listInfo.put("start_index",1);
        listInfo.put("row_count",100);
        HashMap<Long,JSONArray> statementAttrMap = new HashMap<>();
        boolean fetchMore = false;
        // A failed call leaves fetchMore unchanged. On the first page that ends the loop; on a
        // later page the next page is still requested.
        do{
            InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(field.getRefEntity(),listInfo).setSkipAuthorization(true).buildAndInvoke();
            if(result.isAPICallSuccessfull()){
                JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
                fetchMore = (result.getResultJSON().getJSONObject("list_info").optBoolean("has_more_rows"));
                for(int i = 0 ; i < statementIds.length ; i++){
                    Long statementId = statementIds[i];
                    // Each page is scanned once per statement id, so the work grows with ids times
                    // page size; records without a "statement" object are skipped.
                    Stream<JSONObject> attrObjArr = Arrays.stream(resultArr).filter(obj -> obj.has("statement") && obj.getJSONObject("statement").getLong("id")  == statementId);
                    // Matches are appended to whatever earlier pages gave that id. For example, a
                    // statement with 3 attributes on page one and 2 on page two ends with 5. Ids
                    // with no match still get an empty array.
                    JSONArray attrArr = statementAttrMap.containsKey(statementId) ? statementAttrMap.get(statementId).putAll(new JSONArray(attrObjArr.toArray())) : new JSONArray(attrObjArr.toArray());
                    statementAttrMap.put(statementId,attrArr);
                }
            }
            if(fetchMore) {
                // start_index goes 1, 101, 201, and so on, in step with the row_count of 100.
                int next = listInfo.getInt("start_index") + 100;
                listInfo.put("start_index" , next);
            }
        }while (fetchMore);
        // transformEntityJSON reads this map back using the same key.
        apiRequest.setTransientValue("STATEMENT_ATTR_MAP" , statementAttrMap);
    }
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // An SDPAPIException is logged and rethrown as it is; any other exception is logged and
        // wrapped with code 4004.
        try{
            APIRequest apiRequest = APIContext.getAPIRequest();
            FlowStatementBean bean = (FlowStatementBean) entityJSON;
            String module = bean.getModuleName();
            // When the module has no flow_builder config, attributes are still attached but none
            // of them is transformed.
            Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module,"flow_builder");
            HashMap<Long, JSONArray> stAttrMap = (HashMap<Long, JSONArray>) apiRequest.getTransientValue("STATEMENT_ATTR_MAP");
            if(bean.getAction() != null){
                WFActionBean actionBean = bean.getAction();
                WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
                String actionAPIName = currentType.getActionAPIName();
                // The stored action is fetched in full without an authorization check, and a
                // successful result is merged into the nested action bean.
                InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("wfaction"),actionBean.getId()).setSkipAuthorization(true);
                InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
                if(result.isAPICallSuccessfull()) {
                    actionBean.merge((WFActionBean) result.getOutputData());
                }
                // This runs after the merge so that the name comes from the full action data, and
                // only for action statements.
                if(bean.getType().isActionStatement()) updateStatementActionName(bean,actionBean,actionAPIName);
                switch (actionAPIName){
                    case "approval_action":
                    case "notification_action":
                        // Iterator removal works because org.json's keySet is backed by the
                        // object, so each removed key is dropped from the template. Only id and
                        // subject are kept.
                        JSONObject notificationTemplateBean = actionBean.getJSONObject(actionAPIName).getJSONObject("notification_template");

                        for(Iterator iterator = notificationTemplateBean.keySet().iterator(); iterator.hasNext();){
                            String key = (String) iterator.next();
                            if(!key.equals("id") && !key.equals("subject")){
                                iterator.remove();
                            }
                        }
                        break;
                    case "sdp_action":
                        JSONObject sdpActionBean = actionBean.getJSONObject(actionAPIName);
                        String operationName = sdpActionBean.getString("operation");

                        for(Iterator iterator = sdpActionBean.keySet().iterator(); iterator.hasNext();){
                            String key = (String) iterator.next();
                            if(!key.equals("id") && !key.equals("operation") && !key.equals("applies_to_portal")){
                                iterator.remove();
                            }
                        }
                        // For example, "add_request" splits into "" and "request". An operation
                        // without "add_" makes index 1 throw, which is then reported as code 4004.
                        String entityName = operationName.split("add_")[1];
                        // If getModuleId returns null, org.json's put with a null value leaves no
                        // "id" key in the module object.
                        sdpActionBean.put("module",new JSONObject().put("name",entityName).put("id",getModuleId(entityName)));
                        break;
                    case "custom_function":
                    case "webhook" :
                        JSONObject actionObjInBean = actionBean.getJSONObject(actionAPIName);
                        Long actionId  = actionObjInBean.getLong("id");
                        // The entity referenced by the wfaction field of this API name is read,
                        // and only its current is_active flag is copied into the payload.
                        Entity actionEntity = Entity.getByName("wfaction").getFieldByName(actionAPIName).getRefEntity();
                        JSONObject actionObj = SDPAPIUtil.getRefEntityPartialData(actionEntity, actionId);
                        actionObjInBean.put("is_active" , actionObj.getBoolean("is_active"));
                        break;
                }

                // Drops the payload key of every other action type. A type that shares the current
                // type's API name keeps its key.
                for(WorkFlowConfig.ActionType type : WorkFlowConfig.ActionType.values()){
                    if(!type.equals(currentType) && !currentType.getActionAPIName().equals(type.getActionAPIName())) {
                        actionBean.remove(type.getActionAPIName().toString());
                    }
                }
            }
            // Map attributes are used only when the bean has none of its own.
            if(bean.getAttributes() == null && stAttrMap != null && stAttrMap.containsKey(bean.getId())){
                bean.setAttributes(stAttrMap.get(bean.getId()));
                JSONArray attributeArr = bean.getAttributes();
                int attributeArrLen = attributeArr.length();
                // Deleted statements get their attributes attached but not transformed.
                if(!bean.getBoolean("deleted")){
                    for(int i = 0 ; i < attributeArrLen ; i++){
                        JSONObject obj = attributeArr.getJSONObject(i);
                        if(builderConfigOpt.isPresent()){
                            FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
                            attr.transform(builderConfigOpt.get() , bean , obj);
                        }
                    }
                    bean.setAttributes(attributeArr);
                }
            }
        }catch (SDPAPIException apiex){
            WF_LOGGER.logSevere("Exception occurred while transforming entity JSON." ,apiex);
            throw apiex;
        }catch (Exception ex){
            WF_LOGGER.logSevere("Exception occurred while transforming entity JSON." ,ex);
            throw new SDPAPIException(ex.getMessage() , 4004);
        }

    }

    /**
     * Sets the statement name from the field that holds it for each action API name. For
     * notification_action it uses the template's display_name, which becomes "" when absent. Names
     * not listed here leave the name unchanged.
     */
    protected void updateStatementActionName(FlowStatementBean flowStatementBean,WFActionBean updatedActionBean,  String actionAPIName){
        switch (actionAPIName){
            case "timer_action":
                flowStatementBean.setName(updatedActionBean.getTimerActionName());
                break;

            case "custom_function":
                flowStatementBean.setName(updatedActionBean.getCustomFunctionName());
                break;

            case "notification_action":
                flowStatementBean.setName(updatedActionBean.getNotificationAction(actionAPIName).getNotificationTemplate().optString("display_name"));
                break;
            case "webhook":
                flowStatementBean.setName(updatedActionBean.getWebhookName());
                break;
            case "sdp_action":
            case "approval_action":
            case "field_update":
                flowStatementBean.setName(updatedActionBean.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Looks up EntityDefinition rows whose API_NAME equals module and returns the first ENTITY_ID,
     * or null when no row matches.
     */
    private static Long getModuleId(String module) throws Exception{
        DataObject entityDefDO = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), module, 0));
        if (!entityDefDO.isEmpty() && entityDefDO.containsTable("EntityDefinition")) {
            return (Long) entityDefDO.getFirstValue("EntityDefinition", "ENTITY_ID");
        }
        return null;
    }
}
