/*
 * Shapes workflow flow statements for API output. initListRendering runs once per listed page: it
 * fetches the attribute records of every listed statement through the internal list API, 100 rows
 * at a time, and groups them by statement id. It then leaves that map on the request as a
 * transient value. transformEntityJSON handles each statement: it reloads the statement's action,
 * renames the statement after it, and trims the action to the keys the output keeps. It then fills
 * in the statement's attributes from the map, transforming each one by the module's flow-builder
 * configuration. Failures are logged and surfaced as API exceptions.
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

public class FlowStatementTransformer extends EntityTransformer{

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowStatementTransformer.class.getSimpleName());

    public FlowStatementTransformer(Entity entity) {
        super(entity);
    }

    /**
     * Must run before transformEntityJSON for a list, because each statement's attributes are read
     * from the map stored here; without it, statements keep whatever attributes they already have.
     */
    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        Set<Long> statementIdSet = new HashSet<>(resultObj.keySet());
        // The key set is copied before id 0 is removed, so the caller's result map is untouched
        // and 0 is left out of the search values.
        statementIdSet.remove(0l);
        Long[] statementIds = statementIdSet.toArray(new Long[0]);
        // The attribute records are fetched through the entity that the attributes field refers
        // to, not through this entity.
        Field field =APIFrameworkUtil.getFieldForXPath(this.entity, "attributes");

        // fetch the attributes of all listed statements page by page
        JSONObject searchCriteria = new JSONObject();
        searchCriteria.put("field", "statement");
        searchCriteria.put("values", new JSONArray(statementIds));
        searchCriteria.put("condition", "is");
        JSONObject listInfo = new JSONObject();
        listInfo.put("search_criteria", searchCriteria);
        // Paging starts at index 1 with 100 rows per page; the same listInfo object is reused, and
        // only its start_index changes between calls.
        listInfo.put("start_index", 1);
        listInfo.put("row_count", 100);
        HashMap<Long, JSONArray> statementAttrMap  = new HashMap<>();
        boolean fetchMore = false;
        do {
            // Authorization is skipped for this internal call; a failed call adds nothing to the
            // map for that page.
            InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.
                    getBuilderForGetListAPI(field.getRefEntity(), listInfo).setSkipAuthorization(true)
                    .buildAndInvoke();
            if (result.isAPICallSuccessfull()) {
                JSONObject[] resultArr = (JSONObject[]) result.getOutputData();
                fetchMore = result.getResultJSON().getJSONObject("list_info").optBoolean("has_more_rows");
                for (int i = 0 ; i < statementIds.length; i++) {
                    Long statementId = statementIds[i];
                    // Keeps only records whose statement id equals the current id; records without
                    // a statement key are ignored.
                    Stream<JSONObject> attrObjArr = Arrays.stream(resultArr)
                            .filter(obj -> obj.has("statement") && obj.getJSONObject("statement").getLong("id") == statementId);
                    // Records from later pages are appended to the array already held for that id,
                    // and a statement with no matching records still gets an empty array.
                    JSONArray attrArr = statementAttrMap.containsKey(statementId) ?
                            statementAttrMap.get(statementId).putAll(new JSONArray(attrObjArr.toArray())) : new JSONArray(attrObjArr.toArray());
                    statementAttrMap.put(statementId, attrArr);
                }
            }
            // Example: with 250 matching rows the pages start at 1, 101 and 201; the third page
            // reports no more rows, which ends the loop.
            if (fetchMore) {
                int next = listInfo.getInt("start_index") + 100;
                listInfo.put("start_index", next);
            }
        } while (fetchMore);
        apiRequest.setTransientValue("STATEMENT_ATTR_MAP", statementAttrMap);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        try{
            APIRequest apiRequest = APIContext.getAPIRequest();
            FlowStatementBean bean = (FlowStatementBean) entityJSON;
            String module = bean.getModuleName();
            // An empty result means the attributes below are attached without being transformed.
            Optional<WorkFlowConfig> builderConfigOpt = WorkFlowRuleUtil.getWorkFlowConfig(module, "flow_builder");
            HashMap<Long, JSONArray> stAttrMap = (HashMap<Long, JSONArray>)apiRequest.getTransientValue("STATEMENT_ATTR_MAP");

            if (bean.getAction() != null) { //action statement
                WFActionBean actionBean = bean.getAction();
                // The action type string selects the ActionType. Its API name is the key of the
                // action-specific object inside the action bean, and it drives both the renaming
                // and the trimming below.
                WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
                String actionAPIName = currentType.getActionAPIName();
                // The full action is fetched by id, without authorization, and merged into the
                // bean only when the call succeeds; otherwise the bean keeps its partial data.
                InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.
                        getBuilderForGetAPI(Entity.getByName("wfaction"), actionBean.getId()).setSkipAuthorization(true);
                InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
                if (result.isAPICallSuccessfull()) {
                    actionBean.merge((WFActionBean)result.getOutputData());
                }
                // Renaming comes before the trimming switch because the notification case reads
                // the template's display_name, which the switch then removes.
                if(bean.getType().isActionStatement()){
                    updateStatementActionName(bean,actionBean,actionAPIName);
                }
                switch (actionAPIName) {
                    case "notification_action":
                    case "approval_action":
                        //keep only the id and subject of the notification template
                        JSONObject notificationTemplateBean = actionBean.getJSONObject(actionAPIName).getJSONObject("notification_template");
                        // Keys are removed through the key-set iterator, which deletes them from
                        // the JSON object itself.
                        Iterator iterator = notificationTemplateBean.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            if (!key.equals("id") && !key.equals("subject")) {
                                iterator.remove();
                            }
                        }
                        break;
                    case "sdp_action":
                        JSONObject sdpActionBean = actionBean.getJSONObject(actionAPIName);
                        String operationName = sdpActionBean.getString("operation");
                        iterator = sdpActionBean.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            if (!key.equals("id") && !key.equals("operation") && !key.equals("applies_to_portal")) {
                                iterator.remove();
                            }
                        }
                        // An operation without "add_" has no second element after the split, so
                        // the index throws and the outer handler reports it as an API error with
                        // code 4004.
                        String entityName = operationName.split("add_")[1]; //convert add_task to task
                        // The module id is null when no entity definition has that API name.
                        sdpActionBean.put("module", new JSONObject().put("name", entityName).put("id", getModuleId(entityName)));
                        break;
                    case "custom_function":
                    case "webhook":
                        JSONObject actionObjInBean = actionBean.getJSONObject(actionAPIName);
                        Long actionId = actionObjInBean.getLong("id");
                        Entity actionEntity = Entity.getByName("wfaction").getFieldByName(actionAPIName).getRefEntity();
                        // Only is_active is copied from the referenced webhook or custom function,
                        // which is looked up by the id in the action object.
                        JSONObject actionObj = SDPAPIUtil.getRefEntityPartialData(actionEntity, actionId);
                        actionObjInBean.put("is_active", actionObj.getBoolean("is_active"));
                        break;
                }
                for (WorkFlowConfig.ActionType type : WorkFlowConfig.ActionType.values()) {
                    // Removes the keys of every other action type, keeping any whose API name
                    // equals the current one, so only the current action object stays in the
                    // output.
                    if (!type.equals(currentType) && !currentType.getActionAPIName().equals(type.getActionAPIName())) {
                        actionBean.remove(type.getActionAPIName().toString());
                    }
                }
            }
            // Attributes from the map are used only when the statement has none yet; a statement
            // that already carries attributes keeps them untouched.
            if (bean.getAttributes() == null && stAttrMap != null && stAttrMap.containsKey(bean.getId())) {
                bean.setAttributes(stAttrMap.get(bean.getId()));
                JSONArray attributeArr = bean.getAttributes();
                int attributeArrLen = attributeArr.length();
                for (int i = 0; i < attributeArrLen; i++) {
                    JSONObject obj = attributeArr.getJSONObject(i);
                    // Each attribute object is transformed in place, so setting the same array
                    // back below keeps the changes.
                    if(builderConfigOpt.isPresent()){
                        FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
                        attr.transform(builderConfigOpt.get(), bean, obj);
                    }
                }
                bean.setAttributes(attributeArr);
            }
        } catch (SDPAPIException apiex) {
            WF_LOGGER.logSevere("Exception occurred while transforming entity JSON.", apiex);
            throw apiex;
        } catch (Exception ex) {
            WF_LOGGER.logSevere("Exception occurred while transforming entity JSON.", ex);
            throw new SDPAPIException(ex.getMessage(), 4004);
        }
    }


    /**
     * Sets the statement's name from the merged action, using the name source that belongs to each
     * action API name; any other API name leaves the name unchanged.
     */
    protected void updateStatementActionName(FlowStatementBean flowStatementBean, WFActionBean updatedActionBean, String actionAPIName){
        switch (actionAPIName){
            case "approval_action":
            case "field_update":
            case "sdp_action":
                flowStatementBean.setName(updatedActionBean.getName());
                break;
            case "webhook":
                flowStatementBean.setName(updatedActionBean.getWebhookName());
                break;
            case "custom_function" :
                flowStatementBean.setName(updatedActionBean.getCustomFunctionName());
                break;
            case "notification_action" :
                // optString gives an empty name when the template has no display_name.
                flowStatementBean.setName(updatedActionBean.getNotificationAction(actionAPIName).getNotificationTemplate().optString("display_name"));
                break;
            case "timer_action" :
                flowStatementBean.setName(updatedActionBean.getTimerActionName());
                break;
        }
    }

    /**
     * Looks up the entity definition whose API_NAME matches the module name and returns the
     * ENTITY_ID of its first row, or null when no row matches.
     */
    private static  Long getModuleId(String module) throws Exception {
        DataObject entityDefDO=DataAccessUtil.getInstance().get("EntityDefinition",new Criteria(Column.getColumn("EntityDefinition","API_NAME"),module,0));
        if(!entityDefDO.isEmpty() && entityDefDO.containsTable("EntityDefinition")){
            return (Long)entityDefDO.getFirstValue("EntityDefinition","ENTITY_ID");
        }
        return null;
    }

}
