/*
 * Prepares workflow rules for API output in two phases that share one transient object tied to the
 * API request. During list rendering, initListRendering loads the events linked to the listed
 * rules and stores a rule-id to event-array map on that object. Later, transformEntityJSON reads
 * the map back to attach events to each rule. When the transient object's flag allows it, the
 * rule's criteria tree is also walked recursively. Each criterion value is rewritten into a
 * display form: placeholders become id/name pairs, dates and selectable values go through the
 * module's WorkFlowRuleUtil, and reference ids are resolved to display values.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRuleTransformer extends EntityTransformer implements WorkFlowConstants {
    public WFRuleTransformer(Entity entity) {
        super(entity);
    }


    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The transient object is fetched from the current request so it holds the events map that
        // initListRendering stored for the same request.
        WFRuleTransientObject wfruleTransObj= WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());

        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        WFRuleBean ruleBean = (WFRuleBean) entityJSON;
        if (ruleBean.getRuleModule() != null) {
            String module = ruleBean.getRuleModule().getString("name");

            // Criteria are transformed only when the flag is present and true; an empty optional
            // leaves the criteria untouched.
            if(ruleBean.getCriteria()!= null &&
                    wfruleTransObj.isAllowCriteriaTransformation().isPresent() &&
                    (Boolean) wfruleTransObj.isAllowCriteriaTransformation().get()) {
                for (int i = 0; i < ruleBean.getCriteria().length(); i++) {
                    transformRuleCriteria(ruleBean.getCriteria().getJSONObject(i), Entity.getByName(module));
                }
            }

        }

        // A missing authInfo counts as not a list request, so events are attached only for list
        // calls.
        boolean isGetList = APIContext.getAPIRequest().authInfo != null && APIContext.getAPIRequest().authInfo.isGetList;

        Field f = EntityFields.getRelationshipField(entity, Entity.getByName("wfevent"));

        // Events are attached only when the caller asked for the wfevent relationship field; a
        // rule with no map entry gets null.
        if(isGetList && listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains(f.getName())){
            ruleBean.setEvents((JSONArray)wfruleTransObj.getRuleEventsMap().get(ruleBean.getId()));
        }


    }



    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        WFRuleTransientObject wfruleTransObj= WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);

        Set<Long> ruleIdSet=resultObj.keySet();
        // The key set is copied first so that removing the 0 key does not remove that entry from
        // resultObj itself.
        ruleIdSet=new HashSet<>(ruleIdSet);
        ruleIdSet.remove(0l);
        ListInfo input=apiRequest.inputData.getListInfo();
        // With no requested fields there is nothing to preload, so no events map is stored.
        if(input.getRequiredFields()==null) return;

        Long[] ruleIds=ruleIdSet.toArray(new Long[0]);

        for (String fieldName : input.getRequiredFields())
        {
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
            if ( field.getRefEntity() != null && field.isCollection())
            {
                switch (field.getRefEntityName()) {
                    case "wfevent": {
                        HashMap<Long,ArrayList<Long>> eventRuleMap=getEventRuleMap(ruleIds,field);
                        HashMap<Long,JSONArray> eventRuleJSONMap=new HashMap<>();
                        if(!eventRuleMap.isEmpty()){
                            // Event ids are pooled in a set so that an event shared by several
                            // rules is fetched only once.
                            Set<Long> eventIdSet=new HashSet<>();
                            for(Map.Entry<Long,ArrayList<Long>> entry:eventRuleMap.entrySet()){
                                eventIdSet.addAll(entry.getValue());
                            }
                            ArrayList<Long> eventIds=new ArrayList<>(eventIdSet);
                            int startIndex=0;
                            // Ids are fetched in windows of at most 100. With 250 ids the windows
                            // are 0-100, 100-200 and 200-250; after the third, endIndex stays 250
                            // and startIndex becomes 300, which ends the loop.
                            int endIndex=eventIds.size()<100?eventIds.size():100;
                            while(startIndex<endIndex){
                                JSONObject searchCriteria = new JSONObject();
                                searchCriteria.put("field", field.getRefEntity().getIdentifierField().getName());
                                searchCriteria.put("values", new JSONArray(eventIds.subList(startIndex,endIndex)));
                                searchCriteria.put("condition", "is");

                                JSONObject listInfo = new JSONObject();
                                listInfo.put("search_criteria", searchCriteria);
                                listInfo.put("row_count",100);
                                InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(field.getRefEntity(), listInfo).buildAndInvoke();
                                JSONArray fieldUpdates = new JSONArray();
                                if(result.isAPICallSuccessfull()){
                                    JSONObject [] resultArr=(JSONObject[])result.getOutputData();
                                    // Every rule key gets an array of this batch's fetched events
                                    // whose ids appear in that rule's id list.
                                    for(Map.Entry<Long,ArrayList<Long>> entry:eventRuleMap.entrySet()){
                                        JSONArray mapArray=new JSONArray();
                                        for(int i=0;i<resultArr.length;i++){
                                            Long eventId=(Long)resultArr[i].getLong("id");

                                            if(entry.getValue().contains(eventId)){
                                                mapArray.put(resultArr[i]);
                                            }
                                        }
                                        eventRuleJSONMap.put(entry.getKey(), mapArray);
                                    }
                                    // endIndex moves forward only when the call succeeded; after a
                                    // failure, startIndex passes endIndex and the loop stops.
                                    endIndex+=eventIds.size()-endIndex<100?eventIds.size()-endIndex:100;
                                }
                                startIndex+=100;
                            }
                            // The map is stored only when at least one rule had linked events.
                            wfruleTransObj.setRuleEventsMap(eventRuleJSONMap);
                        }
                        break;
                    }
                    default:
                }

            }

        }
    }


    /**
     * Runs one query over the event link table for all rule ids. It then splits the returned rows
     * per rule in memory by filtering on the referring column.
     */
    protected HashMap<Long,ArrayList<Long>> getEventRuleMap(Long [] ruleIds,Field eventField) throws Exception {
        ArrayList<Long> eventIds=new ArrayList<>();
        HashMap<Long,ArrayList<Long>> eventRuleMap=new HashMap<>();

        String tableName=eventField.getTableName();
        APIHandler handler = entity.getHandlerInstance();
        // The referring column is the link table column holding the rule id, as reported by the
        // entity's handler.
        String columnName=((PreDefaultEntityHandler)handler).getReferringColumnName(eventField);

        SelectQuery eventQuery = new SelectQueryImpl(Table.getTable(tableName));

        eventQuery.addSelectColumn(Column.getColumn(eventField.getTableName(),"*"));

        Criteria ruleCriteria=new Criteria(Column.getColumn(tableName,columnName),ruleIds, 8);
        eventQuery.setCriteria(ruleCriteria);

        DataObject dataObject=DataAccessUtil.getInstance().get(eventQuery);

        if(dataObject != null && !dataObject.isEmpty() && dataObject.containsTable(tableName))
        {
            // A rule with no matching rows still gets an entry holding an empty list, as long as
            // the query returned any rows at all.
            for(Long ruleId:ruleIds){
                Criteria eventCriteria=new Criteria(Column.getColumn(tableName,columnName),ruleId,0);
                Iterator itr =dataObject.getRows(eventField.getTableName(),eventCriteria);
                // A new list is made for each rule so that entries in the map never share one
                // list.
                eventIds=new ArrayList<>();

                while(itr.hasNext()){
                    Row row=(Row) itr.next();
                    eventIds.add((Long)row.get(eventField.getColumnName()));
                }
                eventRuleMap.put(ruleId,eventIds);
            }
        }





        return eventRuleMap;
    }

    /**
     * criteria
     * =====================
     * {
     *    "field": "$(custom_field)",
     *    "condition": "is",
     *    "values": [
     *      27456
     *      ]
     * }
     */
    public void transformCriteria(JSONObject criteria, Entity module) throws Exception {
        // Replaces each criterion value with its display form. A values array is either converted
        // as a whole or element by element, and a single value is converted alone.
        if(criteria == null || JSONObject.NULL.equals(criteria)) {
            return;
        }
        String fieldString = criteria.getString("field");
        // The field name may be wrapped as $(...) or ${...}; the wrapper is stripped before the
        // field is looked up in the module.
        Field field = getField(removeParenthesis(fieldString), module);
        if(criteria.has("values")) {
            JSONArray values = criteria.getJSONArray("values");
            JSONArray newValues = new JSONArray();
            // Dynamic selectable fields get the whole array in one conversion, while other fields
            // are converted one value at a time.
            if( field.isDynamicField() && field.isSelectable() ) {
                newValues = (JSONArray) getTransformedValueInCriteria(field, fieldString, values, module);
            } else {
                for(int i=0; i<values.length(); i++) {
                    Object value = values.get(i);
                    Object newVal = getTransformedValueInCriteria(field, fieldString, value, module);
                    newValues.put(newVal);
                }
            }
            criteria.put("values", newValues);
        } else if (criteria.has("value")) {
            Object value = criteria.get("value");
            Object newVal = getTransformedValueInCriteria(field, fieldString, value, module);
            criteria.put("value", newVal);
        }
    }

    /**
     * Returns valueObj unchanged for null, for ${...} values and when the field is unknown.
     * Otherwise the value is turned into the form that WorkFlowRuleUtil expects for the field
     * kind, and its display value is returned.
     */
    protected Object getTransformedValueInCriteria(Field field, String inputFieldName, Object valueObj, Entity module) throws Exception {
        if ( valueObj == null || JSONObject.NULL.equals(valueObj) ) {
            return valueObj;
        }
        // A $(...) placeholder becomes an object whose id is the raw placeholder and whose name is
        // its localized label.
        if(String.valueOf(valueObj).startsWith("$(")){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", String.valueOf(valueObj));
            jsonObject.put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(removeParenthesis(String.valueOf(valueObj))));
            return jsonObject ;
        }
        if ( field == null || String.valueOf(valueObj).startsWith("${") ){
            return valueObj;
        }
        field.getEntity().getTransformer();
        Object newVal  = null;
        Object InputObject = valueObj;
        // Non-reference fields are resolved directly; only reference fields go on to the id
        // parsing further down.
        if(field.getRefEntity() == null) {
            if(field.isDynamicField() && field.isSelectable()){
                if( FieldType.MULTI_SELECT.equals(field.getFieldType())){
                    // A lone multi-select value is wrapped in an array for the lookup, and the
                    // single resolved element is unwrapped again.
                    if(!(valueObj instanceof JSONArray)) {
                        InputObject = new JSONArray().put(valueObj);
                        newVal = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module.getName()).get()).getDisplayValueForRule(field, inputFieldName, InputObject);
                        newVal = newVal instanceof JSONArray ? ((JSONArray)newVal).get(0) : newVal;
                        return newVal;
                    }
                }

            }
            if(field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
                // A date may arrive as a JSON string with a value key or as a bare number string;
                // both become a long before the lookup.
                InputObject = ( String.valueOf(valueObj).startsWith("{") ? new JSONObject(String.valueOf(valueObj)).getLong("value") : Long.parseLong(String.valueOf(valueObj)) );
                newVal = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module.getName()).get()).getDisplayValueForRule(field, inputFieldName, InputObject);
                return newVal;
            }
            newVal = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module.getName()).get()).getDisplayValueForRule(field, inputFieldName, InputObject);
            return newVal;
        }
        // A reference value may be a JSON string holding an id or the id itself; a missing id
        // becomes the string null.
        String referEntityIdStr = (String.valueOf(valueObj).startsWith("{") ) ? String.valueOf(new JSONObject(String.valueOf(valueObj)).opt("id")) : String.valueOf(valueObj);
        if("null".equals(referEntityIdStr) || "".equals(referEntityIdStr) || "(Removed)".equalsIgnoreCase(referEntityIdStr)){
            /**
             * A (Removed) value given as a string starting with '{' is parsed and returned as a JSONObject
             */
            if("(Removed)".equalsIgnoreCase(referEntityIdStr) && String.valueOf(valueObj).startsWith("{")) {
                return new JSONObject(String.valueOf(valueObj));
            }
            return valueObj;
        }
        // Any other id string must parse as a long, and collection fields pass it wrapped in a
        // one-element array.
        Long referEntityId = Long.parseLong(referEntityIdStr);
        InputObject = field.isCollection() ? new JSONArray().put(referEntityId) : referEntityId ;
        newVal = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module.getName()).get()).getDisplayValueForRule(field, inputFieldName, InputObject);
        // A collection lookup returns an array, so only its first element is kept to match the
        // single id passed in.
        newVal = newVal instanceof JSONArray ? ((JSONArray)newVal).get(0) : newVal;
        return newVal;
    }

    /**
     * Strips a leading $( or ${ and the last character; for example, $(status) gives status, and a
     * name without either prefix is returned unchanged.
     */
    public static String removeParenthesis(String vname){
        if(vname.startsWith("$(")){
            vname = vname.substring(vname.indexOf("$(")+2,vname.length()-1);
        } else if(vname.startsWith("${")){
            vname = vname.substring(vname.indexOf("${")+2,vname.length()-1);
        }
        return vname;
    }

    public Field getField(String fieldName, Entity fieldEntity){
        return WorkFlowRuleUtil.getField(fieldName, fieldEntity);
    }

    /**
     * Transforms this criterion first, then recurses into each children entry, so nested groups of
     * any depth are converted with the same module entity.
     */
    public void transformRuleCriteria(JSONObject criteria, Entity fieldEntity) throws Exception {
        if(criteria == null || JSONObject.NULL.equals(criteria)) {
            return;
        }
        transformCriteria(criteria, fieldEntity);
        if(criteria.has("children")) {
            JSONArray nestedCriteria = criteria.getJSONArray("children");
            for(int j=0; j<nestedCriteria.length(); j++) {
                JSONObject criterion = nestedCriteria.getJSONObject(j);
                transformRuleCriteria(criterion, fieldEntity);
            }
        }
    }
}
